/*
 * Static geometry helpers for street transitions, working in the x/z plane with y carried along.
 * They offset lines sideways along their 2D normal and intersect them, push points forward along a
 * direction until they line up, and turn a start point, handle, end point and handle into a
 * Cubic3D. Curves are sampled into point arrays whose size comes from a precision value, and
 * helpers split lanes and compute tolerances. Most methods write into private static scratch
 * vectors (tmpN0, tmpP0–tmpP3, tmpIsect, tmpCubic, tmpT0/tmpT1, tmpD, delta, tmpMul), so any value
 * left in one is overwritten by the next call that uses it. The class also defines rule names and
 * attribute keys.
 */
package com.talmetra.geometry.streets.transitions;

import static java.lang.Math.abs;
import static java.lang.Math.acos;
import static java.lang.Math.cos;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.pow;
import static java.lang.Math.round;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.tan;
import static org.corebounce.math.LinearInterpolation.interpolate;
import static org.corebounce.math.MathUtilities.clamp;

import com.talmetra.geometry.streets.Connector.StreetCubic;
import com.talmetra.geometry.streets.TransitionGenerator.ConnectorContext;
import com.talmetra.geometry.streets.TransitionGenerator.TransitionContext;

import java.util.IdentityHashMap;
import java.util.Map;

import org.corebounce.collections.FloatList;
import org.corebounce.math.Cubic3D;
import org.corebounce.math.StreetGeometryUtilities;
import org.corebounce.math.StreetGeometryUtilities.LineLine2DResult;
import org.corebounce.math.StreetGeometryUtilities.LineLine2DResult.Type;
import org.corebounce.math.Vector3Df;

public class TransitionUtilities {

	/**
	 * Attribute paths under /ce/crossing; they are only declared here and no method of this class
	 * reads them.
	 */
	public static final String AS_TYPE = "/ce/crossing/type";
	public static final String AF_RA_RADIUS_INNER = "/ce/crossing/innerRadius";
	public static final String AF_RA_STREET_WIDTH = "/ce/crossing/streetWidth";

	public static final String DEFAULT_STREET_START_RULE = "Street";
	public static final String DEFAULT_CROSSING_START_RULE = "Crossing";
	public static final String DEFAULT_SIDEWALK_START_RULE = "Sidewalk";
	public static final String DEFAULT_JUNCTION_START_RULE = "Junction";
	public static final String DEFAULT_JUNCTION_ENTRY_START_RULE = "JunctionEntry";
	public static final String DEFAULT_CROSSING_ENTRY_START_RULE = "CrossingEntry";
	public static final String DEFAULT_CORNER_START_RULE = "LotCorner";

	@Deprecated
	public static final String DEFAULT_ISLAND_START_RULE = "Island";

	public static final String DEFAULT_FREEWAY_START_RULE = "Freeway";
	public static final String DEFAULT_FREEWAY_ENTRY_START_RULE = "FreewayEntry";
	public static final String DEFAULT_ROUNDABOUT_START_RULE = "Roundabout";
	public static final String DEFAULT_ROUNDABOUT_ENTRY_START_RULE = "RoundaboutEntry";
	public static final String DEFAULT_ROUNDABOUT_ISLAND_START_RULE = "RoundaboutIsland";

	public static final String DEFAULT_JOINT_START_RULE = "Joint";

	/**
	 * Lists twelve of the start rule names; DEFAULT_CROSSING_ENTRY_START_RULE and
	 * DEFAULT_JOINT_START_RULE are not in it.
	 */
	public static final String[] DEFAULT_START_RULES = new String[] {
		DEFAULT_STREET_START_RULE,
		DEFAULT_CROSSING_START_RULE,
		DEFAULT_SIDEWALK_START_RULE,
		DEFAULT_JUNCTION_START_RULE,
		DEFAULT_JUNCTION_ENTRY_START_RULE,
		DEFAULT_CORNER_START_RULE,
		DEFAULT_ISLAND_START_RULE,
		DEFAULT_FREEWAY_START_RULE,
		DEFAULT_FREEWAY_ENTRY_START_RULE,
		DEFAULT_ROUNDABOUT_START_RULE,
		DEFAULT_ROUNDABOUT_ENTRY_START_RULE,
		DEFAULT_ROUNDABOUT_ISLAND_START_RULE,
	};

	public static final String DEFAULT_STREET_CONN_ATTR = "STREET";
	public static final String DEFAULT_JUNCTION_CONN_ATTR = "JUNCTION";
	public static final String DEFAULT_JUNCTION_ENTRY_CONN_ATTR = "JUNCTION_ENTRY";
	public static final String DEFAULT_CROSSING_ENTRY_CONN_ATTR = "CROSSING";
	public static final String DEFAULT_DEAD_END_CONN_ATTR = "DEAD_END";
	public static final String DEFAULT_ROUNDABOUT_CONN_ATTR = "ROUNDABOUT";
	public static final String DEFAULT_FREEWAY_CONN_ATTR = "FREEWAY";
	public static final String DEFAULT_FREEWAY_ENTRY_CONN_ATTR = "FREEWAY_ENTRY";

