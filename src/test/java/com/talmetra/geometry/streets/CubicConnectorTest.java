/*
 * Builds streets with CubicConnector between dead ends, each made by TransitionGenerator from a
 * single connector context. deadEnd sets the position and handle, street joins a dead end at the
 * origin to a given exit, and straight puts that exit at (L, 0). The tests check a straight
 * street's length, sidewalk z bands and UV range, the offset cubics, a street whose handles point
 * apart, the side an outline lies on, and relocating a cubic.
 */
package com.talmetra.geometry.streets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmetra.geometry.streets.ConnectorParams.StreetMode;
import com.talmetra.geometry.streets.TransitionGenerator.ConnectorContext;
import com.talmetra.geometry.streets.TransitionGenerator.TransitionContext;
import com.talmetra.geometry.streets.TransitionGenerator.TransitionContext.NodeType;
import com.talmetra.geometry.streets.transitions.ITransition;

import org.corebounce.collections.FloatList;
import org.corebounce.math.Vector3Df;
import org.junit.jupiter.api.Test;

/** The street between two nodes, its outline and moving its curve. */
class CubicConnectorTest {
	/**
	 * SW is the street width, LEFT and RIGHT the sidewalk widths as seen from the entry, and L the
	 * distance between the two nodes along x.
	 */
	static final float SW = 8, LEFT = 3, RIGHT = 1, L = 40;

	/** A dead end at x, z whose street leaves along handle. */
	static ITransition deadEnd(float x, float z, Vector3Df handle, float sidewalkLeft, float sidewalkRight, float so,
			boolean forward) {
		ConnectorContext c = new ConnectorContext();
		c.curve.set(handle);
		c.sw = SW;
		c.sww0 = sidewalkLeft;
		c.sww1 = sidewalkRight;
		c.so = so;
		c.forward = forward;
		// A smart node with arc radius 4 and main indices 0 and 0; Network's patcher refuses
		// cul-de-sacs unless told otherwise.
		TransitionContext t = Network.node(NodeType.SMART, 4, 0, 0);
		t.position.set(x, 0, z);
		return new TransitionGenerator().generate(new Network().patcher, t, new ConnectorContext[] { c });
	}

	/** A street from a dead end at the origin, leaving along +x, to a dead end at exit. */
	static ConnectorParams street(StreetMode mode, float so, ITransition exit) {
		ConnectorParams p = new ConnectorParams();
		p.set(0.5f, 2, mode);
		p.entry.transition = deadEnd(0, 0, new Vector3Df(1 / 3f, 0, 0), LEFT, RIGHT, so, true);
		p.exit.transition = exit;
		return p;
	}

	static ConnectorParams straight(StreetMode mode, float so) {
		// The exit handle points back along -x and its sidewalks are swapped, because left and
		// right swap when seen from the far end; forward is false there.
		return street(mode, so, deadEnd(L, 0, new Vector3Df(-1 / 3f, 0, 0), RIGHT, LEFT, so, false));
	}

	@Test
	void straightStreetBetweenDeadEnds() {
		Connector.Result r = new CubicConnector().create(straight(StreetMode.UVS_01, 0));
		assertTrue(r.valid);
		assertEquals(L, r.length, 1e-3f);
		// Travelling along +x, the left side is -z.
		Network.assertZWithin(r.street, -SW / 2, SW / 2, 1e-4f);
		Network.assertZWithin(r.sidewalkLeft, -SW / 2 - LEFT, -SW / 2, 1e-4f);
		Network.assertZWithin(r.sidewalkRight, SW / 2, SW / 2 + RIGHT, 1e-4f);
		Network.assertSane(r.sidewalkLeft, L + 10);
		Network.assertSane(r.sidewalkRight, L + 10);
		float[][] attr = r.street.getVertexAttr();
		// The street carries four vertex attributes; index 1 is read as interleaved (u, v) pairs.
		assertEquals(4, attr.length);
		// In UVS_01 mode u runs exactly from 0 to 1 over the street.
		Network.assertUVSpan(attr[1], 0, 0, 1, 1e-5f);
	}

