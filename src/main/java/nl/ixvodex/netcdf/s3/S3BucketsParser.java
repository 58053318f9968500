/*
 * Turns one configured S3 URL into an ordered list of cdms3 dataset URIs when the object is
 * constructed, then hands them out one at a time through hasNext and next. A URL ending in .nc is
 * taken as a single dataset. A URL containing the DATE_TIME tag is expanded into one concrete URL
 * per calendar step of the view period. Any other URL is treated as a single prefix, which is
 * listed. Listed keys are filtered by the wildcard pattern and, when the content handler supplies
 * an observation date format, by the date parsed from each file name. openDataSet opens each URI
 * with netCDF-Java and retries failed attempts according to the retry count and interval.
 */
package nl.ixvodex.netcdf.s3;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import nl.ixvodex.netcdf.NetcdfInterruptedMonitor;
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.LogUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.WildcardPattern;
import nl.ixvodex.util.io.AutoCloseOnFailure;
import nl.ixvodex.util.timeseries.LockableContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.S3Object;

import ucar.nc2.NetcdfFiles;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasets;
import ucar.nc2.dods.DODSNetcdfFile;
import ucar.unidata.io.s3.CdmS3Client;
import ucar.unidata.io.s3.S3RandomAccessFile;

/**
 * Resolves supplied urls with CdmS3UrlInfo and determines download urls with CdmS3UrlInfo. These will be supplied by {@link #next()}
 */
public final class S3BucketsParser {

    // To ensure that amazon-sdk is present make sure that this depends on at least one of their classes
    static final Class<?> DEPENDENCIES = S3Client.class;

    private static final Logger log = LogManager.getLogger();

    /**
     * Property key read by getConnectionRetryCount; the value returned there is meant to be passed
     * to setConnectionRetryCount.
     */
    private static final String CONNECTION_RETRY_COUNT_KEY = "connection_retry_count";

    private static final String CONNECTION_RETRY_INTERVAL_IN_MILLISECONDS_KEY = "connection_retry_interval_in_milliseconds";

    /**
     * A retry count of zero means exactly one attempt, and an interval of zero means no wait
     * between attempts.
     */
    private static final int DEFAULT_CONNECTION_RETRY_COUNT = 0;
    private static final long DEFAULT_CONNECTION_RETRY_INTERVAL_IN_MILLISECONDS = 0L;

    /**
     * Per-instance retry settings, changed only through the validating setters and read by
     * openDataSet.
     */
    private int connectionRetryCount = DEFAULT_CONNECTION_RETRY_COUNT;
    private long connectionRetryIntervalInMilliseconds = DEFAULT_CONNECTION_RETRY_INTERVAL_IN_MILLISECONDS;

    /**
     * If this key appears anywhere in the server URL, the constructor takes the template path
     * instead of listing the URL directly.
     */
    private static final String DATE_TIME_KEY = "DATE_TIME";

    /**
     * Fixed once the constructor finishes; next walks it in order, using nextUrlIndex as the
     * cursor.
     */
    private final String[] cdmS3Uris;

    // Registers the S3 random access file provider with netCDF-Java
    static {
        // Runs once when the class loads, so the S3 provider is already registered before
        // openDataSet passes any cdms3 URI to NetcdfDatasets.
        ExceptionUtils.uncheck( () -> NetcdfFiles.registerRandomAccessFileProvider( S3RandomAccessFile.Provider.class ) );
    }

    /**
     * Passed to List.toArray only for its type; toArray then allocates a String array of the
     * list's own size.
     */
    private static final String[] STRINGS = new String[0];
    private int nextUrlIndex = 0;

