/*
 * Fetches one location at a time and feeds its values to a time-series content handler. Each
 * location has its own value, time and optional flag variables, named after the archive location
 * id. retrieveDataFromArchive sends the requests for a location concurrently, checks their status
 * codes and hands the open responses to parse. parse reads the times first, then the values and
 * flags in step with them. A failure for one location is logged and that location is skipped, so
 * later locations are still fetched. Ensemble and single-series bodies have different layouts and
 * are read by separate methods.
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

public final class NonEquidistantParser implements SeamlessScalarParser {
    private static final Logger log = LogManager.getLogger();


    /**
     * Separator for time lines and ensemble rows; single-series value and flag lines are split on
     * a bare comma instead.
     */
    private static final Pattern SPLITTER = Pattern.compile(", ");

    private final NetcdfStorageHeaderRequest netcdfStorageHeaderRequest;
    private final String url;
    private final HttpClient httpClient;
    private final TimeSeriesContentHandler timeSeriesContentHandler;
    private final boolean parseFlags;


    public NonEquidistantParser(final TimeSeriesContentHandler timeSeriesContentHandler,
                                final boolean parseFlags,
                                final NetcdfStorageHeaderRequest netcdfStorageHeaderRequest,
                                final HttpClient httpClient,
                                final String url) {
        this.netcdfStorageHeaderRequest = netcdfStorageHeaderRequest;
        this.httpClient = httpClient;
        this.url = url;
        this.parseFlags = parseFlags;
        this.timeSeriesContentHandler = timeSeriesContentHandler;

    }

    @Override
    public void retrieveDataFromArchive() {

        final List<String> locationIds = netcdfStorageHeaderRequest.getLocationIds();
        // Archive ids name the remote variables and external ids label the output; the fallback
        // uses the external ids for both. Both lists are read by the same position, so a non-empty
        // archive list needs at least as many entries as locationIds.
        final List<String> archiveLocationIds = !netcdfStorageHeaderRequest.getArchiveLocationIds().isEmpty() ?
                netcdfStorageHeaderRequest.getArchiveLocationIds() : netcdfStorageHeaderRequest.getLocationIds();
        for (int i = 0; i < locationIds.size(); i++) {
            final String externalId = locationIds.get(i);
            final String archiveLocationId = archiveLocationIds.get(i);
            // For variable wl and archive id L1 this gives wl_L1, time_wl_L1 and
            // wl_L1_status_flag.
            final String variableName = netcdfStorageHeaderRequest.getVariableName() + "_" + archiveLocationId;
            final String timeVariableName = "time_" + netcdfStorageHeaderRequest.getVariableName() + "_" + archiveLocationId;
            final String statusFlagRequest = netcdfStorageHeaderRequest.getVariableName() + "_" + archiveLocationId + "_status_flag";

            final String requestForValues = url + ".ascii?" + variableName;
            final HttpRequest requestValues = HttpRequest.newBuilder().uri(URI.create(requestForValues)).build();
            final String requestForTimes = url + ".ascii?" + timeVariableName;
            final HttpRequest requestTimes = HttpRequest.newBuilder().uri(URI.create(requestForTimes)).build();
            final String requestForFlags = url + ".ascii?" + statusFlagRequest;
            final HttpRequest requestFlags = HttpRequest.newBuilder().uri(URI.create(requestForFlags)).build();

            final CompletableFuture<HttpResponse<InputStream>> valueResultFuture =
                    httpClient.sendAsync(requestValues, HttpResponse.BodyHandlers.ofInputStream());
            final CompletableFuture<HttpResponse<InputStream>> timesResultFuture =
                    httpClient.sendAsync(requestTimes, HttpResponse.BodyHandlers.ofInputStream());
            // No flag request is sent when flags are off.
            final CompletableFuture<HttpResponse<InputStream>> flagsResultFuture = parseFlags ? httpClient.sendAsync(requestFlags, HttpResponse.BodyHandlers.ofInputStream()) : null;
            try {
                // All responses are awaited before any status is checked, so a failure can close
                // every body together.
                final HttpResponse<InputStream> valuesResponse = valueResultFuture.get();
                final HttpResponse<InputStream> timesResponse = timesResultFuture.get();
                final HttpResponse<InputStream> flagsResponse = parseFlags ? flagsResultFuture.get() : null;

                // Status checks run in the order values, flags, times; any failure closes all
                // bodies and skips this location.
                if (valuesResponse.statusCode() != 200) {
                    log.error("It was not possible to get a valid response for the value request for url " + requestForValues);
                    ScalarParserUtil.close(valuesResponse, timesResponse, flagsResponse);
                    // Later locations are still fetched.
                    continue;
                }
                if (parseFlags && flagsResponse.statusCode() != 200) {
                    log.error("It was not possible to get a valid response for the flag request for url " + requestForFlags);
                    ScalarParserUtil.close(valuesResponse, timesResponse, flagsResponse);
                    continue;
                }
                if (timesResponse.statusCode() != 200) {
                    log.error("It was not possible to get a valid response for the time values request for url " + requestForTimes);
                    ScalarParserUtil.close(valuesResponse, timesResponse, flagsResponse);
                    continue;
                }
                parse(externalId, valuesResponse, timesResponse, flagsResponse);
            } catch (final IOException | ExecutionException e) {
                log.error(e);
            } catch (InterruptedException e) {
                log.error(e);
                // Sets the interrupt flag again after get threw InterruptedException.
                Thread.currentThread().interrupt();
            }
        }

    }


    /**
     * Builds a fresh header for this location, reads all its times, then the values and flags, and
     * reads each body to its end before the readers close. The times array sets how many values
     * are emitted.
     */
    private void parse(final String externalId, final HttpResponse<InputStream> responseValues, final HttpResponse<InputStream> responseTimes, final HttpResponse<InputStream> responseFlags) throws IOException {

        final DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        header.setParameterId(netcdfStorageHeaderRequest.getParameterId());
        header.setLocationId(externalId);
        if (netcdfStorageHeaderRequest.getExternalForecastTime() != Long.MIN_VALUE)
            header.setForecastTime(netcdfStorageHeaderRequest.getExternalForecastTime());



        try (final BufferedReader flagReader = parseFlags ? new BufferedReader(new InputStreamReader(responseFlags.body())) : null;
             final BufferedReader valueReader = new BufferedReader(new InputStreamReader(responseValues.body()));
             final BufferedReader timeReader = new BufferedReader(new InputStreamReader(responseTimes.body()))) {

                // The time body is read completely first; the value and flag readers are read only
                // after it.
                long[] timesForLocation = getTimesForLocation(timeReader, netcdfStorageHeaderRequest);
                NetcdfStorageScalarParser.setReaderToCorrectStartLocation(netcdfStorageHeaderRequest.getVariableName(), valueReader);
                NetcdfStorageScalarParser.setReaderToCorrectStartLocation(netcdfStorageHeaderRequest.getVariableName(), flagReader);
                if (netcdfStorageHeaderRequest.getEnsembleMembers().isEmpty()) {
                    // A single series sets the header once; the ensemble path sets it again for
                    // each member.
                    timeSeriesContentHandler.setTimeSeriesHeader(header);
                    parseData(flagReader, valueReader, timesForLocation);
                } else {
                    parseEnsembleData(header, valueReader, flagReader, timesForLocation);
                }
                // Reads the rest of each body to its end; those lines are logged only at debug
                // level.
                readRemainderOfResponse(valueReader);
                readRemainderOfResponse(flagReader);
            }


    }

    private void parseEnsembleData(DefaultTimeSeriesHeader header, BufferedReader valueReader, BufferedReader flagReader, long[] timesForLocation) throws IOException {
        String line;
        int timeIndex = 0;
        while ((line = valueReader.readLine()) != null) {
            if(line.isEmpty()){
                continue;
            }
            // One time per value line, in the order of the times body.
            timeSeriesContentHandler.setTime(timesForLocation[timeIndex++]);
            final String[] valueSplits = SPLITTER.split(line);
            // The flag body has the blank lines of the value body.
            String flagLine = flagReader != null ? flagReader.readLine() : null;
            while (flagLine != null && flagLine.isEmpty()) flagLine = flagReader.readLine();
            final String[] flagSplits = flagReader != null ? SPLITTER.split(flagLine) : null;
            for (int i = 0; i < netcdfStorageHeaderRequest.getEnsembleMembers().size(); i++) {
                // The member id string is parsed to an int and used as the member index; an id
                // that is not an integer throws NumberFormatException.
                header.setEnsembleMemberIndex(Integer.parseInt(netcdfStorageHeaderRequest.getEnsembleMembers().get(i)));
                header.setEnsembleId(netcdfStorageHeaderRequest.getEnsembleId());
                final float value = Float.parseFloat(valueSplits[i + 1]) * netcdfStorageHeaderRequest.getScaleFactor() + netcdfStorageHeaderRequest.getOffSet();
                timeSeriesContentHandler.setTimeSeriesHeader(header);
                timeSeriesContentHandler.setValue(value);
                if (flagSplits != null) {
                    final float flagValue = Float.parseFloat(flagSplits[i + 1]);
                    timeSeriesContentHandler.setFlag((int) flagValue);
                }
                timeSeriesContentHandler.applyCurrentFields();
            }
        }
    }

    private static long[] getTimesForLocation(BufferedReader timeReader, NetcdfStorageHeaderRequest request) throws IOException {
        NetcdfStorageScalarParser.setReaderToCorrectStartLocation("time_" + request.getVariableName(), timeReader);
        final String timeLine = timeReader.readLine();
        final String[] split = SPLITTER.split(timeLine);
        final LongArrayBuilder longArrayBuilder = new LongArrayBuilder();
        for (String timeValue : split) {
            longArrayBuilder.add(ScalarParserUtil.parseTime(timeValue));
        }
        readRemainderOfResponse(timeReader);
        return longArrayBuilder.build();
    }

    /**
     * Values and flags are each read as one comma-split line with no leading column, so entry i
     * pairs with the i-th time. The times array sets the count, so the value line needs at least
     * as many entries as there are times.
     */
    private void parseData(BufferedReader flagReader, BufferedReader valueReader, long[] timesForLocation) throws IOException {
        int i = 0;
        final String[] statusFlagValues = getFlagsArray(flagReader);
        final String[] values = valueReader.readLine().split(",");
        for (long time : timesForLocation) {
            timeSeriesContentHandler.setTime(time);
            final float value = Float.parseFloat(values[i]) * netcdfStorageHeaderRequest.getScaleFactor() + netcdfStorageHeaderRequest.getOffSet();
            timeSeriesContentHandler.setValue(value);
            // statusFlagValues is null exactly when flags are off, as getFlagsArray returns.
            if (parseFlags && statusFlagValues != null) {
                final float flagValue = Float.parseFloat(statusFlagValues[i]);
                timeSeriesContentHandler.setFlag((int) flagValue);
            }
            i++;
            timeSeriesContentHandler.applyCurrentFields();
        }
    }


    /**
     * Returns null when flags are off, so the null flag reader is never read.
     */
    private String[] getFlagsArray(BufferedReader flagReader) throws IOException {
        if (!parseFlags) {
            return null;
        }
        return flagReader.readLine().split(",");
    }


    /**
     * Accepts null so the flag reader can be passed when flags are off.
     */
    private static void readRemainderOfResponse(final BufferedReader input) throws IOException {
        if (input == null) {
            return;
        }
        String line;
        while ((line = input.readLine()) != null) {
            if (log.isDebugEnabled()) {
                log.debug(line);
            }
        }
    }


}
