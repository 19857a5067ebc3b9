/*
 * Builds the geometry of a freeway node where the two streets named in globalJunction run through
 * and further streets attach on either side. The constructor first sorts the streets into a LEFT
 * and a RIGHT side around the through direction. It then lays out, in a fixed order, middle
 * connectors, inner connectors, arms along a per-side centreline, and extensions towards each
 * street's far node; each step reads the connectors, armIT and curveHandles left by the earlier
 * ones. create turns those connectors into road and sidewalk meshes, and getConnection,
 * getCurveHandle and getContour expose attachment points and the outline. Scratch buffers and
 * several temporaries are static, so every instance overwrites the same objects during each call.
 */
package com.talmetra.geometry.streets.transitions;

import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.geometry.streets.Connector;
import com.talmetra.geometry.streets.ConnectorParams;
import com.talmetra.geometry.streets.CubicConnector;
import com.talmetra.geometry.streets.TransitionGenerator.ConnectorContext;
import com.talmetra.geometry.streets.TransitionGenerator.TransitionContext;
import com.talmetra.geometry.streets.twoEdgeGeom.MultiUVRoutine;
import com.talmetra.geometry.streets.twoEdgeGeom.NormalisedTR;
import com.talmetra.geometry.streets.twoEdgeGeom.QuadTR2;
import com.talmetra.geometry.streets.twoEdgeGeom.SingleEdgeTR;
import com.talmetra.geometry.streets.twoEdgeGeom.TessellationUtilities;
import com.talmetra.geometry.streets.twoEdgeGeom.TwoEdgeGeometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.corebounce.collections.FloatList;
import org.corebounce.lib3d2.buffers.GeomCompressor;
import org.corebounce.math.Cubic3D;
import org.corebounce.math.LinearInterpolation;
import org.corebounce.math.MathUtilities;
import org.corebounce.math.StreetGeometryUtilities;
import org.corebounce.math.Vector3Df;
import org.corebounce.util.ArrayUtilities;

public class FreewayJn implements ITransition {
	/**
	 * Multiplies context.arcRadius before buildMidConnectors derives the set-back and the arc
	 * position from it.
	 */
	public static final float ARC_FACTOR = 3f;
	/**
	 * indexe into connectors array extensions.
	 */
	private static final int LEFT_EXTENSION = 0, LEFT_ARM = 1, LEFT_MIDDLE = 2,
			LEFT_INNER = 3, RIGHT_INNER = 4, RIGHT_MIDDLE = 5, RIGHT_ARM = 6,
			RIGHT_EXTENSION = 7;
	/**
	 * Corner indices inside one connector: 0 and 3 are the outer sidewalk borders and 1 and 2 the
	 * street edges, as setFrom writes them; LEFT and RIGHT index the two sides of the through
	 * street.
	 */
	private static final int SWR = 0, STR = 1, STL = 2, SWL = 3, LEFT = 0,
			RIGHT = 1;
	/**
	 * Slots of curveHandles[side]: the handle at the arm end, the handle where the extension
	 * begins on the street's centre curve, and the outward handle returned by getCurveHandle.
	 */
	static final int CURVE_EXTENSION_START = 0, CURVE_EXTENSION_END = 1,
			CURVE_OUTER = 2;
	/**
	 * Lets loops visit LEFT and then RIGHT with a for-each.
	 */
	private static final int[] LEFT_RIGHT = new int[] { LEFT, RIGHT };
	/**
	 * Maps an original street index, meaning its position in the constructor's array, to LEFT or
	 * RIGHT; buildOriginalMaps fills it for zero-width streets too.
	 */
	private int[] originalToSide;
	/**
	 * Maps an original street index to its slot in its side's sorted array; zero-width streets
	 * keep 0 here and are resolved through zeroOriginalToPreviousIndex instead.
	 */
	private int[] originalToIndex;
	/**
	 * Inverse of originalToIndex per side, used to find lane counts and transition entries for a
	 * side slot.
	 */
	private int[][] sideIndexToOriginal = new int[2][];
	/**
	 * Indexed [kind][side slot][corner], where kind is one of the eight constants above and both
	 * INNER kinds hold a single four-corner entry. Slots can share one array, for example an
	 * extension that is just its arm or an arm replaced by its middle connector, so changing
	 * corners in place affects every alias.
	 */
	private Vector3Df[][][] connectors = new Vector3Df[8][][];
	/**
	 * the 0 vector in this array is always the one closer to the junction.
	 */
	private Vector3Df[][] junctionConnectors = new Vector3Df[2][2];
	/**
	 * [side][CURVE_*][side slot]; buildArms fills the start slot and buildExtensions the other
	 * two.
	 */
	private Vector3Df[][][] curveHandles = new Vector3Df[2][3][];
	/**
	 * Each original street's own curve handle, returned by getCurveHandle for zero-width streets,
	 * which get no computed handles.
	 */
	private Vector3Df[] curveHandles2;
	/**
	 * Offset of each original street from TransitionUtilities.getOffset; getConnection scales its
	 * rotated handle to this length.
	 */
	private float[] connectorOffsets;
	/**
	 * The node position; its y value is copied onto intersection and far-node points so the layout
	 * stays at node height.
	 */
	private Vector3Df position;
	/**
	 * [side][index] contains 0 for forward side 1 for backward side
	 */
	private int[][] uValue;
	/**
	 * Set in buildMidConnectors and returned unchanged by getOffsetCenter.
	 */
	private Vector3Df geometricCenter;
	/**
	 * The global streets that form the junction.
	 */
	private int[] globalJunction = null;
	/**
	 * [side] contains the index of the junction street along this side.
	 */
	private int[] junction = null;
	/**
	 * Unit tangents in the xz plane of the junction street on each side; every inner cubic takes
	 * both of its handles from these.
	 */
	private Vector3Df[] junctionTangents = new Vector3Df[2];
	/**
	 * Horizontal unit vector at the gap angle from findGap, negated in buildOriginalMaps when
	 * needed; buildMidConnectors places the arc position against it.
	 */
	private Vector3Df junctionNormal;
	/**
	 * Lane count of each original street, indexed like the constructor's array.
	 */
	private int[] globalLaneCount;
	/**
	 * Per side, the summed street widths plus the outer sidewalk of the first and of the last
	 * street.
	 */
	private float[] inOutWidths = new float[2];
	/**
	 * the arm on each side is defined by a single tween value which is the
	 * tween value at which the arm to the left/right intersects the
	 * Structure in the middle.
	 */
	private IndexTween[][] armIT = new IndexTween[2][];
	/**
	 * True when one side has a single street and the other side's street widths exceed it by more
	 * than 0.7 of the narrowest street; create then splits the through-street strip at the
	 * junction street.
	 */
	private boolean junctionGeometry;
	/**
	 * [side][i] is where the sidewalk of street i meets the sidewalk of street i+1, or null when
	 * they have no sidewalk or do not meet; the last slot of each side stays null.
	 */
	private Vector3Df[][] sWIntersection = new Vector3Df[2][];
	/**
	 * Set in buildExtensions for a street whose sidewalk misses its neighbour's; getConnection
	 * reports such a street as not valid.
	 */
	private boolean[][] invalidStreets = new boolean[2][];
	/**
	 * Texture coordinates from TransitionUtilities.widthChangeUVs, used by the lane-shift strip in
	 * create.
	 */
	private float uvs[];
	/**
	 * Chooses the flip of the through-street strip in create and which inner widths feed
	 * widthChangeUVs in the constructor.
	 */
	private boolean flipStreetU;
	/**
	 * Lane counts on both sides of the junction street, each at least 1, used by the first-line UV
	 * routines when junctionGeometry is set.
	 */
	private int[] lanesBeforeAfterJnGeom = new int[2];
	/**
	 * A point on each of the two outermost inner cubics, one per side, used as the single
	 * attachment point for zero-width streets.
	 */
	private Vector3Df[] zeroPos = new Vector3Df[2];
	/**
	 * One vertex count for all inner cubics, so neighbouring inner strips have equal point counts.
	 */
	private int verts;
	/**
	 * Static result holder shared by all instances; its points are only valid until the next
	 * polylinePolyline2D call.
	 */
	static StreetGeometryUtilities.PolylinePolyline2DResult tmpPolylineResult = new StreetGeometryUtilities.PolylinePolyline2DResult();
	private static Vector3Df tV1 = new Vector3Df(), tV2 = new Vector3Df();
	/**
	 * Polyline buffers passed between methods as input and output arrays; a callee must not write
	 * a buffer its caller still reads, which is why calls swap between tmp1 to tmp5.
	 */
	private static Vector3Df tmp1[] = TransitionUtilities.allocateVec256();
	private static Vector3Df tmp2[] = TransitionUtilities.allocateVec256();
	private static Vector3Df tmp3[] = TransitionUtilities.allocateVec256();
	private static Vector3Df tmp4[] = TransitionUtilities.allocateVec256();
	private static Vector3Df tmp5[] = TransitionUtilities.allocateVec256();
	static StreetGeometryUtilities.Projection2DResult projRes = new StreetGeometryUtilities.Projection2DResult();
	static StreetGeometryUtilities.Projection2DResult tmpProjRes = new StreetGeometryUtilities.Projection2DResult();
	static Cubic3D tmpCubic = new Cubic3D();
	/**
	 * Per-vertex distance arrays filled by TessellationUtilities.compDist in
	 * buildExtensionSidewalkTriangle.
	 */
	static float[] tmpFloat1 = new float[TransitionUtilities.MAX_NUM_POINTS];
	static float[] tmpFloat2 = new float[TransitionUtilities.MAX_NUM_POINTS];

	/**
	 * Far end of the junction street on one side, captured in buildArms so buildCenterline can
	 * rebuild the same centreline later.
	 */
	private class CC {
		Vector3Df curve;
		Vector3Df farNode;
		Vector3Df farCurve;
		float offset;

		CC(final Vector3Df farNode, final Vector3Df farCurve,
				final Vector3Df curve, final float offset) {
			this.farNode = farNode;
			this.farCurve = farCurve;
			this.offset = offset;
			this.curve = curve;
		}
	}

	/**
	 * One CC per side, set in buildArms and read by every later buildCenterline call.
	 */
	CC cc[] = new CC[2];
	/**
	 * [originalIndex] contains the index of the first not zero width element,
	 * which is the same node that transitions into this node. -1 if not 0
	 * width.
	 */
	private int[] zeroOriginalToPreviousIndex;

	public FreewayJn(final TransitionContext context,
			final ConnectorContext[] contexts2, final int[] globalJunction) {
		assert context.type == TransitionContext.NodeType.FREEWAY;
		final int count = contexts2.length;
		this.globalJunction = globalJunction;
		this.position = context.position;
		assert contexts2.length == count;
		this.globalLaneCount = new int[count];
		this.connectorOffsets = new float[count];
		// Offsets and lane counts are stored per original index, since getConnection and
		// buildExtensionStreet look them up by that index.
		for (int i = 0; i < count; i++) {
			this.connectorOffsets[i] = TransitionUtilities
					.getOffset(contexts2[i]);
			globalLaneCount[i] = contexts2[i].numLanes;
		}
		// buildOriginalMaps must run first: it sets the side maps, junction, junctionTangents,
		// junctionNormal, inOutWidths and junctionGeometry that every later build step reads.
		ConnectorContext[][] contexts = buildOriginalMaps(contexts2, count,
				context,
				Math.max(0, context.radiusInner) + Math.max(0, context.streetWidth));
		float innerRadius = Math.max(0, context.radiusInner * 2);
		float maxJunctionWidth = MathUtilities.max(
				Math.max(inOutWidths[0], inOutWidths[1]),
				Math.abs(inOutWidths[0] - inOutWidths[1]), innerRadius) / 2;
		// Order matters: inner connectors copy middle corners, arms start from middle corners and
		// the centreline, and extensions need the arms, armIT and the start handles.
		buildMidConnectors(contexts, context);
		buildInnerConnectors(contexts);
		buildArms(contexts, context);
		buildExtensions(contexts, context);
		float minWidth = Float.MAX_VALUE;
		for (ConnectorContext connContext : contexts2) {
			minWidth = Math.min(connContext.sww0 + connContext.sw
					+ connContext.sww1, minWidth);
		}
		// flipStreetU is the first context.jn street's forward flag XOR whether it lies on RIGHT,
		// so a forward street on LEFT gives true and a forward street on RIGHT gives false.
		boolean onSideOne = originalToSide[context.jn[0]] == RIGHT;
		flipStreetU = contexts2[context.jn[0]].forward ^ onSideOne;
		if (junctionGeometry) {
			uvs = TransitionUtilities.widthChangeUVs(contexts2, context,
					contexts2[globalJunction[0]].sw,
					contexts2[globalJunction[1]].sw);
			// jSide is the side with several streets, since junctionGeometry only holds when the
			// other side has exactly one. Lanes before the junction street go to slot 1 and lanes
			// after it to slot 0; lanes 2, 3, 1 with the junction at 1 give {1, 2}. Both are
			// raised to at least 1, and the pair is swapped when jSide is 0.
			int jSide = contexts[0].length == 1 ? 1 : 0;
			for (int i = 0; (i < contexts[jSide].length) && (i < junction[jSide]); i++) {
				lanesBeforeAfterJnGeom[1] += contexts[jSide][i].numLanes;
			}
			for (int i = junction[jSide] + 1; i < contexts[jSide].length; i++) {
				lanesBeforeAfterJnGeom[0] += contexts[jSide][i].numLanes;
			}
			for(int i = 0; i < 2; i++)
				lanesBeforeAfterJnGeom[i] = Math.max(1, lanesBeforeAfterJnGeom[i]);
			if (jSide == 0) {
				ArrayUtilities.reverseArrayRange(lanesBeforeAfterJnGeom, 0, 2);
			}
		} else {
			// Without junction geometry, the street widths at the two inner connectors (corner 1
			// to corner 2) and each side's lane sum feed the width-change UVs, with flipStreetU
			// choosing which side counts as the left one.
			final int side = flipStreetU ? LEFT : RIGHT;
			Vector3Df[] connLeft = connectors[side != LEFT ? RIGHT_INNER
					: LEFT_INNER][0];
			Vector3Df[] connRight = connectors[side != LEFT ? LEFT_INNER
					: RIGHT_INNER][0];
			float widthLeft = connLeft[2].distance(connLeft[1]);
			float widthRight = connRight[2].distance(connRight[1]);
			int numLanes1 = 0;
			int numLanes2 = 0;
			for (ConnectorContext connectorContext : contexts[side != RIGHT ? LEFT
					: RIGHT]) {
				numLanes1 += connectorContext.numLanes;
			}
			for (ConnectorContext connectorContext : contexts[side != RIGHT ? RIGHT
					: LEFT]) {
				numLanes2 += connectorContext.numLanes;
			}
			uvs = TransitionUtilities.widthChangeUVs(contexts2, context,
					widthLeft, widthRight, numLanes1, numLanes2);
		}
		curveHandles2 = new Vector3Df[count];
		for (int j = 0; j < contexts2.length; j++) {
			curveHandles2[j] = contexts2[j].curve;
		}
		// The count is the largest of the four inner cubics at this precision, so all inner strips
		// can share it.
		verts = compMaxVertsInnerCubic(context.precision);
		// zeroPos[LEFT] comes from the cubic between left inner corner 3 and right inner corner 0,
		// zeroPos[RIGHT] from left corner 0 and right corner 3, the same end pairs create uses for
		// the two outermost inner strips.
		zeroPos[LEFT] = buildInnerCubic3D(connectors[LEFT_INNER][0][3],
				connectors[RIGHT_INNER][0][0], verts, 0.5f);
		zeroPos[RIGHT] = buildInnerCubic3D(connectors[LEFT_INNER][0][0],
				connectors[RIGHT_INNER][0][3], verts, 0.5f);
	}

