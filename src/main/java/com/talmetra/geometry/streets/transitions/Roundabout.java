/*
 * Builds a roundabout node: a central island, a ring road between an inner and an outer radius,
 * one entry per connecting street, and sidewalk pieces in the gaps between neighbouring streets.
 * The constructor sizes the outer radius from the street and sidewalk widths and spreads crowded
 * street directions apart. It then derives six angles on the outer circle, two corner points and
 * four connection points per street, and create() and getContour() tessellate from these. All
 * instances share the static scratch buffers, so calls must not run concurrently. Results left in
 * those buffers stay valid only until the next call.
 */
package com.talmetra.geometry.streets.transitions;

import com.talmetra.geometry.streets.ConnectorParams;
import com.talmetra.geometry.streets.CurveHandleDisplacer;
import com.talmetra.geometry.streets.TransitionGenerator;
import com.talmetra.geometry.streets.twoEdgeGeom.DirectionTR;
import com.talmetra.geometry.streets.twoEdgeGeom.JunctionEntryUV1Routine;
import com.talmetra.geometry.streets.twoEdgeGeom.MultiUVRoutine;
import com.talmetra.geometry.streets.twoEdgeGeom.QuadTR2;
import com.talmetra.geometry.streets.twoEdgeGeom.RoundaboutSidewalkTR;
import com.talmetra.geometry.streets.twoEdgeGeom.TessellationUtilities;
import com.talmetra.geometry.streets.twoEdgeGeom.TwoEdgeGeometry;
import com.talmetra.geometry.streets.twoEdgeGeom.TwoPointUVRoutine;

import org.corebounce.collections.FloatList;
import org.corebounce.lib3d2.buffers.GeomCompressor;
import org.corebounce.math.LinearInterpolation;
import org.corebounce.math.StreetGeometryUtilities;
import org.corebounce.math.Vector3Df;

/**
 * Connector data is held in flat arrays indexed by connector: six angles, four connection points,
 * two corner points and two supporters per connector.
 */
public class Roundabout implements ITransition
{
	/**
	 * Distance tolerance from TransitionUtilities.compEps; below it, point pairs and ring widths
	 * are treated as degenerate.
	 */
	private final float		EPS;

	private Vector3Df		position;
	/**
	 * Six angles per connector, in order: right corner, right fillet end, right street edge, left
	 * street edge, left fillet end, left corner.
	 */
	private float[]			angles;
	private float			radiusArc;
	private float			radiusInner;
	private float			radiusOuter;
	/**
	 * Four per connector: right corner copy, right street point, left street point, left corner
	 * copy, all after setBackRange has moved them.
	 */
	private Vector3Df[]		connectionPoints;
	/**
	 * Two per connector, absolute: right sidewalk corner on the previous gap's sidewalk circle,
	 * then left corner on this gap's circle.
	 */
	private Vector3Df[]		cornerPoints;
	/**
	 * Street points as they were before setBackRange; an entry is null when setBackRange left that
	 * point unchanged.
	 */
	private Vector3Df[]		supporters;
	private Vector3Df[]		curveHandles;
	private float[]			offsets;
	private boolean[]		streetDirection;
	/**
	 * Sidewalk radius of the gap after each connector; gaps at or below 0.1 produce no sidewalk
	 * mesh and change how getContour works.
	 */
	private float[]			sww;
	/**
	 * Average lane width over all connectors, used to turn the ring width into a texture lane
	 * count.
	 */
	private float			laneWidth;
	private float[]			numLanes;

	/**
	 * Static scratch shared by every instance; the methods below overwrite these freely, so
	 * nothing may stay in them across calls.
	 */
	private static final Vector3Df	tmpCross		= new Vector3Df();
	private static final float[]	tmpT			= new float[TransitionUtilities.MAX_NUM_POINTS];
	private static final Vector3Df	tmpDiff			= new Vector3Df();
	private static final Vector3Df	tmpOrth			= new Vector3Df();
	private static final Vector3Df	tmpP			= new Vector3Df();
	private static final Vector3Df	tmpP0			= new Vector3Df();
	private static final Vector3Df	tmpP1			= new Vector3Df();
	private static final Vector3Df	tmpP2			= new Vector3Df();
	private static final Vector3Df	tmpP3			= new Vector3Df();
	private static final StreetGeometryUtilities.LineCircle2DResult	tmpParams		= new StreetGeometryUtilities.LineCircle2DResult();

	/**
	 * These two hold references only, starting out null, so they are filled by assignment and
	 * never with set().
	 */
	private static final Vector3Df[]		tmpOuter		= new Vector3Df[TransitionUtilities.MAX_NUM_POINTS * 3];
	private static final Vector3Df[]		tmpInner		= new Vector3Df[TransitionUtilities.MAX_NUM_POINTS * 3];
	private static final Vector3Df[]		tmpCubic0		= TransitionUtilities.allocateVec256();
	private static final Vector3Df[]		tmpCubic1		= TransitionUtilities.allocateVec256();
	private static final Vector3Df[]		tmpCubic3		= TransitionUtilities.allocateVec256();
	private static final Vector3Df[]		tmpInnerCircle	= TransitionUtilities.allocateVec256();
	private static final Vector3Df[]		tmpOuterCircle	= TransitionUtilities.allocateVec256();
	private static final int[]				tmpInnerIndices	= new int[TransitionUtilities.MAX_NUM_POINTS];
	private static final int[]				tmpOuterIndices	= new int[TransitionUtilities.MAX_NUM_POINTS];
	private static final Vector3Df			tmpTangent0		= new Vector3Df();
	private static final Vector3Df			tmpTangent1		= new Vector3Df();
	private static final float[]			tmpAngles		= new float[2];
	private static final Vector3Df			tmpDir			= new Vector3Df();
	private static final Vector3Df[]		tmpRamp			= TransitionUtilities.allocateVec(4);
	private static final Vector3Df[]		tmpSidewalkCircle	= TransitionUtilities.allocateVec256();
	private static final Vector3Df[]		tmpSidewalkRampIn	= TransitionUtilities.allocateVec256();
	private static final Vector3Df[]		tmpSidewalkRampOut	= TransitionUtilities.allocateVec256();
	private static final int[]				tmpSidewalkIndices	= new int[TransitionUtilities.MAX_NUM_POINTS];
	private static final StreetGeometryUtilities.LineLine2DResult	lineLine2D			= new StreetGeometryUtilities.LineLine2DResult();

