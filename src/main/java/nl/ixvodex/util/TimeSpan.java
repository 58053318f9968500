package nl.ixvodex.util;

/**
 * A span of time as a number of calendar units, e.g. one month.
 */
public final class TimeSpan {
	public static final TimeSpan MONTH = new TimeSpan(TimeUnit.MONTH, 1);

	private final TimeUnit unit;
	private final int count;

	private TimeSpan(TimeUnit unit, int count) {
		this.unit = unit;
		this.count = count;
	}

	public TimeUnit getUnit() {
		return unit;
	}

	public int getCount() {
		return count;
	}

	@Override
	public String toString() {
		return count + " " + unit.getLocaleName();
	}
}
