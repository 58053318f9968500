/*
 * Turns a batch of gridded time series into one NetCDF file in two phases. First, write scans
 * every series, taking note of its geometry, forecast time and z-layer height. When compacting is
 * on, it also takes note of each parameter's extremes and resolution. Second, it declares
 * dimensions and variables on the shared writerBuilder, builds the writer and writes the values.
 * The geometrys array, indexed by time series index, is shared by write, createDataVariables and
 * writeData, and a null entry makes each of them skip that series. compactConstantsMap is filled
 * before the variables are created, and getArray and setArrayValues read it later, so the integer
 * packing declared for a variable is also the packing used for its data arrays.
 */
package nl.ixvodex.netcdf;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.util.Box;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CollectionUtils;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.NumberType;
import nl.ixvodex.util.UnmodifiableList;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.ArrayByte;
import ucar.ma2.ArrayFloat;
import ucar.ma2.ArrayShort;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Dimension;
import ucar.nc2.Variable;
import ucar.nc2.write.NetcdfFormatWriter;

/**
 * Each distinct varname becomes one data variable with a time axis, an optional realization or z
 * axis, and the grid's own axes. The first series with that name and a usable geometry defines the
 * variable.
 */
public class NetcdfGridTimeSeriesSerializer extends NetcdfTimeSeriesAbstractSerializer {

    private static final Logger log = LogManager.getLogger();

    //Settings
    public static final String INCLUDE_GRID_EXTREMES = "includeGridExtremes";


    /**
     * When false, write requires exactly one ensemble member and drops the realization dimension,
     * so writeData uses -1 as the ensemble index.
     */
    private boolean writeRealizationDimension = true;

    /**
     * Enable experimental scaling/offsetting of integer netcdf data in combination with variables having a 'scale_factor'
     * and 'add_offset' attribute
     */
    private boolean tryCompacting = false; // experimental option, default off

    // 8 and 16 bit int are the default
    private static final UnmodifiableList<NumberType> DEFAULT_ALLOWED_INT_NUMBER_TYPES = NumberType.clasz.list(NumberType.INT8, NumberType.INT16);
    /**
     * Filled by NetcdfUtils.fillCompactConstantsMap from the collected extremes. An entry for a
     * name makes getArray choose a byte or short array and makes setArrayValues pack values with
     * that entry's offset and scale.
     */
    private final LinkedHashMap<String, CompactingConstants> compactConstantsMap = new LinkedHashMap<>();

    /**
     * Must be called before write, because write reads the flag both when validating ensemble
     * members and when writing data.
     */
    void setWriteRealizationDimension(boolean writeRealizationDimension) {
        this.writeRealizationDimension = writeRealizationDimension;
    }

