/*
 * Builds the road, sidewalk and corner geometry where several street connectors meet at a crossing
 * or junction node. The constructor drops zero-width connectors, keeping maps between original and
 * non-zero indices. For each consecutive pair of non-zero connectors it then computes street
 * corner points (vi) and sidewalk points (vo), sets them back along each curve and keeps the
 * pre-setback positions as supporters. create() turns every gap between neighbours into point runs
 * in static scratch arrays, moves cut positions along them, and emits either a crossing centre
 * with entries or a junction strip with entries, then sidewalks and, for straight corners, corner
 * polygons. getConnection and getContour read the same corner arrays, and because the scratch
 * buffers are static, one call must finish before another starts.
 */
package com.talmetra.geometry.streets.transitions;

import com.talmetra.geometry.streets.ConnectorParams;
import com.talmetra.geometry.streets.TransitionGenerator;
import com.talmetra.geometry.streets.twoEdgeGeom.DirectionTR;
import com.talmetra.geometry.streets.twoEdgeGeom.JunctionEntryUV1Routine;
import com.talmetra.geometry.streets.twoEdgeGeom.MultiUVRoutine;
import com.talmetra.geometry.streets.twoEdgeGeom.NormalisedTR;
import com.talmetra.geometry.streets.twoEdgeGeom.SingleEdgeTR;
import com.talmetra.geometry.streets.twoEdgeGeom.TessellationUtilities;
import com.talmetra.geometry.streets.twoEdgeGeom.TwoEdgeGeometry;
import com.talmetra.geometry.streets.twoEdgeGeom.TwoPointUVRoutine;
import com.talmetra.geometry.streets.twoEdgeGeom.VoidTR;

import org.corebounce.collections.FloatList;
import org.corebounce.collections.IntList;
import org.corebounce.lib3d2.buffers.C3DGeometry;
import org.corebounce.lib3d2.buffers.GeomCompressor;
import org.corebounce.math.LinearInterpolation;
import org.corebounce.math.MathUtilities;
import org.corebounce.math.TexCoordUtilities;
import org.corebounce.math.Vector3Df;
import org.corebounce.util.ArrayUtilities;

/**
 * Built once from the connector contexts; every later query reads the arrays filled by the
 * constructor.
 */
public class Crossing implements ITransition {
	/**
	 * Street corner points, two per non-zero connector: slot 2i is the corner shared with the
	 * previous connector and 2i+1 the corner shared with the next one.
	 */
	private final Vector3Df[] vi;
	/**
	 * Sidewalk points, four per non-zero connector: 4i and 4i+1 are the outer and street-side
	 * points toward the previous connector, 4i+2 and 4i+3 the street-side and outer points toward
	 * the next one.
	 */
	private final Vector3Df[] vo;
	/**
	 * Holds the object a vi slot had before the setback pass replaced it, or null where the slot
	 * kept the same object.
	 */
	private final Vector3Df[] viSupporters;
	/**
	 * Same as viSupporters, but for the vo slots.
	 */
	private final Vector3Df[] voSupporters;
	/**
	 * Distance threshold from TransitionUtilities.compEps, used for setbacks, stripe checks and
	 * supporter tests.
	 */
	private final float EPS;
	/**
	 * Copies of every connector curve, indexed by original connector index, zero-width ones
	 * included.
	 */
	private final Vector3Df[] curves;
	/**
	 * Lateral offset of every connector, indexed by original index like curves.
	 */
	private float[] offsets;
	private final TransitionGenerator.TransitionContext.CornerStlye cornerStyle;
	/**
	 * Original indices of the two junction connectors; -1 means the node is built as a plain
	 * crossing.
	 */
	private int junctionFrom = -1;
	private int junctionTo = -1;

	/**
	 * Normalised 2d curves of the non-zero connectors, indexed by non-zero index; shared by all
	 * instances.
	 */
	private static final Vector3Df[] tmpCurvesN = TransitionUtilities
			.allocateVec256();
	/**
	 * Reference snapshots of vi and vo taken before setback, so that replaced slots can be told
	 * apart by identity.
	 */
	private static final Vector3Df[] tmpCI = new Vector3Df[TransitionUtilities.MAX_NUM_POINTS];
	private static final Vector3Df[] tmpCO = new Vector3Df[TransitionUtilities.MAX_NUM_POINTS];
	/**
	 * Scratch output for the cross product that decides the turn direction.
	 */
	private static final Vector3Df tc = new Vector3Df();
	private static final Vector3Df tmpP0 = new Vector3Df();
	private static final Vector3Df tmpP1 = new Vector3Df();

	/**
	 * Texture coordinates from widthChangeUVs, set only for junctions and passed to the
	 * MultiUVRoutine of the junction strip.
	 */
	private float[] uvs;

	/** If curves of road 0 and 1 are out of sync, need to flip street U*/
	private boolean flipStreetU;

	/** Whether given street is forward*/
	private boolean[] streetForward;

	/** Num lanes for non-zero point in given direction */
	private float[] numLanes;

	/**
	 * Two flags per non-zero connector: slot 2i+1 and the next connector's slot 2(i+1) are set
	 * when their curves open wider than the threshold; create passes them to spreadMiddleIndicies.
	 */
	private boolean[] nextEntryFar;
	/**
	 * Maps a non-zero index back to its original index; origToNonZero maps the other way and holds
	 * -1 for zero-width connectors.
	 */
	private int[] nonZeroToOrig;
	private int[] origToNonZero;

	/** Only used when around node is 0 wide */
	private Vector3Df[] zeroPos;

	/**
	 * Set once any connector has width; create returns at once when it stays false.
	 */
	private boolean createGeometry=false;

	/**
	 * Above this angle between consecutive curves, intersectAuto treats the two curves as
	 * parallel.
	 */
	public static float MAX_ANGLE = (float) Math.toRadians(160.0f);