	public Roundabout(
			TransitionGenerator.TransitionContext context,
			TransitionGenerator.ConnectorContext[] contexts)
	{
		assert context.type == TransitionGenerator.TransitionContext.NodeType.ROUNDABOUT;
		int num = contexts.length;
		EPS = TransitionUtilities.compEps(contexts);
		position = new Vector3Df(context.position);
		// Negative arc radii are clamped to zero; radiusInner never drops below 0.1.
		radiusArc = Math.max(0, context.arcRadius);
		radiusInner = Math.max(context.radiusInner, 0.1f);
		radiusOuter = radiusInner + context.streetWidth;

		sww = new float[num];
		for (int i = 0; i < num; ++i)
		{
			// For each gap, the outer radius must exceed the street half-width plus sidewalk width
			// plus offset, minus that gap's sidewalk radius, with a 10% margin; e.g. sw 8, sww0 2,
			// offset 0, sidewalk radius 1 gives 1.1 * 5 = 5.5.
			float absOffset = Math.abs(getOffset(contexts[i]));
			sww[i] = getSidewalkRadius(i, contexts);
			float sww0 = 0.5f * contexts[i].sw + contexts[i].sww0 + absOffset - sww[i];
			float sww1 = 0.5f * contexts[i].sw + contexts[i].sww1 + absOffset -
					getSidewalkRadius((i + num - 1) % num, contexts);
			radiusOuter = Math.max(radiusOuter, Math.max(1.1f * sww0, 1.1f * sww1));
		}

		curveHandles = new Vector3Df[num];
		offsets = new float[num];
		numLanes = new float[num];
		this.streetDirection = new boolean[num];
		for (int i = 0; i < num; ++i)
		{
			curveHandles[i] = new Vector3Df(contexts[i].curve);
			offsets[i] = getOffset(contexts[i]);
			// The width per lane is summed here and divided by the connector count after the loop.
			laneWidth += contexts[i].sw / contexts[i].numLanes;
			numLanes[i] = contexts[i].numLanes;
			streetDirection[i] = contexts[i].forward;
		}
		laneWidth /= num;

		// A single street has no neighbour to collide with.
		if (num > 1)
			displaceCurveHandles(contexts);

		// Needs curveHandles and the final radiusOuter, both of which displaceCurveHandles may
		// change.
		initAnglesAndConnectionPointsAndCornerPoints(contexts);
	}

	/**
	 * Finds, for each neighbouring pair, the minimum angle two streets need so their edges and
	 * sidewalks don't overlap on the sidewalk circle, and lets CurveHandleDisplacer rotate the
	 * handles when any pair is too close.
	 */
	private void displaceCurveHandles(TransitionGenerator.ConnectorContext[] contexts)
	{
		int num = contexts.length;
		boolean wasDisplaced = false;
		for (int i = 0; i < num; ++i)
		{
			int j = (i + 1) % num;
			// Pairs skipped by the cross-product test keep a quarter turn as their required
			// separation and never trigger displacement.
			tmpT[i] = ArcUtilities.HALF_PI;
			Vector3Df cross = curveHandles[i].cross(curveHandles[j], tmpCross);
			if (cross.c[1] < 0)
				continue;

			float rSw = radiusOuter + getSidewalkRadius(i, contexts);
			float sw0 = Math.max(-Float.MAX_VALUE, getOffset(contexts[i]));
			float sw1 = Math.min(Float.MAX_VALUE, getOffset(contexts[j]));
			// Each arcsine is the half-angle subtended on the circle of radius rSw by one street's
			// half width plus sidewalk plus offset; 0.05 rad is added as slack.
			float alpha = 0.05f + (float) Math.asin((0.5f * contexts[i].sw + contexts[i].sww0 + sw0) / rSw) +
					(float) Math.asin((0.5f * contexts[j].sw + contexts[j].sww1 - sw1) / rSw);
			float angle = curveHandles[i].angle2d(curveHandles[j], 2);
			tmpT[i] = alpha;
			// Negated comparison so a NaN angle also counts as too close.
			if (!(angle > alpha))
				wasDisplaced = true;
		}

		if (wasDisplaced)
		{
			float sum = 0;
			for (int i = 0; i < num; ++i)
				sum += tmpT[i];
			// If the required separations, with 2% slack, exceed a full turn, the radius grows and
			// each separation shrinks by the same factor d; e.g. sum 7.0 gives d ≈ 1.114, radius
			// ×1.225.
			sum *= 1.02f;
			if (sum >= ArcUtilities.TWO_PI)
			{
				float d = sum / ArcUtilities.TWO_PI;
				radiusOuter *= 1.1f * d;

				for (int i = 0; i < num; ++i)
					tmpT[i] /= d;
			}
			boolean displaced = CurveHandleDisplacer.run(curveHandles, num, tmpT);
			assert displaced;
		}
	}

