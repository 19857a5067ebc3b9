/*
 * Stand-in for the outside library org.corebounce, which no package registry serves. It holds
 * only the members this plug-in calls.
 */
package org.corebounce.lib3d2.buffers;

public class C3DMaterialUtilities {
	/** A material given by an optional texture name and whether it is transparent. */
	public static class C3DSimpleMaterial {
		private final String texture;
		private final boolean transparent;

		public C3DSimpleMaterial(String texture, boolean transparent) {
			this.texture = texture;
			this.transparent = transparent;
		}
	}
}
