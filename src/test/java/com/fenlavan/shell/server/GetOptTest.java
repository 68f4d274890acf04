/*
 * Checks GetOpt parsing against the spec ab:, where the colon makes b take an argument.
 */
package com.fenlavan.shell.server;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class GetOptTest {

	@Test
	void parsesFlagsOptionArgumentsAndStopsAtOperands() {
		GetOpt g = new GetOpt(new String[] {"-a", "-b", "val", "file"}, "ab:");
		assertEquals('a', g.getopt());
		assertNull(g.optArgGet());
		assertEquals('b', g.getopt());
		assertEquals("val", g.optArgGet());
		// Parsing stops at the first operand, file.
		assertEquals(GetOpt.optEOF, g.getopt());
	}

	@Test
	void unknownOptionIsAnError() {
		assertEquals(GetOpt.optERR, new GetOpt(new String[] {"-x"}, "ab:").getopt());
	}
}