    public S3BucketsParser(URL serverUrl, Period relativeViewPeriod, WildcardPattern dataSetWildcardPattern, TimeSeriesContentHandler tsContentHandler) throws Exception {
        // A null period is allowed and switches off period filtering, but the NEVER and ANY_TIME
        // sentinels are rejected outright.
        Arguments.require.notNull( serverUrl ).notEquals( Period.NEVER, relativeViewPeriod ).notEquals( Period.ANY_TIME, relativeViewPeriod );
        String url = serverUrl.toString();
        // Expanding the template needs a period to step through, so a tagged URL without one fails
        // early with a clear message.
        if ((null == relativeViewPeriod) && url.contains( DATE_TIME_KEY ))
            throw new IOException( String.format( "If no relativeViewPeriod is configured, do not configure key %s in serverUrl %s", DATE_TIME_KEY, serverUrl ) );
        // The format is only available from a LockableContentHandler; when it is null, file names
        // are never checked against the period.
        final FastDateFormat observationDateTimeFormat = tsContentHandler instanceof LockableContentHandler
                ? ((LockableContentHandler) tsContentHandler).getObservationDateTimeFormat()
                : null;
        // The suffix test is case-insensitive and ignores surrounding whitespace, so "data.NC "
        // also counts as a single dataset; no listing or filtering is done in that case.
        if (url.trim().toLowerCase().endsWith( ".nc" )) {
            // single dataSet
            if (log.isDebugEnabled())
                log.debug( "Configured url %s identified as a single dataSet", url );

            CdmS3UriInfo cdmS3UrlInfo = CdmS3UriInfo.createCdmS3UriInfoFromURL( serverUrl );
            // A URL that CdmS3UriInfo cannot interpret yields no datasets instead of an exception.
            cdmS3Uris = cdmS3UrlInfo.isNone() ? Clasz.strings.emptyArray() : new String[] { cdmS3UrlInfo.getCdmS3Uri().toString() };
        }
        else if (!serverUrl.toString().contains( DATE_TIME_KEY ))
            cdmS3Uris = getDataSetUrlStringsFromSingleUrl( serverUrl, dataSetWildcardPattern, relativeViewPeriod, observationDateTimeFormat );
        else
            cdmS3Uris = getDataSetUrlStringsFromResolvedUrls( serverUrl, dataSetWildcardPattern, relativeViewPeriod, observationDateTimeFormat, tsContentHandler.getDefaultTimeZone() );
        log.info( "%d dataset(s) will be imported for the configured period %s", cdmS3Uris.length, relativeViewPeriod );

    }

    /**
     * Lists the one prefix named by the URL; an empty result only triggers a warning and becomes
     * an empty array.
     */
    private static String[] getDataSetUrlStringsFromSingleUrl(URL serverUrl, WildcardPattern dataSetWildcardPattern, Period relativeViewPeriod, FastDateFormat observationDateTimeFormat) throws Exception {
        List<String> dataSetUrlStringList = getDataSetUrlStrings( serverUrl, dataSetWildcardPattern, relativeViewPeriod, observationDateTimeFormat );
        if (dataSetUrlStringList.isEmpty())
            log.warn( "Url '%s' contains no  dataSets to import", serverUrl.toString() );

        return dataSetUrlStringList.toArray( STRINGS );
    }

    /**
     * The tag is resolved in the handler's default time zone. Each resolved URL is listed and
     * filtered separately, and the results are concatenated in ascending time order.
     */
    private static String[] getDataSetUrlStringsFromResolvedUrls(URL serverUrl, WildcardPattern dataSetWildcardPattern, Period relativeViewPeriod, FastDateFormat observationDateTimeFormat, TimeZone defaultTimeZone) throws Exception {
        // All times to be retrieved
        Long[] dataSetTimesMillis = S3BucketsParserUtils.getTimesForUrlTemplate( relativeViewPeriod, serverUrl.toString(), defaultTimeZone );
        // the date/time tag in the url is resolved in the defaultTimeZone
        List<String> dataSetUrlStringList = new ArrayList<>();
        for (long actualDateTimeMillis : dataSetTimesMillis) {
            String resolvedUrlString = S3BucketsParserUtils.replaceTimeTag( serverUrl.toString(), DATE_TIME_KEY, actualDateTimeMillis, defaultTimeZone );
            // A tag that resolves to an invalid URL makes the URL constructor throw, which aborts
            // the whole constructor.
            dataSetUrlStringList.addAll( getDataSetUrlStrings( new URL( resolvedUrlString ), dataSetWildcardPattern, relativeViewPeriod, observationDateTimeFormat ) );
        }
        if (dataSetUrlStringList.isEmpty())
            log.warn( "Url '%s' contains no valid dataSets to import within the request period (%s).", serverUrl.toString(), relativeViewPeriod );

        return dataSetUrlStringList.toArray( STRINGS );
    }

