/*
 * Collects curves between pairs of connector points and turns each into a vertex list: a cubic
 * segment between the support points, or the connectors where the supports are null, with each
 * connector added when it lies farther than epsilon from that segment's end. Each added curve can
 * raise the shared cubicPoints count, so every curve is later sampled with the largest count among
 * all added curves. clear resets the count to 2 and drops the curves.
 */
package com.talmetra.geometry.streets.transitions;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.math.Vector3Df;

public class CompLineAndArcVerticies {

	float precision;
	/**
	 * Floor of two samples per cubic; it only grows through addCurve until clear resets it.
	 */
	int cubicPoints = 2;

	/**
	 * Set by each compLineAndArcVertices call: startI is 1 when con0 was prepended, curveI is the
	 * segment's vertex count, endI is 1 when con1 was appended. Example: 5 cubic points with both
	 * connectors off the segment returns 7, with startI 1, curveI 5 and endI 1.
	 */
	public int startI, curveI, endI;

	List<Curve> curves = new ArrayList<Curve>();

	class Curve {
		Vector3Df con0, con1;
		Vector3Df sup0, sup1;
		Vector3Df t0, t1;

		Curve(Vector3Df con0, Vector3Df con1, Vector3Df sup0, Vector3Df sup1, Vector3Df t0, Vector3Df t1) {
			this.con0 = con0;
			this.con1 = con1;

			this.sup0 = sup0;
			this.sup1 = sup1;

			this.t0 = t0;
			this.t1 = t1;
		}
	}

	public CompLineAndArcVerticies(float precision) {
		this.precision = precision;
	}

	/**
	 * Add a curve, if sup0/sup1 are null, use con0/con1 as start/end points
	 * @param con0
	 * @param con1
	 * @param sup0
	 * @param sup1
	 * @param t0
	 * @param t1
	 * @return index to use in compLineAndArcVertices
	 */
	public int addCurve(Vector3Df con0, Vector3Df con1, Vector3Df sup0, Vector3Df sup1, Vector3Df t0, Vector3Df t1) {
		Curve curve = new Curve(con0, con1, sup0, sup1, t0, t1);
		curves.add(curve);
		updateCubicPoints(curve);
		// The index is the list position and stays valid until clear.
		return curves.size()-1;
	}

	public Vector3Df evalAt(float t, int index) {
		Curve curve = curves.get(index);
		Vector3Df start = curve.sup0 != null ? curve.sup0 : curve.con0;
		Vector3Df end = curve.sup1 != null ? curve.sup1 : curve.con1;
		TransitionUtilities.adaptHandlesAuto(start, curve.t0, end, curve.t1, tmpT0, tmpT1);
		return TransitionUtilities.cubic(start, tmpT0, end, tmpT1, cubicPoints, t);	
	}
	
	private void updateCubicPoints(Curve curve) {
		Vector3Df start = curve.sup0 != null ? curve.sup0 : curve.con0;
		Vector3Df end = curve.sup1 != null ? curve.sup1 : curve.con1;
		TransitionUtilities.adaptHandlesAuto(start, curve.t0, end, curve.t1, tmpT0, tmpT1);
		cubicPoints = Math.max(TransitionUtilities.compNumPoints(start, tmpT0, end, tmpT1, precision), cubicPoints);
	}

	public int compLineAndArcVertices(int index, float epsilon, Vector3Df[] dfx) {
		return compLineAndArcVertices(index, epsilon, true, dfx);
	}

	/**
	 * Static scratch handles, overwritten by every adaptHandlesAuto call made in this class.
	 */
	private static final Vector3Df tmpT0 = new Vector3Df();
	private static final Vector3Df tmpT1 = new Vector3Df();

	public int compLineAndArcVertices(int index, float epsilon, boolean cubic,
			Vector3Df[] dfx) {
		Curve curve = curves.get(index);

		// if start/end in handle does not exist, take the corner position
		// instead and use line to there
		Vector3Df start = curve.sup0 != null ? curve.sup0 : curve.con0;
		Vector3Df end = curve.sup1 != null ? curve.sup1 : curve.con1;

		int numVx = 0;
		if (start.distance(end) > epsilon) {
			if (cubic) {
				TransitionUtilities.adaptHandlesAuto(start, curve.t0, end,
						curve.t1, tmpT0, tmpT1);
				numVx += TransitionUtilities.cubic(start, tmpT0, end, tmpT1,
						cubicPoints, dfx);
				curveI = cubicPoints;
			} else {
				dfx[numVx++].set(start);
				dfx[numVx++].set(end);
				curveI = 2;
			}
		} else {
			// Start and end coincide within epsilon, so the segment collapses to one vertex.
			dfx[numVx++].set(start);
			curveI = 0;
		}
		startI = 0;
		if (start.distance(curve.con0) > epsilon) {
			startI = 1;
			// Shifts from the back so that no vertex is overwritten before it is copied; dfx needs
			// one spare slot past numVx.
			for (int i = numVx; i > 0; i--)
				dfx[i].set(dfx[i - 1]);
			dfx[0].set(curve.con0);
			numVx++;
		}
		endI = 0;
		if (end.distance(curve.con1) > epsilon) {
			endI = 1;
			dfx[numVx++].set(curve.con1);
		}

		return numVx;
	}

	public Vector3Df getConnector(int index, boolean start) {
		return start ? curves.get(index).con0 : curves.get(index).con1;
	}

	public void clear(float precision) {
		this.precision = precision;
		this.cubicPoints = 2;
		curves.clear();
	}
}
