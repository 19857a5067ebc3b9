package com.talmetra.geometry.streets;

import org.corebounce.math.Vector3Df;

/**
 * 
 * Amount of handles based implementation to displace handles to keep the angle
 * between vectors (handles) from being smaller than a minimum magnitude.
 * 
 */
public class CurveHandleDisplacer {

	/**
	 * Static scratch arrays shared by every call, sized for the most vectors a 10-degree gap
	 * allows (about 36).
	 */
	private final static float MIN_T = (float) Math.toRadians(10);
	private final static int MAX_NUM_ANGLES = (int) Math.floor(2 * Math.PI / MIN_T);
	private final static float[] angles = new float[MAX_NUM_ANGLES];
	private final static boolean[] modified = new boolean[MAX_NUM_ANGLES];
	private final static boolean[] fixed = new boolean[MAX_NUM_ANGLES];
	private final static float[] tmpT = new float[MAX_NUM_ANGLES];

	/**
	 * 
	 * 
	 * @param vectors
	 *            the input vectors, in the same order they are presented in the curve (clockwise order)
	 * @param numVectors
	 * @param deltaT
	 *            minimum angle in radians between neighbouring vectors
	 * @return true if operation is success, and false otherwise
	 */
	public static boolean run(Vector3Df[] vectors, int numVectors, float deltaT) {
		for (int i = 0; i < numVectors; i++)
			tmpT[i] = deltaT;
		return run(vectors, numVectors, tmpT);
	}

	/**
	 * 
	 * 
	 * @param vectors
	 *            the input vectors, in the same order they are presented in the curve (clockwise order)
	 * @param numVectors
	 * @param deltaT
	 *            minimum angle in radians between each vector and its successor
	 * @return true if operation is success, and false otherwise
	 */
	public static boolean run(Vector3Df[] vectors, int numVectors, float[] deltaT) {
		float sum = 0f;
		for (int i = 0; i < numVectors; i++)
			sum += deltaT[i];

		// Returns false before changing any vector if the gaps, with 0.1% margin, fill the circle,
		// or the count is out of range.
		if (1.001f * sum >= 2 * Math.PI || numVectors > MAX_NUM_ANGLES || numVectors < 2)
			return false;

		// compute initial angles
		for (int i = 0; i < numVectors; i++) {
			angles[i] = (float) Math.atan2(-vectors[i].c[2], vectors[i].c[0]); // z upwards, so -z
			modified[i] = false;
			fixed[i] = false;
		}

		for (int i = 0; i < numVectors; i++) {
			float delta = getDelta(i, numVectors);
			// Only successors ahead by less than the minimum are spread; negative or NaN gaps are
			// skipped.
			if (!(delta >= 0 && delta < deltaT[i]))
				continue;

			int j = (i + 1) % numVectors;

			// The deficit is split evenly: minimum 0.3 and gap 0.1 move each side by 0.1.
			float delta1 = 0.5f * (deltaT[i] - delta);
			if (!fixed[i]) {
				setAngle(i, angles[i] - delta1);
				offsetMinus(i, numVectors, delta1, deltaT);
			}
			if (!fixed[j]) {
				setAngle(j, angles[j] + delta1);
				offsetPlus(j, numVectors, delta1, deltaT);
			}
		}
		
		// Rotated vectors get new x and z from their angle; y is kept.
		for (int i = 0; i < numVectors; i++) {
			if (modified[i]) {
				float normXZ = (float) Math.hypot(vectors[i].c[0], vectors[i].c[2]);
				vectors[i].set(normXZ*(float)Math.cos(angles[i]), vectors[i].c[1], -normXZ*(float)Math.sin(angles[i]));
			}
		}
		
		return true;
	}

	/**
	 * Signed gap to the successor, in [-PI, PI].
	 */
	private static float getDelta(int i, int numVectors) {
		float delta = (angles[(i + 1) % numVectors] - angles[i]);
		if (delta < -Math.PI)
			delta += 2*Math.PI;
		else if (delta > Math.PI)
			delta -= 2*Math.PI;
		return delta;
	}
	
	
	/**
	 * Wraps by one turn only.
	 */
	private static void setAngle(int i, float a) {
		if (a < -Math.PI)
			a += 2*Math.PI;
		else if (a > Math.PI)
			a -= 2*Math.PI;
		angles[i] = a;
		modified[i] = true;
	}

	/**
	 * Pushes later vectors forward one by one, each by at most delta1, while their gap is still
	 * short.
	 */
	private static void offsetPlus(int i, int numVectors, float delta1, float[] deltaT) {
		float delta = getDelta(i, numVectors);
		while (delta > -delta1 && delta <= deltaT[i]) {
			int j = (i + 1) % numVectors;
			setAngle(j, angles[j] + Math.min(delta1, deltaT[i]-delta));
			delta = getDelta(j, numVectors);
			i = j;
		}
	}

	private static void offsetMinus(int i, int numVectors, float delta1, float[] deltaT) {
		i = (i + numVectors - 1) % numVectors;
		float delta = getDelta(i, numVectors);
		while (delta > -delta1 && delta <= deltaT[i]) {
			setAngle(i, angles[i] - Math.min(delta1, deltaT[i]-delta));
			i = (i + numVectors - 1) % numVectors;
			delta = getDelta(i, numVectors);
		}
	}
}
