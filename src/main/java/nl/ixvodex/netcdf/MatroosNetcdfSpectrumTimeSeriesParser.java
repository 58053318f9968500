/*
 * Fetches wave spectrum data as NetCDF from a remote matroos.pl-style script, or reads a local
 * file, and passes either one to a NetcdfTimeSeriesParser set to NETCDF-CF_SPECTRUM. The setters
 * store headers, period and properties. The server parse turns these into a request URL via
 * generateUrl, downloads the response to a temporary file using basic authentication, and then
 * runs the file parse on it. The file parse hands the same stored headers, period and properties
 * to the delegate, so both paths share one configuration.
 */
package nl.ixvodex.netcdf;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.http.AutoCloseableHttpURLConnection;
import nl.ixvodex.util.http.HttpUtils;
import nl.ixvodex.util.io.FileParser;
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
 * <li>database, optional</li>
 * <li>server path, optional</li>
 * </ul>
 * example:
 *
 * <pre>
 * &lt;properties&gt;
 * &lt;string key="map" value="knmi_ecmwf_waves"/&gt;
 * &lt;/properties&gt;
 * </pre>
 */
public final class MatroosNetcdfSpectrumTimeSeriesParser implements FileParser<TimeSeriesContentHandler>,
    ServerParser<TimeSeriesContentHandler>,
    TimeSeriesHeadersConsumer,
    PeriodConsumer,
    PropertiesConsumer {

  private static final Logger log = LogManager.getLogger();

  private static final String MATROOS_MAP_KEY = "map";
  private static final String MATROOS_DATABASE_KEY = "database";
  private static final String MATROOS_SERVER_PATH_KEY = "server_path";

  /**
   * Starts as ANY_TIME, which generateUrl rejects, so setPeriod must be called before a server
   * parse.
   */
  private Period wantedPeriod = Period.ANY_TIME;
  private TimeSeriesHeader[] headers = null;

  /**
   * Stays Properties.NONE until set, and is forwarded unchanged to the delegate parser in the file
   * parse.
   */
  private Properties properties = Properties.NONE;
  private String matroosMap = null;
  private String matroosDatabase = null;
  private String matroosServerPath = null;

  public MatroosNetcdfSpectrumTimeSeriesParser() {
  }

  @Override
  public void setTimeSeriesHeaders(TimeSeriesHeader[] headers) {
    this.headers = headers;
  }

  @Override
  public void setPeriod(Period period) {
    this.wantedPeriod = period;
  }

  @Override
  public void setProperties(Properties properties) {
    if (properties == null) throw new IllegalArgumentException("properties is null.");
    // Each absent key leaves its field null; only a null map is rejected later, by generateUrl,
    // while a null database or server path falls back to defaults.
    matroosMap = properties.getString(MATROOS_MAP_KEY, null);
    matroosDatabase = properties.getString(MATROOS_DATABASE_KEY, null);
    matroosServerPath = properties.getString(MATROOS_SERVER_PATH_KEY, null);
    this.properties = properties;
  }

  @Override
  public void parse(File file, TimeSeriesContentHandler timeSeriesHandler) throws Exception {
    // A fresh delegate is created for each call and receives the configuration stored by the
    // setters, not any values derived by generateUrl.
    NetcdfTimeSeriesParser netcdfTimeSeriesParser = new NetcdfTimeSeriesParser("NETCDF-CF_SPECTRUM");
    netcdfTimeSeriesParser.setTimeSeriesHeaders(headers);
    netcdfTimeSeriesParser.setPeriod(wantedPeriod);
    netcdfTimeSeriesParser.setProperties(properties);
    netcdfTimeSeriesParser.parse(file, timeSeriesHandler);
  }

  /**
   * @param url  the url
   * @param user name user
   * @param pass password
   * @throws Exception any
   */
  @Override
  public void parse(URL url, String user, String pass, TimeSeriesContentHandler timeSeriesHandler) throws Exception {

    // Builds the request from the fields stored by the setters; the base url supplies scheme, host
    // and any path prefix.
    URL requestUrl = generateUrl(url, wantedPeriod, headers, matroosMap, matroosDatabase, matroosServerPath);
    parseSingleDataSet(requestUrl, user, pass, timeSeriesHandler);
  }

  /**
   * Reassigned on each generateUrl call, with the previous value passed back into
   * FastDateFormat.getInstance.
   */
  private FastDateFormat gmtDateFormat = null;

  /**
   * Depends only on its arguments apart from the cached formatter, so a URL can be built without
   * calling the setters.
   */
  public URL generateUrl(URL url, Period period, TimeSeriesHeader[] headers, String map, String database, String serverPath) throws Exception {

    // Period, headers and map are checked in that order; the first two throw
    // IllegalStateException, and a missing map throws IllegalArgumentException.
    if (period == null || period == Period.ANY_TIME) {
      throw new IllegalStateException("period is not set, or period == Period.ANY_TIME");
    }

    if (headers == null || headers.length < 1) {
      throw new IllegalStateException("headers not set, or no headers wanted");
    }

    if (map == null) {
      throw new IllegalArgumentException("Property 'map' not set. Please configure this property in the " +
          "timeSeriesImportRun config file. For example: " + getPropertiesExample());
    }

    gmtDateFormat = FastDateFormat.getInstance("yyyyMMddHHmm", TimeZoneUtils.GMT, Locale.US, gmtDateFormat);
    // Start and end are sent as yyyyMMddHHmm in GMT, together with timezone=gmt.
    String datePars = "&from=" + gmtDateFormat.format(period.getStartTime()) + "&to=" + gmtDateFormat.format(period.getEndTime()) + "&timezone=gmt";

    // Insertion order is kept, so ids p, q, p give p,q in both lists.
    Set<String> parWanted = new LinkedHashSet<>(); //use LinkedHasSet to filter double parameters.
    for (int i = 0; i < headers.length; i++) {
      parWanted.add(headers[i].getParameterId());
    }
    StringBuilder parameterBuilder = new StringBuilder("&field=");
    StringBuilder fieldOutputBuilder = new StringBuilder("&fieldoutput=");
    // Each id gets a trailing comma here, and the domain names appended next close both lists
    // without one.
    for (String par : parWanted) {
      parameterBuilder.append(par).append(',');
      fieldOutputBuilder.append(par).append(',');
    }
    // Only the first header decides between 1D and 2D. With two domain parameters and id p, the
    // query holds field=p,sea_surface_wave_spectral_direction,sea_surface_wave_spectral_frequency
    // and fieldoutput=p,dir,freq; with one, only the frequency entries are added.
    int domainParCount = headers[0].getDomainParameterCount();
    if (domainParCount == 2) {
      parameterBuilder.append("sea_surface_wave_spectral_direction,sea_surface_wave_spectral_frequency");
      fieldOutputBuilder.append("dir,freq");
    } else if (domainParCount == 1) {
      parameterBuilder.append("sea_surface_wave_spectral_frequency");
      fieldOutputBuilder.append("freq");
    } else {
      throw new IllegalArgumentException("headers contain " + domainParCount + " domain parameters instead of 1 or 2 for 1D or 2D spectra data respectively.");
    }

    String fieldPars = parameterBuilder.toString() + fieldOutputBuilder;

    // The bounding box of all stations starts from inverted infinities, so the first point sets
    // every bound.
    double minLatitude = Double.POSITIVE_INFINITY;
    double maxLatitude = Double.NEGATIVE_INFINITY;
    double minLongitude = Double.POSITIVE_INFINITY;
    double maxLongitude = Double.NEGATIVE_INFINITY;

    for (int i = 0; i < headers.length; i++) {
      Geometry geometry = headers[i].getGeometry();
      // Uses the first coordinate of each geometry, converted from its own datum to latitude and
      // longitude with z set to 0.
      EditableGeoPoint eGeoPoint = geometry.getGeoDatum().createEditablePoint();
      eGeoPoint.setXYZ(geometry.getX(0), geometry.getY(0), 0.0);

      double latitude = eGeoPoint.getLatitude();
      double longitude = eGeoPoint.getLongitude();

      if (latitude < minLatitude) minLatitude = latitude;
      if (latitude > maxLatitude) maxLatitude = latitude;
      if (longitude < minLongitude) minLongitude = longitude;
      if (longitude > maxLongitude) maxLongitude = longitude;
    }

    // Longitudes fill x and latitudes fill y: points at longitudes 3 and 5 and latitudes 52 and 54
    // give xmin=3.0&xmax=5.0&ymin=52.0&ymax=54.0.
    String extent = "&coordsys=WGS84&xmin=" + minLongitude + "&xmax=" + maxLongitude + "&ymin=" + minLatitude + "&ymax=" + maxLatitude;
    // database is sent only when configured.
    String db = database != null ? "&database=" + database : "";
    String source = "source=" + map;
    // A configured server path is appended directly to the base url, so it needs its own leading
    // slash; otherwise the default matroos.pl script path is used.
    String server = serverPath != null ? serverPath : "/matroos/scripts/matroos.pl";
    String urlPars = source + db + fieldPars + datePars + extent + "&format=nc";

    String urlString = url.toExternalForm() + server + "?" + urlPars;

    // Only spaces are escaped; unlike the map parser, no @ substitution is done.
    urlString = TextUtils.replaceAll(urlString, " ", "%20");

    return new URL(urlString);
  }

  private void parseSingleDataSet(URL requestUrl, String user, String pass, TimeSeriesContentHandler timeSeriesHandler) throws Exception {

    if (log.isDebugEnabled()) log.debug(requestUrl.toExternalForm());

    // The response is saved here and then read back by the file parse.
    File tmpFile = File.createTempFile("MatroosTemp", ".nc");
    try {

      try (AutoCloseableHttpURLConnection connection = HttpUtils.openConnection(requestUrl)) {
        // Waits up to 10 s to connect and up to 10 minutes on each read.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10 * 60000);
        // Credentials must be set before getInputStream opens the connection.
        login(connection, user, pass);
        try (InputStream inputStream = connection.getInputStream();
             MonitorOutputStream outputStream = FileUtils.newOutputStream(tmpFile)) {
          log.info("Starting Matroos spectrum download: {}", requestUrl);
          inputStream.transferTo(outputStream);
          log.info("Matroos spectrum download completed.");
        }
      }
      // Reuses the file parse, so the headers, period and properties from the setters also apply
      // to the downloaded data.
      parse(tmpFile, timeSeriesHandler);

    } finally {
      // A failed delete is logged and deferred to JVM exit rather than thrown, so it cannot
      // replace the parse result or its exception.
      if (!tmpFile.delete() && tmpFile.exists()) {
        log.warn("Cannot delete temporary file " + tmpFile);
        tmpFile.deleteOnExit();
      }
    }
  }

  /**
   * Same Basic authentication setup as the map parser: GET, input enabled and base64 of
   * user:password.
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
   * Sample shown in the missing-map error message.
   */
  private static String getPropertiesExample() {
    return """
        
        <properties>
            <string key="map" value="knmi_ecmwf_waves"/>
        </properties>
        """;

  }
}
