/*
 * Builds the geometry where two streets of non-zero width meet at one position. The constructor
 * places twelve cross-section vertices, six per street along the bisector of the two street
 * normals, and pushes them apart by an arc-based setback. Mirrored vertex pairs (i with 11 - i)
 * are then joined by cubic curves. create samples those curves into a street band and two sidewalk
 * bands, while getConnection and getContour expose the same vertices and curves to neighbouring
 * geometry. Curve tangents live in static scratch vectors shared by every instance, so
 * computeTangents must run on an instance before its curves are built or sampled.
 */
package com.talmetra.geometry.streets.transitions;

import static com.talmetra.geometry.streets.transitions.TransitionUtilities.DEFAULT_JOINT_START_RULE;
import static com.talmetra.geometry.streets.transitions.TransitionUtilities.DEFAULT_SIDEWALK_START_RULE;
import static com.talmetra.geometry.streets.transitions.TransitionUtilities.DEFAULT_STREET_CONN_ATTR;
import static com.talmetra.geometry.streets.transitions.TransitionUtilities.allocateVec256;
import static com.talmetra.geometry.streets.transitions.TransitionUtilities.arcRadiusParallelSetBack;
import static com.talmetra.geometry.streets.transitions.TransitionUtilities.compNumPoints;
import static com.talmetra.geometry.streets.transitions.TransitionUtilities.findHalfs;
import static com.talmetra.geometry.streets.transitions.TransitionUtilities.findZeros2NonZeros;
import static com.talmetra.geometry.streets.transitions.TransitionUtilities.getOffset;
import static com.talmetra.geometry.streets.transitions.TransitionUtilities.getSidewalkAttribs;
import static com.talmetra.geometry.streets.transitions.TransitionUtilities.mad;
import static com.talmetra.geometry.streets.transitions.TransitionUtilities.normalAndScale;
import static com.talmetra.geometry.streets.transitions.TransitionUtilities.normalAndScale3d;
import static com.talmetra.geometry.streets.transitions.TransitionUtilities.widthChangeUVs;
import static java.lang.Math.abs;
import static org.corebounce.math.MathUtilities.max;

import com.talmetra.geometry.streets.TransitionGenerator.ConnectorContext;
import com.talmetra.geometry.streets.TransitionGenerator.TransitionContext;
import com.talmetra.geometry.streets.twoEdgeGeom.MultiUVRoutine;
import com.talmetra.geometry.streets.twoEdgeGeom.NormalisedTR;
import com.talmetra.geometry.streets.twoEdgeGeom.SingleEdgeTR;
import com.talmetra.geometry.streets.twoEdgeGeom.TwoEdgeGeometry;

import org.corebounce.collections.FloatList;
import org.corebounce.lib3d2.buffers.C3DGeometry;
import org.corebounce.lib3d2.buffers.GeomCompressor;
import org.corebounce.math.Cubic3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.util.ArrayUtilities;

public class Link implements ITransition {

    /**
     * Cross-section slots per street: 0 and 5 are the sidewalk outer edges, 2 and 3 the street
     * edges, and 1 and 4 start as the same objects as 2 and 3. Slots 0..5 belong to the first
     * non-zero street and 6..11 to the second.
     */
    private final Vector3Df[] vertices = new Vector3Df[12];
    private Vector3Df[] curveHandles;
    private final float[] offsets;
    /**
     * Scratch vectors shared by all instances; they hold meaningful values only while a
     * constructor runs.
     */
    private final static Vector3Df normal1 = new Vector3Df();
    private final static Vector3Df normal2 = new Vector3Df();
    private final static Vector3Df bisector = new Vector3Df();
    private final static Vector3Df tangent = new Vector3Df();
    private float[] uvs;
    private boolean flipStreetU;
    /**
     * Midpoints of the two outermost curves (0 to 11 and 5 to 6), used as the single point of a
     * zero-width street.
     */
    private Vector3Df[] zeroWidthConnector = new Vector3Df[2];
    /**
     * Per-connector code filled by findZeros2NonZeros; codes 2 and 3 select
     * zeroWidthConnector[code - 2], and codes 0 or 3 select the 6..11 side in getContour.
     */
    private int[] zeroWidthStreets;
    /**
     * Connector indices of the two non-zero-width streets; only the first two entries are read.
     */
    private int[] nzI;

