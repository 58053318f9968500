/*
 * Fetches a scalar variable, and optionally its status flags, for many locations, times and
 * ensemble members with one ranged ASCII HTTP request each, then passes each requested location's
 * value to a time-series content handler. retrieveDataFromArchive maps the requested location ids
 * to indices and narrows the request's time axis to the period. It then builds the header, sends
 * the requests and hands both response bodies to parse, which walks the value rows in step with
 * the flag rows. The times field is written by retrieveDataFromArchive before parse reads it, so
 * parse cannot run on its own. One header object is changed and handed to the handler for every
 * value.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import nl.ixvodex.netcdf.NetcdfStorageHeaderRequest;
import nl.ixvodex.netcdf.NetcdfStorageScalarParser;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class EquidistantScalarParser implements SeamlessScalarParser {

    private final NetcdfStorageHeaderRequest netcdfStorageHeaderRequest;
    /**
     * Full ordered location list of the archive variable; a location's position in it is its index
     * along the location dimension of the request.
     */
    private final List<String> allLocations;

    /**
     * Times of the rows the value request returns, set by retrieveDataFromArchive and indexed by
     * row in parse; null until then.
     */
    private long[] times = null;
    private final TimeSeriesContentHandler timeSeriesContentHandler;
    private final boolean parseFlags;


    private final String url;
    private final HttpClient httpClient;

    private static final Logger log = LogManager.getLogger();


    public EquidistantScalarParser(final NetcdfStorageHeaderRequest netcdfStorageHeaderRequest,
                                   final HttpClient httpClient,
                                   final List<String> allLocations,
                                   final TimeSeriesContentHandler timeSeriesContentHandler,
                                   final String url, final boolean parseFlags) {
        this.netcdfStorageHeaderRequest = netcdfStorageHeaderRequest;
        // An unmodifiable view, so changes made later to the caller's list still show through.
        this.allLocations = Collections.unmodifiableList(allLocations);
        this.timeSeriesContentHandler = timeSeriesContentHandler;
        this.parseFlags = parseFlags;
        this.url = url;
        this.httpClient = httpClient;
    }

    /**
     * Scans from the front and returns the first position whose time the period contains, or -1 if
     * none does; for times [0,10,20,30] and a period holding only 10 and 20 this gives 1.
     */
    private static int getStartTimeIndex(long[] times, final Period period) {
        for (int i = 0; i < times.length; i++) {
            if (period.contains(times[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans from the back, so the same example gives 2; -1 when no time is in the period.
     */
    private static int getEndTimeIndex(long[] times, final Period period) {
        for (int i = times.length - 1; i >= 0; i--) {
            if (period.contains(times[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * For each requested location, its index in allLocations or -1 when absent, plus the smallest
     * and largest found index, which bound the location range of the request.
     */
    record LocationIndices(int[] indices, int firstLocationIndex, int lastLocationIndex) {
    }


    @Override
    public void retrieveDataFromArchive() throws ExecutionException, InterruptedException, IOException {
        final List<String> locationIds = netcdfStorageHeaderRequest.getLocationIds();

        final LocationIndices locationIndices = ScalarParserUtil.getLocationIndices(allLocations, locationIds);
        // getLocationIndices leaves these sentinels when none of the requested ids is found, so
        // nothing is fetched or emitted.
        if (locationIndices.firstLocationIndex == Integer.MAX_VALUE || locationIndices.lastLocationIndex == Integer.MIN_VALUE) {
            return;
        }
        final List<String> ensembleMembers = netcdfStorageHeaderRequest.getEnsembleMembers();
        final int startTimeIndex = getStartTimeIndex(netcdfStorageHeaderRequest.getTimes(), netcdfStorageHeaderRequest.getPeriod());
        final int endTimeIndex = getEndTimeIndex(netcdfStorageHeaderRequest.getTimes(), netcdfStorageHeaderRequest.getPeriod());

        // Keeps the times from start to end inclusive, matching the rows the ranged request
        // returns; start 1 and end 2 copy two times. Math.max keeps copyOfRange from getting a
        // negative start when no time is in the period.
        times = Arrays.copyOfRange(netcdfStorageHeaderRequest.getTimes(), Math.max(startTimeIndex, 0), endTimeIndex + 1);

        final DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        header.setParameterId(netcdfStorageHeaderRequest.getParameterId());

        // Long.MIN_VALUE marks an absent external forecast time, and the header's forecast time is
        // then left unset.
        if (netcdfStorageHeaderRequest.getExternalForecastTime() != Long.MIN_VALUE)
            header.setForecastTime(netcdfStorageHeaderRequest.getExternalForecastTime());

        final NetcdfStorageScalarParser.ValueAndFlagResponses valueAndFlagResponses = getValueAndFlagResponses(netcdfStorageHeaderRequest, url, parseFlags, ensembleMembers, locationIndices, startTimeIndex, endTimeIndex);

        // Null means a response had a status other than 200; its bodies are already closed and
        // nothing is emitted.
        if (valueAndFlagResponses == null) {
            return;
        }
        // Try-with-resources skips a null resource, so the flag reader may be null when flags are
        // off; both bodies are closed after parsing or on failure.
        try (final BufferedReader flagReader = parseFlags ? new BufferedReader(new InputStreamReader(valueAndFlagResponses.flagResponse().body())) : null;
             final BufferedReader valueReader = new BufferedReader(new InputStreamReader(valueAndFlagResponses.valueResponse().body()))) {

            // Both readers go through the same helper with the same variable name, so their rows
            // stay aligned for parse.
            NetcdfStorageScalarParser.setReaderToCorrectStartLocation(netcdfStorageHeaderRequest.getVariableName(), valueReader);
            NetcdfStorageScalarParser.setReaderToCorrectStartLocation(netcdfStorageHeaderRequest.getVariableName(), flagReader);
            parse(netcdfStorageHeaderRequest, locationIndices, timeSeriesContentHandler, parseFlags, header, flagReader, valueReader);
        } catch (Exception e) {
            log.error(e);
            throw e;
        }

    }

    /**
     * Sends the value request and, when flags are on, the flag request concurrently, then waits
     * for the value response first. If either status is not 200 it closes every body and returns
     * null; otherwise both responses are returned open for the caller to read and close.
     * Exceptions from the futures propagate.
     */
    private NetcdfStorageScalarParser.ValueAndFlagResponses getValueAndFlagResponses(final NetcdfStorageHeaderRequest netcdfStorageHeaderRequest,
                                                                              final String url,
                                                                              final boolean parseFlags,
                                                                              final List<String> ensembleMembers,
                                                                              final LocationIndices locationIndices,
                                                                              final int startTimeIndex,
                                                                              final int endTimeIndex) throws InterruptedException, ExecutionException, IOException {
        final HttpRequest valueRequest;
        // The flag URL uses the same ranges, so the value and flag bodies have the same row
        // layout.
        final String valueUrl = createRequestUrl(url + ".ascii?" + netcdfStorageHeaderRequest.getVariableName(), locationIndices.firstLocationIndex(), locationIndices.lastLocationIndex(), startTimeIndex, endTimeIndex, ensembleMembers.size());
        valueRequest = HttpRequest.newBuilder().uri(URI.create(valueUrl)).build();
        CompletableFuture<HttpResponse<InputStream>> resultFuture =
                httpClient.sendAsync(valueRequest, HttpResponse.BodyHandlers.ofInputStream());
        CompletableFuture<HttpResponse<InputStream>> flagResultFuture = null;
        if (parseFlags) {
            final String flagUrl = createRequestUrl(url + ".ascii?" + netcdfStorageHeaderRequest.getVariableName() + "_status_flag", locationIndices.firstLocationIndex(), locationIndices.lastLocationIndex(), startTimeIndex, endTimeIndex, ensembleMembers.size());
            final HttpRequest flagRequest = HttpRequest.newBuilder().uri(URI.create(flagUrl)).build();
            flagResultFuture = httpClient.sendAsync(flagRequest, HttpResponse.BodyHandlers.ofInputStream());
        }
        final HttpResponse<InputStream> valueResponse = resultFuture.get();
        if (valueResponse.statusCode() != 200) {
            // The flag future is still awaited so its body can be closed too.
            ScalarParserUtil.close(valueResponse, flagResultFuture != null ? flagResultFuture.get() : null);
            return null;
        }
        HttpResponse<InputStream> flagResponse = null;
        if (flagResultFuture != null) {
            flagResponse = flagResultFuture.get();
            if (flagResponse.statusCode() != 200) {
                ScalarParserUtil.close(valueResponse, flagResponse);
                return null;
            }
        }
        return new NetcdfStorageScalarParser.ValueAndFlagResponses(valueResponse,flagResponse);
    }


    // Appends URL-encoded [start:stride:end] ranges for time, optional ensemble member and location dimensions.
    private static String createRequestUrl(String url, int firstLocationIndex, int lastLocationIndex, int startTimeIndex, int endTimeIndex, int ensembleSize) {

        // Ranges are inclusive at both ends and use stride 1. For example, startTimeIndex 3 and endTimeIndex
        // 5 give "%5B3:1:5%5D", the URL-encoded form of "[3:1:5]". The time range must come first,
        // then members, then locations, in that order.
        final String timeRange = "%5B" + startTimeIndex + ":1:" + endTimeIndex + "%5D";
        // Members are always requested as the full range 0 to size-1; 3 members, locations 2 to 4
        // and times 3 to 5 give [3:1:5][0:1:2][2:1:4], each bracket URL-encoded.
        if (ensembleSize > 0){
            return url + timeRange + "%5B" + 0 + ":1:" + (ensembleSize - 1) + "%5D" + "%5B" + firstLocationIndex + ":1:" + lastLocationIndex + "%5D";
        }
        else {
            return url + timeRange + "%5B" + firstLocationIndex + ":1:" + lastLocationIndex + "%5D";
        }
    }

    /**
     * Each non-empty value line is one row for one time and, for ensembles, one member, with all
     * members of a time in consecutive rows. With two members the rows are (t0,m0), (t0,m1),
     * (t1,m0) and so on. When present, the flag reader yields one row per value row.
     */
    private void parse(NetcdfStorageHeaderRequest netcdfStorageHeaderRequest, LocationIndices locationIndices, TimeSeriesContentHandler timeSeriesContentHandler, boolean parseFlags, DefaultTimeSeriesHeader header, BufferedReader flagReader, BufferedReader valueReader) throws IOException {
        String line;
        // Counts rows from 0; times holds the times of the requested rows.
        int timeIndex = 0;
        // Position in ensembleMembers of the current row; it wraps to 0 after the last member.
        int ensembleMemberIndex = 0;
        final boolean isEnsemble = !netcdfStorageHeaderRequest.getEnsembleMembers().isEmpty();

        final List<String> ensembleMembers = netcdfStorageHeaderRequest.getEnsembleMembers();
        while ((line = valueReader.readLine()) != null) {
            // Blank lines are skipped and do not advance the row counters.
            if (line.isEmpty()) {
                continue;
            }
            String flagLine = parseFlags ? flagReader.readLine() : null;
            // The flag body has the blank lines of the value body.
            while (flagLine != null && flagLine.isEmpty()) flagLine = flagReader.readLine();
            // Member ids must be integer strings. Otherwise parseInt throws and the caller logs
            // the failure and passes it on.
            final int ensembleMemberNumber = isEnsemble ? Integer.parseInt(ensembleMembers.get(ensembleMemberIndex)) : -1;
            // Passes the member id, not its position, and parseLine records it as the ensemble
            // member index; -1 means no ensemble.
            parseLine(netcdfStorageHeaderRequest, times[timeIndex], ensembleMemberNumber, timeSeriesContentHandler, locationIndices, header, line, flagLine);

            if (isEnsemble) {
                ensembleMemberIndex++;
                // After the last member the next row belongs to the next time.
                if (ensembleMemberIndex > ensembleMembers.size() - 1) {
                    ensembleMemberIndex = 0;
                    timeIndex++;
                }
            } else {
                timeIndex++;
            }
        }
    }


    /**
     * Emits one value for each requested location found in allLocations, reusing the shared
     * header. Column 0 of a row is skipped, and the location at index k is in column k -
     * firstLocationIndex + 1, so with first index 2 the location at index 4 is column 3. Columns
     * of locations between first and last that were not requested are ignored.
     */
    private static void parseLine(NetcdfStorageHeaderRequest netcdfStorageHeaderRequest, long time, int ensembleMemberIndex, TimeSeriesContentHandler timeSeriesContentHandler, LocationIndices locationIndices, DefaultTimeSeriesHeader header, String line, String flagLine) {
        final String[] values = line.split(",");
        final String[] flagValues = flagLine != null ? flagLine.split(",") : null;
        final List<String> locationIds = netcdfStorageHeaderRequest.getLocationIds();
        final int size = locationIds.size();
        for (int i = 0; i < size; i++) {
            final String locationId = locationIds.get(i);
            final int locationIndex = locationIndices.indices[i];
            if (locationIndex != -1) {
                header.setLocationId(locationId);
                // Ensemble fields are set only for ensemble rows; the header is shared and they
                // are not cleared here.
                if (ensembleMemberIndex != -1) {
                    header.setEnsembleId(netcdfStorageHeaderRequest.getEnsembleId());
                    header.setEnsembleMemberIndex(ensembleMemberIndex);
                }
                timeSeriesContentHandler.setTimeSeriesHeader(header);
                timeSeriesContentHandler.setTime(time);
                // The stored value is raw * scaleFactor + offSet; raw 12.5 with scale 0.1 and
                // offset 1 gives 2.25.
                timeSeriesContentHandler.setValue(Float.parseFloat(values[locationIndex - locationIndices.firstLocationIndex + 1]) * netcdfStorageHeaderRequest.getScaleFactor() + netcdfStorageHeaderRequest.getOffSet());
                if (flagLine != null) {
                    // Flags arrive as decimal text and are truncated to int, so 3.0 becomes 3.
                    timeSeriesContentHandler.setFlag((int) Float.parseFloat(flagValues[locationIndex - locationIndices.firstLocationIndex + 1]));
                }
                // Called once per location, after header, time, value and flag are set.
                timeSeriesContentHandler.applyCurrentFields();
            }
        }
    }

}
