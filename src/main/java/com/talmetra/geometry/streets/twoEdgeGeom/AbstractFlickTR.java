/*
 * Zips two point lines into a strip of faces. generate moves a cursor along each line and asks the
 * subclass's nextFlick what to do at each step. It records each side's vertices, and for each face
 * how many edges each side adds. A face stays open across NONE steps and is closed by the next
 * BACK, FORWARDS or CREATE step. invariant checks the counts against the vertex totals afterwards.
 */
package com.talmetra.geometry.streets.twoEdgeGeom;

import org.corebounce.math.Vector3Df;

public abstract class AbstractFlickTR implements TwoEdgeGeometry.ITesselationRoutine {
	boolean[] reverse = new boolean[] { true, false };

	public AbstractFlickTR() {
		super();
	}

	public AbstractFlickTR(boolean reverse1, boolean reverse2) {
		super();
		reverse[0] = reverse1;
		reverse[1] = reverse2;
	}

	protected abstract Flick nextFlick(Vector3Df[] cur, Vector3Df[] next);

	public void generate(Vector3Df[] l1, int num1, Vector3Df[] l2, int num2, TwoEdgeGeometry.TesselationResult result) {
		result.numFaces = 0;
		// Each side starts with its first point already emitted, so a side's vertex count is
		// always 1 plus its summed edge counts.
		result.numVerts[0] = result.numVerts[1] = 1;

		Vector3Df[][] lines = { l1, l2 };

		int[] cursor = { 0, 0 };
		int[] lengths = { num1, num2 };

		for (int ind : TessellationUtilities.ZERO_ONE) {
			result.edgeCounts[ind][result.numFaces] = 0;
			// Vertices are written with set into slots that result.verts must already hold.
			result.verts[ind][0].set(pointAt(lines, lengths, ind, cursor));
			cursor[ind]++;
		}

		Behaviour lastBehaviour = Behaviour.NONE;

		// Runs until both lines are used up, and pointAt gives nextFlick null for a side that is
		// exhausted. Example: with lines of 3 and 2 points, a FORWARDS step followed by a NONE on
		// side 0 gives two faces with counts (1,1) and (1,0), and numVerts of 3 and 2.
		while ((cursor[0] < lengths[0] || cursor[1] < lengths[1])) {
			Flick flick = nextFlick(new Vector3Df[] { result.verts[0][result.numVerts[0] - 1],
					result.verts[1][result.numVerts[1] - 1] }, new Vector3Df[] { pointAt(lines, lengths, 0, cursor),
					pointAt(lines, lengths, 1, cursor) });

			int dir = flick.side;
			lastBehaviour = flick.behaviour;

			switch (flick.behaviour) {
			case CREATE:
				result.edgeCounts[0][result.numFaces]++;
				result.edgeCounts[1][result.numFaces]++;

				result.verts[dir][result.numVerts[dir]++].set(pointAt(lines, lengths, dir, cursor));
				cursor[dir]++;

				// CREATE inserts the subclass's computed point on the other side without moving
				// that side's cursor.
				result.verts[1 - dir][result.numVerts[1 - dir]++].set(flick.loc);
				break;
			case FORWARDS:
				result.edgeCounts[0][result.numFaces]++;
				result.edgeCounts[1][result.numFaces]++;

				result.verts[0][result.numVerts[0]++].set(pointAt(lines, lengths, 0, cursor));
				result.verts[1][result.numVerts[1]++].set(pointAt(lines, lengths, 1, cursor));

				cursor[0]++;
				cursor[1]++;
				break;
			case NONE:
			case BACK:
				result.edgeCounts[dir][result.numFaces]++;

				result.verts[dir][result.numVerts[dir]++].set(pointAt(lines, lengths, dir, cursor));
				cursor[dir]++;
				break;
			}

			// NONE leaves the face open so later steps add to it. Any other behaviour closes the
			// face and zeroes the next face's counts, so edgeCounts needs room for numFaces + 1
			// entries.
			if (flick.behaviour != Behaviour.NONE) {
				result.numFaces++;
				for (int ind : TessellationUtilities.ZERO_ONE)
					result.edgeCounts[ind][result.numFaces] = 0;
			}
		}

		// A trailing run of NONE steps leaves an open face that still has to be counted.
		if (lastBehaviour == Behaviour.NONE)
			result.numFaces++;
	}

	/**
	 * Holds when each side's vertex count equals 1 plus its summed edge counts and no face has
	 * zero edges on both sides. Prints the index of the first empty face it finds.
	 */
	protected static boolean invariant(TwoEdgeGeometry.TesselationResult r) {
		int nv1 = r.numVerts[0], nv2 = r.numVerts[1];
		int ne1 = 1;
		int ne2 = 1;

		for (int i = 0; i < r.numFaces; i++) {
			ne1 += r.edgeCounts[0][i];
			ne2 += r.edgeCounts[1][i];

			if (r.edgeCounts[0][i] == 0 && r.edgeCounts[1][i] == 0) {
				System.out.println("failed on " + i);
				return false;
			}
		}

		return ne1 == nv1 && ne2 == nv2;
	}

	Vector3Df pointAt(Vector3Df[][] lines, int[] numVerts, int line, int[] cursor) {
		return cursor[line] >= numVerts[line] ? null : lines[line][reverse[line] ? cursor[line]
				: numVerts[line] - cursor[line] - 1];
	}

	protected enum Behaviour {
		NONE, BACK, FORWARDS, CREATE
	}

	protected static class Flick {
		Behaviour behaviour;
		int side;
		Vector3Df loc;

		public Flick(int side, Behaviour behaviour) {
			super();
			this.behaviour = behaviour;
			this.side = side;
		}

		public Flick(int forward, Vector3Df loc) {
			behaviour = Behaviour.CREATE;
			this.side = forward;
			this.loc = loc;
		}
	}
}
