/*
 * Exports the series of a TimeSeriesContent into one CF-1.6 NetCDF file of featureType timeSeries,
 * with one data variable per parameter over time, an optional realization dimension and the
 * stations dimension. write makes two passes over the content. First fillMaps collects the
 * distinct locations and parameters in first-seen order, along with forecast times, threshold ids
 * and compacting ranges. Then dimensions, variables and attributes are declared on the inherited
 * writerBuilder, the writer is built, and writeData fills and writes the arrays one parameter at a
 * time. The insertion order of locationMap and parameterMap fixes every station index and every
 * variable's order, so the define phase and the write phase must walk them the same way.
 * TimeSeriesContent works as a cursor: the methods here move its series and time index and then
 * read values, so each read depends on the index set just before it.
 */
package nl.ixvodex.netcdf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.util.Box;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.IntValueMap;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.NumberType;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertyType;
import nl.ixvodex.util.StringArrayUtils;
import nl.ixvodex.util.TripleBox;
import nl.ixvodex.util.UniqueList;
import nl.ixvodex.util.UnmodifiableList;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoDatumConsumer;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.ArrayByte;
import ucar.ma2.ArrayChar;
import ucar.ma2.ArrayDouble;
import ucar.ma2.ArrayFloat;
import ucar.ma2.ArrayInt;
import ucar.ma2.ArrayLong;
import ucar.ma2.ArrayObject;
import ucar.ma2.ArrayShort;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.Variable;
import ucar.nc2.write.NetcdfFormatWriter;

/**
 * export time series to Netcdf-CF file via ucar.ma2/netcdf-java library
 */
public class NetcdfScalarTimeSeriesSerializer extends NetcdfTimeSeriesAbstractSerializer implements ThresholdExportConsumer, GeoDatumConsumer {

    private static final Logger log = LogManager.getLogger();
    /**
     * Property keys. INCLUDE_COMMENTS, INCLUDE_FLAGS and INCLUDE_TS_PROPERTIES are read by
     * getIndividualProperties with a default of false. INCLUDE_THRESHOLDS is only tested for
     * presence, to log a warning, because the threshold switch is set through setExportThresholds.
     */
    public static final String INCLUDE_COMMENTS = "includeComments";
    public static final String INCLUDE_FLAGS = "includeFlags";
    public static final String INCLUDE_TS_PROPERTIES = "includeTSProperties";
    public static final String INCLUDE_TIME_RANGES = "includeTimeRanges";
    public static final String INCLUDE_VALUE_RANGES = "includeValueRanges";
    public static final String INCLUDE_THRESHOLDS = "includeThresholds";

    /**
     * Maps each location id to the first header seen for it, in first-seen order. The position of
     * a key is the station index used by every array with a stations dimension, and the stored
     * header supplies the geometry and station metadata.
     */
    private LinkedHashMap<String, TimeSeriesHeader> locationMap = new LinkedHashMap<>();
    /**
     * Maps each parameter id to the first header seen for it. Each entry becomes one data
     * variable, and this order is used both when variables are defined and when their arrays are
     * written.
     */
    private LinkedHashMap<String, TimeSeriesHeader> parameterMap = new LinkedHashMap<>();
    /**
     * Filled by NetcdfUtils.fillCompactConstantsMap at the end of fillMaps. A parameter with an
     * entry here is stored as scaled INT8 or INT16 values when tryCompacting is on; a parameter
     * without one is stored as floats.
     */
    private LinkedHashMap<String, CompactingConstants> compactConstantsMap = new LinkedHashMap<>();
    /**
     * Lazy lookup from (parameter id, location id, ensemble member index) to series index, used
     * only by the ensemble path. write resets it to null, so it is rebuilt from the content being
     * exported.
     */
    private IntValueMap<TripleBox<String, String, Integer>> seriesIndices = null;
    private boolean includeFlags = false;
    private boolean includeComments = false;
    private boolean includeTSProperties = false;
    private boolean includeThresholds = false;
    /**
     * When false, write accepts only a single ensemble member and leaves the realization dimension
     * out entirely.
     */
    private boolean writeRealizationDimension = true;
    /**
     * For each parameter, the set of (property key, property type) pairs found in any of its
     * values. Each pair gets its own ancillary variable and its own array when time series
     * properties are exported.
     */
    private HashMap<String, Set<Box<String, PropertyType>>> parameterPropertyTypeMap = new HashMap<>();
    /**
     * Distinct string property values. A value's position in this list is the integer stored in
     * the string index property arrays. The field stays null while no string property has been
     * seen.
     */
    private UniqueList<String> uniqueStringProperties = null;
    /**
     * Column width of the char matrix written to string_property_values.
     * fillParameterPropertyTypeMap starts it at 1, so the width is at least one.
     */
    private int maxStringPropertyValueLength = 0;
    /**
     * Read from the property tryCompactingNetCDFData. When true, fillMaps gathers value ranges so
     * that parameters can be packed into small integer types.
     */
    private boolean tryCompacting = false;
    /**
     * Integer types that packing may choose from when the compact constants are derived.
     */
    private static final UnmodifiableList<NumberType> DEFAULT_ALLOWED_INT_NUMBER_TYPES = NumberType.clasz.list(NumberType.INT8, NumberType.INT16);
    // parameterThresholdMap: from parameter id, via (location id, external threshold id), to the threshold value
    private HashMap<String, Map<Box<String, String>, Float>> parameterThresholdMap = new HashMap<>();
    /**
     * Distinct high-level threshold ids in first-seen order, set by fillMaps. The position of an
     * id is its column in every thresholds array. The field is null until fillMaps has run.
     */
    private String[] thresholds = null;

    /**
     * Set through setGeoDatum. If it is still null when write runs, it is taken from the first
     * station's geometry and kept for later writes.
     */
    private GeoDatum outputGeoDatum = null;

    /**
     * Package-level switch; it must be set before write, which reads it both for validation and
     * when defining variables.
     */
    void setWriteRealizationDimension(boolean writeRealizationDimension) {
        this.writeRealizationDimension = writeRealizationDimension;
    }


