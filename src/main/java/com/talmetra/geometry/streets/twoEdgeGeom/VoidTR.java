package com.talmetra.geometry.streets.twoEdgeGeom;

import com.talmetra.geometry.streets.twoEdgeGeom.TwoEdgeGeometry.ITesselationRoutine;
import com.talmetra.geometry.streets.twoEdgeGeom.TwoEdgeGeometry.TesselationResult;

import org.corebounce.math.Vector3Df;

/**
 * Just returns the two sets of vertices as a single face spanning both of them.
 */

public class VoidTR implements ITesselationRoutine {

	/**
	 * Copies both polylines into <code>out</code> as one face.
	 * @param a
	 * @param nA
	 * @param b
	 * @param nB
	 * @param out
	 */
	@Override
	public void generate(Vector3Df[] a, int nA, Vector3Df[] b, int nB, TesselationResult out) {
		/* Indices. */
		out.numFaces = 1;
		/* Vertices. */
		out.numVerts[0] = nA; out.numVerts[1] = nB;
		/* Edge counts. */
		out.edgeCounts[0][0] = nA - 1; out.edgeCounts[1][0] = nB - 1;
		/* Vertices. */
		for(int i = 0; i < nA; ++i) out.verts[0][i].set(a[i]);
		// Each edge count is n - 1, so the one face reads every vertex of both polylines. nA and
		// nB must be at least 1.
		for(int i = 0; i < nB; ++i) out.verts[1][i].set(b[i]);
	}

	/**
	 * Holds no state, so one shared instance serves all callers.
	 */
	public static VoidTR instance = new VoidTR();
	private VoidTR() {}
}