    public Link(TransitionContext tc, ConnectorContext[] connectors) {
        final int N = connectors.length;
        zeroWidthStreets = new int[N];
        nzI = findZeros2NonZeros(connectors, zeroWidthStreets);
        ConnectorContext cc1 = connectors[nzI[0]];
        ConnectorContext cc2 = connectors[nzI[1]];
        // The second street's normal uses scale -1 and its vertices use the negated bisector, so
        // slots 6..11 get the mirror orientation of slots 0..5.
        normalAndScale3d(cc1.curve, 1, normal1);
        normalAndScale3d(cc2.curve, -1, normal2);
        normal1.bisect(normal2, bisector);
        initVertices(cc1, bisector, tc.position, 0);
        bisector.negate(bisector);
        initVertices(cc2, bisector, tc.position, 6);

        // The four candidates measure the gap across the join between matching edges, for original
        // and widened sidewalks; e.g. offsets 0, sw 10 and 6, every sww 2 gives 2 for each, so
        // maxOffset is 2.
        final float joinNormalDistance = -getOffset(cc1) - getOffset(cc2);
        final float maxOffset = max(abs(joinNormalDistance + cc1.sw / 2 - cc2.sw / 2), // outer side original offset
                abs(joinNormalDistance - cc1.sw / 2 + cc2.sw / 2), // inner side original offset
                abs(joinNormalDistance + cc1.sw / 2 + cc1.sww1 - cc2.sw / 2 - cc2.sww0), // outer side altered sw
                abs(joinNormalDistance - cc1.sw / 2 - cc1.sww0 + cc2.sw / 2 + cc2.sww1)); // inner side altered sw

        final float setback = arcRadiusParallelSetBack(maxOffset, tc.arcRadius);
        // Setbacks up to 0.1 are ignored; otherwise each of the twelve slots appears in exactly
        // one setBack pair, the first street's six moved along tangent and the second street's
        // against it.
        if (setback > 0.1f) {
            // (bz, 0, -bx) has zero dot product with the bisector in x and z; e.g. bisector
            // (1,0,0) gives (0,0,-1).
            tangent.set(bisector.c[2], 0, -bisector.c[0]); // tangent to bisector in horizontal plane
            tangent.normalize();
            setBack(tangent, setback, 2, 3);
            setBack(tangent, setback, 0, 1);
            setBack(tangent, setback, 4, 5);
            tangent.negate(tangent);
            setBack(tangent, setback, 8, 9);
            setBack(tangent, setback, 6, 7);
            setBack(tangent, setback, 10, 11);
        }
        curveHandles = new Vector3Df[N];
        offsets = new float[N];
        for (int i = 0; i < N; ++i) {
            curveHandles[i] = connectors[i].curve;
            offsets[i] = getOffset(connectors[i]);
        }
        // Tangents must exist before getOuterCubic builds the zero-width midpoints below.
        computeTangents();
        getOuterCubic(0).eval(0.5f, zeroWidthConnector[0] = new Vector3Df());
        getOuterCubic(5).eval(0.5f, zeroWidthConnector[1] = new Vector3Df());
        // Reorders the pair to match tc.jn so the width-change UVs follow the junction's street
        // order rather than the non-zero order.
        if (tc.jn[0] != nzI[0]) {
            ConnectorContext temp = cc1;
            cc1 = cc2;
            cc2 = temp;
        }
        uvs = widthChangeUVs(connectors, tc, cc1.sw, cc2.sw);
        // The street U is flipped when exactly one of "first junction street is index 0" and "that
        // connector runs forward" holds.
        flipStreetU = tc.jn[0] == 0 ^ connectors[tc.jn[0]].forward;
    }

    /**
     * Places six points on the horizontal line through position along the bisector with its y
     * removed; e.g. sw 10, sww0 2, offset 1 puts slot 0 at 8 and slot 2 at 6 from position.
     */
    private void initVertices(ConnectorContext cc, Vector3Df bisector, Vector3Df position, int start) {
        tmpB2d.set(bisector);
        tmpB2d.c[1] = 0;
        tmpB2d.normalize();

        float offset = getOffset(cc);
        float sw = cc.sw;
        float sww0 = cc.sww0;
        float sww1 = cc.sww1;
        vertices[start + 0] = mad(sw / 2 + sww0 + offset, tmpB2d, position, null);
        vertices[start + 5] = mad(-sw / 2 - sww1 + offset, tmpB2d, position, null);
        vertices[start + 2] = mad(sw / 2 + offset, tmpB2d, position, null);
        vertices[start + 3] = mad(-sw / 2 + offset, tmpB2d, position, null);
        vertices[start + 1] = vertices[start + 2];
        vertices[start + 4] = vertices[start + 3];
    }

    /**
     * Moves both slots by t scaled to setback; a non-positive setback leaves them unchanged.
     */
    private void setBack(Vector3Df t, float setback, int iL, int iR) {
        if (setback > 0) {
            t.mul(setback, scaledT);
            vertices[iL] = vertices[iL].add(scaledT);
            vertices[iR] = vertices[iR].add(scaledT);
        }
    }

