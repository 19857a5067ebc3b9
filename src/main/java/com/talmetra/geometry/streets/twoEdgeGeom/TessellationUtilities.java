package com.talmetra.geometry.streets.twoEdgeGeom;

import java.util.Arrays;

import com.talmetra.geometry.streets.twoEdgeGeom.TwoEdgeGeometry.TesselationResult;

import org.corebounce.collections.FloatList;
import org.corebounce.lib3d2.buffers.C3DGeometry;
import org.corebounce.lib3d2.buffers.C3DMaterialUtilities.C3DSimpleMaterial;
import org.corebounce.math.LinearInterpolation;
import org.corebounce.math.TexCoordUtilities;
import org.corebounce.math.TexCoordUtilities.TextureCoordinates;
import org.corebounce.math.Vector3Df;
import org.corebounce.util.ArrayUtilities;

/**
 * This class is a set of utilities needed in creating the geometry from two 3D curves which are interpolated
 * with each other. We could split this class into <code>CurveUtilities</code> <code>GeometryUtilities</code>,
 * <code>TextureCoordinateUtililities</code> and <code>MiscUtilities</code> but having some regions in code
 * should be fine.
 * 
 * @see TwoEdgeGeometry
 */

public class TessellationUtilities {
	
	public static final Vector3Df Y_UP = new Vector3Df(0,1,0);
	
	/* tmp area. */
	private static final Vector3Df tmpV = new Vector3Df();
	
	/**
	 * For small lengths just use this basic measure.
	 * @see #EPS_ANGLE
	 */
	private static final float EPS_LENGHT = .001f;
	/**
	 * The epsilon angle needed when we are checking how collinear two curve sections were in
	 * {@link #tryShortenAndSetVertices(Vector3Df[], Vector3Df[], Vector3Df[], Vector3Df[], int[])},
	 */
	private static final float EPS_ANGLE = (float)Math.toRadians(1.f / 100.f);
	/* tmp variables. */
	private static final Vector3Df tmpD0 = new Vector3Df(), tmpD1 = new Vector3Df(), tmpDiff0 = new Vector3Df(),
		tmpDiff1 = new Vector3Df(), tmpN = new Vector3Df();
	
	/* Common values. */
	public static final int[] ZERO_ONE = new int[2]; static {ZERO_ONE[1] = 1;}
	
	/**
	 * Creates a <code>C3DGeometry</code> from a 3D curve. Uses Texture Coordinate utilities inside to @link
	 * {@link TexCoordUtilities#texCoordsNormalize(float[], int[])}. Note that we are using C3D dependencies here.
	 * Consecutive duplicate points are skipped.
	 * @param pts a vector of 3D points
	 * @param off offset into the points array
	 * @param n number of points to generate from
	 * @return @link {@link C3DGeometry} instance, or <code>null</code> if no points remain.
	 */
	public static C3DGeometry createGeometry(Vector3Df[] pts, int off, int n) {
		FloatList cvts = new FloatList(3 * n);
		for(int i = 0; i < n; ++i) {
			// The modulo compares the last point with the first, so a closing point that repeats
			// the start is dropped too.
			if(Arrays.equals(pts[off + i].c, pts[off + (i + 1) % n].c)) continue;
			cvts.addAll(pts[off+i].c, 0, 3);
		}
		// Reached when n is 0 or every point equals its successor.
		if(cvts.isEmpty()) return null;
		float[] vs = (float[]) cvts.toSimpleArray();
		// One face walks all remaining points in order.
		int[] fs = ArrayUtilities.countUp(vs.length / 3);
		int[] faceSizes = new int[] {fs.length};
		TextureCoordinates tc = TexCoordUtilities.texCoordsNormalize(vs, fs);
		return createGeometry(vs, fs, tc.coords, tc.indices, faceSizes);
	}

	/** Create a generic <code>C3DGeometry</code> from the given vertices, faces and texture coordinates. */
	public static C3DGeometry createGeometry(float[] vertices, int[] faceIndices, float[] uvs, int[] uvIdx, int[] faceSizes) {
		return new C3DGeometry(vertices, faceIndices, faceSizes, uvs, uvIdx, new C3DSimpleMaterial(null, false));
	}
	
