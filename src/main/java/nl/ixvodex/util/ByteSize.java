package nl.ixvodex.util;

/**
 * A number of bytes that prints as e.g. "1.5 MB" (units of 1024).
 */
public final class ByteSize {
	private static final String[] UNITS = {"bytes", "KB", "MB", "GB", "TB", "PB", "EB"};
	private final long bytes;

	private ByteSize(long bytes) {
		this.bytes = bytes;
	}

	/**
	 * An object that formats the number of bytes only when printed, e.g. by a logger that is
	 * enabled.
	 */
	public static Object toStringLazy(long bytes) {
		return new ByteSize(bytes);
	}

	@Override
	public String toString() {
		if (Math.abs(bytes) < 1024) return bytes + " bytes";
		int unit = 0;
		double value = bytes;
		while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format("%.1f %s", value, UNITS[unit]);
	}
}
