package nl.ixvodex.util;

import java.util.Date;

/**
 * An immutable time period in milliseconds since 1970, start and end inclusive.
 */
public final class Period {
	public static final Period ANY_TIME = new Period(Long.MIN_VALUE, Long.MAX_VALUE);
	/** The empty period: it contains no time. */
	public static final Period NEVER = new Period(Long.MAX_VALUE, Long.MIN_VALUE);

	private final long startTime;
	private final long endTime;

	public Period(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public Date getStartDate() {
		return new Date(startTime);
	}

	public Date getEndDate() {
		return new Date(endTime);
	}

	public boolean contains(long time) {
		return time >= startTime && time <= endTime;
	}

	/**
	 * Compares start and end only, without the checks of equals.
	 */
	public boolean fastEquals(Period other) {
		return this == other || other != null && startTime == other.startTime && endTime == other.endTime;
	}

	@Override
	public String toString() {
		return this == ANY_TIME ? "ANY_TIME" : this == NEVER ? "NEVER" : new Date(startTime) + " - " + new Date(endTime);
	}
}