    /**
     * Runs the whole export. It reads the options, scans the content, declares all dimensions,
     * variables and attributes while the writer is still a builder, then builds the file and
     * writes values into the variables just declared. The call order matters because nothing can
     * be declared after writerBuilder.build().
     */
    @Override
    protected void write(TimeSeriesContent timeSeriesContent) throws Exception {
        // With no series, the method returns before anything is declared, so no file is built.
        if (timeSeriesContent.getTimeSeriesCount() < 1) {
            log.error("No time series found to export, no NC file ({}) will be created", fileToWrite);
            return;
        }

        final Period contentPeriod = timeSeriesContent.getContentPeriod();
        // Period.NEVER marks content whose series hold no values, which is treated the same as
        // having no series.
        if (contentPeriod == Period.NEVER) {
            log.warn("All time series are empty, no NC file ({}) will be created", fileToWrite);
            return;
        }

        // Must run before fillMaps, which reads tryCompacting and includeThresholds, and before
        // any include flag is tested below.
        getIndividualProperties();

        // Cleared so that searchTimeSeries rebuilds its index from this content rather than
        // reusing one from an earlier write.
        seriesIndices = null;
        // LinkedHashSet keeps forecast times unique and in the order their series appear.
        final Set<Long> forecastTimes = new LinkedHashSet<>();
        final HashMap<String, Float> maxValues = new HashMap<>();
        final HashMap<String, Float> minValues = new HashMap<>();
        final HashMap<String, Float> valueResolutions = new HashMap<>();
        final float missingValue = timeSeriesContent.getDefaultMissingValue();
        // After this call locationMap, parameterMap, thresholds, parameterThresholdMap and
        // compactConstantsMap are all filled; every declaration below relies on them.
        fillMaps(timeSeriesContent, forecastTimes, maxValues, minValues, valueResolutions, missingValue, parameterThresholdMap);
        // The decision is made by NetcdfUtils from the two maps. Returning here leaves the writer
        // unbuilt.
        if (!NetcdfUtils.containsDataForExport(fileToWrite.getPath(), locationMap, parameterMap)) {
            return;
        }
        int timeCount = getTimeCount(timeSeriesContent);
        final String timeUnit = NetcdfUtils.createTimeUnitString(timeSeriesContent.getDefaultTimeZone());

        // Declares the time dimension with timeCount entries and a time variable in timeUnit.
        Dimension timeDimension = NetcdfUtils.createTimeVariable(writerBuilder, timeCount, timeUnit);

        // Unboxes the forecast times in first-seen order for creating the reference time
        // variables.
        long[] forecastTimesArray = LongArrayUtils.unbox(forecastTimes.toArray(new Long[forecastTimes.size()]));

        // One reference time variable per distinct forecast time, keyed by that time. The map is
        // used again for each data variable's coordinates attribute and when the reference time
        // values are written.
        Map<Long, ForecastReferenceTimeVariableProperties> forecastReferenceTimeVariables =
                NetcdfUtils.createForecastReferenceTimeVariables(writerBuilder, forecastTimesArray, timeUnit);

        List<Integer> ensembleMemberIndices = createEnsembleIndicesList(timeSeriesContent);
        // With writeRealizationDimension false, exactly one member is required; for example, three
        // members throw an IOException. The list is then cleared, so isEnsemble becomes false and
        // no realization dimension is declared.
        if (!writeRealizationDimension) {
            if (ensembleMemberIndices.size() != 1) {
                throw new IOException("Config.Error: option 'writeRealizationDimension' can only be used when exporting ensembles with exactly 1 ens.member");
            }
            ensembleMemberIndices.clear();
        }
        // Only says whether a realization dimension exists; whether each parameter uses it is
        // decided again per header.
        boolean isEnsemble = !ensembleMemberIndices.isEmpty();
        Dimension realizationDimension = isEnsemble ?
                NetcdfUtils.createRealizationVariable(writerBuilder, ensembleMemberIndices.size()) : null;

        // The stations dimension has one entry per distinct location. Station i is the i-th key of
        // locationMap, the same order used for stationIds.
        Dimension numberOfStations = writerBuilder.addDimension("stations", locationMap.size());
        String[] stationIds = locationMap.keySet().toArray(new String[locationMap.size()]);
        // The datum of the first station's geometry stands for the input datum. It is used as the
        // default output datum and for the coordinate system attribute.
        final GeoDatum originalGeoDatum = locationMap.get(stationIds[0]).getGeometry().getGeoDatum();
        if (outputGeoDatum == null) {
            outputGeoDatum = originalGeoDatum;  // by default, the original geo datum is used for output
        }
        // Coordinate variables over the stations dimension, declared in the output datum so that
        // writeXYZVariableValues can later fill them in that datum.
        NetcdfUtils.createCoordinateVariables(writerBuilder, outputGeoDatum, numberOfStations, true, true);

        // Protected getters, so a subclass can change the names of the station id and station name
        // variables.
        String stationIdVarname = getStationIdVarName();
        String stationNameVarName = getStationNameVarName();
        NetcdfUtils.createStationVariables(writerBuilder, numberOfStations, stationIdVarname, stationNameVarName);

        // Optional hook: adds per-station attribute variables; their values are written after the
        // build.
        if (locationAttributeFunction != null) {
            //create location id attributes
            locationAttributeFunction.addLocationAttributeVariable(writerBuilder, numberOfStations);
        }

        if (exportMetadataAttributeFunction != null) {
            //create global metadata file ID attributes
            exportMetadataAttributeFunction.addMetadata(writerBuilder);
        }

        // The property scan runs only when properties are exported. The string property variable
        // is declared only if at least one string value was found.
        if (includeTSProperties) {
            maxStringPropertyValueLength = fillParameterPropertyTypeMap(timeSeriesContent);
            if (uniqueStringProperties != null) {
                NetcdfUtils.createStringPropertiesVariable(writerBuilder, uniqueStringProperties, maxStringPropertyValueLength);
            }
        }
        // The returned list holds the distinct comment strings. A comment's position in it is the
        // short value stored in each comment id array.
        UniqueList<String> commentsArray = includeComments ? NetcdfUtils.createCommentVariable(writerBuilder, timeSeriesContent) : null;
        // The threshold dimension exists only when thresholds are enabled and at least one
        // threshold id was found; its length is the number of ids.
        Dimension thresholdDimension = includeThresholds && thresholds.length > 0 ? NetcdfUtils.createThresholdIdVariable(writerBuilder, thresholds.length) : null;
        // Declares one data variable per parameter, plus its ancillary variables, on the still
        // unbuilt writer.
        createTimeSeriesDataVariables(timeDimension, realizationDimension, numberOfStations, thresholdDimension,
                forecastReferenceTimeVariables, missingValue, stationIds, ensembleMemberIndices, timeSeriesContent);

        // The coordinate system attribute is derived from the original datum, even when the
        // coordinates are written in outputGeoDatum.
        NetcdfUtils.addGlobalAttributes(writerBuilder, metadata, "CF-1.6", getCoordinateSystem(originalGeoDatum));
        writerBuilder.addAttribute(new Attribute("featureType", "timeSeries"));
        NetcdfUtils.addTemporalExtent(writerBuilder, timeSeriesContent.getContentPeriod());
        // Geometries in station order, used to compute the spatial extent attributes.
        Geometry[] geometries = getGeometries(locationMap);
        NetcdfUtils.addSpatialExtent(writerBuilder, geometries);
        // Adds global attributes taken from time series properties. This must happen before build,
        // while attributes can still be added.
        addGlobalAttributesFromTimeSeriesProperties(timeSeriesContent);

        // build ends the define phase. From here on only values are written, and
        // try-with-resources closes the file even when a write throws.
        try (NetcdfFormatWriter netcdfWriter = writerBuilder.build()) {
            // Stored in the inherited field, which writeVariable and the NetcdfUtils write helpers
            // use.
            writer = netcdfWriter;
            // Values are written in the same order their variables were declared above; only
            // dimensions that were declared get values.
            NetcdfUtils.writeTimeVariableValues(writer, timeSeriesContent, timeUnit);
            NetcdfUtils.writeForecastReferenceTimeVariableValues(writer, forecastReferenceTimeVariables, timeUnit);

            if (isEnsemble) {
                NetcdfUtils.writeRealizationVariableValues(writer, ensembleMemberIndices);
            }

            NetcdfUtils.writeXYZVariableValues(writer, locationMap.values(), outputGeoDatum);
            NetcdfUtils.writeStationVariableValues(writer, locationMap.values(), stationIdVarname, stationNameVarName);

            if (locationAttributeFunction != null) {
                //add location id attributes
                locationAttributeFunction.writeLocationAttributeVariableValues(writer, locationMap.values());
            }
            // Threshold ids are written only when the threshold dimension and variable were
            // declared above under the same condition.
            if (includeThresholds && thresholds.length > 0) {
                NetcdfUtils.writeThresholdIds(writer, thresholds);
            }
            // Fills and writes the data, flag, comment, property and threshold arrays for each
            // parameter.
            writeData(timeSeriesContent, numberOfStations, ensembleMemberIndices, missingValue, commentsArray);

            // Last step before the writer closes, so the hook can still write values.
            beforeClose(writer);
        }
    }

    /**
     * Geometries in the iteration order of the map passed in; with locationMap this matches the
     * station index order.
     */
    private Geometry[] getGeometries(LinkedHashMap<String, TimeSeriesHeader> stringTimeSeriesHeaderLinkedHashMap) {
        Geometry[] result = new Geometry[stringTimeSeriesHeaderLinkedHashMap.size()];
        int i = 0;
        for (TimeSeriesHeader timeSeriesHeader : stringTimeSeriesHeaderLinkedHashMap.values()) {
            result[i++] = timeSeriesHeader.getGeometry();
        }
        return result;
    }

    /**
     * Rereads the switches on each write. When properties is null the fields keep their earlier
     * values, which start as false.
     */
    private void getIndividualProperties() {
        if (properties != null) {
            tryCompacting = properties.getBool("tryCompactingNetCDFData", false);
            includeComments = properties.getBool(INCLUDE_COMMENTS, false);
            includeFlags = properties.getBool(INCLUDE_FLAGS, false);
            includeTSProperties = properties.getBool(INCLUDE_TS_PROPERTIES, false);
            // indexOf returns -1 when the key is absent; any other result means the key is
            // configured and the warning is logged.
            if (properties.indexOf(INCLUDE_THRESHOLDS) != -1) {
                log.warn("Exporting of thresholds should not be configured with a property but with the schema element <exportThresholds> " +
                        "in the general section of the time series export config");
            }
        }
    }

