/*
 * Assigns texture coordinates to a two-edge strip. u runs from 0 to 1 along the strip. v is chosen
 * by a TextureRoutineMethod from the side index, the local width between the two sides and the
 * float args. A first pass measures each face's arc length per side. A second pass walks the faces
 * again and spreads each face's u range over each side's vertices by arc length.
 */
package com.talmetra.geometry.streets.twoEdgeGeom;

import org.corebounce.math.LinearInterpolation;
import org.corebounce.math.TexCoordUtilities;
import org.corebounce.math.Vector3Df;

public class MultiUVRoutine implements TwoEdgeGeometry.IUVRoutine {
	private static final int[] ZERO_ONE = { 0, 1 };
	TextureRoutineMethod method;
	/**
	 * STREET_01 and the line methods read an optional multiplier at index 0, and CONSTANT_V reads
	 * index 0. The lane-shift methods read side 0 from indices 0 and 2 and side 1 from indices 1
	 * and 3.
	 */
	float[] args;

	boolean swapV = false;

	public static enum TextureRoutineMethod {
		STREET_FIRST_LINE, STREET_SECOND_LINE, STREET_01, STREET_LANE_SHIFT_FROM_START, STREET_LANE_SHIFT_FROM_WIDEST, CONSTANT_V
	}

	public MultiUVRoutine(TextureRoutineMethod method, float... params) {
		this(method, false, params);
	}

	public MultiUVRoutine(TextureRoutineMethod method, boolean swapV, float... params) {
		this.method = method;
		this.args = params;
		this.swapV = swapV;
	}

	public void generate(TwoEdgeGeometry.TesselationResult result, float[][] uvs) {
		int[][] edgeCounts = result.edgeCounts;
		Vector3Df[][] verts = result.verts;

		int ne1 = result.numVerts[0], ne2 = result.numVerts[1];
		float len = 0;
		// Width between the two sides at the strip's first vertices and at its last ones.
		float startDst = result.verts[0][0].distance(result.verts[1][0]), endDst = result.verts[0][ne1 - 1]
				.distance(result.verts[1][ne2 - 1]);
		float minDst = Math.min(startDst, endDst), maxDst = Math.max(startDst, endDst);

		int[] vertInds = new int[2];
		float[][] lengths = new float[result.numFaces][2];

		for (int i = 0; i < result.numFaces; i++) {
			for (int j : ZERO_ONE) {
				for (int k = 0; k < edgeCounts[j][i]; k++) {
					lengths[i][j] += verts[j][vertInds[j] + k].distance(verts[j][vertInds[j] + k + 1]);
				}
			}

			// Each face spans the longer of its two sides. Example: faces of length 3 and 1 give
			// len 4 and u ranges of 0 to 0.75 and 0.75 to 1.
			len += Math.max(lengths[i][0], lengths[i][1]);

			for (int j : ZERO_ONE) {
				vertInds[j] += edgeCounts[j][i];
			}
		}

		float acc = 0;

		vertInds[1] = vertInds[0] = 0;

		for (int i = 0; i < result.numFaces; i++) {
			float start = result.verts[0][vertInds[0]].distance(result.verts[1][vertInds[1]]), end = result.verts[0][vertInds[0]
					+ result.edgeCounts[0][i]].distance(result.verts[1][vertInds[1] + result.edgeCounts[1][i]]);

			float abtStart = acc / len;
			acc += Math.max(lengths[i][0], lengths[i][1]);
			float abtEnd = acc / len;

			for (int j : ZERO_ONE) {
				float len2 = 0;

				// k runs one past the face's edges to reach its closing vertex, which the next
				// face's first vertex then rewrites.
				for (int k = 0; k < 1 + edgeCounts[j][i]; k++) {
					float d = 1;

					// A side with almost no length in this face puts all of its vertices at the
					// face's middle u.
					if (lengths[i][j] > 0.01)
						d = len2 / lengths[i][j];
					else
						d = .5f;

					float u = d * (abtEnd - abtStart) + abtStart;
					// Width between the sides, interpolated from this face's start width to its
					// end width.
					float dst = d * (end - start) + start;
					float v;

					switch (method) {
					case STREET_01:
						float mlt = args.length > 0 ? args[0] : 1;

						if (swapV)
							v = j * mlt;
						else
							v = (1 - j) * mlt;
						break;
					case CONSTANT_V:
						v = args[0];
						break;
					case STREET_LANE_SHIFT_FROM_START:
					case STREET_LANE_SHIFT_FROM_WIDEST:
						float interpolationArg;

						// Nearly constant width falls back to the face's start u. Otherwise the
						// width's place between the start and end widths, or the min and max
						// widths, drives v. Example: widths 2 to 4, dst 3 and args 0,1,2,3 give
						// side 0 a v of 1.
						if (maxDst - minDst < .1f)
							interpolationArg = abtStart;
						else if (method == TextureRoutineMethod.STREET_LANE_SHIFT_FROM_START)
							interpolationArg = (dst - startDst) / (endDst - startDst);
						else
							interpolationArg = (dst - minDst) / (maxDst - minDst);

						int offset = swapV ? 1 - j : j;

						v = LinearInterpolation.interpolate(args[0 + offset], args[2 + offset], interpolationArg);
						break;
					case STREET_FIRST_LINE:
					case STREET_SECOND_LINE:
						float multiplier = args.length > 0 ? args[0] : 1;

						// == binds tighter than ^, so FIRST_LINE marks side 0 and SECOND_LINE side
						// 1, swapped by swapV. The marked side gets the width over the largest end
						// width.
						if (swapV ^ j == ((method == TextureRoutineMethod.STREET_FIRST_LINE) ? 0 : 1))
							v = multiplier * dst / maxDst;
						else
							v = 0;

						break;
					default:
						throw new Error();
					}

					if ((k + vertInds[j] < result.numVerts[j])) {
						uvs[j][(k + vertInds[j]) * 2 + 0] = u;
						uvs[j][(k + vertInds[j]) * 2 + 1] = v;
					}

					len2 += verts[j][vertInds[j] + k].distance(verts[j][vertInds[j] + k + 1]);
				}

				vertInds[j] += edgeCounts[j][i];
			}
		}

		for (int j : ZERO_ONE) {
			// Divisions by len, width differences or maxDst give NaN or infinity when those are 0.
			TexCoordUtilities.eraseNanAndInfs(uvs[j], result.numVerts[j]);
		}
	}
}
