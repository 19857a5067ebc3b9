/*
 * Stand-in for the outside library org.corebounce, which no package registry serves. It holds
 * only the members this plug-in calls and does the real math behind them.
 */
package org.corebounce.math;

public class MathUtilities {
	/** v kept between the two bounds, whichever of them is larger. */
	public static int clamp(int min, int max, int v) {
		return Math.max(Math.min(min, max), Math.min(Math.max(min, max), v));
	}

	public static float clamp(float min, float max, float v) {
		return Math.max(min, Math.min(max, v));
	}

	public static double clamp(double min, double max, double v) {
		return Math.max(min, Math.min(max, v));
	}

	public static float clamp01(float v) {
		return clamp(0f, 1f, v);
	}

	public static int floor(float v) {
		return (int) Math.floor(v);
	}

	public static float max(float... values) {
		return maxx(values);
	}

	/** The largest value; -Float.MAX_VALUE for an empty array. */
	public static float maxx(float[] values) {
		float max = -Float.MAX_VALUE;
		for (float v : values)
			max = Math.max(max, v);
		return max;
	}
}