    @Override
    public Connection getConnection(int streetId, ConnectionType connectionPart, float wt) {
        Vector3Df curve = new Vector3Df(curveHandles[streetId]);
        curve.set(-curve.c[2], 0, curve.c[0]);
        curve.mulEq(offsets[streetId] / curve.length());
        int type = zeroWidthStreets[streetId];
        // A zero-width street collapses to one point with a zero direction.
        if (type >= 2) {
            Vector3Df pC = zeroWidthConnector[type - 2];
            return new Connection(pC, pC, new Vector3Df(), DEFAULT_STREET_CONN_ATTR);
        }
        // The first non-zero street reads slots 0..5, any other street slots 6..11.
        boolean left = streetId == nzI[0];
        switch (connectionPart) {
            case STREET:
                return new Connection(getV(2, left), getV(3, left), curve, DEFAULT_STREET_CONN_ATTR);
            case SIDEWALK_LEFT:
                return new Connection(getV(0, left), getV(1, left), curve, DEFAULT_STREET_CONN_ATTR);
            case SIDEWALK_RIGHT:
                return new Connection(getV(4, left), getV(5, left), curve, DEFAULT_STREET_CONN_ATTR);
            // unreachable
            default:
                assert false;
        }
        return null;
    }

    private Vector3Df getV(int iV, boolean left) {
        return left
                ? vertices[iV]
                : vertices[6 + iV];
    }

    @Override
    public Vector3Df getCurveHandle(int streetId) {
        return curveHandles[streetId];
    }

    @Override
    public Vector3Df getOffsetCenter() {
        Vector3Df center = new Vector3Df(vertices[2]);
        center.add(vertices[3], center);
        center.add(vertices[8], center);
        center.add(vertices[9], center);
        center.mulEq(0.25f);
        return center;
    }

    @Override
    public void create(float lodC, Result r) {
        int noP = getNoPoints(lodC);
        // The street band spans curves 2-9 and 3-8, the left sidewalk 0-11 and 1-10, the right
        // sidewalk 4-7 and 5-6.
        r.add(hasStreetShape() ? createShape(2, noP, !flipStreetU, false) : null, DEFAULT_JOINT_START_RULE);
        r.add(hasSidewalkShape(0) ? createShape(0, noP, true, true) : null, DEFAULT_SIDEWALK_START_RULE, getSidewalkAttribs(!flipStreetU));
        r.add(hasSidewalkShape(6) ? createShape(4, noP, false, true) : null, DEFAULT_SIDEWALK_START_RULE, getSidewalkAttribs(flipStreetU));
    }

    private boolean hasStreetShape() {
        // No street band when both streets' edges coincide pairwise or when slot 2 meets slot 9.
        if (vertices[2].equals(vertices[3]) && vertices[8].equals(vertices[9])
                || vertices[2].equals(vertices[9])) {
            return false;
        }
        return true;
    }

    private boolean hasSidewalkShape(int off) {
        // Indices wrap modulo 12, so off 6 checks slots 6-7, 4-5, 7-4 and 6-5; a squared distance
        // under 0.00001 counts as collapsed.
        return !(get(0, off).distanceSquared(get(1, off)) < 0.00001f
                || get(10, off).distanceSquared(get(11, off)) < 0.00001f
                || get(1, off).distanceSquared(get(10, off)) < 0.00001f
                || get(0, off).distanceSquared(get(11, off)) < 0.00001f);
    }

    /**
     * Scratch buffers shared by all instances; createShape may swap them, which keeps working
     * because both come from allocateVec256.
     */
    private static Vector3Df[] tmpVerticesO = TransitionUtilities.allocateVec256();
    private static Vector3Df[] tmpVerticesI = TransitionUtilities.allocateVec256();

    private C3DGeometry createShape(int offsetT, int noP, boolean invert, boolean realWorld) {
        int noOPi = compOuterVertices(offsetT, noP, tmpVerticesO);
        int noIPi = compOuterVertices(offsetT + 1, noP, tmpVerticesI);
        ArrayUtilities.reverseArrayRange(tmpVerticesI, 0, noIPi); // swap from left to right to right to left winding
        // Swapping makes the sampled inner edge act as outer, reversing the band's winding.
        if (invert) {
            Vector3Df[] temp = tmpVerticesI;
            tmpVerticesI = tmpVerticesO;
            tmpVerticesO = temp;
            int tempi = noOPi;
            noOPi = noIPi;
            noIPi = tempi;
        }
        // Sidewalks get stitched UVs from SingleEdgeTR; the street path uses normalised
        // coordinates with the lane-shift UVs from the constructor, and its realWorld argument is
        // always false there.
        if (realWorld) {
            GeomCompressor m = TwoEdgeGeometry.generate(tmpVerticesO, noOPi, tmpVerticesI, noIPi, SingleEdgeTR.instance);
            m.createStitchedUVs(0);
            return m.getGeometry();
        }
        return TwoEdgeGeometry.generate(tmpVerticesO, noOPi, tmpVerticesI, noIPi, realWorld,
                NormalisedTR.instance,
                new MultiUVRoutine(MultiUVRoutine.TextureRoutineMethod.STREET_LANE_SHIFT_FROM_WIDEST, uvs)).getGeometry();
    }

