/*
 * Checks the default shell's name, login, environment and command-not-found error, and that only
 * an administrator may replace the installed shell.
 */
package com.fenlavan.shell;

import static org.junit.jupiter.api.Assertions.*;

import com.fenlavan.shell.server.Session;
import com.fenlavan.shell.server.SystemPrintStream;
import com.fenlavan.system.TINIOS;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class ShellTest {

	/**
	 * Reports a UID the test can change, switching between admin and non-admin without a login.
	 */
	static class UserShell extends DefaultTINIShell {
		byte uid = TINIShell.adminUID;

		public byte getCurrentUID() {
			return uid;
		}
	}

	@Test
	void defaultShellUsersEnvironmentExecuteAndSetShell() throws Exception {
		assertEquals("slushLite", TINIOS.getShellName());
		assertEquals(0x80, TINIOS.login("root", ""));
		assertTrue(TINIOS.isCurrentUserAdmin());
		assertEquals(System.getProperty("user.dir"),
			TINIOS.getFromCurrentEnvironment(Session.CURRENT_DIRECTORY));
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		TINIOS.execute(new Object[] {"nosuch"}, null, null, new SystemPrintStream(err), null);
		assertEquals("Command not found.", err.toString().trim());

		TINIShell old = TINIOS.getShell();
		UserShell user = new UserShell();
		TINIOS.setShell(user);
		assertSame(user, TINIOS.getShell());
		user.uid = 1;
		assertFalse(TINIOS.isCurrentUserAdmin());
		assertThrows(SecurityException.class, () -> TINIOS.setShell(old));
		// Admin rights must come back first, or restoring the old shell would throw and leave this
		// test's shell installed.
		user.uid = TINIShell.adminUID;
		TINIOS.setShell(old);
	}
}
