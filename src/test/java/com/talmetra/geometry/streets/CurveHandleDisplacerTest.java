package com.talmetra.geometry.streets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.corebounce.math.Vector3Df;
import org.junit.jupiter.api.Test;

/**
 * Makes handles of length 2 at given angles and runs CurveHandleDisplacer with a minimum angle. A
 * 5 degree gap is widened to exactly 20 while lengths and the other handles stay as they were. A
 * minimum of 95 degrees cannot fit, since four gaps of 95 need 380 degrees, so run returns false
 * and changes nothing.
 */
class CurveHandleDisplacerTest {

	static Vector3Df[] handles(double... degrees) {
		Vector3Df[] v = new Vector3Df[degrees.length];
		for (int i = 0; i < v.length; i++)
			v[i] = Network.direction(degrees[i]).mul(2);
		return v;
	}

	@Test
	void closeNeighboursArePushedApart() {
		Vector3Df[] v = handles(0, 5, 120, 240);
		Vector3Df[] before = handles(0, 5, 120, 240);
		assertTrue(CurveHandleDisplacer.run(v, 4, (float) Math.toRadians(20)));
		assertEquals(20, Math.toDegrees(v[0].angle2d(v[1], 2)), 1e-3);
		assertEquals(2, v[0].length(), 1e-5f);
		assertArrayEquals(new Vector3Df[] { before[2], before[3] }, new Vector3Df[] { v[2], v[3] });
	}

	@Test
	void gapsThatCannotFitChangeNothing() {
		Vector3Df[] v = handles(0, 5, 120, 240);
		assertFalse(CurveHandleDisplacer.run(v, 4, (float) Math.toRadians(95)));
		assertArrayEquals(handles(0, 5, 120, 240), v);
	}
}