	private void initAnglesAndConnectionPointsAndCornerPoints(TransitionGenerator.ConnectorContext[] contexts)
	{
		int num = contexts.length;
		// Corner points come from intersecting the street's outer sidewalk edge line with the
		// circle of radiusOuter plus the adjacent gap's sidewalk radius; they are computed
		// relative to the origin and then moved by position.
		cornerPoints = new Vector3Df[2 * num];
		for (int i = 0; i < num; ++i)
		{
			float offset = getOffset(contexts[i]);
			compDiffAndOrth(contexts[i], curveHandles[i], true, tmpDiff, tmpOrth);
			cornerPoints[2 * i] =
					lineCircleIntersect(tmpOrth, -0.5f * contexts[i].sw - contexts[i].sww1 + offset, tmpDiff,
							radiusOuter + getSidewalkRadius((i + num - 1) % num, contexts), null);
			cornerPoints[2 * i].add(position, cornerPoints[2 * i]);

			compDiffAndOrth(contexts[i], curveHandles[i], false, tmpDiff, tmpOrth);
			cornerPoints[2 * i + 1] =
					lineCircleIntersect(tmpOrth, 0.5f * contexts[i].sw + contexts[i].sww0 + offset, tmpDiff,
							radiusOuter + getSidewalkRadius(i, contexts), null);
			cornerPoints[2 * i + 1].add(position, cornerPoints[2 * i + 1]);
		}

		angles = new float[6 * num];
		for (int i = 0; i < num; ++i)
		{
			float offset = getOffset(contexts[i]);
			compDiffAndOrth(contexts[i], curveHandles[i], true, tmpDiff, tmpOrth);
			// diff has length sqrt(R² − t²) and orth is a unit normal, so diff + t·orth lies
			// exactly on the outer circle; e.g. R 10, t −4 gives |diff| ≈ 9.165 and a point at
			// distance 10.
			TransitionUtilities.mad(-0.5f * contexts[i].sw + offset, tmpOrth, tmpDiff, tmpP);
			// Zero-width streets get no fillet, so the fillet radius is forced to zero.
			float ra = contexts[i].isZeroWidth() ? 0.0f : radiusArc;
			// angle1, mid right
			angles[6 * i + 2] = ArcUtilities.angle(tmpP);

			// The line shifted by the fillet radius beyond the street edge meets the circle of
			// radius radiusOuter + ra at the fillet centre; its angle equals the angle where the
			// fillet touches the outer circle.
			if (!contexts[i].isZeroWidth())
			{
				// angle0, max right
				angles[6 * i + 1] =
						ArcUtilities.angle(lineCircleIntersect(tmpOrth, -0.5f * contexts[i].sw - ra + offset, tmpDiff,
								radiusOuter + ra, tmpP));
				TransitionUtilities.mad(-0.5f * contexts[i].sw - contexts[i].sww0 + offset, tmpOrth, tmpDiff, tmpP);
				// angle2, max left
				compDiffAndOrth(contexts[i], curveHandles[i], false, tmpDiff, tmpOrth);
				TransitionUtilities.mad(0.5f * contexts[i].sw + offset, tmpOrth, tmpDiff, tmpP);
				angles[6 * i + 3] = ArcUtilities.angle(tmpP);
				// angle3, mid left
				angles[6 * i + 4] =
						ArcUtilities.angle(lineCircleIntersect(tmpOrth, 0.5f * contexts[i].sw + ra + offset, tmpDiff,
								radiusOuter + ra, tmpP));

				// Keeps both overlapping triples (1,2,3) and (2,3,4) in counter-clockwise order by
				// snapping middle angles that fall outside.
				ensureMonotoneTriple(angles, 6 * i + 1);
				ensureMonotoneTriple(angles, 6 * i + 2);
			} else
			{
				// for zero width streets, we create no arcs
				// we just assign the same angle to all three special angles so we make sure all corner point curves at
				// this angle are shortcut if any other right hand side street is larger than this
				angles[6 * i + 1] = angles[6 * i + 3] = angles[6 * i + 2] = angles[6 * i + 4] = angles[6 * i + 2];
			}
		}

		// The corner angles replace the fillet ends unless they fall inside the street's own span,
		// in which case the fillet end angle is used instead.
		for (int i = 0; i < num; ++i)
		{
			// get the angle of the corner points relative to this center
			float angle = ArcUtilities.angle(cornerPoints[2 * i + 0].sub(position));
			angles[6 * i + 0] =
					overlaps(angle, angles[6 * i + 1], angles[6 * i + 2], angles[6 * i + 3], 0.0f, true) ? angles[6 * i + 1]
							: angle;

			// left
			angle = ArcUtilities.angle(cornerPoints[2 * i + 1].sub(position));
			angles[6 * i + 5] =
					overlaps(angles[6 * i + 2], angles[6 * i + 3], angles[6 * i + 4], angle, 0.0f, true) ? angles[6 * i + 4]
							: angle;
		}

		// When a street's left side and its neighbour's right side interleave, both fillets are
		// cut at a shared angle, moved 0.01 rad apart so the angle list stays strictly increasing.
		if (num > 1)
		{
			for (int i = 0; i < num; ++i)
			{
				int nxt = (i + 1) % num;
				float montoneOffset = 0.01f;
				if (overlaps(angles[6 * i + 3], angles[6 * i + 5], angles[6 * nxt + 0], angles[6 * nxt + 2], 0.0f, true))
				{
					// A zero-width street yields its own edge angle instead of a computed
					// midpoint.
					float angle =
							contexts[i].isZeroWidth() ? angles[6 * i + 3] + montoneOffset : contexts[nxt]
									.isZeroWidth() ? angles[6 * nxt + 2] - montoneOffset
									: compMidAngle(radiusOuter,
											angles[6 * i + 3], curveHandles[i],
											angles[6 * nxt + 2], curveHandles[nxt]);
					angles[6 * nxt + 1] = angles[6 * nxt + 0] = angle + montoneOffset;
					angles[6 * i + 4] = angles[6 * i + 5] = angle - montoneOffset;
				}
			}
		}

		// Connection and supporter points are rebuilt from the final angles.
		connectionPoints = new Vector3Df[4 * num];
		supporters = TransitionUtilities.allocateVec(2 * num);
		for (int i = 0; i < num; ++i)
		{
			// Only the direction of tmpDiff is used, because it is normalized right after.
			compDiffAndOrth(curveHandles[i], contexts[i].sw, tmpDiff, tmpOrth);
			tmpDiff.normalize();
			connectionPoints[4 * i + 1] = ArcUtilities.set(position, radiusOuter, angles[6 * i + 2], null);
			ArcUtilities.set(position, radiusOuter, angles[6 * i + 1], tmpP);
			// move the connection point along the street direction by its distance to the arc end
			float d = tmpP.distance(connectionPoints[4 * i + 1]);
			// The street points are pushed outward along the street by the chord length between
			// the street edge and the fillet end, so the mouth clears the fillet.
			TransitionUtilities.mad(d, tmpDiff, connectionPoints[4 * i + 1], connectionPoints[4 * i + 1]);

			connectionPoints[4 * i + 2] = ArcUtilities.set(position, radiusOuter, angles[6 * i + 3], null);
			ArcUtilities.set(position, radiusOuter, angles[6 * i + 4], tmpP);
			// move the connection point along the street direction by its distance to the arc end
			d = tmpP.distance(connectionPoints[4 * i + 2]);
			TransitionUtilities.mad(d, tmpDiff, connectionPoints[4 * i + 2], connectionPoints[4 * i + 2]);

			connectionPoints[4 * i] = new Vector3Df(cornerPoints[2 * i]);
			connectionPoints[4 * i + 3] = new Vector3Df(cornerPoints[2 * i + 1]);

			supporters[2 * i].set(connectionPoints[4 * i + 1]);
			supporters[2 * i + 1].set(connectionPoints[4 * i + 2]);

			// translate connection points back
			float range = position.dot(tmpDiff) + 1.0f * radiusOuter;
			// range is the position along the street direction one outer radius beyond the centre.
			TransitionUtilities.setBackRange(connectionPoints, 4 * i, 4 * (i + 1), tmpDiff, range);
			// A null supporter later tells the sidewalk and contour code that no extra street-side
			// point is needed.
			if (supporters[2 * i].equals(connectionPoints[4 * i + 1]))
				supporters[2 * i] = null;
			if (supporters[2 * i + 1].equals(connectionPoints[4 * i + 2]))
				supporters[2 * i + 1] = null;
		}
	}

