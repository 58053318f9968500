/*
 * Downloads a gridded NetCDF file from a remote matroos.pl script and feeds it to a
 * NetcdfGridDatasetTimeSeriesParser. The consumer setters store headers, period, time zero,
 * properties and an optional grid start point, and all of them except the start point must be set
 * before parse. parse checks period, time zero, map and extent, and throws IllegalStateException
 * if any is missing. It then builds the query from those fields and streams the response to a
 * temporary file using basic authentication. Finally it parses that file into the content handler
 * and deletes the file.
 */
package nl.ixvodex.netcdf;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Base64;
import java.util.Locale;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.GridCornerType;
import nl.ixvodex.util.GridStartPointConsumer;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZeroConsumer;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.http.AutoCloseableHttpURLConnection;
import nl.ixvodex.util.http.HttpUtils;
import nl.ixvodex.util.io.MonitorOutputStream;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The ServerParser can be configured via the following properties:
 * <ul>
 * <li>map, mandatory</li>
 * <li>extent, mandatory</li>
 * <li>add_current_time, optional, default=false</li>
 * <li>last_analysis, optional, default=false</li>
 * </ul>
 * example:
 *
 * <pre>
 * &lt;properties&gt;
 * &lt;string key="map" value="knmi_harmonie"/&gt;
 * &lt;string key="extent" value="coordsys=WGS84@xmin=4.500000@xmax=21.000000@ymin=51.000000@ymax=63.000000"/&gt;
 * &lt;bool key="add_current_time" value="true"/&gt;
 * &lt;bool key="last_analysis" value="true"/&gt;
 * &lt;/properties&gt;
 * </pre>
 */
