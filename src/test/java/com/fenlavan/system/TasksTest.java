/*
 * Checks TINIOS task calls against this test's own JVM and a child shell script. The current task
 * must be listed as "id: java", be running, and have owner 0x80. Then, in each of two rounds, it
 * registers a death listener, starts the script, kills it, and waits on a latch that the listener
 * releases.
 */
package com.fenlavan.system;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TasksTest {

	@Test
	void taskTableKillAndDeathListeners(@TempDir Path dir) throws Exception {
		int me = TINIOS.getTaskID();
		assertTrue(Arrays.asList(TINIOS.getTaskTable()).contains(me + ": java"));
		assertTrue(TINIOS.isTaskRunning(me));
		assertEquals(0x80, TINIOS.getOwnerIDByTaskID(me));

		Path image = dir.resolve("image");
		Files.writeString(image, "#!/bin/sh\nexec sleep 30\n");
		image.toFile().setExecutable(true);
		// the second round adds a listener again after the last one was removed
		for (int round = 0; round < 2; round++) {
			CountDownLatch died = new CountDownLatch(1);
			ProcessDeathListener listener = died::countDown;
			TINIOS.addProcessDeathListener(listener);
			// The script's exec replaces the shell with sleep, so the task that gets killed is the
			// sleeping process itself.
			int id = TINIOS.execTINIImage(image.toString(), 0);
			assertTrue(TINIOS.isTaskRunning(id));
			assertTrue(Arrays.stream(TINIOS.getTaskTableIDs()).anyMatch(i -> i == id));
			Thread.sleep(200);  // let the death thread reach its wait
			TINIOS.killTask(id);
			// The 10 s bound makes a listener that is never called fail the test instead of
			// hanging it.
			assertTrue(died.await(10, SECONDS));
			assertFalse(TINIOS.isTaskRunning(id));
			TINIOS.removeProcessDeathListener(listener);
		}
	}
}
