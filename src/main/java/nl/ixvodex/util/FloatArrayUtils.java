package nl.ixvodex.util;

import java.util.Arrays;

public final class FloatArrayUtils {

	private FloatArrayUtils() {
	}

	public static void arraycopy(float[] src, int srcPos, float[] dest, int destPos, int length) {
		System.arraycopy(src, srcPos, dest, destPos, length);
	}

	/**
	 * Replaces each of the length values from pos by value * multiplier + incrementer; the identity
	 * (1, 0) leaves the values untouched.
	 */
	public static void applyUnitConversion(float[] values, int pos, int length, float multiplier, float incrementer) {
		if (multiplier == 1f && incrementer == 0f) return;
		for (int i = pos, n = pos + length; i < n; i++) values[i] = values[i] * multiplier + incrementer;
	}

	public static boolean containsInfinite(float[] array) {
		for (float v : array) {
			if (Float.isInfinite(v)) return true;
		}
		return false;
	}

	public static boolean containsNonNaN(float[] array) {
		for (float v : array) {
			if (!Float.isNaN(v)) return true;
		}
		return false;
	}

	/**
	 * True when the two ranges hold the same values; NaN equals NaN.
	 */
	public static boolean equals(float[] a, int aPos, int aLength, float[] b, int bPos, int bLength) {
		return Arrays.equals(a, aPos, aPos + aLength, b, bPos, bPos + bLength);
	}

	/**
	 * True when every element is greater than or equal to the one before it.
	 */
	public static boolean isAscending(float[] array) {
		for (int i = 1; i < array.length; i++) {
			if (array[i] < array[i - 1]) return false;
		}
		return true;
	}

	/**
	 * The largest value that is not NaN, NaN when there is none.
	 */
	public static float maxSkipNaN(float[] array) {
		float res = Float.NaN;
		for (float v : array) {
			if (!(v <= res)) res = Float.isNaN(v) ? res : v;
		}
		return res;
	}

	/**
	 * The smallest value that is not NaN, NaN when there is none.
	 */
	public static float minSkipNaN(float[] array) {
		float res = Float.NaN;
		for (float v : array) {
			if (!(v >= res)) res = Float.isNaN(v) ? res : v;
		}
		return res;
	}

	/**
	 * Cuts the array into consecutive parts of partLength values; a remainder shorter than
	 * partLength is dropped.
	 */
	public static float[][] split(float[] array, int partLength) {
		if (partLength == 0) return new float[0][];
		float[][] res = new float[array.length / partLength][];
		for (int i = 0; i < res.length; i++) res[i] = Arrays.copyOfRange(array, i * partLength, (i + 1) * partLength);
		return res;
	}

	public static String[] toStringArray(float[] array) {
		String[] res = new String[array.length];
		for (int i = 0; i < array.length; i++) res[i] = Float.toString(array[i]);
		return res;
	}
}
