/*
 * Builds a node between a street at 0 degrees and one at 90, sometimes with more connectors
 * between them, and checks that the node is a Curve. It also checks that the node's Joint and
 * sidewalk geometries lie in rings round the turn's centre. assertTurn generates and builds the
 * network, then calls assertDistances to test every vertex of a geometry against an inner and an
 * outer radius.
 */
package com.talmetra.geometry.streets.transitions;

import static com.talmetra.geometry.streets.Network.street;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmetra.geometry.streets.Network;
import com.talmetra.geometry.streets.TransitionGenerator.ConnectorContext;
import com.talmetra.geometry.streets.TransitionGenerator.TransitionContext.NodeType;

import org.corebounce.lib3d2.buffers.C3DGeometry;
import org.corebounce.math.Vector3Df;
import org.junit.jupiter.api.Test;

/** A right-angle turn, rounded by arcRadius inside and arcRadius + street width outside. */
class CurveTest {

	/**
	 * The two indices passed to Network.node, 0 and cs.length - 1, belong to the 0 and 90 degree
	 * streets, because extra fills the slots between them.
	 */
	static void assertTurn(float sw, float left, float right, float r, ConnectorContext... extra) {
		ConnectorContext[] cs = new ConnectorContext[2 + extra.length];
		cs[0] = street(0, sw, left, right, 50);
		System.arraycopy(extra, 0, cs, 1, extra.length);
		cs[cs.length - 1] = street(90, sw, left, right, 50);
		Network n = new Network().generate(Network.node(NodeType.SMART, r, 0, cs.length - 1), cs).build(r);
		assertInstanceOf(Curve.class, n.node);
		// For the first call below the bound is 8 + 2 + 2 * 4 = 18.
		n.assertNode(sw + Math.max(left, right) + 2 * r, "Joint", "Sidewalk");
		// The turn from +x to -z bends round this centre.
		Vector3Df centre = new Vector3Df(sw / 2 + r, 0, -sw / 2 - r);
		assertDistances(n.geometries("Joint")[0], centre, r, r + sw);
		C3DGeometry[] sidewalks = n.geometries("Sidewalk");
		assertTrue(sidewalks.length == 2);
		for (C3DGeometry sidewalk : sidewalks) {
			// A sidewalk counts as inner when its first vertex is nearer than the middle of the
			// Joint, r + sw / 2. In the first call the centre is (8, 0, -8), so the inner sidewalk
			// must lie within 4 and the outer one between 12 and 14.
			boolean inside = Network.vertex(sidewalk, 0).distance(centre) < r + sw / 2;
			if (inside)
				assertDistances(sidewalk, centre, 0, r);
			else
				assertDistances(sidewalk, centre, r + sw, r + sw + right);
		}
	}

	/** Every vertex lies between the two radii round centre, within 2 % for the cubic arcs. */
	static void assertDistances(C3DGeometry g, Vector3Df centre, float from, float to) {
		for (int i = 0; i < Network.vertexCount(g); i++) {
			float d = Network.vertex(g, i).distance(centre);
			// With from = 0 the lower bound is -0.001, so only the upper bound can fail. For from
			// = 4 and to = 12 the band runs from 3.919 to 12.241.
			assertTrue(d >= 0.98f * from - 1e-3f && d <= 1.02f * to + 1e-3f, d + " outside " + from + ".." + to);
		}
	}

	@Test
	void rightAngleTurns() {
		assertTurn(8, 2, 2, 4);
		// The second turn puts a zero-width street at 45 between the two. Its centre is (9, 0, -9)
		// and its node bound is 6 + 3 + 12 = 21.
		assertTurn(6, 1, 3, 6, street(45, 0, 0, 0, 50));
	}
}
