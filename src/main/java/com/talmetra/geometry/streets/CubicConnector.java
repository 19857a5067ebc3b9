/*
 * Builds the meshes and curves that join a street's entry connection to its exit connection along
 * a cubic curve. compCenterCubic picks a center at each end from the street and sidewalk lanes,
 * shifts it by the angle between lane and handle, and rejects ends that are too close or nearly
 * reversed. It then samples the cubic into the shared Helper. create offsets those samples along
 * per-sample normals to emit the street band into params.geom and each sidewalk band into its own
 * compressor, then rescales the street's texture attributes; getContour reuses the same samples to
 * emit an outline. All instances share the static scratch vectors, the static Helper and the
 * mutable EPS, so one call must finish, and its results be read, before the next begins.
 */
package com.talmetra.geometry.streets;

import com.talmetra.geometry.streets.transitions.ITransition;
import com.talmetra.geometry.streets.transitions.TransitionUtilities;
import com.talmetra.geometry.streets.twoEdgeGeom.QuadTR2;
import com.talmetra.geometry.streets.twoEdgeGeom.ScaleUVRoutine;
import com.talmetra.geometry.streets.twoEdgeGeom.StreetUVRoutine;
import com.talmetra.geometry.streets.twoEdgeGeom.TwoEdgeGeometry;

import org.corebounce.collections.FloatList;
import org.corebounce.lib3d2.buffers.C3DGeometry;
import org.corebounce.lib3d2.buffers.GeomCompressor;
import org.corebounce.math.Vector3Df;
import org.corebounce.util.ArrayUtilities;

public class CubicConnector extends Connector
{
    /**
     * Minimum width treated as non-degenerate; setEps rewrites it at the start of every center
     * computation, so compWidth and setCurveHandle use a value scaled to the current connection.
     */
    private static float EPS = 0.001f;
    private final static float TOL = 0.5f;
	
	/**
	 * Receives the sampled cubic and end centers used by create and getContour; create reverses
	 * its p array in place when it builds a right sidewalk.
	 */
	private static final Helper helper = new Helper();
	/**
	 * Holds per-sample unit offsets in create; getContour reuses the same array to hold finished
	 * outline points.
	 */
	private static final Vector3Df[] normals = TransitionUtilities.allocateVec256();
	
	private static final Vector3Df t02d = new Vector3Df();
	private static final Vector3Df t12d = new Vector3Df();
	private static final Vector3Df cross = new Vector3Df();
	
	/**
	 * A separate helper for compCenterCubicStart, so probing the end centers leaves the main
	 * helper's samples untouched.
	 */
	private static final Helper tmpHelper = new Helper();
	private static final Vector3Df diff = new Vector3Df();
    private static final Vector3Df orthoDir = new Vector3Df();
    private static float[] heights = new float[3];
    
    private static final Vector3Df vn = new Vector3Df();
    private static final Vector3Df dir = new Vector3Df();
	/**
	 * Edge rows handed to TwoEdgeGeometry: row 0 holds the points offset by startDist, row 1 the
	 * points offset by endDist.
	 */
	private static final Vector3Df[] tmpPoints0 = TransitionUtilities.allocateVec(TransitionUtilities.MAX_NUM_POINTS);
    private static final Vector3Df[] tmpPoints1 = TransitionUtilities.allocateVec(TransitionUtilities.MAX_NUM_POINTS);
	
	private static final QuadTR2 quadTR2 = new QuadTR2(true, true);
	
	/**
	 * Collects the street and both sidewalk connections plus the curve handle at each end of the
	 * entry and exit transitions, then delegates to the full create.
	 */
	@Override
	public Connector.Result create(ConnectorParams params)
    {
		return create(params,
			params.entry.transition.getConnection(params.entry.connection, ITransition.ConnectionType.STREET, params.precision),
			params.entry.transition.getConnection(params.entry.connection, ITransition.ConnectionType.SIDEWALK_LEFT, params.precision),
			params.entry.transition.getConnection(params.entry.connection, ITransition.ConnectionType.SIDEWALK_RIGHT, params.precision),
			params.exit.transition.getConnection(params.exit.connection, ITransition.ConnectionType.STREET, params.precision),
			params.exit.transition.getConnection(params.exit.connection, ITransition.ConnectionType.SIDEWALK_LEFT, params.precision),
            params.exit.transition.getConnection(params.exit.connection, ITransition.ConnectionType.SIDEWALK_RIGHT, params.precision),
			params.entry.transition.getCurveHandle(params.entry.connection),
			params.exit.transition.getCurveHandle(params.exit.connection)
		);
    }
    
