/*
 * Defines what each street junction piece provides per entry index: connection segments, curve
 * handles, contour vertices and entry lengths. create fills a Result with the generated geometry.
 * Connection holds one segment between two points, together with a centre-line shift and an
 * attribute string, and Result keeps parallel lists indexed together.
 */
package com.talmetra.geometry.streets.transitions;

import com.talmetra.geometry.streets.ConnectorParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.corebounce.collections.FloatList;
import org.corebounce.lib3d2.buffers.C3DGeometry;
import org.corebounce.math.Vector3Df;

public interface ITransition {
    class Connection {
        public Connection(Vector3Df p0, Vector3Df p1, Vector3Df centerLineDelta, String attr) {
            this.p0 = p0;
            this.p1 = p1;
            this.attr = attr;
            this.centerLineDelta = centerLineDelta;
        }
        /**
         * Compares squared lengths so no square root is needed; with minLength 2, a connection
         * counts as big when the squared distance is at least 4, since the check is inclusive.
         */
        public boolean isBig(float minLength) {
            if (p0.distanceSquared(p1) >= minLength * minLength)
                return true;
            else
                return false;
        }

        /**
         * Writes into result when one is given and allocates otherwise; returns the vector that
         * was written.
         */
        public Vector3Df getMidPoint(Vector3Df result) {
            if (result == null)
                result = new Vector3Df();
            p0.add(p1, result);
            result.mulEq(0.5f);
            return result;
        }
        public Vector3Df p0, p1;
        public String attr;

        public Vector3Df centerLineDelta;

        /**
         * Not set by the constructor, so it stays 0 until a caller assigns it.
         */
        public float uvLaneWidth;

        public boolean valid = true;
    }

    enum ConnectionType {
        STREET, SIDEWALK_LEFT, SIDEWALK_RIGHT
    }

    Connection getConnection(int index, ConnectionType type, float delta);
    Vector3Df getCurveHandle(int index);
    void create(float arcRadius, Result result);
    int getContour(int index, float offsetMoved, FloatList stream);
    float getEntryLength(int index);
    Vector3Df getOffsetCenter();

    class Result {
        public ConnectorParams.EntryParams[] transitionEntries;
        float[] entryLengths;
        public List<C3DGeometry> geometries = new ArrayList<>();
        public List<String> startRules = new ArrayList<>();
        public List<Map<String, Object>> objAttribs = new ArrayList<>();

        public boolean hasGeometries;

        /**
         * Same as the three-argument add with no attributes.
         */
        public void add(C3DGeometry geom, String startRule) {
            add(geom, startRule, null);
        }

        /**
         * Appends to all three lists so that index i of geometries, startRules and objAttribs
         * describes the same piece; a null geometry is still appended but does not set
         * hasGeometries, which never returns to false.
         */
        public void add(C3DGeometry geom, String startRule, Map<String, Object> attribs) {
            hasGeometries |= geom != null;
            this.geometries.add(geom);
            this.startRules.add(startRule);
            this.objAttribs.add(attribs);
        }
    }
}