	/**
	 * Tesselates between two curves. The ends <code>a[0], b[length - 1]</code> and <code>a[length - 1], b[0]</code>
	 * are expected to coincide.
	 */
	public static C3DGeometry createArcGeometry(Vector3Df[] a, Vector3Df[] b, int length) {
		// Checked only when assertions are enabled.
		assert
			a[0].distance(b[length - 1]) < EPS_LENGHT
			&& a[length - 1].distance(b[0]) < EPS_LENGHT;
		// All points of a, plus b without its two ends, which coincide with a's ends. length 5
		// gives 8 vertices.
		float[] geomVerts = new float[3 * (length + length - 2)];
		/* Curve. */
		for(int i = 0; i < length; ++i) a[i].toArray(geomVerts, 3*i);
		/* Top. */
		for(int i = 1, n = length - 1; i < n; ++i) b[i].toArray(geomVerts, 3*(length + i - 1));
		/* Faces. */
		int[] faceSizes = new int[length - 1];
		// Two triangles plus length - 3 quads. length 5 gives 4 faces and 14 indices.
		int[] indices = new int[6 + 4*(faceSizes.length-2)];
		/* First and last faces are triangles. */
		faceSizes[0] = 3;
		// Vertex 2*length - 3 is b[length - 2], the neighbour of b[length - 1], which equals a[0].
		indices[0] = 0; indices[1] = 1; indices[2] = length + length - 3;
		faceSizes[faceSizes.length - 1] = 3;
		// Vertex length is b[1], the neighbour of b[0], which equals a[length - 1].
		indices[indices.length - 3] = length - 2; indices[indices.length - 2] = length - 1;
			indices[indices.length - 1] = length;
		/* Quads. */
		for(int i = 0, iEnd = faceSizes.length - 2; i < iEnd; ++i) {
			faceSizes[1 + i] =4;
			// Quad i is a[i+1], a[i+2], b[length-3-i], b[length-2-i]. b is walked backwards
			// because it runs opposite to a.
			indices[3 + 4*i] = i + 1; indices[3 + 4*i + 1] = i + 2;
			indices[3 + 4*i + 2] = length + length - 3 - i - 1; indices[3 + 4*i + 3] = length + length - 3 - i;
		}
		TextureCoordinates tc = TexCoordUtilities.texCoordsStitch(geomVerts, indices, faceSizes);
		return createGeometry(geomVerts, indices, tc.coords, tc.indices, faceSizes);
	}

	/** Swaps the two 3-float entries <code>arr[dst]</code> and <code>arr[src]</code> */
	public static void swap3(float[] arr, int dst, int src) {
		// This uses the shared static tmpV, so calls must not run concurrently.
		tmpV.set(arr, 3 * dst); arr[3 * dst] = arr[3 * src]; arr[3 * dst + 1] = arr[3 * src + 1]; 
		arr[3 * dst + 2] = arr[3 * src + 2]; tmpV.toArray(arr, 3 * src );
	}
	
	/**
	 * Computes the normalized cumulative arc length of the points. Sets the <code>dist</code> array.
	 * @param pos points
	 * @param off start index
	 * @param n end index (exclusive)
	 * @param dist store the distances here.
	 * @return the <em>unnormalized</em> distance
	 */
	public static float compDist(Vector3Df[] pos, int off, int n, float[] dist) {
		/* Compute. */
		dist[off] = 0; for(int i = off + 1; i < n; ++i) dist[i] = dist[i-1] + pos[i - 1].distance(pos[i]);
		/* Normalize. */
		float lengthU = dist[n-1]; float invLength = (lengthU == 0) ? .5f : 1.f / lengthU;
		// When the total length is 0 every entry is already 0, so the factor has no effect. Points
		// at 0, 3 and 4 along a line give 0, .75 and 1, and the method returns 4.
		for(int i = off; i < n; ++i) dist[i] *= invLength;
		// Also marks the slot just past the range as 1 when the array has room.
		if(n < pos.length) dist[n] = 1.f;
		return lengthU;
	}
	