	/**
	 * Zero-width connectors are treated as centred, so their lateral offset is always zero.
	 */
	private float getOffset(TransitionGenerator.ConnectorContext context)
	{
		return context.isZeroWidth() ? 0.0f : TransitionUtilities.getOffset(context);
	}

	/**
	 * Picks a shared cut angle between two neighbouring streets: it averages the two outer-circle
	 * points and the two points one handle further out, then intersects the averaged line with a
	 * circle centred at the origin.
	 */
	private float compMidAngle(
			float arcRadius,
			float a0,
			Vector3Df dir0,
			float a1,
			Vector3Df dir1)
	{
		// Angles map to (R cos a, 0, −R sin a) around the origin, so the result is relative to the
		// centre, not to position.
		tmpP0.set(
				(float) (radiusOuter * Math.cos(a0)), 0.0f,
				(float) (-radiusOuter * Math.sin(a0)));
		tmpP0.add(dir0, tmpP1);
		tmpP2.set((float) (radiusOuter * Math.cos(a1)), 0.0f,
				(float) (-radiusOuter * Math.sin(a1)));
		tmpP2.add(dir1, tmpP3);

		tmpP0.add(tmpP2, tmpP0);
		tmpP0.mulEq(0.5f);
		tmpP1.add(tmpP3, tmpP1);
		tmpP1.mulEq(0.5f);

		StreetGeometryUtilities.lineCircle2D(
				tmpP0.c[0], tmpP0.c[2], tmpP1.c[0], tmpP1.c[2],
				0.0f, 0.0f, arcRadius, tmpParams);

		Vector3Df dir = tmpP1.sub(tmpP0);
		// Of the two intersection parameters the larger one is taken, which is the crossing
		// further along the averaged line.
		dir.mul(Math.max(tmpParams.points[1], tmpParams.points[0]), dir);
		return ArcUtilities.angle(tmpP0.add(dir));
	}

	/**
	 * Turns a handle into a horizontal direction scaled so that the chosen street edge, offset
	 * laterally along orth, lands on the outer circle; returns that scale. The caller must keep
	 * |toTangent| ≤ radiusOuter, otherwise the root is NaN.
	 */
	private float compDiffAndOrth(TransitionGenerator.ConnectorContext context, Vector3Df curve, boolean right,
								 Vector3Df diff, Vector3Df orth)
	{
		diff.set(curve.c[0], 0.0f, curve.c[2]);
		diff.normalize();
		// orth is diff rotated a quarter turn in the x/z plane, still of unit length.
		orth.set(diff.c[2], 0.0f, -diff.c[0]);

		float toTangent = context.sw * (right ? -0.5f : 0.5f) + getOffset(context);
		float mul = (float)Math.sqrt(radiusOuter * radiusOuter - toTangent * toTangent);
		diff.mulEq(mul);
		return mul;
	}

	/**
	 * Same construction for a centred band of the given width, ignoring any offset.
	 */
	private float compDiffAndOrth(Vector3Df curve, float width,
								 Vector3Df diff, Vector3Df orth)
	{
		diff.set(curve.c[0], 0.0f, curve.c[2]);
		diff.normalize();
		orth.set(diff.c[2], 0.0f, -diff.c[0]);

		float toTangent = 0.5f * width;
		float mul = (float)Math.sqrt(radiusOuter * radiusOuter - toTangent * toTangent);
		diff.mulEq(mul);
		return mul;
	}

	/**
	 * Intersects the line through off0·dir0 + dir1 and off0·dir0 with a circle of radius off1 at
	 * the origin. It uses the tmpP0 and tmpP1 scratch and returns an origin-relative point,
	 * allocated when result is null.
	 */
	private static Vector3Df lineCircleIntersect(
			Vector3Df dir0,
			float off0,
			Vector3Df dir1,
			float off1,
			Vector3Df result)
	{
		if (result == null)
			result = new Vector3Df();

		dir0.mul(off0, tmpP1);
		tmpP1.add(dir1, tmpP0);
		StreetGeometryUtilities.lineCircle2D(
				tmpP0.c[0], tmpP0.c[2], tmpP1.c[0], tmpP1.c[2],
				0.0f, 0.0f, off1, tmpParams);
		LinearInterpolation.interpolate(tmpP0, tmpP1, tmpParams.points[1], result);
		return result;
	}

	/**
	 * Returns the narrower of the two sidewalks meeting in the gap after index, skipping
	 * zero-width neighbours in both directions; the counters end the walks after a bounded number
	 * of steps when every connector is zero width.
	 */
	private static float getSidewalkRadius(int index, TransitionGenerator.ConnectorContext[] contexts)
	{
		int num = contexts.length;
		int left = index, right = (index + 1) % num;
		int cntLeft = num;
		while (contexts[left].isZeroWidth() && cntLeft-- >= 0)
			left = (left - 1 + num) % num;
		int cntRight = num;
		while (contexts[right].isZeroWidth() && cntRight-- >= 0)
			right = (right + 1) % num;
		return Math.min(contexts[left].sww0, contexts[right].sww1);
	}

