package com.talmetra.geometry.streets;

import com.talmetra.geometry.streets.TransitionGenerator.TransitionContext.NodeType;
import com.talmetra.geometry.streets.transitions.Crossing;
import com.talmetra.geometry.streets.transitions.Curve;
import com.talmetra.geometry.streets.transitions.End;
import com.talmetra.geometry.streets.transitions.FreewayJn;
import com.talmetra.geometry.streets.transitions.ITransition;
import com.talmetra.geometry.streets.transitions.Link;
import com.talmetra.geometry.streets.transitions.Roundabout;
import com.talmetra.geometry.streets.transitions.TransitionUtilities;

import org.corebounce.math.Vector3Df;

public class TransitionGenerator {

	public static class ConnectorContext {
		public Vector3Df curve = new Vector3Df();
		public Vector3Df farNode = new Vector3Df();
		public Vector3Df farCurve = new Vector3Df();
		public float precision;
		public float sw;

		/**
		 * Amount of road lanes/stripes. If it is 0, then the rest of components are not used/updated.
		 */
		public int numLanes;
		/**
		 * Paved sidewalk width
		 */
		public float sww0;
		public float sww1;
		/**
		 * Grass sidewalk offset
		 */
		public float so;
		/**
		 * Tells if direction of this street is "forward"/"inputting" to the node.
		 */
		public boolean forward;

		/**
		 * Sum of road and both sidewalk widths; exactly 0 marks a connector that is not counted as
		 * a street.
		 */
		float getTotalWidth() {
			return sw + sww0 + sww1;
		}
		
		public boolean isZeroWidth() {
			if (getTotalWidth() == 0f)
				return true;
			return false;
		}
	}
	public static class TransitionContext {

		public Vector3Df position = new Vector3Df();
		/**
		 * Type of the crossing connection area
		 */
		public NodeType type;
		/**
		 * Radius where the bend around the curve corners should be done.
		 */
		public float arcRadius;
		/**
		 * Style of modeling the corners
		 */
		public CornerStlye cornerStyle;
		/**
		 * Vertex distance in road meters for the polygonization
		 */
		public float precision;
		/**
		 * Radius around the position where the base-level model is done. If
		 * radiusInner is 0, then no inner circle will be drawn.
		 */
		public float radiusInner;
		/**
		 * Width of the whole road section in meters
		 */
		public float streetWidth;
		/**
		 * Minimum angle to use between street base curves. In degrees.
		 */
		public float minAngle;
		/**
		 * Indices of the two main connectors of a junction.
		 */
		public int[] jn;
		/**
		 * When true, setType updates only these fields and writes nothing to the attribute
		 * patcher.
		 */
		public boolean updateContextOnly;

		public void setType(IAttributePatcher attributePatcher, NodeType nodeType) {
			setType(attributePatcher, nodeType, Float.NaN);
		}

		public void setType(IAttributePatcher attributePatcher, NodeType nodeType, float maxSw) {
			// Attributes are written only when the type actually changes.
			if (type == nodeType)
				return;
			type = nodeType;
			if (!updateContextOnly)
				attributePatcher.put(TransitionUtilities.AS_TYPE, type.toString());

			if (nodeType == NodeType.ROUNDABOUT) {
				radiusInner = 0;
				if (!updateContextOnly)
					attributePatcher.put(TransitionUtilities.AF_RA_RADIUS_INNER, radiusInner);

				// NaN means the current street width is kept.
				if (!Float.isNaN(maxSw)) {
					streetWidth = maxSw;
					if (!updateContextOnly)
						attributePatcher.put(TransitionUtilities.AF_RA_STREET_WIDTH, streetWidth);
				}
			}
		}

		public static enum NodeType {
			CROSSING("Crossing"), JUNCTION("Junction"), SMART("Smart"), FREEWAY("Freeway"), ROUNDABOUT("Roundabout");

			private String label;

			private NodeType(String s) {
				label = s;
			}

			@Override
			public String toString() {
				return label;
			}
		}

		public static enum CornerStlye {
			ARCS("Arcs"), STRAIGHT("Straight");

			private String label;

			private CornerStlye(String s) {
				label = s;
			}

			@Override
			public String toString() {
				return label;
			}
		}
	}

	/**
	 * Shared scratch array that only grows; it holds the contexts' own curve objects, so
	 * displacement edits them in place.
	 */
	private static Vector3Df[] tmpCurves = new Vector3Df[0];