	/**
	 * Expects cc in the order the connectors go around the node, since each one is paired with the
	 * next, wrapping at the end. junctionIndices is read only when isJunction is set and must hold
	 * two original indices.
	 */
	public Crossing(TransitionGenerator.TransitionContext context, TransitionGenerator.ConnectorContext[] cc,
			boolean isJunction,
			int[] junctionIndices) {
		assert context.type == TransitionGenerator.TransitionContext.NodeType.CROSSING
				|| context.type == TransitionGenerator.TransitionContext.NodeType.JUNCTION;
		// Example: widths (w, 0, w) give origToNonZero (0, -1, 1) and nonZeroToOrig (0, 2), and n
		// becomes 2 below.
		int n = cc.length;

		origToNonZero = new int[n];
		IntList nonZeros = new IntList();
		for (int i = 0; i < cc.length; ++i) {
			if (!cc[i].isZeroWidth()) {
				origToNonZero[i] = nonZeros.size();
				nonZeros.add(i);
			} else {
				origToNonZero[i] = -1;
			}
		}
		nonZeros.trimToSize();
		nonZeroToOrig = (int[]) nonZeros.toSimpleArray();

		n = nonZeroToOrig.length;
		EPS = TransitionUtilities.compEps(cc);

		numLanes = new float[n];
		for (int i = 0; i < n; ++i) {
			numLanes[i] = cc[nonZeroToOrig[i]].numLanes;
		}

		// Two street corners and four sidewalk points per non-zero connector, matching the slot
		// layout described on the fields.
		vi = new Vector3Df[2 * n];
		vo = new Vector3Df[4 * n];
		viSupporters = new Vector3Df[2 * n];
		voSupporters = new Vector3Df[4 * n];

		// Compute 2d normalised curves
		for (int i = 0; i < n; ++i) {
			// Everything from here to the supporter pass works on non-zero indices only.
			TransitionUtilities.normalize2d(cc[nonZeroToOrig[i]].curve, tmpCurvesN[i]);
		}

		// Compute vi, vo positions
		for (int i = 0; i < n; ++i) {
			// The last connector pairs with the first; with a single non-zero connector it pairs
			// with itself.
			int ip = (i + 1) % n;
			TransitionGenerator.ConnectorContext cI = cc[nonZeroToOrig[i]];
			TransitionGenerator.ConnectorContext cIP = cc[nonZeroToOrig[ip]];
			float sww0 = 0.5f * cI.sw;
			float sww1 = 0.5f * cIP.sw;
			float offsetI = TransitionUtilities.getOffset(cI);
			float offsetIP = TransitionUtilities.getOffset(cIP);
			// Angle between the two neighbouring curves; intersectAuto compares it with MAX_ANGLE.
			float beta = tmpCurvesN[i].angle2d(tmpCurvesN[ip], 2);
			// Corner slots of this pair: the next slot of i and the previous slot of ip. With n =
			// 3 and i = 2 these are 5 and 0.
			int indexI = (i * 2 + 1);
			int indexIP = ((i * 2) + 2) % vi.length;
			// The sign of the y component of the cross product picks the turn direction; for an
			// outerConcaveTurn the street arc is widened by half the mean street width.
			boolean outerConcaveTurn = tmpCurvesN[i].cross(tmpCurvesN[ip], tc).c[1] < 0.0f;
			float arcRadius = cI.isZeroWidth() || cIP.isZeroWidth() ? 0.0f : context.arcRadius;
			if (outerConcaveTurn) {
				//Arc should pass on outside corner
				arcRadius += LinearInterpolation.interpolate(cI.sw, cIP.sw, 0.5f);
			}
			// Centres are moved sideways by each connector's offset, so the intersection uses the
			// offset centre lines.
			compCenter(context.position, tmpCurvesN[i], TransitionUtilities.getOffset(cI), tmpP0);
			compCenter(context.position, tmpCurvesN[ip], TransitionUtilities.getOffset(cIP), tmpP1);
			// Street edge corner: always set back when the angle allows, so the corner can hold an
			// arc of radius arcRadius.
			intersectAutoAndSetBack(beta, tmpP0, tmpP1,
					tmpCurvesN[i], tmpCurvesN[ip], sww0, sww1,
					offsetI, offsetIP,
					arcRadius, true, EPS, vi, indexI, indexIP);

			//vo[4*i+2] is the same point as the street corner vi
			vo[4 * i + 2] = vi[indexI];
			//Compute i+1 vo[4*i+1] (it is last one for street forward, next one is for street non forward):
			vo[(4 * i + 5) % vo.length] = vi[indexIP];

			//Compute vo[4*i+3] there is some face (instead of line) of sidewalk to heading towards crossing centre
			float sww0o = 0.5f * cI.sw + cI.sww0;
			// Outer sidewalk edge lies at half the street width plus that side's sidewalk width.
			float sww1o = 0.5f * cIP.sw + cIP.sww1;
			// The outer arc radius grows by the average sidewalk width for an outerConcaveTurn and
			// shrinks by it otherwise, never going below zero.
			float avgWidth = LinearInterpolation.interpolate(cI.sww0, cIP.sww1, 0.5f);
			if(outerConcaveTurn){
				arcRadius=Math.max(arcRadius+avgWidth,0);
			}else{
				arcRadius=Math.max(arcRadius-avgWidth,0);
			}
			// Outer sidewalk corner fills vo[4i+3] and vo[4(i+1)]; it is set back only when
			// needArcSetBack says the arc needs room.
			intersectAutoAndSetBack(beta, tmpP0, tmpP1,
					tmpCurvesN[i], tmpCurvesN[ip], sww0o, sww1o,
					offsetI, offsetIP, arcRadius,
					TransitionUtilities.needArcSetBack(arcRadius, beta, 0.25f* (cI.sww0 + cIP.sww1)), EPS, vo, 4 * i + 3, (4 * i + 4) % vo.length);
		}

		// which end of branch should be extended.
		nextEntryFar = new boolean[n * 2];
		streetForward = new boolean[n];
		for (int i = 0; i < n; ++i) {
			int ip = (i + 1) % n;
			TransitionGenerator.ConnectorContext cI = cc[nonZeroToOrig[i]];
			TransitionGenerator.ConnectorContext cIP = cc[nonZeroToOrig[ip]];
			// Because the flags are OR-ed, a flag set by one neighbouring pair stays set; with n =
			// 1 the single pair sets both flags of the one connector.
			float angleRefplane = cI.curve.angleRefplane(cIP.curve, Vector3Df.Y);
			boolean far = angleRefplane > 2.5132741603225375;// ~144 deg
			nextEntryFar[i * 2 + 1] |= far;
			nextEntryFar[ip * 2] |= far;
		}


		// set back i - ip
		int tmpCISize = 2 * n;
		// Reference copies taken before setBack; the comparison after the loop finds the slots
		// that setBack replaced.
		for (int i = 0; i < tmpCISize; ++i) {
			tmpCI[i] = vi[i];
		}
		int tmpCOSize = 4 * n;
		for (int i = 0; i < tmpCOSize; ++i) {
			tmpCO[i] = vo[i];
		}
		// Each connector's pairs of slots are pulled back along its curve, and the sidewalk points
		// are then split against the street corners to give the left and right sidewalks.
		for (int i = 0; i < n; ++i) {
			int indexI = 2 * i;
			int indexIP = 2 * i + 1;

			int indexOI = 4 * i;
			int indexOIP = 4 * i + 1;

			int indexOIPP = 4 * i + 2;
			int indexOIPPP = 4 * i + 3;

			//Set back vi
			TransitionUtilities.setBack(vi, indexI, indexIP, tmpCurvesN[i]);

			//Set back vo (side of road)
			TransitionUtilities.setBack(vo, indexOI, indexOIP, tmpCurvesN[i]);
			//Set back vo heading down the road (or up)
			TransitionUtilities.setBack(vo, indexOIPP, indexOIPPP, tmpCurvesN[i]);

			//Split lines to make left and right side sidewalks
			TransitionUtilities.setBack(vo, indexOI, vi, indexI, tmpCurvesN[i], true);
			TransitionUtilities.setBack(vo, indexOIP, vi, indexI, tmpCurvesN[i], true);
			TransitionUtilities.setBack(vo, indexOIPP, vi, indexIP, tmpCurvesN[i], true);
			TransitionUtilities.setBack(vo, indexOIPPP, vi, indexIP, tmpCurvesN[i], true);

			this.streetForward[i] = cc[nonZeroToOrig[i]].forward;
		}

		// Identity comparison: a slot gets a supporter only if setBack put a new object into it.
		for (int i = 0; i < tmpCISize; ++i) {
			if (tmpCI[i] != vi[i]) {
				viSupporters[i] = tmpCI[i];
			}
		}
		for (int i = 0; i < tmpCOSize; ++i) {
			if (tmpCO[i] != vo[i]) {
				voSupporters[i] = tmpCO[i];
			}
		}

		// From here on, arrays use original indexing again, so getConnection and getCurveHandle
		// can be called with original indices.
		this.curves = new Vector3Df[cc.length];
		this.offsets = new float[cc.length];
		for (int i = 0; i < curves.length; ++i) {
			curves[i] = new Vector3Df(cc[i].curve);
			offsets[i] = TransitionUtilities.getOffset(cc[i]);
		}

		// Must be set before zeroPos, because compZeroWidthPoint chooses its method by
		// cornerStyle.
		this.cornerStyle = context.cornerStyle;

		// Zero-width connectors get a point taken from their non-zero neighbours; this reads vo,
		// vi and the supporters, so it has to run after they are complete.
		zeroPos = new Vector3Df[cc.length];
		for (int i = 0; i < cc.length; i++) {
			if (cc[i].isZeroWidth()) {
				zeroPos[i] = compZeroWidthPoint(i, n, context.precision, context.position);
			}else{
				createGeometry=true;
			}
		}

		//----------------------------------------------------------------------------
		//-------If this is junction, compute routing and save them for create --------
		//----------------------------------------------------------------------------
		if(isJunction){
			junctionFrom=junctionIndices[0];
			junctionTo=junctionIndices[1];
			// The width-change UVs depend on the street widths of the two junction connectors
			// named in context.jn.
			uvs=TransitionUtilities.widthChangeUVs(cc, context, cc[context.jn[0]].sw, cc[context.jn[1]].sw);
			// The junction strip's U direction is flipped when the first junction connector is not
			// forward.
			flipStreetU = !cc[context.jn[0]].forward;
		}
	}