    /**
     * Returns a result marked invalid when no usable cubic exists; otherwise it fills both cubics
     * and, unless only the offset cubic is requested, the street and sidewalk meshes.
     */
    public Connector.Result create(ConnectorParams params,
		ITransition.Connection streetEntry,
		ITransition.Connection leftEntry,
		ITransition.Connection rightEntry,
		ITransition.Connection streetExit,
		ITransition.Connection leftExit,
		ITransition.Connection rightExit,
		Vector3Df startHandle,
		Vector3Df endHandle
	) {
		final float precision = params.precision;
        final int numPoints = compCenterCubic(streetEntry, leftEntry, rightEntry, streetExit, leftExit, rightExit, startHandle, endHandle, precision, helper);
        
        Connector.Result result = new Connector.Result();
		
        if (numPoints == -1) {
            result.valid = false;
            return result;
        }
        
        // The center cubic is shifted by each end's centerLineDelta, while the offset cubic runs
        // through the unshifted adjusted centers.
        result.centerCubic = createCubic(helper, startHandle, endHandle, precision, streetEntry.centerLineDelta, streetExit.centerLineDelta);
        result.offsetCubic = createCubic(helper, startHandle, endHandle, precision, null, null);
        
		if (params.mode == ConnectorParams.StreetMode.OFFSET_CUBIC_ONLY) {
			return result;
		}
		
        // The end normals are derived from the handles, the exit one with factor -1. Inner normals
        // come from the central difference p[i+1]-p[i-1]; with 5 samples, normals[2] comes from
        // p[3]-p[1].
        TransitionUtilities.normalAndScale(startHandle, 1.0f, normals[0]);
        TransitionUtilities.normalAndScale(endHandle, -1.0f, normals[numPoints-1]);
        
        for (int i=1,end=numPoints-1; i<end; ++i) {
            helper.p[i+1].sub(helper.p[i-1], normals[i]);
            TransitionUtilities.normalAndScale(normals[i], 1.0f, normals[i]);
        }
        
        final float halfStreet = 0.5f*compWidth(streetEntry, streetExit);
        // Each end names its lanes looking out of its own node, so the exit's right lane lies on
        // the street's left and its left lane on the street's right.
        final float leftWidth = compWidth(leftEntry, rightExit);
        final float rightWidth = compWidth(rightEntry, leftExit);
        
        // One-element out parameter: createGeometry stores the total textured length in it, and
        // the street's value is read before the sidewalk calls overwrite it.
        final float[] lengths = {0.0f};
        // A lane whose relative distance is below -0.5 lies behind the chosen center, so its point
        // is passed as null and createGeometry builds that corner from the center instead; a
        // street lane lying behind adds a corner at that end.
        if (halfStreet > EPS) {
            createGeometry(params, params.geom, streetEntry, streetExit,
				helper.distances0[2] < -0.5f ? null : rightEntry.p0,
				helper.distances0[1] < -0.5f ? null : leftEntry.p1,
				helper.distances1[1] < -0.5f ? null : leftExit.p1,
				helper.distances1[2] < -0.5f ? null : rightExit.p0,
				helper.p, normals, numPoints, -halfStreet, halfStreet,
                helper.distances0[0] < -0.5f, helper.distances1[0] < -0.5f,
                helper.p0, helper.p1, params.numLanes, lengths, true
            );
            
            result.street = normaliseUValues(params, lengths[0]);
            result.length = lengths[0];
        }
        
        // The left sidewalk spans outward from the street edge by leftWidth. It gets corners where
        // the entry left lane or the exit right lane lies behind, but no lane points for them.
        if (leftWidth > EPS) {
            GeomCompressor compressor = new GeomCompressor(1, 2*numPoints, 4*numPoints);
            createGeometry(params, compressor, leftEntry, rightExit,
                null, null, null, null,
                helper.p, normals, numPoints, halfStreet, halfStreet+leftWidth,
                helper.distances0[1] < -0.5f, helper.distances1[2] < -0.5f,
				helper.p0, helper.p1, 1.0f, lengths, false
            );
            
            result.sidewalkLeft = compressor.getGeometry();
        }
        
        // The right sidewalk reuses the same routine: the samples and normals are reversed in
        // place and the normals negated, so positive offsets land on the other side, and entry and
        // exit swap roles. This leaves helper.p and normals reversed, so it has to come after the
        // other two bands.
        if (rightWidth > EPS) {
            GeomCompressor compressor = new GeomCompressor(1, 2*numPoints, 4*numPoints);
            ArrayUtilities.reverseArrayRange(helper.p, 0, numPoints);
            ArrayUtilities.reverseArrayRange(normals, 0, numPoints);
            for (int i=0; i<numPoints; ++i) {
                normals[i].negate(normals[i]);
            }
            
            createGeometry(params, compressor, leftExit, rightEntry,
                null, null, null, null,
                helper.p, normals, numPoints, halfStreet, halfStreet+rightWidth,
                helper.distances1[1] < -0.5f, helper.distances0[2] < -0.5f,
				helper.p1, helper.p0, 1.0f, lengths, false
            );
            
            result.sidewalkRight = compressor.getGeometry();
        }
        
        return result;
    }
    
