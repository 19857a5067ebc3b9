package com.talmetra.geometry.streets.twoEdgeGeom;

import com.talmetra.geometry.streets.transitions.TransitionUtilities;

import org.corebounce.lib3d2.buffers.GeomCompressor;
import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.Vector3Df;

/**
 * Given two 3D polylines this class creates the geometry between the two poylines.  The problem is more complex
 * than it looks at first sight. We have two lines with the arclengths <em>s1, .., sn</em> and <em>t1, ... tm</em>.
 * Here we want to create a solution that takes care of
 * 
 * <ol>
 * <li> Handle the concavities correctly, </li>
 * <li> Works for degenerating Triangles and </li>
 * <li> Inserts the C-Patch for road intersections (on one edge / provides the ability of manual control insertion.),
 * </li>
 * </ol>
 * 
 * Given the problem space this might become a non-trivial solution.
 * 
 * <h2>No Tesselation, no Smooth Curves.</h2>
 * 
 * <p>This class operates on vertices.</p>
 */

public class TwoEdgeGeometry {

	/** Tmp results. */
	static TesselationResult tmpTessResults = new TesselationResult();
	
	/** <code>[meshCount][numTmpUVs][s,t / pair]</code> */
	static float[][][] uvs = new float[3][2][TransitionUtilities.MAX_NUM_POINTS * 3];
	
	/** Up. */
	static final Vector3Df up = new Vector3Df(0,1,0);
	
	/**
	 * Creates only a single mesh and applies the specified tesselation rule to (<code>tesRoutine</code>) to it
	 * as well as the uv-texture calculation rule <code>uvRoutine.</code> 
	 */
	public static GeomCompressor generate(Vector3Df[] a, int nA, Vector3Df[] b, int nB, ITesselationRoutine tesRoutine,
			IUVRoutine ...uvRoutines) {
		// All overloads share the static tesselation and UV buffers, so calls must not overlap.
		// uvs holds three layers, so at most three UV routines fit.
		return TwoEdgeGeometry.generate(null, a, nA, b, nB, false, tesRoutine, uvRoutines);
	}
	
	/** Simpler wrapper */
	public static GeomCompressor generate(Vector3Df[] a, int nA, Vector3Df[] b, int nB, boolean reverseSide,
			ITesselationRoutine tesRoutine, IUVRoutine ...uvRoutines) {
		return generate(null, a, nA, b, nB, reverseSide, tesRoutine, uvRoutines);
	}
	
	/**
	 * Creates only a single mesh and applies the specified tesselation rule to (<code>tesRoutine</code>) to it
	 * as well as the uv-texture calculation rule <code>uvRoutine.</code> 
	 */
	public static GeomCompressor generate(GeomCompressor cmp, Vector3Df[] a, int nA, Vector3Df[] b, int nB, boolean reverseSide, ITesselationRoutine tesRoutine,
			IUVRoutine ...uvRoutines) {
		/* Create new compressor? */
		if(cmp == null) cmp = new GeomCompressor(uvRoutines.length, nA + nB, 2 * (nA + nB));
		/* Swap if neccessary. */
		if(reverseSide) {
			// Only the local references are swapped, and the caller's arrays stay as they are.
			Vector3Df [] d = a; a = b; b = d;
			int i = nA; nA = nB; nB = i;
		}
		/* Create tesselation. */
		tesRoutine.generate(a, nA, b, nB, tmpTessResults);
		/* For each UV layer. */
		for(int i = 0; i < uvRoutines.length; ++i) uvRoutines[i].generate(tmpTessResults, uvs[i]);
		/* Create the actual geometry. */
		createGeometry(cmp, tmpTessResults, uvs, uvRoutines.length);
		return cmp;
	}
	
	/**
	 * A tesselation routine that computes the faces between two polylines.
	 */
	public interface ITesselationRoutine {
		/**
		 * Generate the tesselation.
		 * @param a polyline-1 with associated Bezier Curve
		 * @param nA vertex count polyline-1
		 * @param b polyline-2 with associated Bezier Curve
		 * @param nB vertex count polyline-2
		 * @param out stores the generated tesselation and auxiliary stuff
		 */
		public void generate(Vector3Df[] a, int nA, Vector3Df[] b, int nB, TesselationResult out);
	}

	/**
	 * Interface for a small plugin that computes the UV-values.
	 */
	public static interface IUVRoutine {
		/**
		 * Generate the UV routine mapping.
		 */
		public void generate(TesselationResult in, float[][] dst);
	}
	