	public static final String CONNECTION_START_KEY = "connectionStart";
	public static final String CONNECTION_END_KEY = "connectionEnd";
	public static final String CONNECTION_VALENCY = "valency";
	public static final String SIDEWALK_SIDE_KEY = "sidewalkSide";
	public static final String SIDEWALK_SIDE_LEFT = "Left";
	public static final String SIDEWALK_SIDE_RIGHT = "Right";
	/**
	 * IdentityHashMap compares keys by reference, so a lookup only finds the entry with the same
	 * String instance, such as SIDEWALK_SIDE_KEY or an equal interned literal.
	 */
	public static final Map<String, Object> SIDEWALK_LEFT_ATTRIBS = new IdentityHashMap<String, Object>();
	public static final Map<String, Object> SIDEWALK_RIGHT_ATTRIBS = new IdentityHashMap<String, Object>();
	static {
		SIDEWALK_LEFT_ATTRIBS.put(SIDEWALK_SIDE_KEY, SIDEWALK_SIDE_LEFT);
		SIDEWALK_RIGHT_ATTRIBS.put(SIDEWALK_SIDE_KEY, SIDEWALK_SIDE_RIGHT);
	}

	public static final String[] GENERATED_ATTRIBS = new String[] {
		CONNECTION_START_KEY, CONNECTION_END_KEY, CONNECTION_VALENCY,
		SIDEWALK_SIDE_KEY,
	};

	/**
	 * Returns one of the two shared static maps itself, so a change made through the result is
	 * seen by every later caller.
	 */
	public static Map<String, Object> getSidewalkAttribs(boolean left) {
		return left ? SIDEWALK_LEFT_ATTRIBS : SIDEWALK_RIGHT_ATTRIBS;
	}

	/**
	 * Scratch vectors shared by intersect2d and curveCornerDistance; a result must be copied out
	 * before another call reuses them.
	 */
	private static final Vector3Df tmpN0 = new Vector3Df();
	private static final Vector3Df tmpN1 = new Vector3Df();
	private static final Vector3Df tmpP0 = new Vector3Df();
	private static final Vector3Df tmpP1 = new Vector3Df();
	private static final Vector3Df tmpP2 = new Vector3Df();
	private static final Vector3Df tmpP3 = new Vector3Df();
	protected static final LineLine2DResult tmpIsect = new LineLine2DResult();

	/**
	 * Intersect two lines starting at the same point.
	 * 
	 * @param point point on both lines.
	 * @param dir direction of the first line.
	 * @param otherDir direction of the second line.
	 * @param offset offset of the first line towards positive normal.
	 * @param otherOffset offset of the second line towards negative normal.
	 * @return the result or a newly allocated vector containing it.
	 */
	public static Vector3Df intersect2d(Vector3Df point, Vector3Df dir, Vector3Df otherDir,
			float offset, float otherOffset, Vector3Df result) {
		// Both lines pass through the same point and differ only in direction and offset.
		return intersect2d(point, point, dir, otherDir, offset, otherOffset, result);
	}

	/**
	 * Intersect two lines.
	 * 
	 * @param point0 point on the first line.
	 * @param point1 point on the second line.
	 * @param dir direction of the first line.
	 * @param otherDir direction of the second line.
	 * @param offset offset of the first line towards positive normal.
	 * @param otherOffset offset of the second line towards negative normal.
	 * @return the result or a newly allocated vector containing it.
	 */
	public static Vector3Df intersect2d(Vector3Df point0, Vector3Df point1, Vector3Df dir, Vector3Df otherDir,
			float offset, float otherOffset, Vector3Df result) {
		if (result == null) {
			result = new Vector3Df();
		}

		// tmpN0 is dir's normal scaled to offset; tmpN1 is later subtracted, so otherOffset shifts
		// the second line to the negative side of its own normal.
		normalAndScale(dir, offset, tmpN0);
		normalAndScale(otherDir, otherOffset, tmpN1);

		// Each line is given by two points: the shifted origin and that origin plus its direction.
		point0.add(tmpN0, tmpP0);
		point1.sub(tmpN1, tmpP2);

		tmpP0.add(dir, tmpP1);
		tmpP2.add(otherDir, tmpP3);

		// The 2D result is written back into x (c[0]) and z (c[2]); only INTERSECTING and
		// NOT_INTERSECTING results take this point.
		StreetGeometryUtilities.lineLine2D(tmpP0.c, tmpP1.c, tmpP2.c, tmpP3.c, 2, tmpIsect);
		if (tmpIsect.type == Type.INTERSECTING || tmpIsect.type == Type.NOT_INTERSECTING) {
			result.c[0] = tmpIsect.point[0];
			result.c[2] = tmpIsect.point[1];
		} else {
			// fall back
			result.c[0] = (point0.c[0] + point1.c[0]) * 0.5f;
			result.c[2] = (point0.c[2] + point1.c[2]) * 0.5f;

			tmpP3.set(tmpN0);
			tmpP3.sub(tmpN1, tmpP3);
			tmpP3.mulEq(0.5f);

			result.add(tmpP3, result);
		}

		// Height is always the average of the two origins' y, in both branches, since the
		// intersection itself ignores y.
		result.c[1] = (point0.c[1] + point1.c[1]) * 0.5f;

		return result;
	}

