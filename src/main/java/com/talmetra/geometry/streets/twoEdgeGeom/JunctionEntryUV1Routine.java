/*
 * Computes texture coordinates for a two-edge strip entering a junction. u is a distance measured
 * across a reference line, and v is normalized arc length. Side 0 is scanned face by face to find
 * the vertices matching p1 and p2 and to measure the arc from p2 to p1. When both are found, side
 * 1 gets arc-length v, and with start the u values between p2 and p1 are reblended. The largest u
 * and the depths are kept in fields for the getters.
 */
package com.talmetra.geometry.streets.twoEdgeGeom;

import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.StreetGeometryUtilities;
import org.corebounce.math.Vector3Df;

public class JunctionEntryUV1Routine implements TwoEdgeGeometry.IUVRoutine {
	private Vector3Df p1;
	private Vector3Df p2;
	private boolean start;
	
	/**
	 * These fields are never reset, so uLen is the largest u over every generate call on this
	 * instance. The depths stay 0 and 1 until p1 or p2 is matched.
	 */
	private float uLen = 0.0f;
	private float v0Depth = 0, v1Depth = 1;

	static final Vector3Df tmpV = new Vector3Df();
	static final StreetGeometryUtilities.LineLine2DResult tmpLineLineRes = new StreetGeometryUtilities.LineLine2DResult();

	private static final Vector3Df tmpV0 = new Vector3Df();

	public JunctionEntryUV1Routine(Vector3Df from, Vector3Df to, boolean start) {
		this.p1 = from;
		this.p2 = to;
		this.start = start;
	}

