package com.talmetra.geometry.streets.twoEdgeGeom;

import com.talmetra.geometry.streets.twoEdgeGeom.TwoEdgeGeometry.IUVRoutine;
import com.talmetra.geometry.streets.twoEdgeGeom.TwoEdgeGeometry.TesselationResult;

import org.corebounce.math.Vector3Df;

/**
 * Just a simple rule to generate the <code>uv-coordinates</code> after two control points and the number of lanes was
 * specified.
 */

public class TwoPointUVRoutine implements IUVRoutine {
	
	/* Base point of the line along which lanes are computed. */
	private Vector3Df base;
	private Vector3Df dir = new Vector3Df();
	private float lanesPerUnitWidth;
	private float uLen;
	
	static final Vector3Df tmpV = new Vector3Df();

	/** How many times <code>p1 - p0</code> contains a lane. */
	public TwoPointUVRoutine(final Vector3Df p0, final Vector3Df p1, final float lanes) {
		super();
		base = p0;
		p1.sub(p0, dir);
		// Lanes per unit of distance along p0 to p1. A distance of 10 with 4 lanes gives .4.
		lanesPerUnitWidth = lanes / dir.length(); dir.normalize();
	}

	@Override
	public void generate(TesselationResult in, float[][] dst) {
	    // Reset on every call, so getAbsULength reports the maximum of the last call only.
	    uLen = -Float.MAX_VALUE;
		comp(1, in, dst); comp(0, in, dst);
	}
	
	/** Compute UV for one side. */
	private void comp(int side, final TesselationResult in, float[][] uvs) {
		Vector3Df[] verts = in.verts[side];
		for(int i = 0, n = in.numVerts[side]; i < n; ++i) {
			// x is the distance along dir and y the perpendicular distance, so u grows across the
			// line and v counts lanes along it.
			final float x = closestPointOnLine(base, dir, verts[i]);
			base.add(dir.mul(x), tmpV); float y = tmpV.distance(verts[i]);
			uLen = Math.max(uLen, y);
			/* put. */
			uvs[side][i*2] = y;
			uvs[side][i*2 + 1] = x * lanesPerUnitWidth;
		}
	}

	public float getAbsULength() {
		return uLen;
	}

	/**
	 * Computes the closest intersection on a Line.
	 * @param lineBase r0
	 * @param lineDir r
	 * @param pos p
	 * @return s, such that r0 + s * r is the point on the line closest to p.
	 */
	private static float closestPointOnLine(Vector3Df lineBase, Vector3Df lineDir, Vector3Df pos) {
		// This gives a distance only because dir was normalized in the constructor.
		return pos.sub(lineBase, tmpV).dot(lineDir);
	}
}
