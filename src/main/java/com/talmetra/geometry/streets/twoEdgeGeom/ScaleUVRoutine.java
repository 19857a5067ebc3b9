/*
 * Runs another UV routine, then maps every u (even slot) linearly onto min..max and leaves v
 * unchanged; e.g. with min 2 and max 4, a u of 0.5 becomes 3.
 */
package com.talmetra.geometry.streets.twoEdgeGeom;

import com.talmetra.geometry.streets.twoEdgeGeom.TwoEdgeGeometry.IUVRoutine;
import com.talmetra.geometry.streets.twoEdgeGeom.TwoEdgeGeometry.TesselationResult;

public class ScaleUVRoutine implements IUVRoutine {

    IUVRoutine routine;
    float min, max;

    public ScaleUVRoutine(IUVRoutine routine, float min, float max) {
        this.routine = routine;
        this.min = min;
        this.max = max;
    }

    @Override
    public void generate(TesselationResult tr, float[][] uv) {
        routine.generate(tr, uv);

        for( int i : TessellationUtilities.ZERO_ONE) {
            for( int k=0; k<tr.numVerts[i]; ++k )
                uv[i][k*2] = (max-min)*uv[i][k*2] + min;
        }
    }

}
