package com.talmetra.geometry.streets.transitions;

import org.corebounce.math.MathUtilities;
import org.corebounce.math.Vector3Df;

public class ArcUtilities {

	/**
	 * Static scratch shared by all callers; holds at most MAX_NUM_POINTS angles.
	 */
	private static final float[] tmpAngles = new float[TransitionUtilities.MAX_NUM_POINTS];

	public static final float TWO_PI = (float) (2 * Math.PI);
	public static final float PI = (float) Math.PI;
	public static final float HALF_PI = (float) (Math.PI / 2.0);

	/**
	 * Computes the vertices of a circle of given radius around the given
	 * center in the XZ plane, in counterclockwise order.
	 * 
	 * @param center
	 * @param radius
	 * @param numVertices
	 *            number of vertices, vertex 0 along the positive x-axis
	 * @param outVertices
	 *            vertices in output order (null returns new allocated slots)
	 * @return array of vertices
	 */
	public static Vector3Df[] arc(Vector3Df center, float radius,
			int numVertices, Vector3Df[] outVertices) {
		// A null or too-small array is replaced, so callers must use the returned array.
		if (outVertices == null || outVertices.length < numVertices)
			outVertices = TransitionUtilities.allocateVec(numVertices);

		// With 4 vertices the step is PI/2, giving points at 0, 90, 180 and 270 degrees; z is
		// subtracted, matching atan2(-z, x) in angle.
		float t = TWO_PI / numVertices;

		for (int i = 0; i < numVertices; i++) {
			// increment angle counter clockwise
			outVertices[i].set(center);
			outVertices[i].c[0] += radius * (float) Math.cos(i * t);
			outVertices[i].c[2] -= radius * (float) Math.sin(i * t);
		}
		return outVertices;
	}

	/**
	 * Method to define a round part of a circular intersection. 0 is to the
	 * positive x-axis, 90 to the positive (negative) z-direction, 180 degrees
	 * to the negative x-axis and 270 degrees to the negative z-direction
	 * (positive z pointing downwards).
	 * 
	 * @param center
	 *            position in space
	 * @param radius
	 *            of the arc in m
	 * @param angles
	 *            counter clockwise, 0 along the positive x-axis
	 * @param numAngles
	 * @param minJmpIndex
	 *            first angle index to start from
	 * @param precision
	 *            maximum angle step between two vertices
	 * @param wrapAround
	 *            false to emit only one vertex for the last angle
	 * @param outVertices
	 *            to write the vertices at
	 * @param vInd
	 *            receives the first vertex index of each angle
	 * @return number of vertices written
	 */
	public static int arc(Vector3Df center, float radius, float[] angles,
			int numAngles, int minJmpIndex, float precision,
			boolean wrapAround, Vector3Df[] outVertices, int[] vInd) {

		assert vInd != null && vInd.length >= numAngles;

		// This first pass only counts vertices to see whether the point budget is exceeded.
		int numVertices = 0;
		for (int i = minJmpIndex; i < numAngles; i++) {
			float d = compDelta(angles, i, numAngles); 
			numVertices += 1 + (int) (d / precision);
		}

		// Coarsens the step with a 30% margin: 200 vertices against a 100 limit multiply precision
		// by 2.6.
		if (numVertices > TransitionUtilities.MAX_NUM_POINTS) {
			precision *= (1.3f * numVertices)
					/ TransitionUtilities.MAX_NUM_POINTS;
		}

		int count = 0;
		for (int i = minJmpIndex; i < numAngles; i++) {
			// vInd is filled only from minJmpIndex on.
			vInd[i] = count;

			float delta = compDelta(angles, i, numAngles);

			int num = 1 + (int) (delta / precision);
			// Without wrapAround the last angle gives just its own vertex, not the arc back to the
			// first.
			if (!wrapAround && i == numAngles - 1)
				num = 1;

			for (int j = 0; j < num; j++) {
				// j/num stays below 1, so each span excludes its end, which is the next angle's
				// start.
				float a = (float) j / num;
				tmpAngles[count++] = angles[i] + a * delta;
			}
		}

		assert (outVertices != null && outVertices.length >= count);
		for (int i = 0; i < count; i++) {
			set(center, radius, tmpAngles[i], outVertices[i]);
		}
		return count;
	}

