package nl.ixvodex.util;

import java.time.LocalDate;
import java.time.ZoneOffset;

public final class DateUtils {

	/**
	 * 1000-01-01 00:00 UTC in ms (proleptic Gregorian calendar).
	 */
	public static final long YEAR1000 = LocalDate.of(1000, 1, 1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();

	private DateUtils() {
	}

	/**
	 * The largest time not after time that is offset plus a whole number of steps; e.g. a step of
	 * one hour with offset 0 floors to the whole hour UTC.
	 */
	public static long floorTime(long time, long offset, long step) {
		return Math.floorDiv(time - offset, step) * step + offset;
	}

	/**
	 * The time rounded to the nearest whole second, halves up.
	 */
	public static long roundTimeToWholeSeconds(long time) {
		return Math.floorDiv(time + 500, 1000) * 1000;
	}
}