	private static final Vector3Df tmpO0 = new Vector3Df();
	private static final Vector3Df tmpO1 = new Vector3Df();
	private static final Vector3Df tmpB = new Vector3Df();
	private static final Vector3Df tmpDiff = new Vector3Df();

	public static void intersectSameAngle(Vector3Df point0, Vector3Df point1, Vector3Df dir, Vector3Df otherDir,
			float offset, float otherOffset, Vector3Df[] out, int index, int otherIndex) {
		// Unit normals of dir and of the reversed otherDir are combined by bisect into tmpB; each
		// point then moves along that one shared vector by its own offset.
		normalAndScale(dir, 1, tmpO0);
		normalAndScale(otherDir, -1, tmpO1);

		tmpO0.bisect(tmpO1, tmpB);

		out[index] = mad(offset, tmpB, point0, out[index]);
		// When the offsets and points both agree within 1e-3, both slots get the very same
		// Vector3Df instance, so later changes to one slot show in the other.
		if (abs(offset - otherOffset) < 1e-3f && point0.distance(point1) < 1e-3f) {
			out[otherIndex] = out[index];
		} else {
			out[otherIndex] = mad(otherOffset, tmpB, point1, out[otherIndex]);
		}
	}

	public static void setBack(Vector3Df[] points, int index, int otherIndex, Vector3Df otherDir) {
		setBack(points, index, otherIndex, otherDir, false);
	}

	public static void setBack(Vector3Df[] points, int index, int otherIndex, Vector3Df otherDir, boolean fixed) {
		setBack(points, index, points, otherIndex, otherDir, fixed);
	}

	/**
	 * Move points[index] back so that the points align on given direction. The direction is assumed to be normalized.
	 * 
	 * @param points points that should be aligned.
	 * @param index index of the point to move.
	 * @param otherPoints set of points
	 * @param otherIndex other index.
	 * @param otherDir direction.
	 * @param fixed set to true to keep otherPoints where they are.
	 */
	public static void setBack(Vector3Df[] points, int index, Vector3Df[] otherPoints, int otherIndex, Vector3Df otherDir, boolean fixed) {
		// Projections of both points onto otherDir; backDelta is how far apart they lie along it.
		float distance = points[index].dot(otherDir);
		float otherDistance = otherPoints[otherIndex].dot(otherDir);
		float backDelta = abs(otherDistance - distance);

		// Skips set-backs under 1% of the gap between the points, e.g. delta 0.05 over a gap of 10
		// gives 0.005. For coincident points the ratio is NaN, the test fails and the zero delta
		// moves nothing.
		if (backDelta / points[index].distance(otherPoints[otherIndex]) < 0.01f) {
			return; // relative set back is too small
		}

		otherDir.mul(backDelta, tmpDiff);

		// Only the point lying behind along otherDir is moved forward; when that is the other
		// point and fixed is true, nothing changes.
		if (otherDistance > distance) {
			points[index] = points[index].add(tmpDiff);
			// Snapping copies the target exactly when the moved point lands within 1e-5 *
			// backDelta of it, removing float residue so the points become equal.
			snap(points[index], otherPoints[otherIndex], 1e-5f * backDelta);
		} else if (!fixed) {
			otherPoints[otherIndex] = otherPoints[otherIndex].add(tmpDiff);
			snap(otherPoints[otherIndex], points[index], 1e-5f * backDelta);
		}
	}

	public static void setBackRange(Vector3Df[] points, int from, int to, Vector3Df otherDir) {
		// -Float.MAX_VALUE as init lets the target come only from the points themselves.
		setBackRange(points, from, to, otherDir, -Float.MAX_VALUE);
	}