	public void generate(TwoEdgeGeometry.TesselationResult result, float[][] uvs) {
		float arcSegment0 = 0, arcSegment1 = 0;

		Vector3Df baseLinePlanar = new Vector3Df(p2);
		baseLinePlanar.sub(p1, baseLinePlanar);
		baseLinePlanar.normalize();

		// Rotates the base direction a quarter turn in the XZ plane and keeps y, so its XZ part is
		// perpendicular to the base line's XZ part.
		Vector3Df baseLinePerp = new Vector3Df(-baseLinePlanar.c[2], baseLinePlanar.c[1], baseLinePlanar.c[0]);
		int[] vertInd = new int[2];

		int p1Ind = -1;
		int p2Ind = -1;

		// With start, u is measured against each face's own side-1 edge, and a face without one
		// keeps the edge before it (the first side-1 segment for the first face); otherwise against
		// the fixed p1-p2 line.
		Vector3Df p1n = start ? result.verts[1][0] : p1, p2n = start ? result.verts[1][1] : p2;
		for (int face = 0; face < result.numFaces; face++) {
			if (start && result.edgeCounts[1][face] > 0) {
				p1n = result.verts[1][vertInd[1]];
				p2n = result.verts[1][vertInd[1] + result.edgeCounts[1][face]];
			}

			// With start, only side 0 is visited here; side 1 gets its coordinates after the scan.
			for (int i : (start) ? ZERO : ONE_ZERO) {
				// Only each face's leading vertices are visited, so the last vertex of each side
				// is handled after the loop.
				for (int v = 0; v < result.edgeCounts[i][face]; v++) {
					Vector3Df current = result.verts[i][v + vertInd[i]];

					float uV = project(current, p1n, p2n, baseLinePerp);

					uvs[i][(vertInd[i] + v) * 2 + 0] = uV;
					uLen = Math.max(uLen, uV);
					
					if (i == 0) {
						if (current.equals(p1)) {
							p1Ind = vertInd[i] + v;
							v0Depth = uV;
						}
						
						if (current.equals(p2)) {
							p2Ind = vertInd[i] + v;
							v1Depth = uV;
						}
					}
					
					// v stays 0 until p2 is reached, then takes the arc length walked from p2 so
					// far.
					if (p2Ind == -1) {
						uvs[i][(vertInd[i] + v) * 2 + 1] = 0;
					} else {
						uvs[i][(vertInd[i] + v) * 2 + 1] = arcSegment0;
					}

					// Arc length accumulates only between finding p2 and finding p1, so it grows
					// only when p2 comes before p1 along side 0.
					if (i == 0 && p2Ind != -1 && p1Ind == -1) {
						if (result.edgeCounts[i][face] > 0) {
							arcSegment0 += current.distance(result.verts[i][v + vertInd[i] + 1]);
						}
					}

				}
			}

			vertInd[0] += result.edgeCounts[0][face];
			vertInd[1] += result.edgeCounts[1][face];
		}

		// The final vertices are skipped by the face loops, which only visit leading vertices, so
		// they are measured and matched here against the last face's line.
		Vector3Df last0 = result.verts[0][vertInd[0]];
		float uLast = project(last0, p1n, p2n, baseLinePerp);
		uvs[0][vertInd[0] * 2 + 0] = uLast;
		uvs[0][vertInd[0] * 2 + 1] = arcSegment0;
		uLen = Math.max(uLen, uLast);
		if (last0.equals(p1)) {
			p1Ind = vertInd[0];
			v0Depth = uLast;
		}
		if (last0.equals(p2)) {
			p2Ind = vertInd[0];
			v1Depth = uLast;
		}
		if (!start) {
			uvs[1][vertInd[1] * 2 + 0] = project(result.verts[1][vertInd[1]], p1, p2, baseLinePerp);
			uvs[1][vertInd[1] * 2 + 1] = arcSegment0;
		}
		
		// Without both matches, v is left as raw length, and with start side 1 is left unwritten.
		if (p1Ind == -1 || p2Ind == -1)
			return;

		if (start) {
			float v = 0;
			
			// Replaces u between p2 and p1 with a blend from v1Depth to v0Depth by arc length.
			// Example: depths 2 and 6 over an arc of 4 give 3 to a vertex 1 along. An arcSegment0
			// of 0 makes this divide by zero.
			for (int v0u = p2Ind; v0u <= p1Ind; v0u++) {
				uvs[0][v0u * 2 + 0] = v1Depth + (v0Depth - v1Depth) * v / arcSegment0;
				v += result.verts[0][v0u].distance(result.verts[0][v0u + 1]);
			}
		}

		float minDistance2 = Float.MAX_VALUE;

		// Side 1's v becomes its cumulative arc length, and with start its u is set to 0.
		for (int v1v = 0; v1v < result.numVerts[1]; v1v++) {
			if (start)
				uvs[1][v1v * 2 + 0] = 0;

			uvs[1][v1v * 2 + 1] = arcSegment1;

			Vector3Df cur = result.verts[1][v1v];
			if (v1v != result.numVerts[1] - 1)
				arcSegment1 += cur.distance(result.verts[1][v1v + 1]);

			closestPointOnLine(p1, baseLinePlanar, cur, tmpV0);
			float d2 = tmpV0.distanceSquared(cur);
			minDistance2 = Math.min(minDistance2, d2);
		}

		float minDistance = (float) Math.sqrt(minDistance2);

		// The 0.001 floor keeps the divisions finite. Example: side-1 spacings of 2 and 2 give v
		// values of 0, 0.5 and 1.
		float a1Len = Math.max(arcSegment1, 0.001f);
		float a0Len = Math.max(arcSegment0, 0.001f);

		for (int v0v = 0; v0v < result.numVerts[0]; v0v++) {
			uvs[0][v0v * 2 + 1] /= a0Len;
		}

		for (int v1v = 0; v1v < result.numVerts[1]; v1v++) {
			uvs[1][v1v * 2 + 1] /= a1Len;
		}
	}

	/**
	 * lineLine2D intersects the line from p1 along perpDir with the p2–p3 line, and distance2D
	 * measures from that result back to p1. This overwrites the shared tmpV0 and tmpLineLineRes.
	 */
	private static float project(Vector3Df p1, Vector3Df p2, Vector3Df p3, Vector3Df perpDir) {
		tmpV0.set(perpDir);
		tmpV0.add(p1, tmpV0);

		StreetGeometryUtilities.lineLine2D(tmpV0.c, p1.c, p2.c, p3.c, 2, tmpLineLineRes);

		return GeometryUtilities.distance2D(tmpLineLineRes.point, 1, p1.c, 2);
	}

	final static int[] ZERO = new int[] { 0 };
	final static int[] ONE_ZERO = new int[] { 1, 0 };

	// Projects p onto the line through l0 with unit direction ldir.
	private static void closestPointOnLine(Vector3Df l0, Vector3Df ldir, Vector3Df p, Vector3Df out) {
		Vector3Df v = p.sub(l0, tmpV);

		float c1 = v.dot(ldir);

		out.set(ldir);
		out.mulEq(c1);
		out.add(l0, out);
	}

	public float getAbsULength() {
		return uLen;
	}

	public float getV0Depth() {
		return v0Depth;
	}

	public float getV1Depth() {
		return v1Depth;
	}
}