    /**
     * Every abort path below returns before anything is added to writerBuilder, so a rejected
     * batch defines no variables and builds no writer.
     */
    @Override
    protected void write(TimeSeriesContent content) throws Exception {
        // content contains all time series from 1 export job, which can be number of locations and
        // parameters.
        // The timeseries are grouped by geometry, forecastTime (part of reference time variable) and
        // parameter (data varname).
        // All times should have the same geometry in the same time series. In netCDFGrid
        // export each timeseries is expected to represent 1 datavariable per geometry and forecast time group, with
        // all the times within the timeseries as values with the time dimension

        if (content.getTimeSeriesCount() < 1) {
            log.error("No timeSeries found to export to netcdf, export will be aborted.");
            return;
        }
        if(properties != null) {
            // Re-read on every call with false as the default. Only when properties is null does
            // the field keep its earlier value.
            tryCompacting = properties.getBool("tryCompactingNetCDFData", false);
        }
        // Becomes false as soon as any series has a time that is both available and not missing.
        boolean allDataMissing = true;

        int timeSeriesCount = content.getTimeSeriesCount();
        // These two arrays run in parallel, by time series index. A null geometry together with
        // Long.MIN_VALUE marks a skipped series.
        Geometry[] geometrys = new Geometry[timeSeriesCount];
        long[] forecastTimes = new long[timeSeriesCount];

        // Keyed by parameter id. These maps are filled only when tryCompacting is on.
        final HashMap<String, Float> maxValues = new HashMap<>();
        final HashMap<String, Float> minValues = new HashMap<>();
        final HashMap<String, Float> valueResolutions = new HashMap<>();

        // Store the domain header plus the existing values for all its domain headers by its domain parameter id.
        Map<String, Box<Set<Double>, TimeSeriesHeader>> domainHeaders = new HashMap<>();

        for (int timeSeriesIndex = 0; timeSeriesIndex < timeSeriesCount; timeSeriesIndex++) {
            content.setTimeSeriesIndex(timeSeriesIndex);
            TimeSeriesHeader timeSeriesHeader = content.getTimeSeriesHeader();

            if (content.getContentTimeCount() < 1) { // no data times for this time series
                log.warn("Only missing data found in time series to export to netcdf, this time series will be skipped. Parameter: "
                        + timeSeriesHeader.getParameterId() + ", location: " + timeSeriesHeader.getLocationId());
                // store null
                geometrys[timeSeriesIndex] = null;
                // Skipped series keep this marker value in the array passed to
                // createForecastReferenceTimeVariables.
                forecastTimes[timeSeriesIndex] = Long.MIN_VALUE;
                continue;
            }

            // A series with exactly one domain parameter is treated as a z layer. Its height joins
            // the set of distinct heights for that parameter, and the first header seen is copied
            // as a template for the axis. This happens before the all-missing check, so a height
            // from a series that is later skipped still gets a slot on the z axis.
            if (timeSeriesHeader.getDomainParameterCount() == 1) {
                // Store the domain and the existing domain values in a Box by its domain parameter id.
                domainHeaders.computeIfAbsent(timeSeriesHeader.getDomainParameterId(0), (parameterId) -> new Box<>(new HashSet<>(), new DefaultTimeSeriesHeader(timeSeriesHeader)))
                        .getObject0().add(timeSeriesHeader.getHeight());
            }

            boolean allMissingForTimeSeries = true;
            Geometry geometry = null;
            int contentTimeCount = content.getContentTimeCount();
            // The reference geometry is the one from the first time that has a non-missing value.
            // Any later non-missing time with a different geometry aborts the whole export.
            for (int contentTimeIndex = 0; contentTimeIndex < contentTimeCount; contentTimeIndex++) {
                content.setContentTimeIndex(contentTimeIndex);
                if (content.isTimeAvailable() && !content.isValueMissing()) {
                    //at this point we know there is data
                    allDataMissing = false;
                    allMissingForTimeSeries = false;

                    Geometry currentGeometry = content.getGeometry();
                    // Times whose geometry is null are left out of the comparison. If every time
                    // is null, geometry stays null and the export aborts just below.
                    if (currentGeometry != null) { // geometry can be null, but it is not good practice
                        if (geometry == null) { // first copy this geometry as reference
                            geometry = currentGeometry;
                        } else if (!currentGeometry.equals(geometry)) {
                            log.error("Time series has different geometries for different times. " +
                                    "For a netcdf Grid export for a given timeseries all times must have the same geometry.");
                            return;
                        }
                        // Called once per non-missing time, so the extremes and the finest
                        // resolution cover every time of every series with the same parameter id.
                        if (tryCompacting) {
                            fillCompactingMaps(content, maxValues, minValues, valueResolutions, timeSeriesHeader.getParameterId(), geometry);
                        }
                    }
                }
            }
            // Reached when the series has times, but none of them is available with a non-missing
            // value.
            if (allMissingForTimeSeries) {
                log.warn("Only missing data found in time series to export to netcdf, this time series will be skipped. Parameter: {}, location: {}",
                        timeSeriesHeader.getParameterId(), timeSeriesHeader.getLocationId());
                // store null
                geometrys[timeSeriesIndex] = null;
                forecastTimes[timeSeriesIndex] = Long.MIN_VALUE;

                continue;
            }
            if (geometry == null) {
                log.error("No geometry found for this timeseries, export will be aborted");
                return;
            }
            // Only regular or curvilinear grids and irregular geometries are accepted. Any other
            // geometry type aborts the export.
            if (geometry.getType().isGrid() || NetcdfUtils.isIrregularGeometry(geometry)) {
                //store geometry
                geometrys[timeSeriesIndex] = geometry;
            } else {
                log.error("Geometry for this timeseries is not a valid regular, curvilinear or irregular grid and cannot be exported with netcdf export, " +
                        "export will be aborted.");
                return;
            }
            // Only series that pass every check record their real forecast time.
            forecastTimes[timeSeriesIndex] = timeSeriesHeader.getForecastTime();
        }

        // Every series was skipped, so no file content is produced.
        if (allDataMissing) {
            log.error("Only missing data found to export to netcdf, export will be aborted for file: {}", fileToWrite);
            return;
        }

        // The packing constants are derived once, after the full scan. Only 8-bit and 16-bit
        // integer types are candidates.
        if (tryCompacting) {

            NetcdfUtils.fillCompactConstantsMap(maxValues, minValues, valueResolutions, DEFAULT_ALLOWED_INT_NUMBER_TYPES, compactConstantsMap);
        }

        //all the time series can have different timelines.
        //The time values of all time series will be merged into 1 shared time dimension for all variables of this export.
        int timeCount = getTimeCount(content);
        // One time unit and one time dimension are shared by every data variable in the file.
        String timeUnit = NetcdfUtils.createTimeUnitString(content.getDefaultTimeZone());
        Dimension timeDimension = NetcdfUtils.createTimeVariable(writerBuilder, timeCount, timeUnit);
        Map<Long, ForecastReferenceTimeVariableProperties> forecastReferenceTimeVariables
                = NetcdfUtils.createForecastReferenceTimeVariables(writerBuilder, forecastTimes, timeUnit);
        // Example: with writeRealizationDimension false, a single member makes the list empty, so
        // no realization dimension is created, while three members raise an IOException.
        List<Integer> ensembleIndices = createEnsembleIndicesList(content);
        if (!writeRealizationDimension) {
            if (ensembleIndices.size() != 1) {
                throw new IOException("Config.Error: option 'writeRealizationDimension' can only be used when exporting ensembles with exactly 1 ens.member");
            } else {
                ensembleIndices.clear();
            }
        }
        // Holds whenever at least one ensemble index remains after the check above.
        boolean hasRealizationDimension = !ensembleIndices.isEmpty();
        Dimension realizationDimension = null;
        if (hasRealizationDimension)
            realizationDimension = NetcdfUtils.createRealizationVariable(writerBuilder, ensembleIndices.size());

        // Create the Dimension and Variable for all the ZLayer domains.
        // Every time series for a give ZLayer domain part will have the same Dimension; other z layer domains will use other Variables and Dimensions.
        Map<String, Box<Dimension, double[]>> zVariables = createZVariablesAndDimensions(domainHeaders);

        // Create a grid Variable based on a geometry. The same gridVariable is used for all times and timeseries to describe the topology.
        // All grid Variables yet don't have any values.
        Map<Geometry, GridVariableProperties> gridVariables = NetcdfUtils.createGridVariables(writerBuilder, geometrys, false, false);
        // Used both as the variables' missing value and as the fill value for unavailable times.
        float missingValue = content.getDefaultMissingValue();

        //Create all data Variables.
        // Every variable depends on the time dimension, the grid, the forecast time and the Z coordinate dimension (when there is a z coordinate).
        createDataVariables(writerBuilder, content, timeDimension, realizationDimension, zVariables,
                geometrys, gridVariables, forecastReferenceTimeVariables, missingValue, ensembleIndices);

        // add Attributes
        NetcdfUtils.addGlobalAttributes(writerBuilder, metadata, "CF-1.6,UGRID-0.9");
        // Variable and attribute definitions must all be complete here, because the writer built
        // below is used only to write values.
        addGlobalAttributesFromTimeSeriesProperties(content);

        // write content (and metadata for content if any)
        try (NetcdfFormatWriter writer = writerBuilder.build()) {

            // Coordinate values are written before data values. Each variable written here was
            // declared earlier on writerBuilder.
            NetcdfUtils.writeTimeVariableValues(writer, content, timeUnit);

            NetcdfUtils.writeForecastReferenceTimeVariableValues(writer, forecastReferenceTimeVariables, timeUnit);

            if (hasRealizationDimension) {// only write realization variable if it exists
                NetcdfUtils.writeRealizationVariableValues(writer, ensembleIndices);
            }

            // Write all z variable values
            CollectionUtils.forEach(zVariables, (varname, zValueBox) -> NetcdfUtils.writeZVariableValues(writer, varname, zValueBox.getObject1()));

            // Write all grid Variables values based on geometry
            NetcdfUtils.writeGridVariablesValues(writer, gridVariables, null);

            // Write all the other Variable values based on the geometry
            writeData(writer, content, geometrys, ensembleIndices, zVariables, missingValue);

            // close
            beforeClose(writer);
        } //try resources autoclose
    }

