package nl.ixvodex.util;

import java.util.Arrays;

/**
 * Collects ints into an array of the exact size.
 */
public final class IntArrayBuilder {
	private int[] array = new int[16];
	private int size = 0;

	public void add(int value) {
		if (size == array.length) array = Arrays.copyOf(array, size * 2);
		array[size++] = value;
	}

	public int[] build() {
		return Arrays.copyOf(array, size);
	}
}
