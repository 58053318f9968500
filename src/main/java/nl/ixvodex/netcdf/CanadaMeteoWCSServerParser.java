/*
 * Downloads NetCDF coverages from a WCS server, one request per configured time series header and
 * per time step of the period, and feeds each file to a NetcdfTimeSeriesParser writing into the
 * given content handler. Before parse, the period, headers, properties and time zero must be set
 * through their consumer setters, as parse reads all of them. For each header a base URL is built
 * once from the properties and the header's bounds, and a TIME value is then appended for each
 * import time. Each response goes to its own temporary file, which is parsed and deleted before
 * the next request.
 */
package nl.ixvodex.netcdf;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TimeZeroConsumer;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.http.AutoCloseableHttpURLConnection;
import nl.ixvodex.util.http.HttpUtils;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.LockableContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parser for downloading NetCDF files from the Canada meteo WCS service.
 */
public final class CanadaMeteoWCSServerParser
    implements ServerParser<TimeSeriesContentHandler>, PeriodConsumer,
    TimeSeriesHeadersConsumer, PropertiesConsumer, TimeZeroConsumer {
  private static final Logger log = LogManager.getLogger();

  /**
   * Must be set before parse: parse reads its length, and the import times use the time step of
   * its first element.
   */
  private TimeSeriesHeader[] timeSeriesHeaders;
  private Period period;
  private long timeZero;
  /**
   * Shared per instance. Always GMT, since the quoted 'Z' marks the formatted times as UTC.
   */
  private final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss'Z'",
      TimeZoneUtils.GMT, Locale.US, null);

  /**
   * Each of these four stays null when the property is absent, and a null value leaves its key out
   * of the request URL entirely.
   */
  private String subsettingCrs;
  private String rangeSubset;
  private String outputCrs;
  private String interpolation;
  private boolean useSubset;
  /**
   * Hours subtracted from time zero to form DIM_REFERENCE_TIME; the default 0 leaves that key out.
   */
  private int delayInHours;

  @Override
  public void setPeriod(Period period) {
    this.period = period;
  }

  @Override
  public void setTimeZero(final long timeZero) {
    this.timeZero = timeZero;
  }

  @Override
  public void setProperties(final Properties properties) {
    this.subsettingCrs = properties.getString("subsettingCrs", null);
    this.interpolation = properties.getString("interpolation", null);
    this.outputCrs = properties.getString("outputCrs", null);
    this.rangeSubset = properties.getString("rangeSubset", null);
    this.useSubset = properties.getBool("useSubset", true);
    this.delayInHours = properties.getInt("delayInHours", 0);
  }

  @Override
  public void setTimeSeriesHeaders(TimeSeriesHeader[] timeSeriesHeaders) {
    this.timeSeriesHeaders = ObjectUtils.unsafe(timeSeriesHeaders);
  }

  @Override
  public void parse(final URL url, final String login, final String password,
      final TimeSeriesContentHandler timeSeriesContentHandler) throws Exception {
    // With no headers nothing is requested; returning here also keeps getImportTimes from reading
    // a first element that does not exist.
    if (timeSeriesHeaders.length == 0) {
      log.warn("No time series configured for CanadaMeteoWCS import.");
      return;
    }
    // Computed once and shared by all headers, even though only the first header's time step sets
    // the spacing.
    List<Long> importTimes = getImportTimes();

    for (TimeSeriesHeader timeSeriesHeader : timeSeriesHeaders) {
      // Every pair is appended as "&KEY=value" and no '?' is added, so the configured URL is used
      // exactly as given as the prefix.
      final StringBuilder startUrl = new StringBuilder(url.toString());
      appendKeyValuePairToUrl(startUrl, "SUBSETTINGCRS", subsettingCrs);

      if (useSubset) {
        // x runs from the north-west to the south-east X and y from the south-east to the
        // north-west Y, so each range is low to high; north-west (-80.4, 50.6) and south-east
        // (-70.2, 40.1) give x(-80,-70) and y(40,51).
        startUrl.append("&SUBSET=x(")
            .append(Math.round(timeSeriesHeader.getGeometry().getNorthWest().getX()))
            .append(",")
            .append(Math.round(timeSeriesHeader.getGeometry().getSouthEast().getX()))
            .append(")")
            .append("&SUBSET=y(")
            .append(Math.round(timeSeriesHeader.getGeometry().getSouthEast().getY()))
            .append(",")
            .append(Math.round(timeSeriesHeader.getGeometry().getNorthWest().getY()))
            .append(")");
      }

      if (delayInHours != 0) {
        // The long literal keeps the multiplication from overflowing int; with time zero at 12:00
        // UTC and a delay of 6 hours, the reference time is formatted as 06:00:00Z of that day.
        long refTime = timeZero - delayInHours * 3600000L;
        appendKeyValuePairToUrl(startUrl, "DIM_REFERENCE_TIME", dateFormat.format(refTime));
      }

      appendKeyValuePairToUrl(startUrl, "INTERPOLATION", interpolation);
      appendKeyValuePairToUrl(startUrl, "OUTPUTCRS", outputCrs);
      appendKeyValuePairToUrl(startUrl, "RANGESUBSET", rangeSubset);
      appendKeyValuePairToUrl(startUrl, "COVERAGEID", timeSeriesHeader.getParameterId());
      appendKeyValuePairToUrl(startUrl, "FORMAT", "image/netcdf");
      // TIME is left open and last, so each import time only has to be concatenated onto the same
      // prefix.
      startUrl.append("&TIME=");

      for (long importTime : importTimes) {
        // Concatenation builds a new string, leaving startUrl unchanged for the next import time.
        final String urlString = startUrl + dateFormat.format(importTime);

        // The handler's time is set before the request, so it is updated even when the download
        // later fails.
        timeSeriesContentHandler.setTime(importTime);
        URL newUrl = new URL(urlString);
        if (log.isDebugEnabled()) {
          log.debug(newUrl.toExternalForm());
        }

        File file = File.createTempFile("CanadaMeteoWCS", ".nc");
        boolean downloaded;
        try {
          // Starts true; each non-200 branch below sets it to false, so only a 200 response leads
          // to parsing.
          downloaded = true;
          try (AutoCloseableHttpURLConnection connection = HttpUtils.openConnection(newUrl)) {
            connection.setConnectTimeout(10000); // 10 sec.
            connection.setReadTimeout(600000); // 10 min.
            // Credentials are attached only when the login is non-empty and the password is
            // non-null; an empty password still counts.
            if (hasCredentials(login, password)) {
              login(connection, login, password);
            }
            // The first getResponseCode call sends the request, so the timeouts and authenticator
            // must be set before it.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
              // Read the file
              try (InputStream input = connection.getInputStream();
                  OutputStream output = FileUtils.newOutputStream(file)) {
                log.debug("Starting CanadaMeteoWCS download: {}", urlString);
                input.transferTo(output);
                log.debug("CanadaMeteoWCS download completed");
              }
            } else if (connection.getResponseCode() >= 400) {
              try (BufferedReader in = new BufferedReader(
                  new InputStreamReader(connection.getErrorStream()))) {
                String s = in.lines().limit(5).collect(Collectors.joining("\n"));
                log.warn("Failed to import CanadaMeteoWCS file from {}. Reason: {}", urlString, s);
                downloaded = false;
              }
            } else {
              log.warn("Failed to access data at {}. Reason: {}", urlString,
                  connection.getResponseMessage());
              downloaded = false;
            }
          }
          // Try to handle the response.
          handleResponse(timeSeriesContentHandler, timeSeriesHeader, importTime, file, downloaded);
        } finally {
          Files.delete(file.toPath());
          // delete file in case of exceptions and avoiding reusing temp file names accumulation
          // the file still exists for some reason.
          if (file.exists()) {
            final String message = String.format("Can not delete temp file: %s", file.getPath());
            log.warn(message);
            // If the file is still present, the JVM is asked to remove it on exit instead.
            file.deleteOnExit();
          }
        }
      }
    }
  }

  /**
   * A null value skips the pair entirely; a non-null value is appended exactly as given, with no
   * encoding.
   */
  private void appendKeyValuePairToUrl(StringBuilder startUrl, String key, String value) {
    if (null != value) {
      startUrl.append("&").append(key).append("=").append(value);
    }
  }

  private boolean hasCredentials(final String userName, final String password) {
    return userName != null && !userName.isEmpty() && password != null;
  }

  /**
   * Sets GET with input enabled and installs an authenticator on this connection alone, which
   * answers any challenge with the given user name and password.
   */
  private static void login(final HttpURLConnection connection, final String username,
      final String password) throws ProtocolException {
    connection.setRequestMethod("GET");
    connection.setDoInput(true);
    connection.setAuthenticator(new Authenticator() {
      @Override
      protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(username, password.toCharArray());
      }
    });
  }

  private static void handleResponse(TimeSeriesContentHandler timeSeriesContentHandler,
      TimeSeriesHeader timeSeriesHeader,
      long importTime,
      final File response,
      boolean downloaded) throws Exception {
    // Only a successful, non-empty download is parsed; otherwise this time step simply yields no
    // data.
    if (downloaded && response.length() != 0) {
      String parserType = "NETCDF-CF_GRID";
      NetcdfTimeSeriesParser netcdfTimeSeriesParser = new NetcdfTimeSeriesParser(parserType);
      // The parser's time zero is the import time of this request, not the time zero given to this
      // class.
      netcdfTimeSeriesParser.setTimeZero(importTime);
      timeSeriesContentHandler.setTimeSeriesHeader(timeSeriesHeader);
      // The wrapper is locked to this header before parsing starts, and the same header is also
      // set on the underlying handler.
      LockableContentHandler locked = new LockableContentHandler(timeSeriesContentHandler);
      locked.setLockedHeader(timeSeriesHeader);
      locked.setHeaderLocked(true);
      netcdfTimeSeriesParser.parse(response, locked);
    }
  }

  /**
   * Steps from the period start up to and including its end; start 00:00, end 06:00 and a 3-hour
   * step give 00:00, 03:00 and 06:00, and a start after the end gives an empty list.
   */
  private List<Long> getImportTimes() {
    List<Long> times = new ArrayList<>();

    long currentTime = period.getStartTime();
    long stepTime = timeSeriesHeaders[0].getTimeStep().getStepMillis();
    while (currentTime <= period.getEndTime()) {
      times.add(currentTime);
      currentTime += stepTime;
    }
    return times;
  }
}