	/**
	 * Moves cp sideways by sw using normalAndScale of the curve and writes the result to out; a
	 * zero offset simply copies cp.
	 */
	private static void compCenter(Vector3Df cp, Vector3Df curve, float sw, Vector3Df out) {
		if (sw != 0) {
			TransitionUtilities.normalAndScale(curve, sw, out);
			cp.add(out, out);
		} else {
			out.set(cp);
		}
	}

	/**
	 * Returns true for near-parallel curves, where intersectSameAngle fills both slots. Otherwise
	 * a single 2d intersection goes into slot ii and a distinct copy into ip, so that later steps
	 * can move the two slots on their own.
	 */
	private static boolean intersectAuto(float beta, Vector3Df cI, Vector3Df cIP,
			Vector3Df curve, Vector3Df curveIP,
			float sww0, float sww1, Vector3Df[] vi, int ii, int ip) {
		if (beta > MAX_ANGLE) {
			TransitionUtilities.intersectSameAngle(cI, cIP, curve, curveIP, sww0, sww1, vi, ii, ip);
			return true;
		} else {
			vi[ii] = TransitionUtilities.intersect2d(cI, cIP, curve, curveIP, sww0, sww1, null);
			vi[ip] = new Vector3Df(vi[ii]);
			return false;
		}
	}

	/**
	 * Intersects the two offset edges and, where needed, moves both slots back along their own
	 * curves by toSetBack. For parallel curves the amount comes from the side gap: sww0 = 2,
	 * offsetI = 0.5, sww1 = 2, offsetIP = 0.5 give sideInc = |1.5 - 2.5| = 1.
	 */
	private static void intersectAutoAndSetBack(float beta, Vector3Df cI, Vector3Df cIP,
			Vector3Df curve, Vector3Df curveIP,
			float sww0, float sww1, float offsetI, float offsetIP,
			float arcRadius, boolean alwaysSetbackIfCan, float EPS,
			Vector3Df[] vi, int ii, int ip) {
		float toSetBack = 0f;
		boolean sameAngle = intersectAuto(beta, cI, cIP, curve, curveIP, sww0, sww1, vi, ii, ip);
		if (sameAngle) {
			float sideInc = Math.abs((sww1 - offsetIP) - (sww0 + offsetI));
			toSetBack = TransitionUtilities.arcRadiusParallelSetBack(sideInc, arcRadius);
		} else if (alwaysSetbackIfCan) {
			toSetBack = TransitionUtilities.compArcSetBack(arcRadius, beta);
		}
		// Moves no larger than EPS are skipped, so nearly straight corners keep their exact
		// intersection.
		if (toSetBack > EPS) {
			vi[ii] = TransitionUtilities.mad(toSetBack, curve, vi[ii], vi[ii]);
			vi[ip] = TransitionUtilities.mad(toSetBack, curveIP, vi[ip], vi[ip]);
		}
	}

	@Override
	public Connection getConnection(int index, ConnectionType type, float unusedFloat) {
		Vector3Df st = null, end = null, curve = null;

		curve = new Vector3Df(curves[index]);
		curve.set(-curve.c[2], 0, curve.c[0]);
		curve.mulEq(offsets[index] / curve.length());

		String attr = TransitionUtilities.DEFAULT_CROSSING_ENTRY_CONN_ATTR;
		// Crossings use the crossing entry attribute; on a junction the two junction connectors
		// get the junction attribute and all others the junction entry attribute.
		if (junctionFrom != -1) {
			if (index == junctionFrom || index == junctionTo) {
				attr = TransitionUtilities.DEFAULT_JUNCTION_CONN_ATTR;
			} else {
				attr = TransitionUtilities.DEFAULT_JUNCTION_ENTRY_CONN_ATTR;
			}
		}

		// A zero-width connector gets a degenerate connection at its single zero-width point with
		// a zero direction vector.
		if (origToNonZero[index] == -1) {
			return new Connection(zeroPos[index], zeroPos[index], new Vector3Df(), attr);
		}
		// Slots below are addressed by non-zero index, using the layout of vi and vo.
		index = origToNonZero[index];
		switch (type) {
		case STREET:
			st = vi[index * 2 + 1];
			end = vi[index * 2];
			break;
		case SIDEWALK_LEFT:
			st = vo[index * 4 + 3];
			end = vo[index * 4 + 2];
			break;
		case SIDEWALK_RIGHT:
			st = vo[index * 4 + 1];
			end = vo[index * 4];
			break;
		default:
			assert false;
			return null;
		}
		return new Connection(st, end, curve, attr);
	}

