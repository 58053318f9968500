package nl.ixvodex.util;

import java.util.Arrays;

public final class DoubleArrayUtils {

	private DoubleArrayUtils() {
	}

	/**
	 * Index of the first element equal to value (NaN matches NaN), -1 when absent.
	 */
	public static int indexOf(double[] array, double value) {
		return indexOf(array, 0, array.length, value);
	}

	/**
	 * Index in the array of the first element from pos within length elements that equals value
	 * (NaN matches NaN), -1 when absent.
	 */
	public static int indexOf(double[] array, int pos, int length, double value) {
		for (int i = pos, n = pos + length; i < n; i++) {
			if (Double.compare(array[i], value) == 0 || array[i] == value) return i;
		}
		return -1;
	}

	/**
	 * The largest value that is not NaN, NaN when there is none.
	 */
	public static double maxSkipNaN(double[] array) {
		double res = Double.NaN;
		for (double v : array) {
			if (!(v <= res)) res = Double.isNaN(v) ? res : v;
		}
		return res;
	}

	/**
	 * The smallest value that is not NaN, NaN when there is none.
	 */
	public static double minSkipNaN(double[] array) {
		double res = Double.NaN;
		for (double v : array) {
			if (!(v >= res)) res = Double.isNaN(v) ? res : v;
		}
		return res;
	}

	public static double[] removeNaN(double[] array) {
		return Arrays.stream(array).filter(v -> !Double.isNaN(v)).toArray();
	}

	/**
	 * Replaces every occurrence of oldValue (NaN matches NaN) by newValue; a null array is left alone.
	 */
	public static void replace(double[] array, double oldValue, double newValue) {
		if (array == null) return;
		for (int i = 0; i < array.length; i++) {
			if (Double.compare(array[i], oldValue) == 0 || array[i] == oldValue) array[i] = newValue;
		}
	}

	public static double[] unbox(Double[] array) {
		return Arrays.stream(array).mapToDouble(Double::doubleValue).toArray();
	}
}
