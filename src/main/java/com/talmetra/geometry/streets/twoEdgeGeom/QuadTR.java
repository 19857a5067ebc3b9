/*
 * Joins two equally long vertex chains one-to-one, vertex k with vertex k, so each face holds one
 * segment of each chain; chains of different lengths go to DistanceTR.instanceUp. The
 * three-argument constructor's flags can write either chain in reverse and can close the strip
 * into a ring.
 */
package com.talmetra.geometry.streets.twoEdgeGeom;

import com.talmetra.geometry.streets.twoEdgeGeom.TwoEdgeGeometry.ITesselationRoutine;
import com.talmetra.geometry.streets.twoEdgeGeom.TwoEdgeGeometry.TesselationResult;

import org.corebounce.math.Vector3Df;

public class QuadTR implements ITesselationRoutine {
    private boolean loop = false;
    private boolean reverse1 = false;

    public QuadTR() {
    }
    public QuadTR(boolean loop, boolean reverse0, boolean reverse1) {
        this.loop = loop;
        this.reverse0 = reverse0;
        this.reverse1 = reverse1;
    }

    public void generate(Vector3Df[] ie0, int tmpIe0Size, Vector3Df[] ie1, int tmpIe1Size, TesselationResult res) {
        if( tmpIe0Size!=tmpIe1Size ) {
            DistanceTR.instanceUp.generate(ie0, tmpIe0Size, ie1, tmpIe1Size, res);
        } else {
            createQuadGeometry(ie0, ie1, tmpIe0Size, res);
        }
    }

    private void createQuadGeometry(Vector3Df[] ie0, Vector3Df[] ie1, int size, TesselationResult res) {

        // generate faces
        for (int k = 0; k < size; k++) {
            (reverse0?res.verts[0][size-1-k]:res.verts[0][k]).set(ie0[k]);
            (reverse1?res.verts[1][size-1-k]:res.verts[1][k]).set(ie1[k]);

            // common signature of n -> n
            res.edgeCounts[0][k] = 1;
            res.edgeCounts[1][k] = 1;
        }
        if( loop ) {
            // The closing vertex repeats output vertex 0 of that chain, which under reversal is
            // the input's last vertex, and the ring gains one face.
            res.verts[0][size].set(reverse0?ie0[size-1]:ie0[0]);
            res.verts[1][size].set(reverse1?ie1[size-1]:ie1[0]);
            res.edgeCounts[0][size] = 1;
            res.edgeCounts[1][size] = 1;
            res.numFaces = size;
            res.numVerts[0] = size+1;
            res.numVerts[1] = size+1;
        } else {
            res.numFaces = size-1;
            res.numVerts[0] = size;
            res.numVerts[1] = size;
        }
    }
    /**
     * Stays false, like the other flags, under the no-argument constructor.
     */
    private boolean reverse0=false;
}