	@Override
	public Vector3Df getCurveHandle(int index) {
		return curves[index];
	}

	@Override
	public Vector3Df getOffsetCenter() {
		int num = vi.length / 2;
		Vector3Df res = new Vector3Df();
		for (int i = 0; i < num; ++i) {
			res.add(vi[i * 2], res);
			res.add(vi[i * 2 + 1], res);
		}
		res.mulEq(1.0f / (num * 2.0f));
		return res;
	}

	@Override
	public void create(float precision, Result res) {
		if(!createGeometry){
			return;
		}
		int num = vi.length / 2;

		ensureSize(num);

		for (int i = 0; i < num; ++i) {
			compInnerOuterPoints(i, num, precision);
		}

		//Process near far cases
		for (int i = 0; i < num; i++) {
			// Cut positions come from tmpMidIndicies2, which keeps the values computed for every
			// gap, so the result does not depend on loop order.
			spreadMiddleIndicies(i, nextEntryFar[2 * i], nextEntryFar[2 * i + 1], num);
		}

		// Spread middles to make no concaves in outer and inner loops
		for (int i = 0; i < num; i++) {
			spreadMiddleToAvoidConcave(num, i);
		}

		// Crossings get one centre polygon plus an entry patch per connector; entry results are
		// stored by original index.
		if (this.junctionFrom == -1) {
			res.add(createCrossingCentre(tmpCross, tmpCrossCounts, num),TransitionUtilities.DEFAULT_CROSSING_START_RULE);
			for (int i = 0; i < num; ++i) {
				createCrossingEntry(i, num, tmpCross, tmpCrossCounts, res.transitionEntries[nonZeroToOrig[i]]);
			}
		}else{
			createJunction(tmpCross, tmpCrossCounts, num,precision,res);
		}
		for (int i = 0; i < num; ++i) {
			res.add(createSidewalk(tmpInner[i], tmpInnerCounts[i], tmpOuter[i], tmpOuterCounts[i], i),TransitionUtilities.DEFAULT_SIDEWALK_START_RULE,TransitionUtilities.getSidewalkAttribs(streetForward[i]));
		}
		// Straight corner polygons are only emitted for the STRAIGHT style.
		if (cornerStyle == TransitionGenerator.TransitionContext.CornerStlye.STRAIGHT) {
			for (int i = 0; i < num; ++i) {
				createCorner(tmpOuter[i], tmpOuterCounts[i], i, num, res);
			}
		}
	}

	/** Moves tmpMidIndicies[i] (both for inner an cross) to avoid concaves */
	private void spreadMiddleToAvoidConcave(int num, int i) {
		// Forms the line from gap i's near cut to gap i+1's far cut. It then moves gap i's near
		// cut to the last later inner point lying on the negative side of that line, and gap i+1's
		// far cut to the first such point scanning back from its current cut.
		int ip = (i + 1) % num;
		Vector3Df mid = new Vector3Df(), midPlus = new Vector3Df();
		getMid(i, mid, true, tmpMidIndicies);
		getMid(ip, midPlus, false, tmpMidIndicies);
		Vector3Df curve = midPlus.sub(mid);

		{
			int st = (int) tmpMidIndicies[i * 2] + 1;
			for (int j = st; j < tmpInnerCounts[i] - 1; ++j) {
				Vector3Df line = tmpInner[i][j].sub(mid);
				float cross = line.cross(curve).c[1];
				if (cross < 0) {
					tmpMidIndicies[i * 2] = j;
				}
			}
		}

		{
			int st = (int) tmpMidIndicies[ip * 2 + 1];
			for (int j = st; j >= 1; --j) {
				Vector3Df line = tmpInner[ip][j].sub(mid);
				float cross = line.cross(curve).c[1];
				if (cross < 0) {
					tmpMidIndicies[ip * 2 + 1] = j;
				}
			}
		}
	}

	@Override
	public float getEntryLength(int index) {
		return 1.0f;
	}

	/**
	 * Scratch buffers shared by all instances, indexed by non-zero gap index; ensureSize only ever
	 * grows them.
	 */
	private static Vector3Df[][] tmpInner = new Vector3Df[0][0];
	private static int[] tmpInnerCounts = new int[0];

	private static Vector3Df[][] tmpOuter = new Vector3Df[0][0];
	private static int[] tmpOuterCounts = new int[0];

	private static Vector3Df[][] tmpCross = new Vector3Df[0][0];
	private static int[] tmpCrossCounts = new int[0];

	/**
	 * Two fractional cut positions per gap into tmpCross: slot 2i is the near cut and 2i+1 the far
	 * cut. The integer part picks a segment and the fraction a point along it. tmpMidIndicies2
	 * keeps the first values while tmpMidIndicies is changed.
	 */
	private static float[] tmpMidIndicies = new float[0];
	private static float[] tmpMidIndicies2 = new float[0];

	private static Vector3Df[] tmpCen = new Vector3Df[0];

	/**
	 * Reallocates every buffer when too small, which drops earlier contents, so it must run before
	 * the per-gap runs are filled.
	 */
	private static void ensureSize(int size) {
		if (tmpInner.length < size) {
			tmpInner = new Vector3Df[size][TransitionUtilities.MAX_NUM_POINTS];
			tmpOuter = new Vector3Df[size][TransitionUtilities.MAX_NUM_POINTS];
			tmpCross = new Vector3Df[size][TransitionUtilities.MAX_NUM_POINTS];
			tmpInnerCounts = new int[size];
			tmpOuterCounts = new int[size];
			tmpCrossCounts = new int[size];
			tmpMidIndicies = new float[size * 2];
			tmpMidIndicies2 = new float[size * 2];
			tmpCen = TransitionUtilities.allocateVec(TransitionUtilities.MAX_NUM_POINTS * size);
			for (int i = 0; i < size; ++i) {
				tmpInner[i] = TransitionUtilities.allocateVec256();
				tmpOuter[i] = TransitionUtilities.allocateVec256();
				tmpCross[i] = TransitionUtilities.allocateVec256();
			}
		}
	}
	/**
	 * Created with a placeholder precision; every use calls clear with the real precision first.
	 */
	CompLineAndArcVerticies tmpCL = new CompLineAndArcVerticies(-1.f);

