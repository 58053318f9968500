/*
 * Holds a shared GMT time zone; the private constructor prevents instances.
 */
package nl.ixvodex.util;

import java.util.TimeZone;

public final class TimeZoneUtils {

	public static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	private TimeZoneUtils() {
	}
}
