/*
 * Writes tidal extremes from time series content to a CF netCDF file, with one row per station for
 * each configured parameter. `serialize` first calls `init`, which clears the state from any
 * earlier call, collects the stations and forecast times and reads the parameter setup from the
 * properties. It then declares the dimensions, variables and attributes on a
 * `NetcdfFormatWriter.Builder`, builds the writer and writes the values. `findContentIndex`,
 * `getTimeSeriesArray` and `getTimeSeriesSize` all move the shared time series and content-time
 * cursors of the `TimeSeriesContent`, so each one sets the index it needs before reading.
 */
package nl.ixvodex.netcdf;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import nl.ixvodex.util.ConfigException;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoDatumConsumer;
import nl.ixvodex.util.io.FileSerializer;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import ucar.ma2.ArrayDouble;
import ucar.ma2.ArrayInt;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.units.DateUnit;
import ucar.nc2.write.Nc4Chunking;
import ucar.nc2.write.Nc4ChunkingStrategy;
import ucar.nc2.write.NetcdfFileFormat;
import ucar.nc2.write.NetcdfFormatWriter;
import ucar.units.UnitException;

/**
 * Serializer to export CF compliant netCDF files with tidal extremes, their times and wave numbers per station.
 */
public final class NetcdfTidalTimeSeriesSerializer implements FileSerializer<TimeSeriesContent>, MetadataConsumer, GeoDatumConsumer, PropertiesConsumer {

    public final static String EXPORT_TYPE = "NETCDF-TIDAL_TIMESERIES";
    private static final int ID_CHAR_LENGTH = 64;
    private static final int NAME_CHAR_LENGTH = 255;
    /**
     * Cast to double when used as the fill value of the double value and time variables.
     */
    private static final float FLOAT_FILLVALUE = 9.96921E+36f; // default NetCDF float fillvalue
    /**
     * Fill value for the integer wave number cells past the end of a station's series.
     */
    private static final int INT_FILLVALUE = -2147483647; // NetCDF integer fillvalue
    /**
     * Sorted and without duplicates, so the reference times are written in ascending order.
     */
    private final TreeSet<Long> forecastTimes = new TreeSet<Long>();
    /**
     * Insertion order fixes the station row order, and every writer method iterates this map so
     * that its rows line up.
     */
    private final LinkedHashMap<String, TimeSeriesHeader> locationMap = new LinkedHashMap<String, TimeSeriesHeader>();
    private final LinkedList<String> parameters = new LinkedList<String>();
    /**
     * Maps each configured parameter id to its variable ids: index 0 is the time variable and
     * index 1 is the wave number variable.
     */
    private final Map<String, String[]> parameterInfo = new LinkedHashMap<>();
    private String timeUnitString;
    private DateUnit dateUnit = null;
    private Metadata metadata;
    private Properties properties = null;
    private GeoDatum outputGeoDatum = GeoDatum.WGS_1984; // default

