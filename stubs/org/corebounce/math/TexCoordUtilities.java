/*
 * Stand-in for the outside library org.corebounce, which no package registry serves. It holds
 * only the members this plug-in calls and does the real math behind them.
 */
package org.corebounce.math;

/**
 * Texture coordinates made from the x–z positions of a mesh, one (u, v) pair per vertex, so faces
 * that share a vertex share its coordinates.
 */
public class TexCoordUtilities {

	public static class TextureCoordinates {
		/** (u, v) pairs. */
		public float[] coords;
		/** Per face corner, the index of its pair in coords. */
		public int[] indices;
	}

	/** Maps the x–z bounding box of the indexed vertices onto [0, 1] × [0, 1]. */
	public static TextureCoordinates texCoordsNormalize(float[] vertices, int[] indices) {
		float minX = Float.MAX_VALUE, minZ = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
		for (int i : indices) {
			minX = Math.min(minX, vertices[3 * i]);
			maxX = Math.max(maxX, vertices[3 * i]);
			minZ = Math.min(minZ, vertices[3 * i + 2]);
			maxZ = Math.max(maxZ, vertices[3 * i + 2]);
		}
		TextureCoordinates tc = planar(vertices, indices, minX, minZ);
		float sx = maxX > minX ? 1 / (maxX - minX) : 0, sz = maxZ > minZ ? 1 / (maxZ - minZ) : 0;
		for (int i = 0; i < tc.coords.length; i += 2) {
			tc.coords[i] *= sx;
			tc.coords[i + 1] *= sz;
		}
		return tc;
	}

	/**
	 * Stitched coordinates in metres across all faces: u along x and v along z from the first
	 * vertex, so the texture runs on without a seam from face to face.
	 */
	public static TextureCoordinates texCoordsStitch(float[] vertices, int[] indices, int[] faceSizes) {
		return planar(vertices, indices, vertices[0], vertices[2]);
	}

	private static TextureCoordinates planar(float[] vertices, int[] indices, float x0, float z0) {
		TextureCoordinates tc = new TextureCoordinates();
		tc.coords = new float[vertices.length / 3 * 2];
		for (int v = 0; v < vertices.length / 3; v++) {
			tc.coords[2 * v] = vertices[3 * v] - x0;
			tc.coords[2 * v + 1] = vertices[3 * v + 2] - z0;
		}
		tc.indices = indices.clone();
		return tc;
	}

	/** Replaces NaN and infinite values among the first count (u, v) pairs by 0. */
	public static void eraseNanAndInfs(float[] uvs, int count) {
		for (int i = 0; i < 2 * count; i++) {
			if (!Float.isFinite(uvs[i]))
				uvs[i] = 0;
		}
	}
}
