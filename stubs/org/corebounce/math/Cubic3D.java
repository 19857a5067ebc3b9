/*
 * Stand-in for the outside library org.corebounce, which no package registry serves. It holds
 * only the members this plug-in calls and does the real math behind them.
 */
package org.corebounce.math;

/**
 * A cubic Bézier curve given by its end points and handles: the control points are p0, p0 + t0,
 * p1 + t1 and p1, so t1 points from the end back into the curve.
 */
public class Cubic3D {
	private final Vector3Df p0 = new Vector3Df(), t0 = new Vector3Df(), p1 = new Vector3Df(),
			t1 = new Vector3Df();

	public Cubic3D() {
	}

	public Cubic3D(Vector3Df p0, Vector3Df t0, Vector3Df p1, Vector3Df t1) {
		set(p0, t0, p1, t1);
	}

	/** Copies the given points and handles. */
	public void set(Vector3Df p0, Vector3Df t0, Vector3Df p1, Vector3Df t1) {
		this.p0.set(p0);
		this.t0.set(t0);
		this.p1.set(p1);
		this.t1.set(t1);
	}

	public Vector3Df eval(float t, Vector3Df out) {
		if (out == null)
			out = new Vector3Df();
		eval(t, out.c, 0);
		return out;
	}

	/** Writes the point at parameter t in [0, 1] to dst[offset..offset+2]. */
	public void eval(float t, float[] dst, int offset) {
		float s = 1 - t;
		float b0 = s * s * s, b1 = 3 * s * s * t, b2 = 3 * s * t * t, b3 = t * t * t;
		for (int i = 0; i < 3; i++) {
			dst[offset + i] = (b0 + b1) * p0.c[i] + b1 * t0.c[i] + b2 * t1.c[i] + (b2 + b3) * p1.c[i];
		}
	}

	/** The parameter of the curve point nearest to point, among steps + 1 even samples. */
	public float snap(Vector3Df point, int steps) {
		Vector3Df p = new Vector3Df();
		float best = 0, bestDist = Float.MAX_VALUE;
		for (int i = 0; i <= steps; i++) {
			float t = i / (float) steps;
			float d = eval(t, p).distanceSquared(point);
			if (d < bestDist) {
				bestDist = d;
				best = t;
			}
		}
		return best;
	}

	/**
	 * Splits the curve at the ascending parameters ts. Returns the handles of the pieces in order,
	 * start and end handle of each: 2 * (ts.length + 1) vectors.
	 */
	public static Vector3Df[] split(Cubic3D cubic, float[] ts) {
		Vector3Df[] handles = new Vector3Df[2 * (ts.length + 1)];
		Vector3Df a = new Vector3Df(cubic.p0), b = cubic.p0.add(cubic.t0), c = cubic.p1.add(cubic.t1),
				d = new Vector3Df(cubic.p1);
		float done = 0;
		for (int i = 0; i < ts.length; i++) {
			// The parameter relative to what is left of the curve after the previous cuts.
			float t = done < 1 ? (ts[i] - done) / (1 - done) : 0;
			done = ts[i];
			// de Casteljau: the left piece is a, ab, abc, m and the right piece m, bcd, cd, d.
			Vector3Df ab = LinearInterpolation.interpolate(a, b, t, null);
			Vector3Df bc = LinearInterpolation.interpolate(b, c, t, null);
			Vector3Df cd = LinearInterpolation.interpolate(c, d, t, null);
			Vector3Df abc = LinearInterpolation.interpolate(ab, bc, t, null);
			Vector3Df bcd = LinearInterpolation.interpolate(bc, cd, t, null);
			Vector3Df m = LinearInterpolation.interpolate(abc, bcd, t, null);
			handles[2 * i] = ab.sub(a);
			handles[2 * i + 1] = abc.sub(m);
			a = m;
			b = bcd;
			c = cd;
		}
		handles[handles.length - 2] = b.sub(a);
		handles[handles.length - 1] = c.sub(d);
		return handles;
	}
}
