/*
 * Builds texture coordinates face by face for a stitched strip, storing u in even slots and v in
 * odd slots. v runs along the strip as accumulated edge 1 arc length, and edge 0 is stretched to
 * the same span within each face. u on edge 0 is its distance across to an edge 1 vertex.
 * Neighbouring faces write their shared vertex with equal values. At the end, v is divided by the
 * total and edge 0's u by its largest value.
 */
package com.talmetra.geometry.streets.twoEdgeGeom;

import com.talmetra.geometry.streets.twoEdgeGeom.TwoEdgeGeometry.IUVRoutine;
import com.talmetra.geometry.streets.twoEdgeGeom.TwoEdgeGeometry.TesselationResult;

import org.corebounce.math.Vector3Df;

public class QuadStitchUVRoutine implements IUVRoutine {

    @Override
    public void generate(TesselationResult tr, float[][] uv) {

        int curIdx0 = 0, curIdx1 = 0;
        float idx = 0;
        // Starts above zero, so the final division by it is defined.
        float[] maxDist0 = new float[]{0.001f};
        for( int i=0; i<tr.numFaces; ++i ) {
            idx += comp( tr.verts, curIdx0, tr.edgeCounts[0][i], curIdx1, tr.edgeCounts[1][i], uv, idx, maxDist0);
            curIdx0 += tr.edgeCounts[0][i];
            curIdx1 += tr.edgeCounts[1][i];
        }
        if( idx == 0 )
            idx = 0.001f;
        float scale = 1f/idx;
        for (int s : TessellationUtilities.ZERO_ONE) {
            for( int k=0; k<tr.numVerts[s]; ++k ) {
                uv[s][k*2+1]*=scale;
            }
        }
        scale = 1f/maxDist0[0];
        for( int k=0; k<tr.numVerts[0]; ++k ) {
            uv[0][k * 2]*=scale;
        }
    }

    private static float comp(Vector3Df[][] ve, int idx0, int l0, int idx1, int l1, float[][] uv, float idx, float[] maxDist0) {
        // Each face spans at least 0.01 in v, even when it has no edge 1 segment.
        float ret=0.01f;
        uv[1][idx1*2+1] = idx;
        uv[1][idx1*2] = 0;
        for( int k=idx1+1; k<=idx1+l1; ++k ) {
            ret += ve[1][k-1].distance(ve[1][k]);
            uv[1][k*2+1] = ret + idx;
            uv[1][k*2] = 0;
        }
        float ret0 = 0.f;
        uv[0][idx0*2+1] = 0;
        for( int k=idx0+1; k<=idx0+l0; ++k ) {
            ret0 += ve[0][k-1].distance(ve[0][k]);
            uv[0][k*2+1] = ret0;
        }
        if( ret0 == 0.f ) {
            ret0 = 0.001f;
        }
        for( int k=idx0; k<=idx0+l0; ++k ) {
            // Scales edge 0's running length to the face's edge 1 span. For example, edge 1
            // segments of 2 and 3 give ret 5.01, so an edge 0 vertex 2 into a length-4 face gets v
            // = 2*5.01/4 + idx.
            uv[0][k*2+1] = uv[0][k*2+1] * ret/ret0 + idx;
            Vector3Df from;
            // The first vertex of a face measures u from the face's first edge 1 vertex. The
            // others measure from the last one at idx1+l1.
            if( k == idx0 || k == 0 )
                from = ve[1][idx1];
            else
                from = ve[1][idx1+l1];
            float u = from.distance(ve[0][k]);
            uv[0][k*2] = u;
            maxDist0[0] = Math.max(maxDist0[0],u);
        }
        return ret;
    }
}