	/**
	 * Fills the helper's handle normals, end centers, relative lane distances and adjusted
	 * centers, and leaves the flattened handles in t02d and t12d. Returns false when neither
	 * handle has a horizontal part or isInvalid rejects the layout.
	 */
	private static boolean compCenterCubicInternal(
		ITransition.Connection streetEntry,
		ITransition.Connection leftEntry,
		ITransition.Connection rightEntry,
		ITransition.Connection streetExit,
		ITransition.Connection leftExit,
		ITransition.Connection rightExit,
		Vector3Df startHandle,
		Vector3Df endHandle,
		Helper helper
	)
    {
        assert streetEntry != null && leftEntry != null && rightEntry != null && streetExit != null && leftExit != null && rightExit != null;
		
		setEps(streetEntry, streetExit);
        // If no lane at this end is wider than EPS, the normalized handle itself serves as the
        // direction.
        if (!setCurveHandle(streetEntry, leftEntry, rightEntry, helper.n0)) {
            startHandle.legacyNormalized(helper.n0);
        }
        if (!setCurveHandle(streetExit, leftExit, rightExit, helper.n1)) {
            endHandle.legacyNormalized(helper.n1);
        }
        
        compCenter(streetEntry, leftEntry, rightEntry, helper.n0, helper.p0, helper.distances0);
        compCenter(streetExit, leftExit, rightExit, helper.n1, helper.p1, helper.distances1);
        
        final float halfStreet = 0.5f*compWidth(streetEntry, streetExit);
        final float leftWidth = compWidth(leftEntry, rightExit);
        final float rightWidth = compWidth(rightEntry, leftExit);
        helper.pp0.set(helper.p0);
        helper.pp1.set(helper.p1);
        
        // Only the horizontal part of each handle is kept; a handle with none borrows the other's
        // direction, and if both lack one no curve can be built.
        boolean t0Dir2d = make2d(startHandle, t02d);
        boolean t1Dir2d = make2d(endHandle, t12d);
        
        if (!t0Dir2d && !t1Dir2d) {
            return false;
        }
        
        if (!t0Dir2d) {
            t02d.set(t12d);
        }
        if (!t1Dir2d) {
            t12d.set(t02d);
        }
        
        // When the handle leaves at an angle to the lane normal, the center is moved along the
        // handle by the side's width times the sine of that angle; the y sign of the cross product
        // picks the left or right width. At 0.5236 radians with width 4, the shift is 2.
        float angle0 = helper.n0.angle2d(t02d, 2);
        float angle1 = helper.n1.angle2d(t12d, 2);
        
        if (angle0 > 0.001f) {
			float width = helper.n0.cross(t02d, cross).c[1] > 0.0f ? halfStreet+leftWidth : halfStreet+rightWidth;
            TransitionUtilities.mad(width * (float) Math.sin(angle0), t02d, helper.pp0, helper.pp0);
        }
        if (angle1 > 0.001f) {
			float width = helper.n1.cross(t12d, cross).c[1] > 0.0f ? halfStreet+leftWidth : halfStreet+rightWidth;
            TransitionUtilities.mad(width * (float) Math.sin(angle1), t12d, helper.pp1, helper.pp1);
        }
        
        // The radii passed to isInvalid are the half street and both sidewalk widths.
        if (isInvalid(helper.pp0, startHandle, helper.pp1, endHandle, halfStreet, leftWidth, rightWidth)) {
            return false;
        }
		
		return true;
	}
    