	protected static float compDelta(float[] angles, int i, int numAngles) {
		// Counterclockwise gap to the next angle, in [0, 2*PI); equal angles give 0, never a full
		// turn.
		float delta = angles[(i + 1) % numAngles] - angles[i];
		while (delta < 0f)
			delta += TWO_PI;
		while (delta >= TWO_PI)
			delta -= TWO_PI;
		return delta;
	}

	protected static float compDelta(float a0, float a1) {
		float delta = a0 - a1;
		while (delta < 0f)
			delta += TWO_PI;
		while (delta >= TWO_PI)
			delta -= TWO_PI;
		return delta;
	}

	/**
	 * Set a point at the given angle and distance from the center
	 * 
	 * @param center
	 * @param radius
	 * @param angle
	 * @param result
	 * @return result
	 */
	public static Vector3Df set(Vector3Df center, float radius, float angle,
			Vector3Df result) {
		if (result == null)
			result = new Vector3Df();
		result.set(center);
		result.c[0] += radius * Math.cos(angle);
		result.c[2] -= radius * Math.sin(angle);
		return result;
	}

	/**
	 * 
	 * @param p0
	 *            start corner
	 * @param p3
	 *            end corner
	 * @param p1
	 *            curve start, can be null
	 * @param p2
	 *            curve end, can be null
	 * @param vx0
	 * @param vx1
	 * @param precision
	 * @param epsilon
	 * @param dfx
	 * @return number of vertices written
	 */
	public static int compLineAndArcVertices(Vector3Df p0, Vector3Df p3,
			Vector3Df p1, Vector3Df p2, Vector3Df vx0, Vector3Df vx1,
			float precision, float epsilon, Vector3Df[] dfx) {
		return compLineAndArcVertices(p0, p3, p1, p2, vx0, vx1, precision,
				epsilon, true, dfx);

	}

	/**
	 * 
	 * @param p0
	 *            start corner
	 * @param p3
	 *            end corner
	 * @param p1
	 *            curve start, can be null
	 * @param p2
	 *            curve end, can be null
	 * @param vx0
	 * @param vx1
	 * @param precision
	 * @param epsilon
	 * @param cubic
	 *            true for bezier curve, false for line to the vertex
	 * @param dfx
	 * @return number of vertices written
	 */
	public static int compLineAndArcVertices(Vector3Df p0, Vector3Df p3,
			Vector3Df p1, Vector3Df p2, Vector3Df vx0, Vector3Df vx1,
			float precision, float epsilon, boolean cubic, Vector3Df[] dfx) {

		// if start/end in handle does not exist, take the corner position
		// instead and use line to there
		Vector3Df start = p1 != null ? p1 : p0;
		Vector3Df end = p2 != null ? p2 : p3;

		int numVx = 0;
		// Ends closer than epsilon collapse to one vertex.
		if (start.distance(end) > epsilon) {
			if (cubic)
				numVx += TransitionUtilities.cubicAdaptHandlesAuto(start, vx0,
						end, vx1, precision, dfx);
			else {
				dfx[numVx++].set(start);
				dfx[numVx++].set(end);
			}
		} else {
			dfx[numVx++].set(start);
		}
		// Prepending the corner shifts every vertex up one, so dfx needs room for one more, plus
		// p3.
		if (start.distance(p0) > epsilon) {
			for (int i = numVx; i > 0; i--)
				dfx[i].set(dfx[i - 1]);
			dfx[0].set(p0);
			numVx++;
		}
		if (end.distance(p3) > epsilon) {
			dfx[numVx++].set(p3);
		}

		return numVx;
	}