    /**
     * Fills
     * - locationMap and parameterMap with locations and parameters to be exported
     * - forecastTimes with the forecast times of the time series
     * - maxValues, minValues and valueResolutions for the (in case of compacting) compacting constants
     *
     * @param timeSeriesContent timeSeries content
     * @param forecastTimes     Set to be filled with forecasttimes
     * @param maxValues         max values per parameter (only in case of compacting)
     * @param minValues         min values per parameter (only in case of compacting)
     * @param valueResolutions  value resolution per parameter (only in case of compacting)
     * @param missingValue      Missing Value
     * @param parameterThresholds Map from parameter to thresholds
     */
    private void fillMaps(TimeSeriesContent timeSeriesContent, Set<Long> forecastTimes, Map<String, Float> maxValues,
                          Map<String, Float> minValues, Map<String, Float> valueResolutions, float missingValue,
                          Map<String, Map<Box<String, String>, Float>> parameterThresholds) {
        // Insertion order fixes each threshold id's column in the thresholds variable and its
        // position in the threshold ids written by writeThresholdIds.
        Set<String> thresholdIdSet = new LinkedHashSet<>(); // LinkedSet has deterministic ordering!
        // One pass over all series. setTimeSeriesIndex moves the content cursor, so every header
        // and value read below belongs to this series.
        for (int timeSeriesIndex = 0, timeSeriesCount = timeSeriesContent.getTimeSeriesCount(); timeSeriesIndex < timeSeriesCount; timeSeriesIndex++) {
            timeSeriesContent.setTimeSeriesIndex(timeSeriesIndex);
            TimeSeriesHeader timeSeriesHeader = timeSeriesContent.getTimeSeriesHeader();
            String locationId = timeSeriesHeader.getLocationId();
            String parameterId = timeSeriesHeader.getParameterId();
            // Threshold ids and values are gathered from every series header, not only the first
            // header per location.
            if (includeThresholds) {
                getThresholds(thresholdIdSet, parameterThresholds, timeSeriesHeader, locationId, parameterId);
            }
            // Only the first header per location or parameter is kept; later series for the same
            // id change nothing in these maps.
            if (!locationMap.containsKey(locationId)) {
                locationMap.put(locationId, timeSeriesHeader);
            }
            if (!parameterMap.containsKey(parameterId)) {
                parameterMap.put(parameterId, timeSeriesHeader);
            }
            // Duplicate forecast times from several series fall away in the set.
            forecastTimes.add(timeSeriesHeader.getForecastTime());
            // Ranges build up over all series of a parameter: the starting point is the stored
            // extreme, or an infinity the first time, so every series can only widen the range.
            if (tryCompacting) {
                float maxValue = maxValues.getOrDefault(parameterId, Float.NEGATIVE_INFINITY);
                float minValue = minValues.getOrDefault(parameterId, Float.POSITIVE_INFINITY);
                boolean hasValueResolution = true;

                // Walks all content time steps of the current series to find its extremes.
                for (int contentTimeIndex = 0, contentTimeCount = timeSeriesContent.getContentTimeCount(); contentTimeIndex < contentTimeCount; contentTimeIndex++) {
                    timeSeriesContent.setContentTimeIndex(contentTimeIndex);
                    //add global attributes from the properties if property attributes are configured
                    if (!timeSeriesPropertyAttributes.isEmpty()) {
                        addGlobalNetcdfGlobalAttributes(timeSeriesContent.getProperties());
                    }
                    // A NaN resolution at any step stops the scan; the local extremes are then
                    // discarded and this series adds nothing to the parameter's range.
                    if (Float.isNaN(timeSeriesContent.getValueResolution())) {
                        hasValueResolution = false;
                        break;
                    }
                    float value = timeSeriesContent.getValue();
                    // Missing values are left out of the range. For example, values 1.5, missing
                    // and 3.0 give min 1.5 and max 3.0.
                    if (value != missingValue) {
                        if (value > maxValue) {
                            maxValue = value;
                        }
                        if (value < minValue) {
                            minValue = value;
                        }
                    }
                }
                // without a value resolution no min/max values are registered for this series
                if (hasValueResolution) {
                    minValues.put(parameterId, minValue);
                    maxValues.put(parameterId, maxValue);
                    // The first series of a parameter that has a resolution sets it. It is read at
                    // the content time index the loop finished on, which is the last time step.
                    if (!valueResolutions.containsKey(parameterId)) {
                        valueResolutions.put(parameterId, timeSeriesContent.getValueResolution());
                    }
                }
            }
        }
        // Replaces any earlier thresholds array with the ids collected in this pass.
        this.thresholds = thresholdIdSet.toArray(new String[thresholdIdSet.size()]);
        // Derives packing constants from the gathered ranges. Parameters whose series all lacked a
        // resolution have no range entries here.
        NetcdfUtils.fillCompactConstantsMap(maxValues, minValues, valueResolutions, DEFAULT_ALLOWED_INT_NUMBER_TYPES, compactConstantsMap);
    }

    /**
     * Records the value of each high-level threshold of one series header under (location id,
     * threshold id) in the parameter's map, creating that map the first time the parameter
     * appears. The local name locationMap refers to this per-parameter map, not to the field.
     */
    private void getThresholds(Set<String> thresholdIdSet, Map<String, Map<Box<String, String>, Float>> parameterThresholds, TimeSeriesHeader timeSeriesHeader, String locationId, String parameterId) {
        Map<Box<String, String>, Float> locationMap = parameterThresholds.get(parameterId);
        if (locationMap == null) {
            locationMap = new HashMap<>();
            parameterThresholds.put(parameterId, locationMap);
        }
        // Every id is added to thresholdIdSet, so it gets a column even if only one location
        // defines it.
        int thresholdCount = timeSeriesHeader.getHighLevelThresholdCount();
        for (int thresholdIndex = 0; thresholdIndex < thresholdCount; thresholdIndex++) {
            TimeSeriesHeader.Threshold threshold = timeSeriesHeader.getHighLevelThreshold(thresholdIndex);
            String thresholdId = threshold.getId();
            thresholdIdSet.add(thresholdId);
            float thresholdValue = threshold.getValue();
            // put returns the earlier value when the key exists. The new value then replaces it
            // and an error is logged; this happens whenever the same location and threshold id
            // come up again for a parameter.
            if (locationMap.put(new Box<>(locationId, thresholdId), thresholdValue) != null) {
                log.error("Config.Error: Two thresholds with the same external id " + thresholdId + " configured in threshold id mapping for the same location " + locationId);
            }
        }
    }

    /**
     * @param content       timeSeriesContent
     * @return length of the longest string property value
     */
    private int fillParameterPropertyTypeMap(TimeSeriesContent content) {
        // Distinct string values are collected in a local list and published to the field only at
        // the end, and only if the list is not empty.
        UniqueList<String> tmpUniqueStringProperties = Clasz.strings.newUniqueList();
        // Starts at 1, so the char dimension of the string value matrix is never zero wide.
        int maxProperyValueLength = 1;
        for (int timeSeriesIndex = 0, timeSeriesCount = content.getTimeSeriesCount(); timeSeriesIndex < timeSeriesCount; timeSeriesIndex++) {
            content.setTimeSeriesIndex(timeSeriesIndex);
            TimeSeriesHeader timeSeriesHeader = content.getTimeSeriesHeader();
            String parameterId = timeSeriesHeader.getParameterId();
            // An existing set is reused, so the property types from all series and time steps of a
            // parameter add up in one set.
            Set<Box<String, PropertyType>> parameterProperties = parameterPropertyTypeMap.get(parameterId);
            if (parameterProperties == null) {
                parameterProperties = new HashSet<>();
            }
            for (int contentTimeIndex = 0, contentTimeCount = content.getContentTimeCount(); contentTimeIndex < contentTimeCount; contentTimeIndex++) {
                content.setContentTimeIndex(contentTimeIndex);
                Properties properties = content.getProperties();
                // Properties.NONE marks a time step without properties, which adds nothing.
                if (properties != Properties.NONE) {
                    for (int propertyIndex = 0; propertyIndex < properties.size(); propertyIndex++) {
                        PropertyType propertyType = properties.getType(propertyIndex);
                        parameterProperties.add(new Box<>(properties.getKey(propertyIndex), propertyType));
                        // Only string values are stored through an index. Their length sets the
                        // width of the char matrix; for example, values "ab" and "abcd" give a
                        // width of 4.
                        if (propertyType == PropertyType.STRING) {
                            String propertyValue = properties.getString(propertyIndex);
                            tmpUniqueStringProperties.add(propertyValue);
                            if (propertyValue.length() > maxProperyValueLength) {
                                maxProperyValueLength = propertyValue.length();
                            }
                        }
                    }
                }
                // The set is stored only once it holds something, so a parameter without
                // properties has no entry and later gets an empty property array map.
                if (!parameterProperties.isEmpty()) {
                    parameterPropertyTypeMap.put(parameterId, parameterProperties);
                }
            }
        }
        if (!tmpUniqueStringProperties.isEmpty()) {
            uniqueStringProperties = tmpUniqueStringProperties;
        }
        return maxProperyValueLength;
    }