	/**
	 * Adds curve 0 (street corners), curve 1 (outer sidewalk points) and curve 2 (street-side
	 * sidewalk points) for the gap after index, and writes them into tmpCross, tmpOuter and
	 * tmpInner.
	 */
	private void compInnerOuterPoints(int index, int num, float precision) {
		tmpCL.clear(precision);
		compInnerOuterPoints(vi, viSupporters, 0, num, index, 2, tmpCL);
		compInnerOuterPoints(vo, voSupporters, 0, num, index, 4, tmpCL);
		compInnerOuterPoints(vo, voSupporters, 1, num, index, 4, tmpCL);

		tmpOuterCounts[index] = tmpCL.compLineAndArcVertices(1, EPS, tmpOuter[index]);
		tmpInnerCounts[index] = tmpCL.compLineAndArcVertices(2, EPS, tmpInner[index]);
		//Duplicate one vertex if paired points are needed
		if (tmpInnerCounts[index] == 1) {
			tmpInner[index][tmpInnerCounts[index]++].set(tmpInner[index][0]);
		}
		tmpCrossCounts[index] = tmpCL.compLineAndArcVertices(0, EPS, tmpCross[index]);
		if (tmpCrossCounts[index] == 1) {
			tmpCross[index][tmpCrossCounts[index]++].set(tmpCross[index][0]);
		}
		// Both cuts start at startI + max(0, (curveI - 1) / 2); startI = 1 with curveI = 5 gives
		// 3.0.
		tmpMidIndicies2[2 * index] = tmpMidIndicies2[2 * index + 1] = tmpMidIndicies[2 * index] = tmpMidIndicies[2 * index + 1] = tmpCL.startI + Math.max(0, (tmpCL.curveI - 1) / 2.0f);
		getMid(index, new Vector3Df(), true, tmpMidIndicies);
	}

	/**
	 * With no non-zero connectors, returns the context's position object itself. STRAIGHT corners
	 * take the midpoint between the next connector's first outer point and the previous
	 * connector's last one, preferring supporters. Arc corners evaluate the outer curve halfway
	 * through the gap after the previous non-zero connector.
	 */
	private Vector3Df compZeroWidthPoint(int index, int num, float precision, Vector3Df position) {
		if (num == 0) {
			return position;
		}
		int prevNonZero = previousNonZero(index);
		if (cornerStyle == TransitionGenerator.TransitionContext.CornerStlye.STRAIGHT) {
			int nextNonZero = nextNonZero(index);
			Vector3Df f = voSupporters[nextNonZero * 4];
			Vector3Df s = voSupporters[prevNonZero * 4 + 3];
			if (f == null) {
				f = vo[nextNonZero * 4];
			}
			if (s == null) {
				s = vo[prevNonZero * 4 + 3];
			}
			return LinearInterpolation.interpolate(f, s, 0.5f, null);
		} else {
			tmpCL.clear(precision);
			if (prevNonZero == -1) {
				return position;
			}
			compInnerOuterPoints(vi, viSupporters, 0, num, prevNonZero, 2, tmpCL);
			compInnerOuterPoints(vo, voSupporters, 0, num, prevNonZero, 4, tmpCL);
			compInnerOuterPoints(vo, voSupporters, 1, num, prevNonZero, 4, tmpCL);
			return tmpCL.evalAt(0.5f, 1);
		}
	}

	/**
	 * Walks backwards around the original order, wrapping, to the nearest connector with width and
	 * returns its non-zero index. With origToNonZero (0, -1, 1), index 1 gives 0.
	 */
	private int previousNonZero(int index) {
		int i = index;
		int numberOfIters = origToNonZero.length;
		while (origToNonZero[i] == -1 && numberOfIters-- >= 0) {
			i = (i - 1 + origToNonZero.length) % origToNonZero.length;
		}
		return origToNonZero[i];
	}

	/**
	 * Same walk going forwards; with origToNonZero (0, -1, 1), index 1 gives 1.
	 */
	private int nextNonZero(int index) {
		int i = index;
		int numberOfIters = origToNonZero.length;
		while (origToNonZero[i] == -1 && numberOfIters-- >= 0) {
			i = (i + 1) % origToNonZero.length;
		}
		return origToNonZero[i];
	}

	/**
	 * Adds one curve from the last slot of branch index to the first slot of the next branch.
	 * indexPointSupporter moves both ends one slot inward, so for vo the value 1 joins 4i+2 with
	 * 4(i+1)+1. End tangents are the negated normalised connector curves.
	 */
	private void compInnerOuterPoints(Vector3Df[] points, Vector3Df[] pointSupporters, int indexPointSupporter,
			int num, int index, int numPerBranch, CompLineAndArcVerticies cl) {
		int indexIP = (index + 1) % num;
		int indexInner = numPerBranch * index + numPerBranch - 1;
		int indexInnerP = numPerBranch * indexIP;
		int endI = indexInner - indexPointSupporter;
		int endIP = indexInnerP + indexPointSupporter;

		TransitionUtilities.normalize2d(curves[nonZeroToOrig[index]], tmpT0);
		TransitionUtilities.normalize2d(curves[nonZeroToOrig[indexIP]], tmpT1);
		tmpT0.negate(tmpT0);
		tmpT1.negate(tmpT1);
		cl.addCurve(points[endI], points[endIP], pointSupporters[endI], pointSupporters[endIP], tmpT0, tmpT1);
	}

	/**
	 * Does nothing unless a flag is set. farP projects the previous gap's near cut onto this gap's
	 * first segment; nearP projects this gap's far cut onto the previous gap's last segment. Only
	 * one cut is moved: cutThis 0.3 and cutPlus 0.4 give 0.3 < 0.6, so this gap's far cut becomes
	 * 0.3.
	 */
	private static void spreadMiddleIndicies(int index, boolean nearP, boolean farP, int num) {

		if (!nearP && !farP) {
			return;
		}
		int indexP = (num + index - 1) % num;
		float cutThis = 1;
		float cutPlus = 0;
		if (farP) {
			getMid(indexP, tmpT0, true, tmpMidIndicies2);
			cutThis = project(tmpT0, index, 0);
		}
		if (nearP) {
			getMid(index, tmpT0, false, tmpMidIndicies2);
			cutPlus = project(tmpT0, indexP, tmpCrossCounts[indexP] - 2);
		}
		if (cutThis < (1 - cutPlus)) {
			tmpMidIndicies[index * 2 + 1] = cutThis;
		} else {
			tmpMidIndicies[indexP * 2] = (tmpCrossCounts[indexP] - 2) + cutPlus;
		}
	}

