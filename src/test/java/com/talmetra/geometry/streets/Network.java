package com.talmetra.geometry.streets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.geometry.streets.TransitionGenerator.ConnectorContext;
import com.talmetra.geometry.streets.TransitionGenerator.TransitionContext;
import com.talmetra.geometry.streets.TransitionGenerator.TransitionContext.NodeType;
import com.talmetra.geometry.streets.transitions.ITransition;

import org.corebounce.collections.FloatList;
import org.corebounce.lib3d2.buffers.C3DGeometry;
import org.corebounce.math.Vector3Df;

/**
 * Plays the street-modelling caller: one node at the origin whose streets each end in a dead end,
 * joined as the README describes. Angles are in degrees, counterclockwise seen from above (+x is 0,
 * -z is 90).
 */
public class Network {
	public final Map<String, Object> patched = new LinkedHashMap<>();
	public boolean culDeSac;
	public final IAttributePatcher patcher = new IAttributePatcher() {
		public void put(String key, String value) {
			patched.put(key, value);
		}

		public void put(String key, double value) {
			patched.put(key, value);
		}

		public void patch(CEObjectAttributeMap attributes) {
		}

		public boolean allowCulDeSac() {
			return culDeSac;
		}
	};

	public ConnectorContext[] connectors;
	public ITransition node;
	public ConnectorParams[] streets;
	public ITransition.Result result;
	public Connector.Result[] built;

	public static Vector3Df direction(double degrees) {
		double r = Math.toRadians(degrees);
		return new Vector3Df(Math.cos(r), 0, -Math.sin(r));
	}

	/** A street leaving the origin at degrees, 2 lanes, its far node length away. */
	public static ConnectorContext street(double degrees, float sw, float sidewalkLeft, float sidewalkRight,
			float length) {
		ConnectorContext c = new ConnectorContext();
		c.curve.set(direction(degrees)).mulEq(1 / 3f);
		c.farNode.set(direction(degrees).mul(length));
		c.farCurve.set(c.curve).mulEq(-1);
		c.sw = sw;
		c.sww0 = sidewalkLeft;
		c.sww1 = sidewalkRight;
		c.numLanes = 2;
		c.forward = true;
		c.precision = 0.5f;
		return c;
	}

	public static TransitionContext node(NodeType type, float arcRadius, int... jn) {
		TransitionContext t = new TransitionContext();
		t.type = type;
		t.arcRadius = arcRadius;
		t.precision = 0.5f;
		t.minAngle = 20;
		t.streetWidth = 8;
		t.jn = jn;
		t.cornerStyle = TransitionContext.CornerStlye.ARCS;
		return t;
	}

	/** Step 1: the node's transition. */
	public Network generate(TransitionContext context, ConnectorContext... cs) {
		connectors = cs;
		node = new TransitionGenerator().generate(patcher, context, cs);
		return this;
	}

	/** Steps 2 to 4: dead ends at the far nodes, the node's geometry and entries, then the streets. */
	public Network build(float arcRadius) {
		int n = connectors.length;
		streets = new ConnectorParams[n];
		result = new ITransition.Result();
		result.transitionEntries = new ConnectorParams.EntryParams[n];
		for (int i = 0; i < n; i++) {
			ConnectorContext c = connectors[i], back = new ConnectorContext();
			back.curve.set(c.farCurve);
			back.farCurve.set(c.curve);
			back.sw = c.sw;
			back.sww0 = c.sww1;
			back.sww1 = c.sww0;
			back.so = c.so;
			back.numLanes = c.numLanes;
			back.forward = !c.forward;
			TransitionContext end = node(NodeType.CROSSING, arcRadius, 0, 0);
			end.updateContextOnly = true;
			end.position.set(c.farNode);
			streets[i] = new ConnectorParams();
			streets[i].set(0.5f, Math.max(1, c.numLanes), ConnectorParams.StreetMode.UVS_01);
			streets[i].entry.transition = node;
			streets[i].entry.connection = i;
			streets[i].exit.transition = new TransitionGenerator().generate(patcher, end, new ConnectorContext[] { back });
			result.transitionEntries[i] = streets[i].entry;
		}
		node.create(arcRadius, result);
		built = new Connector.Result[n];
		for (int i = 0; i < n; i++) {
			if (!connectors[i].isZeroWidth())
				built[i] = new CubicConnector().create(streets[i]);
		}
		return this;
	}

	/** The geometries under startRule, in order. */
	public C3DGeometry[] geometries(String startRule) {
		return IntStream.range(0, result.geometries.size())
				.filter(i -> result.startRules.get(i).equals(startRule) && result.geometries.get(i) != null)
				.mapToObj(result.geometries::get).toArray(C3DGeometry[]::new);
	}

