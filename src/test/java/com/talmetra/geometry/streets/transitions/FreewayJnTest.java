package com.talmetra.geometry.streets.transitions;

import static com.talmetra.geometry.streets.Network.street;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmetra.geometry.streets.ConnectorParams;
import com.talmetra.geometry.streets.Network;
import com.talmetra.geometry.streets.TransitionGenerator.ConnectorContext;
import com.talmetra.geometry.streets.TransitionGenerator.TransitionContext.NodeType;

import org.junit.jupiter.api.Test;

/** A main road along x with ramps. */
class FreewayJnTest {

	static Network freeway(NodeType type, int[] jn, ConnectorContext... cs) {
		Network n = new Network().generate(Network.node(type, 4, jn), cs).build(4);
		assertInstanceOf(FreewayJn.class, n.node);
		// Arms reach up to 0.8 of the way to a far node 100 away.
		n.assertNode(100, "Freeway", "FreewayEntry", "Sidewalk");
		return n;
	}

	/** The ramp and the main road beside it run out as extension streets written into their entries. */
	static void assertEntryWritten(ConnectorParams street) {
		assertNotNull(street.geom.getGeometry());
		assertTrue(street.entry.entryLength > 0 && street.entry.uvAsStreet);
	}

	@Test
	void mainRoadWithOneRamp() {
		Network n = freeway(NodeType.SMART, new int[] { 0, 3 }, street(0, 16, 2, 2, 100),
				street(15, 6, 1.5f, 1.5f, 100), street(100, 0, 0, 0, 100), street(180, 16, 2, 2, 100));
		assertEntryWritten(n.streets[0]);
		assertEntryWritten(n.streets[1]);
	}

	@Test
	void mainRoadWithRampsOnBothEnds() {
		ConnectorContext main = street(0, 14, 2, 3, 100), ramp = street(165, 5, 1, 1, 100);
		ramp.numLanes = 1;
		Network n = freeway(NodeType.FREEWAY, new int[] { 0, 2 }, main, street(16, 6, 2, 1.5f, 100),
				street(180, 14, 3, 2, 100), ramp);
		assertEntryWritten(n.streets[1]);
		assertEntryWritten(n.streets[3]);
	}

	/** A zero-width connector between two ramps whose sidewalks do not meet connects on the outline. */
	@Test
	void zeroWidthConnectorBetweenRampsWithoutSidewalks() {
		freeway(NodeType.FREEWAY, new int[] { 0, 4 }, street(0, 16, 2, 2, 100), street(15, 6, 0, 0, 100),
				street(22, 0, 0, 0, 100), street(30, 6, 0, 0, 100), street(180, 16, 2, 2, 100));
	}
}
