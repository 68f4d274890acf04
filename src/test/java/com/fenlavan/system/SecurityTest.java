/*
 * Checks SHA-1 hashing of a whole message and of a slice, and that the random source returns
 * varied values.
 */
package com.fenlavan.system;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SecurityTest {

	@Test
	void sha1OfMessageAndRandomNumbers() {
		byte[] sha1abc = HexFormat.of().parseHex("a9993e364706816aba3e25717850c26c9cd0d89d");
		assertArrayEquals(sha1abc, Security.hashMessage("abc".getBytes()));
		byte[] hash = new byte[22];
		// Hashes bytes 1 to 3, abc, into hash at offset 2 using a 320-byte work buffer; the
		// 20-byte digest fills positions 2 to 21.
		Security.hashMessage("xabcx".getBytes(), 1, 3, hash, 2, new byte[320]);
		assertArrayEquals(sha1abc, Arrays.copyOfRange(hash, 2, 22));

		Set<Integer> randoms = new HashSet<>();
		for (int i = 0; i < 8; i++)
			randoms.add(Security.getRandom());
		assertTrue(randoms.size() > 1);
	}
}