	/**
	 * Returns the parameter of p projected onto segment i to i + 1 of gap index, clamped to [0,
	 * 1]; it uses the static tmpP0 and tmpP1.
	 */
	private static float project(Vector3Df p, int index, int i) {
		Vector3Df st = tmpCross[index][i];
		tmpCross[index][i + 1].sub(st, tmpP0);
		p.sub(st, tmpP1);
		float len = tmpP0.length();
		tmpP0.mulEq(1.0f / len);
		return MathUtilities.clamp01(tmpP1.dot(tmpP0) / len);
	}

	/**
	 * For each gap, in order, collects the previous gap's near cut, this gap's far cut and the
	 * cross points up to the near cut. A point equal to the next one (cyclically) is dropped, and
	 * the rest form one polygon with normalised UVs.
	 */
	private static C3DGeometry createCrossingCentre(Vector3Df[][] cross, int[] crossCounts, int num) {
		int ai = 0;
		for (int i = 0; i < num; ++i) {
			getMid((i + num - 1) % num, tmpCen[ai++], true, tmpMidIndicies);
			int st = getMid(i, tmpCen[ai++], false, tmpMidIndicies);
			int end = MathUtilities.floor(tmpMidIndicies[i * 2]);
			for (int j = st + 1; j <= end; ++j) {
				tmpCen[ai++].set(cross[i][j]);
			}
		}
		int total = 0;
		for (int i = 0; i < ai; ++i) {
			if (!tmpCen[i].equals(tmpCen[(i + 1) % ai])) {
				total++;
			}
		}
		float[] pos = new float[total * 3];
		int indexOut = 0;
		for (int i = 0; i < ai; ++i) {
			if (!tmpCen[i].equals(tmpCen[(i + 1) % ai])) {
				tmpCen[i].toArray(pos, (indexOut++) * 3);
			}
		}
		int[] lineIndexes = ArrayUtilities.countUp(total).clone();
		int[] piccesVertexCount = { total };
		TexCoordUtilities.TextureCoordinates uvs = TexCoordUtilities.texCoordsNormalize(pos, lineIndexes);
		return TessellationUtilities.createGeometry(pos, lineIndexes, uvs.coords, uvs.indices, piccesVertexCount);
	}

	/**
	 * true reads the near cut at slot 2i and false the far cut at 2i+1. A cut of 2.25 gives the
	 * point a quarter of the way from cross point 2 to 3, and returns 2.
	 */
	private static int getMid(int index, Vector3Df out, boolean nearOrFar, float[] midCuts) {
		int i = nearOrFar ? 0 : 1;
		int ic = index * 2 + i;
		int st = MathUtilities.floor(midCuts[ic]);
		LinearInterpolation.interpolate(tmpCross[index][st], tmpCross[index][st + 1], midCuts[ic] - st, out);
		return st;
	}

	private static final Vector3Df[] tmpCubic0 = TransitionUtilities
			.allocateVec256();
	private static final Vector3Df[] tmpCubic1 = TransitionUtilities
			.allocateVec256();

	/**
	 * Edge 0 runs from the previous gap's near cut through its end, then along this gap from its
	 * start to the far cut. Edge 1 is the two-point chord between edge 0's ends, stored in
	 * reverse. Entry metadata is read from the UV routine that matches the street direction.
	 */
	private void createCrossingEntry(int index, int num, Vector3Df[][] crossPoints, int[] crossPointsCount,
			ConnectorParams.EntryParams result) {
		int indexP = (index + num - 1) % num;

		int ti = 0;
		int st = getMid(indexP, tmpCubic0[ti++], true, tmpMidIndicies) + 1;
		for (int it = st; it < tmpCrossCounts[indexP]; ++it) {
			tmpCubic0[ti++].set(tmpCross[indexP][it]);
		}
		int end = getMid(index, tmpP0, false, tmpMidIndicies);
		for (int it = 0; it <= end; ++it) {
			tmpCubic0[ti++].set(tmpCross[index][it]);
		}
		tmpCubic0[ti++].set(tmpP0);

		tmpCubic1[1].set(tmpCubic0[0]);
		tmpCubic1[0].set(tmpCubic0[ti - 1]);

		TwoEdgeGeometry.IUVRoutine[] uv = new TwoEdgeGeometry.IUVRoutine[] {
				new TwoPointUVRoutine(tmpCross[index][0], tmpCross[indexP][tmpCrossCounts[indexP] - 1], numLanes[index]),
				new JunctionEntryUV1Routine(tmpCross[index][0], tmpCross[indexP][tmpCrossCounts[indexP] - 1], streetForward[index]),
				new JunctionEntryUV1Routine(tmpCross[index][0], tmpCross[indexP][tmpCrossCounts[indexP] - 1], !streetForward[index])
		};

		TwoEdgeGeometry.generate(result.getGeom(),
				tmpCubic0, ti,
				tmpCubic1, 2,
				false, VoidTR.instance, uv
		);

		result.setEntryMetadata(
				streetForward[index] ? ((JunctionEntryUV1Routine) uv[1]).getAbsULength() : ((JunctionEntryUV1Routine) uv[2]).getAbsULength(),
				streetForward[index] ? ((JunctionEntryUV1Routine) uv[1]).getV0Depth() : ((JunctionEntryUV1Routine) uv[2]).getV0Depth(),
				streetForward[index] ? ((JunctionEntryUV1Routine) uv[1]).getV1Depth() : ((JunctionEntryUV1Routine) uv[2]).getV1Depth(),
				false
		);
	}

	private static final Vector3Df tmpT0Neg = new Vector3Df();
	private static final Vector3Df tmpT1Neg = new Vector3Df();

