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

	private FastDateFormat(String pattern, TimeZone timeZone, Locale locale) {
		this.pattern = pattern;
		this.locale = locale;
		format = new SimpleDateFormat(pattern, locale);
		format.setCalendar(FastGregorianCalendar.getInstance(timeZone, locale, null));
		format.setLenient(false);
	}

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

	public String toPattern() {
		return pattern;
	}

	private synchronized TimeZone getTimeZone() {
		return format.getTimeZone();
	}

	public synchronized void setTimeZone(TimeZone timeZone) {
		format.setTimeZone(timeZone);
	}

	public synchronized void setLenient(boolean lenient) {
		format.setLenient(lenient);
	}

	/**
	 * When set, the quoted literals of the pattern match text in any case (the text is compared
	 * in lower case; names such as months match in any case anyway).
	 */
	public synchronized void setIgnoreCaseLiterals(boolean ignoreCaseLiterals) {
		this.ignoreCaseLiterals = ignoreCaseLiterals;
		if (!ignoreCaseLiterals) {
			format.applyPattern(pattern);
			return;
		}
		StringBuilder res = new StringBuilder(pattern.length());
		boolean quoted = false;
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '\'') quoted = !quoted;
			res.append(quoted ? Character.toLowerCase(c) : c);
		}
		format.applyPattern(res.toString());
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

	/**
	 * The time in ms that the whole text stands for.
	 *
	 * @throws ParseException when the text, or only a part of it, does not match the pattern
	 */
	public synchronized long parseToMillis(String text) throws ParseException {
		ParsePosition pos = new ParsePosition(0);
		Date date = format.parse(ignoreCaseLiterals ? text.toLowerCase(locale) : text, pos);
		if (date == null || pos.getIndex() != text.length()) {
			int index = date == null ? pos.getErrorIndex() : pos.getIndex();
			throw new ParseException("Unparseable date \"" + text + "\" at position " + index + " for pattern \"" + pattern + '"', index);
		}
		return date.getTime();
	}
}