	public static void setBackRange(Vector3Df[] points, int from, int to, Vector3Df otherDir, float init) {
		// Two passes: find the largest projection onto otherDir (at least init), then move each
		// point forward by its shortfall. Example: projections 1 and 3 move the first point by 2;
		// with a normalized otherDir both then project to 3. An empty range (from >= to) changes
		// nothing.
		float maxDist = init;

		for (int i = from; i < to; ++i) {
			float dist = points[i].dot(otherDir);
			if (dist > maxDist) {
				maxDist = dist;
			}
		}

		for (int i = from; i < to; ++i) {
			float dist = points[i].dot(otherDir);

			mad(maxDist - dist, otherDir, points[i], points[i]);
		}
	}

	private static void snap(Vector3Df point, Vector3Df other, float snapDistance) {
		if (point.distance(other) < snapDistance) {
			point.set(other);
		}
	}

	public static void adaptHandlesAuto(Vector3Df point0, Vector3Df dir0, Vector3Df point1, Vector3Df dir1, Vector3Df handle0, Vector3Df handle1) {
		// Handles start as normalized copies of the directions and are then scaled to one common
		// length.
		dir0.legacyNormalized(handle0);
		dir1.legacyNormalized(handle1);

		// The angle passed is π minus the angle between the handles, so handles pointing in
		// opposite directions give 0, and compCurveHandleDistance then returns chord * W.
		float curveHandleDistance = compCurveHandleDistance(point0.distance(point1), (float) Math.PI - handle0.angle(handle1));

		handle0.mulEq(curveHandleDistance);
		handle1.mulEq(curveHandleDistance);
	}

	public static void adaptHandlesRelative(Vector3Df point0, Vector3Df dir0, Vector3Df point1, Vector3Df dir1,
			Vector3Df handle0, Vector3Df handle1) {
		// Handle length is the chord length times the given direction's own length, since dir0 and
		// dir1 are not normalized here.
		final float curveHandleDistance = point0.distance(point1);

		dir0.mul(curveHandleDistance, handle0);
		dir1.mul(curveHandleDistance, handle1);
	}

	public static Cubic3D cubic(Vector3Df p0, Vector3Df p1, Vector3Df p2, Vector3Df p3, Cubic3D curve) {
		// Reuses the given curve when there is one, so only a null argument allocates.
		if (curve == null) {
			curve = new Cubic3D(p0, p1, p2, p3);
		} else {
			curve.set(p0, p1, p2, p3);
		}
		return curve;
	}

	public static int cubic(Vector3Df p0, Vector3Df p1, Vector3Df p2, Vector3Df p3, float precision, Vector3Df[] out) {
		return cubic(p0, p1, p2, p3, compNumPoints(p0, p1, p2, p3, precision), out);
	}

	private static final Cubic3D tmpCubic = new Cubic3D();

	public static int cubic(Vector3Df p0, Vector3Df p1, Vector3Df p2, Vector3Df p3, int numPoints, Vector3Df[] out) {
		// Count is limited to 0..MAX_NUM_POINTS; the sampling below assumes out holds at least
		// that many slots.
		numPoints = clamp(0, MAX_NUM_POINTS, numPoints);

		tmpCubic.set(p0, p1, p2, p3);
		return cubic(tmpCubic, numPoints, out);
	}

	public static Vector3Df cubic(Vector3Df p0, Vector3Df p1, Vector3Df p2, Vector3Df p3, int numPoints, float t) {
		numPoints = clamp(0, MAX_NUM_POINTS, numPoints);

		tmpCubic.set(p0, p1, p2, p3);

		// Samples the curve on the same grid as the point-array cubic and linearly interpolates
		// between the two neighbouring samples, giving a point on that polyline. Example:
		// numPoints 5 gives ts 0.25; t 0.6 evaluates at 0.5 and 0.75 and blends with weight 0.4.
		float ts = 1 / (numPoints - 1.0f);

		Vector3Df sample0 = new Vector3Df();
		Vector3Df sample1 = new Vector3Df();
		float start = t - (t % ts);
		tmpCubic.eval(start, sample0);
		tmpCubic.eval(start + ts, sample1);

		return interpolate(sample0, sample1, (t % ts) / ts, null);
	}

	public static int cubicAdaptHandlesRelative(Vector3Df point0, Vector3Df dir0, Vector3Df point1, Vector3Df dir1, float precision, Vector3Df[] out) {
		// Handles go into the shared tmpT0/tmpT1, and the curve is built in the order start point,
		// start handle, end point, end handle.
		adaptHandlesRelative(point0, dir0, point1, dir1, tmpT0, tmpT1);
		return cubic(point0, tmpT0, point1, tmpT1, precision, out);
	}

	public static void cubicAdaptHandlesRelative(Vector3Df point0, Vector3Df dir0, Vector3Df point1, Vector3Df dir1, Cubic3D curve) {
		adaptHandlesRelative(point0, dir0, point1, dir1, tmpT0, tmpT1);
		cubic(point0, tmpT0, point1, tmpT1, curve);
	}