    /**
     * Returns the listed dataset URLs that survive both filters, or an empty list when the URL
     * cannot be interpreted.
     */
    private static List<String> getDataSetUrlStrings(URL dirUrl, WildcardPattern dataSetWildcardPattern, Period relativeViewPeriod, FastDateFormat observationDateTimeFormat) throws Exception {

        CdmS3UriInfo cdmS3UrlInfo = CdmS3UriInfo.createCdmS3UriInfoFromURL( dirUrl );
        if (cdmS3UrlInfo.isNone())
            return Collections.emptyList();

        log.info( "Getting nc files from %s ", dirUrl.toString() );

        List<String> dataSetUrlList = getDataSetUrlStrings( cdmS3UrlInfo );
        // Entries are removed through the iterator so the list can shrink during the loop. A
        // non-empty listing is an ArrayList, and an empty one yields no elements, so remove is
        // only called on a mutable list.
        for (Iterator<String> dataUrlIt = dataSetUrlList.iterator(); dataUrlIt.hasNext();) {
            String dataSetUrl = dataUrlIt.next();
            // The wildcard is matched against the full cdms3 URL, not only the file name.
            if ((dataSetWildcardPattern != null) && (!dataSetWildcardPattern.matches( dataSetUrl ))) {
                dataUrlIt.remove();
                continue;
            }
            // skip files whose name, parsed as observation date/time, lies outside the wanted period
            if ((observationDateTimeFormat != null) && (relativeViewPeriod != null) && (relativeViewPeriod != Period.ANY_TIME) && (relativeViewPeriod != Period.NEVER)) {
                String fileName = cdmS3UrlInfo.getFileName( dataSetUrl );
                // The file name returned by getFileName is parsed with the handler's observation
                // format, and the dataset is dropped when the parsed time falls outside the
                // period.
                if (!relativeViewPeriod.contains( observationDateTimeFormat.parse( fileName ) )) {
                    if (log.isDebugEnabled())
                        log.debug( "Skipping file %s outside of wanted period %s", fileName, relativeViewPeriod );
                    dataUrlIt.remove();
                }
            }
        } // End for loop

        // Logged at info level because one empty directory in a series is not a warning; the
        // callers warn only when the combined result is empty.
        if (dataSetUrlList.isEmpty())
            log.info( "Url '%s' contains no valid dataSets to import within the request period (%s).", dirUrl.toString(), relativeViewPeriod );
        return dataSetUrlList;
    }

    /**
     * @param connectionRetryCount non negative value defined how often to retry (may be zero) defining the maximum total number of tries is connectionRetryCount + 1
     */
    public void setConnectionRetryCount(int connectionRetryCount) {
        // Zero is valid and gives a single attempt.
        if (connectionRetryCount < 0)
            throw new IllegalArgumentException( "connectionRetryCount < 0" );
        this.connectionRetryCount = connectionRetryCount;
    }

    /**
     * @param connectionRetryIntervalInMilliseconds non negative value defined how long to wait after a failed attempt
     */
    public void setConnectionRetryIntervalInMilliseconds(long connectionRetryIntervalInMilliseconds) {
        if (connectionRetryIntervalInMilliseconds < 0)
            throw new IllegalArgumentException( "connectionRetryIntervalInMilliseconds < 0" );
        this.connectionRetryIntervalInMilliseconds = connectionRetryIntervalInMilliseconds;
    }

