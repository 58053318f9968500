package nl.ixvodex.netcdf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CompoundKey;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.PointsGeometry;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.ArrayFloat;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.Variable;
import ucar.nc2.write.NetcdfFormatWriter;

/**
 * Writes each parameter as a variable over (time, location, z). Series are grouped into locations
 * by exact x, y, and each location's layers are sorted by z. Every location of one parameter must
 * have the same number of layers and the same z values.
 */
public final class NetcdfZLayersTimeSeriesSerializer extends NetcdfTimeSeriesAbstractSerializer {
    private static final Logger log = LogManager.getLogger();
    private static final String Z_DIMENSION_NAME = "z";

    @Override
    protected void write(TimeSeriesContent timeSeriesContent) throws Exception {
        // With no series at all, only an error is logged and no file is built.
        if (timeSeriesContent.getTimeSeriesCount() < 1) {
            log.error("No timeSeries found to export to netcdf, export will be aborted.");
            return;
        }
        boolean[] dataAvailable = NetcdfUtils.getDataAvailableForTimeSeries(timeSeriesContent);
        // When every series holds only missing values, no file is built either.
        if (!isAnyDataAvailable(dataAvailable)) {
            log.error("Only missing data found to export to netcdf, export will be aborted.");
            return;
        }
        Map<String, List<Integer>> timeSeriesIndicesPerParameter = NetcdfUtils.getTimeSeriesIndicesPerParameter(timeSeriesContent, dataAvailable, false);

        // Create time variable
        int timeCount = getTimeCount(timeSeriesContent);
        String timeUnits = NetcdfUtils.createTimeUnitString(timeSeriesContent.getDefaultTimeZone());
        Dimension timeSeriesDimension = NetcdfUtils.createTimeVariable(writerBuilder, timeCount, timeUnits);

        // find the index for each  variable for the  Z values
        Map<String, ZLayersLocation[]> uniqueLocationsPerParameter = new HashMap<>();
        Map<String, Geometry> geometryPerParameter = new HashMap<>();
        Map<Geometry, List<TimeSeriesHeader>> headersPerGeometry = new HashMap<>();
        // Fills the three maps that every later step reads from, so it must run first. It throws
        // IllegalArgumentException for a non-point geometry or for locations whose z layers
        // differ.
        groupZLayers(timeSeriesIndicesPerParameter, timeSeriesContent, geometryPerParameter, headersPerGeometry, uniqueLocationsPerParameter);


        // Create geometry variables
        Geometry[] allGeometries = geometryPerParameter.values().toArray(new Geometry[geometryPerParameter.size()]);
        Map<Geometry, GridVariableProperties> gridVariableProperties = NetcdfUtils.createGridVariables(writerBuilder,
                allGeometries, true, true);

        // Z axes are keyed by the z values and the layer count, so parameters with the same z
        // layers share one axis variable.
        Map<CompoundKey<String, Integer>, DomainAxisVariableProperties> domainAxisVariableProperties = createZAxisPropertiesMap(writerBuilder,
                uniqueLocationsPerParameter, timeSeriesIndicesPerParameter, timeSeriesContent);

        // Create forecast reference times variables
        Map<String, Long> forecastTimePerVariable = NetcdfUtils.getForecastTimePerParameter(timeSeriesIndicesPerParameter, timeSeriesContent);
        long[] forecastTimes = LongArrayUtils.unbox(forecastTimePerVariable.values().toArray(new Long[forecastTimePerVariable.size()]));
        Map<Long, ForecastReferenceTimeVariableProperties> forecastReferenceTimeVariableProperties = NetcdfUtils.createForecastReferenceTimeVariables(writerBuilder, forecastTimes, timeUnits);

        // Create data variables
        final float defaultMissingValue = timeSeriesContent.getDefaultMissingValue();
        createDataVariables(writerBuilder, timeSeriesContent, timeSeriesIndicesPerParameter,
                timeSeriesDimension, geometryPerParameter, gridVariableProperties,
                uniqueLocationsPerParameter, domainAxisVariableProperties, forecastTimePerVariable,
                forecastReferenceTimeVariableProperties, defaultMissingValue);


        //write global attributes
        NetcdfUtils.addGlobalAttributes(writerBuilder, metadata, "CF-1.6");
        addGlobalAttributesFromTimeSeriesProperties(timeSeriesContent);

        // Every dimension, variable and attribute must be defined on the builder before this
        // build. After it, only values can be written.
        try (NetcdfFormatWriter netCDFFileWriter = writerBuilder.build()) {

            // Stored in the field because writeData writes through it.
            writer = netCDFFileWriter;
            //  write time variable values
            NetcdfUtils.writeTimeVariableValues(netCDFFileWriter, timeSeriesContent, timeUnits);

            // write spatial variable values
            NetcdfUtils.writeGridVariablesValues(netCDFFileWriter, gridVariableProperties, headersPerGeometry);

            NetcdfUtils.writeDomainAxisVariableValues(netCDFFileWriter, domainAxisVariableProperties);

            // write forecast reference time values
            NetcdfUtils.writeForecastReferenceTimeVariableValues(netCDFFileWriter, forecastReferenceTimeVariableProperties, timeUnits);
            // write dataVariables
            writeData(timeSeriesIndicesPerParameter, timeSeriesContent, geometryPerParameter, uniqueLocationsPerParameter, defaultMissingValue);

            // Runs inside the try block, so it still sees the open writer.
            beforeClose(netCDFFileWriter);
        }
    }