    /**
     * Builds one axis dimension per domain parameter id, with a length equal to the number of
     * distinct heights. Example: heights {10.0, 2.5, 5.0} give the axis [2.5, 5.0, 10.0] with
     * length 3.
     */
    private Map<String, Box<Dimension, double[]>> createZVariablesAndDimensions(Map<String, Box<Set<Double>, TimeSeriesHeader>> domainHeaders) throws Exception {
        Map<String, Box<Dimension, double[]>> domainAxes = new HashMap<>();
        CollectionUtils.forEach(domainHeaders.values(), (domainMap) -> {
            Set<Double> domainValues = domainMap.getObject0();
            // Sorting fixes the order of the axis values. writeData finds a layer's slot by
            // searching this same array.
            double[] ds = DoubleArrayUtils.unbox(Clasz.boxedDoubles.newArrayFrom(domainValues));
            Arrays.sort(ds);
            TimeSeriesHeader header = domainMap.getObject1();
            // The copied header from the first series with this domain parameter supplies the axis
            // metadata.
            Dimension dimension = NetcdfUtils.createDomainAxisVariable(writerBuilder, header.getDomainParameterId(0), header, 0, ds.length, DataType.DOUBLE);
            CollectionUtils.extend(domainAxes, header.getDomainParameterId(0), new Box<>(dimension, ds));
        });
        return domainAxes;
    }