	private void buildExtensions(final ConnectorContext[][] contexts,
			final TransitionContext context) {
		// The centreline goes into tmp3 because tmp1, tmp2 and tmp4 receive the sidewalk polylines
		// below.
		for (final int side : LEFT_RIGHT) {
			buildCenterline(side, cc[side], context.precision, tmp3, tmpCubic);
			curveHandles[side][CURVE_EXTENSION_END] = new Vector3Df[contexts[side].length];
			curveHandles[side][CURVE_OUTER] = new Vector3Df[contexts[side].length];
			sWIntersection[side] = new Vector3Df[contexts[side].length];
			this.invalidStreets[side] = new boolean[contexts[side].length];
			// dIndex0 selects this side's extension connectors, dIndex1 its arm connectors.
			int dIndex0 = side == LEFT ? LEFT_EXTENSION : RIGHT_EXTENSION;
			int dIndex1 = side == LEFT ? LEFT_ARM : RIGHT_ARM;
			for (int index = 0; index < contexts[side].length; index++) {
				/**
				 * build sidewalk transitions from the intersections of the two
				 * arms if there is a sidewalk
				 */
				if (index != contexts[side].length - 1) {
					// A sidewalk lies between street index and index+1 when either facing sidewalk
					// is wider than 0.01.
					if (contexts[side][index].sww0 > 0.01
							|| contexts[side][index + 1].sww1 > 0.01) {
						// The arm edge fills armIT.index+2 points; the extension is copied over it
						// from the arm's last point on, replacing that point, because
						// calcExtensionGeometry starts at the same arm corner.
						int swStart0 = armIT[side][index].index + 1;
						buildArmGeometry(side, index, tmp3,
								armIT[side][index], SWL, tmp1);
						int len0 = calcExtensionGeometry(index, side,
								SWL, contexts, context, tmp4, null);
						for (int i = 0; i < len0; i++) {
							tmp1[swStart0 + i].set(tmp4[i]);
						}
						int swStart1 = armIT[side][index + 1].index + 1;
						buildArmGeometry(side, index + 1, tmp3,
								armIT[side][index + 1], SWR, tmp2);
						int len1 = calcExtensionGeometry(index + 1, side, SWR,
								contexts, context, tmp4, null);
						for (int i = 0; i < len1; i++) {
							tmp2[swStart1 + i].set(tmp4[i]);
						}
						// polylinePolyline2D collects crossings of the two sidewalk edges in a
						// map; only the first value its iterator returns is used, with y reset to
						// node height.
						tmpPolylineResult.points.clear();
						StreetGeometryUtilities.polylinePolyline2D(tmp1, len0
								+ swStart0, tmp2, len1 + swStart1,
								2,
								tmpPolylineResult);
						Iterator<StreetGeometryUtilities.TwoPoints> it = tmpPolylineResult.points
								.values().iterator();
						if (it.hasNext()) {
							sWIntersection[side][index] = new Vector3Df(
									it.next().pointA);
							sWIntersection[side][index].c[1] = this.position.c[1];
						} else {
							sWIntersection[side][index] = null;
							/**
							 * The sidewalks do not intersect: mark the street
							 * whose far node is closer as invalid.
							 */
							if (contexts[side][index].farNode
									.distanceSquared(this.position) < contexts[side][index + 1].farNode
									.distanceSquared(this.position)) {
								invalidStreets[side][index] = true;
							} else {
								invalidStreets[side][index + 1] = true;
							}
						}
					} else {
						sWIntersection[side][index] = null;
					}
				}
				// Applies to a side with one street, or when the street's own sidewalks and the
				// facing sidewalks of both neighbours are all under 0.01 wide.
				if (contexts[side].length == 1
						|| (contexts[side][index].sww0 < 0.01f
								&& contexts[side][index].sww1 < 0.01f
								&& (index == 0 || contexts[side][index - 1].sww0 < 0.01f) && (index == contexts[side].length - 1 || contexts[side][index + 1].sww1 < 0.01f))) {
					/**
					 * there are no sidewalks: the extension is the arm.
					 */
					connectors[dIndex0][index] = connectors[dIndex1][index];
					curveHandles[side][CURVE_OUTER][index] = curveHandles[side][CURVE_EXTENSION_START][index];
					// The end handle is left as a zero vector; buildExtensionStreet and
					// buildExtensionEdge return before reading it, because the arm and extension
					// corners are the same objects.
					curveHandles[side][CURVE_EXTENSION_END][index] = new Vector3Df();
					continue;
				}
				/**
				 * Calculate where to split a curve to find a S vs W street
				 */
				Cubic3D split = new Cubic3D();
				// Samples the street's centre edge into tmp1 and keeps the same cubic in split for
				// the handle split below.
				int count = calcExtensionGeometry(index, side, -1, contexts,
						context, tmp1, split);
				// itW and itS locate the sidewalk intersections with the previous and the next
				// neighbour on that centre polyline; a null intersection yields index -1, a
				// missing neighbour the default (0, 0).
				IndexTween itW;
				if (index > 0) {
					itW = new IndexTween(sWIntersection[side][index - 1], tmp1,
							count);
				} else {
					itW = new IndexTween();
				}
				IndexTween itS;
				if (index < contexts[side].length - 1) {
					itS = new IndexTween(sWIntersection[side][index], tmp1, count);
				} else {
					itS = new IndexTween();
				}
				Vector3Df origCurve;
				// The next-neighbour intersection is used when it lies farther along the centre
				// than the previous one (or this is the first street) and is in front of the arm
				// line from corner 0 to corner 3; the extension then starts there with its SWL
				// corner and steps towards the matching centre point. Otherwise the previous
				// intersection is tried with SWR first, and failing both the extension is the arm.
				if (index < contexts[side].length - 1
						&& (itS.biggerThan(itW) || index == 0)
						&& sWIntersection[side][index] != null
						&& isInFront(connectors[dIndex1][index][0],
								connectors[dIndex1][index][3],
								sWIntersection[side][index])) {
					origCurve = itS.get(tmp1);
					Vector3Df direction = origCurve
							.sub(sWIntersection[side][index]);
					direction.normalize();
					setFrom(dIndex0, index, new Vector3Df(
							sWIntersection[side][index]), STR,
							contexts[side][index], direction);
				} else if (index > 0
						&& sWIntersection[side][index - 1] != null
						&& isInFront(connectors[dIndex1][index][0],
								connectors[dIndex1][index][3],
								sWIntersection[side][index - 1])) {
					origCurve = itW.get(tmp1);
					Vector3Df direction = origCurve
							.sub(sWIntersection[side][index - 1]);
					direction.normalize();
					setFrom(dIndex0, index, new Vector3Df(
							sWIntersection[side][index - 1]), -1,
							contexts[side][index], direction);
				} else {
					connectors[dIndex0][index] = connectors[dIndex1][index];
					origCurve = connectors[dIndex1][index][0].add(
							connectors[dIndex1][index][3]).mul(0.5f);
				}
				// The centre cubic is split at the parameter snapped to origCurve; handles[1]
				// becomes the extension-end handle and handles[2] the outward handle, each divided
				// by the distance from origCurve to the curve start or to the far node, with 0
				// treated as 1.
				Vector3Df[] handles = Cubic3D.split(split, new float[] { split
						.snap(origCurve, 100) });
				curveHandles[side][CURVE_EXTENSION_END][index] = handles[1];
				float distance = origCurve.distance(tmp1[0]);
				handles[1].mulEq(1f / (distance == 0 ? 1 : distance));
				curveHandles[side][CURVE_OUTER][index] = handles[2];
				distance = origCurve.distance(contexts[side][index].farNode);
				handles[2].mulEq(1f / (distance == 0 ? 1 : distance));
			}
		}
	}

	/**
	 * Samples the street's own curve from the node position to its far node, both at node height,
	 * into tmp and returns the point count; setIT intersects this curve with shifted centrelines.
	 * The adapted handles get their y set to 0 before sampling.
	 */
	private int calcOriginalGeometry(final int index, final int side,
			final ConnectorContext[][] contexts,
			final TransitionContext context,
			final Vector3Df[] tmp) {
		final Vector3Df position = this.position;
		final Vector3Df farPos = farNodePos(-1, contexts[side][index]);
		farPos.c[1] = this.position.c[1];
		final Vector3Df curveHandle0 = contexts[side][index].curve;
		final Vector3Df curveHandle1 = contexts[side][index].farCurve;
		final Vector3Df adaptCurveHandle0 = new Vector3Df();
		final Vector3Df adaptCurveHandle1 = new Vector3Df();
		TransitionUtilities.adaptHandlesRelative(position, curveHandle0,
				farPos, curveHandle1, adaptCurveHandle0, adaptCurveHandle1);
		adaptCurveHandle0.c[1] = 0;
		adaptCurveHandle1.c[1] = 0;
		return TransitionUtilities.cubic(position,
				adaptCurveHandle0, farPos, adaptCurveHandle1,
				context.precision, tmp);
	}

	/**
	 * Constructs the approximated cubic.
	 * 
	 * @param index
	 *            the connector element
	 * @param side
	 *            LEFT/RIGHT
	 * @param sub
	 *            SWR/STR/STL/SWL, or a negative value for the street center
	 * @param contexts
	 *            all contexts
	 * @param context
	 *            the transition context
	 * @param vecs
	 *            the buffer.
	 * @param oCubic
	 *            receives the cubic if not null
	 * @return the number of elements produced
	 */
	private int calcExtensionGeometry(final int index, final int side,
			final int sub, final ConnectorContext[][] contexts,
			final TransitionContext context, final Vector3Df[] vecs, final Cubic3D oCubic) {
		// A non-negative sub starts at that arm corner and a negative one at the midpoint of the
		// arm's two street corners; farNodePos receives the same sub, so both ends refer to the
		// same edge.
		Vector3Df start = null;
		if (sub >= 0) {
			start = connectors
					[side == LEFT ? LEFT_ARM : RIGHT_ARM][index][sub];
		} else {
			start = connectors
					[side == LEFT ? LEFT_ARM : RIGHT_ARM][index][2]
					.add(connectors[side == LEFT ? LEFT_ARM
							: RIGHT_ARM][index][1]);
			start.mulEq(0.5f);
		}
		final Vector3Df farPos = farNodePos(sub, contexts[side][index]);
		farPos.c[1] = this.position.c[1];
		// The start handle comes from CURVE_EXTENSION_START, which buildArms sets, so buildArms
		// must run first.
		final Vector3Df curveHandle0 = curveHandles[side][CURVE_EXTENSION_START][index];
		final Vector3Df curveHandle1 = contexts[side][index].farCurve;
		final Vector3Df adaptCurveHandle0 = new Vector3Df();
		final Vector3Df adaptCurveHandle1 = new Vector3Df();
		TransitionUtilities.adaptHandlesRelative(start, curveHandle0, farPos,
				curveHandle1, adaptCurveHandle0, adaptCurveHandle1);
		adaptCurveHandle0.c[1] = 0;
		adaptCurveHandle1.c[1] = 0;
		if (oCubic != null) {
			oCubic.set(start, adaptCurveHandle0, farPos, adaptCurveHandle1);
		}
		return TransitionUtilities.cubic(start, adaptCurveHandle0,
				farPos, adaptCurveHandle1, context.precision, vecs);
	}

	/**
	 * @param sub
	 *            SWR/STR/STL/SWL
	 */
	Vector3Df farNodePos(final int sub, final ConnectorContext context) {
		// The lateral offset starts at -so; SWR falls through into STR and SWL into STL, so SWR
		// adds sww1 + sw/2 and SWL subtracts sww0 + sw/2, while any other sub keeps -so. With so
		// 0, sw 10 and sww1 2, SWR gives 7 and STR 5.
		float offset = -context.so;
		switch (sub) {
		case SWR:
			offset += context.sww1;
		case STR:
			offset += context.sw / 2;
			break;
		case SWL:
			offset -= context.sww0;
		case STL:
			offset -= context.sw / 2;
			break;
		}
		// farCurve turned a quarter turn in the xz plane as (z, 0, -x) and normalised; the result
		// is farNode moved by offset along it.
		Vector3Df sideways = new Vector3Df(context.farCurve.c[2], 0,
				-context.farCurve.c[0]);
		sideways.normalize();
		Vector3Df result = new Vector3Df();
		TransitionUtilities.mad(offset, sideways, context.farNode, result);
		return result;
	}