	/**
	 * Result structure of a tesselation.
	 */
	public static class TesselationResult {

		/** Vertices of each polyline. */
		Vector3Df[][] verts = new Vector3Df[][] { TransitionUtilities.allocateVec(3 * TransitionUtilities.MAX_NUM_POINTS),
		TransitionUtilities.allocateVec(3 * TransitionUtilities.MAX_NUM_POINTS)};
		/** Number of faces. */
		int numFaces;
		/** Number of edges of each face on each polyline. */
		int[][] edgeCounts = new int[][]  { new int[3 * TransitionUtilities.MAX_NUM_POINTS], new int[3 * TransitionUtilities.MAX_NUM_POINTS]};
		/** Number of vertices per polyline in the tesselation. */
		public int[] numVerts = new int[2];
		
		/**
		 * Vertex arrays, edge counts and counts are swapped together, so faces stay consistent.
		 * numFaces does not change.
		 */
		public void swap01() {
			/* Swap */
			int[] ee = edgeCounts[0]; edgeCounts[0] = edgeCounts[1]; edgeCounts[1] = ee;
			Vector3Df[] v = verts[0]; verts[0] = verts[1]; verts[1] = v;
			int nV = numVerts[0]; numVerts[0] = numVerts[1]; numVerts[1] = nV;
		}
	}
	
	/**
	 * Creates the geometry. Faces with (almost) zero area are dropped.
	 * @param cmp compressor / optimizer to add geometry to.
	 * @param in tesselation
	 * @param uvs uv inputs
	 * @param nLay number of uv layers
	 * @return the compressor
	 */
	private static GeomCompressor createGeometry(GeomCompressor cmp, TesselationResult in, float[][][] uvs, int nLay) {
		int totalV = in.numVerts[0] + in.numVerts[1];
		if(cmp == null) cmp = new GeomCompressor(uvs.length, totalV, totalV + in.numFaces * 2);
		// Neighbouring faces share a boundary vertex. A face reads edgeCount + 1 vertices per side
		// but advances by edgeCount. Counts 2 and 1 give a five-vertex face, and the next face
		// starts 2 further on side 0.
		int idx0 = 0, idx1 = 0;
		for(int face = 0; face < in.numFaces; ++face) {
			// A new fan per face. Faces whose summed area is below 0.0001 are killed.
			ComputeArea area = new ComputeArea();
			/* upper curve. */
			for(int i = 0; i <= in.edgeCounts[0][face]; ++i) {
				// Channel 0 holds positions, and channel lay + 1 holds that layer's UVs, two
				// floats per vertex.
				cmp.addPt(0, in.verts[0][idx0 + i].c, 0);
				area.addPt(in.verts[0][idx0 + i]);
				for(int lay = 0; lay < nLay; ++lay)
					cmp.addPt(lay + 1, uvs[lay][0], (idx0 + i) * 2);
			}
			/* Lower curve (opposite order). */
			for(int i = in.edgeCounts[1][face]; i >= 0 ; --i) {
				// Side 1 is walked backwards so the face outline runs around instead of crossing.
				cmp.addPt(0, in.verts[1][idx1 + i].c, 0);
				area.addPt(in.verts[1][idx1 + i]);
				for(int lay = 0; lay < nLay; ++lay)
					cmp.addPt(lay + 1, uvs[lay][1], (idx1 + i) * 2);
			}
			/* Do we keep that face or not? */
			if(area.area < 0.0001) cmp.killFace();
			else cmp.endFace();
			/* inc. */
			idx0 += in.edgeCounts[0][face]; idx1 += in.edgeCounts[1][face];
		}
		return cmp;
	}

	/*
	 * Utility classes / structures.
	 */
	
	/**
	 * A utility to compute the area of a polygon as a triangle fan. Mainly useful for almost degenerating triangles.
	 */
	static class ComputeArea {
		
		public float area = 0.f;
		
		/** First and previous point of the fan. */
		Vector3Df first = null;
		Vector3Df prev = null;
		
		/**
		 * The first point anchors the fan, and the second only becomes prev. Each later point adds
		 * the triangle pt, first, prev.
		 */
		public void addPt(final Vector3Df pt) {
			if(first == null) {
				first = pt; return;
			}
			if(this.prev == null) {
				this.prev = pt; return;
			}
			area += GeometryUtilities.areaTriangle(pt, this.first, this.prev, up);
			this.prev = pt;
		}
	}
}
