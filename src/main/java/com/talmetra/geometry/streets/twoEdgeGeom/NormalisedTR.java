/*
 * Stitches two vertex chains into a strip of faces by walking both chains' distance entries from
 * TessellationUtilities.compDist in order, so a breakpoint on one chain is matched by a projected
 * point on the other. generate runs the chains through tryShortenAndSetVertices and, when both
 * have more than two vertices, the rectify checks. It then merges the two distance lists through
 * project0onto1, which records fractional positions in frac and per-face edge counts in res.
 * Finally it turns those positions into interpolated vertices. frac and dist are static scratch
 * shared by every call on the single instance, so calls must not overlap.
 */
package com.talmetra.geometry.streets.twoEdgeGeom;

import com.talmetra.geometry.streets.transitions.TransitionUtilities;
import com.talmetra.geometry.streets.twoEdgeGeom.TwoEdgeGeometry.ITesselationRoutine;
import com.talmetra.geometry.streets.twoEdgeGeom.TwoEdgeGeometry.TesselationResult;

import org.corebounce.math.LinearInterpolation;
import org.corebounce.math.Vector3Df;

public class NormalisedTR implements ITesselationRoutine {

    static public final NormalisedTR instance = new NormalisedTR();

    /**
     * Per chain, positions along it: the integer part is a vertex index and the fraction the point
     * toward the next vertex, e.g. 2.25 lies a quarter of the way from vertex 2 to 3.
     */
    private static final float[][] frac = new float[][]{new float[3*TransitionUtilities.MAX_NUM_POINTS], new float[3*TransitionUtilities.MAX_NUM_POINTS]};
    private static final float[][] dist = new float[2][TransitionUtilities.MAX_NUM_POINTS *2];

    private NormalisedTR() {
    }

    public void generate(Vector3Df[] ie0, int tmpIe0Size, Vector3Df[] ie1, int tmpIe1Size, TesselationResult res) {

        int[] size = new int[]{tmpIe0Size, tmpIe1Size};
        Vector3Df[][] edge = new Vector3Df[][]{ie0,ie1};

        TessellationUtilities.tryShortenAndSetVertices(ie0, ie1, ie0, ie1, size);
        boolean trisStart=false, trisEnd=false;
        if( size[1] > 2 && size[0] > 2 ) {
            trisStart=TessellationUtilities.tryRectifyStart(ie0, ie1, size);
            trisEnd=TessellationUtilities.tryRectifyEnd(ie0, ie1, size);
        }

        float[] curLen = new float[2];
        // A rectified start or end gets its own face from segment 0–1 or the final segment of both
        // chains, so it is kept out of the distance walk.
        int first = trisStart?2:1;
        int[] last = new int[]{(trisEnd?size[0]-2:size[0]-1), (trisEnd?size[1]-2:size[1]-1)};

        int[] distIdx = new int[]{first,first};
        int[] curFrac = new int[2];

        int faceId=0;

        for (int s : TessellationUtilities.ZERO_ONE) {
            curLen[s] = TessellationUtilities.compDist(edge[s], first-1, last[s]+1, dist[s]);
            frac[s][curFrac[s]++]=0f;
        }

        if( trisStart ) {
            for (int s : TessellationUtilities.ZERO_ONE) {
                frac[s][curFrac[s]++]=1f;
                res.edgeCounts[s][faceId]=1;
            }
            ++faceId;
        }

        for (int s : TessellationUtilities.ZERO_ONE) {
            res.edgeCounts[s][faceId]=0;
        }

        while( (distIdx[0]<last[0] || distIdx[1]<last[1]) ) {
            float[] newDist = new float[]{dist[0][distIdx[0]],dist[1][distIdx[1]]};

            // The side whose next distance comes first is advanced, and ties go to side 1; side 0
            // is taken whenever last[1] is at most 1.
            if( newDist[0] < newDist[1] || last[1] <= 1 ) {
                faceId = project0onto1(0, res, last, curLen, distIdx, curFrac, faceId, newDist);
            } else if( newDist[0] >= newDist[1] ) {
                faceId = project0onto1(1, res, last, curLen, distIdx, curFrac, faceId, newDist);
            }

            for (int s : TessellationUtilities.ZERO_ONE) {
                // Once a side passes its last entry, its index is held at max(first, last), so
                // dist reads stay in range and the loop stops counting that side. The other side
                // then advances one entry if its current entry still equals the distance compared
                // this round.
                if( distIdx[s] > last[s] ) {
                    distIdx[s] = Math.max(first, last[s]);
                    if( newDist[1-s] == dist[1-s][distIdx[1-s]] ) {
                        distIdx[1-s] += 1;
                    }
                }
            }
        }

        for (int s : TessellationUtilities.ZERO_ONE) {
            ++res.edgeCounts[s][faceId];
            frac[s][curFrac[s]++]=last[s];
        }
        ++faceId;

        if( trisEnd ) {
            for (int s : TessellationUtilities.ZERO_ONE) {
                frac[s][curFrac[s]++]=last[s]+1;
                res.edgeCounts[s][faceId]=1;
            }
            ++faceId;
        }

        res.numFaces = faceId;

        // Each position is interpolated between its floor vertex and the next. The final entry is
        // always size[s]-1, whose next vertex would lie past the chain, so it is copied from the
        // last vertex instead.
        for (int s : TessellationUtilities.ZERO_ONE) {
            for (int k = 0; k < curFrac[s] - 1; k++) {
                int low = (int) frac[s][k];
                int high = (int) frac[s][k] + 1;

                float rel = frac[s][k] - low;
                LinearInterpolation.interpolate(edge[s][low], edge[s][high], rel, res.verts[s][k]);
            }
            res.verts[s][curFrac[s]-1].set(edge[s][size[s]-1]);
            res.numVerts[s] = curFrac[s];
        }
    }

