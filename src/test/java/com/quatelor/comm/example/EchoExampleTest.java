/*
 * Runs the echo example with standard output captured and expects two upper-cased replies over
 * each of TCP and UDP.
 */
package com.quatelor.comm.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class EchoExampleTest {

	@Test
	void exampleEchoesTheWordsOverTcpAndUdp() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			EchoExample.main(new String[] { "hello", "world" });
		} finally {
			System.setOut(console);
		}
		String printed = out.toString();
		// Splitting on the reply pattern leaves one more piece than there are matches.
		assertEquals(2, printed.split("\\[TCP.* reply: (HELLO|WORLD)").length - 1);
		assertEquals(2, printed.split("\\[UDP.* reply: (HELLO|WORLD)").length - 1);
	}
}
