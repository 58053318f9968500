/*
 * Parses an observation time out of a URL with the handler's date format and, when that succeeds,
 * locks the handler to that time.
 */
package nl.ixvodex.netcdf;

import java.io.IOException;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.timeseries.LockableContentHandler;

public final class LockableContent {

  private LockableContent() {
  }

  public static void lockTime(String url, LockableContentHandler lockableContentHandler) throws IOException {

    // The lock is cleared first, so with no format, or when parsing fails, the handler stays
    // unlocked.
    lockableContentHandler.setTimeLocked(false);
    FastDateFormat observationDateTimeFormat = lockableContentHandler.getObservationDateTimeFormat();
    if (observationDateTimeFormat == null) return;
    try {
      lockableContentHandler.setTime(observationDateTimeFormat.parseToMillis(url));
      lockableContentHandler.setTimeLocked(true);
    } catch (Exception e) {
      throw new IOException(String.format("Can not parse observation time from url %s\nExpected pattern %s",
          url, observationDateTimeFormat.toPattern()));
    }
  }
}
