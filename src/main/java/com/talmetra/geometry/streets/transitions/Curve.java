/*
 * Builds the connecting piece between two streets of non-zero width that meet at a turn, and
 * attaches any further zero-width streets to its outer sidewalk edges. The constructor places
 * twelve edge points using the two street directions, the widths and the arc radius. It pulls
 * those points back along each street direction and registers six edge curves in a
 * CompLineAndArcVerticies. getConnection and getContour read curve endpoints and sampled vertices
 * back from those curves, and create tessellates the curves pairwise into one street stripe and
 * two sidewalk stripes. Sampling goes through static scratch arrays shared by every instance.
 */
package com.talmetra.geometry.streets.transitions;

import com.talmetra.geometry.streets.TransitionGenerator;
import com.talmetra.geometry.streets.twoEdgeGeom.MultiUVRoutine;
import com.talmetra.geometry.streets.twoEdgeGeom.NormalisedTR;
import com.talmetra.geometry.streets.twoEdgeGeom.SingleEdgeTR;
import com.talmetra.geometry.streets.twoEdgeGeom.TwoEdgeGeometry;

import org.corebounce.collections.FloatList;
import org.corebounce.lib3d2.buffers.GeomCompressor;
import org.corebounce.math.LinearInterpolation;
import org.corebounce.math.StreetGeometryUtilities;
import org.corebounce.math.Vector3Df;

public class Curve implements ITransition {
    private Vector3Df[] curveHandles;
    private float[] offsets;
    /**
     * Tolerance from compEps for the two non-zero streets; it is passed to every vertex sampling
     * and stripe-validity check.
     */
    private float EPS;
    private Vector3Df center;
    private CompLineAndArcVerticies lineAndArc;
    private float[] uvs;
    /**
     * Decides the U direction of the street stripe and which sidewalk attribute set each sidewalk
     * stripe gets in create.
     */
    private boolean flipStreetU;
    /**
     * Static scratch vectors shared by all instances; each constructor call overwrites them, so
     * their values only hold during that call.
     */
    private static final Vector3Df tmpTanT0 = new Vector3Df();
    private static final Vector3Df tmpTanT1 = new Vector3Df();
    private static final Vector3Df tmpNormT0 = new Vector3Df();
    private static final Vector3Df tmpNormT1 = new Vector3Df();
    private static final Vector3Df[] tmpC = new Vector3Df[12];
    /**
     * Midpoints of edge curves 2 and 5; a zero-width street with type code 2 or 3 attaches at
     * entry (code - 2).
     */
    Vector3Df[] zeroWidthConnector = new Vector3Df[2];
    /**
     * Per context, a type code filled by findZeros2NonZeros; 0 and 1 choose the connector
     * orientation, and codes of 2 and up index zeroWidthConnector.
     */
    int[] zeroWidthStreets;
    private static Vector3Df tmpD0 = new Vector3Df(), tmpD1 = new Vector3Df();
    private static final Vector3Df[] tmpVertices0 = TransitionUtilities.allocateVec256(), tmpVertices1 = TransitionUtilities.allocateVec256();
    private static final Vector3Df[] tmpContour = TransitionUtilities.allocateVec256();

