/*
 * Builds a crossing of four streets at the origin, each ending in a dead end, and prints what each
 * part produces. For each street it makes two connector contexts, one leaving the crossing and one
 * leaving its dead end, and turns them into transitions with TransitionGenerator. Street params
 * then tie each street's entry to crossing connection i and its exit to the dead end's only
 * connection. Each node's create runs with those entry params before CubicConnector builds the
 * streets from the same params. Finally three contour calls append to one list to trace the block
 * between streets 0 and 1.
 */
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.geometry.streets.Connector;
import com.talmetra.geometry.streets.ConnectorParams;
import com.talmetra.geometry.streets.CubicConnector;
import com.talmetra.geometry.streets.IAttributePatcher;
import com.talmetra.geometry.streets.TransitionGenerator;
import com.talmetra.geometry.streets.TransitionGenerator.ConnectorContext;
import com.talmetra.geometry.streets.TransitionGenerator.TransitionContext;
import com.talmetra.geometry.streets.transitions.ITransition;

import org.corebounce.collections.FloatList;
import org.corebounce.lib3d2.buffers.C3DGeometry;
import org.corebounce.math.Vector3Df;

/**
 * Plays the street-modelling program: a crossing of four streets at the origin, each ending in a
 * dead end. Run after the build with
 * java -cp target/classes examples/StreetNetworkExample.java
 */
public class StreetNetworkExample {
	// Dead ends counterclockwise seen from above, with each street's widths and lanes.
	static final Vector3Df[] ENDS = { new Vector3Df(50, 0, 0), new Vector3Df(0, 0, -45),
			new Vector3Df(-55, 0, 0), new Vector3Df(0, 0, 60) };
	/**
	 * Indexed by street like ENDS; SIDEWALK gives both sides of a street the same width (see
	 * street()).
	 */
	static final float[] STREET_WIDTH = { 8, 6, 8, 6 }, SIDEWALK = { 2, 1.5f, 2, 1.5f };
	static final int[] LANES = { 2, 2, 2, 2 };
	/**
	 * PRECISION goes to the connectors, node contexts, street params and contours alike;
	 * ARC_RADIUS goes to both the node contexts and create.
	 */
	static final float PRECISION = 0.5f, ARC_RADIUS = 4;

