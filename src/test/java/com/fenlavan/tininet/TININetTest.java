/*
 * Exercises TININet's static network settings by pairing setters with getters for addresses, names
 * and timeouts. It also covers text and byte forms of IP addresses, adding and removing an
 * interface record seen through getInterfaceInfo, the one-time network commit, and refusal of
 * changes from a non-admin shell user. These settings are shared static state across tests, so
 * several tests put back the hostname, TCP factor or shell they change.
 */
package com.fenlavan.tininet;

import static org.junit.jupiter.api.Assertions.*;

import com.fenlavan.shell.DefaultTINIShell;
import com.fenlavan.shell.TINIShell;
import com.fenlavan.system.CommitException;
import com.fenlavan.system.TINIOS;
import org.junit.jupiter.api.Test;

class TININetTest {

	@Test
	void setsAndReadsBackAddressesAndNames() {
		String host = TININet.getHostname();
		try {
			assertTrue(TININet.setIPAddress("192.168.1.2"));
			// Each octet above 127 needs a byte cast; in byte form 192 is stored as -64.
			assertTrue(TININet.setGatewayIP(new byte[] {(byte) 192, (byte) 168, 1, 1}));
			assertTrue(TININet.setSubnetMask("255.255.255.0"));
			assertTrue(TININet.setPrimaryDNS("10.0.0.1"));
			// createIPFromString yields the 16-byte form, and setSecondaryDNS takes that form
			// directly.
			assertTrue(TININet.setSecondaryDNS(TININet.createIPFromString("10.0.0.2")));
			assertTrue(TININet.setHostname("board1"));
			assertTrue(TININet.setDomainname("example.org"));
			assertEquals("192.168.1.2", TININet.getIPAddress());
			assertEquals("192.168.1.2", TININet.getIPAddress("eth0"));
			assertEquals("192.168.1.1", TININet.getGatewayIP());
			assertEquals("255.255.255.0", TININet.getSubnetMask());
			byte[] mask = new byte[4];
			TININet.getSubnetMask(mask);
			// Octet 255 read into a signed byte is -1.
			assertArrayEquals(new byte[] {-1, -1, -1, 0}, mask);
			assertEquals("10.0.0.1", TININet.getPrimaryDNS());
			assertEquals("10.0.0.2", TININet.getSecondaryDNS());
			assertEquals("board1", TININet.getHostname());
			assertEquals("example.org", TININet.getDomainname());
		} finally {
			// Only the hostname is restored; the addresses and the domain name set above stay in
			// place for later tests.
			TININet.setHostname(host);
		}
	}

	@Test
	void convertsIPv4AndIPv6TextForms() {
		byte[] v4 = TININet.createIPFromString("192.168.1.2");
		// An IPv4 address is held in the 16-byte form with its four octets at indexes 12 to 15, so
		// 192 lands at index 12.
		assertEquals(16, v4.length);
		assertEquals((byte) 192, v4[12]);
		assertEquals("192.168.1.2", TININet.createIPString(v4));
		byte[] v6 = TININet.createIPFromString("fe80::1");
		assertEquals((byte) 0xfe, v6[0]);
		assertEquals(1, v6[15]);
		// The text form writes all eight groups in hex without leading zeros and without "::"
		// compression.
		assertEquals("fe80:0:0:0:0:0:0:1", TININet.createIPString(v6));
	}

