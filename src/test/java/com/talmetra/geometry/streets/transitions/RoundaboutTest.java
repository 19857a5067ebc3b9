/*
 * Generates and builds roundabout nodes and checks their ring road, island and sidewalks with
 * assertRing, which measures every vertex by its distance from the origin. One test gives a
 * ROUNDABOUT node four streets of various widths and an offset street. The other turns a single
 * street into a ring by setting culDeSac on the network. In both, each street that is not
 * zero-width must also have gained an entry.
 */
package com.talmetra.geometry.streets.transitions;

import static com.talmetra.geometry.streets.Network.street;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmetra.geometry.streets.Network;
import com.talmetra.geometry.streets.TransitionGenerator.ConnectorContext;
import com.talmetra.geometry.streets.TransitionGenerator.TransitionContext;
import com.talmetra.geometry.streets.TransitionGenerator.TransitionContext.NodeType;

import org.corebounce.lib3d2.buffers.C3DGeometry;
import org.junit.jupiter.api.Test;

/** A roundabout of four streets and a cul-de-sac. */
class RoundaboutTest {

	/**
	 * The ring lies between the island and the outer circle; the sidewalks outside it, within 1 %
	 * for their cubic corners.
	 */
	static void assertRing(Network n, float island, float ring) {
		assertInstanceOf(Roundabout.class, n.node);
		// The bound is three times the outer radius: 36 for the four-street ring and 21.3 for the
		// cul-de-sac.
		n.assertNode(3 * (island + ring), "RoundaboutIsland", "Roundabout", "Sidewalk");
		// outer is the largest vertex distance of the ring road. It must reach at least island +
		// ring, which is 12 for island 5 and ring 7.
		float outer = 0;
		C3DGeometry road = n.geometries("Roundabout")[0];
		for (int i = 0; i < Network.vertexCount(road); i++)
			outer = Math.max(outer, Network.vertex(road, i).length());
		assertTrue(outer >= island + ring - 1e-3f);
		for (int i = 0; i < Network.vertexCount(road); i++) {
			float d = Network.vertex(road, i).length();
			// Every ring vertex must lie on the island circle or on the outer one, so the ring has
			// no vertices between them.
			assertTrue(Math.abs(d - island) < 1e-3f || Math.abs(d - outer) < 1e-3f, "ring vertex at " + d);
		}
		C3DGeometry rim = n.geometries("RoundaboutIsland")[0];
		for (int i = 0; i < Network.vertexCount(rim); i++)
			assertEquals(island, Network.vertex(rim, i).length(), 1e-3f);
		for (C3DGeometry sidewalk : n.geometries("Sidewalk"))
			for (int i = 0; i < Network.vertexCount(sidewalk); i++)
				assertTrue(Network.vertex(sidewalk, i).length() >= 0.99f * outer, Network.vertex(sidewalk, i).length() + " inside " + outer);
		for (int i = 0; i < n.connectors.length; i++) {
			// Zero-width connectors, such as the one at 60 degrees, are skipped. The same index
			// picks the connector, its street parameters and its built street. The test treats
			// more than 4 vertices in the built street as a written entry.
			if (!n.connectors[i].isZeroWidth()) {
				assertTrue(n.streets[i].entry.entryLength > 0);
				assertTrue(Network.vertexCount(n.built[i].street) > 4, "no entry in street " + i);
			}
		}
	}

	@Test
	void roundaboutOfFourStreets() {
		TransitionContext context = Network.node(NodeType.ROUNDABOUT, 4, 0, 2);
		// radiusInner and streetWidth are set to the island radius 5 and ring width 7 that
		// assertRing checks.
		context.radiusInner = 5;
		context.streetWidth = 7;
		ConnectorContext offset = street(250, 6, 1.5f, 1.5f, 45);
		offset.so = 0.5f;
		assertRing(new Network().generate(context, street(0, 8, 2, 2, 50), street(60, 0, 0, 0, 50),
				street(100, 6, 1, 2, 45), street(180, 8, 2, 2, 55), offset).build(4), 5, 7);
	}

	@Test
	void culDeSac() {
		Network n = new Network();
		// culDeSac is set before generate, and the single street at 30 degrees must then yield a
		// Roundabout whose outer circle reaches 0.1 + 7 = 7.1.
		n.culDeSac = true;
		assertRing(n.generate(Network.node(NodeType.SMART, 3, 0, 0), street(30, 7, 2, 1, 50)).build(3), 0.1f, 7);
	}
}
