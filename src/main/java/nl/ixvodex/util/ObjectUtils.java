package nl.ixvodex.util;

import java.util.Objects;

public final class ObjectUtils {

	/**
	 * Null-safe equality.
	 */
	public static boolean equals(Object a, Object b) {
		return Objects.equals(a, b);
	}
}