	/**
	 * Computes maximum radian angle between base points based for the arc so
	 * that the final distance to the arc won't be over the precision. Max 90
	 * deg.
	 * 
	 * @param precision
	 *            in [0,1]
	 * @param cornerRadius
	 *            in current unit meters
	 * @return in radians
	 */
	public static float compMaxAngle(float precision, float cornerRadius) {
		precision = MathUtilities.clamp(0, 1, precision);
		float offset = TransitionUtilities.precisionToDeviation(precision);
		// Sagitta relation: radius 10 and deviation 0.5 give cos 0.95, about 18 degrees. An
		// out-of-range cosine falls back to 90 degrees.
		float cosAngle = (cornerRadius - offset) / cornerRadius;
		if (Math.abs(cosAngle) > 1)
			cosAngle = 0;
		// Kept between PI/MAX_NUM_POINTS and 90 degrees.
		return (float) MathUtilities.clamp(PI
				/ TransitionUtilities.MAX_NUM_POINTS, HALF_PI, Math.acos(cosAngle));
	}

	/**
	 * Computes if angle0 - angle1 lies between margin and PI - margin
	 * 
	 * @param angle0
	 *            in rad
	 * @param angle1
	 *            in rad
	 * @param margin
	 *            in rad
	 * @return
	 */
	public static boolean angleLarger(float angle0, float angle1, float margin) {
		// True only for a difference strictly inside (margin, PI - margin); differences past PI
		// return false.
		float angle = setTo0To2Pi(angle0) - setTo0To2Pi(angle1);
		if (angle < 0f)
			angle += TWO_PI;
		assert angle >= 0f;
		if (angle > margin && angle < (Math.PI - margin))
			return true;
		else
			return false;
	}

	/**
	 * Returns the difference angle between angle0 and angle1.
	 * 
	 * @param angle0
	 *            in rad
	 * @param angle1
	 *            in rad
	 */
	public static float angleDelta(float angle0, float angle1) {
		// Counterclockwise difference from angle1 to angle0; absAngleDelta takes the shorter way
		// round.
		float angle = setTo0To2Pi(angle0) - setTo0To2Pi(angle1);
		if (angle < 0f)
			angle += TWO_PI;
		assert angle >= 0f;
		return angle;

	}

	public static float absAngleDelta(float angle0, float angle1) {
		return Math.min(angleDelta(angle0, angle1), angleDelta(angle1, angle0));
	}

	/**
	 * Set the angle to +/- n2PI to be within [0,2PI].
	 * 
	 * @param angle
	 *            in rad
	 * @return
	 */
	public static float setTo0To2Pi(float angle) {
		// Loops once per turn; a tiny negative float can round up to exactly TWO_PI, hence the
		// closed range.
		if (angle < 0) {
			while (angle < 0) {
				angle += TWO_PI;
			}
		} else {
			while (angle >= TWO_PI) {
				angle -= TWO_PI;
			}
		}
		return angle;
	}

	/**
	 * Set the angle to +/- n2PI to be within [0,2PI].
	 * 
	 * @param angle
	 *            in rad
	 * @return
	 */
	public static double setTo0To2Pi(double angle) {
		if (angle < 0) {
			while (angle < 0) {
				angle += 2*Math.PI;
			}
		} else {
			while (angle >= 2*Math.PI) {
				angle -= 2*Math.PI;
			}
		}
		return angle;
	}

	/**
	 * Compute angle in 2D assuming it is in XZ plain.
	 * 
	 * @param a
	 * @return in rad
	 */
	public static float angle(Vector3Df a) {
		return angle(a.c[0], a.c[2]);
	}

	/**
	 * Result lies in (-PI, PI], counterclockwise from +x with z flipped, as arc uses.
	 */
	public static float angle(float x, float z) {
		return (float) Math.atan2(-z, x);
	}
}