	/**
	 * Unit normal (-dz, 0, dx) of the chord from point i-1 to point i+1, or of the first segment
	 * when i is 0; i+1 must be a valid index.
	 */
	public static Vector3Df normalAt(final int i, final Vector3Df[] vecs) {
		int prev = Math.max(0, i - 1);
		int next = i + 1;
		Vector3Df normal = new Vector3Df(-vecs[next].c[2] + vecs[prev].c[2],
				0f, vecs[next].c[0] - vecs[prev].c[0]);
		normal.normalize();
		return normal;
	}

	/**
	 * For each side, builds the junction street's centreline and walks outward in both directions,
	 * letting setIT place each neighbour's arm where that neighbour's own curve crosses the
	 * centreline shifted to the neighbour's middle. The junction street's own arm then runs as far
	 * along the centreline as its direct neighbours reach.
	 */
	private void buildArms(final ConnectorContext[][] contexts,
			final TransitionContext context) {
		for (final int side : LEFT_RIGHT) {
			curveHandles[side][CURVE_EXTENSION_START] = new Vector3Df[contexts[side].length];
			armIT[side] = new IndexTween[contexts[side].length];
			// The junction street's tween starts at (0, 0), the start of the centreline, and setIT
			// can only raise it.
			armIT[side][junction[side]] = new IndexTween(0, 0);
			IndexTween it = armIT[side][junction[side]];
			ConnectorContext context2 = contexts[side][junction[side]];
			cc[side] = new CC(context2.farNode, context2.farCurve,
					context2.curve, TransitionUtilities.getOffset(context2));
			Cubic3D oCubic = new Cubic3D();
			int len = buildCenterline(side, cc[side], context.precision, tmp1,
					oCubic);
			// Shifts accumulate across streets: a junction sw of 10 with outward neighbours of 6
			// and 4 puts their shifted centrelines at 5+3 = 8 and 11+2 = 13, and the other
			// direction uses the mirrored negative values.
			float offset = context2.sw / 2;
			for (int j = junction[side] + 1; j < contexts[side].length; j++) {
				offset = setIT(side, j, 1, contexts, offset, tmp1, len, it,
						context);
			}
			float reverseOffset = -context2.sw / 2;
			for (int j = junction[side] - 1; j >= 0; j--) {
				reverseOffset = setIT(side, j, -1, contexts, reverseOffset,
						tmp1, len, it, context);
			}
			// Unmoved, the junction arm starts at the centreline start with the tangent's normal;
			// otherwise at its tween position with that segment's normal. Moving back by sw/2 +
			// sww0 gives the first corner setFrom writes.
			Vector3Df centerlinePosOrig = new Vector3Df();
			Vector3Df normal;
			if (it.index == 0 && it.tween == 0) {
				centerlinePosOrig.set(tmp1[0]);
				normal = new Vector3Df(-junctionTangents[side].c[2], 0f,
						junctionTangents[side].c[0]);
			} else {
				it.pos(tmp1, centerlinePosOrig);
				normal = it.normal(tmp1);
			}
			TransitionUtilities.mad(-context2.sw / 2 - context2.sww0,
					normal, centerlinePosOrig, centerlinePosOrig);
			setFrom(side == LEFT ? LEFT_ARM : RIGHT_ARM, junction[side],
					centerlinePosOrig, STR, context2, normal);
			moveArmsBehindMiddleToMiddle(side, junction[side]);
			// The centreline cubic is split at the arm start; handles[2] is kept as the start
			// handle, divided by the horizontal distance to the far node with 0 treated as 1.
			Vector3Df[] handles = Cubic3D.split(oCubic,
					new float[] { oCubic.snap(centerlinePosOrig, 100) });
			curveHandles[side][CURVE_EXTENSION_START][junction[side]] = handles[2];
			float distance = centerlinePosOrig
					.distance(new Vector3Df(context2.farNode.c[0],
							centerlinePosOrig.c[1], context2.farNode.c[2]));
			handles[2].mulEq(1f / (distance == 0 ? 1 : distance));
		}
	}

	/**
	 * Places the arm of street index on one side and returns the offset advanced past that street,
	 * so buildArms can chain calls outward; delta is 1 or -1 for the direction of travel.
	 */
	private float setIT(final int side, final int index, final int delta,
			final ConnectorContext[][] contexts, float offset,
			final Vector3Df[] tmp, final int len, IndexTween it,
			final TransitionContext context) {
		final ConnectorContext context2 = contexts[side][index];
		offset += delta * (context2.sw / 2);
		// offsetCurve writes one point per centreline vertex into tmp2, so a segment index found
		// on tmp2 also addresses the matching segment of tmp.
		offsetCurve(tmp, len, offset, tmp2);
		offset += delta * (context2.sw / 2);
		Vector3Df n = TransitionUtilities.normalAndScale(context2.farCurve,
				TransitionUtilities.getOffset(context2));
		n.add(context2.farNode, n);
		int len0 = calcOriginalGeometry(index, side, contexts, context, tmp3);
		IndexTween tween = new IndexTween();
		Vector3Df p0 = intersect(tmp3, len0, tmp2, len, tween);
		// The arm may reach no farther than 0.8 of the node-to-far-node distance minus the
		// distance from the shifted centreline's start to the node; a longer crossing is cut back
		// to that length along tmp2.
		float maxLen = (0.8f) * position.distance(context2.farNode)
				- tmp2[0].distance(position);
		if (tween.length(tmp2) > maxLen) {
			tween.setIfSmaller(new IndexTween(maxLen, tmp2, len));
			p0 = tween.get(tmp2);
		}
		// Only the two direct neighbours of the junction street can extend the junction street's
		// own tween.
		if (index == junction[side] - 1 || index == junction[side] + 1) {
			it.setIfBigger(tween);
		}
		// The start handle follows the centreline segment at the tween and takes the length of the
		// street's curve handle, with a zero segment length treated as 1.
		Vector3Df segment = tmp[tween.index + 1].sub(tmp[tween.index]);
		float segmentLen = segment.length();
		curveHandles[side][CURVE_EXTENSION_START][index] = segment.mul(context2.curve.length()
				/ (segmentLen == 0 ? 1 : segmentLen));
		// With a crossing, the arm is laid across the street from the crossing shifted back by
		// sw/2 + sww0, and pulled back to the middle connector if it ends up behind it.
		if (p0 != null) {
			armIT[side][index] = tween;
			Vector3Df normal = tween.normal(tmp);
			TransitionUtilities.mad(-context2.sw / 2
					- context2.sww0, normal, p0, p0);
			setFrom(side == LEFT ? LEFT_ARM : RIGHT_ARM, index, p0, STR,
					context2, normal);
			moveArmsBehindMiddleToMiddle(side, index);
		} else {
			armIT[side][index] = new IndexTween();
			Vector3Df normal = TransitionUtilities.normalAndScale(
					junctionTangents[side], 1f);
			setFrom(side == LEFT ? LEFT_ARM : RIGHT_ARM, index,
					new Vector3Df(connectors[side == LEFT ? LEFT_MIDDLE
							: RIGHT_MIDDLE][index][0]), -1, contexts[side][index],
							normal);
		}
		return offset;
	}

	/**
	 * Replaces the arm connectors by the middle connectors if any arm
	 * connector lies behind the middle line.
	 * 
	 * @param side
	 * @param index
	 */
	private void moveArmsBehindMiddleToMiddle(final int side, final int index) {
		final Vector3Df backPoint = connectors
				[side == LEFT ? LEFT_MIDDLE : RIGHT_MIDDLE][index][0];
		final Vector3Df backDir = new Vector3Df(connectors[side == LEFT ? LEFT_MIDDLE
				: RIGHT_MIDDLE][index][3]);
		backDir.sub(backPoint, backDir);
		// The middle line runs from corner 0 to corner 3; a negative y in the cross product of
		// (corner - corner 0) with that line marks a corner behind it. After a repair the arm
		// shares the middle connector's array.
		boolean repair = false;
		for (final Vector3Df element : connectors[side == LEFT ? LEFT_ARM
				: RIGHT_ARM][index]) {
			if (element.sub(backPoint, tV2).cross(backDir, tV1).c[1] < 0) {
				repair = true;
				break;
			}
		}
		if (!repair) {
			return;
		} else {
			connectors[side == LEFT ? LEFT_ARM : RIGHT_ARM][index] = connectors[side == LEFT ? LEFT_MIDDLE
					: RIGHT_MIDDLE][index];
		}
	}

	/**
	 * Samples the junction street's centreline on one side, from the midpoint of its middle
	 * connector's street corners to the far node shifted by cc.offset, into tmp1, and sets oCubic
	 * to the same cubic; every point gets the height of middle corner 0. Returns the point count;
	 * create, getContour and buildExtensions call it again to refill a buffer rather than keeping
	 * the points.
	 */
	private int buildCenterline(final int side, final CC cc,
			final float precision, final Vector3Df[] tmp1, final Cubic3D oCubic) {
		int len;
		{
			final Vector3Df[] con = connectors[side == LEFT ? LEFT_MIDDLE
					: RIGHT_MIDDLE][junction[side]];
			Vector3Df backPos = con[2].add(con[1]);
			backPos.mulEq(0.5f);
			final Vector3Df handle1 = new Vector3Df();
			final Vector3Df handle2 = new Vector3Df();
			final Vector3Df farPos = TransitionUtilities.normalAndScale(
					cc.farCurve, cc.offset);
			farPos.add(cc.farNode, farPos);
			farPos.c[1] = position.c[1];
			TransitionUtilities.adaptHandlesRelative(backPos, cc.curve,
					farPos, cc.farCurve, handle1, handle2);
			oCubic.set(backPos, handle1, farPos, handle2);
			len = TransitionUtilities.cubic(oCubic, TransitionUtilities
					.compNumPoints(backPos, handle1, farPos, handle2, precision),
					tmp1);
			for (int i = 0; i < len; i++) {
				tmp1[i].c[1] = con[0].c[1];
			}
		}
		return len;
	}

	/**
	 * Offsets the input line sideways.
	 * 
	 * @param in
	 *            the original line
	 * @param len
	 *            the number of vertices of line
	 * @param offset
	 *            the offset in which the line is moved
	 * @param out
	 *            the output line, which have the same number of entries
	 */
	private static void offsetCurve(final Vector3Df[] in, final int len,
			final float offset, final Vector3Df[] out) {
		assert len >= 2;
		// An inner vertex moves by the sum of its two segments' normals, each scaled to offset/2,
		// so the shift is the full offset only where both segments are collinear and shorter at
		// bends; the end vertices move the full offset along their single segment's normal. The
		// out entries are replaced with new vectors.
		for (int i = 2; i < len; i++) {
			Vector3Df p0 = in[i - 2];
			Vector3Df p1 = in[i - 1];
			Vector3Df p2 = in[i];
			Vector3Df v0 = p1.sub(p0);
			Vector3Df n0 = TransitionUtilities.normalAndScale(v0, offset / 2);
			Vector3Df v1 = p2.sub(p1);
			Vector3Df n1 = TransitionUtilities.normalAndScale(v1, offset / 2);
			out[i - 1] = n0.add(n1).add(p1);
		}
		Vector3Df shift = in[1].sub(in[0]);
		shift = TransitionUtilities.normalAndScale(shift, offset);
		out[0] = shift.add(in[0]);
		shift = in[len - 1].sub(in[len - 2]);
		shift = TransitionUtilities.normalAndScale(shift, offset);
		out[len - 1] = shift.add(in[len - 1]);
	}

	/**
	 * Looks for the first crossing, trying array1's segments from the start and array2's from the
	 * end; only the parameter ub on array2's segment has to lie in [0, 1]. On success it points it
	 * at that segment of array2 and returns the point at node height; otherwise it returns null
	 * and leaves it unchanged.
	 */
	private Vector3Df intersect(final Vector3Df[] array1, final int len1,
			final Vector3Df[] array2, final int len2, IndexTween it) {
		for (int i0 = 0; i0 < len1 - 1; i0++) {
			for (int i1 = len2 - 2; i1 >= 0; i1--) {
				StreetGeometryUtilities.lineLine2D(array1[i0].c,
						array1[i0 + 1].c, array2[i1].c, array2[i1 + 1].c, 2,
						lineLineTmp);
				if ((lineLineTmp.type == StreetGeometryUtilities.LineLine2DResult.Type.NOT_INTERSECTING || lineLineTmp.type == StreetGeometryUtilities.LineLine2DResult.Type.INTERSECTING)
						&& (lineLineTmp.ub >= 0 && lineLineTmp.ub <= 1)) {
					it.set(i1, new Vector3Df(lineLineTmp.point[0],
							this.position.c[1], lineLineTmp.point[1]),
							array2[i1], array2[i1 + 1]);
					return new Vector3Df(lineLineTmp.point[0],
							this.position.c[1], lineLineTmp.point[1]);
				}
			}
		}
		return null;
	}

