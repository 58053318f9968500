/*
 * Downloads a NetCDF time series file over HTTP and hands it to a wrapped NetcdfTimeSeriesParser.
 * The query URL is built from the server URL, the configured properties and the time zero, so
 * setTimeZero must be called before parse. The download goes to a temporary file, with the
 * connection using Basic Authentication. The file is then parsed and, unless keep_downloaded_file
 * is true, deleted afterwards.
 */
package nl.ixvodex.netcdf;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Base64;
import java.util.Locale;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZeroConsumer;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.http.AutoCloseableHttpURLConnection;
import nl.ixvodex.util.http.HttpUtils;
import nl.ixvodex.util.io.BackupServerUrlConsumer;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Time series parser for Netcdf time series files retrieved through HTTP from the matroos servers.
 */
public class MatroosNetcdfTimeSeriesParser implements ServerParser<TimeSeriesContentHandler>, PropertiesConsumer,
		TimeZeroConsumer, BackupServerUrlConsumer {
	private static final Logger log = LogManager.getLogger();

	private static final String DATABASE_KEY = "database";
	private static final String SOURCE_KEY = "source";
	private static final String ADD_CURRENT_TIME_KEY = "add_current_time";
	private static final String TIMEZONE_KEY = "timezone";
	private static final String HINDCAST_KEY = "hindcast";
	private static final String KEEP_DOWNLOADED_FILE_KEY = "keep_downloaded_file";

	/**
	 * Placeholders {0} to {4} are filled in order with database, source, analysis time, timezone
	 * and hindcast.
	 */
	private static final String QUERY =
			"/direct/get_netcdf.php?database={0}&source={1}&analysis={2}&timezone={3}&hindcast={4}";

    private final NetcdfTimeSeriesParser parser;

    private int connectionTimeoutMillis = 10000; // 10s
    private Properties properties = Properties.NONE;
	/**
	 * Long.MIN_VALUE marks an unset time zero, and parse refuses to run while it is still set.
	 */
	private long timeZero = Long.MIN_VALUE;
	private FastDateFormat dateFormat = null;

    MatroosNetcdfTimeSeriesParser(NetcdfTimeSeriesParser parser) {
        Arguments.require.notNull(parser);
        this.parser = parser;
    }

	@Override
    public void setProperties(Properties properties) {
        Arguments.require.notNull(properties);
        this.properties = properties;
    }

	@Override
	public void setTimeZero(long timeZero) {
		this.timeZero = timeZero;
	}

    /**
     * Only raises the timeout: a value at or below the current one, starting from 10 seconds, is
     * ignored.
     */
    public void setConnectionTimeout(int connectionTimeoutMillis) {
        if (connectionTimeoutMillis > this.connectionTimeoutMillis)
            this.connectionTimeoutMillis = connectionTimeoutMillis;
    }

	/**
	 * @implNote Backup server urls are ignored.
	 */
	@Override
	public void setBackupServerUrls(URL[] backupServerUrls) {
	}

	@Override
	public void parse(URL url, String userName, String password, TimeSeriesContentHandler handler) throws Exception {
        if (parser == null)
            throw new IllegalStateException(
				    "Parser is not set. Use setParser(NetcdfTimeSeriesParser parse)");

        if (timeZero == Long.MIN_VALUE)
            throw new IllegalStateException(
					"timeZero is not set. Use setTimeZero(long timeZero)");

		checkProperties(properties);

		// Database and source have no default and are checked in generateUrl; timezone and
		// hindcast default to empty strings.
		URL downloadUrl = generateUrl(url, properties.getString(DATABASE_KEY, null), properties.getString(SOURCE_KEY, null),
				properties.getBool(ADD_CURRENT_TIME_KEY, false), properties.getString(TIMEZONE_KEY, ""), properties.getString(HINDCAST_KEY, ""));

		// The temporary file is created before the try, so the finally block can always refer to
		// it.
		File file = File.createTempFile("Matroos", ".nc");
		try {
			if (log.isDebugEnabled()) log.debug("Connecting to " + downloadUrl.toExternalForm());
			try (AutoCloseableHttpURLConnection connection = HttpUtils.openConnection(downloadUrl)) {
				connection.setConnectTimeout(connectionTimeoutMillis);
				connection.setReadTimeout(600000);  // Set timeout to 10 minutes
				login(connection, userName, password);

				log.debug("Downloading nc file {}", file);
				try (InputStream inputStream = connection.getInputStream()) {
					try (var stream = FileUtils.newOutputStream(file)) {
						inputStream.transferTo(stream);
						log.debug("Download completed");
					}
				}
			}
			catch (Exception e) {
				// Connection and download failures are logged and rethrown, so nothing is parsed
				// from a temporary file that holds no or only part of the download.
				log.error(e);
				throw e;
			}

			// Parsing runs only after both streams are closed, so the file holds the complete
			// download.
			parser.parse(file, handler);
		}
		finally {
			// Deletion runs also when the download or parsing throws. If delete fails only because
			// the file is already gone, nothing is logged.
			if (!properties.getBool(KEEP_DOWNLOADED_FILE_KEY, false))
				if (!file.delete())
					if (file.exists()) {
						log.warn("Cannot delete temporary file " + file);
						file.deleteOnExit();
					}
		}
	}

	/**
	 * Joins user name and password with a colon and Base64-encodes them. getBytes uses the
	 * platform default charset.
	 */
	private static void login(HttpURLConnection connection, String userName, String password) throws ProtocolException {
		// Basic Authentication
		connection.setRequestMethod("GET");
		connection.setDoInput(true);
		byte[] bytes = (userName + ":" + password).getBytes();
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(bytes));
	}

	/**
	 * Throws IllegalStateException naming the missing property, with an example configuration
	 * line, before any URL text is built.
	 */
	private URL generateUrl(URL url, String database, String source, boolean addCurrentTime, String timezone, String hindCast) throws Exception {
		if (database == null)
			throw new IllegalStateException("Database is not set. Configure for example <string key=\"" + DATABASE_KEY + "\" value=\"maps2d\"/> in the <properties> section");
		if (source == null)
			throw new IllegalStateException("Source is not set. Configure for example <string key=\"" + SOURCE_KEY + "\" value=\"nhi30_maps_ecmwf_det\"/> in the <properties> section");

		String externalForm = url.toExternalForm();
		// Makes sure the server URL ends with a slash before the query path is appended.
		if (!TextUtils.endWith(externalForm, '/'))
			externalForm += '/';

		dateFormat = FastDateFormat.getInstance("yyyyMMddHHmm", TimeZoneUtils.GMT, Locale.US, dateFormat);
		// With add_current_time set, the analysis parameter is the time zero formatted in GMT as
		// twelve digits, year through minute. Otherwise it is left empty.
		String analysis = addCurrentTime ? dateFormat.format(timeZero) : "";

		externalForm += TextUtils.format(QUERY, new Object[]{database, source, analysis, timezone, hindCast});
		externalForm = TextUtils.replaceAll(externalForm, " ", "%20"); // Spaces in database and/or source names wil be escaped
		return new URL(externalForm);
	}

	/**
	 * Unknown keys are only logged as errors and do not stop parsing.
	 */
	private static void checkProperties(Properties properties) {
		int size = properties.size();
		for (int i = 0; i < size; i++) {
			String key = properties.getKey(i);
			if (!key.equals(DATABASE_KEY) && !key.equals(SOURCE_KEY) && !key.equals(ADD_CURRENT_TIME_KEY) && !key.equals(TIMEZONE_KEY) && !key.equals(HINDCAST_KEY) && !key.equals(KEEP_DOWNLOADED_FILE_KEY))
				log.error("Unknown key '" + key + "' has been configured in <properties>");
		}
    }
}