    /**
     * Each call advances the cursor by one; calling past the end throws instead of returning null,
     * so callers should check hasNext first.
     */
    public String next() {
        if ((nextUrlIndex < 0) || (nextUrlIndex >= cdmS3Uris.length))
            throw new NoSuchElementException();
        String dataSetUrl = cdmS3Uris[nextUrlIndex];
        ++nextUrlIndex;
        return dataSetUrl;
    }

    public boolean hasNext() {
        return nextUrlIndex < cdmS3Uris.length;
    }

    /**
     * Tries 1 + connectionRetryCount times and returns the first dataset that opens. With a count
     * of 2 there are up to three attempts and two sleeps, with no sleep after the last one.
     */
    public NetcdfDataset openDataSet(String dataSetUrl) throws Exception {
        Arguments.require.notNull( dataSetUrl );
        Exception lastException = null;
        int tries = 1 + connectionRetryCount;// when retries 0 tries is also 1
        int i = 1;
        try {
            while (i <= tries) {

                if (log.isDebugEnabled())
                    log.debug( "Opening NetCdf file (try %d out of %d) from url: %s", i, tries, dataSetUrl );

                // Opens with enhancement enabled, a 1048576-byte (1 MiB) buffer and a
                // NetcdfInterruptedMonitor, and returns the dataset through markSuccessful once it
                // has opened.
                try (AutoCloseOnFailure autoClose = new AutoCloseOnFailure( NetcdfDatasets.openDataset( dataSetUrl, true, 1048576, new NetcdfInterruptedMonitor(), null ) )) {
                    if (log.isDebugEnabled())
                        log.debug( "File opened for NetCdf import from url: %s", dataSetUrl );
                    return (NetcdfDataset) (autoClose.markSuccessful());
                }
                catch (Exception e) {
                    // The interrupt check runs before the failure is recorded, so an interrupted
                    // thread does not start another attempt.
                    ThreadUtils.checkInterrupted();
                    lastException = e;
                    log.warn( "Failed to open NetCdf file from url: %s. Message was: %s", dataSetUrl, e );
                }
                finally {
                    // Runs after every attempt, including a successful return, and keeps DODS
                    // logging at ERROR unless debug logging is on.
                    if (!log.isDebugEnabled())
                        LogUtils.setLevel( DODSNetcdfFile.class, Level.ERROR ); // keep the DODS logger quiet unless debugging
                }
                // The counter is advanced before the test. With a retry count of 1, the first
                // failure makes i = 2 ≤ 2, which sleeps and retries; a second failure makes i = 3,
                // so no sleep follows, the loop ends, and the message reports i - 1 = 2 tries.
                if (++i <= tries) {
                    if (log.isDebugEnabled())
                        log.debug( "Waiting %d milliseconds before trying again.", connectionRetryIntervalInMilliseconds );
                    ThreadUtils.sleep( connectionRetryIntervalInMilliseconds );
                }
            }
        }
        catch (Exception e) {
            // Reached when something outside the inner catch throws, such as the sleep; the i - 1
            // in the message counts the attempts already made.
            ThreadUtils.checkInterrupted();
            throw new IOException( String.format( "Problems while opening NetCdf file after %d tries from url: %s. Message was: %s", i - 1, dataSetUrl, e.getMessage() ), e );
        }
        if (lastException != null)
            throw new IOException( String.format( "Problems while openingNetCdf file after %d tries from url: %s. Message was: %s", i - 1, dataSetUrl, lastException.getMessage() ), lastException );
        // This case should not occur;
        throw new IOException( String.format( "Problems while opening NetCdf file after 0 tries from url: %s", dataSetUrl ) );

    }

