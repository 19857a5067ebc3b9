/*
 * Stand-in for the outside library org.corebounce, which no package registry serves. It holds
 * only the members this plug-in calls.
 */
package org.corebounce.collections;

import java.util.Arrays;

/** A growable list of primitive floats. */
public class FloatList {
	private float[] data;
	private int size;

	public FloatList() {
		this(16);
	}

	public FloatList(int capacity) {
		data = new float[Math.max(1, capacity)];
	}

	public void addAll(float[] values) {
		addAll(values, 0, values.length);
	}

	public void addAll(float[] values, int offset, int count) {
		ensure(size + count);
		System.arraycopy(values, offset, data, size, count);
		size += count;
	}

	public float get(int i) {
		if (i >= size)
			throw new IndexOutOfBoundsException(i);
		return data[i];
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	/** A float[] copy of the contents. */
	public Object toSimpleArray() {
		return Arrays.copyOf(data, size);
	}

	private void ensure(int capacity) {
		if (capacity > data.length)
			data = Arrays.copyOf(data, Math.max(capacity, 2 * data.length));
	}
}