	private void buildMidConnectors(final ConnectorContext[][] contexts,
			final TransitionContext context) {
		final float[] offsets = calculateOffset(contexts);
		// Angle between the left tangent and the reversed right tangent, kept at least 0.001 so
		// that tan(angle1 / 2) is not zero below.
		final float angle1 = Math.max(0.001f,
				junctionTangents[LEFT].angle(junctionTangents[RIGHT].mul(-1,
						tV1)));
		// The junction width is the largest of the inner radius, the two differences of offset
		// half-widths between the sides, and a tenth of the wider side.
		final float junctionWidth = MathUtilities.maxx(
				new float[] {
						context.radiusInner,
						Math.abs(inOutWidths[LEFT] / 2 + offsets[LEFT]
								- inOutWidths[RIGHT] / 2 + offsets[RIGHT]),
						Math.abs(inOutWidths[LEFT] / 2 - offsets[LEFT]
								- inOutWidths[RIGHT] / 2 - offsets[RIGHT]),
						Math.max(this.inOutWidths[LEFT],
								this.inOutWidths[RIGHT]) * 0.1f });
		final float arcRadius = ARC_FACTOR * context.arcRadius;
		final float arcRadiusParallelSetBack = TransitionUtilities
				.arcRadiusParallelSetBack(junctionWidth, arcRadius);
		// The arc centre sits the arc radius plus the larger offset half-width behind the node,
		// moved farther when offsetNormal * tan(angle1 / 2) is below the set-back; with a set-back
		// of 4 and angle1 = π/2 the tangent is 1, so offsetNormal becomes at least 4.
		float offsetNormal = arcRadius
				+ Math.max(-offsets[0] + inOutWidths[0] / 2, offsets[1]
						+ inOutWidths[1] / 2);
		if (offsetNormal * (float) Math.tan(angle1 / 2) < arcRadiusParallelSetBack) {
			offsetNormal = arcRadiusParallelSetBack
					/ (float) Math.tan(angle1 / 2);
		}
		final Vector3Df arcPos = position.add(junctionNormal.mul(-offsetNormal),
				null);
		geometricCenter = new Vector3Df();
		TransitionUtilities.mad(offsetNormal
				+ (offsets[0] - offsets[1]) / 2, junctionNormal, arcPos, geometricCenter);
		// Normals (-z, 0, x) of the two tangents; each side's corners are stepped along its
		// normal.
		Vector3Df[] vecs = new Vector3Df[] {
				new Vector3Df(-junctionTangents[LEFT].c[2], 0,
						junctionTangents[LEFT].c[0]),
				new Vector3Df(-junctionTangents[RIGHT].c[2], 0,
						junctionTangents[RIGHT].c[0]) };
		connectors[LEFT_INNER] = new Vector3Df[1][4];
		connectors[LEFT_MIDDLE] = new Vector3Df[contexts[0].length][4];
		connectors[LEFT_ARM] = new Vector3Df[contexts[0].length][4];
		connectors[LEFT_EXTENSION] = new Vector3Df[contexts[0].length][4];
		Vector3Df center0;
		// Above 0.1 rad the first left corner is measured from arcPos; when the left tangent is
		// almost the reverse of the right one it is measured from the node moved by the set-back
		// along the tangent. center0 lives in the static tV1 and is advanced in place.
		if (angle1 > 0.1f) {
			center0 = TransitionUtilities.mad(-offsetNormal
					- inOutWidths[0] / 2 - offsets[0], vecs[0],
					arcPos, tV1);
		} else {
			final Vector3Df correctedArcPos = TransitionUtilities
					.mad(arcRadiusParallelSetBack, junctionTangents[0],
							this.position, tV1);
			center0 = TransitionUtilities.mad(-inOutWidths[0] / 2 - offsets[0],
					vecs[0], correctedArcPos, correctedArcPos);
		}
		// Streets are laid from the last slot down. setFrom leaves center0 on this street's SWR
		// border; moving back by its sww1 and the next street's sww0 puts street index-1's STL
		// corner exactly on this street's STR corner, so the sidewalks between them overlap
		// instead of stacking; with 2 and 3 it moves back 5.
		for (int index = contexts[0].length - 1; index >= 0; index--) {
			final ConnectorContext context2 = contexts[0][index];
			setFrom(LEFT_MIDDLE, index, center0, STR, context2, vecs[0]);
			if (index > 0) {
				TransitionUtilities
						.mad(-context2.sww1
								- contexts[0][index - 1].sww0, vecs[0],
								center0, center0);
			}
		}
		connectors[RIGHT_INNER] = new Vector3Df[1][4];
		connectors[RIGHT_MIDDLE] = new Vector3Df[contexts[1].length][4];
		connectors[RIGHT_ARM] = new Vector3Df[contexts[1].length][4];
		connectors[RIGHT_EXTENSION] = new Vector3Df[contexts[1].length][4];
		Vector3Df center1;
		// Same layout for the right side, with center1 held in the static tV2.
		if (angle1 > 0.1f) {
			center1 = TransitionUtilities.mad(offsetNormal
					- inOutWidths[1] / 2 - offsets[1], vecs[1],
					arcPos, tV2);
		} else {
			final Vector3Df correctedArcPos = TransitionUtilities
					.mad(arcRadiusParallelSetBack, junctionTangents[1],
							this.position, tV2);
			center1 = TransitionUtilities.mad(-inOutWidths[1] / 2 - offsets[1],
					vecs[1], correctedArcPos, correctedArcPos);
		}
		for (int index = contexts[1].length - 1; index >= 0; index--) {
			final ConnectorContext context2 = contexts[1][index];
			setFrom(RIGHT_MIDDLE, index, center1, STR, context2, vecs[1]);
			if (index > 0) {
				TransitionUtilities
						.mad(-context2.sww1
								- contexts[1][index - 1].sww0, vecs[1],
								center1, center1);
			}
		}
	}

	/**
	 * Each inner connector spans a whole side: corners 3 and 2 are the first street's middle
	 * corners 0 and 1, corners 1 and 0 the last street's middle corners 2 and 3, shared as the
	 * same objects.
	 */
	private void buildInnerConnectors(final ConnectorContext[][] contexts) {
		for (final int side : LEFT_RIGHT) {
			final int innerSide = side == LEFT ? LEFT_INNER : RIGHT_INNER;
			final int midSide = side == LEFT ? LEFT_MIDDLE : RIGHT_MIDDLE;
			connectors[innerSide][0][3] = connectors[midSide][0][0];
			connectors[innerSide][0][2] = connectors[midSide][0][1];
			final int last = connectors[midSide].length - 1;
			connectors[innerSide][0][1] = connectors[midSide][last][2];
			connectors[innerSide][0][0] = connectors[midSide][last][3];
			// junctionConnectors hold the two street edges of the junction street: where it meets
			// the previous street (inner corner 2 when it is first) and where it meets the next
			// (inner corner 1 when it is last). Between neighbours the midpoint of the two
			// touching corners is taken.
			if (junctionGeometry) {
				/**
				 * inner connectors must be created only when next or previous
				 * element is the junction
				 */
				if (junction[side] == 0) {
					junctionConnectors[side][0] = connectors[innerSide][0][2];
				} else {
					Vector3Df midpoint = connectors[midSide][junction[side] - 1][2]
							.add(
									connectors[midSide][junction[side]][1],
									null);
					midpoint.mulEq(0.5f);
					junctionConnectors[side][0] = midpoint;
				}
				if (junction[side] == connectors[midSide].length - 1) {
					junctionConnectors[side][1] = connectors[innerSide][0][1];
				} else {
					Vector3Df midpoint = connectors[midSide][junction[side]][2]
							.add(
									connectors[midSide][junction[side] + 1][1],
									null);
					midpoint.mulEq(0.5f);
					junctionConnectors[side][1] = midpoint;
				}
			}
		}
	}

	/**
	 * Calculate the offsets of the two junction streets.
	 * 
	 * @param contexts
	 * @return the offset per side
	 */
	private float[] calculateOffset(final ConnectorContext[][] contexts) {
		// With junction geometry the junction street's own offset is corrected by half the side's
		// total width minus the width up to the street's centre. Widths 8, 10 and 6 (outer
		// sidewalks included) with the junction at 1 give 24/2 - (8 + 5) = -1.
		if (junctionGeometry) {
			float[] result = new float[2];
			for (final int side : LEFT_RIGHT) {
				float width = 0;
				float widthUntil = 0;
				for (int index = 0; index < contexts[side].length; index++) {
					ConnectorContext context = contexts[side][index];
					float w = (index == 0 ? context.sww1 : 0) + context.sw
							+ (index == contexts[side].length - 1 ? context.sww0
									: 0);
					width += w;
					if (index < junction[side]) {
						widthUntil += w;
					} else if (index == junction[side]) {
						widthUntil += (index == 0 ? context.sww1 : 0)
								+ (context.sw) / 2f;
						result[side] = TransitionUtilities
								.getOffset(context);
					}
				}
				result[side] += -widthUntil + width / 2;
			}
			return result;
		} else {
			return new float[] {
					TransitionUtilities
							.getOffset(contexts[0][junction[0]]),
					TransitionUtilities
							.getOffset(contexts[1][junction[1]]) };
		}
	}

	/**
	 * Writes the four corners of one connector, starting at center0 and stepping along direction.
	 * For sub > 0 the order is SWL, STL, STR, SWR; otherwise it is SWR, STR, STL, SWL. center0
	 * itself is moved and ends on the far sidewalk border, while the stored corners are copies.
	 * Callers that loop rely on this.
	 */
	private void setFrom(final int side, final int index, final Vector3Df center0,
			final int sub, final ConnectorContext connectorContext,
			final Vector3Df direction) {
		// A negative sub steps sww1 first and a positive one sww0 first, matching which sidewalk
		// each corner order starts with.
		float widthRight = sub < 0 ? connectorContext.sww1
				: connectorContext.sww0;
		float widthLeft = sub < 0 ? connectorContext.sww0
				: connectorContext.sww1;
		connectors[side][index][sub > 0 ? SWL
				: SWR] = new Vector3Df(
				center0);
		TransitionUtilities.mad(widthRight, direction, center0, center0);
		connectors[side][index][sub > 0 ? STL
				: STR] = new Vector3Df(center0);
		TransitionUtilities.mad(connectorContext.sw, direction,
				center0, center0);
		connectors[side][index][sub > 0 ? STR
				: STL] = new Vector3Df(center0);
		TransitionUtilities.mad(widthLeft, direction, center0, center0);
		connectors[side][index][sub > 0 ? SWR
				: SWL] = new Vector3Df(center0);
	}

	/**
	 * Splits the streets into the two sides of the through direction, sorts each side by angle,
	 * leaves zero-width streets out of the side arrays, and sets junction, junctionTangents,
	 * junctionNormal, inOutWidths and junctionGeometry; returns the per-side contexts that every
	 * build step then uses.
	 */
	private ConnectorContext[][] buildOriginalMaps(
			final ConnectorContext[] contexts, final int count,
			final TransitionContext context,
			final float minRadius) {
		final float gapAngle = findGap(contexts, count);
		junctionNormal = new Vector3Df(Math.cos(gapAngle), 0, -Math
				.sin(gapAngle));
		final float gapAngle0 = gapAngle;
		final float gapAngle1 = ArcUtilities.setTo0To2Pi(gapAngle
				+ (float) Math.PI);
		// Each street is paired with the angle of its curve handle plus π, the quantity compared
		// with the gap angles.
		class AngleIndex {
			float angle;
			int index;

			public AngleIndex(final float angle, final int index) {
				this.angle = angle;
				this.index = index;
			}
		}
		AngleIndex[] ays = new AngleIndex[count];
		for (int i = 0; i < count; i++) {
			ays[i] = new AngleIndex(ArcUtilities.angle(contexts[i].curve)
					+ (float) Math.PI, i);
		}
		this.originalToIndex = new int[count];
		this.originalToSide = new int[count];
		List<AngleIndex> array0 = new ArrayList<AngleIndex>();
		List<AngleIndex> array1 = new ArrayList<AngleIndex>();
		int[] zeroCounts = new int[2];
		for (int i = 0; i < count; i++) {
			AngleIndex ay = ays[i];
			// A street is LEFT when its angle lies in the half-turn after gapAngle0 up to
			// gapAngle1, the second test covering the wrap past 2π; all others are RIGHT.
			if ((gapAngle0 < gapAngle1 && ay.angle > gapAngle0 && ay.angle <= gapAngle1)
					|| (gapAngle0 > gapAngle1 && (ay.angle > gapAngle0 || ay.angle <= gapAngle1))) {
				originalToSide[i] = LEFT;
				if (contexts[i].isZeroWidth()) {
					zeroCounts[0]++;
				}
				array0.add(ay);
			} else {
				originalToSide[i] = RIGHT;
				if (contexts[i].isZeroWidth()) {
					zeroCounts[1]++;
				}
				array1.add(ay);
			}
		}
		// Neither side may be empty, so the first street collected on the other side is moved
		// over.
		if (array0.isEmpty()) {
			array0.add(array1.remove(0));
		} else if (array1.isEmpty()) {
			array1.add(array0.remove(0));
		}
		// Sorts by rotation from gapAngle: angles at or above it come first, then those below,
		// each group ascending; with gapAngle 5, angles 1, 6, 5.5 and 2 sort as 5.5, 6, 1, 2.
		Comparator<AngleIndex> comp = new Comparator<AngleIndex>() {
			@Override
			public int compare(AngleIndex ay0, AngleIndex ay1) {
				if ((ay0.angle < gapAngle) != (ay1.angle < gapAngle)) {
					return Float.compare(ay1.angle, ay0.angle);
				} else {
					return Float.compare(ay0.angle, ay1.angle);
				}
			}
		};
		Collections.sort(array1, comp);
		Collections.sort(array0, comp);
		final ConnectorContext[][] newContexts = new ConnectorContext[2][];
		this.uValue = new int[2][];
		this.zeroOriginalToPreviousIndex = new int[count];
		Arrays.fill(zeroOriginalToPreviousIndex, -1);
		List<AngleIndex>[] lists = new List[] { array0, array1 };
		// Zero-width streets take no slot; zeroOriginalToPreviousIndex gets the slot the next
		// non-zero street on that side will receive, which is the side length when none follows.
		for (final int side : LEFT_RIGHT) {
			int index = 0;
			int len = lists[side].size() - zeroCounts[side];
			newContexts[side] = new ConnectorContext[len];
			uValue[side] = new int[len];
			sideIndexToOriginal[side] = new int[len];
			for (final AngleIndex ay : lists[side]) {
				if (contexts[ay.index].isZeroWidth()) {
					zeroOriginalToPreviousIndex[ay.index] = index;
				} else {
					sideIndexToOriginal[side][index] = ay.index;
					originalToIndex[ay.index] = index;
					newContexts[side][index] = contexts[ay.index];
					uValue[side][index] = contexts[ay.index].forward ? 0 : 1;
					index++;
				}
			}
		}
		// Each of the two through streets sets the junction slot of its own side.
		junction = new int[2];
		junction[originalToSide[globalJunction[0]]] = originalToIndex[globalJunction[0]];
		junction[originalToSide[globalJunction[1]]] = originalToIndex[globalJunction[1]];
		for (final int side : LEFT_RIGHT) {
			junctionTangents[side] = new Vector3Df(
					newContexts[side][junction[side]].curve);
			junctionTangents[side].c[1] = 0;
			junctionTangents[side].normalize();
		}
		// The normal is negated when the y sign of tangent × normal equals that of left tangent ×
		// right tangent, so it ends up on the other rotational side of the left tangent from the
		// right tangent.
		if (Math.signum(junctionTangents[0].cross(junctionNormal, tV1).c[1]) == Math
				.signum(junctionTangents[0].cross(
						junctionTangents[1], tV1).c[1])) {
			junctionNormal.mulEq(-1);
		}
		float minSW = Float.MAX_VALUE;
		for (ConnectorContext[] side : newContexts) {
			for (ConnectorContext context2 : side) {
				minSW = Math.min(context2.sw, minSW);
			}
		}
		// inOutWidths include the outer sidewalks, junctionWidths only streets; a single left
		// street of 10 against right streets of 10 and 8 with a narrowest width of 8 gives 18 - 10
		// = 8 > 5.6, so junctionGeometry is true.
		float[] junctionWidths = new float[2];
		for (int side : LEFT_RIGHT) {
			for (int i = 0; i < newContexts[side].length; i++) {
				ConnectorContext context2 = newContexts[side][i];
				this.inOutWidths[side] += (i == 0 ? context2.sww1 : 0)
						+ context2.sw
						+ ((i == newContexts[side].length - 1) ? context2.sww0
								: 0f);
				junctionWidths[side] += context2.sw;
			}
		}
		if (newContexts[0].length == 1) {
			junctionGeometry = junctionWidths[RIGHT] - junctionWidths[LEFT] > minSW * 0.7f;
		} else if (newContexts[1].length == 1) {
			junctionGeometry = junctionWidths[LEFT] - junctionWidths[RIGHT] > minSW * 0.7f;
		} else {
			junctionGeometry = false;
		}
		return newContexts;
	}

