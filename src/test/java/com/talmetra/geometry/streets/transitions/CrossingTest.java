/*
 * Builds whole networks of one smart node plus dead ends with Network and checks the Crossing
 * transition's pieces. A four-street crossing, plus a zero-width connector, is tried with every
 * corner style; the tests check start rules, corner sidewalks round their own centres, the centre
 * piece's extent and the entries written into the streets. A skewed crossing uses straight
 * corners. T-junctions check that the main road gets no entry and stays between its edges, that
 * side-street entry depths reach the main road's edge, and that entry faces repeat at most one
 * corner.
 */
package com.talmetra.geometry.streets.transitions;

import static com.talmetra.geometry.streets.Network.street;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import com.talmetra.geometry.streets.ConnectorParams;
import com.talmetra.geometry.streets.Network;
import com.talmetra.geometry.streets.TransitionGenerator.TransitionContext;
import com.talmetra.geometry.streets.TransitionGenerator.TransitionContext.NodeType;

import org.corebounce.lib3d2.buffers.C3DGeometry;
import org.corebounce.math.Vector3Df;
import org.junit.jupiter.api.Test;

/** A crossing of four streets and a T-junction. */
class CrossingTest {
	/**
	 * R is the arc radius given both to the node context and to build.
	 */
	static final float SW = 8, SIDEWALK = 2, R = 6;

	static void assertEntryWritten(ConnectorParams street) {
		assertNotNull(street.geom.getGeometry());
		assertTrue(street.entry.entryLength > 0);
		assertTrue(street.entry.v0Depth > 0 && street.entry.v1Depth > 0);
	}

	@Test
	void crossingOfFourStreets() {
		for (TransitionContext.CornerStlye style : TransitionContext.CornerStlye.values()) {
			TransitionContext context = Network.node(NodeType.SMART, R, 0, 2);
			context.cornerStyle = style;
			// Five connectors: the one at 45 degrees has zero width, so the real streets are
			// indices 0, 2, 3 and 4.
			Network n = new Network().generate(context, street(0, SW, SIDEWALK, SIDEWALK, 50),
					street(45, 0, 0, 0, 50), street(90, SW, SIDEWALK, SIDEWALK, 50),
					street(180, SW, SIDEWALK, SIDEWALK, 50), street(270, SW, SIDEWALK, SIDEWALK, 50)).build(R);
			assertInstanceOf(Crossing.class, n.node);
			// Reach is 2 * (8 + 2 + 6) = 32; straight corners must yield LotCorner pieces, while
			// the other styles repeat the Crossing rule.
			n.assertNode(2 * (SW + SIDEWALK + R), "Crossing", "Sidewalk",
					style == TransitionContext.CornerStlye.STRAIGHT ? "LotCorner" : "Crossing");
			for (int i : new int[] { 0, 2, 3, 4 })
				assertEntryWritten(n.streets[i]);
			// Each corner's sidewalk runs round its own centre, between radius R and R - SIDEWALK.
			for (C3DGeometry sidewalk : n.geometries("Sidewalk")) {
				Vector3Df first = Network.vertex(sidewalk, 0);
				// Corner centres sit at (±10, ±10) for SW / 2 + R = 10, and the signs of the first
				// vertex pick the quadrant.
				Vector3Df centre = new Vector3Df(Math.signum(first.c[0]) * (SW / 2 + R), 0,
						Math.signum(first.c[2]) * (SW / 2 + R));
				for (int i = 0; i < Network.vertexCount(sidewalk); i++) {
					float d = Network.vertex(sidewalk, i).distance(centre);
					// Two percent of slack on each side: distances from 3.92 to 6.12 pass.
					assertTrue(d > 0.98f * (R - SIDEWALK) && d < 1.02f * R, "sidewalk off its corner: " + d);
				}
			}
			C3DGeometry centre = n.geometries("Crossing")[0];
			for (int i = 0; i < Network.vertexCount(centre); i++) {
				Vector3Df v = Network.vertex(centre, i);
				// The centre piece stays within the square |x|, |z| ≤ 10 that the corner centres
				// span.
				assertTrue(Math.abs(v.c[0]) <= SW / 2 + R + 1e-3f && Math.abs(v.c[2]) <= SW / 2 + R + 1e-3f);
			}
		}
	}

