/*
 * Linear membership test over an object array; Objects.equals lets a null element match a null
 * argument.
 */
package nl.ixvodex.util;

import java.util.Objects;

public final class ObjectArrayUtils {

	private ObjectArrayUtils() {
	}

	public static <T> boolean contains(T[] array, T element) {
		for (T e : array) {
			if (Objects.equals(e, element)) return true;
		}
		return false;
	}
}