    public Curve(TransitionGenerator.TransitionContext ctx, TransitionGenerator.ConnectorContext[] contexts) {
        final int len = contexts.length;
        zeroWidthStreets = new int[len];

        // Returns the indices of the two non-zero-width streets; all geometry below is built from
        // these two only.
        int[] twoNonZeros = TransitionUtilities.findZeros2NonZeros(contexts, zeroWidthStreets);
        TransitionGenerator.ConnectorContext c0 = contexts[twoNonZeros[0]];
        TransitionGenerator.ConnectorContext c1 = contexts[twoNonZeros[1]];

        Vector3Df[] points = new Vector3Df[12];
        Vector3Df[] ai = new Vector3Df[12];

        float angle = c0.curve.angle2d(c1.curve, 2);
        // Pairs more than 179 degrees apart are rejected when assertions are enabled.
        assert(angle <= (float) Math.toRadians(179));

        EPS = TransitionUtilities.compEps(c0, c1);

        // Both street directions are flattened to the XZ plane by dropping Y, then normalised; the
        // Tan vectors are their perpendiculars (z, 0, -x).
        tmpNormT0.set(c0.curve.c[0], 0, c0.curve.c[2]);
        tmpNormT1.set(c1.curve.c[0], 0, c1.curve.c[2]);
        tmpNormT0.normalize();
        tmpNormT1.normalize();
        tmpTanT0.set(tmpNormT0.c[2], 0f, -tmpNormT0.c[0]);
        tmpTanT1.set(tmpNormT1.c[2], 0f, -tmpNormT1.c[0]);

        // Base point for all edge points, shifted by each street's lateral offset from getOffset
        // (negated for the second street).
        Vector3Df isect = TransitionUtilities.intersect2d(ctx.position, tmpNormT0, tmpNormT1,
                TransitionUtilities.getOffset(c0), -TransitionUtilities.getOffset(c1), null);

        // Slots 0, 2, 3 and 5 run across the street: one outer sidewalk edge, both street edges,
        // then the other outer sidewalk edge, each at half the street width plus the relevant
        // sidewalk width.
        points[0] = TransitionUtilities.intersect2d(isect, tmpNormT0, tmpNormT1,
                0.5f * c0.sw + c0.sww0, 0.5f * c1.sw + c1.sww1, null);
        points[2] = TransitionUtilities.intersect2d(isect, tmpNormT0, tmpNormT1,
                0.5f * c0.sw, 0.5f * c1.sw, null);
        points[3] = TransitionUtilities.intersect2d(isect, tmpNormT0, tmpNormT1,
                -0.5f * c0.sw, -0.5f * c1.sw, null);
        points[5] = TransitionUtilities.intersect2d(isect, tmpNormT0, tmpNormT1,
                -0.5f * c0.sw - c0.sww1, -0.5f * c1.sw - c1.sww0, null);

        // The second street's slots must be separate objects because arcSetBack moves each slot in
        // place along a different direction; a shared vector would receive both shifts.
        points[11] = new Vector3Df(points[0]);
        points[9] = new Vector3Df(points[2]);
        points[8] = new Vector3Df(points[3]);
        points[6] = new Vector3Df(points[5]);

        float outer0;
        float outer1;
        float offset1In;
        float offset1Out;
        boolean arcSetBack1In;
        boolean arcSetBack1Out;

        // The sign of the 2D cross product z0*x1 - x0*z1 gives the turn side, which decides which
        // side takes arcRadius directly and which side's radii grow by the mean street and
        // sidewalk widths.
        boolean flip = c0.curve.c[2] * c1.curve.c[0] - c0.curve.c[0] * c1.curve.c[2] < 0f;
        if (flip) {
            // Example: with arcRadius 5 and street widths 6 and 8, outer1 is 5 and outer0 is 5 + 7
            // = 12; the far sidewalk radius adds the mean sidewalk width, and the near one
            // subtracts it, clamped at 0.
            outer1 = ctx.arcRadius;
            outer0 = outer1 + LinearInterpolation.interpolate(c0.sw, c1.sw, 0.5f);
            offset1In = outer0 + LinearInterpolation.interpolate(c0.sww0, c1.sww1, 0.5f);
            offset1Out = LinearInterpolation.interpolate(c0.sww1, c1.sww0, 0.5f);
            offset1Out = Math.max(outer1 - offset1Out, 0f);
            arcSetBack1In = true;
            // The near sidewalk edge is set back only when needArcSetBack allows it for its
            // possibly zero radius; the far one always is.
            arcSetBack1Out = TransitionUtilities.needArcSetBack(offset1Out, angle, 0.25f * (c0.sww1 + c1.sww0));
        }
        else {

            outer0 = ctx.arcRadius;
            outer1 = outer0 + LinearInterpolation.interpolate(c0.sw, c1.sw, 0.5f);
            offset1Out = outer1 + LinearInterpolation.interpolate(c0.sww1, c1.sww0, 0.5f);
            offset1In = LinearInterpolation.interpolate(c0.sww0, c1.sww1, 0.5f);
            offset1In = Math.max(outer0 - offset1In, 0f);

            arcSetBack1In = TransitionUtilities.needArcSetBack(offset1In, angle, 0.25f * (c0.sww0 + c1.sww1));
            arcSetBack1Out = true;
        }

        if (arcSetBack1In)
            arcSetBack(points, 0, 11, tmpNormT0, tmpNormT1, offset1In, angle);
        arcSetBack(points, 2, 9, tmpNormT0, tmpNormT1, outer0, angle);
        arcSetBack(points, 3, 8, tmpNormT0, tmpNormT1, outer1, angle);

        if (arcSetBack1Out)
            arcSetBack(points, 5, 6, tmpNormT0, tmpNormT1, offset1Out, angle);

        // Slots 1, 4, 7 and 10 start as the same objects as the adjacent street-edge slots, so
        // each sidewalk edge and its street edge begin at one shared point.
        points[1] = points[2];
        points[4] = points[3];
        points[7] = points[8];
        points[10] = points[9];

        // If the directions are less than 90 degrees apart, the center is the intersection of the
        // tangent lines through slots 2 and 8, moved against the summed directions by half of
        // outer0 + outer1; otherwise it is the mean of the four street-edge points.
        if (tmpNormT0.angle(tmpNormT1) < (float) Math.PI / 2f) {
            center = tmpNormT0.add(tmpNormT1);
            center.mulEq((outer0 + outer1) / (2.0f * center.length()));
            center.negate(center);

            StreetGeometryUtilities.lineLine2D(points[2].c, points[2].add(tmpTanT0).c,
                    points[8].c, points[8].add(tmpTanT1).c, 2, TransitionUtilities.tmpIsect);
            // The tangent intersection is two-dimensional, so the Y value is taken from isect.
            center.add(new Vector3Df(TransitionUtilities.tmpIsect.point[0], isect.c[1],
                    TransitionUtilities.tmpIsect.point[1]), center);

        }
        else {
            center = new Vector3Df(points[2]);
            center.add(points[3], center);
            center.add(points[8], center);
            center.add(points[9], center);
            center.mulEq(0.25f);
        }

        Vector3Df offsetCenter = tmpNormT0.add(tmpNormT1);
        offsetCenter.mulEq(TransitionUtilities.compArcSetBack(flip ? outer0 : outer1, angle) / offsetCenter.length());
        isect.add(offsetCenter, isect);

        // Keeps the pre-setBack objects; each slot that setBack replaces gets its old point
        // recorded in ai, which addCurve receives as the auxiliary point.
        for (int i = 0; i < 12; i++)
            tmpC[i] = points[i];

        // Each pair is pulled back along its own street's direction: slots 0 to 5 belong to the
        // first street and slots 6 to 11 to the second.
        TransitionUtilities.setBack(points, 0, 1, tmpNormT0);
        TransitionUtilities.setBack(points, 2, 3, tmpNormT0);
        TransitionUtilities.setBack(points, 4, 5, tmpNormT0);

        TransitionUtilities.setBack(points, 6, 7, tmpNormT1);
        TransitionUtilities.setBack(points, 8, 9, tmpNormT1);
        TransitionUtilities.setBack(points, 10, 11, tmpNormT1);

        for (int i = 0; i < 12; i++)
            if (points[i] != tmpC[i])
                ai[i] = tmpC[i];

        curveHandles = new Vector3Df[len];
        offsets = new float[len];
        for(int i = 0; i < len; i++) {
            offsets[i] = TransitionUtilities.getOffset(contexts[i]);
            curveHandles[i] = contexts[i].curve;
        }

        lineAndArc = new CompLineAndArcVerticies(ctx.precision);
        // Street edges, then the edges of both sidewalks
        final int[] sections = new int[6];
        {
            // Each call joins a slot with its mirror slot 11 - slot (2 with 9, 8 with 3, 0 with
            // 11, 10 with 1, 4 with 7, 6 with 5), creating curves 0 to 5 in the numbering that
            // create and getContour use.
            sections[0] = addToCL(lineAndArc, 2, points, ai, c0.curve, c1.curve);
            sections[1] = addToCL(lineAndArc, 8, points, ai, c1.curve, c0.curve);
            sections[2] = addToCL(lineAndArc, 0, points, ai, c0.curve, c1.curve);
            sections[3] = addToCL(lineAndArc, 10, points, ai, c1.curve, c0.curve);
            sections[4] = addToCL(lineAndArc, 4, points, ai, c0.curve, c1.curve);
            sections[5] = addToCL(lineAndArc, 6, points, ai, c1.curve, c0.curve);
        }

        // Zero-width streets connect at parameter 0.5 of curves 2 and 5, the two outer sidewalk
        // edges.
        zeroWidthConnector[0] = lineAndArc.evalAt(0.5f, 2);
        zeroWidthConnector[1] = lineAndArc.evalAt(0.5f, 5);

        // Orders the pair as in ctx.jn, so widthChangeUVs receives the first junction street's
        // width first.
        if (ctx.jn[0] != twoNonZeros[0]) {
            TransitionGenerator.ConnectorContext t = c0; c0 = c1; c1 = t;
        }

        uvs = TransitionUtilities.widthChangeUVs(contexts, ctx, c0.sw, c1.sw);

        // Java evaluates == before ^, so this is (jn[0] == 0) XOR c0.forward.
        flipStreetU = ctx.jn[0] == 0 ^ c0.forward;
    }