	static final StreetGeometryUtilities.LineLine2DResult lineLineTmp = new StreetGeometryUtilities.LineLine2DResult();

	/**
	 * Averages the unit horizontal directions of the two through streets; when they nearly cancel
	 * (squared length under 1e-6) the perpendicular (-z, 0, x) of the first is used. Returns that
	 * direction's angle plus π.
	 */
	private float findGap(final ConnectorContext[] contexts, final int count) {
		final Vector3Df n0 = contexts[globalJunction[0]].curve;
		final Vector3Df n1 = contexts[globalJunction[1]].curve;
		final Vector3Df n = new Vector3Df(n0.c[0], 0, n0.c[2]).normalize().add(
				new Vector3Df(n1.c[0], 0, n1.c[2]).normalize(), tV1).mul(0.5f);
		if (n.lengthSquared() < 0.000001f) {
			n.set(-n0.c[2], 0, n0.c[0]);
		}

		return ArcUtilities.angle(n.c[0], n.c[2]) + (float) Math.PI;
	}

	/**
	 * Returns the attachment of original street index. A zero-width street gets a single point
	 * with a zero handle; other streets get two corners of their extension, a handle and a
	 * validity flag.
	 */
	@Override
	public Connection getConnection(final int index,
			final ConnectionType type, final float look) {
		// STREET uses corners 2 and 1, SIDEWALK_RIGHT corners 1 and 0, and any other type corners
		// 3 and 2, running from the higher corner to the lower.
		final int extension = (type == ConnectionType.STREET ? 2
				: type == ConnectionType.SIDEWALK_RIGHT ? 1 : 3);
		final int extension0 = extension - 1;
		int side = originalToSide[index];
		final int sideIndex = originalToIndex[index];
		final int previousIndex = zeroOriginalToPreviousIndex[index];
		// A zero-width street before the first slot uses its side's zeroPos, one after the last
		// slot the other side's, and one between streets the sidewalk intersection of its
		// neighbours, or the previous extension's corner 3 when they have none.
		if (previousIndex >= 0) {
			Vector3Df p0;
			if (previousIndex == 0) { // 0 Width ,index = 0
				p0 = zeroPos[side];
			} else if (previousIndex == curveHandles[side][CURVE_OUTER].length) { // 0 Width, index = max
				p0 = zeroPos[1 - side];
			} else {
				p0 = sWIntersection[side][previousIndex - 1];
			}
			if (p0 == null) {
				p0 = connectors[side == LEFT ? LEFT_EXTENSION
						: RIGHT_EXTENSION][previousIndex - 1][3];
			}
			return new Connection(p0, p0, new Vector3Df(), TransitionUtilities.DEFAULT_FREEWAY_ENTRY_CONN_ATTR);
		} else {
			// The outward handle is turned a quarter turn as (-z, 0, x) and scaled to the street's
			// connector offset unless it is nearly zero; the through streets get the freeway
			// attribute and all others the entry attribute.
			final int dIndex = side == LEFT ? LEFT_EXTENSION : RIGHT_EXTENSION;
			final Vector3Df curveHandle = new Vector3Df(
					curveHandles[side][CURVE_OUTER][sideIndex]);
			curveHandle.set(-curveHandle.c[2], 0, curveHandle.c[0]);
			float curveHandleLen = curveHandle.length();
			if (curveHandleLen > 0.0001) {
				curveHandle.mulEq(connectorOffsets[index] / curveHandleLen);
			}
			String attr = (index == globalJunction[0] || index == globalJunction[1])
					? TransitionUtilities.DEFAULT_FREEWAY_CONN_ATTR
					: TransitionUtilities.DEFAULT_FREEWAY_ENTRY_CONN_ATTR;
			Connection conn = new Connection(
					connectors[dIndex][sideIndex][extension],
					connectors[dIndex][sideIndex][extension0], curveHandle, attr);
			conn.valid = !invalidStreets[side][sideIndex];
			return conn;
		}
	}

	/**
	 * Zero-width streets return their own curve handle; others the outward handle from
	 * buildExtensions.
	 */
	@Override
	public Vector3Df getCurveHandle(final int index) {
		if (zeroOriginalToPreviousIndex[index] >= 0) {
			return curveHandles2[index];
		}
		return curveHandles[originalToSide[index]][CURVE_OUTER][originalToIndex[index]];
	}

	@Override
	public Vector3Df getOffsetCenter() {
		return geometricCenter;
	}

	/**
	 * Emits the inner strips between the left and right inner connectors, then each side's arms
	 * and extensions. Each buildInnerCubic call writes its curve into one buffer and pairs it with
	 * the previous call's curve, so tmp1 and tmp2 swap roles and the calls must stay in this
	 * order.
	 */
	@Override
	public void create(float precision, final Result result) {
		QuadTR2 nTR = new QuadTR2(true, false);
		SingleEdgeTR sTR = SingleEdgeTR.instance;
		// The outermost curve yields no mesh since there is no previous curve; it only seeds tmp1.
		final int l0 = buildInnerCubic(connectors[LEFT_INNER][0][3],
				connectors[RIGHT_INNER][0][0], verts, null, 0, tmp1, null,
				null, result, false, null);
		// The first sidewalk strip lies between inner corners 3-0 and 2-1.
		final int l1 = buildInnerCubic(connectors[LEFT_INNER][0][2],
				connectors[RIGHT_INNER][0][1], verts, tmp1, l0, tmp2,
				TransitionUtilities.DEFAULT_SIDEWALK_START_RULE,
				TransitionUtilities.getSidewalkAttribs(
						uValue[0][uValue[0].length - 1] == 0), result, false, sTR);
		int lFinal;
		// The through street is a single lane-shift strip here; with junction geometry it becomes
		// three strips split at the two junctionConnectors pairs, using lanesBeforeAfterJnGeom for
		// the outer two.
		if (!junctionGeometry) {
			lFinal = buildInnerCubic(connectors[LEFT_INNER][0][1],
					connectors[RIGHT_INNER][0][2], verts, tmp2, l1, tmp1,
					TransitionUtilities.DEFAULT_FREEWAY_START_RULE, null, result, flipStreetU, nTR,
					new MultiUVRoutine(
							MultiUVRoutine.TextureRoutineMethod.STREET_LANE_SHIFT_FROM_START,
							uvs));
			lFinal = buildInnerCubic(connectors[LEFT_INNER][0][0],
					connectors[RIGHT_INNER][0][3], verts, tmp1, lFinal, tmp2,
					TransitionUtilities.DEFAULT_SIDEWALK_START_RULE,
					TransitionUtilities.getSidewalkAttribs(uValue[1][0] == 1),
					result, true, sTR);
		} else {
			final int l2 = buildInnerCubic(junctionConnectors[LEFT][0],
					junctionConnectors[RIGHT][1], verts, tmp2, l1, tmp1,
					TransitionUtilities.DEFAULT_FREEWAY_ENTRY_START_RULE, null, result, true, nTR,
					new MultiUVRoutine(
							MultiUVRoutine.TextureRoutineMethod.STREET_FIRST_LINE,
							true, lanesBeforeAfterJnGeom[0]), new MultiUVRoutine(
							MultiUVRoutine.TextureRoutineMethod.STREET_01, 1f));
			final int l3 = buildInnerCubic(junctionConnectors[LEFT][1],
					junctionConnectors[RIGHT][0], verts, tmp1, l2, tmp2,
					TransitionUtilities.DEFAULT_FREEWAY_START_RULE, null, result, flipStreetU, nTR,
					new MultiUVRoutine(
							MultiUVRoutine.TextureRoutineMethod.STREET_LANE_SHIFT_FROM_WIDEST,
							uvs));
			final int l4 = buildInnerCubic(connectors[LEFT_INNER][0][1],
					connectors[RIGHT_INNER][0][2], verts, tmp2, l3, tmp1,
					TransitionUtilities.DEFAULT_FREEWAY_ENTRY_START_RULE, null, result, false, nTR,
					new MultiUVRoutine(
							MultiUVRoutine.TextureRoutineMethod.STREET_FIRST_LINE,
							true, lanesBeforeAfterJnGeom[1]), new MultiUVRoutine(
							MultiUVRoutine.TextureRoutineMethod.STREET_01, false, 1f));
			lFinal = buildInnerCubic(connectors[LEFT_INNER][0][0],
					connectors[RIGHT_INNER][0][3], verts, tmp1, l4, tmp2,
					TransitionUtilities.DEFAULT_SIDEWALK_START_RULE,
					TransitionUtilities.getSidewalkAttribs(uValue[1][0] == 1),
					result, true, sTR);
		}
		// The centreline is refilled into tmp1 because the inner strips overwrote it and buildArm
		// reads it as nodeList.
		for (final int side : LEFT_RIGHT) {
			final int len = buildCenterline(side, cc[side], precision, tmp1,
					tmpCubic);
			final int arm = side == LEFT ? LEFT_ARM : RIGHT_ARM;
			final int midSide = side == LEFT ? LEFT_MIDDLE : RIGHT_MIDDLE;
			for (int j = 0; j < connectors[arm].length; j++) {
				IndexTween indexTween = armIT[side][j];
				if (indexTween != null) {
					buildArm(side, j, connectors[arm][j],
							connectors[midSide][j], tmp1, len, j == 0,
							j == connectors[arm].length - 1, indexTween,
							uValue[side][j] == 0, result);
				}
			}
			// Every street gets its extension street; only streets with a next neighbour get the
			// sidewalk piece between the two.
			for (int j = 0; j < connectors[arm].length; j++) {
				buildExtensionStreet(side, j, precision, result, j == 0,
						j == connectors[arm].length - 1);
				if (j != connectors[arm].length - 1) {
					buildExtensionSidewalk(side, j, precision, tmp1, len,
							result);
				}
			}
		}
	}

	/**
	 * Fills the sidewalk corner between street index and index+1 around their sidewalk
	 * intersection p0: each facing street edge (exposed arm plus extension edge) first gets a
	 * sidewalk strip up to the point nearest p0, then the rest is closed with a fan towards p0.
	 * Returns at once when the sidewalks do not meet.
	 */
	private void buildExtensionSidewalk(final int side, final int index,
			final float precision, final Vector3Df[] nodeList, final int len,
			final Result result) {
		final Vector3Df p0 = sWIntersection[side][index];
		if (p0 == null) {
			return;
		}
		final Vector3Df[] lCon0 = connectors[side == LEFT ? LEFT_EXTENSION
				: RIGHT_EXTENSION][index];
		final Vector3Df[] lCon1 = connectors[side == LEFT ? LEFT_EXTENSION
				: RIGHT_EXTENSION][index + 1];
		/**
		 * Sidewalk curves of both neighbouring arms up to their extensions.
		 */
		int len0 = buildExposedArmExtensionSidewalkCurve(side, index,
				STL, precision, nodeList, tmp2, tmp4);
		int len1 = buildExposedArmExtensionSidewalkCurve(side,
				index + 1, STR, precision, nodeList, tmp3, tmp4);
		// The extension's street corner is appended when the edge does not already end on it.
		if (!lCon0[STL].equals(tmp2[len0 - 1])) {
			tmp2[len0++].set(lCon0[STL]);
		}
		if (!lCon1[STR].equals(tmp3[len1 - 1])) {
			tmp3[len1++].set(lCon1[STR]);
		}
		// A sidewalk counts as present when its outer corner is more than 0.1 (squared) from the
		// street corner.
		boolean hasSidewalk1 = lCon1[SWR].distanceSquared(lCon1[STR]) > 0.1f;
		boolean hasSidewalk0 = lCon0[SWL].distanceSquared(lCon0[STL]) > 0.1f;
		// buildSWRectangle also shortens the edge to the part before the point nearest p0, which
		// the fan below then uses.
		if (!p0.equals(lCon1[SWR]) && hasSidewalk1) {
			len1 = buildSWRectangle(p0, tmp3, len1, tmp4, tmp5,
					lCon1[STR], lCon1[SWR], result, true, false, side, index);
		}
		if (!p0.equals(lCon0[SWL]) && hasSidewalk0) {
			len0 = buildSWRectangle(p0, tmp2, len0, tmp4, tmp5,
					lCon0[STL], lCon0[SWL], result, false, false, side, index);
		}
		buildExtensionSidewalkTriangle(tmp2, len0, tmp3, len1,
				p0, result, tmp4,
				hasSidewalk0, hasSidewalk1, side, index);
	}

