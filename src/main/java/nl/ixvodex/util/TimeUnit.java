package nl.ixvodex.util;

import java.util.Calendar;

/**
 * A calendar unit of time.
 */
public enum TimeUnit {
	MONTH(Calendar.MONTH, 31L * 24 * 3600 * 1000, "month");

	private final int calendarField;
	private final long maximumMillis;
	private final String localeName;

	TimeUnit(int calendarField, long maximumMillis, String localeName) {
		this.calendarField = calendarField;
		this.maximumMillis = maximumMillis;
		this.localeName = localeName;
	}

	/** The {@link Calendar} field this unit steps. */
	public int getCalendarField() {
		return calendarField;
	}

	/** The longest this unit can last, e.g. 31 days for a month. */
	public long getMaximumMillis() {
		return maximumMillis;
	}

	/** The name of the unit for display. */
	public String getLocaleName() {
		return localeName;
	}
}
