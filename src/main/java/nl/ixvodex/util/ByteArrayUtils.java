package nl.ixvodex.util;

public final class ByteArrayUtils {

	private ByteArrayUtils() {
	}

	/**
	 * Total number of bytes in all the arrays.
	 */
	public static long countElements(byte[][] arrays) {
		long res = 0;
		for (byte[] a : arrays) res += a.length;
		return res;
	}
}