	public ITransition generate(IAttributePatcher attributePatcher, final TransitionContext context,
			ConnectorContext[] contexts) {
		int numConnectors = contexts.length;
		int numNonZeroWidth = numConnectors;
		ConnectorContext ctxNonZero = null;
		for (ConnectorContext ctx : contexts) {
			if (ctx.isZeroWidth())
				numNonZeroWidth--;
			else
				ctxNonZero = ctx; // might not be correct index, but is used later only if numNonZeroWidth == 1
		}

		if (context.type == NodeType.SMART) {
			if (numNonZeroWidth == 1) {
				// A single real street becomes a cul-de-sac roundabout as wide as that street, or
				// else an end.
				if (attributePatcher.allowCulDeSac()) {
					context.setType(attributePatcher, NodeType.ROUNDABOUT, ctxNonZero.sw);
					return new Roundabout(context, contexts);
				} else {
					context.setType(attributePatcher, NodeType.CROSSING);
					return new End(context, contexts);
				}
			} else if (numConnectors == 1) {
				// Reached only when the one connector has zero width.
				context.setType(attributePatcher, NodeType.CROSSING);
				return new End(context, contexts);
			} else if (numNonZeroWidth == 2) {
				doDisplace(context.minAngle, contexts);

				context.setType(attributePatcher, NodeType.CROSSING);
				return curveOrLink(context, contexts);
			} else if (numNonZeroWidth == 0) {
				context.setType(attributePatcher, NodeType.CROSSING);
				return new Crossing(context, contexts, false, context.jn);
			} else {
				// could be a freeway junction/transition
				// check that the angle between the two main streets is > 135 deg
				float jnAngle = contexts[context.jn[0]].curve.angle(contexts[context.jn[1]].curve);
				// Needs context.jn holding the two main connectors; 3*PI/4 is 135 degrees.
				if (jnAngle > Math.PI*3.f/4.f) {
					boolean isFreewayJunction = true;
					// all other streets must be within minAngle of one of the two main streets
					for (int i=0; i<numConnectors; i++) {
						if (i == context.jn[0] || i == context.jn[1] || contexts[i].isZeroWidth())
							continue;
						float minA = Math.min(contexts[i].curve.angle(contexts[context.jn[0]].curve), contexts[i].curve.angle(contexts[context.jn[1]].curve));
						if (minA > Math.toRadians(context.minAngle)) {
							isFreewayJunction = false;
							break;
						}
					}
					if (isFreewayJunction) {
						context.setType(attributePatcher, NodeType.FREEWAY);
						return new FreewayJn(context, contexts, context.jn);
					}
				}

				// A T layout needs fewer than six streets and main streets at least 0.6*PI (108
				// degrees) apart.
				boolean useT = numNonZeroWidth < 6
						&& !(contexts[context.jn[0]].curve.angle(contexts[context.jn[1]].curve) < Math.PI * 0.6);
				float minSwContinue = 0.f;
				if (useT) {
					// side streets must be clearly narrower than the two main streets
					minSwContinue = 0.5f * (contexts[context.jn[0]].sw + contexts[context.jn[1]].sw);
					for (int i = 0; i < numConnectors; i++) {
						if (i == context.jn[0] || i == context.jn[1] || contexts[i].isZeroWidth())
							continue;
						if (1.5 * contexts[i].sw > minSwContinue) {
							useT = false;
							break;
						}
					}
				}
				doDisplace(context.minAngle, contexts);

				context.setType(attributePatcher, NodeType.CROSSING);
				return new Crossing(context, contexts, useT, context.jn);
			}
		} else if (context.type == NodeType.ROUNDABOUT) {
			return new Roundabout(context, contexts);
		} else if (numNonZeroWidth > 2 && context.type == NodeType.FREEWAY) {
			// A freeway junction needs more than two real streets.
			return new FreewayJn(context, contexts, context.jn);
		} else {
			doDisplace(context.minAngle, contexts);

			switch (numNonZeroWidth) {
			case 0:
			case 1:
				context.setType(attributePatcher, NodeType.CROSSING);
				return new End(context, contexts);
			case 2:
				return curveOrLink(context, contexts);
			default:
				// The junction flag is passed only for the JUNCTION type with jn set.
				boolean isJunction = context.type == NodeType.JUNCTION && context.jn != null;
				return new Crossing(context, contexts, isJunction, context.jn);
			}
		}
	}

	/**
	 * maxAngle is the minimum gap in degrees. The cap 2*PI/n - 0.1 leaves n gaps 0.1*n short of a
	 * full turn, so the sum check in run passes; with 4 streets it is about 84 degrees. A false
	 * result leaves the curves unchanged.
	 */
	private static void doDisplace(float maxAngle, ConnectorContext[] contexts) {
		int numConnectors = contexts.length;
		if (tmpCurves.length < numConnectors)
			tmpCurves = new Vector3Df[numConnectors];
		for (int i = 0; i < numConnectors; i++) {
			tmpCurves[i] = contexts[i].curve;
		}
		if (maxAngle > 0)
			CurveHandleDisplacer.run(tmpCurves, numConnectors, (float) Math.min(Math.toRadians(maxAngle), 2. * Math.PI
					/ numConnectors - 0.1));
	}

	private static ITransition curveOrLink(TransitionContext context, ConnectorContext[] contexts) {
		int[] index2 = TransitionUtilities.findZeros2NonZeros(contexts, null);
		ConnectorContext ctx0 = contexts[index2[0]];
		ConnectorContext ctx1 = contexts[index2[1]];

		float angle = ctx0.curve.angle2d(ctx1.curve, 2);
		// Nearly opposite streets (over 170 degrees) are joined straight by a Link.
		if (angle > Math.toRadians(170))
			return new Link(context, contexts);
		
		// Between 90 and 170 degrees, a Link is still used when a corner lies farther than the
		// wider street plus arcRadius.
		if (angle > Math.PI/2.) {
			float cornerDist0 = TransitionUtilities.curveCornerDistance(ctx0, ctx1);
			float cornerDist1 = TransitionUtilities.curveCornerDistance(ctx1, ctx0);
			float cornerDist = Math.max(cornerDist0, cornerDist1);
			if (cornerDist > Math.max(ctx0.getTotalWidth(), ctx1.getTotalWidth()) + context.arcRadius)
				return new Link(context, contexts);
		}
		return new Curve(context, contexts);
	}
}