	public static int cubicAdaptHandlesAuto(Vector3Df point0, Vector3Df dir0, Vector3Df point1, Vector3Df dir1, float precision, Vector3Df[] out) {
		// Same as the relative variants but with handle lengths from adaptHandlesAuto.
		adaptHandlesAuto(point0, dir0, point1, dir1, tmpT0, tmpT1);
		return cubic(point0, tmpT0, point1, tmpT1, precision, out);
	}

	public static void cubicAdaptHandlesAuto(Vector3Df point0, Vector3Df dir0, Vector3Df point1, Vector3Df dir1, Cubic3D curve) {
		adaptHandlesAuto(point0, dir0, point1, dir1, tmpT0, tmpT1);
		cubic(point0, tmpT0, point1, tmpT1, curve);
	}

	public static int cubic(Cubic3D curve, int numPoints, Vector3Df[] out) {
		// Samples at t = ts * i, so the first sample is t 0 and the last t 1; numPoints 3 gives 0,
		// 0.5 and 1. Null slots are allocated and existing vectors are overwritten in place;
		// numPoints 0 writes nothing.
		final float ts = 1 / (numPoints - 1.0f);

		assert out != null && out.length >= numPoints;

		for (int i = 0; i < numPoints; ++i) {
			if (out[i] == null) {
				out[i] = new Vector3Df();
			}
			curve.eval(ts * i, out[i].c, 0);
		}

		return numPoints;
	}

	private static final Vector3Df tmpT0 = new Vector3Df();
	private static final Vector3Df tmpT1 = new Vector3Df();

	/**
	 * Public and not final, so changing it alters the clamp in every cubic call; W is the handle
	 * length as a fraction of the chord.
	 */
	public static int MAX_NUM_POINTS = 256;
	private static final float W = 0.333f;

	public static int compNumPoints(Vector3Df p0, Vector3Df p1, Vector3Df p2, Vector3Df p3, float precision) {
		// A precision of 2 or more is taken as the point count itself, rounded, e.g. 7.4 gives 7;
		// lower values are a quality setting in 0..1.
		if (precision >= 2) {
			return round(precision);
		}

		// a1 is the start handle's angle to the chord, a2 the end handle's angle to the reversed
		// chord; the larger one drives the count.
		p2.sub(p0, tmpD);

		final float a1 = p1.angle(tmpD);
		tmpD.negate(tmpD);
		final float a2 = p3.angle(tmpD);

		final float ut = precisionToDeviation(precision);

		final float len0 = p1.length();
		final float len1 = p3.length();
		// The total length L adds both handle lengths to the distance between the two handle tips
		// (p0+p1 and p2+p3).
		final float len2 = p0.add(p1).distance(p2.add(p3));

		final float a = max(a1, a2);

		float numPoints = (float) acos(1.0f - (ut * a / (len0 + len1 + len2)));
		// This reduces to a / acos(1 - ut*a/L). A straight curve has a = 0, which gives NaN; the
		// int cast turns that into 0, so the result is the minimum of 2. The upper bound is 120,
		// below MAX_NUM_POINTS.
		numPoints = (len0 + len1 + len2) / ((len0 + len1 + len2) / a * numPoints);

		return clamp(2, 120, (int) numPoints + 1);
	}

	public static float precisionToDeviation(float precision) {
		// Deviation is 10^(4.9828*(1-p) - 3.28383) + 0.01 with p clamped to 0..1. It falls from
		// about 50.01 at p 0 to about 0.0105 at p 1.
		return (float) (pow(10, 4.9828 * (1.0f - clamp(0f, 1f, precision)) - 3.28383) + 0.01f);
	}

	public static void main(String[] args) {
		// Prints the deviation for p = 0, 0.1, …, 1; the bound 1.001 keeps 1 in despite float
		// accumulation.
		for (float p = 0; p < 1.001; p += 0.1) {
			System.out.println(p + " " + precisionToDeviation(p));
		}
	}

	public static float compCurveHandleDistance(float distance, float angle) {
		// Below 1e-3 rad the formula divides by a near-zero sine, so the limit W * distance is
		// used directly.
		if (angle < 1e-3f) {
			return distance * W;
		}

		// cos(π/2 - angle/2) equals sin(angle/2). Example: distance 10, angle π/2 gives alpha
		// 0.5*0.333*10/0.7071 ≈ 2.355, times 1.571 ≈ 3.70; as the angle shrinks the result tends
		// to W*distance.
		float alpha = 0.5f * W * distance / (float) cos(Math.PI / 2 - 0.5f * angle);
		return alpha * angle;
	}

	public static boolean needArcSetBack(float width, float angle, float tolerance) {
		// Compares width/sin(angle/2) - width with the tolerance. Width 2 at angle π/2 gives about
		// 0.83, and a zero angle with positive width gives infinity, so true.
		if (width / sin(0.5f * angle) - width > tolerance) {
			return true;
		}

		return false;
	}