	@Test
	void offsetCubicOnlyGivesTheCubicsWithoutGeometry() {
		Connector.Result r = new CubicConnector().create(straight(StreetMode.OFFSET_CUBIC_ONLY, 1));
		assertTrue(r.valid);
		assertNull(r.street);
		assertNull(r.sidewalkLeft);
		// The street is offset 1 to its left; the centre cubic runs between the nodes.
		assertEquals(new Vector3Df(0, 0, -1).distance(r.offsetCubic.p0), 0, 1e-4f);
		assertEquals(new Vector3Df(L, 0, -1).distance(r.offsetCubic.p1), 0, 1e-4f);
		assertEquals(new Vector3Df(0, 0, 0).distance(r.centerCubic.p0), 0, 1e-4f);
		assertEquals(new Vector3Df(L, 0, 0).distance(r.centerCubic.p1), 0, 1e-4f);
	}

	@Test
	void handlesPointingBackGiveNoStreet() {
		ConnectorParams p = new ConnectorParams();
		p.set(0.5f, 2, StreetMode.UVS_01);
		// The entry handle points along -x and the exit handle along +x, so each points away from
		// the other node.
		p.entry.transition = deadEnd(0, 0, new Vector3Df(-1, 0, 0), LEFT, RIGHT, 0, true);
		p.exit.transition = deadEnd(L, 0, new Vector3Df(1, 0, 0), RIGHT, LEFT, 0, false);
		Connector.Result r = new CubicConnector().create(p);
		assertFalse(r.valid);
		assertNull(r.street);
		FloatList outline = new FloatList();
		// An invalid street gives -1 from getContour and appends no points.
		assertEquals(-1, new CubicConnector().getContour(p.entry.transition, p.exit.transition, 0, 0, 0.5f, outline));
		assertTrue(outline.isEmpty());
	}

	/** The outline beside a bent street lies on its left, half a street and a sidewalk out. */
	@Test
	void streetOutlineLiesOnTheBlockSide() {
		// The exit at (40, -40), whose handle points along +z back towards the entry, makes the
		// street bend left.
		ConnectorParams p = street(StreetMode.OFFSET_CUBIC_ONLY, 0,
				deadEnd(40, -40, new Vector3Df(0, 0, 1 / 3f), RIGHT, LEFT, 0, false));
		Connector.StreetCubic centre = new CubicConnector().create(p).centerCubic;
		FloatList outline = new FloatList();
		int n = new CubicConnector().getContour(p.entry.transition, p.exit.transition, 0, 0, 0.5f, outline);
		assertTrue(n > 2);
		assertEquals(3 * n, outline.size());
		for (int i = 0; i < n; i++) {
			Vector3Df point = new Vector3Df(outline.get(3 * i), outline.get(3 * i + 1), outline.get(3 * i + 2));
			Vector3Df nearest = null, next = null;
			// Samples the centre cubic at 1000 parameters, keeping the nearest sample and the one
			// after it as a tangent direction.
			for (int k = 0; k < 1000; k++) {
				Vector3Df q = centre.cubic.eval(k / 1000f, null);
				if (nearest == null || q.distance(point) < nearest.distance(point)) {
					nearest = q;
					next = centre.cubic.eval((k + 1) / 1000f, null);
				}
			}
			// Expected distance is 8 / 2 + 3 = 7, with 0.1 of slack for the sampling.
			assertEquals(SW / 2 + LEFT, point.distance(nearest), 0.1f);
			// A positive y in tangent × offset means the point is left of travel: tangent (1, 0,
			// 0) and offset (0, 0, -1) give y = 1.
			assertTrue(next.sub(nearest).cross(point.sub(nearest)).c[1] > 0, "right of the street: " + point);
		}
	}

	@Test
	void relocateMovesEndPointsAndCubicButNotTangents() {
		Vector3Df t0 = new Vector3Df(10, 0, 0), t1 = new Vector3Df(0, 0, 10);
		Connector.StreetCubic c = new Connector.StreetCubic(new Vector3Df(0, 0, 0), t0, new Vector3Df(30, 0, -30), t1,
				0.5f);
		Vector3Df before = c.cubic.eval(0.3f, null);
		// Translates the curve: p1 = (30, 0, -30) + (1, 2, 3) = (31, 2, -27), while both tangents
		// keep their values.
		c.relocate(1, 2, 3);
		assertEquals(new Vector3Df(1, 2, 3), c.p0);
		assertEquals(new Vector3Df(31, 2, -27), c.p1);
		assertEquals(new Vector3Df(10, 0, 0), c.t0);
		assertEquals(new Vector3Df(0, 0, 10), c.t1);
		// Every point of the cubic moves by the same (1, 2, 3).
		assertEquals(0, c.cubic.eval(0.3f, null).distance(before.add(new Vector3Df(1, 2, 3))), 1e-4f);
	}
}