	@Test
	void skewedCrossingWithStraightCorners() {
		// A street at 60 degrees skews the crossing; the arc radius is 2.
		TransitionContext context = Network.node(NodeType.SMART, 2, 0, 2);
		context.cornerStyle = TransitionContext.CornerStlye.STRAIGHT;
		Network n = new Network().generate(context, street(0, 8, 1, 1, 50), street(60, 6, 1, 1, 50),
				street(180, 8, 1, 1, 50), street(270, 8, 1, 1, 50)).build(2);
		n.assertNode(30, "Crossing", "Sidewalk");
		for (ConnectorParams street : n.streets)
			assertEntryWritten(street);
	}

	@Test
	void tJunctionOfAMainRoadAndANarrowSideStreet() {
		Network n = new Network().generate(Network.node(NodeType.SMART, R, 0, 2), street(0, 10, 2, 3, 50),
				street(100, 5, 1, 1.5f, 50), street(180, 10, 3, 2, 50)).build(R);
		assertInstanceOf(Crossing.class, n.node);
		n.assertNode(30, "Junction", "Sidewalk");
		// The main road runs through, so its entry length is 0, while the side street's entry is
		// written.
		assertEquals(0, n.streets[0].entry.entryLength);
		assertEntryWritten(n.streets[1]);
		assertEquals("JUNCTION_ENTRY", n.node.getConnection(1, ITransition.ConnectionType.STREET, 0.5f).attr);
		// The main road runs straight through: its junction piece stays between its edges.
		C3DGeometry junction = n.geometries("Junction")[0];
		for (int i = 0; i < Network.vertexCount(junction); i++)
			assertTrue(Math.abs(Network.vertex(junction, i).c[2]) <= 5 + 1e-3f);
	}

	/**
	 * Two side streets on one side of a main road along x whose edge is z = -5: each entry's depths
	 * run along its street from the end corners back to that edge, and an entry face repeats no
	 * corner but the one where its two edges meet.
	 */
	@Test
	void tJunctionWithTwoSideStreets() {
		int[] angles = { 60, 100 };
		Network n = new Network().generate(Network.node(NodeType.SMART, 2, 0, 3), street(0, 10, 2, 3, 50),
				street(angles[0], 5, 1, 1.5f, 50), street(angles[1], 5, 1, 1.5f, 50), street(180, 10, 3, 2, 50)).build(2);
		n.assertNode(30, "Junction", "Sidewalk");
		for (int i = 1; i <= 2; i++) {
			ITransition.Connection end = n.node.getConnection(i, ITransition.ConnectionType.STREET, 0.5f);
			// direction() puts -sin into z, so negating z gives sin(angle), positive at both 60
			// and 100 degrees.
			float sin = -Network.direction(angles[i - 1]).c[2];
			// The depth is the distance along the street from an end corner back to the line z =
			// -5; for example a corner at z = -8 on the 60 degree street gives 3 / 0.866 ≈ 3.46.
			assertEquals((-5 - end.p0.c[2]) / sin, n.streets[i].entry.v0Depth, 1e-3f);
			assertEquals((-5 - end.p1.c[2]) / sin, n.streets[i].entry.v1Depth, 1e-3f);
			C3DGeometry entry = n.streets[i].geom.getGeometry();
			int first = 0;
			for (int size : entry.getFaceSizes()) {
				// Counting distinct indices in the face allows at most one repeated corner.
				long distinct = Arrays.stream(entry.getFaceIndices(), first, first + size).distinct().count();
				assertTrue(distinct >= size - 1, "a face repeats a corner");
				first += size;
			}
		}
	}
}