    /**
     * Declares, for each parameter in parameterMap order, one data variable with dimensions time,
     * optional realization and stations, then its ancillary variables and attributes. writeData
     * later writes arrays of exactly these shapes under the same names.
     */
    private void createTimeSeriesDataVariables(Dimension timeDimension, Dimension realizationDimension,
                                               Dimension numberOfStations, Dimension thresholdDimension,
                                               Map<Long, ForecastReferenceTimeVariableProperties> forecastReferenceTimeVariables,
                                               float missingValue, String[] stationIds, List<Integer> ensembleMemberIndices,
                                               TimeSeriesContent content)
            throws Exception {
        // Single-element holder passed down to addTimeSeriesSetXmlAttribute.
        int[] idx = {0};
        String[] parameterIds = parameterMap.keySet().toArray(new String[parameterMap.size()]);
        for (int i = 0; i < parameterIds.length; i++) {
            TimeSeriesHeader header = parameterMap.get(parameterIds[i]);
            ArrayList<Dimension> dimensions = new ArrayList<>();
            dimensions.add(timeDimension);
            boolean isEnsemble = false;
            // The realization dimension is added only when realization output is on and the header
            // belongs to an ensemble. If that header needs it but none was declared, for example
            // because no member indices were found, the method throws instead of declaring a
            // variable with the wrong shape.
            if (writeRealizationDimension) {
                isEnsemble = NetcdfUtils.isPartOfEnsemble(header);
                if (isEnsemble) {
                    if (realizationDimension == null) {
                        throw new IllegalStateException("realizationDimension not initialized.");
                    }
                    dimensions.add(realizationDimension);
                }
            }
            // Stations always come last, matching the array index order (time, member, station)
            // used when filling.
            dimensions.add(numberOfStations);

            String timeSeriesVariableName = getVarname(header);
            String standardName = NetcdfUtils.getStandardNameString(header.getStandardName(), header.getStandardNameModifier());

            Variable.Builder<?> variable;
            // A parameter with packing constants becomes a variable declared for packed values;
            // all other parameters get a plain variable declared with missingValue.
            if (tryCompacting && compactConstantsMap.get(header.getParameterId()) != null) {
                variable = NetcdfUtils.addCompactedVariable(
                        writerBuilder,
                        header,
                        dimensions,
                        timeSeriesVariableName,
                        standardName,
                        compactConstantsMap);
            } else {
                variable = NetcdfUtils.addVariable(writerBuilder,
                        timeSeriesVariableName,
                        standardName,
                        dimensions,
                        header,
                        missingValue);
            }

            // Ancillary variables are added only when at least one optional output is on. The
            // threshold dimensions are passed only when threshold columns exist.
            if (includeComments || includeFlags || includeTSProperties || includeThresholds) {
                addAncillaryVariables(variable, dimensions, timeSeriesVariableName, standardName,
                        includeThresholds && thresholds.length != 0 ? getThresholdVariableDimensions(numberOfStations, thresholdDimension) : null);
            }

            // Enumerations become two comma-separated attributes. For example, values 1 and 2
            // meaning "dry" and "wet" build "1, 2, " and "dry, wet, ", and the last two characters
            // are cut off, giving "1, 2" and "dry, wet".
            if (header.getEnumerationSize() > 0) {
                int size = header.getEnumerationSize();
                StringBuilder enumerationValues = new StringBuilder(2 * size);
                StringBuilder enumerationMeaning = new StringBuilder(5 * size);
                for (int enumIndex = 0; enumIndex < size; enumIndex++) {
                    enumerationValues.append(header.getEnumerationValue(enumIndex));
                    enumerationValues.append(", ");
                    enumerationMeaning.append(header.getEnumerationMeaning(enumIndex));
                    enumerationMeaning.append(", ");
                }
                String enumerationValuesString = enumerationValues.toString();
                //remove trailing comma
                variable.addAttribute(new Attribute("enumeration_values", enumerationValuesString.substring(0, enumerationValuesString.length() - 2)));

                String enumerationMeaningString = enumerationMeaning.toString();
                //remove trailing comma
                variable.addAttribute(new Attribute("enumeration_meanings", enumerationMeaningString.substring(0, enumerationMeaningString.length() - 2)));

            }
            // Links the variable to its coordinate variables, including the reference time
            // variable chosen from the map built in write.
            String coordinates = NetcdfUtils.getCoordinatesAttribute(forecastReferenceTimeVariables, header);
            variable.addAttribute(new Attribute("coordinates", coordinates));

            // A non-empty cell method is written with the prefix "time: ", for example "time:
            // mean".
            String cellMethod = NetcdfUtils.getCellMethod(header);
            if (cellMethod != null && !cellMethod.isEmpty()) {
                variable.addAttribute(new Attribute("cell_methods", "time: " + cellMethod));
            }

            // The ensemble id attribute is added only to variables that actually carry the
            // realization dimension.
            if (isEnsemble) {
                variable.addAttribute(new Attribute("ensemble", header.getEnsembleId()));
            }
            // The optional decorator adds attributes built from the parameter's header and all
            // station headers.
            if (this.variableDecoratorFunction != null) {
                addTimeSeriesSetXmlAttribute(variable, stationIds, ensembleMemberIndices, parameterIds[i], timeSeriesVariableName, content, idx);
            }

        }
    }

    /**
     * Stations first, then threshold ids. This matches the ArrayFloat.D2(stationCount,
     * thresholdCount) arrays that writeData fills.
     */
    private List<Dimension> getThresholdVariableDimensions(Dimension numberOfStations, Dimension thresholdDimension) {
        List<Dimension> thresholdVarDimensions = new ArrayList<>();
        thresholdVarDimensions.add(numberOfStations);
        thresholdVarDimensions.add(thresholdDimension);
        return thresholdVarDimensions;
    }

    /**
     * Declares the flag, comment, property and threshold companions of one data variable, collects
     * their short names in that order, and attaches them to the data variable through
     * NetcdfUtils.addAncillaryVariablesAttribute.
     */
    private void addAncillaryVariables(Variable.Builder<?> timeSeriesVariable, ArrayList<Dimension> dimensions, String timeSeriesVariableName, String standardName,
                                       List<Dimension> thresholdVarDimensions) {
        List<String> ancillaryVariables = new ArrayList<>();
        int ancillaryVariableCount = 0;
        // Flags and comment ids use the full dimensions of the data variable, so each value has
        // one flag and one comment index.
        if (includeFlags) {
            NetcdfUtils.addAncillaryFlagVariable(writerBuilder, timeSeriesVariableName, standardName, dimensions);
            ancillaryVariables.add("status_flag");
            ancillaryVariableCount += 1;
        }

        if (includeComments) {
            NetcdfUtils.addAncillaryCommentVariable(writerBuilder, timeSeriesVariableName, dimensions);
            ancillaryVariables.add("comment_id");
            ancillaryVariableCount += 1;
        }

        // NetcdfUtils declares one variable per (key, type) pair of parameterPropertyTypeMap and
        // returns the names to list.
        if (includeTSProperties) {
            ancillaryVariables.addAll(NetcdfUtils.addAncillaryTimeSeriesPropertyVariables(writerBuilder, timeSeriesVariableName, dimensions, parameterPropertyTypeMap));
            ancillaryVariableCount += ancillaryVariables.size();
        }

        // Threshold variables use the stations by threshold id dimensions instead of the data
        // dimensions.
        if (includeThresholds && thresholds.length != 0) {
            ancillaryVariables.addAll(NetcdfUtils.addAncillaryThresholdVariables(writerBuilder, timeSeriesVariableName, thresholdVarDimensions));
            ancillaryVariableCount += ancillaryVariables.size();
        }

        // The attribute is written only when a count was added for at least one option.
        if (ancillaryVariableCount > 0) {
            NetcdfUtils.addAncillaryVariablesAttribute(timeSeriesVariable, timeSeriesVariableName, ancillaryVariables.toArray(new String[ancillaryVariables.size()]));
        }

    }

    /**
     * Builds the station header array in station index order and lets variableDecoratorFunction
     * turn it, with the parameter header and member indices, into attributes that are added to the
     * variable.
     */
    private void addTimeSeriesSetXmlAttribute(Variable.Builder<?> variable, String[] stationIds, List<Integer> ensembleMemberIndices, String parameterId, String variableName, TimeSeriesContent timeSeriesContent, int[] idx)
            throws Exception {
        TimeSeriesHeader[] timeSeriesHeaders = createTimeSeriesHeaderArray(stationIds);
        ArchiveVariableAttributes attributes = variableDecoratorFunction.createXmlFromTimeSeriesHeader(
                parameterMap.get(parameterId), timeSeriesHeaders, ensembleMemberIndices);
        attributes.addVariableAttributesToNetCdfFile(variable);
        attributes.addSimulatedVariableAttributesToNetCdfFile(variable);
    }

    /**
     * One header per station, taken from locationMap in the order of stationIds; this matches the
     * station dimension when stationIds comes from locationMap.
     */
    private TimeSeriesHeader[] createTimeSeriesHeaderArray(String[] stationIds) {
        TimeSeriesHeader[] results = new TimeSeriesHeader[stationIds.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = locationMap.get(stationIds[i]);
        }
        return results;
    }