    /**
     * Returns the number of samples written to helper.p, or -1 when the ends are rejected. It
     * relies on t02d and t12d still holding the flattened handles from compCenterCubicInternal.
     */
    public static int compCenterCubic(
		ITransition.Connection streetEntry,
		ITransition.Connection leftEntry,
		ITransition.Connection rightEntry,
		ITransition.Connection streetExit,
		ITransition.Connection leftExit,
		ITransition.Connection rightExit,
		Vector3Df startHandle,
		Vector3Df endHandle,
        float precision,
		Helper helper
	)
    {
        if (!compCenterCubicInternal(streetEntry, leftEntry, rightEntry, streetExit, leftExit, rightExit, startHandle, endHandle, helper)) {
			return -1;
		}
        
        // adaptHandlesRelative overwrites t02d and t12d with tangents derived from the handles,
        // and those tangents drive both the sample count and the sampling.
        TransitionUtilities.adaptHandlesRelative(helper.pp0, startHandle, helper.pp1, endHandle, t02d, t12d);
        int numPoints = TransitionUtilities.compNumPoints(helper.pp0, t02d, helper.pp1, t12d, precision);
        TransitionUtilities.cubic(helper.pp0, t02d, helper.pp1, t12d, precision, helper.p);
        return numPoints;
    }
	
	/**
	 * Runs the same validation on tmpHelper and returns only the adjusted end centers, leaving the
	 * main helper as it was; it still updates EPS, t02d and t12d.
	 */
	public static boolean compCenterCubicStart(
		ITransition.Connection streetEntry,
		ITransition.Connection leftEntry,
		ITransition.Connection rightEntry,
		ITransition.Connection streetExit,
		ITransition.Connection leftExit,
		ITransition.Connection rightExit,
		Vector3Df startHandle,
		Vector3Df endHandle,
		Vector3Df startOut,
		Vector3Df endOut
	) {
		assert startOut != null && endOut != null;
		
		if (!compCenterCubicInternal(streetEntry, leftEntry, rightEntry, streetExit, leftExit, rightExit, startHandle, endHandle, tmpHelper)) {
			return false;
		}
		
		startOut.set(tmpHelper.pp0);
		endOut.set(tmpHelper.pp1);
		
		return true;
	}
    
    /**
     * Scales the tolerance with the span from entry to exit but never below 0.001: a span of 50
     * gives 0.005, while a span of 5 stays at 0.001.
     */
    private static void setEps(ITransition.Connection entry, ITransition.Connection exit) {
        EPS = Math.max(0.001f, 0.0001f * entry.p0.distance(exit.p1));
    }
    
    /**
     * A width counts only when the lane is big at both ends, and is then measured across the entry
     * lane alone.
     */
    private static float compWidth(ITransition.Connection entry, ITransition.Connection exit)
    {
        if (entry.isBig(EPS) && exit.isBig(EPS)) {
            return entry.p0.distance(entry.p1);
        } else {
            return 0.0f;
        }
    }
	
    /**
     * Rejects a layout when both end angles are close to a full reversal, or when the gap between
     * centers is shorter than the outermost radius times the larger angle. With half street 3,
     * sidewalks 2 and 1.5 and a largest angle of 1 radian, the centers must be at least 5 apart.
     */
    private static boolean isInvalid(Vector3Df p0, Vector3Df t0, Vector3Df p1, Vector3Df t1, float r0, float r1, float r2)
    {
        p1.sub(p0, diff);
        float alpha0 = diff.angle(t0);
		float alpha1 = (float)Math.PI - diff.angle(t1);
		
        // cutoff at about 179.8°
        if (alpha0 > 3.1384511013829623 && alpha1 > 3.1384511013829623) {
			return true;
        }
        if (diff.length() < (r0 + Math.max(r1, r2)) * Math.max(alpha0, alpha1)) {
			return true;
        }
		return false;
    }
    