    /**
     * Adds one edge curve from points[slot] to points[11 - slot], passing both street directions
     * reversed and flattened to Y = 0; returns addCurve's section index.
     */
    private int addToCL(CompLineAndArcVerticies lineAndArc, int slot, Vector3Df[] points,
                        Vector3Df[] ai, Vector3Df t0, Vector3Df t1) {
        Vector3Df v0 = t0.negate(null);
        Vector3Df v1 = t1.negate(null);
        v0.c[1] = 0;
        v1.c[1] = 0;
        return lineAndArc.addCurve(points[slot], points[11 - slot], ai[slot], ai[11 - slot], v0, v1);
    }

    /**
     * Moves two points in place by the same distance, compArcSetBack(outer, angle), each along its
     * own street direction; it uses the static scratch vectors tmpD0 and tmpD1.
     */
    private static void arcSetBack(Vector3Df[] points, int slot0, int slot1, Vector3Df t0, Vector3Df t1,
                                   float outer, float angle) {
        float setBack = TransitionUtilities.compArcSetBack(outer, angle);
        t0.mul(setBack, tmpD0);
        t1.mul(setBack, tmpD1);
        points[slot0].add(tmpD0, points[slot0]);
        points[slot1].add(tmpD1, points[slot1]);
    }

    @Override
    public Connection getConnection(int index, ConnectionType type, float delta) {
        // Lateral shift of the street's centre line: the handle rotated 90 degrees in XZ and
        // scaled to this street's offset, so handle (1, 0, 0) with offset 2 gives (0, 0, 2).
        Vector3Df centerLineDelta = new Vector3Df(curveHandles[index]);
        centerLineDelta.set(-centerLineDelta.c[2], 0, centerLineDelta.c[0]);
        centerLineDelta.mulEq(offsets[index] / centerLineDelta.length());

        int zeroType = zeroWidthStreets[index];
        // Zero-width streets get a degenerate connection at one shared point with no centre-line
        // shift.
        if (zeroType >= 2) {
            Vector3Df v = zeroWidthConnector[zeroType - 2];
            return new Connection(v, v, new Vector3Df(), TransitionUtilities.DEFAULT_STREET_CONN_ATTR);
        }
        // Type 0 maps the left sidewalk to curves 2/3 and the right to 4/5, type 1 the reverse,
        // and the street always uses curves 0/1; the boolean argument picks which end of each
        // curve is read, and type 1 swaps the two endpoints.
        int offConnector = zeroType == 0 ?
                (type == ConnectionType.SIDEWALK_LEFT ? 2 : type == ConnectionType.STREET ? 0 : 4) :
                (type == ConnectionType.SIDEWALK_LEFT ? 4 : type == ConnectionType.STREET ? 0 : 2);

        Vector3Df vn0 = lineAndArc.getConnector(offConnector, zeroType == 0);
        Vector3Df vn1 = lineAndArc.getConnector(offConnector + 1, zeroType == 1);
        if (zeroType == 1) {
            Vector3Df t = vn0; vn0 = vn1; vn1 = t;
        }

        return new Connection(vn0, vn1, centerLineDelta, TransitionUtilities.DEFAULT_STREET_CONN_ATTR);
    }

