/*
 * Stand-in for the outside library org.corebounce, which no package registry serves. It holds
 * only the members this plug-in calls.
 */
package org.corebounce.util;

public class ArrayUtilities {
	/** Reverses arr[from..to), to exclusive. */
	public static <T> void reverseArrayRange(T[] arr, int from, int to) {
		for (int i = from, j = to - 1; i < j; i++, j--) {
			T t = arr[i];
			arr[i] = arr[j];
			arr[j] = t;
		}
	}

	/** Reverses arr[from..to), to exclusive. */
	public static void reverseArrayRange(int[] arr, int from, int to) {
		for (int i = from, j = to - 1; i < j; i++, j--) {
			int t = arr[i];
			arr[i] = arr[j];
			arr[j] = t;
		}
	}

	/** 0, 1, ..., n - 1. */
	public static int[] countUp(int n) {
		int[] result = new int[n];
		for (int i = 0; i < n; i++)
			result[i] = i;
		return result;
	}

	/** Index of the smallest value, the first on ties. */
	public static int minIndex(float[] values) {
		int min = 0;
		for (int i = 1; i < values.length; i++)
			if (values[i] < values[min])
				min = i;
		return min;
	}
}