    /**
     * Second pass over the parameters, in the same order as createTimeSeriesDataVariables. For
     * each parameter it allocates arrays shaped like the declared variables, fills them station by
     * station, and writes them at once.
     */
    private void writeData(
            TimeSeriesContent timeSeriesContent, Dimension numberOfStations, List<Integer> ensembleMemberIndices,
            float missingValue, UniqueList<String> commentsArray) throws IOException {
        String[] parameterIds = parameterMap.keySet().toArray(new String[parameterMap.size()]);
        String[] stationIds = locationMap.keySet().toArray(new String[locationMap.size()]);
        // The holder is created once per call, so the 2D search shares it across all parameters.
        int[] idx = {0};
        for (int parameterIndex = 0; parameterIndex < parameterIds.length; parameterIndex++) {
            TimeSeriesHeader timeSeriesHeader = parameterMap.get(parameterIds[parameterIndex]);
            String parameterId = timeSeriesHeader.getParameterId();
            // Same test as in createTimeSeriesDataVariables: an empty member list, as when
            // realization output is off, forces the 2D path, so the array rank matches the
            // declared variable.
            boolean isEnsemble = !ensembleMemberIndices.isEmpty() && NetcdfUtils.isPartOfEnsemble(timeSeriesHeader) ;
            // basic NC array
            Array dataArray;
            // arrays for metadata and injected fields; entries (may) stay null
            Array flagArray = null;
            Array commentArray = null;
            ArrayFloat.D2 thresholdArray = null;
            Map<Box<String, PropertyType>, Array> propertyArrays = null;

            if (isEnsemble) {
                Array data3DArray = get3DArray(timeSeriesContent, numberOfStations, ensembleMemberIndices, parameterId);
                ArrayFillFunction3D<Integer, Integer, Integer, Float> arrayFillFunction = get3DArrayFillFunction(data3DArray, parameterId, missingValue);
                // The false argument makes the byte and short arrays signed. Shapes are time by
                // member position by station.
                ArrayByte.D3 flagArray3D = includeFlags ? new ArrayByte.D3(timeSeriesContent.getContentTimeCount(), ensembleMemberIndices.size(), numberOfStations.getLength(), false) : null;
                ArrayShort.D3 commentArray3D = includeComments ? new ArrayShort.D3(timeSeriesContent.getContentTimeCount(), ensembleMemberIndices.size(), numberOfStations.getLength(), false) : null;
                // One row per station and one column per threshold id; allocated only when
                // threshold columns exist.
                thresholdArray = includeThresholds && thresholds.length != 0 ? new ArrayFloat.D2(numberOfStations.getLength(), thresholds.length) : null;
                // One array per (key, type) pair of this parameter; the map is empty when the
                // parameter has no properties.
                propertyArrays = includeTSProperties ? createProperties3DArraysMap(parameterId, timeSeriesContent.getContentTimeCount(), ensembleMemberIndices.size(), numberOfStations.getLength()) : null;
                fill3DNetcdfArrays(timeSeriesContent, numberOfStations, ensembleMemberIndices, missingValue, commentsArray,
                        stationIds, parameterId, arrayFillFunction, flagArray3D, commentArray3D, thresholdArray, propertyArrays, idx);
                // The typed arrays are passed on as general Array references; the include checks
                // keep null for the options that are off.
                dataArray = data3DArray;
                if (includeFlags) {
                    flagArray = flagArray3D;
                }
                if (includeComments) {
                    commentArray = commentArray3D;
                }
            } else {
                // The data array's element type follows the packing choice, and the fill function
                // returned next writes in that same type.
                Array data2DArray = get2DArray(timeSeriesContent, numberOfStations, parameterId);
                ArrayFillFunction2D<Integer, Integer, Float> arrayFillFunction = get2DArrayFillFunction(data2DArray, parameterId, missingValue);
                ArrayByte.D2 flagArray2D = includeFlags ? new ArrayByte.D2(timeSeriesContent.getContentTimeCount(), numberOfStations.getLength(), false) : null;
                ArrayShort.D2 commentArray2D = includeComments ? new ArrayShort.D2(timeSeriesContent.getContentTimeCount(), numberOfStations.getLength(), false) : null;
                thresholdArray = includeThresholds && thresholds.length != 0 ? new ArrayFloat.D2(numberOfStations.getLength(), thresholds.length) : null;
                propertyArrays = includeTSProperties ? createPropertiesArraysMap(parameterId, timeSeriesContent.getContentTimeCount(), numberOfStations.getLength()) : null;
                fill2DNetcdfArrays(timeSeriesContent, numberOfStations, missingValue, commentsArray, stationIds, parameterId, arrayFillFunction,
                        flagArray2D, commentArray2D, thresholdArray, propertyArrays, idx);
                dataArray = data2DArray;
                if (includeFlags) {
                    flagArray = flagArray2D;
                }
                if (includeComments) {
                    commentArray = commentArray2D;
                }
            }
            String variableId = getVarname(timeSeriesHeader);
            // Built from the shared comment list; writeVariable writes it into the single comments
            // variable for every parameter.
            ArrayObject commentsValue = includeComments ? NetcdfUtils.createCommentsArray(commentsArray) : null;
            // The casts match because the flag and comment arrays are created as ArrayByte and
            // ArrayShort subclasses or left null.
            writeVariable(dataArray, (ArrayByte) flagArray, (ArrayShort) commentArray, variableId, commentsValue, propertyArrays, thresholdArray);
        }
    }

    /**
     * Chooses the element type of the 3D data array: bytes for INT8 packing, shorts for any other
     * packing constant, floats without packing. The shape is time by member by station.
     */
    private Array get3DArray(TimeSeriesContent timeSeriesContent, Dimension numberOfStations, List<Integer> ensembleMemberIndices, String parameterId) {
        Array data3DArray;
        if (tryCompacting && compactConstantsMap.get(parameterId) != null) {
            if (compactConstantsMap.get(parameterId).getNumberType() == NumberType.INT8) {
                data3DArray = new ArrayByte.D3(timeSeriesContent.getContentTimeCount(), ensembleMemberIndices.size(), numberOfStations.getLength(), false);
            } else {
                data3DArray = new ArrayShort.D3(timeSeriesContent.getContentTimeCount(), ensembleMemberIndices.size(), numberOfStations.getLength(), false);
            }
        } else {
            data3DArray = new ArrayFloat.D3(timeSeriesContent.getContentTimeCount(), ensembleMemberIndices.size(), numberOfStations.getLength());
        }
        return data3DArray;
    }

    /**
     * Called through ThresholdExportConsumer. It must be called before write, because fillMaps and
     * every threshold branch read this flag.
     */
    @Override
    public void setExportThresholds(boolean exportThresholds) {
        this.includeThresholds = exportThresholds;
    }

    /**
     * Called through GeoDatumConsumer. Without this call, write uses the datum of the first
     * station's geometry.
     */
    @Override
    public void setGeoDatum(GeoDatum geoDatum) {
        outputGeoDatum = geoDatum;
    }

    /**
     * Returns a setter that stores one value at (time, station) in data2DArray. With packing the
     * stored integer is round((value - addOffset) / scaleFactor); for example, addOffset 10,
     * scaleFactor 0.1 and value 12.34 give round(23.4) = 23. Missing and NaN map to the smallest
     * value of the type. Without packing, the float is stored as is.
     */
    private ArrayFillFunction2D<Integer, Integer, Float> get2DArrayFillFunction(Array data2DArray, String parameterId, float missingValue) {
        if (tryCompacting && compactConstantsMap.get(parameterId) != null) {
            CompactingConstants compactingConstants = compactConstantsMap.get(parameterId);
            float addOffset = compactingConstants.getAddOffset();
            float scaleFactor = compactingConstants.getScaleFactor();
            // This branches on INT16 first while get2DArray branches on INT8 first; both agree
            // only because packing picks one of these two types, so the casts below match the
            // allocated array.
            if (compactingConstants.getNumberType() == NumberType.INT16) {
                return (row, col, val) -> {
                    // CF fill value for short types
                    short fillValue = ((Float.isNaN(val) || val == missingValue) ? Short.MIN_VALUE : (short) Math.round((val - addOffset) / scaleFactor));
                    ((ArrayShort.D2) data2DArray).set(row, col, fillValue);
                };
            } else {
                // Byte branch: missing and NaN become -128, Byte.MIN_VALUE.
                return (row, col, val) -> {
                    // CF fill value for byte types
                    byte fillValue = ((Float.isNaN(val) || val == missingValue) ? Byte.MIN_VALUE : (byte) Math.round((val - addOffset) / scaleFactor));
                    ((ArrayByte.D2) data2DArray).set(row, col, fillValue);
                };
            }
        } else {
            // Float storage: a method reference to ArrayFloat.D2.set with the boxed indices and
            // value unboxed, so missingValue is stored unchanged.
            return ((ArrayFloat.D2) data2DArray)::set;
        }
    }

    /**
     * 3D counterpart of get2DArrayFillFunction. The indices are time, member position and station,
     * with the same packing formula and fill values.
     */
    private ArrayFillFunction3D<Integer, Integer, Integer, Float> get3DArrayFillFunction(Array data3DArray, String parameterId, float missingValue) {
        if (tryCompacting && compactConstantsMap.get(parameterId) != null) {
            CompactingConstants compactingConstants = compactConstantsMap.get(parameterId);
            float addOffset = compactingConstants.getAddOffset();
            float scaleFactor = compactingConstants.getScaleFactor();
            if (compactingConstants.getNumberType() == NumberType.INT16) {
                // Short branch: missing and NaN become -32768, Short.MIN_VALUE.
                return (row, col, third, val) -> {
                    short fillValue = ((Float.isNaN(val) || val == missingValue) ? Short.MIN_VALUE : (short) Math.round((val - addOffset) / scaleFactor));
                    ((ArrayShort.D3) data3DArray).set(row, col, third, fillValue);
                };
            } else {
                return (row, col, third, val) -> {
                    // Same packing formula; results outside the byte range are truncated by the
                    // narrowing cast.
                    byte fillValue = ((Float.isNaN(val) || val == missingValue) ? Byte.MIN_VALUE : (byte) Math.round((val - addOffset) / scaleFactor));
                    ((ArrayByte.D3) data3DArray).set(row, col, third, fillValue);
                };
            }
        } else {
            // Float storage through ArrayFloat.D3.set without any conversion.
            return ((ArrayFloat.D3) data3DArray)::set;
        }
    }

