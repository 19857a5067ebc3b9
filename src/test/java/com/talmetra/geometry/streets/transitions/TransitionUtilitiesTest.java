/*
 * Runs TransitionUtilities.main with System.out captured and checks the table it prints. The table
 * must have 11 rows of precision and deviation, with precision rising in steps of 0.1 and
 * deviation strictly falling from about 50.01 to about 0.0105.
 */
package com.talmetra.geometry.streets.transitions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class TransitionUtilitiesTest {

	/** The table runs from precision 0 to 1 in tenths, with a falling deviation. */
	@Test
	void printsPrecisionTable() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(bytes, true));
		try {
			TransitionUtilities.main(new String[0]);
		} finally {
			// The restore sits in finally, so a throw from main does not leave System.out
			// redirected for later tests.
			System.setOut(stdout);
		}
		// trim drops the final line break, so splitting on any line break yields no empty last
		// row.
		String[] rows = bytes.toString().trim().split("\\R");
		assertEquals(11, rows.length);
		float previous = Float.MAX_VALUE;
		for (int i = 0; i < rows.length; i++) {
			String[] cells = rows[i].trim().split(" ");
			assertEquals(0.1f * i, Float.parseFloat(cells[0]), 1e-4f);
			float deviation = Float.parseFloat(cells[1]);
			assertTrue(deviation < previous, rows[i]);
			previous = deviation;
		}
		assertEquals(50.01f, Float.parseFloat(rows[0].split(" ")[1]), 0.01f);
		assertEquals(0.0105f, previous, 1e-4f);
	}
}
