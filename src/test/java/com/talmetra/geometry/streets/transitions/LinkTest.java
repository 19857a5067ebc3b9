package com.talmetra.geometry.streets.transitions;

import static com.talmetra.geometry.streets.Network.street;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.talmetra.geometry.streets.Network;
import com.talmetra.geometry.streets.TransitionGenerator.ConnectorContext;
import com.talmetra.geometry.streets.TransitionGenerator.TransitionContext.NodeType;

import org.corebounce.lib3d2.buffers.C3DGeometry;
import org.junit.jupiter.api.Test;

/** Joining two nearly opposite streets along x, also of different widths. */
class LinkTest {

	static Network link(ConnectorContext... cs) {
		Network n = new Network().generate(Network.node(NodeType.SMART, 4, 0, 1), cs).build(4);
		assertInstanceOf(Link.class, n.node);
		n.assertNode(20, "Joint", "Sidewalk");
		return n;
	}

	@Test
	void joinsShiftedAndNarrowingStreets() {
		// Street 1 runs along -x shifted 1 to its left, +z.
		ConnectorContext shifted = street(176, 8, 2, 2, 50);
		shifted.so = 1;
		Network joined = link(street(0, 8, 2, 2, 50), shifted, street(265, 0, 0, 0, 50));
		Network.assertZWithin(joined.geometries("Joint")[0], -4, 5, 0.2f);
		Network narrowing = link(street(0, 8, 2, 3, 50), street(178, 6, 3, 1, 50));
		Network.assertZWithin(narrowing.geometries("Joint")[0], -4, 4, 0.2f);
		C3DGeometry[] sidewalks = narrowing.geometries("Sidewalk");
		// The left sidewalk of +x lies at -z, outside the narrower street's edge at 3.
		Network.assertZWithin(sidewalks[0], -6, -3, 0.2f);
		Network.assertZWithin(sidewalks[1], 3, 7, 0.2f);
	}

	@Test
	void widensWithTheNarrowerStreetsLanesCentred() {
		ConnectorContext wide = street(180, 16, 2, 2, 50);
		wide.numLanes = 4;
		// The 2 lanes of +x sit in the middle of the 4 lanes: v over the Joint runs -1..3.
		float[] uvs = link(street(0, 8, 2, 2, 50), wide).geometries("Joint")[0].getVertexAttr()[1];
		Network.assertUVSpan(uvs, 1, -1, 3, 1e-4f);
	}

	@Test
	void slopedStreetsJoinAtTheNodesHeight() {
		// One street climbing through the node: up along +x, down along -x, narrowing so the ends
		// are set back.
		ConnectorContext up = street(0, 8, 2, 2, 50), down = street(180, 6, 2, 2, 50);
		up.curve.c[1] = 0.1f;
		down.curve.c[1] = -0.1f;
		for (C3DGeometry g : link(up, down).result.geometries)
			for (int i = 0; i < Network.vertexCount(g); i++)
				assertEquals(0, Network.vertex(g, i).c[1], 1e-4f);
	}
}
