/*
 * Builds the list of OpenDAP dataset URLs to import and opens each one as a NetcdfDataset,
 * retrying on failure. A configured URL ending in ".xml" is read as a THREDDS catalog: its nested
 * datasets are flattened, and only those with an OPENDAP access are kept, then filtered by
 * wildcard and by a date parsed from the file name. Any other URL is used as the only dataset.
 * Callers step through the URLs with hasNext and next and pass each one to openDataSet.
 * openDataSet sets up HTTP and proxy credentials and tries up to connectionRetryCount + 1 times.
 */
package nl.ixvodex.netcdf;

import java.io.IOException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.LogUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.WildcardPattern;
import nl.ixvodex.util.io.AutoCloseOnFailure;
import nl.ixvodex.util.timeseries.LockableContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.protocol.ResponseProcessCookies;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import thredds.client.catalog.Access;
import thredds.client.catalog.Dataset;
import thredds.client.catalog.ServiceType;
import thredds.client.catalog.builder.CatalogBuilder;

import ucar.httpservices.HTTPSession;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasets;
import ucar.nc2.dods.DODSNetcdfFile;

public final class NetcdfOpenDap
{
    private static final Logger log = LogManager.getLogger();

    /**
     * The defaults mean a single attempt with no wait; getConnectionRetryCount and
     * getConnectionRetryIntervalInMilliseconds fall back to these when a property is absent or
     * negative.
     */
    private static final int DEFAULT_CONNECTION_RETRY_COUNT = 0;
    private static final String CONNECTION_RETRY_INTERVAL_IN_MILLISECONDS_KEY = "connection_retry_interval_in_milliseconds";
    private static final long DEFAULT_CONNECTION_RETRY_INTERVAL_IN_MILLISECONDS = 0;
    private static final String CONNECTION_RETRY_COUNT_KEY = "connection_retry_count";

    /**
     * Zero-length arrays passed to toArray only to give the result type.
     */
    private static final URL[] URLS = new URL[0];
    private static final String[] STRINGS = new String[0];

    /**
     * Fixed once the constructor finishes; nextUrlIndex is the only cursor into it and only moves
     * forward.
     */
    private final URL[] urls;
    private final TimeSeriesContentHandler contentHandler;
    private final String username;
    private final String password;

    /**
     * Read on each openDataSet call, so a setter change applies to datasets opened after it.
     */
    private int connectionRetryCount = DEFAULT_CONNECTION_RETRY_COUNT;
    private long connectionRetryIntervalInMilliseconds = DEFAULT_CONNECTION_RETRY_INTERVAL_IN_MILLISECONDS;

    private int nextUrlIndex = 0;

    /**
     * Delegates with Period.ANY_TIME, which turns off the file-name date filter in
     * getDataSetUrlStrings.
     */
    NetcdfOpenDap(
        URL url, String username, String password,
        WildcardPattern wildcard,
        TimeSeriesContentHandler contentHandler) throws Exception
    {
        this(url, username, password, Period.ANY_TIME,wildcard, contentHandler);
    }