	/**
	 * Meshes the wedge between two street edges that both run towards p0; skipped when either edge
	 * is a single point, either sidewalk is missing, or both ends are within 0.01 of p0.
	 */
	private void buildExtensionSidewalkTriangle(final Vector3Df[] coords0, int count0,
			final Vector3Df[] coords1, int count1, final Vector3Df p0,
			final Result result, final Vector3Df[] tmp, final boolean f0,
			final boolean f1, final int side, final int index) {
		if (count0 == 1 || count1 == 1 || !f1 || !f0) {
			return;
		}
		final float distance0 = coords0[count0 - 1].distance(p0);
		final float distance1 = coords1[count1 - 1].distance(p0);
		if (distance0 + distance1 < 0.01) {
			return;
		}
		TessellationUtilities.compDist(coords0, 0, count0, tmpFloat1);
		final Vector3Df[] vTmp0, vTmp1;
		final int lTmp0, lTmp1;
		final float fac;
		// The chain with more points drives the blend; fac is its end's share of the two end
		// distances to p0, so distances 3 and 1 give 0.75.
		if (count0 > count1) {
			vTmp0 = coords0;
			lTmp0 = count0;
			vTmp1 = coords1;
			lTmp1 = count1;
			fac = distance0 / (distance0 + distance1);
		} else {
			vTmp0 = coords1;
			lTmp0 = count1;
			vTmp1 = coords0;
			lTmp1 = count0;
			fac = distance1 / (distance0 + distance1);
		}
		TessellationUtilities.compDist(vTmp0, 0, lTmp0, tmpFloat1);
		TessellationUtilities.compDist(vTmp1, 0, lTmp1, tmpFloat2);
		int i0, i1;
		// For each vertex of the longer chain, the shorter chain is walked to the segment holding
		// the same compDist value and a point is interpolated there; the vertex is moved fac of
		// the way towards that point. The resulting middle chain ends at p0.
		for (i0 = 0, i1 = 0; i1 < lTmp0; i1++) {
			while (i0 < (lTmp1 - 2)) {
				if (tmpFloat2[i0 + 1] < tmpFloat1[i1]) {
					i0++;
				} else {
					break;
				}
			}
			final float relDist = tmpFloat2[i0 + 1] - tmpFloat2[i0];
			float factor = relDist == 0 ? 1
					: ((tmpFloat1[i1] - tmpFloat2[i0]) / relDist);
			LinearInterpolation.interpolate(vTmp1[i0],
					vTmp1[i0 + 1], factor, tV1);
			LinearInterpolation.interpolate(vTmp0[i1], tV1, fac, tmp[i1]);
		}
		tmp[i1++].set(p0);
		// Two strips are emitted, the middle chain against coords1 and then against coords0; both
		// reversals act in place on the caller's buffers.
		ArrayUtilities.reverseArrayRange(coords1, 0, count1);
		GeomCompressor tr0 = TwoEdgeGeometry.generate(tmp, i1, coords1,
				count1, NormalisedTR.instance,
				new MultiUVRoutine(
						MultiUVRoutine.TextureRoutineMethod.STREET_FIRST_LINE));
		result.add(tr0.getGeometry(), TransitionUtilities.DEFAULT_SIDEWALK_START_RULE,
				TransitionUtilities.getSidewalkAttribs(uValue[side][index + 1] == 1));
		ArrayUtilities.reverseArrayRange(tmp, 0, i1);
		tr0 = TwoEdgeGeometry
				.generate(
						tmp,
						i1,
						coords0,
						count0,
						NormalisedTR.instance,
						new MultiUVRoutine(
								MultiUVRoutine.TextureRoutineMethod.STREET_FIRST_LINE));
		result.add(tr0.getGeometry(), TransitionUtilities.DEFAULT_SIDEWALK_START_RULE,
				TransitionUtilities.getSidewalkAttribs(uValue[side][index] == 0));
	}

	/**
	 * Splits the street edge coords0 at the point nearest p0 and meshes the part after the split
	 * against a chain running from p0 to curveHandle1 at a constant distance; with triangle set
	 * only that chain is built, for getContour. Returns the point count of the part before the
	 * split, which coords0 now holds.
	 */
	private int buildSWRectangle(final Vector3Df p0, final Vector3Df[] coords0, int count0,
			final Vector3Df[] tmp, final Vector3Df[] tmp2, final Vector3Df curveHandle0,
			final Vector3Df curveHandle1, final Result result, final boolean left,
			final boolean triangle, final int side, final int index) {
		final int[] splitIndices = splitPolychain(p0, coords0, count0, tmp);
		// splitIndices[1] is 0 when no split was made.
		if (splitIndices[1] > 0) {
			if (!tmp[splitIndices[1] - 1].equals(curveHandle0)) {
				// The part after the split is closed on the corner passed as curveHandle0 unless
				// it already ends there.
				tmp[splitIndices[1]++].set(curveHandle0);
			}
			final int len = offsetCurve(p0, curveHandle1, tmp,
					splitIndices[1], tmp2, left);
			if (left) {
				ArrayUtilities.reverseArrayRange(tmp, 0, splitIndices[1]);
			} else {
				ArrayUtilities.reverseArrayRange(tmp2, 0, len);
			}
			if (triangle) {
				return len;
			}
			GeomCompressor tr0 = TwoEdgeGeometry.generate(tmp, splitIndices[1],
					tmp2, len, SingleEdgeTR.instance,
					new MultiUVRoutine(
							MultiUVRoutine.TextureRoutineMethod.STREET_01, true));
			result.add(tr0.getGeometry(), TransitionUtilities.DEFAULT_SIDEWALK_START_RULE,
					uValue[side][index] == 0 ? TransitionUtilities.SIDEWALK_LEFT_ATTRIBS
							: TransitionUtilities.SIDEWALK_RIGHT_ATTRIBS);
		} else {
			// Without a split only the last slot of tmp2 receives p0 and coords0 keeps all points.
			tmp2[splitIndices[0] - 1].set(p0);
		}
		return splitIndices[0];
	}

	/**
	 * Builds a chain from p0 to p1 that follows in at one distance, the distance from in's last
	 * point to p1, negated when left is false; interior points use normalAt. A count of 4 gives
	 * p0, two offset points and p1.
	 */
	private static int offsetCurve(final Vector3Df p0, final Vector3Df p1,
			final Vector3Df[] in, final int count, final Vector3Df[] out, boolean left) {
		float size = in[count - 1].distance(p1);
		if (!left) {
			size = -size;
		}
		int index = 0;
		out[index++].set(p0);
		for (; index < count - 1; index++) {
			Vector3Df n = normalAt(index, in);
			TransitionUtilities.mad(size, n, in[index], out[index]);
		}
		out[index++].set(p1);
		return index;
	}

	/**
	 * Joins the exposed arm edge with the extension edge for one corner type into out and returns
	 * the total length; tmp is scratch.
	 */
	private int buildExposedArmExtensionSidewalkCurve(final int side,
			final int index, final int sub, final float precision,
			final Vector3Df[] nodeList, final Vector3Df[] out, final Vector3Df[] tmp) {
		int armLen = buildExposedArmGeometry(side, index, sub, nodeList, out);
		int extLen = buildExtensionEdge(side, index, sub, precision, tmp);
		if (extLen == -1) {
			extLen = 0;
		}
		for (int i = 0; i < extLen; i++) {
			out[armLen + i].set(tmp[i]);
		}
		return armLen + extLen;
	}

	/**
	 * Splits the polychain at the point closest to p0. The part behind the
	 * split point is copied into out.
	 * 
	 * @return the length of the first part and the length of the second part
	 */
	private static int[] splitPolychain(final Vector3Df p0,
			final Vector3Df[] coords, final int count, final Vector3Df[] out) {
		// With 5 points and the nearest point halfway along segment 1, the first part is points 0,
		// 1 and the split point (3 points) and the second is the split point plus points 2 to 4 (4
		// points). A single point, or a nearest point within the last 1% of the last segment,
		// yields no split: {count, 0}.
		IndexTween it = new IndexTween(p0, coords, count);
		if (count != 1 && (it.index != count - 2 || !(it.tween > 0.99f))) {
			Vector3Df splitPos = it.get(coords);
			for (int i = it.index + 1; i < count; i++) {
				out[i - it.index].set(coords[i]);
			}
			out[0].set(splitPos);
			coords[it.index + 1].set(splitPos);
			return new int[] { it.index + 2, count - it.index };
		}
		int[] result = new int[2];
		result[0] = count;
		return result;
	}

	/**
	 * Samples one edge of the extension curve between arm and extension connectors into out and
	 * returns the count, or 0 when arm and extension coincide. Right-hand subs swap the connector
	 * triples and the handles and write the points in reverse, so every edge starts at the arm
	 * end. The limit is half the street edge width, plus the sidewalk edge width for sidewalk
	 * subs.
	 */
	private int buildExtensionEdge(final int side, final int index,
			final int sub, final float precision, final Vector3Df[] out) {
		CubicConnector connector = new CubicConnector();
		Connection[] conns = compArmMiddleConnection(side, index);
		if (conns[0].p0.equals(conns[3].p1) && conns[0].p1.equals(conns[3].p0)) {
			return 0;
		}
		Vector3Df handle0 = curveHandles[side][CURVE_EXTENSION_START][index];
		Vector3Df handle1 = curveHandles[side][CURVE_EXTENSION_END][index];
		switch (sub) {
		case SWR:
		case STR: {
			swapConnectors(conns);
			Vector3Df swap = handle0;
			handle0 = handle1;
			handle1 = swap;
			break;
		}
		default:
			break;
		}
		float limit;
		switch (sub) {
		case SWR:
		case SWL:
			limit = conns[0].p0.distance(conns[0].p1) * 0.5f
					+ conns[1].p0.distance(conns[1].p1);
			break;
		default:
			limit = conns[0].p0.distance(conns[0].p1) * 0.5f;
			break;
		}
		FloatList list = new FloatList();
		int count = connector.getContour(conns[0], conns[1], conns[2],
				conns[3], conns[4], conns[5], handle0, handle1, precision,
				list, Float.valueOf(limit));
		if (sub != STR && sub != SWR) {
			for (int i = 0; i < count; i++) {
				out[i].set(list.get(i * 3), list.get(i * 3 + 1),
						list.get(i * 3 + 2));
			}
			return count;
		}
		// the right-hand edges are written in reverse order
		for (int i = count - 1; i >= 0; i--) {
			out[count - i - 1].set(list.get(i * 3), list.get(i * 3 + 1),
					list.get(i * 3 + 2));
		}
		return count;
	}

	/**
	 * Six connections: the arm's street edge (2 to 1) and sidewalk edges (3 to 2, 1 to 0), then
	 * the extension's street edge (1 to 2) and sidewalk edges (0 to 1, 2 to 3); the arm runs
	 * opposite to the extension. Returning 0 or skipping in callers relies on the first and fourth
	 * having the same corners when extension and arm coincide.
	 */
	Connection[] compArmMiddleConnection(final int side, final int index) {
		final int arm = side == LEFT ? LEFT_ARM : RIGHT_ARM;
		final int ext = side == LEFT ? LEFT_EXTENSION : RIGHT_EXTENSION;
		return new Connection[] {
				new Connection(connectors[arm][index][2],
						connectors[arm][index][1], null, ""),
				new Connection(connectors[arm][index][3],
						connectors[arm][index][2], null, ""),
				new Connection(connectors[arm][index][1],
						connectors[arm][index][0], null, ""),
				new Connection(connectors[ext][index][1],
						connectors[ext][index][2], null, ""),
				new Connection(connectors[ext][index][0],
						connectors[ext][index][1], null, ""),
				new Connection(connectors[ext][index][2],
						connectors[ext][index][3], null, "") };
	}

	/**
	 * Swaps the arm triple with the extension triple in place.
	 */
	void swapConnectors(final Connection[] conns) {
		Connection swap = conns[0];
		conns[0] = conns[3];
		conns[3] = swap;
		Connection swap1 = conns[1];
		conns[1] = conns[4];
		conns[4] = swap1;
		Connection swap2 = conns[2];
		conns[2] = conns[5];
		conns[5] = swap2;
	}

	/**
	 * Creates the road between a street's arm and its extension through CubicConnector, with the
	 * extension triple first and the handles in swapped order, and records the length in the
	 * street's transition entry. Only the first street keeps its left sidewalk and only the last
	 * its right sidewalk; every other case adds a null geometry, so each call adds exactly two
	 * sidewalk entries.
	 */
	private void buildExtensionStreet(final int side, final int index,
			final float precision, final Result result, final boolean first,
			final boolean last) {
		CubicConnector connector = new CubicConnector();
		Connection[] conns = compArmMiddleConnection(side, index);
		if (conns[0].p0.equals(conns[3].p1) && conns[0].p1.equals(conns[3].p0)) {
			return;
		}
		Vector3Df handle0 = curveHandles[side][CURVE_EXTENSION_START][index];
		Vector3Df handle1 = curveHandles[side][CURVE_EXTENSION_END][index];
		swapConnectors(conns);
		ConnectorParams.EntryParams params = result.transitionEntries[sideIndexToOriginal[side][index]];
		Connector.Result streetResult = connector.create(
				new ConnectorParams(params.getGeom(), precision,
						globalLaneCount[sideIndexToOriginal[side][index]],
						uValue[side][index] == 0 ? ConnectorParams.StreetMode.UV_FREEWAY_ENTRY
								: ConnectorParams.StreetMode.UV_FREEWAY_EXIT),
				conns[0], conns[1], conns[2], conns[3], conns[4], conns[5],
				handle1, handle0);
		params.setEntryMetadata(streetResult.length, streetResult.length,
				streetResult.length, true);
		if (streetResult.sidewalkLeft != null && first) {
			result.add(streetResult.sidewalkLeft, TransitionUtilities.DEFAULT_SIDEWALK_START_RULE,
					uValue[side][index] == 1 ? TransitionUtilities.SIDEWALK_LEFT_ATTRIBS
							: TransitionUtilities.SIDEWALK_RIGHT_ATTRIBS);
		} else {
			result.add(null, TransitionUtilities.DEFAULT_SIDEWALK_START_RULE,
					uValue[side][index] == 1 ? TransitionUtilities.SIDEWALK_LEFT_ATTRIBS
							: TransitionUtilities.SIDEWALK_RIGHT_ATTRIBS);
		}
		if (streetResult.sidewalkRight != null && last) {
			result.add(streetResult.sidewalkRight, TransitionUtilities.DEFAULT_SIDEWALK_START_RULE,
					uValue[side][index] == 0 ? TransitionUtilities.SIDEWALK_LEFT_ATTRIBS
							: TransitionUtilities.SIDEWALK_RIGHT_ATTRIBS);
		} else {
			result.add(null, TransitionUtilities.DEFAULT_SIDEWALK_START_RULE,
					uValue[side][index] == 0 ? TransitionUtilities.SIDEWALK_LEFT_ATTRIBS
							: TransitionUtilities.SIDEWALK_RIGHT_ATTRIBS);
		}
	}

