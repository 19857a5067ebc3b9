/*
 * Runs Network.generate for node types and street layouts, then checks which transition class
 * comes back, the attr of street connections and what the patcher received. Smart nodes choose by
 * street count, angles and widths; explicit types keep their transition and patch nothing;
 * updateContextOnly rewrites only the context; handles closer than the minimum angle are spread.
 */
package com.talmetra.geometry.streets;

import static com.talmetra.geometry.streets.Network.node;
import static com.talmetra.geometry.streets.Network.street;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.talmetra.geometry.streets.TransitionGenerator.ConnectorContext;
import com.talmetra.geometry.streets.TransitionGenerator.TransitionContext;
import com.talmetra.geometry.streets.TransitionGenerator.TransitionContext.NodeType;
import com.talmetra.geometry.streets.transitions.Crossing;
import com.talmetra.geometry.streets.transitions.Curve;
import com.talmetra.geometry.streets.transitions.End;
import com.talmetra.geometry.streets.transitions.FreewayJn;
import com.talmetra.geometry.streets.transitions.ITransition;
import com.talmetra.geometry.streets.transitions.Link;
import com.talmetra.geometry.streets.transitions.Roundabout;

import org.corebounce.math.Vector3Df;
import org.junit.jupiter.api.Test;

/** The transition each node type and layout gets. */
class TransitionGeneratorTest {

	private static ITransition generate(Network network, NodeType type, int[] jn, ConnectorContext... cs) {
		return network.generate(node(type, 4, jn), cs).node;
	}

	private static String attr(ITransition t, int i) {
		// The attr of connection i's street connection at precision 0.5.
		return t.getConnection(i, ITransition.ConnectionType.STREET, 0.5f).attr;
	}

	@Test
	void smartNodesPickTheirTransition() {
		Network end = new Network(), culDeSac = new Network();
		// A single street gives an End when cul-de-sacs are refused, and the patcher gets only the
		// type Crossing.
		assertInstanceOf(End.class, generate(end, NodeType.SMART, new int[] { 0, 0 }, street(0, 8, 2, 2, 50)));
		assertEquals(Map.of("/ce/crossing/type", "Crossing"), end.patched);
		culDeSac.culDeSac = true;
		// With cul-de-sacs allowed the same layout becomes a Roundabout, patched with inner radius
		// 0 and the street's own width 7.
		assertInstanceOf(Roundabout.class, generate(culDeSac, NodeType.SMART, new int[] { 0, 0 }, street(0, 7, 2, 2, 50)));
		assertEquals(Map.of("/ce/crossing/type", "Roundabout", "/ce/crossing/innerRadius", 0.0,
				"/ce/crossing/streetWidth", 7.0), culDeSac.patched);

		int[] jn = { 0, 1 };
		// Main indices 0 and 1: streets 178 degrees apart with different widths give a Link, while
		// streets at a right angle give a Curve.
		assertInstanceOf(Link.class,
				generate(new Network(), NodeType.SMART, jn, street(0, 8, 2, 2, 50), street(178, 6, 1, 1, 50)));
		assertInstanceOf(Curve.class,
				generate(new Network(), NodeType.SMART, jn, street(0, 8, 2, 2, 50), street(90, 8, 2, 2, 50)));

		// The main pair at 0 and 180 degrees plus a narrower street at 90 makes a T-junction: the
		// main connection is JUNCTION and the side one JUNCTION_ENTRY.
		ITransition t = generate(new Network(), NodeType.SMART, new int[] { 0, 2 }, street(0, 10, 2, 2, 50),
				street(90, 5, 1, 1, 50), street(180, 10, 2, 2, 50));
		assertInstanceOf(Crossing.class, t);
		assertEquals("JUNCTION", attr(t, 0));
		assertEquals("JUNCTION_ENTRY", attr(t, 1));

		// Four equal streets at right angles give a Crossing whose connections are CROSSING.
		Network four = new Network();
		t = generate(four, NodeType.SMART, new int[] { 0, 2 }, street(0, 8, 2, 2, 50), street(90, 8, 2, 2, 50),
				street(180, 8, 2, 2, 50), street(270, 8, 2, 2, 50));
		assertInstanceOf(Crossing.class, t);
		assertEquals("CROSSING", attr(t, 1));
		assertEquals(Map.of("/ce/crossing/type", "Crossing"), four.patched);

		Network freeway = new Network();
		// A wide main pair and a narrow street only 15 degrees from one of them make a FreewayJn,
		// patched with type Freeway.
		assertInstanceOf(FreewayJn.class, generate(freeway, NodeType.SMART, new int[] { 0, 2 },
				street(0, 16, 2, 2, 100), street(15, 6, 1.5f, 1.5f, 100), street(180, 16, 2, 2, 100)));
		assertEquals(Map.of("/ce/crossing/type", "Freeway"), freeway.patched);
	}

	@Test
	void zeroWidthConnectorsDoNotHideAWideStreet() {
		// The wide street at 270 degrees rules out a T-junction, wherever the zero-width one sits.
		ITransition t = generate(new Network(), NodeType.SMART, new int[] { 0, 3 }, street(0, 10, 2, 2, 50),
				street(45, 0, 0, 0, 50), street(90, 5, 1, 1, 50), street(180, 10, 2, 2, 50),
				street(270, 10, 2, 2, 50));
		// Connector 2, at 90 degrees, is marked CROSSING rather than JUNCTION_ENTRY.
		assertEquals("CROSSING", attr(t, 2));
	}

	@Test
	void explicitTypesKeepTheirTransitionAndPatchNothing() {
		Network roundabout = new Network(), freeway = new Network();
		assertInstanceOf(Roundabout.class, generate(roundabout, NodeType.ROUNDABOUT, new int[] { 0, 1 },
				street(0, 8, 2, 2, 50), street(120, 8, 2, 2, 50), street(240, 8, 2, 2, 50)));
		assertInstanceOf(FreewayJn.class, generate(freeway, NodeType.FREEWAY, new int[] { 0, 2 },
				street(0, 16, 2, 2, 100), street(15, 6, 1.5f, 1.5f, 100), street(180, 16, 2, 2, 100)));
		// Only smart nodes patch attributes; these explicit types leave both maps empty.
		assertTrue(roundabout.patched.isEmpty() && freeway.patched.isEmpty());
	}

	@Test
	void updateContextOnlyChangesTheContextAlone() {
		Network network = new Network();
		TransitionContext context = node(NodeType.SMART, 4, 0, 1);
		context.updateContextOnly = true;
		network.generate(context, street(0, 8, 2, 2, 50), street(90, 8, 2, 2, 50));
		// The context's type is rewritten to CROSSING, yet the patcher receives nothing.
		assertEquals(NodeType.CROSSING, context.type);
		assertTrue(network.patched.isEmpty());
	}

	@Test
	void handlesCloserThanMinAngleAreSpread() {
		ConnectorContext[] cs = { street(0, 8, 2, 2, 50), street(5, 8, 2, 2, 50), street(120, 8, 2, 2, 50),
				street(240, 8, 2, 2, 50) };
		// Copied before generate, because generate moves the handles in place.
		Vector3Df third = new Vector3Df(cs[2].curve);
		new Network().generate(node(NodeType.SMART, 4, 0, 2), cs);
		// The handles at 0 and 5 degrees end exactly minAngle = 20 apart, while the handle at 120
		// keeps its value.
		assertEquals(20, Math.toDegrees(cs[0].curve.angle2d(cs[1].curve, 2)), 0.01);
		assertEquals(third, cs[2].curve);
	}
}