    /**
     * 2D counterpart of get3DArray: time by station, in bytes, shorts or floats according to the
     * packing constants.
     */
    private Array get2DArray(TimeSeriesContent timeSeriesContent, Dimension numberOfStations, String parameterId) {
        Array data2DArray;
        if (tryCompacting && compactConstantsMap.get(parameterId) != null) {
            if (compactConstantsMap.get(parameterId).getNumberType() == NumberType.INT8) {
                data2DArray = new ArrayByte.D2(timeSeriesContent.getContentTimeCount(), numberOfStations.getLength(), false);
            } else {
                data2DArray = new ArrayShort.D2(timeSeriesContent.getContentTimeCount(), numberOfStations.getLength(), false);
            }
        } else {
            data2DArray = new ArrayFloat.D2(timeSeriesContent.getContentTimeCount(), numberOfStations.getLength());
        }
        return data2DArray;
    }

    /**
     * Returns one time by station array per (key, type) pair of the parameter, typed by
     * NetcdfUtils per property type. The map is empty, not null, when the parameter has no
     * properties.
     */
    private Map<Box<String, PropertyType>, Array> createPropertiesArraysMap(String parameterId, int contentTimeCount, int stationCount) {
        Map<Box<String, PropertyType>, Array> propertyArrays = new HashMap<>();
        Set<Box<String, PropertyType>> propertyAndTypeSet = parameterPropertyTypeMap.get(parameterId);
        if (propertyAndTypeSet == null) {
            return propertyArrays;
        }
        for (Box<String, PropertyType> nameAndType : propertyAndTypeSet) {
            // The second element of the pair is the property type, which chooses the element type
            // of the array.
            PropertyType propertyType = nameAndType.getObject1();
            propertyArrays.put(nameAndType, NetcdfUtils.get2DArrayForPropertyType(propertyType, contentTimeCount, stationCount));
        }
        return propertyArrays;
    }

    /**
     * 3D counterpart: one time by member by station array per (key, type) pair of the parameter.
     */
    private Map<Box<String, PropertyType>, Array> createProperties3DArraysMap(String parameterId, int contentTimeCount, int ensembleCount, int stationCount) {
        Map<Box<String, PropertyType>, Array> properties3DArrays = new HashMap<>();
        Set<Box<String, PropertyType>> propertyAndTypeSet = parameterPropertyTypeMap.get(parameterId);
        if (propertyAndTypeSet == null) {
            return properties3DArrays;
        }
        for (Box<String, PropertyType> nameAndType : propertyAndTypeSet) {
            PropertyType propertyType = nameAndType.getObject1();
            properties3DArrays.put(nameAndType, NetcdfUtils.get3DArrayForPropertyType(propertyType, contentTimeCount, ensembleCount, stationCount));
        }
        return properties3DArrays;
    }

    /**
     * Fills all 3D arrays of one parameter. Stations form the outer loop and member positions the
     * inner one. Threshold rows are looked up once per parameter and handed to each station's
     * fill.
     */
    private void fill3DNetcdfArrays(TimeSeriesContent timeSeriesContent, Dimension numberOfStations, List<Integer> ensembleMemberIndices,
                                    float missingValue, UniqueList<String> commentsArray, String[] stationIds, String parameterId,
                                    ArrayFillFunction3D<Integer, Integer, Integer, Float> arrayFillFunction,
                                    ArrayByte.D3 flagArray, ArrayShort.D3 commentArray, ArrayFloat.D2 thresholdArray,
                                    Map<Box<String, PropertyType>, Array> propertyArrays, int[] idx) {
        // Without any threshold ids no lookup is made, and an empty row is passed, so
        // fillThresholdValues writes nothing.
        float[][] thresholdValues = thresholds.length > 0 ? getThresholdValues(stationIds, parameterId, missingValue) : null;
        for (int stationIndex = 0; stationIndex < numberOfStations.getLength(); stationIndex++) {
            String locationId = locationMap.get(stationIds[stationIndex]).getLocationId();
            for (int ensembleIndex = 0; ensembleIndex < ensembleMemberIndices.size(); ensembleIndex++) {
                // The search uses the member index value, while the arrays use its position. For
                // example, member indices [0, 5] put member 5 into slot 1. On success the content
                // cursor points at the matching series.
                if (searchTimeSeries(timeSeriesContent, parameterId, locationId, ensembleMemberIndices.get(ensembleIndex))) {
                    setValues3D(timeSeriesContent, missingValue, commentsArray, arrayFillFunction, flagArray, commentArray, thresholdArray,
                            stationIndex, ensembleIndex, propertyArrays,
                            thresholdValues == null ? Clasz.floats.emptyArray() : thresholdValues[stationIndex]);
                } else {
                    // A station and member with no series gets missing values and properties, a zero
                    // flag and the index of the empty comment.
                    setMissingValues3D(timeSeriesContent, missingValue, commentsArray, arrayFillFunction, flagArray, commentArray, thresholdArray, stationIndex, ensembleIndex, propertyArrays);
                }
            }
        }
    }

    /**
     * Copies one series into the slot of one station and member position for every time step:
     * value, flag, comment index and properties. Afterwards it copies the station's threshold row.
     */
    private void setValues3D(TimeSeriesContent timeSeriesContent, float missingValue, UniqueList<String> commentsArray,
                             ArrayFillFunction3D<Integer, Integer, Integer, Float> arrayFillFunction, ArrayByte.D3 flagArray,
                             ArrayShort.D3 commentArray, ArrayFloat.D2 thresholdArray,
                             int stationIndex, int realizationIndex, Map<Box<String, PropertyType>, Array> propertyArrays,
                             float[] thresholdValues) {
        // setContentTimeIndex must come before each read, since getValue, getFlag, getComment and
        // getProperties read at the cursor.
        for (int timeIndex = 0, contentTimeCount = timeSeriesContent.getContentTimeCount(); timeIndex < contentTimeCount; timeIndex++) {
            timeSeriesContent.setContentTimeIndex(timeIndex);
            float value = timeSeriesContent.getValue();
            // NaN is turned into missingValue first, so the packing setters see one marker for
            // both cases.
            value = (Float.isNaN(value) ? missingValue : value);
            arrayFillFunction.set(timeIndex, realizationIndex, stationIndex, value);
            if (includeFlags) {
                // The flag is narrowed to a byte.
                flagArray.set(timeIndex, realizationIndex, stationIndex, (byte) timeSeriesContent.getFlag());
            }
            if (includeComments) {
                String comment = timeSeriesContent.getComment();
                // A null comment is looked up as the empty string, and the position in the shared
                // comment list is stored as a short.
                int commentId = commentsArray.indexOf(comment == null ? "" : comment);
                commentArray.set(timeIndex, realizationIndex, stationIndex, (short) commentId);
            }
            if (includeTSProperties) {
                set3DPropertyValues(timeSeriesContent, realizationIndex, stationIndex, propertyArrays, timeIndex);
            }
        }
        // Every member of a station writes the same threshold row; with an empty row this writes
        // nothing.
        fillThresholdValues(thresholdArray, stationIndex, thresholdValues);
    }

    /**
     * Fills the slot of one station and member position that has no series. Data gets
     * missingValue, flags 0, comments the index of the empty string, properties the -999 fill, and
     * thresholds the missing row for the first member only.
     */
    private void setMissingValues3D(TimeSeriesContent timeSeriesContent, float missingValue, UniqueList<String> commentsArray,
                                    ArrayFillFunction3D<Integer, Integer, Integer, Float> arrayFillFunction, ArrayByte.D3 flagArray,
                                    ArrayShort.D3 commentArray, ArrayFloat.D2 thresholdArray, int stationIndex, int realIndex, Map<Box<String, PropertyType>, Array> propertyArrays) {
        for (int timeIndex = 0, contentTimeCount = timeSeriesContent.getContentTimeCount(); timeIndex < contentTimeCount; timeIndex++) {
            // Passing missingValue makes packing setters store their integer fill value and float
            // arrays store missingValue itself.
            arrayFillFunction.set(timeIndex, realIndex, stationIndex, missingValue);
            if (includeFlags) {
                flagArray.set(timeIndex, realIndex, stationIndex, (byte) 0);
            }
            if (includeComments) {
                commentArray.set(timeIndex, realIndex, stationIndex, (short) commentsArray.indexOf(""));
            }
            if (includeTSProperties) {
                for (Map.Entry<Box<String, PropertyType>, Array> netcdfArrayForProperty : propertyArrays.entrySet()) {
                    // Each property array of the parameter gets the -999 fill for its type,
                    // whatever keys the absent series might have had.
                    setMissingPropertyValue3D(-999.0F, realIndex, stationIndex, timeIndex, netcdfArrayForProperty.getValue(), netcdfArrayForProperty.getKey().getObject1());
                }
            }
        }
        // Thresholds are per station: only the first member writes the missing row, so a later
        // member without a series keeps the row an earlier member filled.
        if (includeThresholds && thresholdArray != null && realIndex == 0) {
            // The number of columns equals the number of threshold ids.
            int n = thresholdArray.getShape()[1];
            for (int i = 0; i < n; i++) {
                thresholdArray.set(stationIndex, i, missingValue);
            }
        }
    }