    /**
     * Writes the data values for each parameter.
     * For each location of a parameter the values of all z layers are written per time step, row after row.
     * <code>
     *  TimeSeriesIndices per Parameter (PAR1) and Locations (LOC1, LOC2, ...) and Z coordinates (Z1, Z2, ...)
     *     ^
     *     |
     *   PAR1,       LOC1 (x1, y1),         Z1, TIMESERIES_AT_Z1
     *   PAR1,       LOC1 (x1, y1),         Z2, TIMESERIES_AT_Z2
     *   PAR1,       LOC1 (x1, y1),         Z3, TIMESERIES_AT_Z3
     *   PAR1,       LOC2 (x2, y2),         Z1, TIMESERIES_AT_Z1
     *   PAR1,       LOC2 (x2, y2),         Z2, TIMESERIES_AT_Z2
     *   PAR1,       LOC2 (x2, y2),         Z3, TIMESERIES_AT_Z3
     * </code>
     *
     *
     * @param indices           the  TimeSeriesIndices per Parameter and Location
     * @param timeSeriesContent to access all the timeseries values
     * @throws IOException when a variable name is invalid
     */
    private void writeData(Map<String, List<Integer>> indices,
                           TimeSeriesContent timeSeriesContent, Map<String, Geometry> geometryPerParameter,
                           Map<String, ZLayersLocation[]> locationsPerParameter, float missingValue) throws IOException {
        // This buffer is reused across writes and only reallocated when the layer count changes.
        float[] values = Clasz.floats.emptyArray();
        for (Map.Entry<String, List<Integer>> entry : indices.entrySet()) {
            //based on the group of TimeSeries per parameter
            String parameterId = entry.getKey();
            Geometry geometry = geometryPerParameter.get(parameterId);
            ZLayersLocation[] locations = locationsPerParameter.get(parameterId);
            // The location index is the second dimension of the variable, so it follows the order
            // of the grouped locations.
            for (int dimension2 = 0; dimension2 < locations.length; dimension2++) {
                ZLayersLocation location = locations[dimension2];
                int[] timeSeriesIndices = location.getTimeSeriesIndices();
                // Each write covers one time step, one location and all of its layers. For
                // example, with 3 layers, 3 floats are written at origin {t, loc, 0}.
                int[] shape = {1, 1, location.size()};
                int[] origin = new int[shape.length];
                origin[1] = dimension2;
                for (int dimension0 = 0, timeCount = timeSeriesContent.getContentTimeCount(); dimension0 < timeCount; dimension0++) {
                    timeSeriesContent.setContentTimeIndex(dimension0);
                    origin[0] = dimension0;
                    Array data = new ArrayFloat(shape);
                    int size = (int) data.getSize();
                    // Size always equals the number of series of the location, so the loop below
                    // fills every slot.
                    if (values.length != size)
                        values = new float[size];
                    for (int i = 0; i < timeSeriesIndices.length; i++) {
                        timeSeriesContent.setTimeSeriesIndex(timeSeriesIndices[i]);
                        values[i] = timeSeriesContent.getValue();
                    }
                    //if value is NaN, set missing value
                    for (int i = 0; i < size; i++) {
                        float value = values[i];
                        if (Float.isNaN(value))
                            value = missingValue;
                        data.setFloat(i, value);
                    }
                    try {
                        writer.write(parameterId, origin, data);
                    } catch (IllegalArgumentException e) {
                        log.error("Invalid variable name based on CF-conventions: " + parameterId);
                        throw new IOException(e);
                    } catch (InvalidRangeException e) {
                        log.error("Invalid Range for parameter with id: " + parameterId);
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    /**
     * Returns on the first true value. An empty array yields false and logs a warning, in addition
     * to the caller's error.
     */
    private static boolean isAnyDataAvailable(boolean[] dataAvailable) {
        for (boolean b : dataAvailable) {
            if (b)
                return true;
        }
        log.warn("Only missing data found in time series to export to netcdf, this time series will be skipped.");
        return false;
    }

    /**
     * Creates z axis variables and returns Map of variable properties per z values and length of the axis (#of layers)
     *
     * @return a Map of properties structs per z values and axis length
     */
    private static Map<CompoundKey<String, Integer>, DomainAxisVariableProperties> createZAxisPropertiesMap(NetcdfFormatWriter.Builder writerBuilder,
                                                                                                            Map<String, ZLayersLocation[]> zLayersPerParameter,
                                                                                                            Map<String, List<Integer>> timeSeriesIndicesPerParameter,
                                                                                                            TimeSeriesContent timeSeriesContent) {
        Map<CompoundKey<String, Integer>, DomainAxisVariableProperties> variablesProperties = new HashMap<>();
        //create DomainAxis variable for each unique Domain axis (z values and length)
        Map<String, Integer> domainAxisPerName = new HashMap<>();
        // The key holds the z values and the layer count. A later parameter with the same z values
        // reuses this axis.
        for (Map.Entry<String, ZLayersLocation[]> entry : zLayersPerParameter.entrySet()) {
            String parameterId = entry.getKey();
            // Taking the first location is enough, because groupZLayers requires all locations of
            // a parameter to share their z values.
            float[] zValues = entry.getValue()[0].getZValues();
            int dimensionSize = zValues.length;
            CompoundKey<String, Integer> key = new CompoundKey<>(Arrays.toString(zValues), dimensionSize);
            if (variablesProperties.containsKey(key))
                continue; //already added
            // The name key is constant, so this counts the axes made so far. The axes are named
            // "z", "z2", "z3", and so on.
            Integer index = domainAxisPerName.get(Z_DIMENSION_NAME);
            if (index != null)
                index = index + 1;
            else
                index = 1;
            domainAxisPerName.put(Z_DIMENSION_NAME, index);
            String domainAxisVariableName = Z_DIMENSION_NAME + (index <= 1 ? "" : String.valueOf(index));
            //TODO: set z values for one of the timesSeries (do we want average?)
            timeSeriesContent.setTimeSeriesIndex(timeSeriesIndicesPerParameter.get(parameterId).get(0));
            TimeSeriesHeader timeSeriesHeader = timeSeriesContent.getTimeSeriesHeader();

            // Adds a dimension and a coordinate variable with the same name, which the data
            // variables then refer to.
            Dimension dimension = createZAxisVariable(writerBuilder, domainAxisVariableName, dimensionSize);
            DomainAxisVariableProperties properties = new DomainAxisVariableProperties();
            properties.setDomainAxisDimension(dimension);
            properties.setDomainAxisVariableName(domainAxisVariableName);
            properties.setDomainAxisVariableValues(zValues);

            variablesProperties.put(key, properties);
        }
        return variablesProperties;
    }


    /**
     * @param zAxisLength defines Domain axis length
     * @return Domain axis dimension
     */
    private static Dimension createZAxisVariable(NetcdfFormatWriter.Builder writerBuilder, String name, int zAxisLength) {
        // The axis is stored as float in metres, with positive up and axis Z.
        DataType dataType = DataType.FLOAT;
        Dimension zDomainAxisDimension = writerBuilder.addDimension(name, zAxisLength);
        List<Dimension> dims = new ArrayList<>();
        dims.add(zDomainAxisDimension);
        Variable.Builder variableBuilder = NetcdfUtils.createVariable(writerBuilder, name, dataType, dims, name, name, "m", 9.969209968386869E36, null);
        variableBuilder.addAttribute(new Attribute("positive", "up"));
        variableBuilder.addAttribute(new Attribute("axis", "Z"));
        return zDomainAxisDimension;
    }

    private static void createDataVariables(NetcdfFormatWriter.Builder writerBuilder, TimeSeriesContent timeSeriesContent,
                                            Map<String, List<Integer>> timeSeriesIndicesPerParameter,
                                            Dimension timeDimension,
                                            Map<String, Geometry> geometryPerParameter,
                                            Map<Geometry, GridVariableProperties> gridVariablePropertiesMap,
                                            Map<String, ZLayersLocation[]> zLayersTimeSeriesIndicesPerParameter,
                                            Map<CompoundKey<String, Integer>, DomainAxisVariableProperties> domainAxisVariablePropertiesPerLength,
                                            Map<String, Long> forecastReferenceTimePerVariable,
                                            Map<Long, ForecastReferenceTimeVariableProperties> forecastReferencePropertiesPerTime,
                                            float missingValue
    ) throws Exception {
        for (Map.Entry<String, List<Integer>> entry : timeSeriesIndicesPerParameter.entrySet()) {
            String parameterId = entry.getKey();
            List<Integer> timeSeriesIndices = entry.getValue();
            // If a variable with this name already exists in the root group, it is left as it is
            // and not defined again.
            Optional<Variable.Builder<?>> ncVariable = writerBuilder.getRootGroup().findVariableLocal(parameterId);
            if (ncVariable.isPresent())
                continue;
            // The header of the first series of the parameter supplies the variable's attributes.
            timeSeriesContent.setTimeSeriesIndex(timeSeriesIndices.get(0));
            TimeSeriesHeader timeSeriesHeader = timeSeriesContent.getTimeSeriesHeader();
            Geometry geometry = geometryPerParameter.get(parameterId);
            GridVariableProperties gridVariableProperties = gridVariablePropertiesMap.get(geometry);
            ZLayersLocation[] zLayersTimeSeriesIndices = zLayersTimeSeriesIndicesPerParameter.get(parameterId);
            // This key must be built the same way as in createZAxisPropertiesMap: the z values and
            // the layer count of the first location.
            CompoundKey<String, Integer> key = new CompoundKey<>(Arrays.toString(zLayersTimeSeriesIndices[0].getZValues()), zLayersTimeSeriesIndices[0].size());
            DomainAxisVariableProperties domainAxisVariableProperties = domainAxisVariablePropertiesPerLength.get(key);
            Long forecastReferenceTime = forecastReferenceTimePerVariable.get(parameterId);
            ForecastReferenceTimeVariableProperties forecastReferenceVariableProperties = forecastReferencePropertiesPerTime.get(forecastReferenceTime.longValue());
            DomainAxisVariableProperties[] domainAxisVariableProperties1 = new DomainAxisVariableProperties[1];
            domainAxisVariableProperties1[0] = domainAxisVariableProperties;
            // create variable with (time, location, z) dimensions
            NetcdfUtils.createGridDataVariable(writerBuilder, parameterId, timeSeriesHeader, timeDimension, null, null, gridVariableProperties, domainAxisVariableProperties1, forecastReferenceVariableProperties, missingValue, null, Collections.emptyMap(), new ArrayList<>());
        }
    }

    /**
     * A reorganization of the timeSeries indices when e.g. each TimeSeries is having a different Z dimension
     * This function merges TimeSeries with identical (x, y) coordinates.
     *
     * @param indices     input timeSeriesIndices per parameter
     * @param groupedLocationsPerParameter output created zLayersTimeSeriesIndices (originalIndices everything is grouped) per parameter
     */
    private static void groupZLayers(Map<String, List<Integer>> indices, TimeSeriesContent timeSeriesContent,
                                     Map<String, Geometry> geometryPerParameter,
                                     Map<Geometry, List<TimeSeriesHeader>> headersPerGeometry,
                                     Map<String, ZLayersLocation[]> groupedLocationsPerParameter) {

        for (Map.Entry<String, List<Integer>> entry : indices.entrySet()) {
            String parameter = entry.getKey();
            List<Integer> originalIndices = entry.getValue();
            // LinkedHashMap keeps the first-seen order, so location indices in the file follow the
            // input order of the series. The same order is used for geoPoints and headers.
            Map<CompoundKey<Double, Double>, List<ZTimeSeries>> zTimeSeriesPerCompoundKey = new LinkedHashMap<>();
            for (Integer index : originalIndices) {
                timeSeriesContent.setTimeSeriesIndex(index);
                TimeSeriesHeader header = timeSeriesContent.getTimeSeriesHeader();
                Geometry geometry = header.getGeometry();
                if (!(geometry instanceof GeoPoint))
                    throw new IllegalArgumentException("NetcdfZLayersTimeSeriesSerializer only supports GeoPoint geometry and not "
                            + geometry.getType());
                GeoPoint geoPoint = (GeoPoint) geometry;
                // Points are matched on exact double x and y. Coordinates that differ even
                // slightly end up as separate locations.
                CompoundKey<Double, Double> compoundKey = new CompoundKey<>(geoPoint.getX(), geoPoint.getY());
                if (zTimeSeriesPerCompoundKey.containsKey(compoundKey)) {
                    zTimeSeriesPerCompoundKey.get(compoundKey).add(new ZTimeSeries(header, index));
                } else {
                    List<ZTimeSeries> zTimeSeries = new ArrayList<>();
                    zTimeSeries.add(new ZTimeSeries(header, index));
                    zTimeSeriesPerCompoundKey.put(compoundKey, zTimeSeries);
                }
            }

            ZLayersLocation[] zLayersLocations = new ZLayersLocation[zTimeSeriesPerCompoundKey.size()];
            List<TimeSeriesHeader> headers = new ArrayList<>();
            GeoPoint[] geoPoints = new GeoPoint[zTimeSeriesPerCompoundKey.size()];
            ZTimeSeries[] existingZLayers = null;
            int index = 0;
            for (List<ZTimeSeries> zTimeSeries : zTimeSeriesPerCompoundKey.values()) {
                ZTimeSeries[] zLayers = zTimeSeries.toArray(new ZTimeSeries[zTimeSeries.size()]);
                // Sorting by ascending z makes layer index 0 the lowest z.
                Arrays.sort(zLayers, Comparator.comparingDouble(ZTimeSeries::getZ));

                // Each location is compared only with the previous one. Because the check is
                // transitive, every location must match the first.
                if (existingZLayers != null)
                    checkZLayers(parameter, existingZLayers, zLayers);
                existingZLayers = zLayers;
                ZLayersLocation zLayersLocation = new ZLayersLocation(zLayers);
                zLayersLocations[index] = zLayersLocation;
                // The location's point comes from its lowest-z series.
                geoPoints[index++] = zLayersLocation.getFirstGeoPoint();
                headers.add(zLayersLocation.getFirstHeader());
            }
            groupedLocationsPerParameter.put(parameter, zLayersLocations);
            // This geometry is the key into both gridVariableProperties and headersPerGeometry.
            PointsGeometry pointsGeometry = new PointsGeometry(geoPoints);
            geometryPerParameter.put(parameter, pointsGeometry);
            headersPerGeometry.put(pointsGeometry, headers);
        }
    }

    /**
     * Check if there is again the same number of z layers for each locationd and if the z values are the same.
     * @param parameter the parameterId for wich the z layers must be checked
     * @param first an array with the ZTimeSeries (locationId x, locationId y, z, value)
     * @param second an array with the ZTimeSeries (locationId x, locationId y, z, value)
     */
    private static void checkZLayers(String parameter, ZTimeSeries[] first, ZTimeSeries[] second) {
        // The z values are compared as floats after the cast from double.
        float[] firstZ = ZLayersLocation.getZValues(first);
        float[] secondZ = ZLayersLocation.getZValues( second);

        // The counts are checked first, so the element comparison only runs on arrays of equal
        // length.
        if ( firstZ.length != secondZ.length)
            throwException(parameter, first, second, firstZ, secondZ);

        if (!FloatArrayUtils.equals(firstZ, 0, firstZ.length, secondZ, 0, secondZ.length)) {
            throwException(parameter, first, second, firstZ, secondZ);
        }
    }

    /**
     * Always throws. Callers rely on it never returning normally.
     */
    private static void throwException(String parameter, ZTimeSeries[] first, ZTimeSeries[] second, float[] firstZ, float[] secondZ) {
        throw new IllegalArgumentException("Parameter " + parameter
                + " should have the same  number of z layers for all locations, and the z values must be the same.\n"
                + firstZ.length + " Z layers for the first group of locations :" + ZLayersLocation.asString(first) + "\n"
                + "Z associated with the first group of locations : " + TextUtils.join(FloatArrayUtils.toStringArray(firstZ), ",") + "\n"
                + secondZ.length + " Z layers for the second group of locations  :" + ZLayersLocation.asString(second) +"\n"
                +"Z associated with the second group of locations  : " + TextUtils.join(FloatArrayUtils.toStringArray(secondZ), ","));
    }

    /**
     * A location with one or more (>= 1)  z values identified by a unique x, y combination.
     */
    private static final class ZLayersLocation {

        /**
         * Sorted by ascending z. Element i is layer i, and size() is the layer count.
         */
        private final ZTimeSeries[] zTimeSeries;

        ZLayersLocation(ZTimeSeries[] zTimeSeries) {
            this.zTimeSeries = zTimeSeries;
        }

        int size() {
            return zTimeSeries.length;
        }

        /**
         * Returned in the same order as getZValues, so index i is layer i.
         */
        int[] getTimeSeriesIndices() {
            int[] indices = new int[zTimeSeries.length];
            for (int i = 0; i < zTimeSeries.length; i++) {
                indices[i] = zTimeSeries[i].timeSeriesIndex;
            }
            return indices;
        }

        TimeSeriesHeader getFirstHeader() {
            return zTimeSeries[0].header;
        }

        GeoPoint getFirstGeoPoint() {
            return (GeoPoint) zTimeSeries[0].header.getGeometry();
        }

        /**
         * @return an array with all the Z values for this location
         */
        float[] getZValues() {
            return getZValues(zTimeSeries);
        }

        /**
         * @return an array with all the Z values for ZTimeSeries[]
         */
        static float[] getZValues(ZTimeSeries[] zTimeSeries) {
            float[] zValues = new float[zTimeSeries.length];
            for (int i = 0; i < zTimeSeries.length; i++) {
                // Values that differ only beyond float precision become equal here.
                zValues[i] = (float) zTimeSeries[i].getZ();
            }
            return zValues;
        }

        static String asString(ZTimeSeries[] zTimeSeries) {
            StringBuilder message = new StringBuilder(zTimeSeries.length * 30);
            for (ZTimeSeries zTimeSerie : zTimeSeries) {
                message.append(zTimeSerie.header.getLocationId());
                message.append(",  ");
            }
            return message.toString();
        }
    }


    private static final class ZTimeSeries {
        private final TimeSeriesHeader header;
        private final int timeSeriesIndex;

        ZTimeSeries(TimeSeriesHeader header, int timeSeriesIndex) {
            this.header = header;
            this.timeSeriesIndex = timeSeriesIndex;
        }

        double getZ() {
            // The cast holds because groupZLayers rejects any geometry that is not a GeoPoint.
            return ((GeoPoint) header.getGeometry()).getZ();
        }
    }
}
