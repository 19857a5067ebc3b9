/*
 * Represents a dead end. The constructor takes the last street of non-zero width, or the first
 * street when all are zero-width, and lays that street's street and sidewalk edge points across
 * the end position. It then assigns each zero-width street to the left edge, the right edge or
 * their midpoint according to its angle. getConnection and getContour return these stored points,
 * while create adds no geometry. v0 and v3 stay null when the matching sidewalk width is not
 * positive, and the readers then fall back to v1 or v2.
 */
package com.talmetra.geometry.streets.transitions;

import com.talmetra.geometry.streets.TransitionGenerator;

import org.corebounce.collections.FloatList;
import org.corebounce.math.LinearInterpolation;
import org.corebounce.math.Vector3Df;

public class End implements ITransition {
    /**
     * Edge points across the end: v0 is the outer edge on the normal's positive side, v1 and v2
     * are the street edges, and v3 is the outer edge on the other side.
     */
    private Vector3Df v0, v1, v2, v3;
    private Vector3Df[] curveHandles;
    private float offset;
    private static final Vector3Df normal = new Vector3Df();
    private static final Vector3Df scaledNormal = new Vector3Df();
    /**
     * Per entry, the attachment point of a zero-width street, or null for a street that has width.
     */
    private Vector3Df[] zeroWidthStreets;

    public End(TransitionGenerator.TransitionContext ctx, TransitionGenerator.ConnectorContext[] contexts) {
        final int len = contexts.length;
        int nonZero = -1;
        // When several streets have width, the last one wins.
        for(int i = 0; i < len; i++) if (!contexts[i].isZeroWidth())
            nonZero = i;

        boolean allZeroes = false;
        if (nonZero == -1) {
            allZeroes = true;
            nonZero = 0;
        }
        TransitionGenerator.ConnectorContext c = contexts[nonZero];

        // Normal (z, 0, -x) of the street direction in the XZ plane.
        normal.c[0] = c.curve.c[2];
        normal.c[1] = 0f;
        normal.c[2] = -c.curve.c[0];
        normal.normalize();

        float offset = 0f;
        // Side offset so, signed by the street's direction; every edge point is shifted by it.
        if (!allZeroes)
            offset = c.forward ? c.so : -c.so;

        // Example: sw 6, sww0 2 and offset 1 put v0 at 3 + 2 + 1 = 6 along the normal; v3
        // subtracts the offset because it is measured in the negative normal direction.
        if (c.sww0 > 0f) {
            normal.mul(0.5f * c.sw + c.sww0 + offset, scaledNormal);
            this.v0 = ctx.position.add(scaledNormal);
        }
        if (c.sww1 > 0f) {
            normal.mul(0.5f * c.sw + c.sww1 - offset, scaledNormal);
            this.v3 = ctx.position.sub(scaledNormal);
        }

        if (c.sw > 0f) {
            normal.mul(0.5f * c.sw + offset, scaledNormal);
            this.v1 = ctx.position.add(scaledNormal);
            normal.mul(-0.5f * c.sw + offset, scaledNormal);
            this.v2 = ctx.position.add(scaledNormal);
        }
        else {
            // Without street width, both street edges are the same object at the offset centre
            // point.
            normal.mul(offset, scaledNormal);
            this.v1 = this.v2 = ctx.position.add(scaledNormal);
        }

        zeroWidthStreets= new Vector3Df[len];

        Vector3Df sampleHandle = c.curve;
        for(int i = 0; i < len; i++) if (contexts[i].isZeroWidth()) {
            // Angle around Y from the sample street: 90 degrees (under 135) attaches left, 270
            // degrees (over 225) attaches right, and 180 degrees attaches to the midpoint of right
            // and left.
            float angleTo = sampleHandle.angleRefplane(contexts[i].curve, Vector3Df.Y);
            Vector3Df right = v3 != null ? v3 : v2;
            Vector3Df left = v0 != null ? v0 : v1;
            if (angleTo < Math.PI * 0.75)
                zeroWidthStreets[i] = left;
            else if (angleTo > Math.PI * 1.25)
                zeroWidthStreets[i] = right;
            else
                zeroWidthStreets[i] = LinearInterpolation.interpolate(right, left, 0.5f, null);
        }

        curveHandles = new Vector3Df[len];
        for(int i = 0; i < len; i++)
            curveHandles[i] = new Vector3Df(contexts[i].curve);

        // The field uses getOffset on the chosen context rather than the local side offset above,
        // which stays 0 when all streets are zero-width.
        this.offset = TransitionUtilities.getOffset(c);
    }

    @Override
    public Connection getConnection(int index, ConnectionType type, float delta) {
        Vector3Df zeroWd = zeroWidthStreets[index];
        // Zero-width entries get a one-point connection with no centre-line shift.
        if (zeroWd != null)
            return new Connection(zeroWd, zeroWd, new Vector3Df(), TransitionUtilities.DEFAULT_DEAD_END_CONN_ATTR);

        Vector3Df centerLineDelta = new Vector3Df(-curveHandles[index].c[2], 0, curveHandles[index].c[0]);
        centerLineDelta.mulEq(offset / centerLineDelta.length());

        switch (type) {
            case STREET:
                return new Connection(v1, v2, centerLineDelta, TransitionUtilities.DEFAULT_DEAD_END_CONN_ATTR);
            case SIDEWALK_LEFT:
                // A missing sidewalk gives a zero-length connection at the street edge.
                return new Connection(v0 == null ? v1 : v0, v1, centerLineDelta, TransitionUtilities.DEFAULT_DEAD_END_CONN_ATTR);
            case SIDEWALK_RIGHT:
                return new Connection(v2, v3 == null ? v2 : v3, centerLineDelta, TransitionUtilities.DEFAULT_DEAD_END_CONN_ATTR);
            default:
                assert (false);
                return null;
        }
    }

    @Override
    public Vector3Df getCurveHandle(int index) {
        return curveHandles[index];
    }

    @Override
    public Vector3Df getOffsetCenter() {
        // Midpoint of the two street edges, newly allocated on each call.
        Vector3Df center = v1.add(v2);
        center.mulEq(0.5f);
        return center;
    }

    @Override
    public void create(float arcRadius, Result result) {

    }

    @Override
    public int getContour(int index, float offsetMoved, FloatList stream) {
        // The contour collapses to one point only when there are no sidewalks and no street width.
        if (v0 == null && v3 == null && v1.equals(v2)) {
            stream.addAll(v1.c);
            return 1;
        }
        Vector3Df prev = zeroWidthStreets[(index - 1 + zeroWidthStreets.length) %
                zeroWidthStreets.length];
        Vector3Df cur = zeroWidthStreets[index];
        Vector3Df right = v3 != null ? v3 : v2;
        Vector3Df left = v0 != null ? v0 : v1;

        // A zero-width street on this entry replaces the right end, and one on the previous entry
        // (wrapping around) replaces the left end.
        if (cur != null)
            right = cur;
        if (prev != null)
            left = prev;

        stream.addAll(right.c);
        if (!left.equals(right)) {
            stream.addAll(left.c);
            return 2;
        }
        else
            return 1;
    }

    @Override
    public float getEntryLength(int index) {
        return 1f;
    }
}