    /**
     * Projects the three lane points onto the unit handle, places the center at the lane furthest
     * along it, and rewrites the distances relative to that lane, so it reads 0 and the others
     * read zero or less. For distances 10, 10.8 and 9 the left lane wins, giving -0.8, 0 and -1.8.
     */
    private static void compCenter(
		ITransition.Connection streetLane,
		ITransition.Connection leftLane,
		ITransition.Connection rightLane,
		Vector3Df handle,
		Vector3Df outCenter,
		float[] distances
	) {
        for (int i=0; i<3; ++i) {
            distances[i] = -Float.MAX_VALUE;
        }
        
        float bigWidthDistance = Float.MAX_VALUE;
        // orthoDir is the handle turned a quarter turn in the horizontal plane; the sideways
        // position r0 is the street lane's midpoint across that direction.
        orthoDir.set(handle.c[2], 0.0f, -handle.c[0]);
        float r0 = 0.0f;
        
        distances[0] = handle.dot(streetLane.p0);
        r0 = 0.5f * orthoDir.dot(streetLane.p0) + 0.5f * orthoDir.dot(streetLane.p1);
        heights[0] = streetLane.p0.c[1];
        
        // check left lane
        distances[1] = handle.dot(leftLane.p1);
        if (r0 == Float.MAX_VALUE) {
            r0 = orthoDir.dot(leftLane.p1);
        }
        heights[1] = leftLane.p1.c[1];
        
        // right lane
        distances[2] = handle.dot(rightLane.p0);
        if (r0 == Float.MAX_VALUE) {
            r0 = orthoDir.dot(rightLane.p0);
        }
        heights[2] = rightLane.p0.c[1];
		
        int i0=0;
        // The strict comparison keeps the earlier lane on ties, so the street lane wins over an
        // equally far sidewalk.
        for (int i=1; i<3; ++i) {
            if (distances[i] > distances[i0]) {
                i0 = i;
            }
        }
        
        // center lies on the furthest lane along the handle
        handle.mul(distances[i0], outCenter);
        TransitionUtilities.mad(r0, orthoDir, outCenter, outCenter);
        // The height is taken from the lane that set the center, not interpolated.
        outCenter.c[1] = heights[i0];
        
        final float f0 = distances[i0];
        for (int i=0; i<3; ++i) {
            distances[i] -= f0;
        }
    }
    
    /**
     * Takes the across-lane vector p1-p0 of the first of street, left or right lane that is wider
     * than EPS and turns it a quarter turn in the horizontal plane into a unit handle normal.
     * Returns false, with a zero vector, when none is.
     */
    private static boolean setCurveHandle(ITransition.Connection street, ITransition.Connection left, ITransition.Connection right, Vector3Df outHandle)
    {
		outHandle.set(0.0f, 0.0f, 0.0f);
		if (street.isBig(EPS)) {
			street.p1.sub(street.p0, outHandle);
		} else if (left.isBig(EPS)) {			
			left.p1.sub(left.p0, outHandle);
		} else if (right.isBig(EPS)) {
			right.p1.sub(right.p0, outHandle);
        } else {
            return false;
        }
		
		outHandle.set(outHandle.c[2], 0.0f, -outHandle.c[0]);
		outHandle.normalize();
		
        return true;
    }
    
    private static boolean make2d(Vector3Df in, Vector3Df outDir)
    {
        outDir.set(in);
        return make2d(outDir);
    }
    
    /**
     * Drops the y component and scales to unit length in the horizontal plane, returning false for
     * zero horizontal length so callers can substitute another direction.
     */
    private static boolean make2d(Vector3Df outDir)
    {
        outDir.c[1] = 0.0f;
		float length = outDir.length2d(2);
			
        if (length <= 0) {
            return false;
        }
		
        outDir.mulEq(1.0f/length);
        return true;
    }
	