    /**
     * Folds one time step into the running per-name finest resolution, maximum and minimum. Once
     * any time step reports a NaN resolution, that name's resolution stays NaN, and this method
     * stops updating its extremes.
     */
    private static void fillCompactingMaps(TimeSeriesContent content, Map<String, Float> maxValues, Map<String, Float> minValues, Map<String, Float> valueResolutions,
                                           String varName, Geometry geometry) {
        if (!content.isTimeAvailable())
            return;
        // The buffer is allocated on every call and holds one value per geometry cell.
        float[] valueBuffer = new float[geometry.size()];
        float valueResolution = content.getValueResolution();
        Float constantsMapResolutionValue = valueResolutions.get(varName);

        // Don't find strictest resolution once a resolution is unknown (NaN).
        if (constantsMapResolutionValue != null && Float.isNaN(constantsMapResolutionValue)) {
            return;
        }else if (Float.isNaN(valueResolution)) {
            // Recording NaN makes every later call for this name return at the earlier check.
            valueResolutions.put(varName, Float.NaN);
            return;
        }

        // The smaller value wins. Example: 0.1 followed by 0.01 leaves 0.01.
        if (constantsMapResolutionValue == null || valueResolution < constantsMapResolutionValue) {
            valueResolutions.put(varName, valueResolution);
        }

        // Find min max values
        try {
            content.readCoverageValues(valueBuffer);
            // The infinite defaults ensure the first finite extreme always replaces them.
            float maxOfCurrentVarName = maxValues.getOrDefault(varName, Float.NEGATIVE_INFINITY);
            float minOfCurrentVarName = minValues.getOrDefault(varName, Float.POSITIVE_INFINITY);
            // NaN cells are ignored when taking the extremes.
            float currentMax = FloatArrayUtils.maxSkipNaN(valueBuffer);
            float currentMin = FloatArrayUtils.minSkipNaN(valueBuffer);
            if (currentMax > maxOfCurrentVarName)
                maxValues.put(varName, currentMax);
            if (currentMin < minOfCurrentVarName)
                minValues.put(varName, currentMin);
        } catch (IOException e) {
            log.error("Error while reading values for parameter:" + varName);
            // The read failure is rethrown unchecked, which ends write.
            throw new RuntimeException(e);
        }
    }