	/**
	 * Where the end of one curve coincides with the start of the other and the adjacent segments are collinear
	 * (within {@link #EPS_ANGLE}), drops the redundant vertices. Copies the remaining vertices into
	 * <code>aCtrl</code> and <code>bCtrl</code>, the latter in reversed order.
	 * @param a curve - source module
	 * @param b curve - destination module
	 * @param aCtrl destination for the vertices of curve <code>a</code>
	 * @param bCtrl destination for the vertices of curve <code>b</code>
	 * @param cnt the vertex counts of <code>a</code> and <code>b</code>; updated to the new counts
	 */
	public static void tryShortenAndSetVertices(Vector3Df[] a, Vector3Df[] b,
			Vector3Df[] aCtrl, Vector3Df[] bCtrl,
			/* length */int[] cnt) {
		// Trimming needs at least 3 vertices on both curves, so at least 2 remain on each after a
		// cut.
		int aStart = 0, aEnd = cnt[0], bStart = 0, bEnd = cnt[1];
		/* Just one or two real vertices. */
		if(aEnd - aStart >= 3 && bEnd - bStart >= 3) {
			/* pos */
			if(a[0].distance(b[bEnd - 1]) < EPS_LENGHT)
				/* check angle */
				if(angle(a[0], a[1], b[bEnd - 2]) < EPS_ANGLE) {
					// a[0] equals the last vertex of b, and both curves leave it in the same
					// direction, so the shared corner only spans a sliver and is dropped.
					++aStart; --bEnd;
				}
		}
		// The bounds are checked again after a possible first trim, so both ends can be cut only
		// while each curve keeps 3 vertices.
		if(aEnd - aStart >= 3 && bEnd - bStart >= 3) {
			/* pos */
			if(a[aEnd - 1].distance(b[bStart]) < EPS_LENGHT)
				/* check angle */
				if(angle(b[bStart], b[bStart + 1], a[aEnd - 2]) < EPS_ANGLE) {
					++bStart; --aEnd;
				}
		}
		/* Copy. */
		for(int i = aStart; i < aEnd; ++i) aCtrl[i-aStart].set(a[i]);
		// aCtrl and bCtrl must already hold allocated vectors, since set writes into them.
		for(int i = bStart; i < bEnd; ++i) bCtrl[i-bStart].set(b[i]);
		// The counts are written back so callers see the trimmed sizes.
		cnt[0] = aEnd - aStart;
		cnt[1] = bEnd - bStart;
		/* Reverse b. */
		ArrayUtilities.reverseArrayRange(bCtrl, 0, cnt[1]);
	}

	/** Measures the angle <em>p</em> - <em>root</em> - <em>q</em> */
	private static float angle(Vector3Df root, Vector3Df p, Vector3Df q) {
		// Writes the shared static tmpD0 and tmpD1.
		p.sub(root, tmpD0); q.sub(root, tmpD1);
		return tmpD0.angle(tmpD1);
	}

	/**
	 * The angle tolerance is in radians and the length tolerance is relative (0.5%).
	 */
	private static final float RECTIFY_ANG_TOL = .001f;
	private static final float RECTIFY_LEN_TOL = .005f;
	/**
	 * Gets the notion of the rectified or parallel edges at the start segment and tries to remove zero area
	 * or almost zero area triangles.
	 * @param a
	 * @param b
	 * @param length
	 */
	public  static boolean tryRectifyStart(Vector3Df[] a, Vector3Df[] b, int[] length) {
		// tmpN and tmpDiff0/1 are shared statics, so calls must not overlap.
		a[1].sub(a[0], tmpDiff0); b[1].sub(b[0], tmpDiff1);
		// The first segments of both curves must be parallel.
		if(tmpDiff0.angle(tmpDiff1) > RECTIFY_ANG_TOL) return false;
		// The rung from a[0] to b[0] must be perpendicular to a's first segment.
		if(Math.abs(tmpDiff0.angle(b[0].sub(a[0], tmpN)) - Math.PI / 2.) > RECTIFY_ANG_TOL ) return false;
		/* construct edge. */
		float s, t; s = tmpDiff0.length(); t = tmpDiff1.length();
		// The shorter first segment decides. The longer curve gets a point at ratio s/t, e.g. s 2
		// and t 4 give 0.5. The array must have a free slot.
		if(s < (1.f-RECTIFY_LEN_TOL) * t) {
			insert01(b, length[1], s / t); ++length[1];
			return true;
		}
		if(s > (1.f+RECTIFY_LEN_TOL) * t) {
			insert01(a, length[0], t / s); ++length[0];
			return true;
		}
		// Lengths within the tolerance count as already matching. Nothing is inserted and the
		// counts stay.
		return true;
	}
	
