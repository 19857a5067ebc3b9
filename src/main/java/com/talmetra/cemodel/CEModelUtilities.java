package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to the model's shared debug layer.
 */
public class CEModelUtilities {

	/**
	 * Collects labelled marker positions for inspecting intermediate geometry.
	 */
	public static class DebugLayer {
		final List<float[]> positions = new ArrayList<>();
		final List<String> labels = new ArrayList<>();

		public void addDebugMarker(float[] position, String label) {
			positions.add(position.clone());
			labels.add(label);
		}
	}

	private static DebugLayer debugLayer;

	/**
	 * The debug layer, or null while none is active.
	 */
	public static DebugLayer getDebugLayer() {
		return debugLayer;
	}
}