    /**
     * Declares one data variable per distinct varname. The grid, forecast reference time and z
     * dimension all come from the first series with that name and a non-null geometry.
     */
    private void createDataVariables(NetcdfFormatWriter.Builder writerBuilder, TimeSeriesContent content,
                                     Dimension timeDimension, Dimension realizationDimension,
                                     Map<String, Box<Dimension, double[]>> zVariables,
                                     Geometry[] geometrys, Map<Geometry, GridVariableProperties> gridVariables,
                                     Map<Long, ForecastReferenceTimeVariableProperties> forecastReferenceTimeVariables,
                                     float missingValue, List<Integer> ensembleIndices) throws Exception {
        Set<String> varnames = new HashSet<>();
        int timeSeriesCount = content.getTimeSeriesCount();
        for (int timeSeriesIndex = 0; timeSeriesIndex < timeSeriesCount; timeSeriesIndex++) {
            content.setTimeSeriesIndex(timeSeriesIndex);
            TimeSeriesHeader timeSeriesHeader = content.getTimeSeriesHeader();
            String varname = getVarname(timeSeriesHeader);
            // Names are validated for every series, including the ones skipped below.
            checkNamingConventions(varname);
            Geometry geometry = geometrys[timeSeriesIndex];
            // Thanks to short-circuiting, a skipped series never registers its name, so a later
            // valid series with the same name can still define the variable.
            if (geometry == null || !varnames.add(varname))
                continue;

            // retrieve grid variable properties
            GridVariableProperties gridProperties = gridVariables.get(geometry);

            // get forecast reference time Variable to fill attribute "forecast_reference_time"
            ForecastReferenceTimeVariableProperties forecastProperties = forecastReferenceTimeVariables.get(timeSeriesHeader.getForecastTime());

            // Null when the series does not have exactly one domain parameter.
            Dimension zDimension = getZDimension(zVariables, timeSeriesHeader);

            // add data Variable to writerBuilder
            Variable.Builder<?> variableBuilder = NetcdfUtils.createGridDataVariable(writerBuilder, writeRealizationDimension, varname,
                    timeSeriesHeader, timeDimension, realizationDimension, zDimension,
                    gridProperties, null, forecastProperties, missingValue, variableDecoratorFunction, compactConstantsMap, ensembleIndices);

            // add GridExtremeVariables and its attribute when property option set to true
            if (properties != null && properties.getBool(NetcdfGridTimeSeriesSerializer.INCLUDE_GRID_EXTREMES, false)) {
                // Two companion variables, tagged "min" and "max", are declared alongside the data
                // variable and then linked to it through an ancillary-variables attribute.
                NetcdfUtils.createGridExtremeDataVariable(writerBuilder, varname, "min", timeSeriesHeader, timeDimension,
                        realizationDimension, null, missingValue, variableDecoratorFunction, compactConstantsMap, ensembleIndices);
                NetcdfUtils.createGridExtremeDataVariable(writerBuilder, varname, "max", timeSeriesHeader, timeDimension,
                        realizationDimension, null, missingValue, variableDecoratorFunction, compactConstantsMap, ensembleIndices);
                NetcdfUtils.addAncillaryVariablesAttribute(variableBuilder, varname, new String[]{"min", "max"});
            }
        }
    }

    /**
     * Only names containing a '/' or a '.' are rejected. Example: "air.temp" throws a
     * RuntimeException and ends the export.
     */
    private void checkNamingConventions(String name) {
        boolean matches = name.indexOf('/') < 0 && name.indexOf('.') < 0;
        if (matches)
            return;
        String message = String.format("Config.Error: '%s' is not a valid NetCDF variable, dimension, attribute or group name, such names should begin with a letter " +
                "and be composed of letters, digits and underscores only.", name);
        log.error(message);
        throw new RuntimeException(message);
    }

    /**
     * Every series with exactly one domain parameter, skipped or not, was added to domainHeaders
     * in write, so this lookup finds an entry.
     */
    private Dimension getZDimension(Map<String, Box<Dimension, double[]>> domainAxes,
                                    TimeSeriesHeader header) {
        return header.getDomainParameterCount() != 1 ? null : domainAxes.get(header.getDomainParameterId(0)).getObject0();
    }