public final class MatroosNetcdfMapTimeSeriesServerParser implements ServerParser<TimeSeriesContentHandler>,
    TimeSeriesHeadersConsumer, PeriodConsumer, PropertiesConsumer, TimeZeroConsumer, GridStartPointConsumer {

  private static final Logger log = LogManager.getLogger();
  private static final String MAP_KEY = "map";
  private static final String EXTENT_KEY = "extent";
  private static final String ADD_CURRENT_TIME_PROPERTY_KEY = "add_current_time";
  private static final String LAST_ANALYSIS_PROPERTY_KEY = "last_analysis";

  /**
   * Passed to the grid parser only when non-null; otherwise that parser is left as constructed.
   */
  private GridCornerType overrulingGridStartPoint = null;
  private FastDateFormat gmtDateFormat = null;
  private TimeSeriesHeader[] headers = null;
  private Period period = null;
  /**
   * Long.MIN_VALUE marks time zero as unset, and parse rejects it.
   */
  private long timeZero = Long.MIN_VALUE;

  private boolean addCurrentTime = false;
  private boolean lastAnalysis = false;

  private String matroosMap = null;
  private String extent = null;

  public MatroosNetcdfMapTimeSeriesServerParser() {
  }

  @Override
  public void setTimeSeriesHeaders(TimeSeriesHeader[] timeSeriesHeaders) {
    // Rejecting null here lets parse iterate the headers later without a check.
    if (timeSeriesHeaders == null) throw new IllegalArgumentException("timeSeriesHeaders == null");
    this.headers = ObjectUtils.unsafe(timeSeriesHeaders);
  }

  @Override
  public void setPeriod(Period period) {
    this.period = period;
  }

  @Override
  public void setProperties(Properties properties) {
    if (properties == null) throw new IllegalArgumentException("properties == null");
    // A missing map or extent stays null and is reported by parse rather than here; the two flags
    // default to false.
    matroosMap = properties.getString(MAP_KEY, null);
    extent = properties.getString(EXTENT_KEY, null);
    addCurrentTime = properties.getBool(ADD_CURRENT_TIME_PROPERTY_KEY, false);
    lastAnalysis = properties.getBool(LAST_ANALYSIS_PROPERTY_KEY, false);
  }

  @Override
  public void setTimeZero(long timeZero) {
    this.timeZero = timeZero;
  }

  @Override
  public void setGridStartPoint(GridCornerType gridCornerType) {
    if (gridCornerType == null) throw new IllegalArgumentException("gridCornerType == null");
    this.overrulingGridStartPoint = gridCornerType;
  }

  @Override
  public void parse(URL url, String username, String password, TimeSeriesContentHandler contentHandler) throws Exception {
    // Preconditions are checked in this order, so a missing period is reported before a missing
    // time zero or missing properties.
    if (period == null || period == Period.ANY_TIME)
      throw new IllegalStateException("period is not set, or period == Period.ANY_TIME");
    if (timeZero == Long.MIN_VALUE) throw new IllegalStateException("timeZero is not set");
    if (matroosMap == null || extent == null)
      throw new IllegalStateException("Properties 'map' and/or 'extent' are not set. " +
          "Please configure these properties in your TimeSeriesImportRun.xml. An example:" + getPropertiesExample());

    // Formats instants as yyyyMMddHHmm in GMT, matching the timezone=gmt parameter sent with them.
    gmtDateFormat = FastDateFormat.getInstance("yyyyMMddHHmm", TimeZoneUtils.GMT, Locale.US, gmtDateFormat);
    String datePars = "&from=" + gmtDateFormat.format(period.getStartTime()) + "&to=" + gmtDateFormat.format(period.getEndTime()) + "&timezone=gmt";
    // now= carries time zero only when add_current_time is true, and last_anal=1 is added only
    // when last_analysis is true.
    String currentTime = addCurrentTime ? "&now=" + gmtDateFormat.format(timeZero) : "";
    String lastAnalysis = this.lastAnalysis ? "&last_anal=1" : "";
    StringBuilder parameterBuilder = new StringBuilder(0);

    // Joins parameter ids with commas and no trailing comma: ids a, b, a give a,b,a, with
    // duplicates kept. No headers give an empty field value.
    for (int i = 0; i < headers.length; i++) {
      parameterBuilder.append(headers[i].getParameterId());
      if (i < headers.length - 1) {
        parameterBuilder.append(',');
      }
    }
    // The extent property is inserted verbatim after an ampersand.
    String urlString = url.toExternalForm() + "/matroos/scripts/matroos.pl?source=" + matroosMap + "&field=" + parameterBuilder + "&" + extent + datePars + currentTime + lastAnalysis + "&format=nc";
    // Every @ in the whole URL becomes &, so an extent such as coordsys=WGS84@xmin=4.5 turns into
    // separate coordsys and xmin query parameters.
    urlString = TextUtils.replaceAll(urlString, "@", "&");
    // Only spaces are escaped; any other characters in map, parameter ids or extent go into the
    // URL unchanged.
    urlString = TextUtils.replaceAll(urlString, " ", "%20");
    URL requestUrl = new URL(urlString);
    if (log.isDebugEnabled()) log.debug(requestUrl.toExternalForm());
    File tempFile = File.createTempFile("MatroosTemp", ".nc");

    // Once the temp file exists, the finally block removes it whether the download or the parse
    // succeeds or throws.
    try {
      try (AutoCloseableHttpURLConnection connection = HttpUtils.openConnection(requestUrl)) {
        // Waits up to 10 s to connect and up to 10 minutes on each read.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10 * 60000);
        // Must run before getInputStream, since the request method and headers cannot be changed
        // once the connection is made.
        login(connection, username, password);
        try (InputStream inputStream = connection.getInputStream();
             MonitorOutputStream outputStream = FileUtils.newOutputStream(tempFile)) {
          log.info("Starting Matroos Map download: {}", urlString);
          inputStream.transferTo(outputStream);
          log.info("Matroos Map download completed");
        }
      }
      // A new grid parser is created for each call, so the start point override applies only to
      // this download.
      NetcdfGridDatasetTimeSeriesParser gridDatasetTimeSeriesParser = new NetcdfGridDatasetTimeSeriesParser();
      if (overrulingGridStartPoint != null) gridDatasetTimeSeriesParser.setGridStartPoint(overrulingGridStartPoint);
      gridDatasetTimeSeriesParser.parse(tempFile, contentHandler);

    } finally {
      // If deletion fails and the file still exists, the problem is logged and the file is queued
      // for removal at JVM exit instead of failing the parse.
      if (!tempFile.delete() && tempFile.exists()) {
        log.warn("Can not delete temp file " + tempFile);
        tempFile.deleteOnExit();
      }
    }
  }

  /**
   * Sets GET and a Basic Authorization header holding user:password in base64; through string
   * concatenation, null credentials become the literal text null.
   */
  private static void login(final HttpURLConnection httpConnection,
                            final String username,
                            final String password) throws ProtocolException {
    httpConnection.setRequestMethod("GET");
    httpConnection.setDoInput(true);
    byte[] inputBytes = (username + ":" + password).getBytes();
    String encoded = Base64.getEncoder().encodeToString(inputBytes);
    httpConnection.setRequestProperty("Authorization", "Basic " + encoded);
  }

  /**
   * Sample configuration appended to the missing-properties error message.
   */
  private static String getPropertiesExample() {
    return """
        
        <properties>
              <string key="map" value="knmi_hirlam_maps"/>
              <string key="extent" value="coordsys = WGS84@xmin=-12.000000@xmax=13.000000@ymin=47"/>
        </properties>
        """;

  }
}