	/**
	 * Works on non-zero indices from and to. Each of the two junction edges is either a whole
	 * cross run, when the junction connectors are neighbours, or a cubic between the junction
	 * curves with y cleared. Supporter end points are kept outside the cubic and added back, and
	 * repeated points are skipped.
	 */
	private void createJunction(Vector3Df[][] crossPoints, int[] crossPointsCount,int num,float precision,Result res) {
		assert this.junctionFrom != -1 && this.junctionTo != -1;
		int toPrev = (origToNonZero[this.junctionTo] + num - 1) % num;
		int fromPrev = (origToNonZero[this.junctionFrom] + num - 1) % num;

		curves[this.junctionFrom].negate(tmpNegT0);
		curves[this.junctionTo].negate(tmpNegT1);
		tmpNegT0.c[1] = tmpNegT1.c[1] = 0;
		int cubic0n = 0;
		int cubic0l = 0;
		int cubic1n = 0;
		int cubic1l = 0;

		int from =origToNonZero[this.junctionFrom];
		int to = origToNonZero[this.junctionTo];
		//A junction on same point
		if ((from+1)%num==to) {
			cubic0n=cubic0l=crossPointsCount[from];
			for(int i=0;i<crossPointsCount[from];++i){
				tmpJunction0[i].set(crossPoints[from][i]);
			}
		} else {
			boolean supp0 = viSupporters[from * 2 + 1] != null;
			boolean supp1 = viSupporters[to * 2] != null;

			Vector3Df start0=crossPoints[from][supp0?1:0];
			Vector3Df start1=crossPoints[toPrev][supp1?(crossPointsCount[toPrev]-2):(crossPointsCount[toPrev]-1)];

			cubic0n = TransitionUtilities.cubicAdaptHandlesAuto(start0, tmpNegT0, start1, tmpNegT1, precision, tmpCubic0);
			cubic0l = 0;
			if (supp0) {
				tmpJunction0[cubic0l++].set(crossPoints[from][0]);
			}
			for (int i = 0; i < cubic0n; ++i) {
				if (cubic0l == 0 || !tmpJunction0[cubic0l - 1].equals(tmpCubic0[i])) {
					tmpJunction0[cubic0l++].set(tmpCubic0[i]);
				}
			}
			if (supp1 && !tmpJunction0[cubic0l - 1].equals(crossPoints[toPrev][crossPointsCount[toPrev] - 1])) {
				tmpJunction0[cubic0l++].set(crossPoints[toPrev][crossPointsCount[toPrev] - 1]);
			}
		}

		if ((origToNonZero[this.junctionTo]+1)%num==from) {
			cubic1n=cubic1l=crossPointsCount[to];
			for(int i=0;i<crossPointsCount[to];++i){
				tmpJunction1[i].set(crossPoints[to][i]);
			}
		} else {
			boolean supp0 = viSupporters[to * 2 + 1] != null;
			boolean supp1 = viSupporters[from * 2] != null;

			Vector3Df start0=crossPoints[to][supp0?1:0];
			Vector3Df start1=crossPoints[fromPrev][supp1?(crossPointsCount[fromPrev]-2):(crossPointsCount[fromPrev]-1)];

			cubic1n = TransitionUtilities.cubicAdaptHandlesAuto(start0, tmpNegT1, start1, tmpNegT0, precision, tmpCubic1);
			cubic1l = 0;
			if (supp0) {
				tmpJunction1[cubic1l++].set(crossPoints[to][0]);
			}
			for (int i = 0; i < cubic1n; ++i) {
				if (cubic1l == 0 || !tmpJunction1[cubic1l - 1].equals(tmpCubic1[i])) {
					tmpJunction1[cubic1l++].set(tmpCubic1[i]);
				}
			}
			if (supp1 && !tmpJunction1[cubic1l - 1].equals(crossPoints[fromPrev][crossPointsCount[fromPrev] - 1])) {
				tmpJunction1[cubic1l++].set(crossPoints[fromPrev][crossPointsCount[fromPrev] - 1]);
			}
		}

		// Must be emitted before the loop below, which reuses tmpJunction0 and tmpJunction1 for
		// each entry.
		res.add(TwoEdgeGeometry.generate(tmpJunction1, cubic1l, tmpJunction0, cubic0l, 
				flipStreetU, NormalisedTR.instance, new MultiUVRoutine(MultiUVRoutine.TextureRoutineMethod.STREET_LANE_SHIFT_FROM_WIDEST,uvs)
				).getGeometry(),TransitionUtilities.DEFAULT_JUNCTION_START_RULE);

		for (int i = 0; i < num; ++i){
			if(i!=from && i!=to){
				int iPrev = (i + num - 1) % num;
				int len0 = 0;
				int len1 = 0;

				Vector3Df[] points=null;
				int pointsLen=-1;
				// len0 counts steps forward to the first junction connector and picks the cubic on
				// that side; len1 counts steps backward.
				for(int iP=i;;){
					iP=(iP+1)%num;
					if(iP==from){
						points=tmpCubic1;
						pointsLen=cubic1n;
						break;
					}else if(iP==to){
						points=tmpCubic0;
						pointsLen=cubic0n;
						break;
					}
					len0++;
				}
				assert(points!=null && pointsLen!=-1);

				for(int iP=i;;){
					iP=(iP+num-1)%num;
					if(iP==from || iP==to){
						break;
					}
					len1++;
				}

				int totalLen=len0+len1+1;

				int cutCubic0n=0;
				cutCubic0n+=fill(crossPoints[iPrev],(len1==0?0:	Math.max(0, (crossPointsCount[iPrev] / 2.0f - 1)))	,crossPointsCount[iPrev]-2,tmpJunction0,cutCubic0n);
				tmpJunction0[cutCubic0n++].set(crossPoints[iPrev][crossPointsCount[iPrev] - 1]);
				cutCubic0n+=fill(crossPoints[i],0,				((len0==0?crossPointsCount[i]:(crossPointsCount[i]/2.0f))-1),tmpJunction0,cutCubic0n);

				// Takes this connector's share of that cubic, running backwards. pointsLen 7, len1
				// 0 and totalLen 2 give the range 3.0 down to 0.
				int cutCubic1n=fill(points,((pointsLen-1)*(len1+1))/(float)totalLen,((pointsLen-1)*(len1))/(float)totalLen,tmpJunction1,0);

				JunctionEntryUV1Routine spdUV = new JunctionEntryUV1Routine(crossPoints[i][0], crossPoints[iPrev][crossPointsCount[iPrev] - 1], this.streetForward[i]);
				JunctionEntryUV1Routine spdUVExtreme = new JunctionEntryUV1Routine(crossPoints[i][0], crossPoints[iPrev][crossPointsCount[iPrev] - 1], !this.streetForward[i]);
				TwoEdgeGeometry.generate(
						res.transitionEntries[nonZeroToOrig[i]].getGeom(),
						tmpJunction0, cutCubic0n,
						tmpJunction1, cutCubic1n,
						false,
						new DirectionTR(crossPoints[iPrev][crossPointsCount[iPrev] - 1], crossPoints[i][0]),
						new TwoPointUVRoutine(crossPoints[i][0], crossPoints[iPrev][crossPointsCount[iPrev] - 1], numLanes[i]),
						spdUV,
						spdUVExtreme
				);
				//Set entry metadata for offseter
				res.transitionEntries[nonZeroToOrig[i]].setEntryMetadata(this.streetForward[i] ? spdUV.getAbsULength() : spdUVExtreme.getAbsULength(), this.streetForward[i] ? spdUV.getV0Depth() : spdUVExtreme.getV0Depth(), this.streetForward[i] ? spdUV.getV1Depth() : spdUVExtreme.getV1Depth(), false);
			}
		}
	}
	/**
	 * Copies the fractional polyline range start..end into to at offset and returns the number of
	 * points written; end < start walks backwards. Forward 0.5 to 2.0 writes the point at 0.5,
	 * then points 1 and 2. Backward 3 to 0 writes points 3, 2 and 1, then the point at 0.
	 */
	private static int fill(Vector3Df[] from,float start,float end,Vector3Df[] to,int offset){
		boolean counterClockWise=end<start;
		int loc=0;
		int fromI0=(int)Math.floor(start);
		int fromIEnd=(int)Math.floor(end);
		if(!counterClockWise || fromI0!=start){
			LinearInterpolation.interpolate(from[fromI0],from[fromI0+1],start-fromI0,to[offset+loc++]);
		}
		if(counterClockWise){
			for(int i=0;i< fromI0 - fromIEnd;++i){
				to[offset+loc++].set(from[fromI0-i]);
			}
		}else{
			for(int i= fromI0+1; i<=fromIEnd; ++i){
				to[offset+loc++].set(from[i]);
			}
		}
		if(fromIEnd>=0 && (counterClockWise || fromIEnd!=end)){
			LinearInterpolation.interpolate(from[fromIEnd],from[fromIEnd+1],end-fromIEnd,to[offset+loc++]);
		}
		return loc;
	}