    @Override
    public Vector3Df getCurveHandle(int index) {
        return curveHandles[index];
    }

    @Override
    public Vector3Df getOffsetCenter() {
        return center;
    }

    @Override
    public void create(float arcRadius, Result result) {
        // Street stripe from curves 0 and 1, textured with the width-change UVs; any stripe
        // failing isStripeValid is skipped, so a result may hold fewer than three geometries.
        int numSlots0 = lineAndArc.compLineAndArcVertices(0, EPS, tmpVertices0);
        int numSlots1 = lineAndArc.compLineAndArcVertices(1, EPS, tmpVertices1);

        if (TransitionUtilities.isStripeValid(tmpVertices0, numSlots0, tmpVertices1, numSlots1, EPS)) {
            GeomCompressor tr = TwoEdgeGeometry.generate(tmpVertices0, numSlots0, tmpVertices1, numSlots1,
                    !flipStreetU, NormalisedTR.instance, new MultiUVRoutine(MultiUVRoutine.TextureRoutineMethod.STREET_LANE_SHIFT_FROM_WIDEST, this.uvs));
            result.add(tr.getGeometry(), TransitionUtilities.DEFAULT_JOINT_START_RULE);
        }

        numSlots0 = lineAndArc.compLineAndArcVertices(2, EPS, tmpVertices0);
        numSlots1 = lineAndArc.compLineAndArcVertices(3, EPS, tmpVertices1);

        if (TransitionUtilities.isStripeValid(tmpVertices0, numSlots0, tmpVertices1, numSlots1, EPS)) {
            // This sidewalk passes curve 3 before curve 2, and flipStreetU gives the two sidewalks
            // opposite attribute sets.
            GeomCompressor tr = TwoEdgeGeometry.generate(tmpVertices1, numSlots1, tmpVertices0, numSlots0, SingleEdgeTR.instance);
            tr.createStitchedUVs(0);
            result.add(tr.getGeometry(), TransitionUtilities.DEFAULT_SIDEWALK_START_RULE, TransitionUtilities.getSidewalkAttribs(!flipStreetU));
        }

        numSlots0 = lineAndArc.compLineAndArcVertices(4, EPS, tmpVertices0);
        numSlots1 = lineAndArc.compLineAndArcVertices(5, EPS, tmpVertices1);

        if (TransitionUtilities.isStripeValid(tmpVertices0, numSlots0, tmpVertices1, numSlots1, EPS)) {
            GeomCompressor tr = TwoEdgeGeometry.generate(tmpVertices0, numSlots0, tmpVertices1, numSlots1, SingleEdgeTR.instance);
            tr.createStitchedUVs(0);
            result.add(tr.getGeometry(), TransitionUtilities.DEFAULT_SIDEWALK_START_RULE, TransitionUtilities.getSidewalkAttribs(flipStreetU));
        }
    }

