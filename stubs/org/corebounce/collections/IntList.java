/*
 * Stand-in for the outside library org.corebounce, which no package registry serves. It holds
 * only the members this plug-in calls.
 */
package org.corebounce.collections;

import java.util.Arrays;

/** A growable list of primitive ints. */
public class IntList {
	private int[] data = new int[16];
	private int size;

	public void add(int v) {
		if (size == data.length)
			data = Arrays.copyOf(data, 2 * data.length);
		data[size++] = v;
	}

	public int size() {
		return size;
	}

	/** Shrinks the storage to the contents. */
	public void trimToSize() {
		data = Arrays.copyOf(data, size);
	}

	/** An int[] copy of the contents. */
	public Object toSimpleArray() {
		return Arrays.copyOf(data, size);
	}
}