    /**
     * For each series with a non-null geometry, writes one slab per content time. The content time
     * index is used directly as the position on the shared time dimension.
     */
    private void writeData(NetcdfFormatWriter writer, TimeSeriesContent content, Geometry[] geometrys, List<Integer> ensembleIndices,
                           Map<String, Box<Dimension, double[]>> zVariables, float missingValue) throws Exception {

        // A single buffer is reused and reallocated only when the slab size changes.
        float[] values = Clasz.floats.emptyArray();
        int timeSeriesCount = content.getTimeSeriesCount();
        for (int timeSeriesIndex = 0; timeSeriesIndex < timeSeriesCount; timeSeriesIndex++) {

            content.setTimeSeriesIndex(timeSeriesIndex);
            TimeSeriesHeader timeSeriesHeader = content.getTimeSeriesHeader();

            String varname = getVarname(timeSeriesHeader);
            // -1 means there is no realization axis, either because it is disabled or because no
            // ensemble index was found.
            int iEns = writeRealizationDimension ? NetcdfUtils.getRealizationIndex(timeSeriesHeader, ensembleIndices) : -1;
            Geometry geometry = geometrys[timeSeriesIndex];

            if (geometry != null) {

                // Write this time series content to the NetCDF file.
                int iZ = getZLayerIndex(zVariables, timeSeriesHeader);

                // Size and origin in non-unlimited dimensions, starting with unlimited dimension
                int[] shape;
                int[] origin;
                // The rank depends on whether the variable has an ensemble or z axis. Example: a
                // regular grid with 100 rows and 200 columns gives shape [1,100,200] and origin
                // [t,0,0], while z layer 2 gives shape [1,1,100,200] and origin [t,2,0,0].
                if (iEns == -1 && iZ == -1) {
                    if (NetcdfUtils.isIrregularGeometry(geometry)) {
                        // An irregular geometry has a single cell axis of length geometry.size().
                        shape = new int[2];
                        shape[0] = 1; // only 1 time s
                        shape[1] = geometry.size();
                        origin = new int[shape.length];
                        origin[1] = 0;
                    } else {
                        shape = new int[3];
                        shape[0] = 1; // only 1 time s
                        shape[1] = geometry.getRows();
                        shape[2] = geometry.getCols();
                        origin = new int[shape.length];
                        origin[1] = 0;
                        origin[2] = 0;
                    }
                } else {
                    // A variable can have either a realization axis or a z axis, but not both.
                    if (iZ != -1 && iEns != -1) {
                        throw new IOException("Z layers can not have an ensemble member");
                    }
                    if (NetcdfUtils.isIrregularGeometry(geometry)) {
                        shape = new int[3];
                        shape[0] = 1; // only 1 time
                        shape[1] = 1; // only 1 ensemble member or z layer
                        shape[2] = geometry.size();
                        origin = new int[shape.length];
                        // The second axis is the realization axis or the z axis, whichever is
                        // present.
                        origin[1] = iEns != -1 ? iEns : iZ; // first index after time
                        origin[2] = 0;
                    } else {
                        shape = new int[4];
                        shape[0] = 1; // only 1 time s
                        shape[1] = 1; // only 1 ensemble member or z layer
                        shape[2] = geometry.getRows();
                        shape[3] = geometry.getCols();
                        origin = new int[shape.length];
                        origin[1] = iEns != -1 ? iEns : iZ; // first index after time
                        origin[2] = 0;
                        origin[3] = 0;
                    }
                }

                int contentTimeCount = content.getContentTimeCount();
                for (int contentTimeIndex = 0; contentTimeIndex < contentTimeCount; contentTimeIndex++) {
                    content.setContentTimeIndex(contentTimeIndex);
                    // Only the time coordinate moves between iterations. The other origin entries
                    // stay fixed for the whole series.
                    origin[0] = contentTimeIndex;

                    // A fresh array is made for every time step. Its element type follows the
                    // packing chosen for this varname.
                    Array array = getArray(shape, varname);
                    int valueCount = (int) array.getSize();
                    if (values.length != valueCount)
                        values = new float[valueCount];
                    // Unavailable times are filled with missingValue. Float arrays then keep that
                    // value, while packed arrays turn it into the type's minimum.
                    if (content.isTimeAvailable()) {
                        try {
                            content.readCoverageValues(values);
                        } catch (IOException e) {
                            log.error("Error while reading values for parameter:" + content.getTimeSeriesHeader().getParameterId());
                            throw new RuntimeException(e);
                        }
                    } else { // No values available for this time: fill all with the missing value.
                        Arrays.fill(values, missingValue);
                    }

                    // The last two shape entries act as columns and rows. For an irregular [1,N]
                    // slab this gives N columns and 1 row.
                    setArrayValues(missingValue, values, varname, array, valueCount, shape[shape.length - 1], shape[shape.length - 2], geometry.getType().isRectangularGrid());

                    // write array
                    try {
                        // A rejected variable name becomes an IOException, and a range error
                        // becomes a RuntimeException. Either one ends the export.
                        writer.write(varname, origin, array);

                        // write grid extremes
                        if (properties != null && properties.getBool(NetcdfGridTimeSeriesSerializer.INCLUDE_GRID_EXTREMES, false))
                            NetcdfUtils.writeGridExtremesData(writer, varname, array, contentTimeIndex, iEns != -1 ? iEns : iZ);
                    } catch (IllegalArgumentException e) {
                        log.error("Invalid variable name based on CF-conventions: " + varname);
                        throw new IOException(e);
                    } catch (InvalidRangeException e) {
                        log.error("Invalid Range for parameter with id:" + content.getTimeSeriesHeader().getParameterId());
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    /**
     * Example: with axis [2.5, 5.0, 10.0], a height of 5.0 gives index 1. The result is -1 when
     * the header does not have exactly one domain parameter.
     */
    private static int getZLayerIndex(Map<String, Box<Dimension, double[]>> domainAxes, TimeSeriesHeader header) {
        return header.getDomainParameterCount() != 1 ? -1 :
                DoubleArrayUtils.indexOf(domainAxes.get(header.getDomainParameterId(0)).getObject1(), header.getHeight());
    }

    /**
     * Walks the output positions in row-major order and picks the source cell for each one. For
     * rectangular grids it reads the source rows from the bottom up. Example: with 3 rows and 2
     * columns, output 0 reads source 4 ((3-0-1)*2+0), and output 2 reads source 2.
     */
    private void setArrayValues(float missingValue, float[] values, String varname, Array array,
                                int valueCount, int cols, int rows, boolean rectangular) {
        // rectangular grids are written with the rows in reversed order
        int row = 0, col = 0, i = 0;
        CompactingConstants constants = compactConstantsMap.get(varname);
        while (i < valueCount) {
            // Irregular slabs have a single row, so the index is just the column.
            int index = (rectangular ? rows - row - 1 : row) * cols + col;
            float value = values[index];
            col++;
            if (col > cols - 1) {
                col = 0;
                row++;
            }

            // In the float path, NaN cells are written as missingValue.
            if (array instanceof ArrayFloat) {
                float toWrite = Float.isNaN(value) ? missingValue : value;
                array.setFloat(i++, toWrite);
            } else {
                // Integer add and rounding in case of compactConstantsMap.
                float addOffset = constants.getAddOffset();
                // Integer arrays exist only when getArray found constants for this name, so
                // constants is non-null here. Example: with offset 10 and scale 0.5, the value
                // 12.3 packs to round(4.6) = 5, while NaN or missingValue becomes the type's
                // MIN_VALUE.
                float scaleFactor = constants.getScaleFactor();
                if (array instanceof ArrayShort) {
                    short toWrite = !Float.isNaN(value) && value != missingValue ? (short) MathUtils.round((value - addOffset) / scaleFactor) : Short.MIN_VALUE;
                    array.setShort(i++, toWrite);
                } else if (array instanceof ArrayByte) {
                    byte toWrite = !Float.isNaN(value) && value != missingValue ? (byte) MathUtils.round((value - addOffset) / scaleFactor) : Byte.MIN_VALUE;
                    array.setByte(i++, toWrite);
                }
            }
        }
    }

    /**
     * Picks the element type for a slab. A signed byte array is used for INT8 constants, a signed
     * short array for any other constants, and a float array when compacting is off or the name
     * has no entry.
     */
    private Array getArray(int[] shape, String varname) {
        if (tryCompacting) {
            if (compactConstantsMap.get(varname) != null) {
                if (compactConstantsMap.get(varname).getNumberType() == NumberType.INT8) {
                    return new ArrayByte(shape, false);
                } else {
                    return new ArrayShort(shape, false);
                }
            }
        }
        return new ArrayFloat(shape);
    }
}
