package nl.ixvodex.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Thread-safe date format with the pattern letters of {@link SimpleDateFormat}, on the proleptic
 * Gregorian calendar. Parsing is strict (not lenient) by default and must consume the whole text.
 */
public final class FastDateFormat {
	private final String pattern;
	private final Locale locale;
	private final SimpleDateFormat format;
	private boolean ignoreCaseLiterals = false;

	/**
	 * A format for the pattern, time zone and locale; previous itself when it has the same ones,
	 * so a field can be reused across calls.
	 *
	 * @throws IllegalArgumentException when the pattern is invalid
	 */
	public static FastDateFormat getInstance(String pattern, TimeZone timeZone, Locale locale, FastDateFormat previous) {
		if (previous != null && previous.pattern.equals(pattern) && previous.getTimeZone().equals(timeZone) && previous.locale.equals(locale)) return previous;
		return new FastDateFormat(pattern, timeZone, locale);
	}

	/**
	 * Format for a date and a time pattern joined by a space, e.g. "yyyyMMdd" and "HHmmss" give
	 * "yyyyMMdd HHmmss".
	 */
	public static FastDateFormat getInstance(String datePattern, String timePattern, TimeZone timeZone, Locale locale, FastDateFormat previous) {
		return getInstance(datePattern + ' ' + timePattern, timeZone, locale, previous);
	}

	public synchronized String format(long time) {
		return format.format(new Date(time));
	}

	public synchronized String format(Date date) {
		return format.format(date);
	}

	/**
	 * Same as {@link #parseToMillis(String)}.
	 */
	public long parse(String text) throws ParseException {
		return parseToMillis(text);
	}
}
