/*
 * Reads scalar time series for one block of locations from a server that returns variables as
 * comma-separated ASCII rows, selected by a URL-encoded index range. retrieveDataFromArchive
 * drives the work: it turns the requested location ids into a contiguous index range and has
 * loadTimes fill the shared times field with one time array per row. getValueAndFlagResponses then
 * fetches the value body and, when flags are wanted, a parallel flag body. parse walks those rows
 * in step with times and pushes header, time, value and flag into the content handler. loadTimes
 * must run before parse, because parse indexes times by row.
 */
package nl.ixvodex.netcdf.seamless;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import nl.ixvodex.netcdf.NetcdfStorageHeaderRequest;
import nl.ixvodex.netcdf.NetcdfStorageScalarParser;
import nl.ixvodex.util.LongArrayBuilder;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SparseScalarParser implements SeamlessScalarParser {

    private final static Logger log = LogManager.getLogger();
    /**
     * In value and time rows, fields are separated by a comma and a space, and field 0 is a row
     * label that every parsing loop skips.
     */
    private final static Pattern SPLITTER = Pattern.compile(", ");
    /**
     * Holds one array of time stamps per body row, in row order. It is null until loadTimes runs,
     * and parse reads row i from it.
     */
    private long[][] times = null;
    private final NetcdfStorageHeaderRequest netcdfStorageHeaderRequest;
    private final String url;
    private final List<String> ensembleMembers;
    private final HttpClient httpClient;
    private final List<String> allLocations;
    private final boolean parseFlags;
    private final TimeSeriesContentHandler timeSeriesContentHandler;


    /**
     * The ensemble member list is taken from the request once, here. allLocations is wrapped in a
     * read-only view rather than copied, so later changes to the caller's list still show through.
     */
    public SparseScalarParser(
            NetcdfStorageHeaderRequest netcdfStorageHeaderRequest,
            TimeSeriesContentHandler timeSeriesContentHandler,
            List<String> allLocations,
            String url,
            HttpClient httpClient,
            boolean parseFlags
    ) {
        this.netcdfStorageHeaderRequest = netcdfStorageHeaderRequest;
        this.url = url;
        this.ensembleMembers = netcdfStorageHeaderRequest.getEnsembleMembers();
        this.httpClient = httpClient;
        this.allLocations = Collections.unmodifiableList(allLocations);
        this.parseFlags = parseFlags;
        this.timeSeriesContentHandler = timeSeriesContentHandler;
    }

    private static String createRequestUrl(String baseUrl, int firstLocationIndex, int lastLocationIndex) {
        // range [first:1:last] with URL-encoded brackets
        final String str = "%5B" + firstLocationIndex + ":1:" + lastLocationIndex + "%5D";
        // For indices 3 and 7 the suffix is %5B3:1:7%5D, which selects indices 3 through 7
        // inclusive.
        return baseUrl + str;
    }

    /**
     * Returns the first position at or after startIndex whose entry is not -1, or -1 when none is
     * left. For [-1, 4, -1, 9] with start 2 it returns 3.
     */
    public static int findIndex(int[] indices, int startIndex) {
        for (int i = startIndex; i < indices.length; i++) {
            if (indices[i] != -1) {
                return i;
            }
        }
        return -1;
    }

    private void parse(
            NetcdfStorageHeaderRequest netcdfStorageHeaderRequest,
            TimeSeriesContentHandler timeSeriesHandler,
            boolean parseFlags,
            int[] indices,
            int firstLocationIndex,
            DefaultTimeSeriesHeader header,
            BufferedReader flagStream,
            BufferedReader stream
    ) throws IOException {


        List<String> ensembleMembers = netcdfStorageHeaderRequest.getEnsembleMembers();
        // i is the row in times, j is the ensemble member cycling per row, and locationIndex is
        // the location of the row in the fetched block (0 is firstLocationIndex).
        int i = 0;
        int j = 0;
        int locationIndex = 0;
        String locationId = null;
        // Each non-empty value line is one row: one location, or with ensembles one location and
        // member, in the order the server wrote them.
        for (String valueLine; (valueLine = stream.readLine()) != null; ) {
            String flagLine;
            if (valueLine.isEmpty()) {
                continue;
            }
            // Flag lines are read in lockstep with value lines, so a row of one body matches the
            // same row of the other. Without flags, flagLine stays null and no flag is set.
            if (parseFlags)
                flagLine = flagStream.readLine();
            else
                flagLine = null;
            // The flag body has the blank lines of the value body.
            while (flagLine != null && flagLine.isEmpty()) flagLine = flagStream.readLine();

            // Member names are parsed as the member index, so a non-numeric name throws
            // NumberFormatException. The header object is reused for every row, so the ensemble
            // fields set here persist.
            final int ensembleMemberIndex = !ensembleMembers.isEmpty() ? Integer.parseInt(ensembleMembers.get(j)) : -1;
            if (ensembleMemberIndex != -1) {
                header.setEnsembleId(netcdfStorageHeaderRequest.getEnsembleId());
                header.setEnsembleMemberIndex(ensembleMemberIndex);
            }

            final String[] valueLineValues = SPLITTER.split(valueLine);
            // Flag rows are split on a bare comma, which leaves leading spaces on the fields;
            // Float.parseFloat trims them.
            final String[] flagLineValues = (flagLine != null) ? flagLine.split(",") : null;

            // With ensembles, the location advances only when the member cycle restarts. With 3
            // members, rows 0 to 2 share one location and row 3 moves to the next.
            if (ensembleMembers.isEmpty() || j == 0) {
                // the rows follow the locations of the block in file order; one not asked for gives no values
                locationId = null;
                // Example: first index 5 and indices [5, -1, 7] give row 0 the first requested id,
                // row 1 (index 6) no id, and row 2 the third id. If several entries match, the
                // last one wins.
                for (int r = 0; r < indices.length; r++) {
                    if (indices[r] == firstLocationIndex + locationIndex) locationId = netcdfStorageHeaderRequest.getLocationIds().get(r);
                }
                locationIndex++;
            }

            // Rows for locations that were not requested get an empty time array, so their values
            // are skipped. They still advance i, which keeps times aligned with the rows.
            long[] times2 = locationId == null ? new long[0] : times[i];

            header.setLocationId(locationId);
            if (locationId != null) timeSeriesHandler.setTimeSeriesHeader(header);
            for (int k = 0; k < times2.length; k++) {
                long time = times2[k];
                timeSeriesHandler.setTime(time);
                // Fields are shifted by one to pass the row label. The raw value is scaled and
                // then offset: 12.5 with scale 0.1 and offset 1 gives 2.25.
                timeSeriesHandler.setValue(Float.parseFloat(valueLineValues[k + 1]) * netcdfStorageHeaderRequest.getScaleFactor() + netcdfStorageHeaderRequest.getOffSet());
                if (parseFlags && flagLineValues != null)
                    timeSeriesHandler.setFlag((int) Float.parseFloat(flagLineValues[k + 1]));
                timeSeriesHandler.applyCurrentFields();
            }

            // Cycles j through 0 to size-1. With no members, size-1 is -1, so j stays 0.
            if (j < ensembleMembers.size() - 1) {
                j++;
            } else {
                j = 0;
            }

            i++;
        }
    }

    @Override
    public void retrieveDataFromArchive() throws ExecutionException, InterruptedException, IOException {

        List<String> queryLocations = netcdfStorageHeaderRequest.getLocationIds();
        final EquidistantScalarParser.LocationIndices locationIndices = ScalarParserUtil.getLocationIndices(allLocations, queryLocations);
        // Either sentinel bound means there is no usable range, so the method returns without
        // sending any request or calling the handler.
        if (locationIndices.firstLocationIndex() == Integer.MAX_VALUE || locationIndices.lastLocationIndex() == Integer.MIN_VALUE)
            return;

        // Times are fetched first because parse reads the times field row by row.
        loadTimes(locationIndices.firstLocationIndex(), locationIndices.lastLocationIndex());

        final DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        header.setParameterId(netcdfStorageHeaderRequest.getParameterId());

        // Long.MIN_VALUE marks an absent external forecast time, and in that case the header's
        // forecast time is left unset.
        if (netcdfStorageHeaderRequest.getExternalForecastTime() != Long.MIN_VALUE)
            header.setForecastTime(netcdfStorageHeaderRequest.getExternalForecastTime());

        final NetcdfStorageScalarParser.ValueAndFlagResponses valueAndFlagResponses = getValueAndFlagResponses(netcdfStorageHeaderRequest, url, parseFlags, locationIndices.firstLocationIndex(), locationIndices.lastLocationIndex());
        // A null result means a non-200 response. Both responses have already been closed, and no
        // data is emitted.
        if (valueAndFlagResponses == null) {
            return;
        }

        try (
                final BufferedReader flagStream = parseFlags ? new BufferedReader(new InputStreamReader(valueAndFlagResponses.flagResponse().body())) : null;
                final BufferedReader stream = new BufferedReader(new InputStreamReader(valueAndFlagResponses.valueResponse().body()))) {
            NetcdfStorageScalarParser.setReaderToCorrectStartLocation(netcdfStorageHeaderRequest.getVariableName(), stream);
            NetcdfStorageScalarParser.setReaderToCorrectStartLocation(netcdfStorageHeaderRequest.getVariableName(), flagStream);
            parse(netcdfStorageHeaderRequest, timeSeriesContentHandler, parseFlags, locationIndices.indices(), locationIndices.firstLocationIndex(), header, flagStream, stream);

        } catch (Exception e) {
            // By the time this runs, try-with-resources has already closed both readers; the error
            // is logged and passed on unchanged.
            log.error(e);
            throw e;
        }

    }


    private NetcdfStorageScalarParser.ValueAndFlagResponses getValueAndFlagResponses(
            NetcdfStorageHeaderRequest netcdfStorageHeaderRequest,
            String url,
            boolean parseFlags,
            int firstLocationIndex,
            int lastLocationIndex
    ) throws InterruptedException, ExecutionException, IOException {
        String urlGetData = createRequestUrl(url + ".ascii?" + netcdfStorageHeaderRequest.getVariableName(), firstLocationIndex, lastLocationIndex);
        final HttpRequest getDataRequest = HttpRequest.newBuilder()
                .uri(URI.create(urlGetData))
                .build();

        // Both the value request and the flag request are sent before either is awaited, so they
        // run concurrently.
        final CompletableFuture<HttpResponse<InputStream>> getDataFuture = httpClient.sendAsync(getDataRequest, HttpResponse.BodyHandlers.ofInputStream());
        CompletableFuture<HttpResponse<InputStream>> getFlagDataFuture = null;

        if (parseFlags) {
            String flagUrl = createRequestUrl(url + ".ascii?" + netcdfStorageHeaderRequest.getVariableName() + "_status_flag", firstLocationIndex, lastLocationIndex);
            final HttpRequest getFlagDataRequest = HttpRequest.newBuilder()
                    .uri(URI.create(flagUrl))
                    .build();
            getFlagDataFuture = httpClient.sendAsync(getFlagDataRequest, HttpResponse.BodyHandlers.ofInputStream());
        }

        final HttpResponse<InputStream> valueResponse = getDataFuture.get();
        if (valueResponse.statusCode() != 200) {
            // When the value request fails, the flag response is still awaited so that it can be
            // closed as well.
            ScalarParserUtil.close(valueResponse, getFlagDataFuture != null ? getFlagDataFuture.get() : null);
            return null;
        }
        HttpResponse<InputStream> flagResponse = null;
        if (getFlagDataFuture != null) {
            flagResponse = getFlagDataFuture.get();
            if (flagResponse.statusCode() != 200) {
                ScalarParserUtil.close(valueResponse, flagResponse);
                return null;
            }
        }
        return new NetcdfStorageScalarParser.ValueAndFlagResponses(valueResponse, flagResponse);
    }

    private void loadTimes(int firstLocationIndex, int lastLocationIndex) throws IOException, ExecutionException, InterruptedException {
        // Uses the same inclusive range as the data, applied to the time_ variable, for example
        // time_x%5B3:1:7%5D.
        String urlGetTimes = url + ".ascii?" + "time_" + netcdfStorageHeaderRequest.getVariableName() + "%5B" + firstLocationIndex + ":1:" + lastLocationIndex + "%5D";
        final HttpRequest getTimesRequest = HttpRequest.newBuilder()
                .uri(URI.create(urlGetTimes))
                .build();
        final CompletableFuture<HttpResponse<InputStream>> timesFuture = httpClient.sendAsync(getTimesRequest, HttpResponse.BodyHandlers.ofInputStream());

        final HttpResponse<InputStream> getTimesResponse = timesFuture.get();
        BufferedReader timesStream = new BufferedReader(new InputStreamReader(getTimesResponse.body()));
        NetcdfStorageScalarParser.setReaderToCorrectStartLocation("time_" + netcdfStorageHeaderRequest.getVariableName(), timesStream);

        int s = 0;
        // There is one row per location in the block, multiplied by the member count when
        // ensembles are used: first 3, last 7 and 2 members give 10 rows. The body must not hold
        // more non-empty rows than this.
        long[][] times = new long[ensembleMembers.isEmpty() ? (lastLocationIndex + 1 - firstLocationIndex) : ((lastLocationIndex + 1 - firstLocationIndex) * ensembleMembers.size())][];
        for (String timesLine; (timesLine = timesStream.readLine()) != null; ) {
            if (timesLine.isEmpty()) {
                continue;
            }
            String[] times2 = SPLITTER.split(timesLine);
            LongArrayBuilder longArrayBuilder = new LongArrayBuilder();
            // Starts at 1 to skip the row label in field 0.
            for (int j = 1; j < times2.length; j++) {
                longArrayBuilder.add(ScalarParserUtil.parseTime(times2[j]));
            }
            times[s++] = longArrayBuilder.build();
        }
        timesStream.close();
        // The field is assigned only after the whole body has been read, so if an exception occurs
        // earlier the field keeps its previous array.
        this.times = times;
    }

}
