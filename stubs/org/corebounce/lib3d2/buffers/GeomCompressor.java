/*
 * Stand-in for the outside library org.corebounce, which no package registry serves. It holds
 * only the members this plug-in calls.
 */
package org.corebounce.lib3d2.buffers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.collections.FloatList;
import org.corebounce.lib3d2.buffers.C3DMaterialUtilities.C3DSimpleMaterial;
import org.corebounce.math.TexCoordUtilities;
import org.corebounce.math.TexCoordUtilities.TextureCoordinates;

/**
 * Builds a C3DGeometry face by face. Channel 0 takes positions (three floats a point) and channel
 * k takes UV layer k - 1 (two floats a point). Equal values in a channel are stored once.
 */
public class GeomCompressor {
	private final List<Channel> channels = new ArrayList<>();
	private final List<Integer> faceSizes = new ArrayList<>();

	/** vertices and faces are expected sizes, used only to size the buffers. */
	public GeomCompressor(int uvLayers, int vertices, int faces) {
		for (int i = 0; i <= uvLayers; i++)
			channels.add(new Channel(i == 0 ? 3 : 2, vertices));
	}

	/** Adds one point of the open face to channel, read from src at offset. */
	public void addPt(int channel, float[] src, int offset) {
		Channel ch = channels.get(channel);
		ch.open.add(Arrays.copyOfRange(src, offset, offset + ch.width));
	}

	/** Closes the open face. */
	public void endFace() {
		faceSizes.add(channels.get(0).open.size());
		for (Channel ch : channels) {
			for (float[] value : ch.open)
				ch.add(value);
			ch.open.clear();
		}
	}

	/** Drops the open face. */
	public void killFace() {
		for (Channel ch : channels)
			ch.open.clear();
	}

	/** Sets UV layer to coordinates stitched across the faces built so far, adding the layer if needed. */
	public void createStitchedUVs(int layer) {
		Channel positions = channels.get(0);
		if (faceSizes.isEmpty())
			return;
		TextureCoordinates tc = TexCoordUtilities.texCoordsStitch((float[]) positions.values.toSimpleArray(),
				toArray(positions.indices), toArray(faceSizes));
		while (channels.size() <= layer + 1)
			channels.add(new Channel(2, 0));
		Channel uv = new Channel(2, tc.coords.length / 2);
		uv.values.addAll(tc.coords);
		for (int i : tc.indices)
			uv.indices.add(i);
		channels.set(layer + 1, uv);
	}

	/** The faces built so far, or null when there are none. */
	public C3DGeometry getGeometry() {
		if (faceSizes.isEmpty())
			return null;
		float[][] attr = new float[channels.size()][];
		int[][] indices = new int[channels.size()][];
		for (int i = 0; i < attr.length; i++) {
			attr[i] = (float[]) channels.get(i).values.toSimpleArray();
			indices[i] = toArray(channels.get(i).indices);
		}
		return new C3DGeometry(attr, indices, toArray(faceSizes), new C3DSimpleMaterial(null, false));
	}

	private static int[] toArray(List<Integer> list) {
		return list.stream().mapToInt(Integer::intValue).toArray();
	}

	/** The distinct values of one channel and, per face corner, the index of its value. */
	private static final class Channel {
		final int width;
		final FloatList values;
		final List<Integer> indices = new ArrayList<>();
		final List<float[]> open = new ArrayList<>();
		final Map<List<Float>, Integer> lookup = new HashMap<>();

		Channel(int width, int expected) {
			this.width = width;
			values = new FloatList(width * expected);
		}

		void add(float[] value) {
			List<Float> key = new ArrayList<>();
			for (float f : value)
				key.add(f);
			Integer index = lookup.get(key);
			if (index == null) {
				index = values.size() / width;
				lookup.put(key, index);
				values.addAll(value);
			}
			indices.add(index);
		}
	}
}
