// Stand-in for netCDF-Java's ucar.nc2.units.DateUnit: own code written from how this module calls it. Reads and
// writes CF/UDUNITS time units "<unit> since <date>", e.g. "hours since 2020-01-01 00:00:00 +01:00".
package ucar.nc2.units;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ucar.units.UnitException;

/**
 * A time unit counted from an origin date: converts values to dates and back. "[value] unit [since
 * date]"; a date without zone is UTC; without "since" there is no origin.
 */
public class DateUnit {
	private static final Pattern UNITS = Pattern.compile("\\s*(?:([-+]?[0-9.]+(?:[eE][-+]?\\d+)?)\\s+)?(\\S+)(?:\\s+(?:since|after|from|ref)\\s+(.*?))?\\s*", Pattern.CASE_INSENSITIVE);
	private static final Pattern DATE = Pattern.compile("([-+]?\\d{1,4})-(\\d{1,2})-(\\d{1,2})(?:[T ]+(\\d{1,2})(?::(\\d{1,2})(?::(\\d{1,2}(?:\\.\\d*)?))?)?)?"
			+ "\\s*(?:Z|UTC|GMT)?\\s*(?:([-+])(\\d{1,2})(?::?(\\d{2}))?)?", Pattern.CASE_INSENSITIVE);

	private final double value;
	private final TimeUnit timeUnit;
	private final Date origin;

	public DateUnit(String unitsString) throws UnitException {
		Matcher m = UNITS.matcher(unitsString == null ? "" : unitsString);
		if (!m.matches()) throw new UnitException("Not a date unit: '" + unitsString + "'");
		this.value = m.group(1) == null ? 0 : Double.parseDouble(m.group(1));
		this.timeUnit = new TimeUnit(m.group(2));
		this.origin = m.group(3) == null ? null : parseDate(m.group(3));
	}

	/** value timeUnits since the date. */
	public DateUnit(double value, String timeUnitString, Date since) throws UnitException {
		this.value = value;
		this.timeUnit = new TimeUnit(timeUnitString);
		this.origin = since;
	}

	private static Date parseDate(String text) throws UnitException {
		Matcher m = DATE.matcher(text);
		if (!m.matches()) throw new UnitException("Not a date: '" + text + "'");
		double seconds = m.group(6) == null ? 0 : Double.parseDouble(m.group(6));
		LocalDateTime time = LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
				m.group(4) == null ? 0 : Integer.parseInt(m.group(4)), m.group(5) == null ? 0 : Integer.parseInt(m.group(5)), (int) seconds,
				(int) Math.round((seconds - (int) seconds) * 1e9));
		int offsetMinutes = m.group(7) == null ? 0 : (m.group(7).equals("-") ? -1 : 1) * (Integer.parseInt(m.group(8)) * 60 + (m.group(9) == null ? 0 : Integer.parseInt(m.group(9))));
		return Date.from(time.toInstant(ZoneOffset.UTC).minusSeconds(offsetMinutes * 60L));
	}

	/** The origin date, null when the unit has no "since" part. */
	public Date getDateOrigin() {
		return origin;
	}

	/** The date of this unit's value (0 unless a value was given) after the origin. */
	public Date getDate() {
		return origin == null ? null : makeDate(value);
	}

	public TimeUnit getTimeUnit() {
		return timeUnit;
	}

	/** The unit of time, e.g. "hours". */
	public String getTimeUnitString() {
		return timeUnit.getUnitString();
	}

	/** e.g. "hours since 2020-01-01T00:00:00Z". */
	public String getUnitsString() {
		if (origin == null) return getTimeUnitString();
		String pattern = origin.getTime() % 1000 == 0 ? "yyyy-MM-dd'T'HH:mm:ss'Z'" : "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
		return getTimeUnitString() + " since " + DateTimeFormatter.ofPattern(pattern).withZone(ZoneOffset.UTC).format(origin.toInstant());
	}

	/** The date value units after the origin (after 1970-01-01 UTC without origin). */
	public Date makeDate(double value) {
		long start = origin == null ? 0 : origin.getTime();
		return new Date(start + Math.round(timeUnit.getValueInSeconds(value) * 1000));
	}

	/** The number of units from the origin to the date. */
	public double makeValue(Date date) {
		long start = origin == null ? 0 : origin.getTime();
		return (date.getTime() - start) / 1000.0 / timeUnit.getValueInSeconds(1);
	}

	@Override
	public String toString() {
		return getUnitsString();
	}
}