	@Override
	public Connection getConnection(
			int index,
			ConnectionType type,
			float len)
	{
		// STREET maps to points (2,1), SIDEWALK_RIGHT to (1,0), anything else to (3,2).
		int connectionIdx0 = (type == ConnectionType.STREET ? 2 : type == ConnectionType.SIDEWALK_RIGHT ? 1 : 3);
		int connectionIdx1 = connectionIdx0 - 1;
		Vector3Df dir = new Vector3Df(curveHandles[index]);
		// rotate dir90
		dir.set(-dir.c[2], 0.0f, dir.c[0]);
		// The handle is rotated a quarter turn in the x/z plane and scaled to the street offset;
		// e.g. handle (3,0,4) with offset 2 becomes (−1.6,0,1.2), and a zero offset gives a zero
		// vector.
		dir.mulEq(offsets[index] / dir.length());

		return new Connection(connectionPoints[4 * index + connectionIdx0], connectionPoints[4 * index + connectionIdx1]
				, dir, TransitionUtilities.DEFAULT_ROUNDABOUT_CONN_ATTR);
	}

	@Override
	public Vector3Df getCurveHandle(int index)
	{
		return curveHandles[index];
	}

	@Override
	public Vector3Df getOffsetCenter()
	{
		return position;
	}

	@Override
	public void create(
			float tesselationEpsilon,
			Result result)
	{
		// Both circles use the same angle list and step, so their vertex counts and per-angle
		// index tables match, which the assert checks.
		float maxAngle = ArcUtilities.compMaxAngle(tesselationEpsilon, radiusOuter);

		int sIdx0 =
				ArcUtilities.arc(position, radiusInner, angles, angles.length, 0, maxAngle, true, tmpInnerCircle,
						tmpInnerIndices);
		int sIdx1 =
				ArcUtilities.arc(position, radiusOuter, angles, angles.length, 0, maxAngle, true, tmpOuterCircle,
						tmpOuterIndices);
		assert sIdx0 == sIdx1;
		int num = sIdx0;
		// rim of island
		result.add(TessellationUtilities.createGeometry(tmpInnerCircle, 0, num), TransitionUtilities.DEFAULT_ROUNDABOUT_ISLAND_START_RULE);

		// One extra slot repeats the first vertex to close the ring.
		num = sIdx0 + 1;
		// A ring narrower than EPS still adds a null entry, so the result keeps its slot and start
		// rule.
		if ((radiusOuter - radiusInner) > EPS)
		{
			// Texture lane count across the ring; e.g. width 7 with lane width 3.5 gives 2.
			float ratio = Math.round((radiusOuter - radiusInner) / laneWidth);
			tmpInnerCircle[num - 1].set(tmpInnerCircle[0]);
			tmpOuterCircle[num - 1].set(tmpOuterCircle[0]);
			// closed ring between island and outer circle
			result.add(TwoEdgeGeometry.generate(
					tmpOuterCircle, num,
					tmpInnerCircle, num,
					true,
					new QuadTR2(false, false),
					new MultiUVRoutine(MultiUVRoutine.TextureRoutineMethod.STREET_01, true, ratio)).getGeometry(),
					TransitionUtilities.DEFAULT_ROUNDABOUT_START_RULE);
		} else
			result.add(null, TransitionUtilities.DEFAULT_ROUNDABOUT_START_RULE);

		int[] sidewalk = new int[3];
		// Connectors must run in increasing order: each entry reuses tmpCubic1 from the previous
		// iteration, the curve that ends at this street's right side.
		for (int i = 0; i < curveHandles.length; ++i)
		{
			int[] outerNum = new int[1];
			int[] innerNum = new int[1];
			buildSidewalkCurves(result, maxAngle, sIdx0, sidewalk, i, outerNum, innerNum);
			// build sidewalk
			if (sww[i] > 0.1f)
			{
				// Only gaps wider than 0.1 get a sidewalk mesh, but the curves are still built so
				// the entries can be generated.
				GeomCompressor geom = TwoEdgeGeometry.generate(tmpInner, innerNum[0], tmpOuter, outerNum[0], RoundaboutSidewalkTR.instanceZero);
				geom.createStitchedUVs(0);
				result.add(geom.getGeometry(), TransitionUtilities.DEFAULT_SIDEWALK_START_RULE, TransitionUtilities.getSidewalkAttribs(streetDirection[i]));
			}
		}

		// Entry 0 is built last, because its right-side curve is the last connector's second
		// curve, still in tmpCubic1, and its left curve was saved in tmpCubic3.
		if (connectionPoints[1].distance(connectionPoints[2]) > EPS)
			buildEntry(0, tmpCubic3, sidewalk[2], tmpCubic1, sidewalk[1], result, tmpInnerCircle, tmpInner);
	}

