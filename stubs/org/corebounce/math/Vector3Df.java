/*
 * Stand-in for the outside library org.corebounce, which no package registry serves. It holds
 * only the members this plug-in calls and does the real math behind them.
 */
package org.corebounce.math;

import java.util.Arrays;

/**
 * A mutable 3D float vector. The ground plane is x–z and y points up. Methods taking an out
 * vector write into it and return it, allocating a new one when it is null; the others leave this
 * vector unchanged unless their name ends in Eq or they are set or normalize.
 */
public class Vector3Df {
	public static final Vector3Df Y = new Vector3Df(0, 1, 0);

	public final float[] c = new float[3];

	public Vector3Df() {
	}

	public Vector3Df(float x, float y, float z) {
		set(x, y, z);
	}

	public Vector3Df(double x, double y, double z) {
		set((float) x, (float) y, (float) z);
	}

	public Vector3Df(float[] xyz) {
		set(xyz, 0);
	}

	public Vector3Df(Vector3Df v) {
		set(v);
	}

	private static Vector3Df out(Vector3Df out) {
		return out == null ? new Vector3Df() : out;
	}

	public Vector3Df set(float x, float y, float z) {
		c[0] = x;
		c[1] = y;
		c[2] = z;
		return this;
	}

	public Vector3Df set(Vector3Df v) {
		return set(v.c[0], v.c[1], v.c[2]);
	}

	public Vector3Df set(float[] xyz) {
		return set(xyz, 0);
	}

	public Vector3Df set(float[] xyz, int offset) {
		return set(xyz[offset], xyz[offset + 1], xyz[offset + 2]);
	}

	public void toArray(float[] dst, int offset) {
		System.arraycopy(c, 0, dst, offset, 3);
	}

	public Vector3Df add(Vector3Df v) {
		return add(v, null);
	}

	public Vector3Df add(Vector3Df v, Vector3Df out) {
		return out(out).set(c[0] + v.c[0], c[1] + v.c[1], c[2] + v.c[2]);
	}

	public Vector3Df sub(Vector3Df v) {
		return sub(v, null);
	}

	public Vector3Df sub(Vector3Df v, Vector3Df out) {
		return out(out).set(c[0] - v.c[0], c[1] - v.c[1], c[2] - v.c[2]);
	}

	public Vector3Df mul(float f) {
		return mul(f, null);
	}

	public Vector3Df mul(float f, Vector3Df out) {
		return out(out).set(c[0] * f, c[1] * f, c[2] * f);
	}

	public Vector3Df mulEq(float f) {
		return mul(f, this);
	}

	public Vector3Df negate(Vector3Df out) {
		return mul(-1, out);
	}

	public float dot(Vector3Df v) {
		return c[0] * v.c[0] + c[1] * v.c[1] + c[2] * v.c[2];
	}

	public Vector3Df cross(Vector3Df v) {
		return cross(v, null);
	}

	public Vector3Df cross(Vector3Df v, Vector3Df out) {
		return out(out).set(c[1] * v.c[2] - c[2] * v.c[1], c[2] * v.c[0] - c[0] * v.c[2],
				c[0] * v.c[1] - c[1] * v.c[0]);
	}

	public float lengthSquared() {
		return dot(this);
	}

	public float length() {
		return (float) Math.sqrt(lengthSquared());
	}

	/** Length in the plane of x and component k (2 for the x–z ground plane). */
	public float length2d(int k) {
		return (float) Math.hypot(c[0], c[k]);
	}

	public float distanceSquared(Vector3Df v) {
		float dx = c[0] - v.c[0], dy = c[1] - v.c[1], dz = c[2] - v.c[2];
		return dx * dx + dy * dy + dz * dz;
	}

	public float distance(Vector3Df v) {
		return (float) Math.sqrt(distanceSquared(v));
	}

	/** Scales to unit length; a zero vector stays zero. */
	public Vector3Df normalize() {
		return legacyNormalized(this);
	}

	/** Writes this vector scaled to unit length into out; a zero vector gives zero. */
	public Vector3Df legacyNormalized(Vector3Df out) {
		float l = length();
		return l > 0 ? mul(1 / l, out) : out(out).set(0, 0, 0);
	}

	/** Unsigned angle to v in radians, in [0, PI]; NaN when either vector is zero. */
	public float angle(Vector3Df v) {
		return angle(dot(v), length() * v.length());
	}

	/** Unsigned angle to v in the plane of x and component k. */
	public float angle2d(Vector3Df v, int k) {
		return angle(c[0] * v.c[0] + c[k] * v.c[k], length2d(k) * v.length2d(k));
	}

	private static float angle(float dot, float lengths) {
		return (float) Math.acos(Math.max(-1, Math.min(1, dot / lengths)));
	}

	/**
	 * Angle from this vector to v, turning right-handed about axis, in [0, 2 PI). About Y, +x
	 * turns towards -z.
	 */
	public float angleRefplane(Vector3Df v, Vector3Df axis) {
		float l = axis.length();
		// Only the parts of both vectors across the axis count.
		double a = Math.atan2(cross(v).dot(axis) / l, dot(v) - dot(axis) * v.dot(axis) / (l * l));
		return (float) (a < 0 ? a + 2 * Math.PI : a);
	}

	/** Unit vector halfway between the directions of this and v. */
	public Vector3Df bisect(Vector3Df v, Vector3Df out) {
		Vector3Df b = legacyNormalized(null).add(v.legacyNormalized(null));
		return b.legacyNormalized(out);
	}

	/** Same coordinates; 0 and -0 count as equal. */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Vector3Df))
			return false;
		float[] d = ((Vector3Df) o).c;
		return c[0] == d[0] && c[1] == d[1] && c[2] == d[2];
	}

	@Override
	public int hashCode() {
		// Adding 0 turns -0 into 0, as equals does.
		return Arrays.hashCode(new float[] { c[0] + 0f, c[1] + 0f, c[2] + 0f });
	}

	@Override
	public String toString() {
		return "(" + c[0] + ", " + c[1] + ", " + c[2] + ")";
	}
}
