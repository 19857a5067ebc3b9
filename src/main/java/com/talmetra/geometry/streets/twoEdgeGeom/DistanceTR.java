/*
 * Chooses each step by shortest distance. Usually the next point closest to the other side's
 * current point forms a triangle with it. Both sides advance together instead when their two next
 * points are closer to each other than that.
 */
package com.talmetra.geometry.streets.twoEdgeGeom;

import org.corebounce.math.Vector3Df;

public class DistanceTR extends AbstractFlickTR {
	/**
	 * instanceUp considers both sides as triangle candidates, instanceOne only side 1, and
	 * instanceZero only side 0.
	 */
	public static TwoEdgeGeometry.ITesselationRoutine instanceUp = new DistanceTR();
	public static TwoEdgeGeometry.ITesselationRoutine instanceOne = new DistanceTR(1);
	public static TwoEdgeGeometry.ITesselationRoutine instanceZero = new DistanceTR(0);

	int[] sides = TessellationUtilities.ZERO_ONE;

	private DistanceTR() {
		super(true, false);
	}

	private DistanceTR(int... sides) {
		super(true, false);
		this.sides = sides;
	}

	@Override
	protected Flick nextFlick(Vector3Df[] cur, Vector3Df[] next) {
		int minInd = -1;
		float minDst = Float.MAX_VALUE;

		for (int i : sides) {
			if (next[i] == null)
				continue;
			
			float dst = cur[1 - i].distanceSquared(next[i]);
			if (dst < minDst) {
				minInd = i;
				minDst = dst;
			}
		}

		// FORWARDS carries side -1, which generate ignores for that behaviour.
		if (next[0] != null && next[1] != null)
			if (next[0].distanceSquared(next[1]) < minDst)
				return new Flick(-1, Behaviour.FORWARDS);
		
		// No allowed side had a next point, so the side that still has one is taken.
		if (minInd == -1)
			if (next[0] == null)
				minInd = 1;
			else if (next[1] == null)
				minInd = 0;
		
		return new Flick(minInd, Behaviour.BACK);
	}
}