	/**
	 * Builds a band between two offset edges of the sampled curve. The lane end points replace the
	 * first and last samples, and an optional corner point follows the start and precedes the end.
	 * With 10 samples and both corners, each row holds 12 points: lane start, corner, eight inner
	 * offsets, corner, lane end.
	 */
	private static void createGeometry(
		ConnectorParams params,
		GeomCompressor builder,
		ITransition.Connection startLane,
		ITransition.Connection endLane,
		Vector3Df startLeft,
		Vector3Df startRight,
		Vector3Df endLeft,
		Vector3Df endRight,
		Vector3Df[] points,
		Vector3Df[] nvec,
		int numPoints,
		float startDist,
		float endDist,
		boolean hasStartLeftCorner,
		boolean hasEndRightCorner,
		Vector3Df representPosStart,
		Vector3Df representPosEnd,
		float yScaling,
		float[] lengths,
		boolean scaleUVs
	) {
	
		final int numEdgePoints = numPoints
			+ (hasStartLeftCorner ? 1 : 0)
			+ (hasEndRightCorner ? 1 : 0);
        
        startLane.p1.add(startLane.p0).mulEq(0.5f);
        endLane.p1.add(endLane.p0).mulEq(0.5f);
        
        float startUVLength = 0.0f;
        float endUVLength = 0.0f;
		
        int counter = 1;
		startLane.p1.toArray(tmpPoints0[0].c, 0);
		startLane.p0.toArray(tmpPoints1[0].c, 0);
		// The end lane fills the rows in the opposite order from the start lane, matching the
		// exit's mirrored lane naming.
		endLane.p0.toArray(tmpPoints0[numEdgePoints-1].c, 0);
		endLane.p1.toArray(tmpPoints1[numEdgePoints-1].c, 0);
		
		// A corner runs from the lane point along the lane's across direction: it is the
		// representative center offset by the band's two distances, unless the caller passes the
		// real lane point.
		if (hasStartLeftCorner) {
			startLane.p0.sub(startLane.p1, dir);
			dir.normalize();
			
			dir.mul(startDist, vn);
			if (startLeft == null) {
				representPosStart.add(vn, tmpPoints0[counter]);
			} else {
				tmpPoints0[counter].set(startLeft);
			}
			
			dir.mul(endDist, vn);
			if (startRight == null) {
				representPosStart.add(vn, tmpPoints1[counter]);
			} else {
				tmpPoints1[counter].set(startRight);
			}
			
			++counter;
		}
        
        for (int i=1,end=numPoints-1; i<end; ++i,++counter) {
			nvec[i].mul(startDist, vn);
			points[i].add(vn, tmpPoints0[counter]);
			nvec[i].mul(endDist, vn);
			points[i].add(vn, tmpPoints1[counter]);
        }
		
		
		if (hasEndRightCorner) {
			endLane.p1.sub(endLane.p0, dir);
			dir.normalize();
			
			dir.mul(startDist, vn);
			if (endLeft == null) {
				representPosEnd.add(vn, tmpPoints0[counter]);
			} else {
				tmpPoints0[counter].set(endLeft);
			}
			
			dir.mul(endDist, vn);
			if (endRight == null) {
				representPosEnd.add(vn, tmpPoints1[counter]);
			} else {
				tmpPoints1[counter].set(endRight);
			}
		}
        
        // The length is measured along the sampled center line rather than along either edge,
        // while the corner lengths are measured on row 0.
        float streetLength = 0.0f;
		for (int i=0,end=numPoints-1; i<end; ++i) {
            streetLength += points[i].distance(points[i+1]);
        }
        
        if (hasStartLeftCorner) {
            startUVLength = tmpPoints0[0].distance(tmpPoints0[1]);
        }
        if (hasEndRightCorner) {
            endUVLength = tmpPoints0[numEdgePoints-2].distance(tmpPoints0[numEdgePoints-1]);
        }
        
        // The total serves both as the texture length and as the value reported back through
        // lengths[0].
        float textureLength = lengths[0] = streetLength + startUVLength + endUVLength;
        StreetUVRoutine coordinates = new StreetUVRoutine(startUVLength, endUVLength, 0.0f, 0.0f, textureLength, yScaling, false);
		
		TwoEdgeGeometry.IUVRoutine[] uvRoute = null;
		// Street bands get three UV routines whose scale arguments depend on the mode; sidewalk
		// bands get a single routine.
		if (scaleUVs) {
			StreetUVRoutine coordinates2 = new StreetUVRoutine(startUVLength, endUVLength, 0.0f, 0.0f, textureLength, 1.0f, false);
			switch (params.mode) {
				case UVS_01: {
					uvRoute = new TwoEdgeGeometry.IUVRoutine[]{coordinates, coordinates2, new ScaleUVRoutine(coordinates2, 1.0f, 0.0f)};
				}	break;
				case UV_FREEWAY_EXIT: {
					uvRoute = new TwoEdgeGeometry.IUVRoutine[]{new ScaleUVRoutine(coordinates, 1.0f, textureLength), new ScaleUVRoutine(coordinates2, 0.0f, textureLength), new ScaleUVRoutine(coordinates2, textureLength, 0.0f)};
				} break;
				case UV_FREEWAY_ENTRY: {
					uvRoute = new TwoEdgeGeometry.IUVRoutine[]{new ScaleUVRoutine(coordinates, 0.0f, textureLength), new ScaleUVRoutine(coordinates2, textureLength, 0.0f), new ScaleUVRoutine(coordinates2, 0.0f, textureLength)};
				} break;
				default:
					break;
			}
		} else {
			uvRoute = new TwoEdgeGeometry.IUVRoutine[]{coordinates};
		}
		
		TwoEdgeGeometry.generate(builder, tmpPoints0, numEdgePoints, tmpPoints1, numEdgePoints, false, quadTR2, uvRoute);
    }
    
