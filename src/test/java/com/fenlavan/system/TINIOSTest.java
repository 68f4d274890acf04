/*
 * Checks board facts and stored settings that TINIOS reads back: CPU, firmware, serial number,
 * uptime, time zone, serial port flags, stack size and the recovery hash. Changed settings are put
 * back, since later tests share them.
 */
package com.fenlavan.system;

import static org.junit.jupiter.api.Assertions.*;

import java.util.TimeZone;

import javax.comm.UnsupportedCommOperationException;

import org.junit.jupiter.api.Test;

class TINIOSTest {

	@Test
	void boardFactsAndSettingsReadBack() throws Exception {
		assertEquals(TINIOS.DS80C400, TINIOS.getCPU());
		assertFalse(TINIOS.getTINIOSFirmwareVersion().isEmpty());
		// The serial number must be exactly 16 uppercase hex digits.
		assertTrue(TINIOS.getTINISerialNumber().matches("[0-9A-F]{16}"));
		long t = TINIOS.uptimeMillis();
		Thread.sleep(20);
		// Uptime must grow by at least the 20 ms slept.
		assertTrue(TINIOS.uptimeMillis() >= t + 20);

		TimeZone saved = TimeZone.getDefault();
		String savedProperty = System.getProperty("user.timezone");
		try {
			TINIOS.setTimeZone("-5");
			assertEquals("-5", TINIOS.getTimeZone());
			// An offset of -5 hours is -5 × 3600 × 1000 = -18000000 ms.
			assertEquals(-5 * 3600 * 1000, TimeZone.getDefault().getRawOffset());
		} finally {
			TimeZone.setDefault(saved);
			System.setProperty("user.timezone", savedProperty);
		}

		TINIOS.setSerialBootMessagesState(false);
		assertFalse(TINIOS.getSerialBootMessagesState());
		TINIOS.setSerialBootMessagesState(true);
		assertTrue(TINIOS.getSerialBootMessagesState());
		assertThrows(UnsupportedCommOperationException.class,
			() -> TINIOS.setSerial(TINIOS.SERIAL_SET_ENABLE, 0, true));
	}

	@Test
	void serialSettingsKeepTheirOwnBitsAndPorts() throws Exception {
		TINIOS.setDebugMessagesState(false);
		// setSerial with a get code returns the flag as 0 or 1; turning debug messages off leaves
		// the boot message flag set.
		assertEquals(0, TINIOS.setSerial(TINIOS.SERIAL_GET_DEBUG_MESSAGE_STATE, 0, 0));
		assertTrue(TINIOS.getSerialBootMessagesState());
		TINIOS.setDebugMessagesState(true);
		assertEquals(1, TINIOS.setSerial(TINIOS.SERIAL_GET_DEBUG_MESSAGE_STATE, 0, 0));

		TINIOS.setExternalSerialPortAddress(2, 0x123456);
		assertEquals(0x123456, TINIOS.getExternalSerialPortAddress(2));
		TINIOS.setExternalSerialPortEnable(3, true);
		assertTrue(TINIOS.getExternalSerialPortEnable(3));
		// External port settings work for ports 2 and 3, but port 1 is refused.
		assertThrows(IllegalArgumentException.class, () -> TINIOS.setExternalSerialPortEnable(1, true));
		// ports above 1 go to the installable handler first, and there is none
		assertThrows(UnsupportedCommOperationException.class,
			() -> TINIOS.setSerial(TINIOS.SERIAL_GET_ENABLE, 3, 0));

		// Setting the search flag returns 0; the get code then reads it back as 0 or 1.
		assertEquals(0, TINIOS.setSerial(TINIOS.SERIAL_EX_SET_SEARCH_ENABLE, 0, false));
		assertEquals(0, TINIOS.setSerial(TINIOS.SERIAL_EX_GET_SEARCH_ENABLE, 0, 0));
		TINIOS.setSerial(TINIOS.SERIAL_EX_SET_SEARCH_ENABLE, 0, true);
		assertEquals(1, TINIOS.setSerial(TINIOS.SERIAL_EX_GET_SEARCH_ENABLE, 0, 0));
	}

	@Test
	void stackSizeAndRecoveryHash() {
		int size = TINIOS.getStackSize();
		// 499 is below the smallest stack size accepted.
		assertThrows(IllegalArgumentException.class, () -> TINIOS.setStackSize(499));
		TINIOS.setStackSize(size + 1024);
		assertEquals(size + 1024, TINIOS.getStackSize());
		// The original size is restored for later tests.
		TINIOS.setStackSize(size);

		byte[] hash = Security.hashMessage("recovery".getBytes());
		TINIOS.setRecoveryHash(hash);
		// The buffer holds 20 bytes, the length of the SHA-1 digest stored as the recovery hash.
		byte[] back = new byte[20];
		assertTrue(TINIOS.getRecoveryHash(back));
		assertArrayEquals(hash, back);
	}
}
