package nl.ixvodex.util;

import java.util.Arrays;

/**
 * Collects longs into an array of the exact size.
 */
public final class LongArrayBuilder {
	private long[] array = new long[16];
	private int size = 0;

	public void add(long value) {
		if (size == array.length) array = Arrays.copyOf(array, size * 2);
		array[size++] = value;
	}

	public long[] build() {
		return Arrays.copyOf(array, size);
	}
}
