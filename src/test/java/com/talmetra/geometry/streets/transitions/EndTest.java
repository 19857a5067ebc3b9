/*
 * Builds a dead-end node with deadEnd, then checks where it places the connections of its street
 * and sidewalks, its offset centre, its curve handle, its geometry and its outline. The node is
 * taken straight from generate without build, so create and getContour are called on it directly.
 * A second test adds zero-width streets at 90, 180 and 270 degrees and checks which corner each
 * one snaps to.
 */
package com.talmetra.geometry.streets.transitions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmetra.geometry.streets.Network;
import com.talmetra.geometry.streets.TransitionGenerator.ConnectorContext;
import com.talmetra.geometry.streets.TransitionGenerator.TransitionContext;
import com.talmetra.geometry.streets.TransitionGenerator.TransitionContext.NodeType;
import com.talmetra.geometry.streets.transitions.ITransition.Connection;
import com.talmetra.geometry.streets.transitions.ITransition.ConnectionType;

import org.corebounce.collections.FloatList;
import org.corebounce.math.Vector3Df;
import org.junit.jupiter.api.Test;

/** A dead end and its outline. */
class EndTest {

	/** A dead end at (10, 0, 5) whose street leaves along +x, offset 1 to its left. */
	static End deadEnd(ConnectorContext... more) {
		ConnectorContext c = Network.street(0, 8, 2, 3, 50);
		c.so = 1;
		ConnectorContext[] cs = new ConnectorContext[1 + more.length];
		cs[0] = c;
		System.arraycopy(more, 0, cs, 1, more.length);
		TransitionContext t = Network.node(NodeType.SMART, 4, 0, 0);
		// The position is set before the context goes to generate, so every expected point below
		// is measured from (10, 0, 5).
		t.position.set(10, 0, 5);
		return assertInstanceOf(End.class, new Network().generate(t, cs).node);
	}

	/**
	 * y is fixed at 0, so p must also lie at height 0. The 3D distance must stay within 1e-5, and
	 * p is printed on failure.
	 */
	static void assertAt(float x, float z, Vector3Df p) {
		assertEquals(0, new Vector3Df(x, 0, z).distance(p), 1e-5f, p.toString());
	}

	@Test
	void connectionsSpanTheStreetAndItsSidewalks() {
		End end = deadEnd();
		// Left of +x is -z; the offset moves the street 1 that way.
		Connection street = end.getConnection(0, ConnectionType.STREET, 0.5f);
		// Worked through: node z 5 less the offset 1 gives a centre at z 4. The 8 wide street then
		// spans z 0 to 8, the left sidewalk of 2 spans -2 to 0, and the right one of 3 spans 8 to
		// 11.
		assertAt(10, 0, street.p0);
		assertAt(10, 8, street.p1);
		assertAt(0, 1, street.centerLineDelta);
		Connection left = end.getConnection(0, ConnectionType.SIDEWALK_LEFT, 0.5f);
		assertAt(10, -2, left.p0);
		assertAt(10, 0, left.p1);
		Connection right = end.getConnection(0, ConnectionType.SIDEWALK_RIGHT, 0.5f);
		assertAt(10, 8, right.p0);
		assertAt(10, 11, right.p1);
		assertAt(10, 4, end.getOffsetCenter());
		assertEquals(new Vector3Df(1 / 3f, 0, 0), end.getCurveHandle(0));

		ITransition.Result result = new ITransition.Result();
		// Creating the dead end with 4 must add no geometry to the result.
		end.create(4, result);
		assertTrue(result.geometries.isEmpty());

		// The outline runs round the end, from the right outer corner to the left one.
		FloatList outline = new FloatList();
		// getContour returns the count of points it appended, each as three floats, so the outline
		// holds six values.
		assertEquals(2, end.getContour(0, 0.5f, outline));
		assertAt(10, 11, new Vector3Df(outline.get(0), outline.get(1), outline.get(2)));
		assertAt(10, -2, new Vector3Df(outline.get(3), outline.get(4), outline.get(5)));
	}

	@Test
	void zeroWidthStreetsSnapToTheCornerOnTheirSide() {
		ConnectorContext left = Network.street(90, 0, 0, 0, 50), back = Network.street(180, 0, 0, 0, 50),
				right = Network.street(270, 0, 0, 0, 50);
		End end = deadEnd(left, back, right);
		// Connector 1 at 90 degrees lands on the left outer corner at z -2, and connector 3 at 270
		// lands on the right one at z 11. These are the sidewalk ends found in the first test.
		assertAt(10, -2, end.getConnection(1, ConnectionType.STREET, 0.5f).p0);
		assertAt(10, 4.5f, end.getConnection(2, ConnectionType.SIDEWALK_LEFT, 0.5f).p1);
		assertAt(10, 11, end.getConnection(3, ConnectionType.STREET, 0.5f).p0);
	}
}