    /**
     * 2D counterpart of fill3DNetcdfArrays. The lookup goes through NetcdfUtils.searchTimeSeries
     * with the idx holder shared across all parameters of this writeData call, rather than through
     * the seriesIndices map.
     */
    private void fill2DNetcdfArrays(TimeSeriesContent timeSeriesContent, Dimension numberOfStations, float missingValue, UniqueList<String> commentsArray,
                                    String[] stationIds, String parameterId, ArrayFillFunction2D<Integer, Integer, Float> arrayFillFunction,
                                    ArrayByte.D2 flagArray, ArrayShort.D2 commentArray, ArrayFloat.D2 thresholdArray,
                                    Map<Box<String, PropertyType>, Array> propertyArrays, int[] idx) {
        float[][] thresholdValues = thresholds.length > 0 ? getThresholdValues(stationIds, parameterId, missingValue) : null;
        for (int stationIndex = 0; stationIndex < numberOfStations.getLength(); stationIndex++) {
            String stationId = locationMap.get(stationIds[stationIndex]).getLocationId();
            // setValues2D then reads whichever series the content cursor points at after this
            // call.
            if (NetcdfUtils.searchTimeSeries(timeSeriesContent, parameterId, stationId, idx)) {
                setValues2D(timeSeriesContent, missingValue, commentsArray, arrayFillFunction, flagArray, commentArray, thresholdArray,
                        stationIndex, propertyArrays, thresholdValues == null ? Clasz.floats.emptyArray() : thresholdValues[stationIndex]);
            } else {
                // A station without a series for this parameter gets missing values in every
                // column.
                setMissingValues2D(timeSeriesContent, missingValue, commentsArray, arrayFillFunction,
                        flagArray, commentArray, thresholdArray, stationIndex, propertyArrays);
            }
        }
    }

    /**
     * Builds a station by threshold id matrix for one parameter, pre-filled with missingValue, and
     * puts each recorded threshold value at its row and column. For example, stations [s1, s2],
     * ids [A, B] and a record (s1, A) = 5.0 give rows [5.0, missing] and [missing, missing].
     */
    private float[][] getThresholdValues(String[] stationIds, String parameterId, float missingValue) {
        Map<Box<String, String>, Float> parameterThresholdMap = this.parameterThresholdMap.get(parameterId);
        // A flat buffer of stationCount × thresholdCount values is filled once, so every cell
        // starts as missing.
        float[] thresholdValues = new float[stationIds.length * thresholds.length];
        Arrays.fill(thresholdValues, missingValue);
        // FloatArrayUtils.split turns the flat buffer into per-station rows that are then indexed
        // by station first and threshold column second.
        float[][] result = FloatArrayUtils.split(thresholdValues, thresholds.length);
        parameterThresholdMap.forEach((box, value) -> {
            // Each key's location and threshold id came from a series header scanned in fillMaps,
            // so both are found in stationIds and thresholds.
            int stationIndex = StringArrayUtils.indexOf(stationIds, box.getObject0());
            String thresholdId = box.getObject1();
            int thresholdIndex = StringArrayUtils.indexOf(thresholds, thresholdId);
            result[stationIndex][thresholdIndex] = value;
        });
        return result;
    }

    /**
     * 2D counterpart of setValues3D: copies the current series into the column of one station for
     * every time step, then copies the station's threshold row.
     */
    private void setValues2D(TimeSeriesContent timeSeriesContent, float missingValue, UniqueList<String> commentsArray,
                             ArrayFillFunction2D<Integer, Integer, Float> arrayFillFunction, ArrayByte.D2 flagArray, ArrayShort.D2 commentArray,
                             ArrayFloat.D2 thresholdArray, int stationIndex, Map<Box<String, PropertyType>, Array> propertyArrays, float[] thresholdValues) {
        for (int timeIndex = 0, contentTimeCount = timeSeriesContent.getContentTimeCount(); timeIndex < contentTimeCount; timeIndex++) {
            timeSeriesContent.setContentTimeIndex(timeIndex);
            float value = timeSeriesContent.getValue();
            // NaN becomes missingValue, the marker the packing setters turn into the integer fill
            // value.
            value = (Float.isNaN(value) ? missingValue : value);
            arrayFillFunction.set(timeIndex, stationIndex, value);
            if (includeFlags) {
                flagArray.set(timeIndex, stationIndex, (byte) timeSeriesContent.getFlag());
            }
            if (includeComments) {
                String comment = timeSeriesContent.getComment();
                int commentId = commentsArray.indexOf(comment == null ? "" : comment);
                commentArray.set(timeIndex, stationIndex, (short) commentId);
            }
            if (includeTSProperties) {
                // Property values go through NetcdfUtils, which also receives the string list so
                // that string values can be stored as indices.
                NetcdfUtils.set2DPropertyValues(timeSeriesContent, stationIndex, propertyArrays, timeIndex, uniqueStringProperties);
            }
        }
        // An empty row, used when no threshold ids exist, leaves a null thresholdArray untouched.
        fillThresholdValues(thresholdArray, stationIndex, thresholdValues);
    }

    /**
     * Copies a station's row into its line of the thresholds array, column by column; the row
     * length sets how many columns are written.
     */
    private void fillThresholdValues(ArrayFloat.D2 thresholdArray, int stationIndex, float[] thresholdValues) {
        for (int i = 0; i < thresholdValues.length; i++) {
            thresholdArray.set(stationIndex, i, thresholdValues[i]);
        }
    }

    /**
     * For one time step and one slot, stores each of the parameter's property values into its own
     * typed array. String values are stored as their position in uniqueStringProperties, booleans
     * as 1 or 0, and date times as doubles; a key missing at this step gets the fill value.
     */
    private void set3DPropertyValues(TimeSeriesContent timeSeriesContent, int realizationIndex, int stationIndex, Map<Box<String, PropertyType>, Array> propertyArrays, int timeIndex) {
        Properties properties = timeSeriesContent.getProperties();
        for (Map.Entry<Box<String, PropertyType>, Array> propertyEntry : propertyArrays.entrySet()) {
            String propertyId = propertyEntry.getKey().getObject0();
            PropertyType propertyType = propertyEntry.getKey().getObject1();
            Array propertyArray = propertyEntry.getValue();
            // The lookup is by key only, and the type comes from the map key, which decides the
            // array's cast and the getter used.
            int idx = properties.indexOf(propertyId);
            // indexOf returns -1 when the current properties lack the key.
            if (idx == -1) {
                // special value for index properties (index is missing so there is no string)
                setMissingPropertyValue3D(-999.0F, realizationIndex, stationIndex, timeIndex, propertyArray, propertyType);
                continue;
            }
            if (propertyArray == null) {
                throw new IllegalStateException("No array found for " + propertyId + ", should have been created before");
            }
            switch (propertyType) {
                // The stored integer is the position of the string in the shared list that is
                // written as string_property_values.
                case STRING:
                    ((ArrayInt.D3) propertyArray).set(
                            timeIndex,
                            realizationIndex,
                            stationIndex,
                            uniqueStringProperties.indexOf(properties.getString(idx)));
                    break;
                case INT:
                    ((ArrayInt.D3) propertyArray).set(
                            timeIndex,
                            realizationIndex,
                            stationIndex,
                            properties.getInt(idx));
                    break;
                case FLOAT:
                    ((ArrayFloat.D3) propertyArray).set(timeIndex,
                            realizationIndex,
                            stationIndex,
                            properties.getFloat(idx));
                    break;
                case DOUBLE:
                    ((ArrayDouble.D3) propertyArray).set(timeIndex,
                            realizationIndex,
                            stationIndex,
                            properties.getDouble(idx));
                    break;
                // Booleans take one byte, 1 for true and 0 for false, leaving -1 free for the
                // missing marker.
                case BOOLEAN:
                    ((ArrayByte.D3) propertyArray).set(timeIndex,
                            realizationIndex,
                            stationIndex,
                            properties.getBool(idx) ? (byte) 1 : (byte) 0);
                    break;
                // The date time is widened to double to fit the double array.
                case DATE_TIME:
                    ((ArrayDouble.D3) propertyArray).set(timeIndex,
                            realizationIndex,
                            stationIndex,
                            (double) properties.getDateTime(idx));
                    break;
                // Reached only by a PropertyType constant that is not handled above.
                default:
                    throw new RuntimeException("unknown switch");
            }
        }
    }