    public NetcdfTidalTimeSeriesSerializer() {
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public final void setProperties(Properties props) {
        this.properties = props;
    }

    public final void serialize(TimeSeriesContent timeSeries, File file) throws Exception {

        // `init` must run first, because the dimensions and variables below depend on the maps and
        // the date unit it fills.
        init(timeSeries);

        NetcdfFormatWriter.Builder writer = createNewNetcdfFile(file);

        // Create the reference time variable
        long[] forecastTimes = LongArrayUtils.unbox(this.forecastTimes.toArray(new Long[this.forecastTimes.size()]));
        Map referenceMap = NetcdfUtils.createForecastReferenceTimeVariables(writer, forecastTimes, timeUnitString);

        Dimension stationDim = writer.addDimension("stations", locationMap.size());
        // The wave dimension's length is the largest count of available times over all series of
        // every parameter, including the wave number series.
        Dimension waveTimeDim = writer.addDimension("hwlwno", getTimeSeriesSize(timeSeries));

        // set fill mode to new filling of varaiable by default
        writer.setFill(true);

        NetcdfUtils.createCoordinateVariables(writer, outputGeoDatum, stationDim, true, true);
        NetcdfUtils.createStationVariables(writer, stationDim, "station_id", "station_names");

        //Create Parameter variables
        for (var parameterEntries : parameterInfo.entrySet()) {
            // For each parameter this declares three variables over (stations, hwlwno): the
            // extreme value in metres, its time and its wave number.
            String[] varIds = parameterEntries.getValue();
            List<Dimension> dims = Arrays.asList(stationDim, waveTimeDim);
            writer.addVariable(parameterEntries.getKey(), DataType.DOUBLE, dims)
                    .addAttribute(new Attribute("units", "m"))
                    .addAttribute(new Attribute("coordinates", String.format("station_id %s %s lat lon x y z", varIds[1], varIds[0])))
                    .addAttribute(new Attribute("_FillValue", (double) FLOAT_FILLVALUE));
            writer.addVariable(varIds[0], DataType.DOUBLE, dims)
                    .addAttribute(new Attribute("units", dateUnit.getUnitsString()))
                    .addAttribute(new Attribute("_FillValue", (double) FLOAT_FILLVALUE))
                    .addAttribute(new Attribute("standard_name", "time"))
                    .addAttribute(new Attribute("long_name", "time"));
            writer.addVariable(varIds[1], DataType.INT, dims)
                    .addAttribute(new Attribute("units", "n-th tidal wave since reference wave"))
                    .addAttribute(new Attribute("coordinates", String.format("station_id %s lat lon x y z", varIds[0])))
                    .addAttribute(new Attribute("_FillValue", INT_FILLVALUE));
        }

        //Set Global attributes
        NetcdfUtils.addGlobalAttributes(writer, metadata, "CF-1.6");
        NetcdfUtils.addGlobalAttributes(writer, metadata, "CF-1.6");
        writer.addAttribute(new Attribute("featureType", "timeSeries"));

        // cdm requirements attributes
        NetcdfUtils.addTemporalExtent(writer, timeSeries.getContentPeriod());
        NetcdfUtils.addSpatialExtent(writer, getGeometries(locationMap));

        // After `build` the header is fixed, so every variable and attribute has to be declared
        // above this point.
        try (NetcdfFormatWriter netcdfWriter = writer.build();) {
            // Write the forecast data.
            NetcdfUtils.writeForecastReferenceTimeVariableValues(netcdfWriter, referenceMap, timeUnitString);

            // Write the station data.
            NetcdfUtils.writeXYZVariableValues(netcdfWriter, locationMap.values(), outputGeoDatum);
            NetcdfUtils.writeStationVariableValues(netcdfWriter, locationMap.values(), "station_id", "station_names");

            for (var parameterEntries : parameterInfo.entrySet()) {
                String[] varIds = parameterEntries.getValue();
                // `varIds[0]` names both the time variable and the array of times that comes from
                // the parameter's own series.
                writeWaveData(netcdfWriter, timeSeries, parameterEntries.getKey(), varIds[0], (double) FLOAT_FILLVALUE);
                // The dimension's length holds every series, also a wave number series longer than
                // the values.
                writeWaveNumbers(netcdfWriter, timeSeries, varIds[1], waveTimeDim.getLength());
            }
        }
    }

    public void setGeoDatum(GeoDatum geoDatum) {
        this.outputGeoDatum = geoDatum;
    }

    /**
     * Create the NetCDF file at path :"file.path".
     */
    private NetcdfFormatWriter.Builder createNewNetcdfFile(File file) {

        // The default is netCDF3 format
        String writeFormat = "netcdf3";
        if (properties != null) {
            writeFormat = properties.getString("netCDFWriteFormat", "netcdf3");
        }

        if ("netcdf4".equalsIgnoreCase(writeFormat)) {
            NetcdfUtils.initNc4Lib();
            // The deflate level comes from "netCDF4DeflateLevel" and defaults to 5.
            int deflateLevel = properties == null ? 5 : properties.getInt("netCDF4DeflateLevel", 5); // 5 = moderate
            Nc4Chunking chunking = Nc4ChunkingStrategy.factory(Nc4Chunking.Strategy.standard, deflateLevel, true);
            return NetcdfFormatWriter.createNewNetcdf4(NetcdfFileFormat.NETCDF4, file.getPath(), chunking);
        }
        else {
            return NetcdfFormatWriter.createNewNetcdf3(file.getPath());
        }
    }

    /**
     * Rebuilds all per-call state and checks the configuration, throwing `ConfigException` when
     * the properties, the "variables" property or every parameter entry is missing or unusable.
     */
    private void init(TimeSeriesContent timeSeries) throws UnitException, ConfigException {

        // Prepare the time series, location information.
        locationMap.clear();
        forecastTimes.clear();
        parameters.clear();
        parameterInfo.clear();

        // Checks on the export properties
        if (properties == null) {
            throw new ConfigException(String.format("no properties defined for %s", getClass().getSimpleName()), null);
        }

        int timeSeriesCount = timeSeries.getTimeSeriesCount();
        for (int i = 0; i < timeSeriesCount; i++) {
            timeSeries.setTimeSeriesIndex(i);
            TimeSeriesHeader header = timeSeries.getTimeSeriesHeader();

            // Prepare the location information.
            if (!locationMap.containsKey(header.getLocationId())) {
                // The first header seen for a location supplies that station's geometry and
                // metadata, even if later series have other parameters.
                locationMap.put(header.getLocationId(), header);
            }


            if (!forecastTimes.contains(header.getForecastTime())) {
                // Prepare the forecast times.
                forecastTimes.add(header.getForecastTime());
            }
        }

        // The time unit follows the content's default time zone, and `dateUnit` later converts
        // epoch milliseconds to values in that unit.
        timeUnitString = NetcdfUtils.createTimeUnitString(timeSeries.getDefaultTimeZone());
        dateUnit = new DateUnit(timeUnitString);

        // allow multiple variables
        String variables = properties.getString("variables", null);
        if (variables == null) {
            throw new ConfigException(String.format("no 'variables' property defined for %s", getClass().getSimpleName()), null);
        }

        // For example, "variables" = "HW, LW" looks up the properties "HW" and "LW", each holding
        // "timeId,waveNumberId" (spaces around the comma allowed). Ids without such a property are
        // skipped, and repeated ids are added once.
        String[] varsArr = variables.split(",");
        for (String parId : varsArr) {
            String parIdSp = parId.trim(); // REM: also accept sapces in property 'variables'

            String varIds = properties.getString(parIdSp, null);
            if (varIds != null) {
                if (!parameterInfo.containsKey(parIdSp)) {
                    String[] separateParId = varIds.trim().split("\\s*,\\s*");
                    // Only the first two ids are used, so "t,n,x" keeps "t" and "n".
                    if (separateParId.length < 2) {
                        throw new ConfigException(String.format("property '%s' needs 'timeId,waveNumberId' for %s", parIdSp, getClass().getSimpleName()), null);
                    }
                    parameterInfo.putIfAbsent(parIdSp, separateParId);
                }
            }
        }
        if (parameterInfo.isEmpty()) {
            throw new ConfigException(String.format("no valid parameter properties found, nothing to do for %s", getClass().getSimpleName()), null);
        }
    }

    /**
     * Builds two station-by-time grids for one parameter, its values and their times, and pads
     * each station's shorter series with `fillValue`. For example, a station with 3 extremes next
     * to one with 5 gives 5 columns, and cells 3 and 4 of the first row are filled. Returns the
     * column count, which can be smaller than the dimension length.
     */
    private int writeWaveData(NetcdfFormatWriter writer, TimeSeriesContent timeSeries, String parameterId, String timeId, double fillValue) throws InvalidRangeException, IOException {

        int waveTimeSize = 0;
        TimeSeriesArrays tsaList = new TimeSeriesArrays(timeSeries.getTimeSeriesHeader().getClass(), locationMap.size());

        for (String locId : locationMap.keySet()) {
            // Throws a `RuntimeException` when a station has no series for this parameter, so
            // every station needs every configured parameter.
            int index = findContentIndex(timeSeries, parameterId, locId);
            TimeSeriesArray ts = getTimeSeriesArray(timeSeries, index);
            if (ts.size() > waveTimeSize) {
                waveTimeSize = ts.size();
            }
            tsaList.add(ts);
        }

        ArrayDouble.D2 waveParArr = new ArrayDouble.D2(tsaList.size(), waveTimeSize);
        ArrayDouble.D2 waveTimeArr = new ArrayDouble.D2(tsaList.size(), waveTimeSize);

        for (int row = 0; row < tsaList.size(); row++) {
            TimeSeriesArray ta = tsaList.get(row);
            for (int col = 0; col < waveTimeSize; col++) {
                double waveVal = (col < ta.size()) ? ta.getValue(col) : fillValue;
                waveParArr.set(row, col, waveVal);
                // Times are stored as numbers in the unit of `timeUnitString`, not as
                // milliseconds.
                double timeVal = (col < ta.size()) ? dateUnit.makeValue(new Date(ta.getTime(col))) : fillValue;
                waveTimeArr.set(row, col, timeVal);
            }
        }
        // Cells past `waveTimeSize` in the variable keep the fill value because fill mode is
        // switched on.
        writer.write(parameterId, waveParArr);
        writer.write(timeId, waveTimeArr);

        // Return the maximum size of the written or zero, if no locations exist
        return waveTimeSize;
    }

    /**
     * Writes the integer wave numbers from the series whose parameter id equals the wave number
     * variable id, one row per station in `locationMap` order.
     */
    private void writeWaveNumbers(NetcdfFormatWriter writer, TimeSeriesContent timeSeries, String parameterId, int waveTimeSize) throws InvalidRangeException, IOException {

        // Cells beyond a series' length get the integer fill value.
        ArrayInt.D2 waveNumbers = new ArrayInt.D2(locationMap.size(), waveTimeSize, false);

        int row = 0;
        for (String locId : locationMap.keySet()) {
            int index = findContentIndex(timeSeries, parameterId, locId);
            TimeSeriesArray ts = getTimeSeriesArray(timeSeries, index);
            for (int tsIndx = 0; tsIndx < waveTimeSize; tsIndx++) {
                // Values are truncated toward zero by the int cast, so 12.9 becomes 12.
                waveNumbers.set(row, tsIndx, tsIndx < ts.size() ? (int) ts.getValue(tsIndx) : INT_FILLVALUE);
            }
            row++;
        }
        writer.write(parameterId, waveNumbers);
    }

    /**
     * Returns the index of the first series with both ids. It leaves the content's series cursor
     * on the match, or on the last series when it throws.
     */
    private static int findContentIndex(TimeSeriesContent timeSeries, String parId, String locId) {

        for (int i = 0; i < timeSeries.getTimeSeriesCount(); i++) {
            timeSeries.setTimeSeriesIndex(i);
            TimeSeriesHeader header = timeSeries.getTimeSeriesHeader();
            if (header.getParameterId().equals(parId) && header.getLocationId().equals(locId)) {

                return i;
            }
        }
        throw new RuntimeException(String.format("failed to find content: parameterId=%s locationId=%s", parId, locId));
    }

    /**
     * Copies only the time steps where a time is available, so gaps in the content grid are
     * dropped and the array may be shorter than the content time count.
     */
    private static TimeSeriesArray<TimeSeriesHeader> getTimeSeriesArray(TimeSeriesContent timeSeries, int index) {

        timeSeries.setTimeSeriesIndex(index);
        TimeSeriesArray<TimeSeriesHeader> te = new TimeSeriesArray<TimeSeriesHeader>(timeSeries.getTimeSeriesHeader());

        for (int timeIndex = 0; timeIndex < timeSeries.getContentTimeCount(); timeIndex++) {
            timeSeries.setContentTimeIndex(timeIndex);
            if (timeSeries.isTimeAvailable()) {
                te.put(timeSeries.getTime(), timeSeries.getValue());
            }
        }

        return te;
    }

    /**
     * Counts the available times of each series and keeps the maximum. For example, series with 4,
     * 7 and 6 available times give 7, and no series gives 0.
     */
    private static int getTimeSeriesSize(TimeSeriesContent timeSeries) {

        int size = 0;

        for (int index = 0; index < timeSeries.getTimeSeriesCount(); index++) {
            timeSeries.setTimeSeriesIndex(index);

            int nAvail = 0;

            for (int timeIndex = 0; timeIndex < timeSeries.getContentTimeCount(); timeIndex++) {
                timeSeries.setContentTimeIndex(timeIndex);
                if (timeSeries.isTimeAvailable()) {
                    nAvail++;
                }
            }

            if (nAvail > size) {
                size = nAvail;
            }

        }

        return size;
    }

    /**
     * Keeps `locationMap` order so that the spatial extent is built from the same stations that
     * are written as rows.
     */
    private Geometry[] getGeometries(LinkedHashMap<String, TimeSeriesHeader> locations) {
        Geometry[] geometries = new Geometry[locations.size()];
        int i = 0;
        for (TimeSeriesHeader header : locations.values()) {
            geometries[i++] = header.getGeometry();
        }
        return geometries;
    }
}