	/**
	 * Delegates with no override, so the contour width is half the street plus the left sidewalk.
	 */
	@Override
    public int getContour(ITransition.Connection streetEntry, ITransition.Connection leftEntry, ITransition.Connection rightEntry, ITransition.Connection streetExit, ITransition.Connection leftExit, ITransition.Connection rightExit, Vector3Df t0, Vector3Df t1, float precision, FloatList out)
    {
        return getContour(streetEntry, leftEntry, rightEntry, streetExit, leftExit, rightExit, t0, t1, precision, out, null);
    }
    
    /**
     * Emits the outer edge on the left sidewalk's side as point coordinates appended to out, and
     * returns the point count, or -1 when no cubic is possible. The points are built in the shared
     * normals array, overwriting it.
     */
    public int getContour(
		ITransition.Connection streetEntry,
		ITransition.Connection leftEntry,
		ITransition.Connection rightEntry,
		ITransition.Connection streetExit,
		ITransition.Connection leftExit,
		ITransition.Connection rightExit,
		Vector3Df t0,
		Vector3Df t1,
        float precision,
		FloatList out,
		Float overrideLength
	) {
        final int numPoints = compCenterCubic(streetEntry, leftEntry, rightEntry, streetExit, leftExit, rightExit, t0, t1, precision, helper);
        
        if (numPoints == -1) {
            return -1;
        }
        
        float widthContour;
		if (overrideLength == null) {
			widthContour = 0.5f * compWidth(streetEntry, streetExit) + compWidth(leftEntry, rightExit);
		} else {
			widthContour = overrideLength;
		}
		
        int counter = 0;
        // Corner points are added under the same conditions as the left sidewalk's corners, so the
        // outline follows that sidewalk's ends.
        if (helper.distances0[1] < -0.5f) {
            TransitionUtilities.normalAndScale(helper.n0, widthContour, normals[counter]);
            helper.p0.add(normals[counter], normals[counter]);
            ++counter;
        }
        
        // Only inner samples are offset here; the first and last samples are left out, as in
        // createGeometry.
        for (int i=1,end=numPoints-1; i<end; ++i,++counter) {
            helper.p[i+1].sub(helper.p[i-1], normals[counter]);
            TransitionUtilities.normalAndScale(normals[counter], widthContour, normals[counter]);
            helper.p[i].add(normals[counter], normals[counter]);
        }
		
        if (helper.distances1[2] < -0.5f) {
            // The negated width mirrors the factor -1 that create uses for the exit normal.
            TransitionUtilities.normalAndScale(helper.n1, -widthContour, normals[counter]);
            helper.p1.add(normals[counter], normals[counter]);
            ++counter;
        }
        
        for (int i=0; i<counter; ++i) {
            out.addAll(normals[i].c);
        }
        
        return counter;
    }
    
	// builds a cubic between the adjusted centers, optionally shifted by the given deltas
	private static StreetCubic createCubic(
		Helper helper,
		Vector3Df startHandle,
		Vector3Df endHandle,
		float precision,
		Vector3Df startDelta,
		Vector3Df endDelta
	) {
		Vector3Df start0 = new Vector3Df(helper.pp0);
		if (startDelta != null)	start0.add(startDelta, start0);
		
		Vector3Df end0 = new Vector3Df(helper.pp1);
		if (endDelta != null) end0.add(endDelta, end0);
		
		Vector3Df toStart = new Vector3Df();
		Vector3Df toEnd = new Vector3Df();
		TransitionUtilities.adaptHandlesRelative(start0, startHandle, end0, endHandle, toStart, toEnd);
		return new StreetCubic(start0, toStart, end0, toEnd, precision);
	}
    