    /**
     * Advances side s by one entry and records it in frac[s]. If s's step since its previous entry
     * is no longer than b's current step plus 0.0001, the open face is closed and s's distance is
     * projected into b's segment. For example, b spanning 0.2 to 0.6 with s at 0.3 gives rel 0.25,
     * and curLen[b] 10 gives len 4 and d 1. The projection reuses b's previous position within
     * 0.01 of it, snaps to the segment end within 0.01, and otherwise records distIdx[b]-1+rel
     * capped at last[b]. Otherwise s's segment just joins the open face.
     */
    private static int project0onto1(int s, TesselationResult res, int[] last, float[] curLen, int[] distIdx, int[] curFrac, int faceId, float[] newDist) {
        int b=1-s;

        if( newDist[s] - dist[s][distIdx[s]-1] < newDist[b] - dist[b][distIdx[b]-1] +0.0001f ) {
            float prevDist = dist[b][distIdx[b] - 1];
            float delta = newDist[b] - prevDist;
            // Keeps the division below finite when b's segment has zero length.
            if( delta==0 )
                delta=0.01f;
            float rel = (newDist[s] - prevDist) / delta;
            float len = (newDist[b] - prevDist) * curLen[b];
            float d = len*rel;
            if( (d - len*(frac[b][curFrac[b] -1]-(int)frac[b][curFrac[b] -1])) < 0.01f ) {
                frac[b][curFrac[b]] = frac[b][curFrac[b]-1];
            } else if( len-d < 0.01f ) {
                frac[b][curFrac[b]] = distIdx[b]++;
            } else {
                frac[b][curFrac[b]] = Math.min(last[b], (distIdx[b] - 1 + rel));
            }
            ++curFrac[b];

            ++res.edgeCounts[s][faceId];
            ++res.edgeCounts[b][faceId];

            res.edgeCounts[s][++faceId] = 0;
            res.edgeCounts[b][faceId] = 0;
        } else {
            ++res.edgeCounts[s][faceId];
        }
        frac[s][curFrac[s]++] = distIdx[s]++;
        return faceId;
    }
}