	public static Vector3Df vertex(C3DGeometry g, int i) {
		return new Vector3Df().set(g.getVertexAttr()[0], 3 * i);
	}

	public static int vertexCount(C3DGeometry g) {
		return g.getVertexAttr()[0].length / 3;
	}

	/**
	 * Finite attributes, faces of positive area turning counterclockwise seen from above, and every
	 * vertex within reach of the origin.
	 */
	public static void assertSane(C3DGeometry g, float reach) {
		assertNotNull(g);
		for (float[] attribute : g.getVertexAttr())
			for (float f : attribute)
				assertTrue(Float.isFinite(f), "NaN or infinite attribute");
		int[] corners = g.getFaceIndices();
		int first = 0;
		for (int size : g.getFaceSizes()) {
			float area = 0;
			for (int k = 1; k + 1 < size; k++) {
				Vector3Df a = vertex(g, corners[first]), b = vertex(g, corners[first + k]),
						c = vertex(g, corners[first + k + 1]);
				area += 0.5f * b.sub(a).cross(c.sub(a)).c[1];
			}
			assertTrue(area > 1e-5f, "face of area " + area);
			first += size;
		}
		for (int i = 0; i < vertexCount(g); i++)
			assertTrue(vertex(g, i).length2d(2) <= reach, "vertex " + vertex(g, i) + " beyond " + reach);
	}

	/** Every vertex has a z between from and to, give or take tolerance. */
	public static void assertZWithin(C3DGeometry g, float from, float to, float tolerance) {
		for (int i = 0; i < vertexCount(g); i++) {
			float z = vertex(g, i).c[2];
			assertTrue(z >= from - tolerance && z <= to + tolerance, "z " + z + " outside " + from + ".." + to);
		}
	}

	/** Over the (u, v) pairs, component k (0 for u, 1 for v) runs from exactly from to to. */
	public static void assertUVSpan(float[] uvs, int k, float from, float to, float tolerance) {
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (int i = k; i < uvs.length; i += 2) {
			min = Math.min(min, uvs[i]);
			max = Math.max(max, uvs[i]);
		}
		assertEquals(from, min, tolerance);
		assertEquals(to, max, tolerance);
	}

	/** The street CubicConnector built for connector i starts at the node's connection points. */
	public void assertStreetStartsAtConnection(int i) {
		ITransition.Connection c = node.getConnection(i, ITransition.ConnectionType.STREET, 0.5f);
		assertTrue(built[i].valid);
		assertTrue(hasVertex(built[i].street, c.p0) && hasVertex(built[i].street, c.p1), "street " + i);
		assertEquals(c.p0.distance(c.p1), connectors[i].sw, 1e-3f);
	}

	/**
	 * What every kind must give: the start rules, sane geometries within reach, sidewalk sides,
	 * streets that start at the node's connections, and zero-width connections on the node's
	 * outline.
	 */
	public void assertNode(float reach, String... startRules) {
		for (String rule : startRules)
			assertTrue(geometries(rule).length > 0, "no " + rule);
		for (int i = 0; i < result.geometries.size(); i++) {
			if (result.geometries.get(i) != null)
				assertSane(result.geometries.get(i), reach);
			if (result.startRules.get(i).equals("Sidewalk"))
				assertNotNull(result.objAttribs.get(i).get("sidewalkSide"));
		}
		List<float[]> outline = new ArrayList<>();
		for (int i = 0; i < connectors.length; i++) {
			FloatList points = new FloatList();
			assertEquals(node.getContour(i, 0.5f, points), points.size() / 3);
			assertTrue(points.size() > 0, "no outline at " + i);
			outline.add((float[]) points.toSimpleArray());
		}
		for (int i = 0; i < connectors.length; i++) {
			if (!connectors[i].isZeroWidth()) {
				assertStreetStartsAtConnection(i);
				continue;
			}
			ITransition.Connection c = node.getConnection(i, ITransition.ConnectionType.STREET, 0.5f);
			assertEquals(c.p0, c.p1);
			float nearest = Float.MAX_VALUE;
			for (float[] piece : outline)
				for (int k = 0; k < piece.length; k += 3)
					nearest = Math.min(nearest, c.p0.distance(new Vector3Df().set(piece, k)));
			assertEquals(0, nearest, 0.05f, "zero-width connection " + i + " off the outline");
		}
	}

	public static boolean hasVertex(C3DGeometry g, Vector3Df p) {
		for (int i = 0; i < vertexCount(g); i++)
			if (vertex(g, i).distance(p) < 1e-3f)
				return true;
		return false;
	}
}
