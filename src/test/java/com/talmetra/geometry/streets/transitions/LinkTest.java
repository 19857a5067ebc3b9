package com.talmetra.geometry.streets.transitions;

import static com.talmetra.geometry.streets.Network.street;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmetra.geometry.streets.Network;
import com.talmetra.geometry.streets.TransitionGenerator.ConnectorContext;
import com.talmetra.geometry.streets.TransitionGenerator.TransitionContext.NodeType;

import org.corebounce.lib3d2.buffers.C3DGeometry;
import org.junit.jupiter.api.Test;

/** Job 5: joining two nearly opposite streets along x, also of different widths. */
class LinkTest {

	static Network link(ConnectorContext... cs) {
		Network n = new Network().generate(Network.node(NodeType.SMART, 4, 0, 1), cs).build(4);
		assertInstanceOf(Link.class, n.node);
		n.assertNode(20, "Joint", "Sidewalk");
		return n;
	}

	/** Every vertex has a z between from and to. */
	static void assertZ(C3DGeometry g, float from, float to) {
		for (int i = 0; i < Network.vertexCount(g); i++) {
			float z = Network.vertex(g, i).c[2];
			assertTrue(z >= from - 0.2f && z <= to + 0.2f, z + " outside " + from + ".." + to);
		}
	}

	@Test
	void joinsShiftedAndNarrowingStreets() {
		// Street 1 runs along -x shifted 1 to its left, +z.
		ConnectorContext shifted = street(176, 8, 2, 2, 50);
		shifted.so = 1;
		Network same = link(street(0, 8, 2, 2, 50), shifted, street(265, 0, 0, 0, 50));
		assertZ(same.geometries("Joint")[0], -4, 5);
		Network narrowing = link(street(0, 8, 2, 3, 50), street(178, 6, 3, 1, 50));
		assertZ(narrowing.geometries("Joint")[0], -4, 4);
		C3DGeometry[] sidewalks = narrowing.geometries("Sidewalk");
		// The left sidewalk of +x lies at -z, outside the narrower street's edge at 3.
		assertZ(sidewalks[0], -6, -3);
		assertZ(sidewalks[1], 3, 7);
	}
}
