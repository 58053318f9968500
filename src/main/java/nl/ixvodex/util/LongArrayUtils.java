package nl.ixvodex.util;

import java.util.Arrays;

public final class LongArrayUtils {

	private LongArrayUtils() {
	}

	/**
	 * True when every element is greater than or equal to the one before it.
	 */
	public static boolean isAscending(long[] array) {
		for (int i = 1; i < array.length; i++) {
			if (array[i] < array[i - 1]) return false;
		}
		return true;
	}

	public static String[] toStringArray(long[] array) {
		return Arrays.stream(array).mapToObj(Long::toString).toArray(String[]::new);
	}

	public static long[] unbox(Long[] array) {
		return Arrays.stream(array).mapToLong(Long::longValue).toArray();
	}
}