	/**
	 * Returns the street edge of an arm that reaches past its neighbour on the given side: STL
	 * looks at index+1, any other sub at index-1. When the arm does not reach farther, only its
	 * corner is returned. Otherwise the edge starts at the neighbour's arm end, shifted sideways
	 * by the edge's distance from the centreline start, followed by this arm's edge points beyond
	 * the neighbour's segment, for this.index - neighbour.index + 2 points.
	 */
	private int buildExposedArmGeometry(final int side, final int index,
			final int sub, final Vector3Df[] nodeList, final Vector3Df[] out) {
		int rightIndex, leftIndex;
		if (sub == STL) {
			if (!armIT[side][index].biggerThan(armIT[side][index + 1])) {
				out[0].set(connectors[side == LEFT ? LEFT_ARM : RIGHT_ARM][index][sub]);
				return 1;
			}
			rightIndex = index;
			leftIndex = index + 1;
		} else {
			if (!armIT[side][index].biggerThan(armIT[side][index - 1])) {
				out[0].set(connectors[side == LEFT ? LEFT_ARM : RIGHT_ARM][index][sub]);
				return 1;
			}
			rightIndex = index;
			leftIndex = index - 1;
		}
		buildArmGeometry(side, rightIndex, nodeList,
				armIT[side][rightIndex], sub, out);
		Vector3Df normal = armIT[side][leftIndex].normal(nodeList);
		normal.mulEq(nodeList[0].distance(out[0]));
		// The shift is reversed for arms past the junction street and for the junction street's
		// STL edge.
		if (index > junction[side] || (index == junction[side] && sub == STL)) {
			normal.mulEq(-1);
		}
		out[0].set(armIT[side][leftIndex].get(nodeList).add(normal));
		for (int i = 1; i < armIT[side][rightIndex].index
				- armIT[side][leftIndex].index + 2; i++) {
			out[i].set(out[i + armIT[side][leftIndex].index]);
		}
		return (armIT[side][rightIndex].index - armIT[side][leftIndex].index)
				+ 2;
	}

	/**
	 * @param side
	 * @param index
	 * @param nodeList
	 *            the centerline
	 * @param endIndex0
	 *            the end of the arm on the centerline
	 * @param endIndexE0
	 *            the connector entry to offset
	 * @param out
	 *            includes the offsetted element
	 */
	private void buildArmGeometry(final int side, final int index,
			final Vector3Df[] nodeList, final IndexTween endIndex0,
			final int endIndexE0,final Vector3Df[] out) {
		// The middle corner's signed distance from the centreline start, along the start normal,
		// sets how far every inner centreline point is shifted.
		final Vector3Df[] outerConnectors = connectors[side == LEFT ? LEFT_ARM : RIGHT_ARM][index];
		final Vector3Df[] middleConnectors = connectors[side == LEFT ? LEFT_MIDDLE: RIGHT_MIDDLE][index];
		Vector3Df normal = middleConnectors[0].sub(middleConnectors[3]);
		Vector3Df normal1 = outerConnectors[0].sub(outerConnectors[3]);
		Vector3Df offsetVec = normalAt(0, nodeList);
		float dist = middleConnectors[endIndexE0].sub(nodeList[0]).dot(offsetVec);
		buildArmOffset(dist, nodeList, endIndex0, out, middleConnectors[endIndexE0], normal,
				outerConnectors[endIndexE0], normal1);
	}

	/**
	 * Emits up to three strips for one arm from the middle connector to the arm connector: the
	 * left sidewalk for the first street, the street, and the right sidewalk for the last street;
	 * each is skipped when middle and arm corners lie within 0.01 (squared) of each other. Each
	 * strip pairs two shifted centreline copies of endIndex0.index + 2 points, one reversed for
	 * TwoEdgeGeometry.
	 */
	private void buildArm(final int side, final int index,
			final Vector3Df[] outerConnectors, final Vector3Df[] middleConnectors,
			final Vector3Df[] nodeList, final int outLen,
			final boolean first, final boolean last, final IndexTween endIndex0,
			final boolean rightSidewalk, final Result result) {
		final Vector3Df normal = middleConnectors[0].sub(middleConnectors[3]);
		final Vector3Df normal1 = outerConnectors[0].sub(outerConnectors[3]);
		final Vector3Df offsetVec = normalAt(0, nodeList);
		GeomCompressor tr0;
		/**
		 * Calculate sidewalk left
		 */
		if (first && (middleConnectors[0].distanceSquared(outerConnectors[0]) > 0.01f || middleConnectors[1].distanceSquared(outerConnectors[1]) > 0.01f)
				&& outerConnectors[0].distanceSquared(outerConnectors[1]) > 0.01f) {
			float dist0 = middleConnectors[0].sub(nodeList[0]).dot(offsetVec);
			float dist1 = middleConnectors[1].sub(nodeList[0]).dot(offsetVec);
			buildArmOffset(dist0, nodeList, endIndex0, tmp2, middleConnectors[0],
							normal, outerConnectors[0], normal1);
			buildArmOffset(dist1, nodeList, endIndex0, tmp3, middleConnectors[1],
							normal, outerConnectors[1], normal1);
			ArrayUtilities.reverseArrayRange(tmp3,
					0, endIndex0.index + 2);
			tr0 = TwoEdgeGeometry.generate(tmp3, endIndex0.index + 2, tmp2,
					endIndex0.index + 2, SingleEdgeTR.instance);
			tr0.createStitchedUVs(0);
			result.add(tr0.getGeometry(), TransitionUtilities.DEFAULT_SIDEWALK_START_RULE,
					TransitionUtilities
							.getSidewalkAttribs(uValue[side][index] == 1));
		}
		/**
		 * Calculate street
		 */
		if((middleConnectors[1].distanceSquared(outerConnectors[1]) > 0.01f || middleConnectors[2].distanceSquared(outerConnectors[2]) > 0.01f)){
			float dist1 = middleConnectors[1].sub(nodeList[0]).dot(offsetVec);
			float dist2 = middleConnectors[2].sub(nodeList[0]).dot(offsetVec);
			buildArmOffset(dist1, nodeList, endIndex0,
							tmp2, middleConnectors[1], normal, outerConnectors[1], normal1);
			buildArmOffset(dist2, nodeList, endIndex0,
							tmp3, middleConnectors[2], normal, outerConnectors[2], normal1);
			ArrayUtilities.reverseArrayRange(tmp3, 0,
					endIndex0.index + 2);
			// The junction street uses the freeway layer with a constant-V mapping; other streets
			// use the entry layer, with STREET_01 flipped by their direction XOR lying past the
			// junction street.
			String layer = junction[side] == index ? TransitionUtilities.DEFAULT_FREEWAY_START_RULE
					: TransitionUtilities.DEFAULT_FREEWAY_ENTRY_START_RULE;
			float numLanes = globalLaneCount[sideIndexToOriginal[side][index]];
			MultiUVRoutine uvMapping = null;
			if (junction[side] == index) {
				uvMapping = new MultiUVRoutine(
						MultiUVRoutine.TextureRoutineMethod.CONSTANT_V, true, 0.5f);
			} else {
				uvMapping = new MultiUVRoutine(
						MultiUVRoutine.TextureRoutineMethod.STREET_01,
						(uValue[side][index] == 1) ^ junction[side] < index);
			}
			tr0 = TwoEdgeGeometry.generate(tmp2, endIndex0.index + 2, tmp3,
					endIndex0.index + 2, !rightSidewalk, NormalisedTR.instance,
					new MultiUVRoutine(MultiUVRoutine.TextureRoutineMethod.STREET_01, true,
							numLanes), uvMapping);
			result.add(tr0.getGeometry(), layer);
		}
		/**
		 * Calculate Sidewalk Right
		 */
		if(last && (middleConnectors[3].distanceSquared(outerConnectors[3]) > 0.01f || middleConnectors[2].distanceSquared(outerConnectors[2]) > 0.01f)){
			if(outerConnectors[3].distanceSquared(outerConnectors[2]) > 0.01f){
				float dist0 = middleConnectors[3].sub(nodeList[0]).dot(offsetVec);
				float dist1 = middleConnectors[2].sub(nodeList[0]).dot(offsetVec);
				buildArmOffset(dist0, nodeList, endIndex0, tmp2, middleConnectors[3],
								normal, outerConnectors[3], normal1);
				buildArmOffset(dist1, nodeList, endIndex0, tmp3, middleConnectors[2],
								normal, outerConnectors[2], normal1);
				ArrayUtilities.reverseArrayRange(tmp2,
						0, endIndex0.index + 2);
				tr0 = TwoEdgeGeometry.generate(tmp3, endIndex0.index + 2, tmp2, endIndex0.index + 2, NormalisedTR.instance);
				tr0.createStitchedUVs(0);
				result.add(tr0.getGeometry(), TransitionUtilities.DEFAULT_SIDEWALK_START_RULE,
						TransitionUtilities
								.getSidewalkAttribs(uValue[side][index] == 0));
			}
		}
	}

	/**
	 * out[0] is the middle corner and out[endIndex0.index + 1] the arm corner; each centreline
	 * point between them is shifted by offsetFactor along its normal and snapped to the middle
	 * corner when it falls on the wrong side of the middle line, or to the arm corner when on the
	 * wrong side of the arm line. With endIndex0.index 0 only the two corners remain.
	 */
	private static void buildArmOffset(float offsetFactor,
			final Vector3Df[] nodeList, final IndexTween endIndex0, final Vector3Df[] out,
			final Vector3Df innerBorder, final Vector3Df innerDir,
			final Vector3Df outerBorder, final Vector3Df outerDir) {
		out[0].set(innerBorder);
		for (int i = 1; i <= endIndex0.index; i++) {
			Vector3Df normal = normalAt(i, nodeList);
			TransitionUtilities.mad(offsetFactor, normal, nodeList[i],
					out[i]);
			if (out[i].sub(innerBorder).cross(innerDir, tV1).c[1] > 0) {
				out[i].set(innerBorder);
			}
			if (out[i].sub(outerBorder).cross(outerDir, tV1).c[1] < 0) {
				out[i].set(outerBorder);
			}
		}
		out[endIndex0.index + 1].set(outerBorder);
	}

	/**
	 * The four end pairs are those create and getContour use for the inner cubics.
	 */
	private int compMaxVertsInnerCubic(float precision) {
		return compMaxVertsInnerCubic(precision, connectors[LEFT_INNER][0][3],
				connectors[RIGHT_INNER][0][0], connectors[LEFT_INNER][0][2],
				connectors[RIGHT_INNER][0][1], connectors[LEFT_INNER][0][1],
				connectors[RIGHT_INNER][0][2], connectors[LEFT_INNER][0][0],
				connectors[RIGHT_INNER][0][3]);
	}

	/**
	 * @param connPairs
	 *            pairs of start and end points
	 * @return the maximum number of vertices of the inner cubics
	 */
	private int compMaxVertsInnerCubic(final float precision,
			final Vector3Df... connPairs) {
		// Each cubic uses the same handles as buildInnerCubic: the two junction tangents scaled by
		// minus half the end distance, so the count matches what buildInnerCubic samples.
		assert (connPairs.length % 2) == 0;
		int maxValue = 0;
		for (int i = 0; i < connPairs.length; i += 2) {
			int verts;
			{
				float distance = connPairs[i].distance(connPairs[i + 1]);
				final Vector3Df handle1 = junctionTangents[LEFT].mul(-distance / 2);
				final Vector3Df handle2 = junctionTangents[RIGHT].mul(-distance / 2);
				verts = TransitionUtilities.compNumPoints(connPairs[i], handle1,
						connPairs[i + 1], handle2, precision);
			}
			maxValue = Math.max(maxValue, verts);
		}
		return maxValue;
	}

	/**
	 * Returns the point TransitionUtilities.cubic gives for the inner cubic between p0 and p1 with
	 * the given scale; the constructor passes 0.5 to get zeroPos.
	 */
	private Vector3Df buildInnerCubic3D(
			final Vector3Df p0, final Vector3Df p1, final int vertsLocal,float scale) {
		float distance = p0.distance(p1);
		return TransitionUtilities.cubic(p0,
				junctionTangents[LEFT].mul(-distance / 2), p1,
				junctionTangents[RIGHT].mul(-distance / 2), vertsLocal,scale);
	}

	/**
	 * Samples the inner cubic from p0 to p1 into out and meshes it against the previous curve in,
	 * which is reversed in place first; returns the new point count for the next call. Ends closer
	 * than 0.01 give the single point p0 and no mesh.
	 */
	private int buildInnerCubic(final Vector3Df p0, final Vector3Df p1,
			final int vertsLocal, final Vector3Df[] in, final int inLen,
			final Vector3Df[] out, final String layer, Map<String, Object> metaData,
			final Result result, final boolean flip, TwoEdgeGeometry.ITesselationRoutine tr,
			final TwoEdgeGeometry.IUVRoutine... routine) {
		float distance = p0.distance(p1);
		if(distance < 0.01f){
			out[0].set(p0.c);
			return 1;
		}
		int outLen = TransitionUtilities.cubic(
				p0, junctionTangents[LEFT].mul(-distance / 2), p1,
				junctionTangents[RIGHT].mul(-distance / 2), vertsLocal, out);
		ArrayUtilities.reverseArrayRange(in, 0, inLen);
		// QuadTR2 needs equal point counts, so differing counts fall back to NormalisedTR.
		if (tr instanceof QuadTR2 && outLen != inLen) {
			tr = NormalisedTR.instance;
		}
		// No mesh when there is no previous curve or when its ends match out's ends, i.e. the
		// strip has no width.
		if (inLen != 0 && !(in[inLen - 1].equals(out[0]) && in[0]
				.equals(out[outLen - 1]))) {
			GeomCompressor tr0 = TwoEdgeGeometry.generate(out, outLen, in, inLen,
					flip, tr, routine);
			// Without a UV routine, stitched UVs are created instead.
			if (routine.length == 0) {
				tr0.createStitchedUVs(0);
			}
			result.add(tr0.getGeometry(), layer, metaData);
		}
		return outLen;
	}

