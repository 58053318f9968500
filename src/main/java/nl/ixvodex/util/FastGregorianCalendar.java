package nl.ixvodex.util;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Gregorian calendar for all times (proleptic: no switch to the Julian calendar before 1582), as
 * java.time uses.
 */
public final class FastGregorianCalendar extends GregorianCalendar {
	private final Locale locale;

	private FastGregorianCalendar(TimeZone timeZone, Locale locale) {
		super(timeZone, locale);
		this.locale = locale;
		setGregorianChange(new Date(Long.MIN_VALUE));
	}

	/**
	 * A calendar for the time zone and locale, previous itself when it has the same ones.
	 */
	public static FastGregorianCalendar getInstance(TimeZone timeZone, Locale locale, FastGregorianCalendar previous) {
		if (previous != null && previous.getTimeZone().equals(timeZone) && previous.locale.equals(locale)) return previous;
		return new FastGregorianCalendar(timeZone, locale);
	}
}