	public static float compArcSetBack(float width, float angle) {
		// Width 1 at angle π/2 gives 1; the value shrinks toward 0 as the angle nears π and grows
		// without bound as it nears 0.
		return width / (float) tan(0.5f * angle);
	}

	private static final Vector3Df tmpMul = new Vector3Df();

	public static Vector3Df normalAndScale(Vector3Df dir, float scale) {
		// Always allocates a new vector for the result.
		return normalAndScale(dir, scale, new Vector3Df());
	}

	public static Vector3Df normalAndScale(Vector3Df dir, float scale, Vector3Df result) {
		if (result == null) {
			result = new Vector3Df();
		}

		// Horizontal normal (z, 0, -x), e.g. (0,0,1) becomes (1,0,0). If dir has zero x and z, the
		// scale divides by 0 and the components become NaN.
		result.set(dir.c[2], 0, -dir.c[0]);
		result.mulEq(scale / result.length());

		return result;
	}

	public static Vector3Df normalAndScale3d(Vector3Df dir, float scale, Vector3Df result) {
		if (result == null) {
			result = new Vector3Df();
		}

		// Unlike normalAndScale, y is kept, so the result only lies in the x/z plane when dir has
		// no y.
		result.set(dir.c[2], dir.c[1], -dir.c[0]);
		result.normalize();
		result.mulEq(scale);

		return result;
	}

	/**
	 * Multiply and add
	 * 
	 * @param mul multiplier.
	 * @param mulI applied vector.
	 * @param add addition.
	 * @param out result vector.
	 * @return result.
	 */
	public static Vector3Df mad(float mul, Vector3Df mulI, Vector3Df add, Vector3Df out) {
		if (out == null) {
			out = new Vector3Df();
		}

		// Goes through the scratch tmpMul, so out = mul * mulI + add without changing mulI.
		mulI.mul(mul, tmpMul);
		tmpMul.add(add, out);
		return out;
	}

	public static float directedDistance(Vector3Df point, Vector3Df of, Vector3Df normal) {
		// Signed projection of (of - point) onto normal; it is a true distance only when normal
		// has unit length.
		of.sub(point, delta);
		return delta.dot(normal);
	}

	private static final Vector3Df tmpD = new Vector3Df();
	private static final Vector3Df delta = new Vector3Df();

	public static Vector3Df[] allocateVec256() {
		// 256 matches the initial MAX_NUM_POINTS, so the array fits every clamped sample count
		// while that field keeps its value.
		Vector3Df[] out = new Vector3Df[256];
		for (int i = 0; i < out.length; ++i) {
			out[i] = new Vector3Df();
		}
		return out;
	}

	public static Vector3Df[] allocateVec(int num) {
		Vector3Df[] out = new Vector3Df[num];
		for (int i = 0; i < out.length; ++i) {
			out[i] = new Vector3Df();
		}
		return out;
	}

	public static Vector3Df normalize2d(Vector3Df vector, Vector3Df out) {
		if (out == null) {
			out = new Vector3Df();
		}

		out.set(vector);
		// y is dropped before normalizing, giving a unit direction in the x/z plane.
		out.c[1] = 0;
		out.normalize();

		return out;
	}

	public static float compEps(ConnectorContext[] connectorContexts) {
		// Empty input gives 0; otherwise the largest per-connector tolerance.
		float eps = 0;
		for (int i = 0; i < connectorContexts.length; ++i) {
			eps = max(eps, compEps(connectorContexts[i]));
		}
		return eps;
	}

	public static float compEps(ConnectorContext cc0, ConnectorContext cc1) {
		return max(compEps(cc0), compEps(cc1));
	}

	public static float compEps(ConnectorContext cc) {
		// Tolerance is 1e-3 times the largest of sw, sww0 and sww1, but never below 1e-5; e.g. sw
		// 8 with sww0 2 gives 0.008.
		return max(1e-5f, 1e-3f * max(cc.sw, max(cc.sww0, cc.sww1)));
	}

	public static boolean isStripeValid(Vector3Df[] left, int numLeft, Vector3Df[] right, int numRight, float eps) {
		// A stripe is invalid only when both crossed end pairs meet within eps (left start with
		// right end, left end with right start); both counts must be at least 1.
		if (left[0].distance(right[numRight - 1]) >= eps || left[numLeft - 1].distance(right[0]) >= eps) {
			return true;
		}
		return false;
	}

