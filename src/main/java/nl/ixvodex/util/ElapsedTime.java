package nl.ixvodex.util;

/**
 * Time elapsed since {@link #start()}.
 */
public final class ElapsedTime {
	private final long startNanos = System.nanoTime();

	private ElapsedTime() {
	}

	public static ElapsedTime start() {
		return new ElapsedTime();
	}

	public long toMillis() {
		return (System.nanoTime() - startNanos) / 1_000_000;
	}

	/**
	 * Whole seconds rounded up, at least 1, so a rate can be divided by it.
	 */
	public long toSeconds() {
		return Math.max(1, (toMillis() + 999) / 1000);
	}

	@Override
	public String toString() {
		long millis = toMillis();
		return millis < 1000 ? millis + " ms" : String.format("%.1f s", millis / 1000d);
	}
}
