/*
 * Reads time series from a server by sending one ASCII data request per header and feeding the
 * returned values into a TimeSeriesImportContentHandler. The times are not in the response; they
 * are rebuilt from the record's start and end time and the first header's time step, and each
 * value is matched to a time by its position. setHeaders and setRecord must be called before
 * parse(URL, ...), which reads both. The File variant does nothing.
 */
package nl.ixvodex.netcdf;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;

import nl.ixvodex.archive.util.metadata.timeseries.ArchiveTimeSeriesRecord;
import nl.ixvodex.fews.system.data.config.region.TimeSeriesSets;
import nl.ixvodex.fews.system.data.timeseries.FewsTimeSeriesHeader;
import nl.ixvodex.fews.system.data.timeseries.TimeSeriesImportContentHandler;
import nl.ixvodex.util.LongArrayBuilder;
import nl.ixvodex.util.RelativePeriod;
import nl.ixvodex.util.io.FileParser;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeStep;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SeamlessIntegrationParser implements ServerParser<TimeSeriesContentHandler>, FileParser<TimeSeriesContentHandler> {
    /**
     * Shared by every instance.
     */
    private static HttpClient httpClient = HttpClient.newHttpClient();
    private static final Logger log = LogManager.getLogger();
    private List<FewsTimeSeriesHeader> headers;
    private ArchiveTimeSeriesRecord archiveTimeSeriesRecord;

    /**
     * Steps from the record start to the end inclusive; start 0, end 7_200_000 and an hourly step
     * give three times. An irregular step returns null.
     */
    private long[] getTimesFromCatalogue() {
        TimeStep timeStep = headers.get(0).getTimeStep();
        if (!timeStep.isRegular())
            return null;
        LongArrayBuilder array = new LongArrayBuilder();
        long time = archiveTimeSeriesRecord.getStartTime();
        while (time <= archiveTimeSeriesRecord.getEndTime()) {
            array.add(time);
            time = timeStep.nextTime(time);
        }
        return array.build();
    }

    public void setHeaders(List<FewsTimeSeriesHeader> headers) {
        this.headers = headers;
    }

    public void setRecord(ArchiveTimeSeriesRecord archiveTimeSeriesRecord) {
        this.archiveTimeSeriesRecord = archiveTimeSeriesRecord;
    }

    @Override
    public void parse(File file, TimeSeriesContentHandler timeSeriesContentHandler) throws Exception {
    }

    @Override
    public void parse(URL url, String userName, String password, TimeSeriesContentHandler timeSeriesContentHandler) throws Exception {
        // Each header's time series set is registered with view period NEVER before any values
        // arrive; the cast requires the handler to be a TimeSeriesImportContentHandler.
        TimeSeriesSets timeSeriesSets = new TimeSeriesSets(headers.stream().map(f -> f.getTimeSeriesSet().createForRelativeViewPeriod(RelativePeriod.NEVER)).collect(Collectors.toSet()));
        ((TimeSeriesImportContentHandler) timeSeriesContentHandler).setTimeSeriesSets(timeSeriesSets);
        long[] timeAtIndex = getTimesFromCatalogue();

        // without a regular time step there are no times to ask the archive for
        if (timeAtIndex == null) log.warn("Time step {} is not regular, {} is not read", headers.get(0).getTimeStep(), archiveTimeSeriesRecord.getArchiveParameterId());
        else this.headers.forEach(f -> {
            DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
            header.setLocationId(f.getLocationId());
            header.setParameterId(f.getParameterId());
            timeSeriesContentHandler.setNewTimeSeriesHeader(header);
            // The header's position in the record's location list selects the column of the remote
            // variable.
            int locationIdIndex = archiveTimeSeriesRecord.getLocationId().indexOf(f.getLocationId());
            // Builds the constraint param[0:1:n-1][i:1:i] with URL-encoded brackets, asking for
            // every catalogue time at a single location; 24 times at location index 3 give
            // [0:1:23][3:1:3].
            String extraParamViews = archiveTimeSeriesRecord.getArchiveParameterId() + "%5B0:1:" + (timeAtIndex.length - 1) + "%5D%5B" + locationIdIndex + ":1:" + locationIdIndex + "%5D";
            String asciiQuery = url.toString() + ".ascii?" + extraParamViews;
            HttpRequest httpRequest = HttpRequest.newBuilder().uri(URI.create(asciiQuery)).build();

            String baseUrl = url.toString() + "?" + archiveTimeSeriesRecord.getArchiveParameterId();
            float _FillValue = Float.NaN;
            float scaleFactor = 1.0f;
            try {
                HttpResponse<String> asciiResponse = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
                Scanner scanner = new Scanner(asciiResponse.body());
                int index = 0;
                boolean startedValues = false;
                // Blank lines are skipped. Lines before the separator are header text.
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    if (line.isEmpty())
                        continue;
                    if (startedValues) {
                        // Each value line is read as "label, value", and only the text after the
                        // first comma is parsed.
                        Float value = Float.valueOf(line.substring(line.indexOf(",") + 1));
                        // The time is set before the checks, so skipped values still use up their
                        // time slot.
                        timeSeriesContentHandler.setTime(timeAtIndex[index++]);
                        if (value == _FillValue) {
                            continue;
                        }
                        timeSeriesContentHandler.setValue(value * scaleFactor);
                        // values below -3000 and -999 are not applied
                        if ((value < -3000) || (value == -999.0)) {
                            continue;
                        }
                        timeSeriesContentHandler.applyCurrentFields();
                    } else {
                        if (line.startsWith("----")) {
                            startedValues = true;//skip the line following the separator
                            scanner.nextLine();
                        }
                    }
                }
                log.info(url);
            } catch (IOException | InterruptedException e) {
                // Any I/O failure or interrupt aborts the whole parse, including the headers not
                // yet read.
                throw new RuntimeException(e);
            }
        });
        ((TimeSeriesImportContentHandler) timeSeriesContentHandler).flush();
    }
}
