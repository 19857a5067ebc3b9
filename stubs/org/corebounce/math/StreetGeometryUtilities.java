/*
 * Stand-in for the outside library org.corebounce, which no package registry serves. It holds
 * only the members this plug-in calls and does the real math behind them.
 */
package org.corebounce.math;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 2D geometry in the plane of component 0 (x) and component k of 3D coordinate arrays; for the
 * x–z ground plane k is 2. 2D results hold x in [0] and the k component in [1].
 */
public class StreetGeometryUtilities {

	public static class LineLine2DResult {
		public enum Type {
			/** The segments cross: ua and ub both lie in [0, 1]. */
			INTERSECTING,
			/** The lines cross outside at least one of the segments. */
			NOT_INTERSECTING,
			PARALLEL,
			COINCIDENT
		}

		public Type type;
		/** Where the crossing lies along p0→p1 (ua) and along p2→p3 (ub), 0 at the start, 1 at the end. */
		public float ua, ub;
		public final float[] point = new float[2];
	}

	/** Crosses the line through p0 and p1 with the line through p2 and p3. */
	public static void lineLine2D(float[] p0, float[] p1, float[] p2, float[] p3, int k, LineLine2DResult r) {
		float dax = p1[0] - p0[0], daz = p1[k] - p0[k];
		float dbx = p3[0] - p2[0], dbz = p3[k] - p2[k];
		float ox = p0[0] - p2[0], oz = p0[k] - p2[k];
		float den = dbz * dax - dbx * daz;
		float na = dbx * oz - dbz * ox;
		float nb = dax * oz - daz * ox;
		if (den == 0) {
			r.type = na == 0 && nb == 0 ? LineLine2DResult.Type.COINCIDENT : LineLine2DResult.Type.PARALLEL;
			return;
		}
		r.ua = na / den;
		r.ub = nb / den;
		r.point[0] = p0[0] + r.ua * dax;
		r.point[1] = p0[k] + r.ua * daz;
		r.type = r.ua >= 0 && r.ua <= 1 && r.ub >= 0 && r.ub <= 1 ? LineLine2DResult.Type.INTERSECTING
				: LineLine2DResult.Type.NOT_INTERSECTING;
	}

	public static class LineCircle2DResult {
		/** Line parameters of the two crossings, larger first; NaN when the line misses the circle. */
		public final float[] points = new float[2];
	}

	/**
	 * Crosses the line through (x0, z0) and (x1, z1) with the circle of radius r around (cx, cz).
	 * The parameters are 0 at the first point and 1 at the second.
	 */
	public static void lineCircle2D(float x0, float z0, float x1, float z1, float cx, float cz, float r,
			LineCircle2DResult result) {
		double dx = x1 - x0, dz = z1 - z0, fx = x0 - cx, fz = z0 - cz;
		double a = dx * dx + dz * dz, b = 2 * (fx * dx + fz * dz), c = fx * fx + fz * fz - r * r;
		double root = Math.sqrt(b * b - 4 * a * c);
		result.points[0] = (float) ((-b + root) / (2 * a));
		result.points[1] = (float) ((-b - root) / (2 * a));
	}

	public static class Projection2DResult {
		/** The projected point (y holds the second plane coordinate) and its distance to the input. */
		public float x, y, distance;
	}

	/** Projects (px, pz) onto the segment from (ax, az) to (bx, bz), clamped to its ends. */
	public static void projectOnto2D(float px, float pz, float ax, float az, float bx, float bz,
			Projection2DResult result) {
		float dx = bx - ax, dz = bz - az;
		float l2 = dx * dx + dz * dz;
		float t = l2 == 0 ? 0 : MathUtilities.clamp01(((px - ax) * dx + (pz - az) * dz) / l2);
		result.x = ax + t * dx;
		result.y = az + t * dz;
		result.distance = GeometryUtilities.distance2D(px, pz, result.x, result.y);
	}

	public static class TwoPoints {
		/** The crossing on the first polyline, with its height. */
		public Vector3Df pointA;
	}

	public static class PolylinePolyline2DResult {
		/** Crossings keyed by segment pair, ordered along the first polyline. */
		public final Map<Long, TwoPoints> points = new LinkedHashMap<>();
	}

	/** Adds every crossing of a segment of a with a segment of b to result.points. */
	public static void polylinePolyline2D(Vector3Df[] a, int na, Vector3Df[] b, int nb, int k,
			PolylinePolyline2DResult result) {
		LineLine2DResult r = new LineLine2DResult();
		for (int i = 0; i < na - 1; i++) {
			for (int j = 0; j < nb - 1; j++) {
				lineLine2D(a[i].c, a[i + 1].c, b[j].c, b[j + 1].c, k, r);
				if (r.type == LineLine2DResult.Type.INTERSECTING) {
					TwoPoints p = new TwoPoints();
					p.pointA = LinearInterpolation.interpolate(a[i], a[i + 1], r.ua, null);
					result.points.put((long) i * nb + j, p);
				}
			}
		}
	}
}
