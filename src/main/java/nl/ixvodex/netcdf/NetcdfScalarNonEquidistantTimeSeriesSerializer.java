/*
 * Writes a set of time series into one NetCDF file in which each parameter-location combination
 * gets its own time dimension, holding only the times that are available for that series. write
 * drives a fixed sequence. First, fillMaps scans the content for stations, parameters, forecast
 * times, per-series time counts and optional compaction constants. Next, dimensions and variables
 * are defined on the inherited writerBuilder. Only after build are values written through the
 * writer field. Series that belong to an ensemble are grouped by variable name and location into
 * 2D time-by-realization variables, and all others become 1D variables; fields such as
 * timeLengths, compactConstantsMap and variablePropertyTypeMap carry state from the scanning phase
 * into the writing phase.
 */
package nl.ixvodex.netcdf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.util.Box;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.NumberType;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertyType;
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
import ucar.nc2.units.DateUnit;
import ucar.nc2.write.NetcdfFormatWriter;

import static nl.ixvodex.netcdf.NetcdfUtils.addCompactedVariable;
import static nl.ixvodex.netcdf.NetcdfUtils.addGlobalAttributes;
import static nl.ixvodex.netcdf.NetcdfUtils.addSpatialExtent;
import static nl.ixvodex.netcdf.NetcdfUtils.addTemporalExtent;
import static nl.ixvodex.netcdf.NetcdfUtils.addVariable;
import static nl.ixvodex.netcdf.NetcdfUtils.containsDataForExport;
import static nl.ixvodex.netcdf.NetcdfUtils.createCommentVariable;
import static nl.ixvodex.netcdf.NetcdfUtils.createCommentsArray;
import static nl.ixvodex.netcdf.NetcdfUtils.createCoordinateVariables;
import static nl.ixvodex.netcdf.NetcdfUtils.createForecastReferenceTimeVariables;
import static nl.ixvodex.netcdf.NetcdfUtils.createRealizationVariable;
import static nl.ixvodex.netcdf.NetcdfUtils.createSpecificTimeVariable;
import static nl.ixvodex.netcdf.NetcdfUtils.createStationVariables;
import static nl.ixvodex.netcdf.NetcdfUtils.createStringPropertiesVariable;
import static nl.ixvodex.netcdf.NetcdfUtils.createTimeUnitString;
import static nl.ixvodex.netcdf.NetcdfUtils.fillCompactConstantsMap;
import static nl.ixvodex.netcdf.NetcdfUtils.get1DArrayForPropertyType;
import static nl.ixvodex.netcdf.NetcdfUtils.getCellMethod;
import static nl.ixvodex.netcdf.NetcdfUtils.getCoordinatesAttribute;
import static nl.ixvodex.netcdf.NetcdfUtils.isPartOfEnsemble;
import static nl.ixvodex.netcdf.NetcdfUtils.set2DPropertyValues;
import static nl.ixvodex.netcdf.NetcdfUtils.writeForecastReferenceTimeVariableValues;
import static nl.ixvodex.netcdf.NetcdfUtils.writeRealizationVariableValues;
import static nl.ixvodex.netcdf.NetcdfUtils.writeStationVariableValues;
import static nl.ixvodex.netcdf.NetcdfUtils.writeXYZVariableValues;

/**
 * Class to serialize non-equidistant time series to NetCDF files. Every time series
 * gets its own time dimension instead of one shared for all time series in the file.
 */
