/*
 * Runs DHCPClient against a real dnsmasq process on the loopback interface. It checks that only
 * one client can hold UDP port 68, and that a lease fills in TININet's address, mask, gateway and
 * server. It also checks that the client renews at T1, sends a DHCPRELEASE when stopped, and that
 * rebinding retries until a restarted server answers. The Events listener turns callbacks into
 * latches, which the tests await with timeouts.
 */
package com.fenlavan.tininet.dhcp;

import static org.junit.jupiter.api.Assertions.*;

import com.fenlavan.tininet.TININet;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DHCPClientTest {

	@TempDir
	Path dir;

	/**
	 * Each latch starts at 1, so only the first leased, renewed or lost call matters; errors are
	 * ignored.
	 */
	static class Events implements DHCPListener {
		final CountDownLatch leased = new CountDownLatch(1), renewed = new CountDownLatch(1), lost = new CountDownLatch(1);
		public void ipLeased() { leased.countDown(); }
		public void ipRenewed() { renewed.countDown(); }
		public void ipLost() { lost.countDown(); }
		public void ipError(String error) { }
	}

	@Test
	void aClientIsRefusedWhilePort68IsTaken() throws Exception {
		// While this socket holds port 68, the constructor must throw; try-with-resources frees
		// the port afterwards.
		try (DatagramSocket taken = new DatagramSocket(68)) {
			assertThrows(IllegalStateException.class, () -> new DHCPClient(new Events()));
		}
	}

	/** dnsmasq on lo, leasing for an hour with T1 after 3 s and T2 after t2 s. */
	private Process dnsmasq(int t2) throws Exception {
		return new ProcessBuilder("/usr/sbin/dnsmasq", "--no-daemon", "--conf-file=/dev/null", "--port=0",
			"--interface=lo", "--bind-interfaces", "--dhcp-range=127.0.0.10,127.0.0.50,255.0.0.0,1h",
			"--dhcp-option=option:T1,3", "--dhcp-option=option:T2," + t2, "--dhcp-broadcast", "--dhcp-leasefile=" + dir.resolve("leases"),
			"--pid-file=" + dir.resolve("pid"), "--log-dhcp", "--log-facility=" + dir.resolve("dnsmasq.log"))
			.redirectErrorStream(true).redirectOutput(dir.resolve("out").toFile()).start();
	}

	@Test
	void leasesRenewsAndReleasesFromDnsmasq() throws Exception {
		Path log = dir.resolve("dnsmasq.log");
		// A T2 of 3150 s lies well beyond the test's run, so the renewal seen here is the one sent
		// at T1.
		Process dnsmasq = dnsmasq(3150);
		Events ev = new Events();
		DHCPClient client = null;
		try {
			client = new DHCPClient(ev);
			client.start();
			assertTrue(ev.leased.await(60, TimeUnit.SECONDS), "no lease");
			String ip = TININet.getIPAddress();
			// The pattern admits 10 to 49 plus 50, which is exactly the configured range.
			assertTrue(ip.matches("127\\.0\\.0\\.([1-4][0-9]|50)"), ip);
			assertEquals("127.0.0.1", TININet.getDHCPServerIP());
			assertEquals("255.0.0.0", TININet.getSubnetMask());
			assertEquals("127.0.0.1", TININet.getGatewayIP());
			// getLeaseTimeout is an absolute time in epoch seconds; subtracting now leaves the
			// remaining lease, at most 3600 s, with 100 s allowed for delay.
			long left = client.getLeaseTimeout() - System.currentTimeMillis() / 1000;
			assertTrue(left > 3500 && left <= 3600, "lease " + left);
			// A second client is refused while the first one holds the port.
			assertThrows(IllegalStateException.class, () -> new DHCPClient(ev));

			// the renewal at T1 goes to the server that granted the lease
			assertTrue(ev.renewed.await(30, TimeUnit.SECONDS), "not renewed");

			client.stopDHCPThread();
			assertTrue(ev.lost.await(10, TimeUnit.SECONDS));
			client.join(10000);
			// Losing the lease clears the address to an empty string.
			assertEquals("", TININet.getIPAddress());
			// The pause gives dnsmasq time to write the release into its log.
			Thread.sleep(500);
			String text = Files.readString(log);
			assertTrue(text.contains("DHCPRELEASE"), "no DHCPRELEASE in the log");
			// the renewal keeps the request's parameter list whole and its end option
			assertFalse(text.contains("requested options: 0"), "renewal request cut short");
		} finally {
			// If an assertion failed while the client was still running, it is stopped here so the
			// port and thread are released.
			if (client != null && client.isAlive())
				client.stopDHCPThread();
			dnsmasq.destroy();
			dnsmasq.waitFor(10, TimeUnit.SECONDS);
		}
	}

	@Test
	void rebindingResendsItsRequestUntilAServerAnswers() throws Exception {
		// T1 falls at 3 s and T2 at 5 s after the lease.
		Process dnsmasq = dnsmasq(5);
		Events ev = new Events();
		DHCPClient client = new DHCPClient(ev);
		try {
			client.start();
			assertTrue(ev.leased.await(60, TimeUnit.SECONDS), "no lease");
			// the server is away for the renewal at T1 and the first rebinding broadcast at T2
			dnsmasq.destroy();
			dnsmasq.waitFor(10, TimeUnit.SECONDS);
			// Five seconds without a server cover both T1 and the first rebinding broadcast.
			Thread.sleep(5000);
			dnsmasq = dnsmasq(5);
			// renewed fires only if the client sends its request again after the first broadcast
			// went unanswered.
			assertTrue(ev.renewed.await(30, TimeUnit.SECONDS), "rebinding request not sent again");
		} finally {
			client.stopDHCPThread();
			dnsmasq.destroy();
			dnsmasq.waitFor(10, TimeUnit.SECONDS);
		}
	}
}
