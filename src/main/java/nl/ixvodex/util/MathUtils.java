package nl.ixvodex.util;

public final class MathUtils {

	/**
	 * Nearest long, halves rounded up; in long so large values do not overflow int.
	 */
	public static long round(float value) {
		return Math.round((double) value);
	}

	public static long round(double value) {
		return Math.round(value);
	}
}
