package nl.ixvodex.util;

import java.util.Objects;

public final class ObjectUtils {

	private ObjectUtils() {
	}

	/**
	 * Null-safe equality.
	 */
	public static boolean equals(Object a, Object b) {
		return Objects.equals(a, b);
	}

	public static <T> T firstNonNull(T a, T b) {
		return a != null ? a : b;
	}

	/**
	 * Returns the argument; marks a closeable that is deliberately not closed here because its
	 * owner closes it later.
	 */
	public static <T> T ignoreCloseable(T closeable) {
		return closeable;
	}

	/**
	 * As {@link #ignoreCloseable(Object)} for a value that may be null.
	 */
	public static <T> T ignoreCloseableNullable(T closeable) {
		return closeable;
	}

	/**
	 * Marks a call that is made only for its side effects or checks.
	 */
	public static void ignoreResult(Object result) {
	}

	/**
	 * Returns the argument; marks an array that is shared with the caller without a defensive
	 * copy, so neither side may modify it.
	 */
	public static <T> T unsafe(T array) {
		return array;
	}
}