    @Override
    public int getContour(int index, float offsetMoved, FloatList stream) {
        // The contour runs from the previous entry (entry 0 wraps to the last one) to this entry.
        int curType = zeroWidthStreets[index];
        int backType = zeroWidthStreets[(index - 1 + zeroWidthStreets.length) %
                zeroWidthStreets.length];

        int numVertices;
        // Equal types are treated as zero-width neighbours sharing one connector point (type - 2),
        // so a single vertex is emitted.
        if (backType == curType) {
            stream.addAll(zeroWidthConnector[backType - 2].c);
            return 1;
        }

        // Coming from type 0 or 2, the contour runs along curve 2; otherwise it runs along curve
        // 5.
        int slot = backType == 0 || backType == 2 ? 2 : 5;
        numVertices = lineAndArc.compLineAndArcVertices(slot, EPS, tmpContour);
        // When one side is zero-width, findHalfs emits only one half of the sampled curve, split
        // around its midpoint where that street attaches.
        if (curType >= 2) {
            return TransitionUtilities.findHalfs(false, true, stream, tmpContour,
                    numVertices, lineAndArc.startI, lineAndArc.endI);
        }
        if (backType >= 2) {
            return TransitionUtilities.findHalfs(false, false, stream, tmpContour,
                    numVertices, lineAndArc.startI, lineAndArc.endI);
        }

        // Between two non-zero streets, the whole curve is emitted in reverse sampling order.
        for(int i = numVertices - 1; i >= 0; i--)
            stream.addAll(tmpContour[i].c);

        return numVertices;
    }

    @Override
    public float getEntryLength(int index) {
        return 1f;
    }
}
