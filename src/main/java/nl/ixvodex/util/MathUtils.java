package nl.ixvodex.util;

public final class MathUtils {

	private MathUtils() {
	}

	public static boolean almostEquals(double a, double b, double tolerance) {
		return Math.abs(a - b) <= tolerance;
	}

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
