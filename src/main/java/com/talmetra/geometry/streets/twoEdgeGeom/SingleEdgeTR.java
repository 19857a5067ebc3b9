/*
 * Stitches two vertex chains so each face holds exactly one segment of the chain with more
 * vertices, splitting the other chain with interpolated points where those vertices fall by
 * distance. generate hands a one-vertex chain to TessellationUtilities.createTriangleGeometry.
 * Otherwise it writes both chains into static buffers through tryShortenAndSetVertices, runs the
 * rectify checks, and calls insertPointsOn1 with the longer chain first; when edge 1 was longer,
 * the result is swapped back. Every buffer, including isInfront's temporaries, is static and
 * shared, so calls must not overlap.
 */
package com.talmetra.geometry.streets.twoEdgeGeom;

import com.talmetra.geometry.streets.transitions.TransitionUtilities;
import com.talmetra.geometry.streets.twoEdgeGeom.TwoEdgeGeometry.ITesselationRoutine;
import com.talmetra.geometry.streets.twoEdgeGeom.TwoEdgeGeometry.TesselationResult;

import org.corebounce.math.LinearInterpolation;
import org.corebounce.math.MathUtilities;
import org.corebounce.math.Vector3Df;

public class SingleEdgeTR implements ITesselationRoutine {
    static public SingleEdgeTR instance = new SingleEdgeTR();

    private final static float[] dist0 = new float[TransitionUtilities.MAX_NUM_POINTS *2];
    private final static float[] dist1 = new float[TransitionUtilities.MAX_NUM_POINTS *2];
    private final static int[] tmpSizes = new int[2];
    /**
     * Maps each vertex of the longer chain to a position on the other: the integer part is a
     * vertex index and the fraction the point toward the next vertex; -1 marks an unset entry.
     */
    private static final float[] zero2one = new float[3*TransitionUtilities.MAX_NUM_POINTS];

    final static private Vector3Df[] tmpVertices0 = TransitionUtilities.allocateVec(3*TransitionUtilities.MAX_NUM_POINTS);
    final static private Vector3Df[] tmpVertices1 = TransitionUtilities.allocateVec(3*TransitionUtilities.MAX_NUM_POINTS);

    private SingleEdgeTR() {
    }

    @Override
    public void generate(Vector3Df[] ie0, int tmpIe0Size, Vector3Df[] ie1, int tmpIe1Size, TesselationResult res) {
        if( tmpIe1Size == 1 ) {
            TessellationUtilities.createTriangleGeometry(ie0, tmpIe0Size, ie1[0], res);
            return;
        } else if( tmpIe0Size == 1 ) {
            TessellationUtilities.createTriangleGeometry(ie1, tmpIe1Size, ie0[0], res);
            return;
        }

        boolean tryRectifyStart;
        boolean tryRectifyEnd;

        tmpSizes[0] = tmpIe0Size;
        tmpSizes[1] = tmpIe1Size;
        TessellationUtilities.tryShortenAndSetVertices(ie0, ie1, tmpVertices0, tmpVertices1, tmpSizes);

        tryRectifyStart = TessellationUtilities.tryRectifyStart(tmpVertices0, tmpVertices1, tmpSizes);
        tryRectifyEnd = TessellationUtilities.tryRectifyEnd(tmpVertices0,tmpVertices1, tmpSizes);

        // With equal sizes, edge 0 stays first and no swap happens.
        if( tmpSizes[0] >= tmpSizes[1] ) {
            insertPointsOn1(tmpVertices0, tmpSizes[0], tmpVertices1, tmpSizes[1], tryRectifyStart, tryRectifyEnd, false,  res);
        } else {
            insertPointsOn1(tmpVertices1, tmpSizes[1], tmpVertices0, tmpSizes[0], tryRectifyStart, tryRectifyEnd, true,  res);
        }
    }

