/*
 * Exercises the javax.comm layer on four serial ports: enumeration and lookup by name, exclusive
 * ownership through open and close, read-back with a receive timeout, and data and ownership
 * events. Each test uses its own port and closes it in finally, so a failed assertion does not
 * leave a port owned.
 */
package com.fenlavan.comm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.comm.CommPortIdentifier;
import javax.comm.CommPortOwnershipListener;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.UnsupportedCommOperationException;

import org.junit.jupiter.api.Test;

class SerialPortTest {

	/**
	 * Opens by name, waiting 100 ms for a current owner to let go; the cast expects the port to be
	 * a SerialPort.
	 */
	static SerialPort open(String name, String owner) throws Exception {
		return (SerialPort) CommPortIdentifier.getPortIdentifier(name).open(owner, 100);
	}

	@Test
	void listsTheSerialPortsAndRefusesUnknownOrBadNames() {
		Vector names = new Vector();
		for (Enumeration e = CommPortIdentifier.getPortIdentifiers(); e.hasMoreElements();)
			names.add(((CommPortIdentifier) e.nextElement()).getName());
		// A Vector equals a List when the elements match in order, so the ports must enumerate
		// exactly in this order.
		assertEquals(java.util.List.of("serial0", "serial1", "serial2", "serial3"), names);
		assertThrows(NoSuchPortException.class, () -> CommPortIdentifier.getPortIdentifier("serial9"));
		assertThrows(IllegalArgumentException.class,
				() -> CommPortIdentifier.addPortName("com1", CommPortIdentifier.PORT_SERIAL, null));
	}

	@Test
	void openOwnsThePortUntilClosedAndASecondOpenIsRefused() throws Exception {
		CommPortIdentifier id = CommPortIdentifier.getPortIdentifier("serial0");
		SerialPort port = open("serial0", "first");
		try {
			assertEquals("first", id.getCurrentOwner());
			// A second owner waits 50 ms and is refused; the exception names the owner that holds
			// the port.
			PortInUseException e = assertThrows(PortInUseException.class, () -> id.open("second", 50));
			assertEquals("first", e.currentOwner);
		} finally {
			port.close();
		}
		// Closing clears the ownership, so a new owner can open the port at once.
		assertFalse(id.isCurrentlyOwned());
		open("serial0", "again").close();
	}

	@Test
	void writtenBytesAreReadBackAndAnEmptyReadEndsAtTheTimeout() throws Exception {
		SerialPort port = open("serial1", "rw");
		try {
			port.setSerialPortParams(9600, SerialPort.DATABITS_7, SerialPort.STOPBITS_2, SerialPort.PARITY_EVEN);
			assertEquals(9600, port.getBaudRate());
			assertEquals(SerialPort.PARITY_EVEN, port.getParity());
			// 9 data bits has no constant and is refused.
			assertThrows(UnsupportedCommOperationException.class, () -> port.setSerialPortParams(9600, 9, 1, 0));
			port.enableReceiveTimeout(300);
			InputStream in = port.getInputStream();
			OutputStream out = port.getOutputStream();
			out.write("hello".getBytes());
			byte[] buf = new byte[64];
			// Bytes written to the port come back on its input stream, here all five in one read.
			assertEquals(5, in.read(buf));
			assertEquals("hello", new String(buf, 0, 5));
			long t = System.nanoTime();
			assertEquals(0, in.read(buf));
			assertEquals(-1, in.read());
			long ms = (System.nanoTime() - t) / 1000000;
			// Each empty read waits out the 300 ms timeout, one returning 0 and one -1, so the
			// pair takes about 600 ms; the 500 to 3000 ms window allows for scheduling.
			assertTrue(ms >= 500 && ms < 3000, "took " + ms + " ms");
		} finally {
			port.close();
		}
	}

	@Test
	void aSerialEventListenerGetsDataAvailable() throws Exception {
		SerialPort port = open("serial2", "events");
		LinkedBlockingQueue<Integer> events = new LinkedBlockingQueue<>();
		try {
			// The event type goes through a blocking queue polled for up to 5 seconds, so the
			// check works whatever thread delivers the event.
			port.addEventListener(ev -> events.add(ev.getEventType()));
			port.notifyOnDataAvailable(true);
			port.getOutputStream().write('x');
			assertEquals(SerialPortEvent.DATA_AVAILABLE, events.poll(5, TimeUnit.SECONDS));
		} finally {
			port.close();
		}
	}

	@Test
	void anOwnershipListenerHearsOwnedAndOnCloseUnowned() throws Exception {
		CommPortIdentifier id = CommPortIdentifier.getPortIdentifier("serial3");
		CommPortIdentifier other = CommPortIdentifier.getPortIdentifier("serial0");
		LinkedBlockingQueue<Integer> events = new LinkedBlockingQueue<>(), otherEvents = new LinkedBlockingQueue<>();
		CommPortOwnershipListener l = events::add, o = otherEvents::add;
		// registered first, so it would be called before l for an event of serial3
		other.addPortOwnershipListener(o);
		id.addPortOwnershipListener(l);
		try {
			open("serial3", "watched").close();
			assertEquals(CommPortOwnershipListener.PORT_OWNED, events.poll(5, TimeUnit.SECONDS));
			assertEquals(CommPortOwnershipListener.PORT_UNOWNED, events.poll(5, TimeUnit.SECONDS));
			// The serial0 queue must stay empty, so events of one port reach only that port's
			// listeners.
			assertEquals(0, otherEvents.size(), "a listener of serial0 heard serial3");
		} finally {
			id.removePortOwnershipListener(l);
			other.removePortOwnershipListener(o);
		}
	}
}
