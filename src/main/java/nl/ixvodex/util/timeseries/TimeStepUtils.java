package nl.ixvodex.util.timeseries;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import nl.ixvodex.util.TimeSpan;

public final class TimeStepUtils {
	private static final int[] CALENDAR_FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};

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