	public static StreetCubic createTrivialCenterCubic(float[] start, float[] end) {
		Vector3Df s = new Vector3Df(start);
		Vector3Df e = new Vector3Df(end);

		// Straight curve: the start handle is W times the chord and the end handle its negation,
		// e.g. from (0,0,0) to (3,0,0) the handles are (0.999,0,0) and (-0.999,0,0).
		Vector3Df startHandle = e.sub(s);
		startHandle.mulEq(W);
		Vector3Df endHandle = startHandle.mul(-1);

		return new StreetCubic(s, startHandle, e, endHandle, 0.5f);
	}

	public static float getOffset(ConnectorContext cc) {
		// Returns cc.so for forward connectors and its negation otherwise.
		return cc.forward ? cc.so : -cc.so;
	}

	public static float curveCornerDistance(ConnectorContext for0, ConnectorContext for1) {
		// Each connector's curve direction is offset by its normal. for0 goes to the negative side
		// by half of sw plus sww1, for1 to the positive side by half of sw plus sww0, and both are
		// shifted by getOffset.
		TransitionUtilities.normalAndScale(for0.curve, -for0.sw / 2 + getOffset(for0) - for0.sww1, TransitionUtilities.tmpP0);
		TransitionUtilities.normalAndScale(for1.curve, for1.sw / 2 + getOffset(for1) + for1.sww0, TransitionUtilities.tmpP1);

		StreetGeometryUtilities.lineLine2D(TransitionUtilities.tmpP0.c, TransitionUtilities.tmpP0.add(for0.curve).c,
				TransitionUtilities.tmpP1.c, TransitionUtilities.tmpP1.add(for1.curve).c, 2, TransitionUtilities.tmpIsect);
		if (TransitionUtilities.tmpIsect.type == Type.INTERSECTING || TransitionUtilities.tmpIsect.type == Type.NOT_INTERSECTING) {
			// Distance in x/z from the origin to where the two offset lines meet; other result
			// types, e.g. parallel lines, yield Float.MAX_VALUE. Uses the shared tmpP0, tmpP1 and
			// tmpIsect.
			return new Vector3Df(TransitionUtilities.tmpIsect.point[0], 0, TransitionUtilities.tmpIsect.point[1]).length();
		} else {
			return Float.MAX_VALUE;
		}
	}

	public static float findLength(Vector3Df[] points, int num) {
		float length = 0;
		// Polyline length over the first num points; num of 0 or 1 gives 0.
		for (int i = 0; i < num - 1; ++i) {
			length += points[i].distance(points[i + 1]);
		}

		return length;
	}

	public static float arcRadiusParallelSetBack(float radius, float by) {
		// sqrt(by² - max(0, by - radius)²), never below radius/2. radius 2, by 5 gives 4; by ≤
		// radius gives |by|, e.g. by 1, radius 4 gives max(1, 2) = 2.
		return max((float) sqrt(by * by - pow(max(0, by - radius), 2)), radius / 2);
	}

	public static float[] widthChangeUVs(ConnectorContext[] connectorContexts, TransitionContext transitionContext,
			float leftSW, float rightSW) {
		// jn[0] and jn[1] pick the left and right connectors whose lane counts are used.
		int left = transitionContext.jn[0];
		int right = transitionContext.jn[1];

		return widthChangeUVs(connectorContexts, transitionContext, leftSW, rightSW,
				connectorContexts[left].numLanes, connectorContexts[right].numLanes);
	}

	public static float[] widthChangeUVs(ConnectorContext[] connectorContexts, TransitionContext transitionContext,
			float leftSW, float rightSW, int lanesLeft, int lanesRight) {
		int left = transitionContext.jn[0];
		int right = transitionContext.jn[1];

		float junctionRightSo = getOffset(connectorContexts[right]);
		float junctionLeftSo = getOffset(connectorContexts[left]);

		float dv = lanesRight - lanesLeft;

		float distanceBetweenTransitions;
		if (connectorContexts[left].forward) {
			// Gap between the two transitions' edges, adjusted by each side's signed offset.
			// Example (forward): rightSW 8, so 1, leftSW 6, so 0 gives 4 + 1 - 3 = 2.
			distanceBetweenTransitions = rightSW / 2 + junctionRightSo - (leftSW / 2 - junctionLeftSo);
		} else {
			distanceBetweenTransitions = rightSW / 2 - junctionRightSo - (leftSW / 2 + junctionLeftSo);
		}

		// The gap is divided by the narrower lane width, e.g. min(8/4, 6/2) = 2, so 2/2 rounds to
		// 1, then passed through clamp with dv and 0.
		int dvOffset = round(distanceBetweenTransitions / min(rightSW / lanesRight, leftSW / lanesLeft));
		dvOffset = clamp((int) dv, 0, dvOffset);

		// With offset d the result is {-d, lanesRight - d, 0, lanesLeft}, so each pair spans
		// exactly lanesRight and lanesLeft units.
		return new float[] { -dvOffset, lanesRight - dvOffset, 0, lanesLeft };
	}

