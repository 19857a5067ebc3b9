/*
 * Chooses tessellation steps by projecting points onto a fixed direction in the XZ plane. Both
 * lines then advance in the order their points lie along that direction, and a split point is
 * interpolated where one side passes the other.
 */
package com.talmetra.geometry.streets.twoEdgeGeom;

import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.LinearInterpolation;
import org.corebounce.math.Vector3Df;
import org.corebounce.util.ArrayUtilities;

public class DirectionTR extends AbstractFlickTR {
	float[] start;
	float dx, dz;

	private static final Vector3Df tmpV = new Vector3Df();

	public DirectionTR(Vector3Df start, Vector3Df dir) {
		super();
		this.start = start.c;
		this.dx = dir.c[0] - start.c[0];
		this.dz = dir.c[2] - start.c[2];

		// Scales the direction to unit length. A NaN or infinite inverse length, as when the two
		// points coincide, is replaced by a fixed large scale.
		float dst = 1.f / GeometryUtilities.distance2D(start.c[0], start.c[2], dir.c[0], dir.c[2]);

		if (Float.isNaN(dst))
			dst = 1000.f;
		if (Float.isInfinite(dst))
			dst = 10000000000.f;

		this.dx *= dst;
		this.dz *= dst;
	}

	@Override
	protected Flick nextFlick(Vector3Df[] cur, Vector3Df[] next) {
		// Once one side is exhausted, only the other side advances.
		for (int ind : TessellationUtilities.ZERO_ONE)
			if (next[ind] == null)
				return new Flick(1 - ind, Behaviour.NONE);

		float[] pCur = { project(cur[0]), project(cur[1]) };
		float[] pNext = { project(next[0]), project(next[1]) };

		int earliest = ArrayUtilities.minIndex(pNext);
		float tolerance = .005f;

		// A next point that barely moves past its own side's current point joins the open face.
		if (pNext[earliest] - pCur[earliest] < tolerance)
			return new Flick(earliest, Behaviour.NONE);

		if (Math.abs(pNext[0] - pNext[1]) < tolerance)
			return new Flick(0, Behaviour.FORWARDS);

		// The earliest side's next point still trails the other side's current point, so no split
		// is needed.
		if (pNext[earliest] - pCur[1 - earliest] < tolerance)
			return new Flick(earliest, Behaviour.NONE);

		// Places the split on the later side where its projection equals the earliest next point.
		// Example: pCur 0 and 0 with pNext 1 and 3 puts it one third of the way from cur to next
		// on the later side.
		LinearInterpolation.interpolate(
				cur[1 - earliest],
				next[1 - earliest],
				(pNext[earliest] - pCur[1 - earliest])
						/ (pNext[1 - earliest] - pCur[1 - earliest]), tmpV);

		// tmpV is shared by every instance and rewritten on each CREATE, so the returned location
		// holds only until the next call.
		return new Flick(earliest, tmpV);
	}

	private float project(Vector3Df vec) {
		float vecX = vec.c[0] - start[0];
		float vecZ = vec.c[2] - start[2];

		return dx * vecX + dz * vecZ;
	}
}
