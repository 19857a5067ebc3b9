/*
 * Stand-in for the outside library org.corebounce, which no package registry serves. It holds
 * only the members this plug-in calls and does the real math behind them.
 */
package org.corebounce.math;

public class LinearInterpolation {
	/** a at t = 0, b at t = 1. */
	public static float interpolate(float a, float b, float t) {
		return a + (b - a) * t;
	}

	/** a at t = 0, b at t = 1, written to out (a new vector when out is null). */
	public static Vector3Df interpolate(Vector3Df a, Vector3Df b, float t, Vector3Df out) {
		if (out == null)
			out = new Vector3Df();
		return out.set(interpolate(a.c[0], b.c[0], t), interpolate(a.c[1], b.c[1], t),
				interpolate(a.c[2], b.c[2], t));
	}
}