    private int compOuterVertices(int offsetT, int noP, Vector3Df[] tmpVerticesO) {
        Cubic3D c = getOuterCubic(offsetT);
        // Samples noP evenly spaced parameters including both ends; e.g. noP 5 gives t = 0, 0.25,
        // 0.5, 0.75, 1. noP must be at least 2 and fit the target array.
        float dt = 1.0f / (noP - 1.0f);
        for (int i = 0; i < noP; ++i) {
            c.eval(dt * i, tmpVerticesO[i]);
        }
        return noP;
    }

    protected Cubic3D getOuterCubic(int offsetT) {
        // Joins slot offsetT to its mirror 11 - offsetT using the shared static tangents.
        return new Cubic3D(get(offsetT, 0), tmpOuterTangent0, get(11 - offsetT, 0), tmpOuterTangent1);
    }

    private Vector3Df get(int i, int offset) {
        // Wraps modulo 12 so an offset of 6 maps the first street's slots onto the second's.
        return vertices[(offset + i) % 12];
    }

    @Override
    public int getContour(int streetId, float wt, FloatList points) {
        final int zeroSide = zeroWidthStreets[streetId];
        final int prevZeroSide = zeroWidthStreets[(streetId - 1 + zeroWidthStreets.length) % zeroWidthStreets.length]; // get prev street
        // Codes 0 and 3 trace the 5-to-6 curve on the second street's side; other codes trace
        // 0-to-11.
        final int offsetT = zeroSide == 0 || zeroSide == 3 ? 6 : 0;
        int noPoints = 0;
        // When the curve's ends coincide the contour is that single point.
        if (!get(0, offsetT).equals(get(11, offsetT))) {
            final int noP = getNoPoints(wt);

            boolean left = zeroSide == 0 || zeroSide == 3;

            noPoints = compOuterVertices(left ? 5 : 0, noP, tmpContour);
            // A street sharing its predecessor's code yields just the collapsed midpoint; a
            // zero-width street or predecessor hands the samples to findHalfs; otherwise samples
            // go out forward on the left side and reversed on the other.
            if (prevZeroSide == zeroSide) {
                points.addAll(zeroWidthConnector[prevZeroSide - 2].c);
                return 1;
            } else if (zeroSide >= 2) {
                return findHalfs(left, !left, points, tmpContour, noPoints, 0, 0);
            } else if (prevZeroSide >= 2) {
                return findHalfs(left, left, points, tmpContour, noPoints, 0, 0);
            } else if (!left) {
                for (int j = noPoints - 1; j >= 0; j--) {
                    points.addAll(tmpContour[j].c);
                }
            } else {
                for (int j = 0; j < noPoints; ++j) {
                    points.addAll(tmpContour[j].c);
                }
            }
        } else {
            noPoints = 1;
            points.addAll(get(0, offsetT).c);
        }
        return noPoints;
    }

    private int getNoPoints(float wt) {
        // Refreshes the shared tangents, which callers then rely on when sampling curves.
        computeTangents();
        int maxAfound = 2;
        // Takes the largest count over the four outer curves, never below 2, so every band and
        // contour uses the same sampling.
        for (int i : new int[] { 0, 1, 4, 5 }) { // outer curve start indices
            int noA = compNumPoints(vertices[i], tmpOuterTangent0, vertices[11 - i], tmpOuterTangent1, wt);
            maxAfound = Math.max(maxAfound, noA);
        }
        return maxAfound;
    }

    protected void computeTangents() {
        // Both tangents get length 0.33 times the span from slot 0 to slot 11, e.g. 3.3 for a span
        // of 10; their directions come from each street's cross-section (0 minus 5, 6 minus 11).
        float scale = 0.33f * vertices[0].distance(vertices[11]);
        vertices[0].sub(vertices[5], tmpOuterTangent0);
        normalAndScale(tmpOuterTangent0, scale, tmpOuterTangent0);
        vertices[6].sub(vertices[11], tmpOuterTangent1);
        normalAndScale(tmpOuterTangent1, scale, tmpOuterTangent1);
    }

    private final static Vector3Df tmpB2d = new Vector3Df();
    private final static Vector3Df scaledT = new Vector3Df();

    private final static Vector3Df tmpOuterTangent0 = new Vector3Df();
    private final static Vector3Df tmpOuterTangent1 = new Vector3Df();
    private final static Vector3Df[] tmpContour = allocateVec256();

    @Override
    public float getEntryLength(int streetID) {
        return 1.0f;
    }
}
