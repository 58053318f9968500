/*
 * Turns a configured period and a set of grid time-series headers into subset download requests,
 * fetches each result as a NetCDF file and feeds it to the content handler through
 * NetcdfGridTimeSeriesParser. The setters must run before parse: setProperties supplies the
 * service, product, ticket endpoint, data type and import flags, setPeriod the time range and
 * setTimeSeriesHeaders the locations and layers. parse splits the period into request windows,
 * builds one URL per window and header group, gets a service ticket for each URL through the inner
 * CasLogin and downloads with RestClient. One static lock serializes downloads across all
 * instances, and the temporary file is parsed only after that lock is released.
 */
package nl.ixvodex.netcdf;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import nl.ixvodex.util.AutoLock;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TimeSpan;
import nl.ixvodex.util.TimeUnit;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.http.AutoCloseableHttpURLConnection;
import nl.ixvodex.util.http.HttpUtils;
import nl.ixvodex.util.io.BackupServerUrlConsumer;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;
import nl.ixvodex.util.timeseries.TimeStep;
import nl.ixvodex.util.timeseries.TimeStepUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class CmemsNetcdfMapTimeSeriesServerParser implements ServerParser<TimeSeriesContentHandler>,
        TimeSeriesHeadersConsumer, PeriodConsumer, PropertiesConsumer, BackupServerUrlConsumer {

    private static final Logger log = LogManager.getLogger();

    /**
     * Static, so it is shared by every instance of this parser; only the transfer of a response
     * body into the temporary file runs under it.
     */
    private static final AutoLock DOWNLOAD_LOCK = new AutoLock("download");

    /**
     * parse compares these case-insensitively with the DATA_TYPE property; any other value leaves
     * the window list empty, so no request is made.
     */
    static final String DATA_TYPE_HOURLY = "HOURLY";
    static final String DATA_TYPE_DAILY = "DAILY";
    static final String DATA_TYPE_MONTHLY = "MONTHLY";

    /**
     * The literal '%20' between date and time lets the formatted value go straight into a URL
     * query, for example a time of 03:00 becomes "...%2003:00:00".
     */
    private FastDateFormat gmtDateFormat = FastDateFormat.getInstance("yyyy-MM-dd'%20'HH:mm:ss", TimeZoneUtils.GMT, Locale.US, null);
    /**
     * parse and the period-list helpers read this without a null check, so setPeriod has to be
     * called before parse.
     */
    private Period period = null;
    /**
     * When true, one request covers every valid header, with depth bounds from the shallowest to
     * the deepest layer; otherwise one request is made per location and layer group.
     */
    private boolean importAllLayersAtOnce = false;
    /**
     * When true, the whole period becomes a single request window instead of hourly, daily or
     * monthly windows.
     */
    private boolean importTimePeriodAtOnce = false;

    /**
     * Property key for the endpoint that hands out ticket-granting tickets; stays null when the
     * property is absent.
     */
    static final String TICKET_URL = "TICKET_URL";
    public static final String DATA_TYPE = "DATA_TYPE";
    private String service = null;
    private String product = null;
    private TimeSeriesHeader[] headers = null;
    private String ticketUrl = null;
    private String dataType = DATA_TYPE_HOURLY;

    /**
     * 600000 ms is ten minutes, used as both connect and read timeout on every connection this
     * class opens.
     */
    private int connectionTimeOut = 600000;

    @Override
    public void setTimeSeriesHeaders(TimeSeriesHeader[] headers) {
        if (headers==null)
            throw new IllegalArgumentException("timeSeriesHeaders == null");
        // parse sorts this field's array in place by absolute height when all layers are imported
        // at once, so its order can change after a parse.
        this.headers = ObjectUtils.unsafe(headers);
    }

    @Override
    public void setPeriod(Period period) {
        this.period=period;
    }

    @Override
    public void setProperties(Properties properties) {
        if (properties == null)
            throw new IllegalArgumentException("properties == null");
        this.ticketUrl = properties.getString(TICKET_URL, null);
        this.dataType = properties.getString(DATA_TYPE, DATA_TYPE_HOURLY);

        // Both values are appended unencoded to every request URL by getUrl.
        this.product = properties.getString("product");
        this.service = properties.getString("service");

        this.importAllLayersAtOnce = properties.getBool("importAllLayersAtOnce", false);
        this.importTimePeriodAtOnce = properties.getBool("importTimePeriodAtOnce", false);
    }

    /**
     * Splits the period into calendar-month windows in GMT and formats each bound for the URL.
     */
    private List<Box<String, String>> getMonthlyPeriodList() {
        gmtDateFormat = FastDateFormat.getInstance("yyyy-MM-dd'%20'HH:mm:ss", TimeZoneUtils.GMT, Locale.US, gmtDateFormat);
        final long fromTime = period.getStartTime();
        final long toTime = period.getEndTime();

        TimeUnit timeUnit = TimeUnit.MONTH;
        TimeSpan timeSpan = TimeSpan.MONTH;
        final TimeStep timeStep = TimeStepUtils.createEquidistant(timeSpan, TimeZoneUtils.GMT, timeUnit.getLocaleName());


        // previousTime of an instant already on a month boundary returns the month before, so the
        // check restores the original value; a start in mid-month is moved back to the first of
        // that month.
        long fromTimeRounded = timeStep.previousTime(fromTime);
        if (fromTime == timeStep.nextTime(fromTimeRounded))
            fromTimeRounded = fromTime;
        // The end is pushed forward to the next month boundary unless it already lies on one, so
        // the last window always covers a full month.
        long toTimeRounded = timeStep.nextTime(toTime);
        if (toTime == timeStep.previousTime(toTimeRounded))
            toTimeRounded = toTime;

        String startTimeStr = "";
        String endTimeStr = "";


        final List<Box<String, String>> result = new ArrayList<>();
        // For a period from mid-month to mid-month two months later, the rounded range spans three
        // whole months and yields three windows, each ending where the next begins.
        for (long time = fromTimeRounded; time < toTimeRounded; time = timeStep.nextTime(time)) {
            final long next = Math.min(timeStep.nextTime(time), toTimeRounded);
            startTimeStr = gmtDateFormat.format(time);
            endTimeStr = gmtDateFormat.format(next);
            result.add(new Box<>(startTimeStr, endTimeStr));
        }

        return result;
    }

    /**
     * Splits the period into 24-hour windows counted from the exact start time, then pins each
     * bound to noon of its day.
     */
    private List<Box<String, String>> getDailyPeriodList() {
        gmtDateFormat = FastDateFormat.getInstance("yyyy-MM-dd'%20'HH:mm:ss", TimeZoneUtils.GMT, Locale.US, gmtDateFormat);
        final long fromTime = period.getStartTime();
        final long toTime = period.getEndTime();

        final int intervalInMinutes = 1440;
        final long intervalInMillis = intervalInMinutes * 60L * 1000L;

        final List<Box<String, String>> result = new ArrayList<>();
        String startTimeStr = "";
        String endTimeStr = "";

        // A period of two and a half days gives three windows; the last one ends at the period
        // end, which then also gets its time of day replaced.
        for (long time = fromTime; time < toTime; time += intervalInMillis) {
            final long next = Math.min(time + intervalInMillis, toTime);

            // daily requests replace the time of day with noon
            startTimeStr = gmtDateFormat.format(time);
            // The last 8 characters are the "HH:mm:ss" part, so cutting them and appending
            // "12:00:00" keeps the date and "%20" separator but sets the time to noon.
            startTimeStr = startTimeStr.substring(0, startTimeStr.length() - 8);
            startTimeStr = startTimeStr + "12:00:00";

            endTimeStr = gmtDateFormat.format(next);
            endTimeStr = endTimeStr.substring(0, endTimeStr.length() - 8);
            endTimeStr = endTimeStr + "12:00:00";

            result.add(new Box<>(startTimeStr, endTimeStr));
        }

        return result;
    }

    /**
     * Splits the period into one-hour windows from the exact start time, keeping the full time of
     * day in both bounds.
     */
    private List<Box<String, String>> getHourlyPeriodList() {
        gmtDateFormat = FastDateFormat.getInstance("yyyy-MM-dd'%20'HH:mm:ss", TimeZoneUtils.GMT, Locale.US, gmtDateFormat);
        final long fromTime = period.getStartTime();
        final long toTime = period.getEndTime();

        final int intervalInMinutes = 60;
        final long intervalInMillis = intervalInMinutes * 60 * 1000L;

        final List<Box<String, String>> result = new ArrayList<>();
        String startTimeStr = "";
        String endTimeStr = "";

        // A period of 2.5 hours gives three windows, the last only 30 minutes long because next is
        // capped at the period end; an empty or reversed period gives none.
        for (long time = fromTime; time < toTime; time += intervalInMillis) {
            final long next = Math.min(time + intervalInMillis, toTime);

            startTimeStr = gmtDateFormat.format(time);
            endTimeStr = gmtDateFormat.format(next);

            result.add(new Box<>(startTimeStr, endTimeStr));
        }

        return result;
    }

    /**
     * Builds the request windows, then for each window builds the request URLs, obtains a service
     * ticket per URL, downloads the response to a temporary file and parses it only when the
     * response is NetCDF; failed or non-NetCDF responses are logged and skipped.
     */
    @Override
    public void parse(URL url, String username, String password, TimeSeriesContentHandler contentHandler) throws Exception {
        List<Box<String, String>> periodList = new ArrayList<>();
        // For daily data fetched in one request, both period bounds get their time of day replaced
        // by noon, as the daily windows do.
        if (importTimePeriodAtOnce && DATA_TYPE_DAILY.equalsIgnoreCase(this.dataType)) {
            final String startTimeStr = gmtDateFormat.format(this.period.getStartTime());
            final String firstTimeStampStr = startTimeStr.substring(0, startTimeStr.length() - 8) + "12:00:00";
            final String endTimeStr = gmtDateFormat.format(this.period.getEndTime());
            final String lastTimeStampStr = endTimeStr.substring(0, endTimeStr.length() - 8) + "12:00:00";
            periodList.add(new Box<String, String>(firstTimeStampStr, lastTimeStampStr));
        }else if (importTimePeriodAtOnce) {
            periodList.add(new Box<String, String>(gmtDateFormat.format(this.period.getStartTime()), gmtDateFormat.format(this.period.getEndTime())));
        } else if (this.dataType == null || DATA_TYPE_HOURLY.equalsIgnoreCase(this.dataType)) {
            periodList = getHourlyPeriodList();
        } else if (DATA_TYPE_DAILY.equalsIgnoreCase(this.dataType)) {
            periodList = getDailyPeriodList();
        } else if (DATA_TYPE_MONTHLY.equalsIgnoreCase(this.dataType)) {
            periodList = getMonthlyPeriodList();
        }

        String variable = "";
        // Headers without geometry or with a NaN height are dropped; the rest are grouped by
        // location id concatenated with height, so headers for the same location and layer share
        // one request.
        Map<String, List<TimeSeriesHeader>> headersPerId = Arrays.stream(this.headers)
                .peek(h -> {if (log.isDebugEnabled() && h.getGeometry()== null || (Double.isNaN(h.getHeight()))) log.debug("Cannot import CMEMS data for location %s. Grid geometry and z-layer should be configured.", h.getLocationId());})
                .filter(h -> h.getGeometry() != null && !(Double.isNaN(h.getHeight())))
                .collect(Collectors.groupingBy(h -> (h.getLocationId() + h.getHeight()),
                        HashMap::new,
                        Collectors.toCollection(ArrayList::new)));

        // This loop variable hides the period field inside the loop; it holds the formatted start
        // and end of one window.
        for (Box<String, String> period : periodList) {
            String timeRange = "&t_lo=" + period.getObject0() + "&t_hi=" + period.getObject1();

            List<String> urls = new ArrayList<>();
            if (this.importAllLayersAtOnce){
                // After sorting by absolute height, the first header is the shallowest and the
                // last the deepest. This gives z_lo and z_hi for one request covering all layers.
                // The bounding box is taken from the first header only. Headers dropped above are
                // left out here too.
                Arrays.sort(this.headers, Comparator.comparingDouble(h -> Math.abs(h.getHeight())));
                // The same filter as for headersPerId is applied again because the sort runs over
                // the unfiltered field array.
                final TimeSeriesHeader[] layers = Arrays.stream(this.headers).filter(h -> h.getGeometry() != null && !(Double.isNaN(h.getHeight()))).toArray(TimeSeriesHeader[]::new);
                // Parameter ids are de-duplicated and joined so that getUrl's leading "&variable="
                // turns them into one repeated variable parameter per id.
                variable = Arrays.stream(layers)
                        .map(TimeSeriesHeader::getParameterId)
                        .distinct()
                        .collect(Collectors.joining("&variable="));
                // With no valid header there is nothing to request, so this window adds no URL.
                if (layers.length > 0) {
                    String matchingUrl = getUrl(timeRange, url, variable, layers[0], layers[layers.length - 1]);
                    urls.add(matchingUrl);
                }
            } else {
                // Each group becomes one URL whose bounding box and depth come from its first
                // header alone, passed as both top and bottom layer.
                headersPerId.values().forEach(s -> {
                    String variable1 = s.stream().map(TimeSeriesHeader::getParameterId)
                            .collect(Collectors.joining("&variable="));
                    String matchingUrl = getUrl(timeRange, url, variable1, s.get(0), s.get(0));
                    urls.add(matchingUrl);
                });
            }

            for (String urlString : urls) {
                log.debug("Processing url: %s", urlString);
                // A fresh default cookie store per URL keeps cookies from one request out of the
                // next.
                CookieHandler.setDefault(new CookieManager());
                CasLogin casLogin = new CasLogin(username, password, ticketUrl);
                RestClient restClient = new RestClient();

                // The ticket is requested for this exact URL, so a new ticket-granting ticket and
                // service ticket are fetched for every request.
                String appTicket = casLogin.getServiceTicket(urlString);
                boolean keepGoing = false;
                // Each request gets its own temporary file, removed in the outer finally whether
                // or not the download or parse succeeded.
                File file = File.createTempFile("CmemsTemp", ".nc");
                try {
                    HttpURLConnection connection = restClient.get(urlString + "&ticket=" + appTicket);
                    // The method, timeouts and Basic credentials must be set before
                    // getResponseCode below, which sends the request.
                    login(connection, username, password, connectionTimeOut);
                    // Only one 302 is followed by hand; the ticket is appended again because the
                    // Location header is used as is, and the new connection gets no Basic
                    // credentials since login is not called on it.
                    if (connection.getResponseCode()==302) {
                        final String redirectUrl = connection.getHeaderField("Location") + "&ticket=" + appTicket;
                        log.debug("Redirecting to : %s", redirectUrl);
                        connection.disconnect();
                        connection = restClient.get(redirectUrl);
                    }
                    try {
                        try (AutoLock lock = DOWNLOAD_LOCK.lock()) {
                            connection.setConnectTimeout(connectionTimeOut);
                            connection.setReadTimeout(connectionTimeOut);
                            // For status 400 and above an empty stream is written instead of
                            // reading the body, and the content-type check then decides whether
                            // the response is used.
                            try (final InputStream in = connection.getResponseCode() >= 400 ? InputStream.nullInputStream() : connection.getInputStream();
                                 final OutputStream out = FileUtils.newOutputStream(file)) {
                                String contentType = connection.getContentType();
                                // Anything other than a NetCDF content type is treated as a failed
                                // request: the body or error stream is logged and keepGoing stays
                                // false, so the file is not parsed.
                                if (!contentType.equals("application/x-netcdf")) {
                                    log.warn("The response isn't a netcdf file, but of type %s. There is probably an error with the request. This URL will be skipped. Please check the following URL in a browser for possible errors or enable debug mode for extensive logging: %s", contentType, urlString);
                                    final String errorResponse = getErrorResponse(in, connection);
                                    log.debug(errorResponse);
                                    // Only the line starting at "Invalid date range: " up to the
                                    // next newline is logged as a warning; a message without a
                                    // trailing newline is only seen at debug level.
                                    if ((errorResponse != null) && errorResponse.contains("Invalid date range:")) {
                                        final int startIndex = errorResponse.indexOf("Invalid date range: ");
                                        if (startIndex != -1) {
                                            final int endIndex = errorResponse.indexOf('\n', startIndex);
                                            if (endIndex != -1 && endIndex > startIndex) {
                                                log.warn(errorResponse.substring(startIndex, endIndex));
                                            }
                                        }
                                    }
                                } else {
                                    log.info("Starting download: %s", urlString);
                                    // Copies the whole body into the temporary file and marks it
                                    // for parsing.
                                    in.transferTo(out);
                                    keepGoing = true;
                                }
                            }
                        }
                    } finally {
                        connection.disconnect();
                    }
                } finally {
                    // Parsing happens here, outside the download lock, and only after a NetCDF
                    // body was saved; deletion runs even when parsing throws.
                    try {
                        if (keepGoing) {
                            parseFile(file, contentHandler);
                        }
                    } finally {
                        FileUtils.deleteIfExists(file);
                    }
                }
            }
        }
    }

    /**
     * Builds the subset query from the base URL, the service and product, the bounding box and
     * depth range of the given headers, the variable list and the time range.
     */
    private String getUrl(String timeRange, URL url, String variable, TimeSeriesHeader h, TimeSeriesHeader lastHeader) {
            String urlStrForReq = url.toExternalForm();
            urlStrForReq = urlStrForReq + "&service=" + this.service + "&product=" + this.product;
        // The box uses the north-west X and south-east X for x_lo and x_hi, the south-east Y and
        // north-west Y for y_lo and y_hi. Depths are absolute heights with 0.01 added to the upper
        // bound, so a single layer at height -5 gives z_lo 5.0 and z_hi 5.01 rather than an empty
        // range.
        return urlStrForReq + "&x_lo=" + h.getGeometry().getNorthWest().getX() +
                    "&xlo_text=" + h.getGeometry().getNorthWest().getX() +
                    "&x_hi=" + h.getGeometry().getSouthEast().getX() +
                    "&xhi_text=" + h.getGeometry().getSouthEast().getX() +
                    "&y_lo=" + h.getGeometry().getSouthEast().getY() +
                    "&ylo_text=" + h.getGeometry().getSouthEast().getY() +
                    "&y_hi=" + h.getGeometry().getNorthWest().getY() +
                    "&yhi_text=" + h.getGeometry().getNorthWest().getY() +
                    "&z_lo_0=" + Math.abs(h.getHeight()) + "&z_lo=" + Math.abs(h.getHeight()) +
                    "&z_hi_0=" + (Math.abs(h.getHeight()) + 0.01) + "&z_hi=" + (Math.abs(lastHeader.getHeight()) + 0.01) +
                "&variable=" + variable +
                    "&mode=console" +
                     timeRange;
    }

    /**
     * Returns the text read from the given stream when that yields a value, otherwise the
     * connection's error stream text, or null when there is no error stream.
     */
    private static String getErrorResponse(InputStream in, HttpURLConnection connection) throws IOException {
        String readText = IOUtils.readText(in, "error.log");
        if (readText != null) {
            return readText;
        }
        try (final InputStream errorStream = connection.getErrorStream()) {
            if (errorStream == null) {
                return null;
            }
            return IOUtils.readText(errorStream, "error.log");
        }
    }

    /**
     * A new NetcdfGridTimeSeriesParser is created for every downloaded file.
     */
    private static void parseFile(File netcdfFile, TimeSeriesContentHandler contentHandler) throws Exception {
        final NetcdfGridTimeSeriesParser parser = new NetcdfGridTimeSeriesParser();
        parser.parse(netcdfFile, contentHandler);
    }

    /**
     * Prepares the connection as a GET with the shared timeout and a Basic Authorization header
     * built from the user name and password; it does not send the request.
     */
    private static void login(HttpURLConnection urlConnection, String username, String password, int connectionTimeOut) throws ProtocolException {
        urlConnection.setRequestMethod("GET");
        urlConnection.setDoInput(true);
        urlConnection.setConnectTimeout(connectionTimeOut);
        urlConnection.setReadTimeout(connectionTimeOut);

        // The credentials are encoded with the platform default charset before Base64.
        byte[] authEncBytes = (username + ":" + password).getBytes();
        String authString = "Basic " + Base64.getEncoder().encodeToString(authEncBytes);
            urlConnection.setRequestProperty("Authorization", authString);
    }

    @Override
    public void setBackupServerUrls(URL[] value) {
        // unused at this time
    }

    /**
     * Applies to connections opened after this call, including ticket requests.
     */
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeOut = connectionTimeout;
    }

    /**
     * Performs the two-step ticket exchange: a POST of the credentials to the ticket URL gives the
     * location of a ticket-granting ticket, and a POST of the service URL to that location returns
     * the service ticket as the response body.
     */
    public final class CasLogin {
        private final String username;
        private final String password;
        private final String casUrl;
        private final RestClient restClient;

        private CasLogin(String username, String password, String ticketUrl) {
            this.username = username;
            this.password = password;
            this.casUrl = ticketUrl;
            restClient = new RestClient();
        }

        /**
         * Every call fetches a new ticket-granting ticket before asking for the service ticket.
         */
        private String getServiceTicket(String serviceUrl) throws IOException {
            final String tgt = getTicketGrantingTicket(username, password);
            log.debug("Getting service ticket from %s", tgt);
            return getServiceGrantingTicket(tgt, serviceUrl);
        }

        /**
         * POSTs the form field "service" with the UTF-8 URL-encoded service URL to the
         * ticket-granting ticket location and returns the whole response body, with line breaks
         * dropped, as the ticket.
         */
        private String getServiceGrantingTicket(String tgt, String serviceUrl) throws IOException {
            final String setCookieProperty = "Set-Cookie";
            final CookieManager cookieManager = new CookieManager();

            // The service URL is encoded because it contains its own query with '&' and '='
            // characters.
            final String postContent = "service=" + URLEncoder.encode(serviceUrl, StandardCharsets.UTF_8);
            AutoCloseableHttpURLConnection connection = restClient.post(tgt, postContent, connectionTimeOut);
            try {
                Map<String, List<String>> headerFields = connection.getHeaderFields();
                List<String> list = headerFields.get(setCookieProperty);
                if (list != null) {
                    for (String cookieValue : list) {
                        cookieManager.getCookieStore().add(null, HttpCookie.parse(cookieValue).get(0));
                    }
                }

                // On a 301 or 302 the same form is posted once more to the Location header, and
                // the body of that second response is read instead.
                if ((connection.getResponseCode() == 302) || (connection.getResponseCode() == 301)) {
                    final List<String> redirectCookieList = headerFields.get(setCookieProperty);
                    if (redirectCookieList != null) {
                        for (String cookieValue : redirectCookieList) {
                            cookieManager.getCookieStore().add(null, HttpCookie.parse(cookieValue).get(0));
                        }
                    }

                    final String redirectedItem = connection.getHeaderField("Location");
                    log.debug("Redirecting from : %s  to location %s", tgt, redirectedItem);

                    connection.close();
                    connection = restClient.post(redirectedItem, postContent, connectionTimeOut);

                    final List<String> secondCookieList = headerFields.get(setCookieProperty);
                    if (secondCookieList != null) {
                        for (String cookieValue : secondCookieList) {
                            cookieManager.getCookieStore().add(null, HttpCookie.parse(cookieValue).get(0));
                        }
                    }
                    final String newerRedirectedItem = connection.getHeaderField("Location");
                    log.debug("Redirecting from : %s to location %s", tgt, newerRedirectedItem);
                }
                // readLine strips newlines, so a multi-line body is joined into one string.
                StringBuilder stringBuilder = new StringBuilder(1024);
                try (BufferedReader responseBuffer = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), StandardCharsets.UTF_8))) {

                    String line;
                    while ((line = responseBuffer.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                }
                return stringBuilder.toString();
            } finally {
                connection.close();
            }
        }

        /**
         * POSTs the form-encoded user name and password to the ticket URL and returns the Location
         * header of the response, which holds the ticket-granting ticket location.
         */
        private String getTicketGrantingTicket(String username, String password) throws IOException {
            Map<String, Object> postData = new LinkedHashMap<>();
            postData.put("username", username);
            postData.put("password", password);

            final CookieManager cookieManager = new CookieManager();

            final String setCookieProperty = "Set-Cookie";
            try (AutoCloseableHttpURLConnection connection = restClient.post(casUrl, postData, connectionTimeOut)) {
                final List<String> list = connection.getHeaderFields().get(setCookieProperty);
                if (list != null) {
                    for (String cookieValue : list) {
                        cookieManager.getCookieStore().add(null, HttpCookie.parse(cookieValue).get(0));
                    }
                }

                final int responseCode = connection.getResponseCode();
                // Any redirect or error status is reported as wrong credentials, so the caller
                // gets an IllegalStateException rather than a null location.
                if (responseCode >= 300) {
                    throw new IllegalStateException("bad username or password");
                }

                return connection.getHeaderField("Location");
            }
        }
    }

    /**
     * Thin helper that opens connections through HttpUtils and, for POST, writes a form-encoded
     * body inside the configuration callback.
     */
    public static final class RestClient {

        public URL createUrl(String spec) throws MalformedURLException {
            return new URL(spec);
        }

        public AutoCloseableHttpURLConnection get(String url) throws IOException {
            return HttpUtils.openConnection(createUrl(url));
        }

        /**
         * Encodes the map as a UTF-8 form body and sends it as a POST with the given timeouts.
         */
        public AutoCloseableHttpURLConnection post(String url, Map<String, Object> postData, int connectionTimeOut) throws IOException {
            final URL urlObj = createUrl(url);
            final byte[] postDataBytes = convertParamMapToBytes(postData);
            return HttpUtils.openConnection(urlObj, urlConnection -> {
                HttpURLConnection conn = (HttpURLConnection) urlConnection;
                conn.setRequestMethod("POST");
                conn.setRequestProperty(
                        "Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setReadTimeout(connectionTimeOut);
                conn.setConnectTimeout(connectionTimeOut);
                conn.setDoOutput(true);
                // The body is written while the connection is being configured, so the request is
                // already sent when the connection is returned.
                conn.getOutputStream().write(postDataBytes);
            });
        }

        /**
         * Sends an already encoded form string as a POST; its bytes use the platform default
         * charset.
         */
        public AutoCloseableHttpURLConnection post(String url, String serviceUrl, int connectionTimeOut) throws IOException {
            final URL urlObj = createUrl(url);
            final byte[] postDataBytes = serviceUrl.getBytes();
            return HttpUtils.openConnection(urlObj, urlConnection -> {
                HttpURLConnection conn = (HttpURLConnection) urlConnection;
                conn.setRequestMethod("POST");
                conn.setRequestProperty(
                        "Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setReadTimeout(connectionTimeOut);
                conn.setConnectTimeout(connectionTimeOut);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);
            });
        }

        /**
         * Joins entries as key=value pairs separated by '&', encoding keys and values as UTF-8 and
         * turning null values into the text "null"; an empty map gives an empty body.
         */
        private static byte[] convertParamMapToBytes(Map<String, Object> postData) {
            StringBuilder postDataStringBuilder = new StringBuilder(100);
            for (Map.Entry<String, Object> param : postData.entrySet()) {
                if (postDataStringBuilder.length() != 0) postDataStringBuilder.append('&');
                postDataStringBuilder.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8));
                postDataStringBuilder.append('=');
                postDataStringBuilder.append(URLEncoder.encode(String.valueOf(param.getValue()), StandardCharsets.UTF_8));
            }
            return postDataStringBuilder.toString().getBytes(StandardCharsets.UTF_8);
        }
    }
}