	public static void main(String[] args) {
		// Discards every attribute and refuses cul-de-sacs, so, as TransitionGeneratorTest shows
		// for a single street, each dead end becomes an End rather than a Roundabout.
		IAttributePatcher patcher = new IAttributePatcher() {
			public void put(String key, String value) {
			}

			public void put(String key, double value) {
			}

			public void patch(CEObjectAttributeMap attributes) {
			}

			public boolean allowCulDeSac() {
				return false;
			}
		};
		int n = ENDS.length;
		// Slot 0 holds the crossing and slot i + 1 the dead end of street i, the layout used by
		// the exit wiring and the printing loop below.
		ITransition[] nodes = new ITransition[n + 1];
		ConnectorContext[] crossing = new ConnectorContext[n];
		for (int i = 0; i < n; i++) {
			// The crossing's connector i runs from the origin to ENDS[i], while the dead end's
			// single connector runs the other way.
			crossing[i] = street(i, new Vector3Df(), ENDS[i]);
			ConnectorContext[] deadEnd = { street(i, ENDS[i], new Vector3Df()) };
			// With only one connector, both main indices are 0.
			nodes[i + 1] = new TransitionGenerator().generate(patcher, node(ENDS[i], 0, 0), deadEnd);
		}
		// Generated after the loop has filled all four connectors; main indices 0 and 2 pick the
		// streets along +x and -x.
		nodes[0] = new TransitionGenerator().generate(patcher, node(new Vector3Df(), 0, 2), crossing);

		ConnectorParams[] streets = new ConnectorParams[n];
		for (int i = 0; i < n; i++) {
			streets[i] = new ConnectorParams();
			// Arguments are precision, lane count and street mode, in that order.
			streets[i].set(PRECISION, LANES[i], ConnectorParams.StreetMode.UVS_01);
			streets[i].entry.transition = nodes[0];
			streets[i].entry.connection = i;
			// A dead end has one connector, so its connection is always 0.
			streets[i].exit.transition = nodes[i + 1];
			streets[i].exit.connection = 0;
		}
		for (int k = 0; k <= n; k++) {
			ITransition.Result result = new ITransition.Result();
			// The crossing receives all four streets' entry params; a dead end receives only the
			// exit params of street k - 1.
			result.transitionEntries = k == 0 ? new ConnectorParams.EntryParams[n]
					: new ConnectorParams.EntryParams[] { streets[k - 1].exit };
			for (int i = 0; k == 0 && i < n; i++)
				result.transitionEntries[i] = streets[i].entry;
			// Fills result.geometries and result.startRules as parallel lists, which the loop
			// below reads with the same index g.
			nodes[k].create(ARC_RADIUS, result);
			System.out.println("node " + k + ": " + nodes[k].getClass().getSimpleName());
			for (int g = 0; g < result.geometries.size(); g++)
				System.out.println("  " + result.startRules.get(g) + counts(result.geometries.get(g)));
		}
		for (int i = 0; i < n; i++) {
			Connector.Result street = new CubicConnector().create(streets[i]);
			System.out.printf("street %d: length %.2f, street%s, left sidewalk%s, right sidewalk%s%n", i,
					street.length, counts(street.street), counts(street.sidewalkLeft), counts(street.sidewalkRight));
		}
		// The block between streets 0 and 1: along street 1 towards the crossing, round the
		// corner, out along street 0, each with the block on its left.
		FloatList outline = new FloatList();
		// Each call appends x, y, z triples to the same list, so the order of the three calls is
		// the order of the outline points.
		new CubicConnector().getContour(nodes[2], nodes[0], 0, 1, PRECISION, outline);
		nodes[0].getContour(1, PRECISION, outline);
		new CubicConnector().getContour(nodes[0], nodes[1], 0, 0, PRECISION, outline);
		System.out.println("block outline:");
		// Steps by 3 because the list holds flat x, y, z triples.
		for (int i = 0; i < outline.size(); i += 3)
			System.out.printf("  (%.2f, %.2f, %.2f)%n", outline.get(i), outline.get(i + 1), outline.get(i + 2));
	}

	/** The connector of street i at the node at, leaving towards far. */
	static ConnectorContext street(int i, Vector3Df at, Vector3Df far) {
		ConnectorContext c = new ConnectorContext();
		// curve becomes the unit direction towards far times one third; for ENDS[0] = (50, 0, 0)
		// seen from the origin that is (50, 0, 0) / 150 = (1/3, 0, 0), and farCurve below is its
		// negation.
		far.sub(at, c.curve).mulEq(1 / 3f / at.distance(far));
		c.farNode.set(far);
		at.sub(far, c.farCurve).mulEq(1 / 3f / at.distance(far));
		c.sw = STREET_WIDTH[i];
		c.sww0 = c.sww1 = SIDEWALK[i];
		c.numLanes = LANES[i];
		// True only for connectors leaving the origin, that is for the crossing's, and false for
		// every dead-end connector.
		c.forward = at.lengthSquared() == 0;
		c.precision = PRECISION;
		return c;
	}

	static TransitionContext node(Vector3Df position, int main0, int main1) {
		TransitionContext t = new TransitionContext();
		t.position.set(position);
		t.type = TransitionContext.NodeType.SMART;
		t.arcRadius = ARC_RADIUS;
		t.precision = PRECISION;
		t.minAngle = 20;
		// A fixed width of 8 for every node, whatever the streets' own widths are.
		t.streetWidth = 8;
		t.jn = new int[] { main0, main1 };
		t.cornerStyle = TransitionContext.CornerStlye.ARCS;
		return t;
	}

	static String counts(C3DGeometry g) {
		// Vertex attribute 0 holds positions as flat x, y, z triples, hence the division by 3.
		return g == null ? " none" : " " + g.getVertexAttr()[0].length / 3 + " vertices, " + g.getFaceSizes().length + " faces";
	}
}