	/**
	 * Scratch tangents shared by compInnerOuterPoints and, as a mid-point output, by
	 * spreadMiddleIndicies.
	 */
	private static final Vector3Df tmpT0 = new Vector3Df();
	private static final Vector3Df tmpT1 = new Vector3Df();

	/**
	 * Edge buffers for the junction strip, then reused for each junction entry patch.
	 */
	private static final Vector3Df[] tmpJunction0 = TransitionUtilities.allocateVec256();
	private static final Vector3Df[] tmpJunction1 = TransitionUtilities.allocateVec256();

	/**
	 * Reversing in place leaves the shared tmpInner run reversed afterwards. Returns null for a
	 * zero-width stripe.
	 */
	private C3DGeometry createSidewalk(Vector3Df[] inner, int innerCount, Vector3Df[] outer, int outerCount, int index) {
		// flip output to have consistent clockwise ordering
		ArrayUtilities.reverseArrayRange(inner, 0, innerCount);

		// check if stripe is non zero width
		if (!TransitionUtilities.isStripeValid(inner, innerCount,
				outer, outerCount, EPS)) {
			return null;
		}
		GeomCompressor geom = TwoEdgeGeometry.generate(
				inner, innerCount,
				outer, outerCount,
				SingleEdgeTR.instance);
		geom.createStitchedUVs(0);
		return geom.getGeometry();
	}

	private static final Vector3Df[] tmpCorner = new Vector3Df[TransitionUtilities.MAX_NUM_POINTS];

	/**
	 * Supporter ends are left out of the corner, and fewer than three remaining points, which
	 * enclose no area, give no corner. The polygon keeps outer[st] first and then walks the rest
	 * backward. tmpCorner holds references into outer.
	 */
	private void createCorner(Vector3Df[] outer, int outerCount, int index, int num, Result res) {
		// With both supporters and outerCount 5, st = 1 and end = 4, so the polygon is outer[1],
		// outer[3], outer[2].
		int st = 0;
		int end = outerCount;
		if (hasSupportPoint(4 * index + 3)) {
			st++;
		}
		if (hasSupportPoint(4 * ((index + 1) % num))) {
			end--;
		}
		if (end - st < 3) {
			return;
		}
		int ri = 0;
		tmpCorner[ri++] = outer[st];
		for (int i = end - 1; i > st; --i) {
			tmpCorner[ri++] = outer[i];
		}
		res.add(TessellationUtilities.createGeometry(tmpCorner, 0, ri),TransitionUtilities.DEFAULT_CORNER_START_RULE);
	}

	/**
	 * A supporter counts only when it lies more than EPS away from the set-back point in the same
	 * slot.
	 */
	private boolean hasSupportPoint(int i) {
		if (voSupporters[i] != null) {
			if (voSupporters[i].distance(vo[i]) > EPS) {
				return true;
			}
		}
		return false;
	}

	//----------------------------------------------------------------------
	//------------------- Code for generation of contour of around node-----
	//----------------------------------------------------------------------
	private static final Vector3Df tmpNegT0 = new Vector3Df();
	/**
	 * Negated junction curves with y cleared, used as cubic end tangents in createJunction.
	 */
	private static final Vector3Df tmpNegT1 = new Vector3Df();

	@Override
	public int getContour(int index, float precision, FloatList result) {
		boolean emptyPrev = origToNonZero[(index - 1 + origToNonZero.length) % origToNonZero.length] == -1;
		boolean empty = origToNonZero[index] == -1;
		if (emptyPrev && empty) {
			result.addAll(zeroPos[index].c);
			return 1;
		}

		index = nextNonZero(index);
		int n = vo.length / 4;
		int indexP = (index + n - 1) % n;
		TransitionUtilities.normalize2d(curves[nonZeroToOrig[indexP]], tmpT0Neg);
		TransitionUtilities.normalize2d(curves[nonZeroToOrig[index]], tmpT1Neg);
		tmpT0Neg.negate(tmpT0Neg);
		tmpT1Neg.negate(tmpT1Neg);

		int num = vo.length / 4;
		ensureSize(num);

		//point supporter for first and last point in outer sidewalk segment
		boolean supp0 = false;
		boolean supp1 = false;
		if (cornerStyle == TransitionGenerator.TransitionContext.CornerStlye.ARCS) {
			compInnerOuterPoints(indexP, num, precision);
		} else {
			int index0 = 0;
			tmpOuter[indexP][index0++].set(vo[indexP * 4 + 3]);
			if(voSupporters[indexP * 4 + 3] != null) {
				//Need to add support point
				tmpOuter[indexP][index0++].set(voSupporters[indexP * 4 + 3]);
				supp0 = true;
			}
			if(voSupporters[index * 4] != null) {
				//Need to add support point
				tmpOuter[indexP][index0++].set(voSupporters[index * 4]);
				supp1 = true;
			}
			tmpOuter[indexP][index0++].set(vo[index * 4]);
			tmpOuterCounts[indexP] = index0;
		}

		// With width on both sides the whole run is appended in reverse; otherwise findHalfs picks
		// the part for the side that has width, using the supporter flags.
		if (!emptyPrev && !empty) {
			//Both neighbours have width: whole outer segment, reversed
			for (int j = tmpOuterCounts[indexP] - 1; j >= 0; --j) {
				result.addAll(tmpOuter[indexP][j].c);
			}
			return tmpOuterCounts[indexP];
		}
		return TransitionUtilities.findHalfs(false, empty, result, tmpOuter[indexP], tmpOuterCounts[indexP], supp0?1:0, supp1?1:0);
	}
}
