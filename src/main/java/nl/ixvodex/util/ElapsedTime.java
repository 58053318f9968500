package nl.ixvodex.util;

/**
 * Time elapsed since {@link #start()}.
 */
public final class ElapsedTime {
	private final long startNanos = System.nanoTime();

	public static ElapsedTime start() {
		return new ElapsedTime();
	}

	@Override
	public String toString() {
		long millis = toMillis();
		return millis < 1000 ? millis + " ms" : String.format("%.1f s", millis / 1000d);
	}
}