	/**
	 * Builds the two fillet curves bordering the gap after connector i and the outline of that
	 * gap's sidewalk. cubicNum holds the counts for tmpCubic0, tmpCubic1 and tmpCubic3, outerNum
	 * the count of tmpOuter and innerNum the count of tmpInner; with a non-null result it also
	 * emits entry i.
	 */
	public void buildSidewalkCurves(
			Result result,
			float maxAngle,
			int definedNum,
			int[] cubicNum,
			int i,
			int[] outerNum,
			int[] innerNum)
	{
		// Collects outer-circle vertices from the left fillet end back to the left street edge,
		// then the left street point.
		cubicNum[0] = 0;
		// get sidewalk on inside of roundabout
		for (int ii = tmpOuterIndices[6 * i + 3], j = tmpOuterIndices[6 * i + 4]; j >= ii; --j)
		{
			tmpOuter[cubicNum[0]++] = tmpOuterCircle[j];
		}
		// The pre-setback point is preferred when present.
		if (supporters[2 * i + 1] != null)
			tmpOuter[cubicNum[0]++] = supporters[2 * i + 1];
		else
			tmpOuter[cubicNum[0]++] = connectionPoints[4 * i + 2];

		// The street end leaves against the handle direction, and the circle end follows the
		// circle tangent.
		tmpTangent0.set(curveHandles[i]);
		tmpTangent0.negate(tmpTangent0);
		tmpTangent0.c[1] = 0.0f;
		tmpOuter[0].sub(position, tmpTangent1);
		tmpTangent1.set(-tmpTangent1.c[2], 0.0f, tmpTangent1.c[0]);
		// depending on the size of the triangle we re-shape our tangents
		final float factor = 0.25f;
		// Tangent length is a quarter of the chord, at least 0.1; e.g. chord 8 gives 2.
		tmpTangent0.mulEq(Math.max(0.1f, factor * tmpOuter[cubicNum[0] - 1].distance(tmpOuter[0])) / tmpTangent0.length());
		tmpTangent1.mulEq(tmpTangent0.length() / tmpTangent1.length());

		// The cubic is sampled with as many points as were collected.
		TransitionUtilities.cubic(
				tmpOuter[cubicNum[0] - 1], tmpTangent0,
				tmpOuter[0], tmpTangent1,
				cubicNum[0], tmpCubic0);
		// Without a fillet radius the curve collapses to its first sample.
		if (radiusArc <= EPS)
			cubicNum[0] = 1;

		if (i == 0)
		{
			// Copied because tmpCubic0 is overwritten by later connectors while entry 0 still
			// needs it.
			for (int j = 0; j < cubicNum[0]; ++j)
				tmpCubic3[j].set(tmpCubic0[j]);
			cubicNum[2] = cubicNum[0];
		} else if (result != null)
		{
			// A collapsed street mouth gets no entry.
			if (connectionPoints[4 * i + 1].distance(connectionPoints[4 * i + 2]) > EPS)
				buildEntry(i, tmpCubic0, cubicNum[0], tmpCubic1, cubicNum[1], result, tmpInnerCircle, tmpInner);
		}

		// second part
		int nxt = (i + 1) % curveHandles.length;
		// The second curve runs from the next street's right fillet end to its right street point,
		// with the circle tangent turned the opposite way.
		cubicNum[1] = 0;

		if (supporters[2 * nxt] != null)
			tmpOuter[cubicNum[1]++] = supporters[2 * nxt];
		else
			tmpOuter[cubicNum[1]++] = connectionPoints[4 * nxt + 1];
		for (int ii = tmpOuterIndices[6 * nxt + 1], j = tmpOuterIndices[6 * nxt + 2]; j >= ii; --j)
		{
			tmpOuter[cubicNum[1]++] = tmpOuterCircle[j];
		}

		tmpOuter[cubicNum[1] - 1].sub(position, tmpTangent0);
		tmpTangent0.set(tmpTangent0.c[2], 0.0f, -tmpTangent0.c[0]);
		tmpTangent1.set(curveHandles[nxt]);
		tmpTangent1.negate(tmpTangent1);
		tmpTangent1.c[1] = 0.0f;
		tmpTangent0.mulEq(Math.max(0.1f, factor * tmpOuter[cubicNum[1] - 1].distance(tmpOuter[0])) / tmpTangent0.length());
		tmpTangent1.mulEq(tmpTangent0.length() / tmpTangent1.length());
		TransitionUtilities.cubic(
				tmpOuter[cubicNum[1] - 1], tmpTangent0,
				tmpOuter[0], tmpTangent1,
				cubicNum[1], tmpCubic1);

		if (radiusArc <= EPS)
			cubicNum[1] = 1;

		// tmpOuter is reused for the sidewalk's outer edge once both cubics have been sampled.
		outerNum[0] = compSidewalkCircle(i, maxAngle, tmpOuter);
		// build circle part
		innerNum[0] = 0;
		// The inner edge runs from the next street's right side back around the ring to this
		// street's left side.
		if (supporters[2 * nxt] != null)
			tmpInner[innerNum[0]++] = connectionPoints[4 * nxt + 1];
		// The first sample of each cubic coincides with a circle vertex added elsewhere, so it is
		// skipped.
		for (int j = 0; j < cubicNum[1] - 1; ++j)
			tmpInner[innerNum[0]++] = tmpCubic1[cubicNum[1] - 1 - j];
		if (!tmpOuterCircle[tmpOuterIndices[6 * nxt + 0]].equals(tmpOuterCircle[tmpOuterIndices[6 * nxt + 1]]))
			tmpInner[innerNum[0]++] = tmpOuterCircle[tmpOuterIndices[6 * nxt + 1]];

		// Walks the ring backwards with wrap-around, excluding both ends; e.g. with 40 vertices,
		// start index 2 and stop index 35 it visits 1, 0, 39, 38, 37, 36.
		for (int k = tmpOuterIndices[6 * i + 4], j = (tmpOuterIndices[6 * nxt + 1] + definedNum - 1) % definedNum;
				j != k; j = (j + definedNum - 1) % definedNum)
		{
			tmpInner[innerNum[0]++] = tmpOuterCircle[j];
		}

		// Each fillet end is added only when it differs from the corner vertex, which avoids
		// duplicates.
		if (!tmpOuterCircle[tmpOuterIndices[6 * i + 5]].equals(tmpOuterCircle[tmpOuterIndices[6 * i + 4]]))
			tmpInner[innerNum[0]++] = tmpOuterCircle[tmpOuterIndices[6 * i + 4]];

		for (int j = 1; j < cubicNum[0]; ++j)
			tmpInner[innerNum[0]++] = tmpCubic0[cubicNum[0] - 1 - j];

		if (supporters[2 * i + 1] != null)
			tmpInner[innerNum[0]++] = connectionPoints[4 * i + 2];
	}

	/**
	 * Generates the entry surface for connector index. The inner buffer must hold allocated
	 * vectors because it is filled with set(); the outer buffer only receives references. Both are
	 * scratch that create() no longer needs at this point.
	 */
	private void buildEntry(
			int index,
			Vector3Df[] in0,
			int num0,
			Vector3Df[] in1,
			int num1,
			Result result,
			Vector3Df[] tmpInnerBuff,
			Vector3Df[] tmpOuterBuff)
	{
		// first edge: both cubic curves joined by the two connection points
		int k = 0;
		// Right fillet outward, across the mouth, then the left fillet back to the circle.
		for (int j = 0; j < num1; ++j)
			tmpInnerBuff[k++].set(in1[j]);
		tmpInnerBuff[k++].set(connectionPoints[4 * index + 1]);
		tmpInnerBuff[k++].set(connectionPoints[4 * index + 2]);
		for (int j = 0; j < num0; ++j)
			tmpInnerBuff[k++].set(in0[j]);

		// second edge: the outer circle points of this entry in reverse order
		int ii = tmpOuterIndices[6 * index + 1], j = tmpOuterIndices[6 * index + 4];
		// Ring vertices from the left fillet end back to the right fillet end, j − ii + 1 in
		// total.
		for (int jj = j, i0 = 0; jj >= ii; --jj)
			tmpOuterBuff[i0++] = tmpOuterCircle[jj];

		ConnectorParams.EntryParams params = result.transitionEntries[index];
		JunctionEntryUV1Routine uv1Calc, uv1CalcInv;
		TwoEdgeGeometry.generate(params.getGeom(),
				tmpInnerBuff, k,
				tmpOuterBuff, j - ii + 1,
				false,
				new DirectionTR(connectionPoints[4 * index + 1], connectionPoints[4 * index + 2]),
				new TwoPointUVRoutine(connectionPoints[4 * index + 2], connectionPoints[4 * index + 1], numLanes[index]),
				uv1Calc = new JunctionEntryUV1Routine(connectionPoints[4 * index + 2],
						connectionPoints[4 * index + 1],
						streetDirection[index]),
				uv1CalcInv = new JunctionEntryUV1Routine(connectionPoints[4 * index + 2],
						connectionPoints[4 * index + 1],
						!streetDirection[index]));
		// Either branch of each ternary picks the routine built with a true direction flag, so the
		// metadata is the same whichever way the street runs.
		params.setEntryMetadata(streetDirection[index] ? uv1Calc.getAbsULength() : uv1CalcInv.getAbsULength(),
				streetDirection[index] ? uv1Calc.getV0Depth() : uv1CalcInv.getV0Depth(),
				streetDirection[index] ? uv1Calc.getV1Depth() : uv1CalcInv.getV1Depth(), false);
	}

