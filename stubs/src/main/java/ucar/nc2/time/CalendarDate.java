// Stand-in for netCDF-Java 5's ucar.nc2.time.CalendarDate: own code written from how this module calls it
// (a point in time of the standard calendar, in milliseconds since 1970-01-01T00:00Z).
package ucar.nc2.time;

import java.time.Instant;

public final class CalendarDate {
	private final long millis;

	private CalendarDate(long millis) {
		this.millis = millis;
	}

	public static CalendarDate of(long millis) {
		return new CalendarDate(millis);
	}

	public long getMillis() {
		return millis;
	}

	@Override public boolean equals(Object o) {
		return o instanceof CalendarDate && ((CalendarDate) o).millis == millis;
	}

	@Override public int hashCode() {
		return Long.hashCode(millis);
	}

	@Override public String toString() {
		return Instant.ofEpochMilli(millis).toString();
	}
}
