package com.talmetra.geometry.streets.twoEdgeGeom;

import com.talmetra.geometry.streets.twoEdgeGeom.TwoEdgeGeometry.IUVRoutine;
import com.talmetra.geometry.streets.twoEdgeGeom.TwoEdgeGeometry.TesselationResult;

/**
 * A very flexible UV Mapping routine.
 */

public class StreetUVRoutine implements IUVRoutine {

	/* Distance to skip before calculating stretching. */
	float start;
	/* End of the texture with constant stretch. */
	float end;
	/* Outer and inner u-offsets. */
	float v0Offset, v1Offset;
	/* Length (absolute). */
	float  length;
	/* Number of lanes (outer and the inner edges get zero and this value. */
	float numLanes;
	
	/**
	 * Create a <code>StreetUVRoutine</code>.
	 * @param start as described in {@link #start}
	 * @param end as described in {@link #end}
	 * @param v0Offset u-offset added to the outer edge.
	 * @param v1Offset u-offset added to the inner edge.
	 * @param len total length; if <code>isAbsLength</code> is false, start and end are divided by it and the
	 *   u-coordinates run from 0 to 1, otherwise they are <em>absolute</em>.
	 * @param numLanes text this many times along the geometry.
	 * @param isAbsLength whether the u-lengths are absolute.
	 */
	public StreetUVRoutine(float start, float end, float v0Offset,
			float v1Offset, float len, float numLanes, boolean isAbsLength) {
		// In relative mode start and end become fractions of len and u runs from 0 to 1. For
		// example, start 2 and len 10 give 0.2. In absolute mode the u-length is len minus both
		// end pieces, so len 20, start 2 and end 3 give 15.
		super();
		this.v0Offset = v0Offset; 	this.v1Offset = v1Offset;
		if(!isAbsLength) {
			this.start = start / len;		this.end = end /len;	this.length = 1.f;
		} else {
			this.start = start;		this.end = end;	this.length = len - start - end;
		}
		this.numLanes = numLanes;
	}

	@Override
	public void generate(TesselationResult verts, float[][] uvDst) {
		assert verts.numVerts[0] == verts.numVerts[1]; // degeneration is not possible.
		/* At least two vertices per side. */
		final int n = verts.numVerts[0];
		// Locals, so that a later call on this routine starts from the same start and end.
		float start = this.start, end = this.end;
		// Count the interior segments: n - 1 segments, less one for each end piece that has its
		// own width. For example, n = 6 with start and end both set leaves 3 segments.
		int segments = n - 1;
		if(start > 0) --segments;
		if(end > 0) --segments;
		// Each interior segment gets an equal share of what the end pieces leave.
		float quad = (this.length - start - end) / segments;
		// A start or end of zero or less takes the width of one interior segment.
		if(start <= 0) start = quad;
		if(end <= 0) end = quad;
		/* start. */
		uvDst[0][0] = 0.f + v0Offset; uvDst[0][1] = 0.f;
		uvDst[1][0] = 0.f + v1Offset; uvDst[1][1] = numLanes;
		uvDst[0][2] = start + v0Offset; uvDst[0][3] = 0.f;
		uvDst[1][2] = start + v1Offset; uvDst[1][3] = numLanes;
		for(int i = 2; i < verts.numVerts[0] - 2; ++i) {
			float x = start + (i - 1) * quad;
			uvDst[1][i * 2] = x + v1Offset;
			uvDst[0][i * 2] = x + v0Offset;
			uvDst[0][i * 2 + 1] = 0.f;
			uvDst[1][i * 2 + 1] = numLanes;
		}
		// The second-last pair sits one end piece before the full length.
		uvDst[0][n * 2 - 4] = this.length - end + v0Offset; uvDst[0][n * 2 - 3] = 0.f;
		uvDst[1][n * 2 - 4] = this.length - end + v1Offset; uvDst[1][n * 2 - 3] = numLanes;
		uvDst[0][n * 2 - 2] = this.length + v0Offset; uvDst[0][n * 2 - 1] = 0.f;
		uvDst[1][n * 2 - 2] = this.length + v1Offset; uvDst[1][n * 2 - 1] = numLanes;
	}
}