@SuppressWarnings("FieldCanBeLocal")
public final class NetcdfScalarNonEquidistantTimeSeriesSerializer
        extends NetcdfTimeSeriesAbstractSerializer implements GeoDatumConsumer {

    private static final Logger log = LogManager.getLogger();

    private LinkedHashMap<String, TimeSeriesHeader> locationMap = new LinkedHashMap<>( ); //in order to keep order of time series indexes when writing
    private LinkedHashMap<String, TimeSeriesHeader> parameterMap = new LinkedHashMap<>( );
    /**
     * Compaction constants per parameter_location key, filled by fillCompactConstantsMap at the
     * end of fillMaps. A key appears here only if that helper produced constants for it, and
     * getArray, getArray2D and the variable definition all check for its presence before
     * compacting.
     */
    private LinkedHashMap<String, CompactingConstants> compactConstantsMap = new LinkedHashMap<>( );

    /**
     * Integer types that compaction may choose from. getArray and getArray2D map INT8 to byte
     * arrays and any other chosen type to short arrays.
     */
    private static final UnmodifiableList<NumberType> DEFAULT_ALLOWED_INT_NUMBER_TYPES = NumberType.clasz.list( new NumberType[]{NumberType.INT8, NumberType.INT16} );
    /**
     * These switches default to including everything except compaction. write overwrites them from
     * the inherited properties when those are set, and every later phase reads them, so the
     * variables defined and the arrays written stay in step.
     */
    private boolean includeComments = true;
    private boolean includeFlags = true;
    private boolean includeTSProperties = true;
    private boolean includeValueRanges = true;
    private boolean includeTimeRanges = true;
    private boolean tryCompacting = false;
    /**
     * Keyed by parameterId + "_" + locationId. Each entry holds the set of (property key, property
     * type) pairs seen at any available time of that series, and it drives both the ancillary
     * property variables and the per-write property arrays.
     */
    private HashMap<String, Set<Box<String, PropertyType>>> variablePropertyTypeMap = new HashMap<>( );
    /**
     * Stays null until fillParameterPropertyTypeMap finds at least one STRING property. Its
     * positions are the integer indexes stored in the *_string_index_property arrays.
     */
    private UniqueList<String> uniqueStringProperties = null;
    /**
     * Width of the character dimension for string property values. It is at least 1, as computed
     * in fillParameterPropertyTypeMap.
     */
    private int maxStringPropertyValueLength = 0;
    /**
     * Number of available content times per time series index. It sizes both the per-series time
     * dimension and every value array for that series.
     */
    private int[] timeLengths = null;
    /**
     * Set through setGeoDatum. If it is still null when write runs, it falls back to the geodatum
     * of the first station's geometry.
     */
    private GeoDatum outputGeoDatum = null;

    @Override
    protected void write( TimeSeriesContent timeSeriesContent ) throws Exception {

        // Allocated before fillMaps, because fillMaps fills it by time series index.
        timeLengths = new int[timeSeriesContent.getTimeSeriesCount()];
        // A LinkedHashSet, so each forecast time is kept once and in first-seen order. That order
        // becomes the order of the forecast reference time list.
        final Set<Long> forecastDateTimes = new LinkedHashSet<>( );

        //Default properties
        if (properties != null) {
            tryCompacting = properties.getBool( "tryCompactingNetCDFData", false );
            includeComments = properties.getBool( "includeComments", true );
            includeFlags = properties.getBool( "includeFlags", true );
            includeTSProperties = properties.getBool( "includeTSProperties", true );
            includeTimeRanges = properties.getBool( "includeTimeRanges", true );
            includeValueRanges = properties.getBool( "includeValueRanges", true );
        }

        //for compacting data
        final Map<String, Float> maxValuesMap = new HashMap<>( ); //global max value per location-parameter combination
        final Map<String, Float> minValuesMap = new HashMap<>( ); //global min value per location-parameter combination
        final Map<String, Float> resolutionMap = new HashMap<>( ); //global resolution per location-parameter combination
        // The same default missing value is used for the compaction scan, for NaN replacement and
        // for the compacted sentinel check in setValue1D and setValue2D.
        final float missingValue = timeSeriesContent.getDefaultMissingValue( );

        // Must run before containsDataForExport, because that check reads locationMap and
        // parameterMap, which are only populated here.
        fillMaps( timeSeriesContent, forecastDateTimes, maxValuesMap, minValuesMap, resolutionMap, missingValue );

        // When there is nothing to export, the method returns before the builder is built, so no
        // values are written.
        if (!containsDataForExport( fileToWrite.getPath( ), locationMap, parameterMap ))
            return;

        final String timeUnitString = createTimeUnitString( timeSeriesContent.getDefaultTimeZone( ) );
        //Create forecast time variables
        long[] forecastDateTimeList = LongArrayUtils.unbox( forecastDateTimes.toArray( new Long[forecastDateTimes.size( )] ) );
        // One forecast reference time entry per distinct forecast time, keyed by that time. The
        // same map is used later for the coordinates attribute and for writing the forecast time
        // values.
        final Map<Long, ForecastReferenceTimeVariableProperties> forecastReferenceTimeVariables =
                createForecastReferenceTimeVariables( writerBuilder, forecastDateTimeList, timeUnitString );

        //create realization variable, we only create the variable in case the data is part of some kind of ensemble.
        final List<Integer> ensemblesIndices = createEnsembleIndicesList( timeSeriesContent );
        // Decides whether a realization variable is defined here and written after build. The two
        // must stay in step, or a defined variable would go unwritten or a write would target an
        // undefined one.
        boolean partOfEnsemble = !ensemblesIndices.isEmpty( );
        if (partOfEnsemble)
            createRealizationVariable( writerBuilder, ensemblesIndices.size( ) );

        // create space for location data
        final Dimension stationDimension = writerBuilder.addDimension( "stations", locationMap.size( ) );

        // Takes the first station in insertion order as the source of the geodatum. This relies on
        // locationMap being non-empty, which the export check above is expected to ensure.
        String firstStationId = locationMap.keySet( ).toArray( new String[0] )[0];
        GeoDatum sourceGeoDatum = locationMap.get( firstStationId ).getGeometry( ).getGeoDatum( );
        if (outputGeoDatum == null)
            outputGeoDatum = sourceGeoDatum;

        // Coordinate variables are defined in the output geodatum, and writeXYZVariableValues
        // later writes the station positions using that same geodatum.
        createCoordinateVariables( writerBuilder, outputGeoDatum, stationDimension, true, true );
        createStationVariables( writerBuilder, stationDimension, getStationIdVarName( ), getStationNameVarName( ) );
        if (includeTSProperties) { // maybe this property should only be checked in fillParameterPropertyTypeMap()
            // Builds variablePropertyTypeMap and uniqueStringProperties. Both must exist before
            // createTimeSeriesDataVariables, because addAncillaryVariables reads the map to define
            // the property variables.
            maxStringPropertyValueLength = fillParameterPropertyTypeMap( timeSeriesContent );
            if (uniqueStringProperties != null) {
                createStringPropertiesVariable( writerBuilder, uniqueStringProperties, maxStringPropertyValueLength );
            }
        }

        // Stays null when comments are excluded. writeData and the writers only touch it when
        // includeComments is true.
        final UniqueList<String> commentList = (includeComments)
                ? createCommentVariable( writerBuilder, timeSeriesContent )
                : null;

        // Defines one data variable per parameter_location key, together with its own time
        // dimension and ancillary variables. It uses timeLengths and compactConstantsMap from
        // fillMaps.
        createTimeSeriesDataVariables( timeSeriesContent, forecastReferenceTimeVariables, ensemblesIndices );

        //Create the variables for the location attributes
        if (locationAttributeFunction != null)
            locationAttributeFunction.addLocationAttributeVariable( writerBuilder, stationDimension );

        //Add free form metadata attributes
        if (exportMetadataAttributeFunction != null)
            exportMetadataAttributeFunction.addMetadata( writerBuilder );

        // write meta data as global attributes
        addGlobalAttributes( writerBuilder, metadata, null, getCoordinateSystem(sourceGeoDatum) );
        // The temporal and spatial extents are stored as global attributes. The geometry order
        // follows locationMap, which is the order in which stations were first seen.
        addTemporalExtent( writerBuilder, timeSeriesContent.getContentPeriod( ) );

        final Geometry[] geometryList = getGeometries( locationMap );
        addSpatialExtent( writerBuilder, geometryList );

        // Important to define the variables before writing data to them
        // Create the actual file (header info)
        try (final NetcdfFormatWriter writer = writerBuilder.build( )) {

            // Stored in a field so that writeVariable, writePropertyValues and writeCommentData
            // can reach the open writer. It is only valid inside this try block, which closes the
            // writer.
            this.writer = writer;
            writeForecastReferenceTimeVariableValues( writer, forecastReferenceTimeVariables, timeUnitString );
            if (partOfEnsemble)
                writeRealizationVariableValues( writer, ensemblesIndices );
            writeXYZVariableValues( writer, locationMap.values( ), outputGeoDatum );
            writeStationVariableValues( writer, locationMap.values( ), getStationIdVarName( ), getStationNameVarName( ) );
            if (locationAttributeFunction != null) {
                locationAttributeFunction.writeLocationAttributeVariableValues( writer, locationMap.values( ) );
            }

            // Runs after the coordinate, station and ensemble values have been written, and before
            // beforeClose. All data writes target variables defined on the builder before build.
            writeData( timeSeriesContent, ensemblesIndices, missingValue, commentList ); // this writes values to the netCDF file

            beforeClose( writer );
        }
    }

    /**
     * This name and the one from getStationIdVarName are used both to define and to write the
     * station variables, so the two uses always agree.
     */
    protected static String getStationNameVarName( ) {
        return "station_names";
    }

    protected static String getStationIdVarName( ) { return "station_id"; }

    /**
     * Builds an array in locationMap's insertion order, with one geometry per distinct station,
     * taken from the first header seen for it.
     */
    private Geometry[] getGeometries( LinkedHashMap<String, TimeSeriesHeader> locationMap ) {
        final Geometry[] geometryList = new Geometry[locationMap.size( )];
        int index = 0;
        for (final TimeSeriesHeader header : locationMap.values( )) {
            geometryList[index++] = header.getGeometry( );
        }
        return geometryList;
    }

    /**
     * Collects, per parameter_location key, every (key, type) property pair that occurs at an
     * available time. Along the way it gathers distinct STRING property values into a unique list
     * and tracks the longest one. For example, string values "ab", "abcd" and "ab" give a list of
     * two entries and a return value of 4. With no string properties, 1 is returned and
     * uniqueStringProperties keeps its previous value.
     */
    private int fillParameterPropertyTypeMap( TimeSeriesContent content ) {
        UniqueList<String> stringPropertiesList = Clasz.strings.newUniqueList( );
        int maxStringPropertyLength = 1; //we have to add at least 1 character for this string dimension
        //loop through time series
        for (int i = 0, size = content.getTimeSeriesCount( ); i < size; i++) {

            //make a unique key for the combination of parameter and location
            content.setTimeSeriesIndex( i );
            final TimeSeriesHeader tsHeader = content.getTimeSeriesHeader( );
            // Same key format as in fillMaps and createTimeSeriesDataVariables, so that the
            // property sets can be looked up by the variable name later.
            final String propertyKey = tsHeader.getParameterId( ) + "_" + tsHeader.getLocationId( );
            //get PropertyTypes
            Set<Box<String, PropertyType>> temp = variablePropertyTypeMap.get( propertyKey );
            // Several series can share a key, for example the members of an ensemble. Their
            // property pairs are merged into one set, because an existing set is reused.
            if (temp == null) temp = new HashSet<>( );

            //loop through times using the Property object in TimeSeriesContent
            for (int t = 0, length = content.getContentTimeCount( ); t < length; ++t) {
                content.setContentTimeIndex( t );
                // Unavailable times carry no stored value, so their properties are ignored here,
                // just as they are skipped when the arrays are filled.
                if (!content.isTimeAvailable( )) {
                    continue;
                }
                //Add all the property types to the list
                final Properties properties = content.getProperties( );
                if (!properties.isNone( )) {
                    for (int p = 0; p < properties.size( ); p++) {
                        PropertyType propertyType = properties.getType( p );
                        // Box holds the property key in slot 0 and its type in slot 1. The same
                        // key with two different types therefore produces two entries, and later
                        // two separate property variables.
                        temp.add( new Box<>( properties.getKey( p ), propertyType ) );

                        if (propertyType == PropertyType.STRING) {
                            String stringPropertyValue = properties.getString( p );
                            stringPropertiesList.add( stringPropertyValue );
                            if (stringPropertyValue.length( ) > maxStringPropertyLength) {
                                maxStringPropertyLength = stringPropertyValue.length( );
                            }
                        }
                    }
                }
                // The set is stored only once it has at least one pair. Keys without properties
                // stay absent, and createProperties1DArraysMap then returns an empty map for them.
                if (!temp.isEmpty( ))
                    variablePropertyTypeMap.put( propertyKey, temp );
            }
        }
        //create static string property variable
        if (!stringPropertiesList.isEmpty( )) {
            uniqueStringProperties = stringPropertiesList;
        }
        return maxStringPropertyLength;
    }

    //This method also creates the compactConstantsMap
    private void fillMaps( final TimeSeriesContent content,
                           final Set<Long> forecastDateTimes,
                           final Map<String, Float> maxValuesMap,
                           final Map<String, Float> minValuesMap,
                           final Map<String, Float> resolutionMap,
                           final float missingValue ) {

        // The label lets the inner time loop abandon the compaction scan for a whole series
        // without recording its min, max or resolution.
        timeSeriesLoop:
        for (int timeSeriesIndex = 0, nTimeSeries = content.getTimeSeriesCount( ); timeSeriesIndex < nTimeSeries; timeSeriesIndex++) {
            content.setTimeSeriesIndex( timeSeriesIndex );
            final TimeSeriesHeader header = content.getTimeSeriesHeader( );
            final String locationId = header.getLocationId( );
            final String parameterId = header.getParameterId( );
            String parameterLocation = parameterId + "_" + locationId;

            // The first header seen for each location and for each parameter is kept. Later series
            // with the same ids do not replace it.
            if (!locationMap.containsKey( locationId )) {
                locationMap.put( locationId, header );
            }

            if (!parameterMap.containsKey( parameterId )) {
                parameterMap.put( parameterId, header );
            }

            forecastDateTimes.add( header.getForecastTime( ) );
            // Counted here, once per series, so that dimension sizes are known before any variable
            // is defined.
            timeLengths[timeSeriesIndex] = getTimeLength( content );

            if (tryCompacting) {
                // Starting from the running values for this key lets several series with the same
                // key share one global range. Infinities mean no value has been seen yet: for
                // values 3, 7 and missing, the range becomes min 3 and max 7.
                float globalMin = minValuesMap.getOrDefault( parameterLocation, Float.POSITIVE_INFINITY );
                float globalMax = maxValuesMap.getOrDefault( parameterLocation, Float.NEGATIVE_INFINITY );
                for (int timeIndex = 0, length = content.getContentTimeCount( ); timeIndex < length; ++timeIndex) {
                    content.setContentTimeIndex( timeIndex );
                    // A NaN resolution at any content time ends the scan for this series. Nothing
                    // is stored for it, so its range and resolution come only from other series
                    // with the same key, or the key has no entries at all.
                    if (Float.isNaN( content.getValueResolution( ) )) continue timeSeriesLoop; // no min, max or resolution stored for this time series
                    float value = content.getValue( );
                    if (value != missingValue) {
                        if (value > globalMax)
                            globalMax = value;
                        if (value < globalMin)
                            globalMin = value;
                    }
                }
                minValuesMap.put( parameterLocation, globalMin );
                maxValuesMap.put( parameterLocation, globalMax );
                // The resolution is taken once per key, from the first series that reaches this
                // point. The availability check uses the content time cursor, which the loop above
                // leaves at the last content time index.
                if (!resolutionMap.containsKey( parameterLocation ) && content.isTimeAvailable( )) {
                    resolutionMap.put( parameterLocation, content.getValueResolution( ) );
                }
            }
        }
        // If tryCompacting is false, then also the compactConstantsMap is filled up.
        fillCompactConstantsMap( maxValuesMap, minValuesMap, resolutionMap, DEFAULT_ALLOWED_INT_NUMBER_TYPES, compactConstantsMap );
    }

    /**
     * Counts the content times for which a value is available. For example, five content times
     * with two unavailable give 3, and that is the length of the series' own time dimension.
     */
    private static int getTimeLength( TimeSeriesContent content ) {
        int timeLength = 0;
        for (int timeIndex = 0, length = content.getContentTimeCount( ); timeIndex < length; timeIndex++) {
            content.setContentTimeIndex( timeIndex );
            if (content.isTimeAvailable( )) {
                timeLength++;
            }
        }
        return timeLength;
    }

    /**
     * Creates the data variables before build. The first series seen for each parameter_location
     * key defines the time dimension, optional realization dimension, data variable and ancillary
     * variables for that key. Later series with the same key, such as other ensemble members, add
     * nothing.
     */
    private void createTimeSeriesDataVariables(
            final TimeSeriesContent timeSeriesContent,
            final Map<Long, ForecastReferenceTimeVariableProperties> forecastReferenceTimeVariables,
            final List<Integer> ensemblesIndices ) throws Exception {

        //Create the variables for every location and parameter combination.
        final Set<String> timeVarNames = new HashSet<>( );
        for (int timeSeriesIndex = 0, timeSeriesCount = timeSeriesContent.getTimeSeriesCount( ); timeSeriesIndex < timeSeriesCount; timeSeriesIndex++) {
            timeSeriesContent.setTimeSeriesIndex( timeSeriesIndex );
            final TimeSeriesHeader header = timeSeriesContent.getTimeSeriesHeader( );

            final String locationId = header.getLocationId( );
            final String parameterId = header.getParameterId( );
            // The ids become part of NetCDF variable and dimension names, so a blank aborts the
            // whole export here, before any file content is built.
            if (locationId.indexOf( ' ' ) != -1)
                throw new IOException( locationId + " is an invalid location Id. Location Id's should not have any blank spaces" );
            if (parameterId.indexOf( ' ' ) != -1)
                throw new IOException( parameterId + " is an invalid parameter Id. Parameter Id's should not have any blank spaces" );
            final String parameterLocationId = parameterId + "_" + locationId;

            //Create a time variable where in a non-equidistant time series there can be gaps in the data.
            final String timeUnitString = createTimeUnitString( timeSeriesContent.getDefaultTimeZone( ) );
            String timeVarName = "time_" + parameterLocationId;
            // Set.add returns false for a key already handled, which keeps every dimension and
            // variable of the key from being defined twice. The time length therefore comes from
            // the first series with that key.
            if (timeVarNames.add( timeVarName )) {
                final Dimension timeDimension = createSpecificTimeVariable(
                        writerBuilder, timeLengths[timeSeriesIndex], timeUnitString, timeVarName );
                List<Dimension> dimensionList = new ArrayList<>( );
                dimensionList.add( timeDimension );
                boolean partOfEnsemble = isPartOfEnsemble( header );
                if (partOfEnsemble) {
                    // The realization dimension is named per key and sized by the number of
                    // ensemble members found across the content. Its size must match the second
                    // dimension of the 2D arrays filled in writeEnsembleVariables.
                    Dimension realizationDimension = writerBuilder.addDimension( "realization_" + parameterLocationId, ensemblesIndices.size( ) );
                    if (realizationDimension == null) throw new IllegalStateException( "realizationDimension not initialized." );
                    dimensionList.add( realizationDimension );
                }

                float missingValue = timeSeriesContent.getDefaultMissingValue( );
                final Variable.Builder<?> var;
                // A compacted integer variable is used only when compaction is on and constants
                // exist for this key. This is the same test that getArray and getArray2D use to
                // pick the array type, so definition and data agree.
                if (tryCompacting && compactConstantsMap.get( parameterLocationId ) != null) {
                    var = addCompactedVariable( writerBuilder, header, dimensionList, parameterLocationId, null, compactConstantsMap );
                } else {
                    var = addVariable( writerBuilder, parameterLocationId, null, dimensionList, header, missingValue );
                }
                var.addAttribute( new Attribute( "non_equidistant", "true" ) );
                var.addAttribute( new Attribute( "parameter_id", parameterId ) );
                var.addAttribute( new Attribute( "location_id", locationId ) );
                if (includeComments || includeFlags || includeTSProperties || includeValueRanges || includeTimeRanges)
                    addAncillaryVariables( var, parameterLocationId, (ArrayList<Dimension>) dimensionList );

                //add coordinates and time variable
                String coordinates = getCoordinatesAttribute( forecastReferenceTimeVariables, header );
                var.addAttribute( new Attribute( "coordinates", coordinates ) );
                String cellMethod = getCellMethod( header );
                if (cellMethod != null && !cellMethod.isEmpty( )) {
                    // The cell method is applied along the time axis by prefixing it with "time:
                    // ".
                    String timeCellMethodString = "time: " + cellMethod;
                    var.addAttribute( new Attribute( "cell_methods", timeCellMethodString ) );
                }

                if (partOfEnsemble)
                    var.addAttribute( new Attribute( "ensemble", header.getEnsembleId( ) ) );
                // The XML-derived attributes are only added when a decorator function has been
                // configured.
                if (variableDecoratorFunction != null)
                    addTimeSeriesSetXmlAttribute( var, ensemblesIndices, header, locationId );
            }
        }
    }

    /**
     * Creates the ancillary variables for the parameter location key and sets the ancillary variables attribute
     * on the variable
     *
     * @param variable        the variable
     * @param parameterLocationId the location parameter combination key
     * @param dimensionList   the dimension list
     */
    private void addAncillaryVariables( Variable.Builder<?> variable, String parameterLocationId, ArrayList<Dimension> dimensionList ) {
        // Each enabled ancillary kind defines its variables through NetcdfUtils and records a
        // short suffix name. Those names are passed on to form the ancillary_variables attribute
        // of the data variable. The counter always equals the list size.
        List<String> ancillaryDataList = new ArrayList<>( );
        int ancillaryDataCounter = 0;
        if (includeFlags) {
            NetcdfUtils.addAncillaryFlagVariable( writerBuilder, parameterLocationId, null, dimensionList );
            ancillaryDataList.add( "status_flag" );
            ancillaryDataCounter++;
        }

        if (includeValueRanges) {
            NetcdfUtils.addAncillaryValueMinVariable( writerBuilder, parameterLocationId, dimensionList );
            ancillaryDataList.add( "value_min" );
            ancillaryDataCounter++;
            NetcdfUtils.addAncillaryValueMaxVariable( writerBuilder, parameterLocationId, dimensionList );
            ancillaryDataList.add( "value_max" );
            ancillaryDataCounter++;
        }
        if (includeTimeRanges) {
            NetcdfUtils.addAncillaryTimeMinVariable( writerBuilder, parameterLocationId, dimensionList );
            ancillaryDataList.add( "time_start" );
            ancillaryDataCounter++;

            NetcdfUtils.addAncillaryTimeMaxVariable( writerBuilder, parameterLocationId, dimensionList );
            ancillaryDataList.add( "time_end" );
            ancillaryDataCounter++;
        }
        if (includeComments) {
            NetcdfUtils.addAncillaryCommentVariable( writerBuilder, parameterLocationId, dimensionList );
            ancillaryDataList.add( "comment_id" );
            ancillaryDataCounter++;
        }
        if (includeTSProperties) {
            final List<String> newlyAddedVariables = NetcdfUtils.addAncillaryTimeSeriesPropertyVariables( writerBuilder, parameterLocationId, dimensionList, variablePropertyTypeMap );
            ancillaryDataList.addAll( newlyAddedVariables );
            ancillaryDataCounter += newlyAddedVariables.size( );
        }

        // Add the ancillary variable relations to the created variables
        if (ancillaryDataCounter > 0) {
            // The attribute is set only when at least one ancillary variable was defined, so a
            // variable with everything switched off gets no ancillary_variables attribute.
            final String[] ancillaries = ancillaryDataList.toArray( new String[ancillaryDataCounter] );
            NetcdfUtils.addAncillaryVariablesAttribute( variable, parameterLocationId, ancillaries );
        }
    }

    private void addTimeSeriesSetXmlAttribute( Variable.Builder<?> variable,
                                               List<Integer> ensemblesIndices,
                                               TimeSeriesHeader tsHeader,
                                               String locationId ) throws Exception {
        // Passes the first header registered for this location, rather than the current one, as
        // the single location header.
        TimeSeriesHeader[] header = new TimeSeriesHeader[]{locationMap.get( locationId )};
        ArchiveVariableAttributes variableAttributes = variableDecoratorFunction.createXmlFromTimeSeriesHeader( tsHeader, header, ensemblesIndices );
        variableAttributes.addVariableAttributesToNetCdfFile( variable );
        variableAttributes.addSimulatedVariableAttributesToNetCdfFile( variable );
    }

    /**
     * Fills and writes the values of every series. When ensembles exist, non-ensemble series are
     * written immediately as 1D variables, while ensemble series are first grouped and then
     * written as 2D variables. Without ensembles, every series goes through write1DVariable. The
     * comment strings are written last, because the comment ids above refer to positions in that
     * list.
     */
    private void writeData( final TimeSeriesContent content,
                            final List<Integer> ensemblesIndices,
                            final float missingValue,
                            final UniqueList<String> comments ) throws Exception {
        int timeSeriesCount = content.getTimeSeriesCount( );

        HashMap<String, List<Integer>> ensembleMap = new HashMap<>( );
        if (!ensemblesIndices.isEmpty( )) {
            // When there are multiple ensembles we need to collect all time series data of each ensemble.
            // The ensemble map is: key=variable name_locationId and value=list of time series indices
            for (int timeSeriesIndex = 0; timeSeriesIndex < timeSeriesCount; timeSeriesIndex++) {
                content.setTimeSeriesIndex( timeSeriesIndex );
                TimeSeriesHeader tsHeader = content.getTimeSeriesHeader( );
                if (!isPartOfEnsemble( tsHeader )) {
                    write1DVariable( content, missingValue, comments, timeSeriesIndex, tsHeader );
                } else {
                    // Only the time series index is stored here. The values are read later, when
                    // each group is written, by moving the content cursor back to that index.
                    addVariableToEnsembleMap( ensembleMap, timeSeriesIndex, tsHeader );
                }
            }

            writeEnsembleVariables( content, ensemblesIndices, missingValue, comments, ensembleMap );

        } else {
            for (int timeSeriesIndex = 0; timeSeriesIndex < timeSeriesCount; timeSeriesIndex++) {
                content.setTimeSeriesIndex( timeSeriesIndex );
                write1DVariable( content, missingValue, comments, timeSeriesIndex, content.getTimeSeriesHeader( ) );
            }
        }

        if (includeComments) {
            writeCommentData( comments );
        }
    }

    private void writeEnsembleVariables( TimeSeriesContent content, List<Integer> ensemblesIndices, float missingValue, UniqueList<String> comments, Map<String, List<Integer>> ensembleMap ) throws Exception {
        // Times are written as numbers in the unit given by timeUnitString, which is the same unit
        // used to define the time variables.
        String timeUnitString = createTimeUnitString( content.getDefaultTimeZone( ) );
        DateUnit dateUnit = new DateUnit( timeUnitString );
        for (Map.Entry<String, List<Integer>> entry : ensembleMap.entrySet( )) {

            // entry points to a list of time series indices that belong to this 2D variable
            final String variableNamePlusLocation = entry.getKey( );
            // The row count comes from the first member's number of available times. The same
            // value sized the time dimension, because that member was also the first series seen
            // for the key.
            final int firstTimeSeriesIndex = entry.getValue( ).get( 0 );
            final int numberOfContentTimes = timeLengths[firstTimeSeriesIndex];
            final ArrayDouble.D1 times = new ArrayDouble.D1( numberOfContentTimes );
            // Rows are times and columns are members. Column i is the member's position in this
            // group's list, in time series order.
            final Array array2D = getArray2D( ensemblesIndices, numberOfContentTimes, variableNamePlusLocation );
            final ArrayByte.D2 statusFlag = (includeFlags)
                    ? new ArrayByte.D2( numberOfContentTimes, ensemblesIndices.size( ), false )
                    : null;
            final ArrayShort.D2 commentIds = includeComments
                    ? new ArrayShort.D2( numberOfContentTimes, ensemblesIndices.size( ), false )
                    : null;

            // One 2D array per property pair of this key. The map is null when properties are
            // excluded, and set2DPropertyValues then receives null.
            final Map<Box<String, PropertyType>, Array> set2DArrayPropertyValues = includeTSProperties
                    ? createProperties2DArraysMap( variableNamePlusLocation, numberOfContentTimes, ensemblesIndices.size( ) )
                    : null;

            for (int i = 0; i < entry.getValue( ).size( ); i++) {
                Integer index = entry.getValue( ).get( i );
                content.setTimeSeriesIndex( index );

                // Each member fills its own column. The shared times array is filled by every
                // member in turn, so the times written are those of the last member in the group.
                fillNetcdfArray( content, missingValue, comments, dateUnit, times, array2D,
                        statusFlag, commentIds, i, set2DArrayPropertyValues, variableNamePlusLocation );
            }
            // The value and time range arrays are passed as null, so writeVariable skips those
            // ancillary variables for ensemble groups.
            writeVariable( times, null, null, array2D, null,
                    null, statusFlag, commentIds, variableNamePlusLocation, set2DArrayPropertyValues );
        }
    }

    /**
     * Chooses a 2D array in the same way that getArray chooses a 1D one: byte for INT8, short for
     * other compacted types, float when not compacted. setValue2D dispatches on the resulting
     * class.
     */
    private Array getArray2D( List<Integer> ensemblesIndices, int numberOfContentTimes, String variableNamePlusLocation ) {
        if (tryCompacting && compactConstantsMap.get( variableNamePlusLocation ) != null) {
            NumberType numberType = compactConstantsMap.get( variableNamePlusLocation ).getNumberType( );
            if (numberType == NumberType.INT8)
                return new ArrayByte.D2( numberOfContentTimes, ensemblesIndices.size( ), false );
            else
                return new ArrayShort.D2( numberOfContentTimes, ensemblesIndices.size( ), false );
        } else {
            return new ArrayFloat.D2( numberOfContentTimes, ensemblesIndices.size( ) );
        }
    }

    private void addVariableToEnsembleMap( Map<String, List<Integer>> ensembleMap, int timeSeriesIndex, TimeSeriesHeader tsHeader ) {
        // The key must equal the name of the variable defined in createTimeSeriesDataVariables,
        // because writeVariable writes to this name directly.
        String variableNamePlusLocation = getVarname( tsHeader ) + "_" + tsHeader.getLocationId( );
        if (ensembleMap.get( variableNamePlusLocation ) == null) {
            ensembleMap.put( variableNamePlusLocation, new ArrayList<Integer>( ) );
        }
        ensembleMap.get( variableNamePlusLocation ).add( timeSeriesIndex );
    }

    //write string comments as variable: comment(comment_id)
    private void writeCommentData( final UniqueList<String> comments ) throws IOException {

        // The strings are written into the "comments" character variable that
        // createCommentVariable defined before build. Their positions match the comment ids stored
        // by the fill methods.
        final ArrayObject commentsArray = createCommentsArray( comments );
        try {
            // write comment string data
            writer.writeStringDataToChar( writer.findVariable( "comments" ), commentsArray );
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException is rethrown as IOException, and an InvalidRangeException
            // as an unchecked RuntimeException.
            log.error( "Invalid variable name based on CF-conventions: comments" );
            throw new IOException( e );
        } catch (InvalidRangeException e) {
            log.error( "Invalid Range for variable with id:" + "comments" );
            throw new RuntimeException( e );
        }
    }

    /**
     * Fills column tsSetIndex of the 2D arrays for one ensemble member, skipping unavailable
     * times. The row index counts only available times, so with availability pattern yes, no, yes,
     * content times 0 and 2 go to rows 0 and 1.
     */
    private void fillNetcdfArray( final TimeSeriesContent content,
                                  final float missingValue,
                                  final UniqueList<String> comments,
                                  final DateUnit dateUnit,
                                  final ArrayDouble.D1 times,
                                  final Array array,
                                  final ArrayByte.D2 statusFlag,
                                  final ArrayShort.D2 commentIds,
                                  final int tsSetIndex,
                                  final Map<Box<String, PropertyType>, Array> map2DProperties,
                                  final String variableNamePlusLocation ) {

        int netcdfTimeIndex = 0;
        int numTimes = content.getContentTimeCount( );
        for (int t = 0; t < numTimes; t++) {
            content.setContentTimeIndex( t );
            if (!content.isTimeAvailable( )) {
                continue;
            }
            times.set( netcdfTimeIndex, dateUnit.makeValue( new Date( content.getTime( ) ) ) );
            float value = content.getValue( );
            setValue2D( content, missingValue, array, tsSetIndex, variableNamePlusLocation, netcdfTimeIndex,
                    Float.isNaN( value ) ? missingValue : value );
            if (includeFlags)
                statusFlag.set( netcdfTimeIndex, tsSetIndex, (byte) content.getFlag( ) );
            if (includeComments) {
                String comment = content.getComment( );
                // A null comment is looked up as the empty string. The resulting position is
                // narrowed to short, which is the type of the comment id variable.
                int commentId = comments.indexOf( comment != null ? comment : "" );
                commentIds.set( netcdfTimeIndex, tsSetIndex, (short) commentId );
            }
            if (includeTSProperties) {
                set2DPropertyValues( content, tsSetIndex, map2DProperties, netcdfTimeIndex, uniqueStringProperties );
            }
            netcdfTimeIndex++;
        }
    }

    /**
     * Stores a value either directly as a float or compacted as round((v - addOffset) /
     * scaleFactor). For example, addOffset 10 and scaleFactor 0.5 turn 12.3 into round(4.6) = 5.
     * Missing or NaN values become the type's minimum value, Short.MIN_VALUE or Byte.MIN_VALUE.
     */
    private void setValue2D( final TimeSeriesContent content, final float missingValue, final Array array, final int tsSetIndex, final String variableNamePlusLocation, final int netcdfTimeIndex, final float v ) {
        if (array instanceof ArrayFloat.D2) {
            ArrayFloat.D2 arrayFloat2D = (ArrayFloat.D2) array;
            arrayFloat2D.set( netcdfTimeIndex, tsSetIndex, v );
        } else {
            float addOffset;
            float scaleFactor;
            // This branch is reached only for byte or short arrays, which getArray2D creates only
            // when constants exist for the key, so cc is present here.
            CompactingConstants cc = compactConstantsMap.get( variableNamePlusLocation );
            addOffset = cc.getAddOffset( );
            scaleFactor = cc.getScaleFactor( );
            if (array instanceof ArrayShort.D2) {
                ArrayShort.D2 arrayShort2D = (ArrayShort.D2) array;
                short compactedValue = (Float.isNaN( v ) || v == missingValue)
                        ? Short.MIN_VALUE
                        : (short) Math.round( (v - addOffset) / scaleFactor );
                arrayShort2D.set( netcdfTimeIndex, tsSetIndex, compactedValue );
            } else if (array instanceof ArrayByte.D2) {
                ArrayByte.D2 arrayByte2D = (ArrayByte.D2) array;
                byte compactedValue = (Float.isNaN( v ) || v == missingValue)
                        ? Byte.MIN_VALUE
                        : (byte) Math.round( (v - addOffset) / scaleFactor );
                arrayByte2D.set( netcdfTimeIndex, tsSetIndex, compactedValue );
            }
        }
    }

    /**
     * Builds one set of 1D arrays per series, each with one entry per available time. It fills
     * them in a single pass over the content times and then writes them all under names derived
     * from the variable name and location. Optional arrays are only allocated when their switch is
     * on, and writeVariable checks the same switches.
     */
    private void write1DVariable( final TimeSeriesContent content,
                                  final float missingValue, final UniqueList<String> comments,
                                  final int timeSeriesIndex,
                                  final TimeSeriesHeader tsHeader  ) throws Exception {

        String variableNamePlusLocation = getVarname( tsHeader ) + "_" + tsHeader.getLocationId( );

        // Get the netCDF times of this time series
        final String timeUnitString = createTimeUnitString( content.getDefaultTimeZone( ) );
        final DateUnit dateUnit = new DateUnit( timeUnitString );
        final int numberOfContentTimes = timeLengths[timeSeriesIndex];
        final ArrayDouble.D1 times = new ArrayDouble.D1( numberOfContentTimes );
        // Get alternative data types available, based on scale and offset values
        final Array values = getArray( new int[]{numberOfContentTimes}, variableNamePlusLocation );
        final ArrayFloat.D1 valueMin = includeValueRanges ? new ArrayFloat.D1( numberOfContentTimes ) : null;
        final ArrayFloat.D1 valueMax = includeValueRanges ? new ArrayFloat.D1( numberOfContentTimes ) : null;
        final ArrayDouble.D1 timeStart = includeTimeRanges ? new ArrayDouble.D1( numberOfContentTimes ) : null;
        final ArrayDouble.D1 timeEnd = includeTimeRanges ? new ArrayDouble.D1( numberOfContentTimes ) : null;
        final ArrayByte.D1 statusFlag = (includeFlags) ? new ArrayByte.D1( numberOfContentTimes, false ) : null;
        final ArrayShort.D1 commentIds = includeComments ? new ArrayShort.D1( numberOfContentTimes, false ) : null;
        final Map<Box<String, PropertyType>, Array> map1DProperties = includeTSProperties ? createProperties1DArraysMap( variableNamePlusLocation, numberOfContentTimes ) : null;
        int netcdfTimeIndex = 0;
        int numTimes = content.getContentTimeCount( );
        for (int t = 0; t < numTimes; t++) {
            content.setContentTimeIndex( t );
            if (!content.isTimeAvailable( )) {
                continue;
            }

            times.set( netcdfTimeIndex, dateUnit.makeValue( new Date( content.getTime( ) ) ) );
            if (includeTimeRanges) {
                // The range start and end are stored as raw content times, not converted through
                // dateUnit as the main times are.
                timeStart.set( netcdfTimeIndex, content.getRangeStartTime( ) );
                timeEnd.set( netcdfTimeIndex, content.getRangeEndTime( ) );
            }
            setValue1D( missingValue, variableNamePlusLocation, values, netcdfTimeIndex, Float.isNaN( content.getValue( ) ) ? missingValue : content.getValue( ) );
            if (includeValueRanges) {
                // When the value is NaN, the minimum and maximum are forced to missing as well.
                // Because valueMin and valueMax are float arrays, they are never compacted.
                setValue1D( missingValue, variableNamePlusLocation, valueMin, netcdfTimeIndex, Float.isNaN( content.getValue( ) ) ? missingValue : content.getMinValue( ) );
                setValue1D( missingValue, variableNamePlusLocation, valueMax, netcdfTimeIndex, Float.isNaN( content.getValue( ) ) ? missingValue : content.getMaxValue( ) );
            }
            if (includeFlags) {
                assert statusFlag != null;
                statusFlag.set( netcdfTimeIndex, (byte) content.getFlag( ) );
            }
            if (includeComments) {
                String comment = content.getComment( );
                int commentId = comments.indexOf( comment != null ? comment : "" );
                assert commentIds != null;
                commentIds.set( netcdfTimeIndex, (short) commentId );
            }
            if (includeTSProperties) {
                set1DPropertyValues( content, map1DProperties, netcdfTimeIndex );
            }
            netcdfTimeIndex++;
        }

        writeVariable( times, timeStart, timeEnd, values, valueMin, valueMax, statusFlag, commentIds, variableNamePlusLocation, map1DProperties );
    }

    /**
     * Same conversion as setValue2D, applied to 1D arrays. NaN becomes missingValue in the float
     * branch. In the integer branches, NaN or missingValue becomes the type's minimum, and any
     * other value becomes round((v - addOffset) / scaleFactor). The ArrayFloat check also matches
     * ArrayFloat.D1, so the min and max arrays always take the float branch.
     */
    private void setValue1D( final float missingValue, final String variableNamePlusLocation, final Array array, final int netcdfTimeIndex, final float v ) {
        if (array instanceof ArrayFloat) {
            array.setFloat( netcdfTimeIndex, (Float.isNaN( v )) ? missingValue : v );
        } else {
            float addOffset;
            float scaleFactor;
            // This branch is only reached for arrays that getArray created as compacted, which
            // requires constants for this key.
            CompactingConstants cc = compactConstantsMap.get( variableNamePlusLocation );
            addOffset = cc.getAddOffset( );
            scaleFactor = cc.getScaleFactor( );
            if (array instanceof ArrayShort) {
                short sValue = (Float.isNaN( v ) || v == missingValue)
                        ? Short.MIN_VALUE
                        : (short) Math.round( (v - addOffset) / scaleFactor );
                array.setShort( netcdfTimeIndex, sValue );
            } else if (array instanceof ArrayByte) {
                byte bValue = (Float.isNaN( v ) || v == missingValue)
                        ? Byte.MIN_VALUE
                        : (byte) Math.round( (v - addOffset) / scaleFactor );
                array.setByte( netcdfTimeIndex, bValue );
            }
        }
    }

    /**
     * Uses the same rule as the variable definition: compaction applies only when it is switched
     * on and constants exist. INT8 gives a signed byte array, and any other compacted type gives a
     * signed short array.
     */
    private Array getArray( int[] timesShape, String variableNamePlusLocation ) {
        if (tryCompacting && compactConstantsMap.get( variableNamePlusLocation ) != null) {
            NumberType numberType = compactConstantsMap.get( variableNamePlusLocation ).getNumberType( );
            if (numberType == NumberType.INT8)
                return new ArrayByte( timesShape, false );
            else
                return new ArrayShort( timesShape, false );
        } else {
            return new ArrayFloat( timesShape );
        }
    }

    /**
     * Writes the time, value and ancillary arrays to variables named from the key with fixed
     * suffixes. These names must match those defined before build. The null checks let ensemble
     * groups pass null for the range arrays. Flags and comment ids are guarded only by their
     * switches, so their arrays must be non-null whenever those switches are on.
     */
    private void writeVariable( final ArrayDouble.D1 times,
                                Array timeStart,
                                Array timeEnd,
                                final Array values,
                                final Array valueMin,
                                final Array valueMax,
                                final ArrayByte statusFlag,
                                final ArrayShort commentIds,
                                final String variableNamePlusLocation,
                                final Map<Box<String, PropertyType>, Array> map1DProperties ) throws IOException {

        try {
            // The time variable name "time_" + key matches the name given to
            // createSpecificTimeVariable.
            writer.write( "time_" + variableNamePlusLocation, times );
            writer.write( variableNamePlusLocation, values );
            if (includeFlags)
                writer.write( variableNamePlusLocation + "_status_flag", statusFlag );
            if (includeValueRanges && (valueMin != null))
                writer.write( variableNamePlusLocation + "_value_min", valueMin );
            if (includeValueRanges && (valueMax != null))
                writer.write( variableNamePlusLocation + "_value_max", valueMax );
            if (includeTimeRanges && (timeStart != null))
                writer.write( variableNamePlusLocation + "_time_start", timeStart );
            if (includeTimeRanges && (timeEnd != null))
                writer.write( variableNamePlusLocation + "_time_end", timeEnd );
            if (includeComments)
                writer.write( variableNamePlusLocation + "_comment_id", commentIds );
            if (includeTSProperties && map1DProperties != null)
                writePropertyValues( variableNamePlusLocation, map1DProperties );
        } catch (IllegalArgumentException e) {
            // A bad variable name is surfaced as IOException, and a range mismatch as an unchecked
            // RuntimeException.
            log.error( "Invalid variable name based on CF-conventions: " + variableNamePlusLocation );
            throw new IOException( e );
        } catch (InvalidRangeException e) {
            log.error( "Invalid Range for variable with id:" + variableNamePlusLocation );
            throw new RuntimeException( e );
        }
    }

    private void writePropertyValues( String variableNamePlusLocation, Map<Box<String, PropertyType>, Array> map1DPropertyTypes ) throws IOException, InvalidRangeException {
        // The shared table of distinct string values is filled row by row, padded to
        // maxStringPropertyValueLength. It is written on every call where string properties exist,
        // with the same content each time.
        if ((uniqueStringProperties != null) && (!uniqueStringProperties.isEmpty( ))) {
            //Write the values of string properties with the proper sizes
            int sizeOfUniques = uniqueStringProperties.size( );
            ArrayChar.D2 arrayChar2D = new ArrayChar.D2( sizeOfUniques, maxStringPropertyValueLength );
            for (int i = 0; i < sizeOfUniques; i++) {
                char[] justString = uniqueStringProperties.get( i ).toCharArray( );
                for (int j = 0; j < justString.length; j++) {
                    arrayChar2D.set( i, j, justString[j] );
                }
            }
            writer.write( "string_property_values", arrayChar2D );
        }

        //write all the 1D property arrays for numeric types and string index ints
        for (Map.Entry<Box<String, PropertyType>, Array> longBoxArrayEntry : map1DPropertyTypes.entrySet( )) {
            final PropertyType propertyType = longBoxArrayEntry.getKey( ).getObject1( );
            if (propertyType == PropertyType.STRING) {
                writer.write( variableNamePlusLocation + "_" + longBoxArrayEntry.getKey( ).getObject0( ) + "_string_index_property", longBoxArrayEntry.getValue( ) );
            } else {
                writer.write( variableNamePlusLocation + "_" + longBoxArrayEntry.getKey( ).getObject0( ) + "_" + propertyType.getName( ) + "_property", longBoxArrayEntry.getValue( ) );
            }
        }
    }

    /**
     * Allocates one time-length array per property pair recorded for this key. The array type
     * comes from get1DArrayForPropertyType, and set1DPropertyValues casts it back according to the
     * same property type. A key with no properties gives an empty map, so no property writes
     * happen.
     */
    private Map<Box<String, PropertyType>, Array> createProperties1DArraysMap( String variableNamePlusLocation, int numberOfContentTimes ) {
        Map<Box<String, PropertyType>, Array> map1DProperties = new HashMap<>( );
        Set<Box<String, PropertyType>> variablePropertyTypeSet = variablePropertyTypeMap.get( variableNamePlusLocation );
        if (variablePropertyTypeSet == null) return map1DProperties;
        for (Box<String, PropertyType> stringPropertyTypeBox : variablePropertyTypeSet) {
            final PropertyType propertyType = stringPropertyTypeBox.getObject1( );
            Array array1D = get1DArrayForPropertyType( propertyType, numberOfContentTimes );
            map1DProperties.put( stringPropertyTypeBox, array1D );
        }
        return map1DProperties;
    }

    /**
     * The 2D counterpart for ensemble groups, sized by available times and realizations.
     */
    private Map<Box<String, PropertyType>, Array> createProperties2DArraysMap( String variableNamePlusLocation, int numberOfContentTimes, int numberOfRealizations ) {
        Map<Box<String, PropertyType>, Array> map2DProperties = new HashMap<>( );
        Set<Box<String, PropertyType>> variablePropertyTypeSet = variablePropertyTypeMap.get( variableNamePlusLocation );
        if (variablePropertyTypeSet == null) return map2DProperties;
        for (Box<String, PropertyType> stringPropertyTypeBox : variablePropertyTypeSet) {
            final PropertyType propertyType = stringPropertyTypeBox.getObject1( );
            Array array2D = NetcdfUtils.get2DArrayForPropertyType( propertyType, numberOfContentTimes, numberOfRealizations );
            map2DProperties.put( stringPropertyTypeBox, array2D );
        }
        return map2DProperties;
    }

    /**
     * For one content time, writes each recorded property of the key at netCDFTimeIndex. A
     * property absent at this time gets the type's missing marker instead, so every array slot is
     * set.
     */
    private void set1DPropertyValues( final TimeSeriesContent content, final Map<Box<String, PropertyType>, Array> map1DProperties, int netCDFTimeIndex ) {
        final Properties properties = content.getProperties( );
        // Loop through the 1D property arrays
        for (Map.Entry<Box<String, PropertyType>, Array> longBoxArrayEntry : map1DProperties.entrySet( )) {
            // For property with key name 'key' get its values
            String key = longBoxArrayEntry.getKey( ).getObject0( );
            // For property with key name 'key' what is the data type
            PropertyType propertyType = longBoxArrayEntry.getKey( ).getObject1( );
            // The 1D array
            Array array1D = longBoxArrayEntry.getValue( );
            // Found the property in this time series
            int propertyIndex = properties.indexOf( key );
            if (propertyIndex != -1) {
                //Property found in this time series so update the 1D arrays value to the actual value from the content
                if (array1D == null) {
                    throw new IllegalStateException( "No array found for " + key + ", should have been created before" );
                }
                switch (propertyType) {
                    case STRING:
                        ArrayInt.D1 arrayInt1D = (ArrayInt.D1) array1D;
                        // A string is stored as its position in uniqueStringProperties, which
                        // fillParameterPropertyTypeMap built from the same available times.
                        int uniqueIndex = uniqueStringProperties.indexOf( properties.getString( propertyIndex ) );
                        arrayInt1D.set( netCDFTimeIndex, uniqueIndex );
                        break;
                    case INT:
                        ArrayInt.D1 arrayIntD1 = (ArrayInt.D1) array1D;
                        arrayIntD1.set( netCDFTimeIndex, properties.getInt( propertyIndex ) );
                        break;
                    case FLOAT:
                        ArrayFloat.D1 arrayFloat1D = (ArrayFloat.D1) array1D;
                        arrayFloat1D.set( netCDFTimeIndex, properties.getFloat( propertyIndex ) );
                        break;
                    case DOUBLE:
                        ArrayDouble.D1 arrayDouble1D = (ArrayDouble.D1) array1D;
                        arrayDouble1D.set( netCDFTimeIndex, properties.getDouble( propertyIndex ) );
                        break;
                    case BOOLEAN:
                        ArrayByte.D1 arrayByte1D = (ArrayByte.D1) array1D;
                        arrayByte1D.set( netCDFTimeIndex, properties.getBool( propertyIndex ) ? (byte) 1 : (byte) 0 );
                        break;
                    case DATE_TIME:
                        ArrayDouble.D1 arrayLong1D = (ArrayDouble.D1) array1D;
                        arrayLong1D.set( netCDFTimeIndex, properties.getDateTime( propertyIndex ) );
                        break;
                    default:
                        throw new RuntimeException( "unknown switch" );
                }
            } else {
                //Property not found in this time series, so set the missing values
                setMissingPropertyValue1D( Float.valueOf( -999 ), netCDFTimeIndex, array1D, propertyType );
            }
        }
    }

    /**
     * Writes the missing marker in the array type that matches the property type. Integer and
     * string index arrays receive the marker truncated to int, and boolean arrays receive -1,
     * which is distinct from the 0 and 1 used for real values.
     */
    private static void setMissingPropertyValue1D( final float missingValue, final int netcdfTimeIndex, final Array array1D, final PropertyType propertyType ) {
        switch (propertyType) {
            case STRING:
                ArrayInt.D1 arrayInt1D = (ArrayInt.D1) array1D;
                arrayInt1D.set( netcdfTimeIndex, (int) missingValue );
                break;
            case INT:
                ArrayInt.D1 arrayIntD1 = (ArrayInt.D1) array1D;
                arrayIntD1.set( netcdfTimeIndex, (int) missingValue );
                break;
            case FLOAT:
                ArrayFloat.D1 arrayFloat1D = (ArrayFloat.D1) array1D;
                arrayFloat1D.set( netcdfTimeIndex, missingValue );
                break;
            case DOUBLE:
                ArrayDouble.D1 arrayDouble1D = (ArrayDouble.D1) array1D;
                arrayDouble1D.set( netcdfTimeIndex, missingValue );
                break;
            case BOOLEAN:
                ArrayByte.D1 arrayByte1D = (ArrayByte.D1) array1D;
                arrayByte1D.set( netcdfTimeIndex, (byte) -1 );
                break;
            case DATE_TIME:
                ArrayDouble.D1 arrayLong1D = (ArrayDouble.D1) array1D;
                arrayLong1D.set( netcdfTimeIndex, missingValue );
                break;
            default:
                throw new RuntimeException( "unknown switch" );
        }
    }

    /**
     * Must be called before write for the chosen datum to take effect. Otherwise write falls back
     * to the first station's geodatum.
     */
    @Override
    public void setGeoDatum( GeoDatum outputGeoDatum ) {
        this.outputGeoDatum = outputGeoDatum;
    }
}