	@Test
	void newInterfaceEntryIsSeenThroughInterfaceInfo() {
		// Arguments: name bytes, IPv4 address, gateway, subnet mask, prefix length 24, a zero
		// byte, and the PPP interface type.
		TININet.addInterfaceEntry("ppp0".getBytes(), new byte[] {10, 1, 2, 3}, new byte[] {10, 1, 2, 1},
			new byte[] {-1, -1, -1, 0}, (byte) 24, (byte) 0, TININet.INTERFACE_PPP);
		try {
			byte[] rec = find("ppp0");
			assertNotNull(rec);
			assertEquals(TININet.INTERFACE_PPP, rec[TININet.INTERFACE_TYPE_OFFS]);
			assertEquals(10, rec[TININet.INTERFACE_IP4ADDR_OFFS + 12]);
			assertEquals(3, rec[TININet.INTERFACE_IP4ADDR_OFFS + 15]);
			assertEquals(0, rec[TININet.INTERFACE_IP4SUBNET_OFFS + 3]);
			assertEquals(24, rec[TININet.INTERFACE_IP4PREFIX_OFFS]);
			// The MSS is stored big-endian in two bytes; the entry gets 256 even though the call
			// above passes no MSS.
			assertEquals(256, ((rec[TININet.INTERFACE_TCP_MSS] & 0xFF) << 8) | (rec[TININet.INTERFACE_TCP_MSS + 1] & 0xFF));
			assertEquals("10.1.2.1", TININet.getGatewayIP("ppp0"));
			assertEquals(256, TININet.getInterfaceMSS("ppp0"));
			assertNotNull(find("eth0"));
		} finally {
			TININet.removeInterfaceEntry("ppp0".getBytes());
		}
		assertNull(find("ppp0"));
	}

	/**
	 * Scans every slot up to MAX_NETWORK_INTERFACES, skips slots for which getInterfaceInfo
	 * returns false, and compares the name bytes (length taken from INTERFACE_NAME_LEN_OFFS). It
	 * returns null when no slot matches.
	 */
	private static byte[] find(String name) {
		for (int i = 0; i < TININet.MAX_NETWORK_INTERFACES; i++) {
			byte[] rec = new byte[TININet.INTERFACE_DATA_LENGTH];
			if (TININet.getInterfaceInfo(i, rec)
				&& new String(rec, TININet.INTERFACE_NAME_OFFS, rec[TININet.INTERFACE_NAME_LEN_OFFS]).equals(name))
				return rec;
		}
		return null;
	}

	@Test
	void secondCommitIsRefused() throws Exception {
		assertTrue(TININet.setDNSTimeout(3000));
		// The commit state is shared, so this holds only if no earlier test in the same JVM
		// committed.
		assertEquals(TININet.UNCOMMITTED, TININet.getNetworkCommitState());
		TININet.commitNetworkState();
		assertEquals(TININet.COMMITTED, TININet.getNetworkCommitState());
		assertThrows(CommitException.class, TININet::commitNetworkState);
	}

	/**
	 * TININet learns the caller's uid through the installed shell; this shell reports whatever uid
	 * holds, starting as admin.
	 */
	static class UserShell extends DefaultTINIShell {
		byte uid = TINIShell.adminUID;

		public byte getCurrentUID() {
			return uid;
		}
	}

	@Test
	void nonAdminCannotChangeInterfaceFlagsOrMSS() {
		int flags = TININet.getInterfaceFlags("eth0");
		int mss = TININet.getInterfaceMSS("eth0");
		TINIShell old = TINIOS.getShell();
		UserShell user = new UserShell();
		TINIOS.setShell(user);
		user.uid = 1;
		try {
			assertFalse(TININet.setInterfaceFlags("eth0", TININet.INTERFACE_IPV4, 0));
			assertFalse(TININet.setInterfaceMSS("eth0", mss - 1));
		} finally {
			// Put the uid back before reinstalling the old shell, so the restore steps run as
			// admin.
			user.uid = TINIShell.adminUID;
			TINIOS.setShell(old);
		}
		assertEquals(flags, TININet.getInterfaceFlags("eth0"));
		assertEquals(mss, TININet.getInterfaceMSS("eth0"));
	}

	@Test
	void tcpTimeoutFactorAbove127ReadsBack() {
		int factor = TININet.getTCPTimeoutFactor();
		// 200 is above 127, the largest signed byte, so reading back 200 shows the value is not
		// sign-extended.
		assertTrue(TININet.setTCPTimeoutFactor(200));
		assertEquals(200, TININet.getTCPTimeoutFactor());
		TININet.setTCPTimeoutFactor(factor);
	}

	@Test
	void hostNameOfMaxLengthIsRefused() {
		String host = TININet.getHostname();
		// A name of exactly MAX_NAME_LEN chars is refused, so the longest accepted name is one
		// char shorter.
		assertFalse(TININet.setHostname("h".repeat(TININet.MAX_NAME_LEN)));
		assertEquals(host, TININet.getHostname());
	}
}
