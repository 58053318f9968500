package nl.ixvodex.util;

import java.util.Objects;

public final class StringArrayUtils {

	private StringArrayUtils() {
	}

	/**
	 * Index of the first element equal to s, -1 when absent.
	 */
	public static int indexOf(String[] array, String s) {
		for (int i = 0; i < array.length; i++) {
			if (Objects.equals(array[i], s)) return i;
		}
		return -1;
	}
}
