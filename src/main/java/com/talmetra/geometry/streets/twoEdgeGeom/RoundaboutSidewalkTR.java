package com.talmetra.geometry.streets.twoEdgeGeom;

import com.talmetra.geometry.streets.twoEdgeGeom.TwoEdgeGeometry.ITesselationRoutine;
import com.talmetra.geometry.streets.twoEdgeGeom.TwoEdgeGeometry.TesselationResult;

import org.corebounce.math.Vector3Df;

/**
 * Each segment of the near edge closes one face. Before it closes, the face takes far vertices
 * until the next far vertex is the closest to the near vertex; the last face takes all the rest.
 */
public class RoundaboutSidewalkTR implements ITesselationRoutine {
    static public ITesselationRoutine instanceOne = new RoundaboutSidewalkTR(1);
    static public ITesselationRoutine instanceZero = new RoundaboutSidewalkTR(0);
    private int near=0;

    public RoundaboutSidewalkTR(int near) {
        this.near = near;
    }

    public void generate(Vector3Df[] ie0, int tmpIe0Size, Vector3Df[] ie1, int tmpIe1Size, TesselationResult res) {
        Vector3Df[][] edge = new Vector3Df[][]{ie0,ie1};
        int[] size = new int[]{tmpIe0Size,tmpIe1Size};

        int b = 1-near;
        int curFar=0;

        res.numFaces=0;
        res.edgeCounts[near][res.numFaces] = 0;
        res.edgeCounts[b][res.numFaces] = 0;

        for( int i=0; i<size[0]; ++i ) {
            res.verts[0][i].set(edge[0][i]);
        }
        for( int i=0; i<size[1]; ++i ) {
            // Edge 1 is stored in reverse order.
            res.verts[1][i].set(edge[1][size[1]-1-i]);
        }
        for( int s : TessellationUtilities.ZERO_ONE) {
            res.numVerts[s]=size[s];
        }

        for( int i=1; i<size[near]; ++i ) {
            while( curFar<size[b]-1 ) {
                // Inside this loop curFar < size[b]-1, so the third argument is never null.
                if( i==size[near]-1 || !isNearest((curFar==0?null:res.verts[b][curFar-1]), res.verts[b][curFar],
                        (curFar==size[b]?null:res.verts[b][curFar+1]), res.verts[near][i]) ) {
                    // A far vertex that is not the closest, or any far vertex left at the last near
                    // vertex, joins the current face, and the walk moves on.
                    ++res.edgeCounts[b][res.numFaces];
                    ++curFar;
                } else {
                    break;
                }
            }
            ++res.edgeCounts[near][res.numFaces];

            // Each near vertex after the first closes a face, so numFaces ends at size[near]-1.
            // The zeroed counters need one extra slot.
            ++res.numFaces;
            res.edgeCounts[near][res.numFaces] = 0;
            res.edgeCounts[b][res.numFaces] = 0;
        }
    }

    /**
     * Returns true only when pos is strictly closer to proj than to each non-null neighbour. Ties
     * return false.
     */
    private static boolean isNearest(Vector3Df from, Vector3Df proj, Vector3Df to, Vector3Df pos) {
        float  distProj = pos.distanceSquared(proj);

        if( from == null && proj == null )
            return true;

        if( from == null ) {
            if( distProj < pos.distanceSquared(to) ) {
                return true;
            } else {
                return false;
            }
        } else if( to == null ) {
            if( distProj < pos.distanceSquared(from) ) {
                return true;
            } else {
                return false;
            }
        } else {
            if( distProj < pos.distanceSquared(from) && distProj < pos.distanceSquared(to) ) {
                return true;
            } else {
                return false;
            }
        }
    }
}
