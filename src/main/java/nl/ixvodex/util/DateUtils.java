package nl.ixvodex.util;

import java.time.LocalDate;
import java.time.ZoneOffset;

public final class DateUtils {

	/**
	 * 1000-01-01 00:00 UTC in ms (proleptic Gregorian calendar).
	 */
	public static final long YEAR1000 = LocalDate.of(1000, 1, 1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
}