	public static int[] findZeros2NonZeros(ConnectorContext[] connectorContexts, int[] zero2nonZero) {
		// Slot 0 keeps the first non-zero-width connector; slot 1 is overwritten by each later
		// one, so it ends as the last. Unfilled slots stay -1.
		int[] nonZeroSlots = new int[] {-1, -1};
		for (int i = 0; i < connectorContexts.length; ++i) {
			if (!connectorContexts[i].isZeroWidth()) {
				if (nonZeroSlots[0] == -1) {
					if (zero2nonZero != null) {
						zero2nonZero[i] = 0;
					}
					nonZeroSlots[0] = i;
				} else {
					if (zero2nonZero != null) {
						zero2nonZero[i] = 1;
					}
					nonZeroSlots[1] = i;
				}
			} else {
				if (zero2nonZero != null) {
					// Zero-width connectors get 2 when they come after the first non-zero one and
					// before a second, otherwise 3. Example: widths [0,w,0,w,0] give slots {1,3}
					// and the map [3,0,2,1,3]; the map must be at least as long as the input.
					zero2nonZero[i] = nonZeroSlots[0] != -1 && nonZeroSlots[1] == -1 ? 2 : 3;
				}
			}
		}
		return nonZeroSlots;
	}

	/**
	 * Adds the points of one half of the visible lanes (plus the interpolated middle point for an even
	 * number of visible lanes) to center.
	 * 
	 * @return the number of points added.
	 */
	protected static int findHalfs(final boolean forward, final boolean swap, final FloatList center,
			final Vector3Df[] tevs, final int lanes, final int left, final int right) {
		int num = 0;

		Vector3Df t = null;
		// Visible lanes run from left up to lanes - right, exclusive; each added point appends its
		// whole coordinate array to center.
		final int indexMax = lanes - right;
		final int indexMin = left;

		int lanesVisible = indexMax - indexMin;
		// One visible lane adds just that lane's point, counted from the far end when forward.
		// With none visible, one lane adds its point and two lanes add their midpoint.
		if (lanesVisible == 1) {
			center.addAll(tevs[forward ? lanes - 1 - indexMin : indexMin].c);
			return 1;
		} else if (lanesVisible == 0) {
			if (lanes == 1) {
				center.addAll(tevs[0].c);
			} else if (lanes == 2) {
				t = interpolate(tevs[0], tevs[1], 0.5f, null);
				center.addAll(t.c);
			}
			return 1;
		}

		// An even count adds the midpoint of the two central lanes, so both halves end on the
		// centre; an odd count instead shares the middle lane.
		if (lanesVisible % 2 == 0) { // middle point between the two central lanes
			t = interpolate(tevs[indexMin + lanesVisible / 2 - 1], tevs[indexMin + lanesVisible / 2], 0.5f, null);
		}

		if (forward) {
			// Forward with swap adds the lower half upward and then the midpoint. With 4 visible
			// lanes from index 0 that is tevs[0], tevs[1], then the midpoint of 1 and 2; with 3 it
			// is tevs[0], tevs[1].
			if (swap) {
				int k1 = (indexMin + lanesVisible / 2 - (lanesVisible % 2 == 0 ? 1 : 0));
				for (int i = indexMin; i <= k1; ++i) {
					center.addAll(tevs[i].c);
					num++;
				}

				if (lanesVisible % 2 == 0) {
					center.addAll(t.c);
					num++;
				}
			} else {
				// Forward without swap adds the midpoint first and then the upper half upward; 4
				// lanes give the midpoint, tevs[2], tevs[3].
				if (lanesVisible % 2 == 0) {
					center.addAll(t.c);
					num++;
				}

				for (int i = indexMin + lanesVisible / 2; i < indexMax; ++i) {
					center.addAll(tevs[i].c);
					num++;
				}
			}
		} else {
			if (swap) {
				// Backward with swap adds the midpoint and then the lower half downward; 4 lanes
				// give the midpoint, tevs[1], tevs[0].
				if (lanesVisible % 2 == 0) {
					center.addAll(t.c);
					num++;
				}

				for (int i = (indexMin + lanesVisible / 2 - (lanesVisible % 2 == 0 ? 1 : 0)); i >= indexMin; --i) {
					center.addAll(tevs[i].c);
					num++;
				}
			} else {
				for (int i = (indexMin + lanesVisible / 2); i <= indexMax - 1; ++i) {
					// Backward without swap walks the upper half from its top down; 4 lanes give
					// tevs[3], tevs[2], then the midpoint.
					center.addAll(tevs[indexMax - 1 - i + indexMin + lanesVisible / 2].c);
					num++;
				}

				if (lanesVisible % 2 == 0) {
					center.addAll(t.c);
					num++;
				}
			}
		}
		return num;
	}

}
