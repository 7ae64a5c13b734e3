/*
 * Checks that Logger.details chooses which messages reach System.out, by capturing the console in
 * a buffer. print swaps System.out, logs one command line and one test-case line at the given
 * level, then restores the console; restore resets both statics after each test.
 */
package com.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LoggerTest {
	private final PrintStream console = System.out;

	@AfterEach
	void restore() {
		System.setOut(console);
		Logger.details = Logger.FULL_DETAILS;
	}

	private String print(byte level) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		Logger.details = level;
		Logger.command("ACA5555A", "Ping");
		Logger.testCase("Case");
		System.setOut(console);
		return out.toString();
	}

	@Test
	void levelsChooseWhatIsPrinted() {
		String full = print(Logger.FULL_DETAILS);
		assertTrue(full.contains("cmd: ACA5555A"));
		assertTrue(full.contains("Case"));

		String results = print(Logger.TEST_RESULTS);
		assertTrue(!results.contains("ACA5555A") && results.contains("Case"));

		// At LOG_OFF neither line is printed, so the capture is the empty string.
		assertEquals("", print(Logger.LOG_OFF));
	}
}