    NetcdfOpenDap(URL url,
        String username,
        String password,
        Period period,
        WildcardPattern wildcard,
        TimeSeriesContentHandler contentHandler) throws Exception
    {
        this.username = username;
        this.password = password;
        this.contentHandler = contentHandler;
        // The date format can only come from a LockableContentHandler; while it stays null,
        // catalog entries are not filtered by period and the first warning below can fire.
        FastDateFormat observationDateTimeFormat = null;
        if (contentHandler instanceof LockableContentHandler) {
            observationDateTimeFormat = ((LockableContentHandler) contentHandler).getObservationDateTimeFormat();
        }
        // the 'global' authenticator is only active while the catalog is read and is reset afterwards
        if (username != null && password != null)
            Authenticator.setDefault(new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(username, password.toCharArray());
                }});
        try {
            // The catalog is read between installing the credential authenticator and resetting
            // it, so the finally block runs whether or not reading fails.
            urls = getDataSetUrls(getDataSetUrlStrings(url,wildcard,period, observationDateTimeFormat));
        } finally {
            // Replacing it with one that returns null leaves other java.net connections with no
            // credentials afterwards, also when reading the catalog failed.
            if (username != null && password != null)
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return null;
                    }});
        }
        // The warnings fire only when the catalog gives more than one dataset, so a single-dataset
        // URL never warns.
        if (urls != null && urls.length > 1) {
            if (observationDateTimeFormat == null) {
                log.warn("It is strongly recommended to configure a fileNameObservationDateTimePattern setting in order to filter the OpenDAP catalog content (%d files) !",urls.length);
            }
            if (period == null || period.fastEquals(Period.ANY_TIME)) {
                log.warn("It is recommended to configure a relative or absolute period for OpenDAP imports, or the complete catalog page for the given URL will be downloaded (%d files) !",urls.length);
            }
        }
    }

    /**
     * Catalog strings that are not valid URLs are dropped by createUrl, so the result can be
     * shorter than the input; an empty input returns Clasz.urls.emptyArray() without allocating a
     * list.
     */
    private static URL[] getDataSetUrls(String[] catalog)
    {
        if (catalog.length < 1) return Clasz.urls.emptyArray();

        final ArrayList<URL> urls = new ArrayList<URL>(catalog.length);
        for (String urlString : catalog) {
            final URL url = createUrl(urlString);
            if (url != null) urls.add(url);
        }
        return urls.toArray(URLS);
    }

    private static String[] getDataSetUrlStrings(URL url, WildcardPattern wildcard, Period period, FastDateFormat observationDateTimeFormat) throws Exception
    {
        if (url == null) throw new IllegalArgumentException("url == null");
        final ArrayList<String> dataSetUrls = new ArrayList<String>();
        final String urlString = url.toString().trim();
        if (urlString.toLowerCase().endsWith(".xml")) {
            log.info("Configured url %s identified as a catalog. Reading dataSet urls from catalog ",
                     urlString);
            dataSetUrls.addAll(
                getDataSetUrlStrings(
                    new CatalogBuilder().buildFromLocation(
                        urlString, null).getDatasets()));
            // Filters apply in order: "catalog.nc" entries, then the wildcard, then the period,
            // and each removal skips the later checks for that entry.
            for (Iterator<String> it = dataSetUrls.iterator(); it.hasNext(); ) {
                String dataSetUrl = it.next();
                // skip catalog files
                if (dataSetUrl.toLowerCase().endsWith("catalog.nc")) {
                    it.remove();
                    continue;
                }
                if (wildcard != null && !wildcard.matches(dataSetUrl)) { //handle wildcard
                    it.remove();
                    continue;
                }
                // ANY_TIME and NEVER are matched by identity, so for either of them, or for a null
                // period, no file name is parsed.
                if (observationDateTimeFormat != null &&
                    period != null &&  !(period==Period.ANY_TIME) && !(period == Period.NEVER)) { // filter on datetime in file name
                    String filename = Paths.get(new URL(dataSetUrl).getPath()).getFileName().toString();
                    if (!period.contains(observationDateTimeFormat.parse(filename))) {
                        log.debug("Skipping file %s, outside of wanted period %s",filename,period);
                        it.remove();
                    }
                }
            }
            // Only a catalog can end up empty here; the result is returned as an empty array, not
            // an error.
            if (dataSetUrls.isEmpty())
                log.warn("Catalog '%s' contains no valid dataSets to import within the request period (%s).",urlString, period);
        } else {
            log.debug("Configured url %s identified as a single dataSet.",
                      urlString);
            // A single dataset skips the wildcard and period filters.
            dataSetUrls.add(urlString);
        }
        return dataSetUrls.toArray(STRINGS);
    }

    /**
     * Returns null instead of throwing, so one malformed catalog entry only skips that entry.
     */
    private static URL createUrl(String url)
    {
        try {
            return new URL(url);
        } catch (MalformedURLException ex) {
            log.warn("Data set url %s is not a valid url. This url will be skipped. Message was: %s",
                     url, ex);
            return null;
        }
    }

    /**
     * Walks datasets depth-first in catalog order, and recurses into nested datasets instead of
     * reading an access from them. Leaf datasets without an OPENDAP access, or whose access has no
     * standard URL, are logged at debug level and skipped. Kept URLs are trimmed.
     */
    private static ArrayList<String> getDataSetUrlStrings(List<Dataset> ds)
    {
        final ArrayList<String> catalog = new ArrayList<String>();
        for (Dataset dataSet : ds) {
            if (dataSet.hasNestedDatasets()) {
                catalog.addAll(getDataSetUrlStrings(dataSet.getDatasetsLogical()));
            } else {
                final Access odAccess = dataSet.getAccess(ServiceType.OPENDAP);
                if (odAccess == null) {
                    final StringBuilder message = new StringBuilder("catalog.xml file ");
                    if (dataSet.getParentCatalog() != null)
                        message.append('\'').append(dataSet.getParentCatalog().getUriString()).append("' ");
                    message.append("contains no OpenDap service for dataSet ").append(dataSet.getName()).append(
                        ". This dataset will be skipped.");
                    log.debug(message);
                } else {
                    final String dataSetUrl = odAccess.getStandardUrlName();
                    if (dataSetUrl == null) {
                        log.debug("Standard url name is null for dataSet '%s'. This dataSet will be skipped.",
                                  dataSet.getName());
                    } else {
                        log.debug("Adding dataSet url from catalog to list with dataSets to parse: %s",
                                  dataSetUrl);
                        catalog.add(dataSetUrl.trim());
                    }
                }
            }
        }
        return catalog;
    }

    /**
     * A count of 0 means openDataSet makes exactly one attempt; negative counts are rejected and
     * the old value is kept.
     */
    void setConnectionRetryCount(int count)
    {
        if (count < 0) throw new IllegalArgumentException("connectionRetryCount < 0");
        connectionRetryCount = count;
    }

    /**
     * Zero is allowed and means retries follow each other without waiting.
     */
    void setConnectionRetryIntervalInMilliseconds(long interval)
    {
        if (interval < 0) throw new IllegalArgumentException("connectionRetryIntervalInMilliseconds < 0");
        connectionRetryIntervalInMilliseconds = interval;
    }

    /**
     * Hands out each URL once in list order; there is no reset, so a new instance is needed to
     * iterate again.
     */
    public URL next()
    {
        if (nextUrlIndex < 0 || nextUrlIndex >= urls.length) throw new NoSuchElementException();
        final URL dataSetUrl = urls[nextUrlIndex];
        nextUrlIndex++;
        return dataSetUrl;
    }

    public boolean hasNext()
    {
        return nextUrlIndex < urls.length;
    }

    /**
     * Locks the content handler's time from the file name, installs HTTP and proxy credentials,
     * and then tries to open the dataset. If every attempt fails it throws an IOException that
     * wraps the last failure.
     */
    NetcdfDataset openDataSet(URL dataSetUrl) throws Exception
    {
        if (dataSetUrl == null) throw new IllegalArgumentException("url is null.");

        final String dataSetUrlString = dataSetUrl.toString();
        log.info("Parsing data from dataSet url: %s", dataSetUrlString);
        if (contentHandler instanceof LockableContentHandler) {
            // Only the last path segment is passed, for example "20200101.nc" for
            // ".../dods/20200101.nc".
            LockableContent.lockTime(Paths.get(dataSetUrl.getPath()).getFileName().toString(),(LockableContentHandler) contentHandler);
        }
        BasicCredentialsProvider credsProvider = null;
        if (username != null && password != null) {
            credsProvider = new BasicCredentialsProvider();
            // AuthScope.ANY sends these credentials to any host or port the session connects to.
            credsProvider.setCredentials(AuthScope.ANY,
                                         new UsernamePasswordCredentials(username,
                                             password));
        }
        // The https proxy properties take precedence; the http ones are read only when all four
        // https properties are unset.
        String proxyUserName = System.getProperty("https.proxyUser", null);
        String proxyPassword = System.getProperty("https.proxyPassword", null);
        String proxyHost = System.getProperty("https.proxyHost", null);
        String proxyPort = System.getProperty("https.proxyPort", null);
        if (proxyUserName == null && proxyPassword == null && proxyHost == null && proxyPort == null) {
            proxyUserName = System.getProperty("http.proxyUser", null);
            proxyPassword = System.getProperty("http.proxyPassword", null);
            proxyHost = System.getProperty("http.proxyHost", null);
            proxyPort = System.getProperty("http.proxyPort", null);
        }
        // Proxy credentials are added only when all four values are present. A port that is not a
        // number makes Integer.parseInt throw here, before the retry loop, so it is not retried.
        if (proxyUserName != null && proxyPassword != null && proxyHost != null && proxyPort != null) {
            if (credsProvider == null) {
                credsProvider = new BasicCredentialsProvider();
            }
            credsProvider.setCredentials(new AuthScope(proxyHost, Integer.parseInt(proxyPort)), new UsernamePasswordCredentials(proxyUserName, proxyPassword));
        }
        // The provider is set on HTTPSession only when there is something to put in it; otherwise
        // the session's current provider is left alone.
        if (credsProvider != null) {
            HTTPSession.setGlobalCredentialsProvider(credsProvider);
        }

        //probeer te verbinden met de server
        Exception exception = null;
        int tryCount = 1;
        // For example connectionRetryCount 2 gives maxTryCount 3: the first attempt plus two
        // retries.
        int maxTryCount = connectionRetryCount + 1;
        try {
            while (tryCount <= maxTryCount) {
                if (log.isDebugEnabled()) {
                    log.debug("Opening NetCdf file (try %d out of %d) from url: %s",
                              tryCount,
                              maxTryCount,
                              dataSetUrlString);
                } else {
                    // With debug logging off, logging from DODSNetcdfFile and
                    // ResponseProcessCookies is turned off for hosts starting with "gpm".
                    if (dataSetUrl.getHost().toLowerCase().startsWith("gpm")) {
                        LogUtils.setLevel(DODSNetcdfFile.class, Level.OFF);
                        LogUtils.setLevel(ResponseProcessCookies.class, Level.OFF);
                    }
                }
                // The opened dataset is handed to an AutoCloseOnFailure guard and returned through
                // markSuccessful; a failed open is recorded and the loop goes on.
                try (AutoCloseOnFailure guard = new AutoCloseOnFailure(NetcdfDatasets.openDataset(dataSetUrlString,
                                                                                                  true,new NetcdfInterruptedMonitor()))) {
                    log.debug("File opened for NetCdf import from url: %s",dataSetUrlString);
                    return (NetcdfDataset) guard.markSuccessful();
                } catch (Exception ex) {
                    // The interrupt state is checked before the failure is stored as the one to
                    // report.
                    ThreadUtils.checkInterrupted();
                    exception = ex;
                    log.debug("Failed to open NetCdf file from url: %s. Message was: %s",
                              dataSetUrlString,
                              ex);
                } finally {
                    // DODSNetcdfFile is set back to ERROR after every attempt;
                    // ResponseProcessCookies keeps whatever level it was given above.
                    if (!log.isDebugEnabled()) {
                        LogUtils.setLevel(DODSNetcdfFile.class, Level.ERROR);
                    }
                }
                // controleren of er opnieuw geprobeerd moet worden
                tryCount++;
                // The wait happens only between attempts, never after the last one, so 3 attempts
                // wait twice.
                if (tryCount <= maxTryCount) {
                    log.debug("Waiting %d milliseconds before trying again.",
                              connectionRetryIntervalInMilliseconds);
                    ThreadUtils.sleep(connectionRetryIntervalInMilliseconds);
                }
            }
        } catch (Exception ex) {
            // Covers failures raised outside an attempt, such as from the wait between tries;
            // tryCount - 1 is the number of attempts already started.
            ThreadUtils.checkInterrupted();
            throw new IOException(String.format(
                "Problems while opening NetCdf file after %d tries from url: %s. Message was: %s",
                tryCount - 1, dataSetUrlString, ex.getMessage()), ex);
        }
        // Reached after every attempt failed; exception holds the last failure, and tryCount - 1
        // equals maxTryCount.
        if (exception != null) {
            throw new IOException(String.format(
                "Problems while openingNetCdf file after %d tries from url: %s. Message was: %s",
                tryCount - 1, dataSetUrlString, exception.getMessage()), exception);
        }
        throw new IOException(String.format(
            "Problems while opening NetCdf file after %d tries from url: %s.",
            tryCount - 1, dataSetUrlString));
    }


    /**
     * A missing or negative property gives the default of 0; larger values are capped, so 30
     * becomes 20 while 5 stays 5.
     */
    static int getConnectionRetryCount(Properties properties)
    {
        if (properties == null) return DEFAULT_CONNECTION_RETRY_COUNT;
        final int value = properties.getInt(CONNECTION_RETRY_COUNT_KEY, -1);
        if (value < 0) return DEFAULT_CONNECTION_RETRY_COUNT;
        return Math.min(20, value);
    }

    /**
     * Read as an int and not capped, so for example 1500 gives a 1.5 second wait between tries.
     */
    static long getConnectionRetryIntervalInMilliseconds(Properties properties)
    {
        if (properties == null) return DEFAULT_CONNECTION_RETRY_INTERVAL_IN_MILLISECONDS;
        final int value = properties.getInt(CONNECTION_RETRY_INTERVAL_IN_MILLISECONDS_KEY, -1);
        if (value < 0) return DEFAULT_CONNECTION_RETRY_INTERVAL_IN_MILLISECONDS;
        return value;
    }

}