    private static void insertPointsOn1(Vector3Df[] pts0, int size0, Vector3Df[] pts1, int size1, boolean trisStart, boolean trisEnd, boolean mustSwap, TesselationResult res) {
        assert(size0 >= size1);

        int first = trisStart?2:1;
        int last0 = trisEnd?size0-2:size0-1;
        int last1 = trisEnd?size1-2:size1-1;

        TessellationUtilities.compDist(pts0, first-1, last0+1, dist0);
        TessellationUtilities.compDist(pts1, first-1, last1+1, dist1);

        // The distance gap beyond which a vertex counts as falling inside a segment rather than on
        // a vertex; with 5 vertices it is 0.0625.
        float eps = 0.25f/(size0-1);

        for( int k=0; k<zero2one.length; ++k ) {
            zero2one[k] = -1f;
        }

        for( int k=0; k<first; ++k ) {
            zero2one[k] = MathUtilities.clamp(0,last1, k);
        }
        for( int k=last0; k<size0; ++k ) {
            zero2one[k] = MathUtilities.clamp(0,last1, size1-(size0-k));
        }

        float zPrev=first-1;
        for( int k=first; k<last0; ++k ) {

            float minDist=Float.MAX_VALUE;
            int minIdx=(k==0?0:k-1);

            // Finds the pts1 entry with the nearest distance; <= lets a later entry win ties.
            for( int m=first-1;m<=last1; ++m ) {
                float a = dist0[k]-dist1[m];
                if( Math.abs(a)<=Math.abs(minDist) ) {
                    minDist = a;
                    minIdx=m;
                }
            }
            zero2one[k]=minIdx;
            int seg;
            // A gap beyond eps moves the position into the segment after or before the nearest
            // vertex by the gap divided by that segment's length. seg records which segment is
            // used for the side test.
            if( minDist>eps ) {
                float tl=(dist1[minIdx+1]-dist1[minIdx]);
                if( tl>0 )
                    zero2one[k]+=minDist/tl;
                seg = minIdx;
            } else if( minDist < -eps ) {
                float tl=(dist1[minIdx]-dist1[minIdx-1]);
                if( tl>0 )
                    zero2one[k]+=minDist/tl;
                seg=minIdx-1;
            } else {
                zero2one[k]=minIdx;
                seg = minIdx;
            }
            // A vertex on the wrong side of its pts1 segment keeps the previous position; which
            // side counts as wrong flips when mustSwap is set.
            if( !mustSwap ^ isInfront(pts1[seg], pts1[seg+1], pts0[k])) {
                zero2one[k]=zPrev;
            }
            zPrev = zero2one[k] = MathUtilities.clamp(first-1,last1, zero2one[k]);
        }

        // copy #0
        for( int k=0; k<size0; ++k ) {
            res.verts[0][k].set(pts0[k]);
        }
        res.numVerts[0] = size0;
        res.numFaces = size0-1;

        int curIdxBackup=0, idxBackup = 0;
        // Emits each pts1 vertex, then one interpolated point for every mapped position strictly
        // inside that segment. curIdxBackup carries over between segments, so positions are
        // consumed in order, and positions within 0.001 of a vertex add nothing.
        for( int k=0; k<size1-1; ++k ) {

            res.verts[1][idxBackup++].set(pts1[k]);

            while( zero2one[curIdxBackup]< (k+1.f-0.001f) && curIdxBackup < last0) {
                if( zero2one[curIdxBackup]>(k+0.001f) ) {
                    float frac = zero2one[curIdxBackup]-(int)zero2one[curIdxBackup];
                    LinearInterpolation.interpolate(pts1[k], pts1[k+1], frac, res.verts[1][idxBackup++]);
                }
                ++curIdxBackup;
            }
        }

        // Pins the last pts0 vertex to the last pts1 vertex, so the final face ends there.
        zero2one[size0-1] = size1-1;
        res.verts[1][idxBackup++].set(pts1[size1-1]);
        res.numVerts[1] = idxBackup;

        for( int k=size0-1; k>0; --k ) {
            float  frac0 = zero2one[k], frac0_b = zero2one[k-1];

            // t counts the pts1 vertices a face spans: the integer positions from the ceiling of
            // the lower mapping to the floor of the upper, plus one for each fractional end. For
            // example, 1.5 to 3 gives 1+3-2+1 = 3 vertices (1.5, 2, 3), so 2 segments.
            int t = 1+(int)Math.floor(frac0) - (int)Math.ceil(frac0_b);

            if( frac0_b-(int)frac0_b > 0.001f )
                ++t;

            if( frac0-(int)frac0 > 0.001f )
                ++t;

            assert(t>=1);

            res.edgeCounts[0][k-1] = 1;
            res.edgeCounts[1][k-1] = (t-1);
        }

        if( mustSwap ) {
            res.swap01();
        }
    }

    static Vector3Df tmp1 = new Vector3Df();
    static Vector3Df tmp2 = new Vector3Df();
    static Vector3Df tmp3 = new Vector3Df();

    /**
     * Finds which side of line a→b point c lies on from the sign of the second component of
     * (b−a)×(c−a), which depends only on the x and z coordinates.
     */
    private static boolean isInfront(Vector3Df a, Vector3Df b, Vector3Df c) {
        b.sub(a, tmp1);
        c.sub(a, tmp2);
        if( tmp1.cross(tmp2, tmp3).c[1] < 0f )
            return true;
        return false;
    }
}