	/**
	 * Rewrites the street mesh's texture attributes in place so that u spans the entry length, the
	 * mesh and the exit length together, then refreshes the geometry; returns null when the
	 * builder holds no geometry.
	 */
	private static C3DGeometry normaliseUValues(ConnectorParams params, float geomLength)
	{
        C3DGeometry geom = params.geom.getGeometry();
        if (geom == null) {
            return null;
        }
        
        final float[] uvs = geom.getVertexAttr()[1];
        
        // With a mesh length of 20 and two entry lengths of 5 that both count as street, the total
        // is 30 and uStart and uEnd are each 1/6. u from -5 to 0 maps onto 0 to 1/6, and u in [0,
        // 1] maps onto [1/6, 5/6], so 0.5 stays 0.5.
        float uvLength = geomLength + params.entry.entryLength + params.exit.entryLength;
        
        float uvLengthStart = params.entry.uvAsStreet ? params.entry.entryLength : 0.0f;
        float uvLengthEnd = params.exit.uvAsStreet ? params.exit.entryLength : 0.0f;
        
        float uStart = uvLengthStart / uvLength;
        float uEnd = uvLengthEnd / uvLength;
        
        // A side that contributes no length is scaled by 1/geomLength instead, which avoids
        // dividing zero by zero.
        float uStartScale = uvLengthStart == 0 ? 1 / geomLength : uStart / uvLengthStart;
        float uEndScale = uvLengthEnd == 0 ? 1 / geomLength : uEnd / uvLengthEnd;
        
        for (int i=0,end=uvs.length; i<end; i+=2) {
            float u = uvs[i];
            
            // Vertices in the start region also have v mirrored against the lane count.
            if (u < 0) {
                uvs[i] = (u + uvLengthStart) * uStartScale;
                uvs[i+1] = params.numLanes - uvs[i+1];
            } else if (u > 1) {
				uvs[i] = (u - 1f) * uEndScale + 1f - uEnd;
            } else {
                uvs[i] = u * (1f - uEnd - uStart) + uStart;
            }
        }
        
        // Attributes 2 and 3 take depths from the entry and exit in swapped order. The middle
        // region maps a to a position along the mesh plus a depth blended by b; for geomLength 20,
        // a 0.5, b 0 and d1 3, that gives 13.
        for (int at=2; at<=3; ++at) {
            float[] attrs = geom.getVertexAttr()[at];
            
            float d0 = at == 2 ? params.getEntry(true).v0Depth : params.getEntry(false).v1Depth;
            float d1 = at == 2 ? params.getEntry(true).v1Depth : params.getEntry(false).v0Depth;
            
            for (int i=0,end=attrs.length; i<end; i+=2) {
                float a = attrs[i];
                float b = attrs[i+1];
                
                if (a < 0f) {
                    attrs[i] = -a;
                }
                else if (a > 1) {
                    if (at == 2) {
                        attrs [i] = a - 1f + geomLength + d0 + b * (d1 - d0);
                    } else {
                        attrs[i] = a - 1f + geomLength + d1 + b * (d0 - d1);
                    }
                }
                else {
                    attrs[i] = a * geomLength + d1 + b * (d0 - d1);
                }
                
            }
            
            // The second component is cleared only after every position has been computed from it.
            attrs = geom.getVertexAttr()[at];
            for (int i=0,end=attrs.length; i<end; i+=2) {
                attrs[i+1] = 0.0f;
            }
        }
        
        geom.refresh();
        return geom;
    }

	/**
	 * Holds the results of one center computation, shared by compCenterCubic and its callers; the
	 * next call overwrites every field it uses.
	 */
	public static class Helper
	{
        // centers at entry and exit
        public final Vector3Df p0 = new Vector3Df();
        public final Vector3Df p1 = new Vector3Df();
        // sampled center cubic
        public final Vector3Df[] p = TransitionUtilities.allocateVec256();
        
        /**
         * The street, left and right lane distances along the handle at each end, relative to the
         * furthest lane: 0 marks that lane and values below -0.5 mark lanes set back from it.
         */
        public final float[] distances0 = new float[3];
        public final float[] distances1 = new float[3];
        // handle directions at entry and exit
        public final Vector3Df n0 = new Vector3Df();
        public final Vector3Df n1 = new Vector3Df();
        // centers adjusted for the handle angle
        public final Vector3Df pp0 = new Vector3Df();
        public final Vector3Df pp1 = new Vector3Df();
    }
}
