/*
 * Stand-in for the outside library org.corebounce, which no package registry serves. It holds
 * only the members this plug-in calls.
 */
package org.corebounce.lib3d2.buffers;

import org.corebounce.lib3d2.buffers.C3DMaterialUtilities.C3DSimpleMaterial;

/**
 * An indexed polygon mesh: xyz positions, faces as runs of position indices with their sizes, and
 * UV layers of (u, v) pairs, each with its own index per face corner.
 */
public class C3DGeometry {
	private final float[][] vertexAttr;
	private final int[][] attrIndices;
	private final int[] faceSizes;
	private final C3DSimpleMaterial material;

	public C3DGeometry(float[] vertices, int[] faceIndices, int[] faceSizes, float[] uvs, int[] uvIndices,
			C3DSimpleMaterial material) {
		this(new float[][] { vertices, uvs }, new int[][] { faceIndices, uvIndices }, faceSizes, material);
	}

	/** attr[0] and indices[0] are the positions, attr[k] and indices[k] UV layer k - 1. */
	C3DGeometry(float[][] attr, int[][] indices, int[] faceSizes, C3DSimpleMaterial material) {
		this.vertexAttr = attr;
		this.attrIndices = indices;
		this.faceSizes = faceSizes;
		this.material = material;
	}

	/** The attribute arrays themselves: [0] positions, [1..] the UV layers. */
	public float[][] getVertexAttr() {
		return vertexAttr;
	}

	public int[] getFaceIndices() {
		return attrIndices[0];
	}

	public int[] getFaceSizes() {
		return faceSizes;
	}

	/** Takes in changes made to the arrays of getVertexAttr; this stand-in derives nothing from them. */
	public void refresh() {
	}
}
