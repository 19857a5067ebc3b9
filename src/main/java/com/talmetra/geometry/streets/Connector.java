/*
 * Defines how street geometry between two transitions is built. Subclasses implement create, which
 * turns ConnectorParams into a Result holding street and sidewalk geometry, cubics and length.
 * They also implement the low-level getContour, which writes contour values into a FloatList. The
 * final getContour overload gathers per-lane inputs from both transitions and delegates to it,
 * while StreetCubic pairs end points and tangents with the Cubic3D built from them.
 */
package com.talmetra.geometry.streets;

import com.talmetra.geometry.streets.transitions.ITransition;

import org.corebounce.collections.FloatList;
import org.corebounce.lib3d2.buffers.C3DGeometry;
import org.corebounce.lib3d2.trans.IC3DRelocatable;
import org.corebounce.math.Cubic3D;
import org.corebounce.math.Vector3Df;

public abstract class Connector
{
	public abstract Result create(ConnectorParams connParams);

    public static class Result {
        /**
         * Starts as true and nothing in this class clears it, so whoever fills a Result must set
         * it false to mark a failed build.
         */
        public boolean valid = true;
        public C3DGeometry street;
        public C3DGeometry sidewalkLeft;
        public C3DGeometry sidewalkRight;
        public StreetCubic offsetCubic, centerCubic;
        public float length;
    }
    
	/**
	 * For the chosen lane on each side, resolves the street, left sidewalk and right sidewalk
	 * connections at generalPrec plus that lane's curve handle, then hands all eight to the
	 * abstract overload and returns its int unchanged.
	 */
	public final int getContour(ITransition fromTrans, ITransition toTrans, int fromLane, int toLane, float generalPrec, FloatList list)
	{
		Vector3Df fromHandle = fromTrans.getCurveHandle(fromLane);
        Vector3Df toHandle = toTrans.getCurveHandle(toLane);
        
		return getContour(fromTrans.getConnection(fromLane, ITransition.ConnectionType.STREET, generalPrec), //from street
    	                fromTrans.getConnection(fromLane, ITransition.ConnectionType.SIDEWALK_LEFT, generalPrec),    //from sidewalk left
    	                fromTrans.getConnection(fromLane, ITransition.ConnectionType.SIDEWALK_RIGHT, generalPrec), //from sidewalk right
    	                toTrans.getConnection(toLane, ITransition.ConnectionType.STREET, generalPrec),                     //to street
    	                toTrans.getConnection(toLane, ITransition.ConnectionType.SIDEWALK_LEFT, generalPrec),                        //to sidewalk left
    	                toTrans.getConnection(toLane, ITransition.ConnectionType.SIDEWALK_RIGHT, generalPrec),                     //to sidewalk right
    	                fromHandle, //from handle
    	                toHandle, //to handle
    	                generalPrec,
    	                list
		);
	}
	
	public abstract int getContour(ITransition.Connection fromStreet, 
            ITransition.Connection fromSidewLeft,
            ITransition.Connection fromSidewRight,
            ITransition.Connection toStreet,
            ITransition.Connection toSidewLeft,
            ITransition.Connection toSidewRight,
            Vector3Df fromHandle,
            Vector3Df toHandle,
            float prec,
            FloatList list
	);
	
	/**
     * Cubic curve of a street, given by its end points and tangents, with its precision.
     */
    public static class StreetCubic implements IC3DRelocatable {
        public Vector3Df p0, t0, p1, t1;
        public Cubic3D cubic;
        public float precision;
        
        public StreetCubic(Vector3Df inStartPoint, Vector3Df inStartTangent, Vector3Df inEndPoint, Vector3Df inEndTangent, float inPrecision) {
            p0 = inStartPoint;
            t0 = inStartTangent;
            p1 = inEndPoint;
            t1 = inEndTangent;
            // Only the constructor and relocate build cubic, so reassigning p0, t0, p1 or t1
            // directly leaves cubic describing the old curve.
            cubic = new Cubic3D(p0, t0, p1, t1);
            precision = inPrecision;
        }

        @Override
        public void relocate(double dx, double dy, double dz) {
            // Only the end points move and the tangents stay as they are, e.g. relocate(2, 0, 0)
            // turns a p0 of (1, 0, 0) into (3, 0, 0).
            p0.c[0] += dx;
            p0.c[1] += dy;
            p0.c[2] += dz;
            p1.c[0] += dx;
            p1.c[1] += dy;
            p1.c[2] += dz;
            
            // Rebuilt so that cubic follows the shifted end points.
            cubic = new Cubic3D(p0, t0, p1, t1);
        }
        
        @Override
        public String toString() {
            return p0 + "\n" + t0 + "\n" + p1 + "\n" + t1 + "\n@" + precision;
        }
    }
}