	/**
	 * Gets the notion of the rectified or parallel edges at the end segment and tries to remove zero area
	 * or almost zero area triangles.
	 * @param a
	 * @param b
	 * @param length
	 * @see #tryRectifyStart(Vector3Df[], Vector3Df[], int[])
	 */
	public static boolean tryRectifyEnd(Vector3Df[] a, Vector3Df[] b, int[] length) {
		if(length[0] < 2 || length[1] < 2) return false;
		// Segments point from the last vertex back to the second last.
		a[length[0]-2].sub(a[length[0]-1], tmpDiff0); b[length[1]-2].sub(b[length[1]-1], tmpDiff1);
		if(tmpDiff0.angle(tmpDiff1) > RECTIFY_ANG_TOL) return false;
		if(Math.abs(tmpDiff0.angle(b[length[1]-1].sub(a[length[0]-1], tmpN)) - Math.PI / 2.) > RECTIFY_ANG_TOL ) return false;
		/* construct edge. */
		float s, t; s = tmpDiff0.length(); t = tmpDiff1.length();
		if(s < (1.f-RECTIFY_LEN_TOL) * t) {
			insert10(b, length[1], s / t); ++length[1];
			return true;
		}
		if(s > (1.f+RECTIFY_LEN_TOL) * t) {
			insert10(a, length[0], t / s); ++length[0];
			return true;
		}
		return true;
	}
	
	/** Inserts an interpolated point between the first and the second point of <code>arr</code>. */
	private static void insert01(Vector3Df[] arr, int length, float t) {
		// Shifts arr[1..length-1] up by one, so arr[length] must exist.
		for(int i = length; i > 1; --i) {
			arr[i].set(arr[i-1]);
		}
		// The old arr[1] now sits at arr[2].
		LinearInterpolation.interpolate(arr[0], arr[2], t, arr[1]);
	}

	/** Inserts an interpolated point between the second last and the last point of <code>arr</code>. */
	private static void insert10(Vector3Df[] arr, int length, float t) {
		// The last point moves one slot up, then arr[length-1] is rebuilt between it and
		// arr[length-2].
		arr[length].set(arr[length - 1]);
		LinearInterpolation.interpolate(arr[length], arr[length - 2], t, arr[length - 1]);
	}

	/**
	 * <code>n</code> points create <code>n-1</code> triangle faces with the apex.
	 * @param pts points on the side of the triangle.
	 * @param n numer of points
	 * @param apex the apex to which all the points are attached
	 * @param dst destination of (here the generated tesselation vertex information is stored)
	 */
	public static void createTriangleGeometry(final Vector3Df[] pts, final int n, final Vector3Df apex, final TesselationResult dst) {
		// Each face uses one edge on side 0 and none on side 1, so face i is pts[i], pts[i+1] and
		// the apex.
		for(int i = 0; i < n; ++i) {
			dst.verts[0][i].set(pts[i]); dst.edgeCounts[0][i] = 1; dst.edgeCounts[1][i] = 0;
		}
		// The edge count for the last point is written but never read, since there are n - 1
		// faces.
		dst.numFaces = n - 1;
		dst.verts[1][0].set(apex); dst.numVerts[1] = 1; dst.numVerts[0] = n;
	}

}