	/**
	 * Appends the outline piece for original street index to out and returns how many points were
	 * added. A zero-width street borrows the side and slot of the next non-zero street in original
	 * order. Slot 0 traces the first street's extension and arm, the inner cubic, then the last
	 * street of the other side; a later slot traces around its sidewalk intersection with the
	 * previous street.
	 */
	@Override
	public int getContour(final int index, final float precision,
			final FloatList out) {
		int side = originalToSide[index];
		final boolean previousZero = zeroOriginalToPreviousIndex[(index - 1 + zeroOriginalToPreviousIndex.length)
				% zeroOriginalToPreviousIndex.length] >= 0;
		final boolean isZero = zeroOriginalToPreviousIndex[index] >= 0;
		int sideIndex = originalToIndex[index];
		if (isZero) {
			for (int i = 0; i < originalToSide.length; i++) {
				int index0 = (index + i) % zeroOriginalToPreviousIndex.length;
				if (zeroOriginalToPreviousIndex[index0] < 0) {
					side = originalToSide[index0];
					sideIndex = originalToIndex[index0];
					break;
				}
			}
		}
		int addedCount = 0;
		if (sideIndex == 0) {
			buildCenterline(side, cc[side], precision, tmp1, tmpCubic);
			int lastOtherSideIndex = connectors[side == LEFT ? RIGHT_EXTENSION
					: LEFT_EXTENSION].length - 1;
			/** Add Arm geometry **/
			if ((!previousZero && !isZero) || (previousZero && !isZero)) {
				addedCount = add(
						connectors[side == LEFT ? LEFT_EXTENSION
								: RIGHT_EXTENSION][0][0], out, addedCount);
				int extOfsLen = buildExtensionEdge(side, sideIndex, SWR,
						precision, tmp2);
				for (int i = extOfsLen - 1; i >= 0; i--) {
					addedCount = add(tmp2[i], out, addedCount);
				}
				buildArmGeometry(side, 0, tmp1, armIT[side][0],
						SWR, tmp2);
				int len0 = armIT[side][0].index + 2;
				for (int i = len0 - 1; i >= 0; i--) {
					addedCount = add(tmp2[i], out, addedCount);
				}
			}
			/**
			 * Add Inner geometry
			 */
			if (side == LEFT) {
				final int count = buildInnerCubic(connectors[LEFT_INNER][0][3],
						connectors[RIGHT_INNER][0][0], verts, null, 0, tmp2,
						null, null, null, false, null);
				// Two non-zero streets take the inner cubic without its ends; exactly one
				// zero-width street takes the half TransitionUtilities.findHalfs picks; two give a
				// single zeroPos point.
				if (!previousZero && !isZero) {
					for (int i = 1; i < count - 1; i++) {
						addedCount = add(tmp2[i], out, addedCount);
					}
				} else if (previousZero ^ isZero) {
					addedCount += TransitionUtilities.findHalfs(true,
							previousZero && !isZero, out, tmp2, count, LEFT,
							0);
				} else {
					addedCount = add(
							zeroPos[zeroOriginalToPreviousIndex[index] == 0 ? side
									: (1 - side)], out, addedCount);
				}
			} else {
				final int count = buildInnerCubic(connectors[LEFT_INNER][0][0],
						connectors[RIGHT_INNER][0][3], verts, null, 0, tmp2,
						null, null, null, false, null);
				if (!previousZero && !isZero) {
					for (int i = count - 2; i >= 1; i--) {
						addedCount = add(tmp2[i], out, addedCount);
					}
				} else if (previousZero ^ isZero) {
					addedCount += TransitionUtilities.findHalfs(false,
							!previousZero && isZero, out, tmp2, count, RIGHT,
							1);
				} else {
					addedCount = add(
							zeroPos[zeroOriginalToPreviousIndex[index] == curveHandles[side][CURVE_OUTER].length ? (1 - side)
									: side], out, addedCount);
				}
			}
			/**
			 * Add Arm geometry
			 */
			buildCenterline(1 - side, cc[1 - side], precision, tmp1, tmpCubic);
			// The other side's last arm and extension are appended unless the previous street is
			// zero-width, in which case nothing more is added.
			if (!previousZero && !isZero || !previousZero && isZero) {
				buildArmGeometry(1 - side, lastOtherSideIndex, tmp1,
						armIT[1 - side][lastOtherSideIndex],
						SWL, tmp2);
				int len0 = armIT[1 - side][lastOtherSideIndex].index + 2;
				for (int i = 0; i < len0; i++) {
					addedCount = add(tmp2[i], out, addedCount);
				}
				int extOfsLen = buildExtensionEdge(1 - side,
						lastOtherSideIndex, SWL, precision,
						tmp2);
				for (int i = 0; i < extOfsLen; i++) {
					addedCount = add(tmp2[i], out, addedCount);
				}
				return add(
						connectors[side == LEFT ? RIGHT_EXTENSION
								: LEFT_EXTENSION][lastOtherSideIndex][SWL],
						out, addedCount);
			}
		} else {
			buildCenterline(side, cc[side], precision, tmp1, tmpCubic);
			// Without an intersection the contour is just the previous extension's SWL corner,
			// added without the duplicate check.
			Vector3Df p0 = sWIntersection[side][sideIndex - 1];
			if (p0 == null) {
				out.addAll(connectors[side == LEFT ? LEFT_EXTENSION
						: RIGHT_EXTENSION][sideIndex - 1][SWL].c);
				return 1;
			}
			final Vector3Df[] lCon0 = connectors[side == LEFT ? LEFT_EXTENSION
					: RIGHT_EXTENSION][sideIndex - 1];
			final Vector3Df[] lCon1 = connectors[side == LEFT ? LEFT_EXTENSION
					: RIGHT_EXTENSION][sideIndex];
			// For a non-zero street the STR edge and its sidewalk offset chain (triangle mode, no
			// mesh) come first, then p0, then the STL side of the previous street unless the
			// previous street is zero-width.
			if (!previousZero && !isZero || previousZero && !isZero) {
				int len10 = buildExposedArmExtensionSidewalkCurve(side,
						sideIndex, STR, precision, tmp1,
						tmp3, tmp4);
				tmp3[len10++].set(lCon1[STR]);
				if (!p0.equals(lCon1[SWR])) {
					len10 = buildSWRectangle(p0, tmp3, len10, tmp5,
							tmp4, lCon1[STR],
							lCon1[SWR], null, true, true,
							side, sideIndex);
					for (int i = len10 - 1; i >= 0; i--) {
						addedCount = add(tmp4[i], out, addedCount);
					}
				}
			}
			addedCount = add(p0, out, addedCount);

			if (!previousZero && !isZero || !previousZero && isZero) {
				int len00 = buildExposedArmExtensionSidewalkCurve(side,
						sideIndex - 1, STL, precision, tmp1, tmp2,
						tmp4);
				tmp2[len00++].set(lCon0[STL]);
				if (!p0.equals(lCon0[SWL])) {
					len00 = buildSWRectangle(p0, tmp2, len00, tmp5,
							tmp4, lCon0[STL],
							lCon0[SWL], null, false, true, side,
							sideIndex);
					for (int i = len00 - 1; i >= 0; i--) {
						addedCount = add(tmp4[i], out, addedCount);
					}
					return addedCount;
				}
			}
			return addedCount;
		}
		return addedCount;
	}

	/**
	 * Appends pos only when out is empty or pos is more than 0.01 from the last point; returns the
	 * count raised by 1 when appended, e.g. two equal points in a row add only one.
	 */
	private static int add(final Vector3Df pos, final FloatList out,
			final int addedCount) {
		if (out.size() == 0
				|| new Vector3Df(out.get(out.size() - 3), out
						.get(out.size() - 2), out.get(out.size() - 1))
						.distance(pos) > 0.01) {
			out.addAll(pos.c);
			return addedCount + 1;
		}
		return addedCount;
	}

	/**
	 * Puts one labelled marker per corner of the given connector kinds, only when a debug layer is
	 * present.
	 */
	protected void debugConnectors(int... sides) {
		if (CEModelUtilities.getDebugLayer() == null) {
			return;
		}
		for (int side : sides) {
			for (int i = 0; i < connectors[side].length; i++) {
				for (int j = 0; j < 4; j++) {
					CEModelUtilities.getDebugLayer().addDebugMarker(
							connectors[side][i][j].c,
							side + ", " + i + ", " + j + "  "
									+ connectors[side][i][j]);
				}
			}
		}
	}

	/**
	 * Puts one labelled marker per point, only when a debug layer is present.
	 */
	protected static void addDebugLine(final Vector3Df[] vectors, final int len,
			String name) {
		if (CEModelUtilities.getDebugLayer() != null) {
			for (int i = 0; i < len; i++) {
				CEModelUtilities.getDebugLayer().addDebugMarker(
						vectors[i].c, name + " " + vectors[i]);
			}
		}
	}

	/**
	 * @param v0
	 * @param v1
	 * @param query
	 * @return true if query lies on the positive side of the line from v0 to
	 *         v1
	 */
	private static boolean isInFront(final Vector3Df v0, final Vector3Df v1,
			final Vector3Df query) {
		// Uses the static tmpV1 and tmpV2 as scratch, so the result must be read before another
		// call.
		final Vector3Df normalA = v1.sub(v0, tmpV1);
		query.sub(v0, tmpV2);
		return tmpV2.cross(normalA, tmpV1).c[1] > 0;
	}

	static Vector3Df tmpV1 = new Vector3Df(), tmpV2 = new Vector3Df();

	/**
	 * Every street reports an entry length of 1.
	 */
	@Override
	public float getEntryLength(int index) {
		return 1f;
	}

	/**
	 * A position on a polyline as a segment index and a fraction along that segment; biggerThan
	 * orders positions by index and then by fraction.
	 */
	private static class IndexTween {
		/**
		 * the segment index; negative if undefined.
		 */
		int index;
		float tween;

		public IndexTween() {
		}

		IndexTween(final int index, final float tween) {
			this.index = index;
			this.tween = tween;
		}

		/**
		 * Projects p0 onto every segment and keeps the closest; a null p0 yields index and tween
		 * -1.
		 */
		IndexTween(final Vector3Df p0, final Vector3Df[] ps, final int len) {
			if (p0 == null) {
				this.index = -1;
				this.tween = -1;
				return;
			}
			float minDistance = Float.MAX_VALUE;
			for (int i0 = 0; i0 < len - 1; i0++) {
				StreetGeometryUtilities.projectOnto2D(p0.c[0], p0.c[2],
						ps[i0].c[0], ps[i0].c[2], ps[i0 + 1].c[0],
						ps[i0 + 1].c[2], tmpProjRes);
				if (tmpProjRes.distance < minDistance) {
					minDistance = tmpProjRes.distance;
					set(i0, new Vector3Df(tmpProjRes.x, p0.c[1],
							tmpProjRes.y), ps[i0], ps[i0 + 1]);
				}

			}
		}

		/**
		 * An index below 0 returns the first point itself rather than a copy.
		 */
		Vector3Df get(final Vector3Df[] ps) {
			Vector3Df tmp = new Vector3Df();
			if (index < 0) {
				return ps[0];
			}
			LinearInterpolation.interpolate(ps[index],
					ps[index + 1], tween, tmp);
			return tmp;
		}

		/**
		 * 
		 * @param maxOutLen
		 *            the maximum length on this line.
		 * @param ps
		 * @param len0
		 */
		IndexTween(float maxOutLen,final Vector3Df[] ps, final int len0) {
			// Walks the segments until the running length passes maxOutLen; segments of 4 and 4
			// with maxOutLen 6 give index 1, tween 0.5. A maxOutLen past the end leaves the fields
			// at their defaults.
			float length = 0;
			for (int index = 0; index < len0 - 1; index++) {
				float distance = ps[index].distance(ps[index + 1]);
				if (length + distance > maxOutLen) {
					this.index = index;
					this.tween = (maxOutLen - length) / distance;
					break;
				}
				length += distance;
			}
		}

		/**
		 * Keeps this position unless tween2 lies farther along.
		 */
		void setIfBigger(IndexTween tween2) {
			if (biggerThan(tween2)) {
				return;
			}
			set(tween2.index, tween2.tween);
		}

		/**
		 * Takes tween2 only when it lies before this position.
		 */
		void setIfSmaller(IndexTween tween2) {
			if (biggerThan(tween2)) {
				set(tween2.index, tween2.tween);
			} else {
				return;
			}
		}

		boolean biggerThan(final IndexTween is) {
			if (this.index > is.index) {
				return true;
			} else if (this.index == is.index) {
				if (this.tween > is.tween) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		void set(int i, float tween2) {
			index = i;
			tween = tween2;
		}

		/**
		 * The fraction is the distance from i0 to query over the segment length, so query must lie
		 * on the segment.
		 */
		void set(int index, final Vector3Df query, final Vector3Df i0,
				final Vector3Df i1) {
			this.index = index;
			this.tween = i0.distance(query) / i1.distance(i0);
		}

		/**
		 * Normal (-dz, 0, dx) of the segment at index, using segment 0 for an undefined index.
		 */
		public Vector3Df normal(final Vector3Df[] ps) {
			int indexLocal = index;
			if (indexLocal < 0) {
				indexLocal = 0;
			}
			Vector3Df normal = new Vector3Df(-ps[indexLocal + 1].c[2]
					+ ps[indexLocal].c[2], 0,
					ps[indexLocal + 1].c[0] - ps[indexLocal].c[0]);
			normal.normalize();
			return normal;
		}

		public void pos(final Vector3Df[] ps, final Vector3Df out) {
			LinearInterpolation.interpolate(ps[index],
					ps[index + 1], tween, out);
		}

		/**
		 * Sums segment lengths up to the position; if index is never reached the full length of ps
		 * is returned.
		 */
		public float length(final Vector3Df[] ps) {
			float length = 0;
			for (int i = 0; i < ps.length - 1; i++) {
				float distance = ps[i].distance(ps[i + 1]);
				if (i == index) {
					return length
							+ LinearInterpolation.interpolate(0, distance,
									tween);
				}
				length += distance;
			}
			return length;
		}
	}
}