	@Override
	public float getEntryLength(int index)
	{
		return 1.0f;
	}

	boolean isStreetValid(int index)
	{
		// A street is invalid only when its right corner lies within EPS of all three other
		// connection points; NaN distances also count as invalid.
		if (!(connectionPoints[4 * index].distance(connectionPoints[4 * index + 1]) >= EPS ||
				connectionPoints[4 * index].distance(connectionPoints[4 * index + 2]) >= EPS ||
				connectionPoints[4 * index].distance(connectionPoints[4 * index + 3]) >= EPS))
			return false;
		return true;
	}

	/**
	 * Outlines the sidewalk of the gap after connector i: an optional ramp from the street, an arc
	 * at the left corner's radius, and an optional ramp into the next street. It returns the point
	 * count and leaves references to shared scratch in sidewalkRet.
	 */
	private int compSidewalkCircle(
			int i,
			float maxAngle,
			Vector3Df[] sidewalkRet)
	{
		float sRadius = cornerPoints[2 * i + 1].distance(position);
		int nxt = (i + 1) % curveHandles.length;
		cornerPoints[2 * i + 1].sub(position, tmpDir);
		float alpha0 = ArcUtilities.angle(tmpDir);
		cornerPoints[(2 * nxt) % cornerPoints.length].sub(position, tmpDir);
		float alpha1 = ArcUtilities.angle(tmpDir);
		// A ramp is needed on a side where the fillet end lies beyond the corner angle.
		boolean curve0 = ArcUtilities.angleLarger(angles[6 * i + 4], alpha0, 0.0f);
		boolean curve1 = ArcUtilities.angleLarger(alpha1, angles[6 * nxt + 1], 0.0f);
		boolean drawArc = true;
		tmpAngles[0] = curve0 ? angles[6 * i + 4] : alpha0;
		tmpAngles[1] = curve1 ? angles[6 * nxt + 1] : alpha1;
		// If the chosen span is out of order, the arc is replaced by a straight run between the
		// two corners.
		if (overlaps(alpha0, tmpAngles[0], tmpAngles[1], alpha1, 0.0, false))
		{
			tmpAngles[0] = alpha0;
			tmpAngles[1] = alpha1;
			drawArc = false;
		}

		int num = ArcUtilities
				.arc(position, sRadius, tmpAngles, 2, 0, maxAngle, false, tmpSidewalkCircle, tmpSidewalkIndices);

		int len = 0;
		if (curve0)
		{
			calcRampVertsTangents(i, true, tmpSidewalkCircle[0], tmpRamp);
			// Ramp sample count grows with the angle it covers, at least 2; e.g. a 0.3 rad span
			// with a 0.1 step gives 6.
			int cubicNum = TransitionUtilities.cubic(tmpRamp[0], tmpRamp[1], tmpRamp[2], tmpRamp[3],
					Math.max(2.0f, 2.0f * ArcUtilities.compDelta(angles[6 * i + 4], alpha0) / maxAngle),
					tmpSidewalkRampIn);
			// Points within a squared distance of 1e-5 of the previous one are dropped.
			for (int j = 0; j < cubicNum; ++j)
				if (len == 0 || sidewalkRet[len - 1].distanceSquared(tmpSidewalkRampIn[j]) > 1e-5f)
					sidewalkRet[len++] = tmpSidewalkRampIn[j];
		} else
		{
			sidewalkRet[len++] = connectionPoints[4 * i + 3];
			if (cornerPoints[2 * i + 1].distanceSquared(sidewalkRet[len - 1]) > 1e-5f)
				sidewalkRet[len++] = cornerPoints[2 * i + 1];
		}
		if (drawArc)
		{
			// Index 0 is already covered by the ramp end or the corner.
			for (int j = 1; j < num; ++j)
				sidewalkRet[len++] = tmpSidewalkCircle[j];
		}
		if (curve1)
		{
			calcRampVertsTangents(i, false, sidewalkRet[len - 1], tmpRamp);
			int cubicNum = TransitionUtilities.cubic(tmpRamp[0], tmpRamp[1], tmpRamp[2], tmpRamp[3],
					Math.max(2.0f, 2.0f * ArcUtilities.compDelta(alpha1, angles[6 * nxt + 1]) / maxAngle),
					tmpSidewalkRampOut);
			// The ramp ends on the last emitted point, so it is appended in reverse without its
			// final sample.
			for (int j = cubicNum - 2; j >= 0; --j)
				if (sidewalkRet[len - 1].distanceSquared(tmpSidewalkRampOut[j]) > 1e-5f)
					sidewalkRet[len++] = tmpSidewalkRampOut[j];
		} else
		{
			if (sidewalkRet[len - 1].distanceSquared(cornerPoints[2 * nxt]) > 1e-5f)
				sidewalkRet[len++] = cornerPoints[2 * nxt];
			if (connectionPoints[4 * nxt].distanceSquared(cornerPoints[2 * nxt]) > 1e-5f)
				sidewalkRet[len++] = connectionPoints[4 * nxt];
		}
		return len;
	}