    /**
     *
     * @return The urls of the child objects of the object referenced by the given info
     */
    private static List<String> getDataSetUrlStrings(CdmS3UriInfo cdmS3UrlInfo) {
        final String loggerMessage = "Cannot get any child objects of %s";
        if (cdmS3UrlInfo.isNone())
            return Collections.emptyList();

        // The key serves as the listing prefix, so a URI with only a bucket fails with an
        // IllegalStateException.
        Preconditions.checkState( cdmS3UrlInfo.getCdmS3Uri().getKey().isPresent(), "The cdmS3Uri must reference an object - object key is missing !" );

        final S3Client s3;
        try {
            // When the client cannot be acquired, the failure is logged and an empty list is
            // returned; no exception is raised.
            s3 = CdmS3Client.acquire( cdmS3UrlInfo.getCdmS3Uri() );
        }
        catch (IOException e) {
            log.warn( "Cannot create CdmS3Client from %s", cdmS3UrlInfo.getCdmS3Uri().toString() );
            return Collections.emptyList();
        }

        final String s3Prefix = cdmS3UrlInfo.getCdmS3Uri().getKey().orElse( null );
        assert s3Prefix != null;

        // Lists every key in the bucket that starts with the prefix, including a key equal to the
        // prefix itself.
        final ListObjectsV2Request listObjectsV2Req = ListObjectsV2Request.builder().bucket( cdmS3UrlInfo.getCdmS3Uri().getBucket() ).prefix( s3Prefix ).build();

        // listObjectsV2 will throw an exception if the bucket is not found!
        ListObjectsV2Response resp1 = null;
        try {
            resp1 = s3.listObjectsV2( listObjectsV2Req );
        }
        catch (AwsServiceException e) {
            // Service errors, for example a missing bucket, are rethrown unchecked and propagate
            // out of the constructor.
            throw new RuntimeException( e );
        }

        if ((resp1 == null) || (resp1.contents().size() < 1)) {
            log.warn( loggerMessage, cdmS3UrlInfo.getCdmS3Uri().toString() );
            return Collections.emptyList();
        }

        List<S3Object> contents = resp1.contents();

        final List<String> resultUrls = new ArrayList<>( contents.size() );
        for (S3Object s3Obj : contents)
            resultUrls.add( "cdms3://" + cdmS3UrlInfo.getHost() + "/" + cdmS3UrlInfo.getBucket() + "?" + s3Obj.key() );

        return resultUrls;
    }

    /**
     * Null properties, a missing key and a negative value all give 0 retries; larger values are
     * capped, so 50 becomes 20.
     */
    public static int getConnectionRetryCount(Properties parserProperties) {
        if (parserProperties == null)
            return DEFAULT_CONNECTION_RETRY_COUNT;
        // The -1 fallback lets a missing key be told apart from an explicit 0.
        int parsedCount = parserProperties.getInt( CONNECTION_RETRY_COUNT_KEY, -1 );// -1 needed since if not found then 0 is default
        if (parsedCount < 0) {
            return DEFAULT_CONNECTION_RETRY_COUNT;
        } else {
            return Math.min( 20, parsedCount );
        }
    }

    /**
     * Read as an int and widened to long. There is no upper cap, and a missing or negative value
     * gives no wait.
     */
    public static long getConnectionRetryIntervalInMilliseconds(Properties parserProperties) {
        if (parserProperties == null)
            return DEFAULT_CONNECTION_RETRY_INTERVAL_IN_MILLISECONDS;
        int parsedInterval = parserProperties.getInt( CONNECTION_RETRY_INTERVAL_IN_MILLISECONDS_KEY, -1 );// -1 needed since if not found then 0 is default
        if (parsedInterval < 0) {
            return DEFAULT_CONNECTION_RETRY_INTERVAL_IN_MILLISECONDS;
        } else {
            return parsedInterval;
        }
    }

}
