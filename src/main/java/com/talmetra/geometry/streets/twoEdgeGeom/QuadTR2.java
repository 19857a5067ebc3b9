/*
 * Answers every nextFlick call with a new Flick(0, Behaviour.FORWARDS), ignoring both point
 * arrays; the rectify flags pass straight to AbstractFlickTR.
 */
package com.talmetra.geometry.streets.twoEdgeGeom;

import org.corebounce.math.Vector3Df;

public class QuadTR2 extends AbstractFlickTR {

    public QuadTR2(boolean tryRectifyStart, boolean tryRectifyEnd) {
        super(tryRectifyStart, tryRectifyEnd);
    }

    @Override
    protected Flick nextFlick(Vector3Df[] pts0, Vector3Df[] pts1) {
        return new Flick(0, Behaviour.FORWARDS);
    }
}