	/**
	 * Fills the four cubic control values for a sidewalk ramp between a street's connection point
	 * and an arc point; the right flag picks this connector's left side, otherwise the next
	 * connector's right side.
	 */
	private void calcRampVertsTangents(
			int i,
			boolean right,
			Vector3Df cornerP,
			Vector3Df[] ramp)
	{
		final int nxt = (i + 1) % curveHandles.length;
		// 0,1 -- corner point and tangent of curve
		ramp[0] = connectionPoints[right ? 4 * i + 3 : 4 * nxt];
		ramp[1] = cornerPoints[right ? 2 * i + 1 : 2 * nxt];
		// sub creates a new vector, so the corner point itself is not changed; the start tangent
		// is 30% of the way toward the corner.
		ramp[1] = ramp[1].sub(ramp[0]);
		ramp[1].mulEq(0.3f);
		// 2,3 -- point on arc and tangent
		ramp[2] = cornerP;
		// Circle tangent at the arc point, a quarter-turn rotation of its radius.
		ramp[3] = ramp[2].sub(position);
		ramp[3].set(ramp[3].c[2], 0.0f, -ramp[3].c[0]);

		StreetGeometryUtilities
				.lineLine2D(ramp[0].c, ramp[0].add(ramp[1], null).c, ramp[2].c, ramp[2].add(ramp[3], null).c,
						2, lineLine2D);
		tmpP.set(lineLine2D.point[0], ramp[2].c[1], lineLine2D.point[1]);
		// Squared threshold, so the intersection must lie at least 0.1 from the arc point.
		final double eps2 = 0.01;
		// keep the arc tangent if the lines meet behind the arc point or too close to it
		if (lineLine2D.ub < 0.0f || ramp[2].distanceSquared(tmpP) < eps2)
		{
			// The right-side ramp runs the other way around the circle, so its tangent is flipped.
			if (right)
				ramp[3].negate(ramp[3]);
		} else
		{
			// Otherwise the end tangent points from the arc point toward where the two lines
			// cross, kept horizontal.
			ramp[3].set(tmpP);
			tmpP.sub(ramp[2], ramp[3]);
			ramp[3].c[1] = 0.0f;
		}
		// Both tangents end up the same length.
		ramp[3].mulEq(ramp[1].length() / ramp[3].length());
	}

	@Override
	public int getContour(
			int i,
			float precision,
			FloatList polygon)
	{
		// The contour of street i borders the gap after the previous connector.
		final int iN = (i + curveHandles.length - 1) % curveHandles.length;
		// Without a sidewalk, the polygon follows the ring edge between the two streets,
		// recomputed at the requested precision.
		if (sww[iN] < 0.1)
		{
			float angle = ArcUtilities.compMaxAngle(precision, radiusOuter);
			int sIdx0 = ArcUtilities.arc(position, radiusInner, angles, angles.length, 0, angle, true,
					tmpInnerCircle,
					tmpInnerIndices);
			int sIdx1 = ArcUtilities.arc(position, radiusOuter, angles, angles.length, 0, angle, true,
					tmpOuterCircle,
					tmpOuterIndices);
			assert sIdx0 == sIdx1;
			int[] sidewalk = new int[3];
			int[] outerNum = new int[1];
			int[] innerNum = new int[1];
			// A null result skips entry generation and only fills tmpInner.
			buildSidewalkCurves(null, angle, sIdx0, sidewalk, iN, outerNum, innerNum);

			int num = 0;
			// Squared distance above 0.1 means the corner is far enough from the street point to
			// add its own vertex.
			if (connectionPoints[i * 4].distanceSquared(connectionPoints[i * 4 + 1]) > 0.1)
			{
				polygon.addAll(connectionPoints[i * 4].c);
				++num;
			}

			for (int j = 0; j < innerNum[0]; ++j)
			{
				polygon.addAll(tmpInner[j].c);
				++num;
			}
			if (connectionPoints[iN * 4 + 3].distanceSquared(connectionPoints[iN * 4 + 2]) > 0.1)
			{
				polygon.addAll(connectionPoints[iN * 4 + 3].c);
				++num;
			}
			return num;
		} else
		{
			float maxAngle = ArcUtilities.compMaxAngle(precision, radiusOuter);
			int num = compSidewalkCircle(iN, maxAngle, tmpOuter);
			// The sidewalk outline is emitted in reverse to match the direction of the other
			// branch.
			for (int j = num - 1; j >= 0; --j)
				polygon.addAll(tmpOuter[j].c);
			return num;
		}
	}

	/**
	 * Returns true when a0, a1 and a2, measured counter-clockwise from delta, are not in order
	 * within one turn. With exactly360 the spans must also stay just under a full turn; every call
	 * here passes t = 0.
	 */
	private static boolean overlaps(
			float delta,
			float a0,
			float a1,
			float a2,
			double t,
			boolean exactly360)
	{
		// inside
		double v0 = ArcUtilities.setTo0To2Pi(a0 - (double) delta + t);
		double v1 = ArcUtilities.setTo0To2Pi(a1 - (double) delta + 2 * t);
		double v2 = ArcUtilities.setTo0To2Pi(a2 - (double) delta + 3 * t);

		double len0 = v1 - v0;
		double len1 = v2 - v1;
		double max = exactly360 ? 6.2517695f : Float.MAX_VALUE;
		return !(v0 >= 0.0 && len0 >= 0.0 && len0 < max && len1 >= 0.0 && len1 < max && v2 < max);
	}

	/**
	 * Keeps a[idx+1] between its neighbours going counter-clockwise from a[idx]; if it is not, it
	 * snaps to the neighbour it is angularly closer to.
	 */
	private void ensureMonotoneTriple(float[] a, int idx)
	{
		float d0 = 0;
		float d1 = ArcUtilities.setTo0To2Pi(angles[idx + 1] - a[idx]);
		float d2 = ArcUtilities.setTo0To2Pi(angles[idx + 2] - a[idx]);
		if (!(d0 <= d1 && d1 <= d2))
		{
			if (ArcUtilities.absAngleDelta(d1, d0) < ArcUtilities.absAngleDelta(d2, d1))
				angles[idx + 1] = angles[idx];
			else
				angles[idx + 1] = angles[idx + 2];
		}
	}
}
