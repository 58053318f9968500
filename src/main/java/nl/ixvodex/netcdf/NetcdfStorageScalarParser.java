package nl.ixvodex.netcdf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.ExecutionException;

import nl.ixvodex.netcdf.seamless.EquidistantScalarParser;
import nl.ixvodex.netcdf.seamless.NonEquidistantParser;
import nl.ixvodex.netcdf.seamless.SeamlessScalarParser;
import nl.ixvodex.netcdf.seamless.SparseScalarParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Uses the storage header request to retrieve scalar time series from a NetCDF storage.
 */
public final class NetcdfStorageScalarParser {
    /**
     * One client is shared by all parse calls and handed to whichever parser is chosen.
     */
    private final static HttpClient httpClient = HttpClient.newHttpClient();
    private static final Logger log = LogManager.getLogger();

    private NetcdfStorageScalarParser() {
    }

    /**
     * Retrieve the time series from the configured NetCDF-Storage host.
     *
     * @param locationIds: the location ids of the time series to retrieve.
     * @param header:      the storage header request.
     * @param archiveUrl:  Url of the storage.
     * @param consumer:    the time series consumer.
     * @param isCoverage   : Is set to true when the url is part of the coverage import path
     */
    public static void parse(List<String> locationIds, NetcdfStorageHeaderRequest header, String archiveUrl,
                             TimeSeriesContentHandler consumer, boolean isCoverage)
            throws IOException, ExecutionException, InterruptedException {
        log.info("Start import from url " + archiveUrl);
        NetcdfStorageScalarParser.getParser(locationIds, header, archiveUrl, consumer, isCoverage).retrieveDataFromArchive();
    }

    /**
     * Selects the parser for the header request:
     * SparseScalarParser when the header is sparse,
     * NonEquidistantParser when the header is non equidistant and has no times,
     * otherwise EquidistantScalarParser.
     */
    private static SeamlessScalarParser getParser(List<String> locationIds, NetcdfStorageHeaderRequest header, String archiveUrl,
                                                  TimeSeriesContentHandler consumer, boolean isCoverage) {
        // Order matters: a sparse header is checked first and never reaches the non-equidistant
        // branch.
        if (header.isSparse()) {
            return new SparseScalarParser(header, consumer, locationIds, archiveUrl, httpClient, isCoverage);
        }
        else if (header.isNonEquidistant() && header.getTimes().length == 0) {
            return new NonEquidistantParser(consumer, isCoverage, header, httpClient, archiveUrl);
        }
        else {
            return new EquidistantScalarParser(header, httpClient, locationIds, consumer, archiveUrl, isCoverage);
        }
    }

    /**
     * Pairs the response holding the values with the response holding their flags.
     */
    public record ValueAndFlagResponses(HttpResponse<InputStream> valueResponse, HttpResponse<InputStream> flagResponse) {}

    /**
     * Consumes lines up to and including the first one that starts with startTag. Without a match
     * the reader ends up at end of stream. A null reader is a no-op.
     */
    public static void setReaderToCorrectStartLocation(String startTag, BufferedReader br) throws IOException {
        if (br == null) {
            return;
        }
        String line;
        while ((line = br.readLine()) != null) {
            if (line.startsWith(startTag)) {
                break;
            }
        }
    }
}
