package nl.ixvodex.util.timeseries;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import nl.ixvodex.util.TimeSpan;

public final class TimeStepUtils {
	private static final int[] CALENDAR_FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};

	private TimeStepUtils() {
	}

	/**
	 * @return a step of the given span whose times are the starts of the span's calendar unit in the time zone,
	 * e.g. every first of the month at 00:00 for {@link TimeSpan#MONTH}
	 */
	public static TimeStep createEquidistant(TimeSpan timeSpan, TimeZone timeZone, String name) {
		return new CalendarTimeStep(timeSpan, timeZone, name);
	}

	private record CalendarTimeStep(TimeSpan span, TimeZone timeZone, String name) implements TimeStep {
		@Override
		public boolean isRegular() {
			return true;
		}

		@Override
		public long getStepMillis() {
			// a calendar unit such as a month has no fixed length
			return 0;
		}

		@Override
		public long getMaximumStepMillis() {
			return span.getUnit().getMaximumMillis() * span.getCount();
		}

		/** The start of the unit that holds the time, e.g. the first of its month at 00:00. */
		private Calendar floor(long time) {
			Calendar c = new GregorianCalendar(timeZone);
			c.setTimeInMillis(time);
			boolean below = false;
			for (int field : CALENDAR_FIELDS) {
				if (below) c.set(field, c.getActualMinimum(field));
				below |= field == span.getUnit().getCalendarField();
			}
			return c;
		}

		@Override
		public long nextTime(long time) {
			Calendar c = floor(time);
			c.add(span.getUnit().getCalendarField(), span.getCount());
			return c.getTimeInMillis();
		}

		@Override
		public long previousTime(long time) {
			Calendar c = floor(time);
			if (c.getTimeInMillis() == time) c.add(span.getUnit().getCalendarField(), -span.getCount());
			return c.getTimeInMillis();
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
