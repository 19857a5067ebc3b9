/*
 * Stand-in for the outside library org.corebounce, which no package registry serves. It holds
 * only the members this plug-in calls and does the real math behind them.
 */
package org.corebounce.math;

public class GeometryUtilities {
	public static float distance2D(float x0, float z0, float x1, float z1) {
		return (float) Math.hypot(x1 - x0, z1 - z0);
	}

	/** Distance between (a[0], a[ka]) and (b[0], b[kb]). */
	public static float distance2D(float[] a, int ka, float[] b, int kb) {
		return distance2D(a[0], a[ka], b[0], b[kb]);
	}

	/**
	 * Area of the triangle a, b, c, positive when it turns counterclockwise seen from the tip of
	 * up, negative when it turns clockwise.
	 */
	public static float areaTriangle(Vector3Df a, Vector3Df b, Vector3Df c, Vector3Df up) {
		return 0.5f * b.sub(a).cross(c.sub(a)).dot(up) / up.length();
	}
}
