package nl.ixvodex.netcdf;

import java.net.URL;

import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * Imports the latest forecast from a NetCDF storage catalog using the default NetCDF time series parser.
 */
public final class NetcdfStorageLatestForecastScalarTimeSeriesServerParser implements ServerParser<TimeSeriesContentHandler>, PropertiesConsumer {
    /**
     * These stay null until setProperties is called. parse passes them on as they are.
     */
    private String relativePath = null;
    private String filePattern = null;
    private String dataServerURL = null;

    public NetcdfStorageLatestForecastScalarTimeSeriesServerParser() {
    }

    /**
     * Retrieve the time series from the configured server.
     *
     * @param archiveUrl : base url to which the /catalog part is appended.
     * @param username   : passed on to the time series parser.
     * @param password   : passed on to the time series parser.
     * @param consumer   : the time series consumer.
     */
    @Override
    public void parse(URL archiveUrl, String username, String password, TimeSeriesContentHandler consumer) throws Exception {
        URL url = NetcdfStorageLatestForecastParserUtil.getImportUrl(archiveUrl, relativePath, filePattern, dataServerURL);
        // A new parser is created for every call, so no state is shared between imports.
        NetcdfTimeSeriesParser timeSeriesParser = new NetcdfTimeSeriesParser("NETCDF-CF_TIMESERIES"); // Use the default parser.
        timeSeriesParser.parse(url, username, password, consumer);
    }

    public void setProperties(Properties properties) {
        // relativePath is a date pattern and is formatted with the current time. filePattern is
        // the date pattern of the dataset file names.
        relativePath = properties.getString("relativePath");
        filePattern = properties.getString("filePattern");
        // The key is "dataServerUrl". Its value becomes the prefix of the import url.
        dataServerURL = properties.getString("dataServerUrl");
    }
}