    /**
     * 2D counterpart of setMissingValues3D. Here every station without a series gets the missing
     * threshold row, since there is only one slot per station.
     */
    private void setMissingValues2D(TimeSeriesContent timeSeriesContent, float missingValue, UniqueList<String> commentsArray,
                                    ArrayFillFunction2D<Integer, Integer, Float> arrayFillFunction, ArrayByte.D2 flagArray,
                                    ArrayShort.D2 commentArray, ArrayFloat.D2 thresholdArray, int stationIndex, Map<Box<String, PropertyType>, Array> propertyArrays) {
        for (int timeIndex = 0, contentTimeCount = timeSeriesContent.getContentTimeCount(); timeIndex < contentTimeCount; timeIndex++) {
            // missingValue goes through the fill function, which stores the integer fill value
            // when packing is used.
            arrayFillFunction.set(timeIndex, stationIndex, missingValue);
            if (includeFlags) {
                flagArray.set(timeIndex, stationIndex, (byte) 0);
            }
            if (includeComments) {
                // Comment slots point at the empty string's position in the shared comment list.
                commentArray.set(timeIndex, stationIndex, (short) commentsArray.indexOf(""));
            }
            if (includeTSProperties) {
                for (Map.Entry<Box<String, PropertyType>, Array> netcdfArrayForProperty : propertyArrays.entrySet()) {
                    PropertyType propertyType = netcdfArrayForProperty.getKey().getObject1();
                    NetcdfUtils.setMissingPropertyValue2D(stationIndex, timeIndex, netcdfArrayForProperty.getValue(), propertyType);
                }
            }
        }
        // The row is filled with missingValue across all threshold columns, replacing nothing
        // since each station is visited once per parameter.
        if (includeThresholds && thresholdArray != null) {
            int n = thresholdArray.getShape()[1];
            for (int i = 0; i < n; i++) {
                thresholdArray.set(stationIndex, i, missingValue);
            }
        }
    }

    /**
     * The float fill value is cast to each column type, and booleans get -1 instead.
     */
    private static void setMissingPropertyValue3D(float fillValueIndex, int realizationIndex, int stationIndex, int timeIndex, Array propertyArray, PropertyType propertyType) {
        switch (propertyType) {
            // For strings the fill becomes index -999, which is never a position in
            // uniqueStringProperties.
            case STRING:
                ((ArrayInt.D3) propertyArray).set(
                        timeIndex,
                        realizationIndex,
                        stationIndex,
                        (int) fillValueIndex);
                break;
            case INT:
                ((ArrayInt.D3) propertyArray).set(
                        timeIndex,
                        realizationIndex,
                        stationIndex,
                        (int) fillValueIndex);
                break;
            case FLOAT:
                ((ArrayFloat.D3) propertyArray).set(timeIndex,
                        realizationIndex,
                        stationIndex,
                        fillValueIndex);
                break;
            case DOUBLE:
                ((ArrayDouble.D3) propertyArray).set(timeIndex,
                        realizationIndex,
                        stationIndex,
                        fillValueIndex);
                break;
            // Booleans get -1, which differs from the 1 and 0 stored for real values.
            case BOOLEAN:
                ((ArrayByte.D3) propertyArray).set(timeIndex,
                        realizationIndex,
                        stationIndex,
                        (byte) -1);
                break;
            // Date times get -999.0 as a double, like the DOUBLE case.
            case DATE_TIME:
                ((ArrayDouble.D3) propertyArray).set(timeIndex,
                        realizationIndex,
                        stationIndex,
                        fillValueIndex);
                break;
            default:
                throw new RuntimeException("unknown switch");
        }
    }

    /**
     * Writes the arrays of one parameter into the variables declared for it. Each variable is
     * looked up by its name: the data variable itself, then name_status_flag, name_comment_id,
     * name_thresholds, and name_key_string_index_property or name_key_type_property for each
     * property.
     */
    private void writeVariable(Array dataArray, ArrayByte flagArray, ArrayShort commentArray, String name, ArrayObject commentsArray, Map<Box<String, PropertyType>, Array> propertyArrays, ArrayFloat.D2 thresholdArray)
            throws IOException {
        try {
            // The data array is written first; a bad name or shape raises one of the exceptions
            // handled below before any ancillary array is written.
            writer.write(name, dataArray);

            if (includeFlags) {
                writer.write(name + "_status_flag", flagArray);
            }
            if (includeComments) {
                // The shared comments char variable is rewritten with the same list for each
                // parameter, followed by this parameter's comment indices.
                writer.writeStringDataToChar(writer.findVariable("comments"), commentsArray);
                writer.write(name + "_comment_id", commentArray);
            }
            // A null thresholdArray means the parameter had no threshold columns, so nothing is
            // written.
            if (includeThresholds && thresholdArray != null) {
                writer.write(name + "_thresholds", thresholdArray);
            }
            if (includeTSProperties && propertyArrays != null) {
                // write optional string values
                if (uniqueStringProperties != null && !uniqueStringProperties.isEmpty()) {
                    // The string value matrix has one row per distinct string and
                    // maxStringPropertyValueLength columns. It is rewritten with the same content
                    // for each parameter.
                    int size = uniqueStringProperties.size();
                    ArrayChar.D2 stringPropertyValues = new ArrayChar.D2(size, maxStringPropertyValueLength);
                    for (int stringIndex = 0; stringIndex < size; stringIndex++) {
                        char[] charvalues = uniqueStringProperties.get(stringIndex).toCharArray();
                        // Each string is copied character by character. Unused columns keep the
                        // char default of zero; for example, "ab" at width 5 becomes 'a', 'b', 0,
                        // 0, 0.
                        for (int charIndex = 0; charIndex < charvalues.length; charIndex++) {
                            stringPropertyValues.set(stringIndex, charIndex, charvalues[charIndex]);
                        }
                    }
                    writer.write("string_property_values", stringPropertyValues);
                }
                for (Map.Entry<Box<String, PropertyType>, Array> propertyEntry : propertyArrays.entrySet()) {
                    PropertyType propertyType = propertyEntry.getKey().getObject1();
                    // String properties are named by key with _string_index_property, since they
                    // hold indices. Other types add their type name, as in
                    // name_key_float_property.
                    if (propertyType == PropertyType.STRING) {
                        writer.write(name + "_" + propertyEntry.getKey().getObject0() + "_string_index_property", propertyEntry.getValue());
                    } else {
                        writer.write(name + "_" + propertyEntry.getKey().getObject0() + "_" + propertyType.getName() + "_property", propertyEntry.getValue());
                    }
                }

            }
        } catch (IllegalArgumentException iae) {
            // An IllegalArgumentException from the writer is treated as a name error, logged with
            // the name and rethrown as an IOException.
            log.error("Invalid variable name based on CF-conventions: " + name);
            throw new IOException(iae);
        } catch (InvalidRangeException e) {
            // A shape mismatch between an array and its declared variable is logged and rethrown
            // unchecked.
            log.error("Invalid Range for variable with id:" + name);
            throw new RuntimeException(e);
        }
    }

    /**
     * Name of the station name variable, used both when declaring and when writing; subclasses may
     * override it.
     */
    protected String getStationNameVarName() {
        return "station_names";
    }

    /**
     * Name of the station id variable, used both when declaring and when writing; subclasses may
     * override it.
     */
    protected String getStationIdVarName() {
        return "station_id";
    }

    /**
     * Looks up the series for one parameter, location and member index, moving the content cursor
     * to it on success. The lookup map is built on the first call after write resets it. Building
     * it walks every series and also moves the cursor, so this must be called before any read of
     * the current series.
     */
    private boolean searchTimeSeries(TimeSeriesContent content, String parameterId, String locationId, int realizationIndex) {
        if (seriesIndices == null) {
            // first create HashMap from tuple (parameterId, locationId, memberIndex) to series index
            // so that search can be performed in a very fast manner
            seriesIndices = new IntValueMap<>();
            for (int timeSeriesIndex = 0, timeSeriesCount = content.getTimeSeriesCount(); timeSeriesIndex < timeSeriesCount; timeSeriesIndex++) {
                content.setTimeSeriesIndex(timeSeriesIndex);
                TimeSeriesHeader header = content.getTimeSeriesHeader();
                // The key is the triple of parameter id, location id and ensemble member index
                // taken from each header.
                seriesIndices.putIfAbsent(new TripleBox<>(header.getParameterId(), header.getLocationId(), header.getEnsembleMemberIndex()), timeSeriesIndex, -1);
            }
        }
        // -1 is treated as not found.
        int seriesIndex = seriesIndices.get(new TripleBox<>(parameterId, locationId, realizationIndex), -1);
        if (seriesIndex == -1) {
            return false;
        } else {
            // Moves the cursor so that the caller's next reads come from the matched series.
            content.setTimeSeriesIndex(seriesIndex);
            return true;
        }
    }


    /**
     * Setter for one cell of a 3D array; the callers pass time index, member position, station
     * index and value in that order.
     */
    @FunctionalInterface
    interface ArrayFillFunction3D<First, Second, Third, Value> {
        void set(First first, Second second, Third third, Value value);
    }

    /**
     * Setter for one cell of a 2D array; the callers pass time index, station index and value in
     * that order.
     */
    @FunctionalInterface
    interface ArrayFillFunction2D<First, Second, Value> {
        void set(First first, Second second, Value value);
    }

}
