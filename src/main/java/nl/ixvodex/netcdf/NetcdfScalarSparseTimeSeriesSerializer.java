/*
 * Exports time series content to a netCDF file in a sparse layout: one data variable per
 * parameter, shaped stations by time (or stations by realization by time for ensembles), with each
 * station's available steps packed to the front of its row and the time axis as long as that
 * parameter's longest series. write reads the switches, scans all series in fillMaps, declares the
 * schema on the inherited writerBuilder, builds the writer and writes the fixed variables.
 * writeData then collates every series into per-parameter arrays held in the field maps and writes
 * them afterwards. The content is used as a cursor, and each pass resets its indices.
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
import ucar.ma2.ArrayBoolean;
import ucar.ma2.ArrayByte;
import ucar.ma2.ArrayChar;
import ucar.ma2.ArrayDouble;
import ucar.ma2.ArrayFloat;
import ucar.ma2.ArrayInt;
import ucar.ma2.ArrayObject;
import ucar.ma2.ArrayShort;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.Variable;
import ucar.nc2.units.DateUnit;
import ucar.nc2.write.NetcdfFormatWriter;
import ucar.units.UnitException;

/**
 * Holds the state of one write call: the location, parameter and member maps filled in the scan
 * pass, and the per-parameter arrays filled during collation. Nothing in this class clears these
 * fields, so their contents build up for as long as the instance lives. The GeoDatumConsumer side
 * lets a caller choose the datum that station coordinates are written in.
 */
public final class NetcdfScalarSparseTimeSeriesSerializer extends NetcdfTimeSeriesAbstractSerializer implements GeoDatumConsumer {

  private static final Logger log = LogManager.getLogger();
  /**
   * Separator for every derived name in the file. Parameter Q gives time_Q, realization_Q and
   * Q_value_max, and Q at location LOC1 gives the compaction key Q_LOC1.
   */
  private static final String UNDERSCORE = "_";
  /**
   * First header seen for each location, in first-seen order. That key order is the station order:
   * getLocationIndex, the coordinate and station writers and createTimeSeriesHeaderArray all walk
   * it, so a location maps to the same row everywhere.
   */
  private final LinkedHashMap<String, TimeSeriesHeader> locationMap = new LinkedHashMap<String, TimeSeriesHeader>();
  /**
   * First header seen for each parameter. Each key becomes one data variable, and its header
   * supplies the variable's ensemble flag, cell method and coordinates attribute.
   */
  private final LinkedHashMap<String, TimeSeriesHeader> parameterMap = new LinkedHashMap<String, TimeSeriesHeader>();
  /**
   * Compaction constants produced by NetcdfUtils.fillCompactConstantsMap at the end of fillMaps.
   * getVariableBuilder consults it to decide whether a parameter gets a compacted variable.
   */
  private final LinkedHashMap<String, CompactingConstants> compactConstantsMap = new LinkedHashMap<>();
  private final Map<String, Integer> parameterToTimeMap = new HashMap<String, Integer>();
  /**
   * Integer types handed to fillCompactConstantsMap as the storage types it may choose from for
   * compacted values.
   */
  private static final UnmodifiableList<NumberType> DEFAULT_ALLOWED_INT_NUMBER_TYPES = NumberType.clasz.list(
      NumberType.INT8, NumberType.INT16);
  /**
   * Passed to every byte, short and int array created here, so flag, comment id and integer
   * property arrays are all signed.
   */
  private static final boolean IS_UNSIGNED = false;
  /**
   * The five include switches default to true and decide which ancillary variables are declared
   * and filled. loadPropertyValues overrides them at the start of write when properties are
   * present.
   */
  private boolean includeComments = true;
  private boolean includeFlags = true;
  private boolean includeTSProperties = true;
  private boolean includeValueRanges = true;
  private boolean includeTimeRanges = true;
  /**
   * Off by default. When it is on, fillMaps gathers per-series min, max and resolution for
   * compaction.
   */
  private boolean tryCompacting = false;
  /**
   * Per parameter, every distinct property key and type pair seen on an available time step. It
   * decides which property variables addAncillaryTimeSeriesPropertyVariables declares.
   */
  private final HashMap<String, Set<Box<String, PropertyType>>> variablePropertyTypeMap = new HashMap<String, Set<Box<String, PropertyType>>>();
  /**
   * Lookup table of string property values, filled by fillParameterPropertyTypeMap. It stays null
   * when no string property exists, and string properties are stored as indexes into it.
   */
  private UniqueList<String> uniqueStringProperties = null;
  /**
   * Length of the longest string property value, used as the character width of the lookup table.
   * For values ab and xyz it is 3.
   */
  private int maxStringPropertyValueLength = 0;

  /**
   * Available-step count per series index. It is allocated at the start of write with one slot per
   * series and filled by fillMaps.
   */
  private int[] timeLengths = null;
  /**
   * Datum that station coordinates are written in. It is set by setGeoDatum, or taken in write
   * from the first location's geometry when still null.
   */
  private GeoDatum outputGeoDatum = null;

  /**
   * Arrays for series outside an ensemble, keyed by parameter and indexed [station][time slot].
   * The get methods create them lazily during collation, and an optional one is never created
   * while its include switch is off.
   */
  private final Map<String, ArrayFloat.D2> parameterToValueArray = new HashMap<String, ArrayFloat.D2>();
  private final Map<String, ArrayDouble.D2> parameterToTimeArray = new HashMap<String, ArrayDouble.D2>();
  private final Map<String, ArrayFloat.D2> parameterToMinValue = new HashMap<String, ArrayFloat.D2>();
  private final Map<String, ArrayFloat.D2> parameterToMaxValue = new HashMap<String, ArrayFloat.D2>();
  private final Map<String, ArrayDouble.D2> parameterToStartTime = new HashMap<String, ArrayDouble.D2>();
  private final Map<String, ArrayDouble.D2> parameterToEndTime = new HashMap<String, ArrayDouble.D2>();
  private final Map<String, ArrayByte.D2> parameterToFlag = new HashMap<String, ArrayByte.D2>();
  private final Map<String, ArrayShort.D2> parameterToCommentId = new HashMap<String, ArrayShort.D2>();
  private final Map<String, Map<KeyAndType, Array>> parameterToPropertyMaps = new HashMap<String, Map<KeyAndType, Array>>();
  /**
   * Distinct ensemble member ids over all series. Its size is the member extent of every 3-D
   * array.
   */
  private final Set<String> ensembleMembers = new HashSet<String>();

  /**
   * Ensemble counterparts of the maps above, indexed [station][member][time slot].
   */
  private final Map<String, ArrayFloat.D3> parameterToEnsembleValueArray = new HashMap<String, ArrayFloat.D3>();
  private final Map<String, ArrayDouble.D3> parameterToEnsembleTimeArray = new HashMap<String, ArrayDouble.D3>();
  private final Map<String, ArrayFloat.D3> parameterToEnsembleMinValue = new HashMap<String, ArrayFloat.D3>();
  private final Map<String, ArrayFloat.D3> parameterToEnsembleMaxValue = new HashMap<String, ArrayFloat.D3>();
  private final Map<String, ArrayDouble.D3> parameterToEnsembleStartTime = new HashMap<String, ArrayDouble.D3>();
  private final Map<String, ArrayDouble.D3> parameterToEnsembleEndTime = new HashMap<String, ArrayDouble.D3>();
  private final Map<String, ArrayByte.D3> parameterToEnsembleFlag = new HashMap<String, ArrayByte.D3>();
  private final Map<String, ArrayShort.D3> parameterToEnsembleCommentId = new HashMap<String, ArrayShort.D3>();
  private final Map<String, Map<KeyAndType, Array>> parameterToEnsemblePropertyMaps = new HashMap<String, Map<KeyAndType, Array>>();

  /**
   * Runs the full export. The scan pass must come before any array is allocated, because array
   * sizes depend on locationMap, ensembleMembers and parameterToTimeMap. Every variable must be
   * declared on writerBuilder before build() is called, because values are only written through
   * the built writer.
   */
  @Override
  protected void write(TimeSeriesContent content) throws Exception {
    timeLengths = new int[content.getTimeSeriesCount()];

    // Must run before fillMaps, which reads tryCompacting.
    loadPropertyValues();

    // A linked set drops repeated forecast times while keeping first-seen order, and that order
    // then fixes the order of the forecast reference time variables.
    Set<Long> forecastTimeSet = new LinkedHashSet<Long>();
    // The three maps are scratch space for compaction bounds and resolution. They are only filled
    // when tryCompacting is on.
    fillMaps(content, forecastTimeSet, new HashMap<String, Float>(), new HashMap<String, Float>(),
        new HashMap<String, Float>(), content.getDefaultMissingValue());

    // When NetcdfUtils finds nothing to export for these locations and parameters, write returns
    // before any dimension is declared or the writer is built.
    if (!NetcdfUtils.containsDataForExport(fileToWrite.getPath(), locationMap, parameterMap)) {
      return;
    }

    List<Integer> ensembleIndices = createEnsembleIndicesList(content);
    // An empty index list marks a non-ensemble export, and no realization variable is then
    // created.
    final boolean isEnsemble = !ensembleIndices.isEmpty();

    if (isEnsemble) {
      NetcdfUtils.createRealizationVariable(writerBuilder, ensembleIndices.size());
    }

    // One unit string, built from the content's default time zone, is shared by the forecast
    // reference time variables and by the DateUnit that converts data times.
    final String timeUnitString = NetcdfUtils.createTimeUnitString(content.getDefaultTimeZone());

    // Converts the ordered set to a primitive array and keeps insertion order.
    long[] forecastTimes = LongArrayUtils.unbox(Clasz.boxedLongs.newArrayFrom(forecastTimeSet));
    Map<Long, ForecastReferenceTimeVariableProperties> forecastReferenceTimeVariables = NetcdfUtils.createForecastReferenceTimeVariables(
        writerBuilder, forecastTimes, timeUnitString);
    // Shared station dimension. Its length is the number of distinct locations found by fillMaps.
    final Dimension stationsDimension = writerBuilder.addDimension("stations", locationMap.size());
    final String[] locationIds = Clasz.strings.clasz().newArrayFrom(locationMap.keySet());
    // The first location's datum serves both as the coordinate system reported in the global
    // attributes and as the fallback output datum.
    final GeoDatum geoDatum = locationMap.get(locationIds[0]).getGeometry().getGeoDatum();
    // A datum set earlier through setGeoDatum wins; otherwise coordinates stay in the first
    // location's datum.
    if (outputGeoDatum == null) {
      this.outputGeoDatum = geoDatum;
    }

    // Create an X and Y variable.
    NetcdfUtils.createCoordinateVariables(writerBuilder, outputGeoDatum, stationsDimension, true, true);

    // Station variables.
    NetcdfUtils.createStationVariables(writerBuilder, stationsDimension, "station_id", "station_names");

    if (includeTSProperties) {
      // Must run before the string properties variable is declared, because it builds the lookup
      // list and measures its widest value.
      fillParameterPropertyTypeMap(content);
      // Null here means no string property was found, so no lookup variable is declared.
      if (uniqueStringProperties != null) {
        NetcdfUtils.createStringPropertiesVariable(writerBuilder, uniqueStringProperties, maxStringPropertyValueLength);
      }
    }

    // Null when comments are off. collate checks includeComments before it touches the list, so
    // the list is not dereferenced in that case.
    final UniqueList<String> commentList = this.includeComments ? NetcdfUtils.createCommentVariable(writerBuilder,
        content) : null;

    // Create the time series data variables and add them to the netCDF schema.
    this.createTimeSeriesDataVariables(content, forecastReferenceTimeVariables, ensembleIndices);

    // Create the location attribute variables and add them to the netCDF schema.
    if (locationAttributeFunction != null) {
      // Optional hook that adds extra per-station variables on the same stations dimension.
      locationAttributeFunction.addLocationAttributeVariable(writerBuilder, stationsDimension);
    }

    if (exportMetadataAttributeFunction != null) {
      exportMetadataAttributeFunction.addMetadata(writerBuilder);
    }

    // The coordinate system attribute is derived from the first location's datum, not from
    // outputGeoDatum.
    NetcdfUtils.addGlobalAttributes(writerBuilder, metadata, null, this.getCoordinateSystem(geoDatum));
    NetcdfUtils.addTemporalExtent(writerBuilder, content.getContentPeriod());
    // Passes one geometry per station, in station order.
    NetcdfUtils.addSpatialExtent(writerBuilder, getGeometries(locationMap));

    // Add sparse_data attribute.
    writerBuilder.addAttribute(new Attribute("sparse_data", "true"));

    // Write data.
    try (NetcdfFormatWriter writer = writerBuilder.build()) {
      // Stored in the inherited field so that writeArrays and the write helpers below can reach
      // it. It is only usable inside this try block.
      this.writer = writer;

      // Fixed variables go first: forecast reference times, realization indexes, coordinates, and
      // station ids and names, all in the station order of locationMap.
      NetcdfUtils.writeForecastReferenceTimeVariableValues(writer, forecastReferenceTimeVariables, timeUnitString);
      if (isEnsemble) {
        NetcdfUtils.writeRealizationVariableValues(writer, ensembleIndices);
      }
      NetcdfUtils.writeXYZVariableValues(writer, locationMap.values(), outputGeoDatum);
      NetcdfUtils.writeStationVariableValues(writer, locationMap.values(), "station_id", "station_names");
      if (locationAttributeFunction != null) {
        locationAttributeFunction.writeLocationAttributeVariableValues(writer, locationMap.values());
      }

      // Data goes last because it needs the time unit string and the comment list built during
      // schema creation.
      this.writeData(content, commentList, ensembleIndices, timeUnitString);
      // Runs while the writer is still open; the try-with-resources closes it right after.
      this.beforeClose(writer);
    }
  }

  /**
   * Reads six switches from properties, and each keeps its default when its key is absent. With no
   * properties object at all, the field initializers stay in force.
   */
  @SuppressWarnings("ConstantConditions")
  private void loadPropertyValues() {
    if (null != properties) {
      this.tryCompacting = properties.getBool("tryCompactingNetCDFData", false);
      this.includeComments = properties.getBool("includeComments", true);
      this.includeFlags = properties.getBool("includeFlags", true);
      this.includeTSProperties = properties.getBool("includeTSProperties", true);
      this.includeTimeRanges = properties.getBool("includeTimeRanges", true);
      this.includeValueRanges = properties.getBool("includeValueRanges", true);
    }
  }

  /**
   * Collects one geometry per location, in the map's iteration order, for the spatial extent.
   */
  private static Geometry[] getGeometries(LinkedHashMap<String, TimeSeriesHeader> map) {
    final Geometry[] geometries = new Geometry[map.size()];
    int i = 0;
    for (TimeSeriesHeader header : map.values()) {
      geometries[i++] = header.getGeometry();
    }
    return geometries;
  }

  /**
   * Walks every available time step of every series and records, per parameter, each property key
   * and type pair seen. It also gathers string property values into a fresh lookup list. The
   * content cursor is moved, so callers cannot rely on its position afterwards.
   */
  private void fillParameterPropertyTypeMap(final TimeSeriesContent content) {
    final UniqueList<String> uniqueStringProperties = Clasz.strings.newUniqueList();
    final int tsCount = content.getTimeSeriesCount();
    for (int i = 0; i < tsCount; i++) {
      content.setTimeSeriesIndex(i);

      TimeSeriesHeader header = content.getTimeSeriesHeader();
      // computeIfAbsent already stores the set in the map, so later additions through keySet show
      // up there.
      Set<Box<String, PropertyType>> keySet = variablePropertyTypeMap.computeIfAbsent(header.getParameterId(),
          k -> new HashSet<Box<String, PropertyType>>());

      int contentTimeCount = content.getContentTimeCount();
      for (int j = 0; j < contentTimeCount; j++) {
        content.setContentTimeIndex(j);
        // Steps without an available time are skipped and add no properties.
        if (content.isTimeAvailable()) {
          addToTimeSeriesProperties(content, uniqueStringProperties, keySet);
          if (!keySet.isEmpty()) {
            variablePropertyTypeMap.put(header.getParameterId(), keySet);
          }
        }
      }
    }
    // Only a non-empty list is kept, so a null field signals that no string property exists.
    if (!uniqueStringProperties.isEmpty()) {
      this.uniqueStringProperties = uniqueStringProperties;
    }
  }

  /**
   * Adds the key and type of each property at the current time step to keySet, and feeds string
   * values into the lookup list. A step whose properties report isNone adds nothing.
   */
  private void addToTimeSeriesProperties(
      TimeSeriesContent content,
      UniqueList<String> uniqueStringProperties,
      Set<Box<String, PropertyType>> keySet) {
    final Properties properties = content.getProperties();
    if (properties.isNone()) {
      return;
    }
    for (int idx = 0; idx < properties.size(); idx++) {
      PropertyType type = properties.getType(idx);
      keySet.add(new Box<String, PropertyType>(properties.getKey(idx), type));
      updateMaxStringPropertyLength(uniqueStringProperties, properties, idx, type);
    }
  }

  /**
   * Only STRING properties count. Their value enters the lookup list and may raise
   * maxStringPropertyValueLength; a 12-character value after a longest of 8 makes it 12.
   */
  private void updateMaxStringPropertyLength(
      UniqueList<String> uniqueStringProperties,
      Properties properties,
      int idx,
      PropertyType type) {
    if (type == PropertyType.STRING) {
      String value = properties.getString(idx);
      uniqueStringProperties.add(value);
      if (value.length() > maxStringPropertyValueLength) {
        maxStringPropertyValueLength = value.length();
      }
    }
  }

  /**
   * Scan pass over all series. It fills locationMap, parameterMap, ensembleMembers, the forecast
   * time set, timeLengths and parameterToTimeMap, and, with tryCompacting on, the compaction
   * inputs. It ends by turning those inputs into compactConstantsMap.
   */
  private void fillMaps(
      TimeSeriesContent content,
      Set<Long> forecastTimeSet,
      Map<String, Float> maxValueMap,
      Map<String, Float> minValueMap,
      Map<String, Float> valueResolutionMap,
      float missingValue) throws IOException {
    final int tsCount = content.getTimeSeriesCount();
    for (int i = 0; i < tsCount; i++) {
      content.setTimeSeriesIndex(i);

      TimeSeriesHeader header = content.getTimeSeriesHeader();
      String locationId = header.getLocationId();
      String parameterId = header.getParameterId();
      String ensembleMemberId = header.getEnsembleMemberId();

      // An id with a blank aborts the whole export with an IOException before anything is
      // declared, since ids become parts of variable names.
      if (locationId.indexOf(' ') != -1) {
        throw new IOException(locationId + " is an invalid location Id. Location Id's should not have any blank spaces");
      }

      if (parameterId.indexOf(' ') != -1) {
        throw new IOException(
            parameterId + " is an invalid parameter Id. Parameter Id's should not have any blank spaces");
      }

      // putIfAbsent keeps the first header seen per location and per parameter. Later headers for
      // the same id never replace its geometry or attributes.
      locationMap.putIfAbsent(locationId, header);
      parameterMap.putIfAbsent(parameterId, header);
      ensembleMembers.add(ensembleMemberId);
      forecastTimeSet.add(header.getForecastTime());
      // getTimeLength moves the time cursor of the current series. It is called twice here and
      // gives the same result both times.
      timeLengths[i] = getTimeLength(content);
      // Keeps the largest count per parameter: counts of 4, then 7, then 5 leave 7.
      parameterToTimeMap.merge(parameterId, getTimeLength(content), Math::max);

      if (tryCompacting) {
        // Compaction bounds are kept per parameter and location pair, such as Q_LOC1.
        String locationParameterString = parameterId + UNDERSCORE + locationId;
        compact(content, maxValueMap, minValueMap, valueResolutionMap, missingValue, locationParameterString);
      }
    }
    NetcdfUtils.fillCompactConstantsMap(maxValueMap, minValueMap, valueResolutionMap, DEFAULT_ALLOWED_INT_NUMBER_TYPES,
        compactConstantsMap);
  }

  /**
   * Compact time series content
   *
   * @param content             time series content (values in times and time series)
   * @param maxValueMap         maximum value per {@link TimeSeriesContent time series}
   * @param minValueMap         minimum value per {@link TimeSeriesContent time series}
   * @param valueResolutionMap  value resolution per {@link TimeSeriesContent time series}
   * @param missingValue        value that represents missing data
   * @param locationParamString id used for the constant variables related to the compaction
   */
  private static void compact(TimeSeriesContent content, Map<String, Float> maxValueMap, Map<String, Float> minValueMap,
      Map<String, Float> valueResolutionMap, float missingValue, String locationParamString) {

    // Bounds start from any earlier values under the same key, or from the infinities, so repeated
    // series for one key widen the same range. The first real value replaces both infinities.
    float minValue = minValueMap.getOrDefault(locationParamString, Float.POSITIVE_INFINITY);
    float maxValue = maxValueMap.getOrDefault(locationParamString, Float.NEGATIVE_INFINITY);

    final int len = content.getContentTimeCount();

    for (int i = 0; i < len; i++) {
      content.setContentTimeIndex(i);
      final float valueResolution = content.getValueResolution();

      // Any step with a NaN resolution ends the method before the map writes below, so this series
      // leaves the min and max maps as they were.
      if (Float.isNaN(valueResolution)) {
        return;
      }

      // Values equal to missingValue are skipped. With a NaN missing value that comparison never
      // matches, but NaN values also never pass the greater or less tests.
      float value = content.getValue();

      // Missing value should not be taken into account when determining min/max value.
      if (value != missingValue) {
        if (value > maxValue) {
          maxValue = value;
        }
        if (value < minValue) {
          minValue = value;
        }
      }
    }
    // Values 2.5, missing, 9.0 with no earlier entry store min 2.5 and max 9.0.
    minValueMap.put(locationParamString, minValue);
    maxValueMap.put(locationParamString, maxValue);

    // The cursor is left on the last time step, so the availability and resolution read here are
    // those of that step. putIfAbsent keeps the resolution from the first series stored under this
    // key.
    if (content.isTimeAvailable()) {
      valueResolutionMap.putIfAbsent(locationParamString, content.getValueResolution());
    }
  }

  /**
   * @param content content positioned at the time series whose times are counted
   * @return number of available times in the time series
   */
  private static int getTimeLength(TimeSeriesContent content) {
    // Counts steps whose time is available; four steps with the second unavailable give 3. The
    // cursor ends on the last step.
    int valid = 0;
    for (int j = 0; j < content.getContentTimeCount(); j++) {
      content.setContentTimeIndex(j);
      if (content.isTimeAvailable()) {
        valid++;
      }
    }
    return valid;
  }

  /**
   * Declares, per parameter in first-seen order, the data variable, its time coordinate variable,
   * optional ancillaries and attributes. Dimension order is stations, then realization for
   * ensembles, then time, which matches the index order of the 2-D and 3-D arrays filled later.
   */
  private void createTimeSeriesDataVariables(
      final TimeSeriesContent content,
      final Map<Long, ForecastReferenceTimeVariableProperties> forecastReferenceTimeVariablePropertiesMap,
      final List<Integer> ensembleIndices) throws Exception {
    for (Map.Entry<String, TimeSeriesHeader> entry : parameterMap.entrySet()) {
      final ArrayList<Dimension> dimensions = new ArrayList<>();

      // Add the station dimension
      Dimension stationDimension = new Dimension("stations", locationMap.size());
      // Built with the same name and length as the stations dimension declared in write. Unlike
      // the time dimension, it is not added to the builder here.
      dimensions.add(stationDimension);

      // If we have an Ensemble add the realization dimension
      boolean isEnsemble = NetcdfUtils.isPartOfEnsemble(entry.getValue());

      if (isEnsemble) {
        Dimension realizationDimension = writerBuilder.addDimension("realization" + UNDERSCORE + entry.getKey(),
            ensembleIndices.size());
        // Guards against a null return from addDimension; the schema cannot go on without the
        // dimension.
        if (realizationDimension == null) {
          throw new IllegalStateException("realizationDimension not initialized.");
        }
        dimensions.add(realizationDimension);
      }

      // we need to add time dimensions for all the time series.
      Dimension timeDimension = new Dimension("time" + UNDERSCORE + entry.getKey(),
          parameterToTimeMap.get(entry.getKey()));
      // Each time dimension is new and is added to the builder here. Its length comes from
      // parameterToTimeMap.
      dimensions.add(timeDimension);
      writerBuilder.addDimension(timeDimension);

      // Add the time series value variable
      Variable.Builder<?> variableBuilder = getVariableBuilder(content, entry, dimensions);

      // Create a time variable as a coordinate variable for each time series.
      addTimeVariable(writerBuilder, "time" + UNDERSCORE + entry.getKey(), dimensions, content);

      // Set attributes.
      variableBuilder.addAttribute(new Attribute("non_equidistant", "true"));
      // Keeps the parameter id as an attribute next to the variable.
      variableBuilder.addAttribute(new Attribute("parameter_id", entry.getKey()));

      // Ancillary variables.
      if (this.hasAncillaryVariables()) {
        // Skipped only when all five include switches are off.
        addAncillaryVariables(variableBuilder, entry.getKey(), dimensions);
      }

      // Add coordinates attribute
      String coordinatesAttribute = NetcdfUtils.getCoordinatesAttribute(forecastReferenceTimeVariablePropertiesMap,
          entry.getValue());
      // Coordinates are derived from the parameter's first header and the forecast reference time
      // variables.
      variableBuilder.addAttribute(new Attribute("coordinates", coordinatesAttribute));
      addCellMethod(entry, variableBuilder);

      if (isEnsemble) {
        // Ensemble variables carry the ensemble id of the parameter's first header.
        variableBuilder.addAttribute(new Attribute("ensemble", entry.getValue().getEnsembleId()));
      }

      if (this.variableDecoratorFunction != null) {
        // Runs only when a decorator function is present. It may throw, which aborts the export.
        this.addTimeSeriesSetXmlAttribute(variableBuilder, ensembleIndices, entry.getValue());
      }
    }
  }

  /**
   * Chooses a compacted variable when compaction is on and constants exist under the parameter id.
   * Otherwise it declares a plain variable that uses the content's default missing value.
   */
  private Variable.Builder<?> getVariableBuilder(
      TimeSeriesContent content,
      Map.Entry<String, TimeSeriesHeader> entry,
      ArrayList<Dimension> dimensions) {
    Variable.Builder<?> variableBuilder;
    if (tryCompacting && compactConstantsMap.get(entry.getKey()) != null) {
      variableBuilder = NetcdfUtils.addCompactedVariable(
          writerBuilder,
          entry.getValue(),
          dimensions,
          entry.getKey(),
          null,
          compactConstantsMap
      );
    } else {
      variableBuilder = NetcdfUtils.addVariable(writerBuilder, entry.getKey(), null, dimensions, entry.getValue(),
          content.getDefaultMissingValue());
    }
    return variableBuilder;
  }


  /**
   * Declares the time coordinate for one parameter with the same dimensions as its data variable,
   * so every station (and member) has its own row of times. That lets series with different
   * timestamps share one time dimension. The NaN fill value matches the NaN padding written by
   * collation.
   */
  private static void addTimeVariable(NetcdfFormatWriter.Builder builder, String id,
      List<Dimension> dimensions, TimeSeriesContent content) {
    Variable.Builder<?> timeVariableBuilder = builder.addVariable(id, DataType.DOUBLE, dimensions);
    timeVariableBuilder.addAttribute(new Attribute("long_name", id));
    timeVariableBuilder.addAttribute(
        new Attribute("_FillValue", Double.valueOf(Double.NaN)));
    timeVariableBuilder.addAttribute(
        new Attribute("units", NetcdfUtils.createTimeUnitString(content.getDefaultTimeZone())));
    timeVariableBuilder.addAttribute(new Attribute("axis", "T"));
  }

  /**
   * True when any of the five include switches is on.
   */
  private boolean hasAncillaryVariables() {
    return this.includeComments || this.includeFlags || this.includeTSProperties || this.includeValueRanges
        || this.includeTimeRanges;
  }

  /**
   * Adds cell_methods as "time: <method>" only when NetcdfUtils returns a non-empty method for the
   * parameter's first header.
   */
  private static void addCellMethod(Map.Entry<String, TimeSeriesHeader> entry,
      Variable.Builder<?> variableBuilder) {
    String cellMethod = NetcdfUtils.getCellMethod(entry.getValue());
    if (cellMethod != null && !cellMethod.isEmpty()) {
      variableBuilder.addAttribute(
          new Attribute("cell_methods", "time: " + cellMethod));
    }
  }

  private void addAncillaryVariables(Variable.Builder<?> variableBuilder, String parameterId,
      ArrayList<Dimension> dimensions) {
    List<String> ancillaryVariableNames = new ArrayList<String>();
    int numberOfAncillaries = 0;

    if (includeFlags) {
      NetcdfUtils.addAncillaryFlagVariable(writerBuilder, parameterId, null, dimensions);
      ancillaryVariableNames.add("status_flag");
      numberOfAncillaries++;
    }

    if (includeValueRanges) {
      NetcdfUtils.addAncillaryValueMinVariable(writerBuilder, parameterId, dimensions);
      ancillaryVariableNames.add("value_min");
      numberOfAncillaries++;

      NetcdfUtils.addAncillaryValueMaxVariable(writerBuilder, parameterId, dimensions);
      ancillaryVariableNames.add("value_max");
      numberOfAncillaries++;
    }

    if (includeTimeRanges) {
      NetcdfUtils.addAncillaryTimeMinVariable(writerBuilder, parameterId, dimensions);
      ancillaryVariableNames.add("time_start");
      numberOfAncillaries++;

      NetcdfUtils.addAncillaryTimeMaxVariable(writerBuilder, parameterId, dimensions);
      ancillaryVariableNames.add("time_end");
      numberOfAncillaries++;
    }

    if (includeComments) {
      NetcdfUtils.addAncillaryCommentVariable(writerBuilder, parameterId, dimensions);
      ancillaryVariableNames.add("comment_id");
      numberOfAncillaries++;
    }

    // Property variables come from variablePropertyTypeMap, so fillParameterPropertyTypeMap must
    // have run first. The returned names are appended.
    if (includeTSProperties) {
      // Add time series propertyVariables
      List<String> propertyVariables = NetcdfUtils.addAncillaryTimeSeriesPropertyVariables(writerBuilder, parameterId,
          dimensions, variablePropertyTypeMap);
      ancillaryVariableNames.addAll(propertyVariables);
      numberOfAncillaries += propertyVariables.size();
    }

    // numberOfAncillaries always equals the list size, so the array is filled exactly. With no
    // ancillaries, no attribute is added.
    if (numberOfAncillaries > 0) {
      NetcdfUtils.addAncillaryVariablesAttribute(variableBuilder, parameterId,
          ancillaryVariableNames.toArray(new String[numberOfAncillaries]));
    }
  }

  /**
   * Builds attributes from the parameter's header together with the headers of all stations in
   * station order. It then adds both the variable attributes and the simulated variable
   * attributes.
   */
  private void addTimeSeriesSetXmlAttribute(Variable.Builder<?> variableBuilder,
      List<Integer> ensembleIndices, TimeSeriesHeader header) throws Exception {
    TimeSeriesHeader[] timeSeriesSet = this.createTimeSeriesHeaderArray(
        locationMap.keySet().toArray(new String[]{}));
    ArchiveVariableAttributes attributes = this.variableDecoratorFunction.createXmlFromTimeSeriesHeader(header,
        timeSeriesSet, ensembleIndices);
    attributes.addVariableAttributesToNetCdfFile(variableBuilder);
    attributes.addSimulatedVariableAttributesToNetCdfFile(variableBuilder);
  }

  /**
   * Maps each location id to its first header and keeps the given order.
   */
  private TimeSeriesHeader[] createTimeSeriesHeaderArray(String[] locationIds) {
    TimeSeriesHeader[] timeSeriesHeaders = new TimeSeriesHeader[locationIds.length];
    for (int i = 0; i < timeSeriesHeaders.length; i++) {
      timeSeriesHeaders[i] = locationMap.get(locationIds[i]);
    }
    return timeSeriesHeaders;
  }

  /**
   * Write the collated content held within the {@link TimeSeriesContent content} to disk
   *
   * @param content        {@link TimeSeriesContent content} to write to disk.
   * @param commentList    unique list of comments retrieved from content
   * @param ensembleIndices list of all available ensembles indexes
   * @param timeUnitString unit string used to convert the times
   * @throws InvalidRangeException if the shape of the {@link ucar.ma2.Array arrays}
   *                               are not the same as the {@link Variable variables}
   * @throws IOException           if the {@link NetcdfFormatWriter writer} fails to write.
   * @throws UnitException         if the time unit string cannot be parsed
   */
  private void writeData(TimeSeriesContent content, UniqueList<String> commentList, List<Integer> ensembleIndices,
      String timeUnitString) throws InvalidRangeException, IOException, UnitException {
    // All series are collated before anything is written, because one parameter's array collects
    // rows from several series.
    for (int i = 0; i < content.getTimeSeriesCount(); i++) {
      content.setTimeSeriesIndex(i);
      // A new DateUnit is built for each series from the same unit string, so all series convert
      // times the same way.
      this.collate(content, commentList, ensembleIndices, content.getTimeSeriesHeader(), new DateUnit(timeUnitString));
    }

    // Write the data arrays to the netcdf file
    this.writeArrays(
        new ParameterToArrays(
            parameterToValueArray,
            parameterToTimeArray,
            parameterToMaxValue,
            parameterToMinValue,
            parameterToStartTime,
            parameterToEndTime,
            parameterToFlag,
            parameterToCommentId,
            parameterToPropertyMaps
        )
    );

    // Write the Ensemble data arrays to the netcdf file
    this.writeArrays(
        new ParameterToArrays(
            parameterToEnsembleValueArray,
            parameterToEnsembleTimeArray,
            parameterToEnsembleMaxValue,
            parameterToEnsembleMinValue,
            parameterToEnsembleStartTime,
            parameterToEnsembleEndTime,
            parameterToEnsembleFlag,
            parameterToEnsembleCommentId,
            parameterToEnsemblePropertyMaps
        )
    );

    // The comment table is written last. Comment ids stored in the arrays are positions in this
    // same list.
    if (this.includeComments) {
      writeCommentData(commentList);
    }
  }

  /**
   * Writes, for each parameter with a value array in the given family, the values, the time
   * coordinate and every enabled ancillary. writeData calls it for the non-ensemble family first,
   * then the ensemble family.
   */
  private void writeArrays(ParameterToArrays parameterToArrays)
      throws IOException, InvalidRangeException {
    for (Map.Entry<String, ? extends ArrayFloat> entry : parameterToArrays.parameterToValueArray().entrySet()) {
      writer.write(entry.getKey(), entry.getValue());
      // The time variable name must match the one declared in addTimeVariable.
      writer.write("time" + UNDERSCORE + entry.getKey(), parameterToArrays.parameterToTimeArray().get(entry.getKey()));
      writeValueRangeMap(parameterToArrays.parameterToMaxValue(), parameterToArrays.parameterToMinValue(), entry);
      writeTimeRangeMap(parameterToArrays.parameterToStartTime(), parameterToArrays.parameterToEndTime(), entry);
      writeFlagMap(parameterToArrays.parameterToFlag(), entry);
      writeCommentMap(parameterToArrays.parameterToCommentId(), entry);
      writePropertyMap(parameterToArrays.parameterToPropertyMaps(), entry);
    }
  }

  /**
   * Writes both range variables only when ranges are on and both arrays exist. While ranges are
   * off the getters return null and no array is stored, so nothing is written.
   */
  private void writeValueRangeMap(Map<String, ? extends ArrayFloat> parameterToMaxValue, Map<String, ? extends ArrayFloat> parameterToMinValue, Map.Entry<String, ? extends ArrayFloat> entry) throws IOException, InvalidRangeException {
    if (includeValueRanges && parameterToMaxValue.get(entry.getKey()) != null
        && parameterToMinValue.get(entry.getKey()) != null) {
      writer.write(entry.getKey() + UNDERSCORE + "value_max",
          parameterToMaxValue.get(entry.getKey()));
      writer.write(entry.getKey() + UNDERSCORE + "value_min",
          parameterToMinValue.get(entry.getKey()));
    }
  }

  /**
   * Time ranges follow the same rule: both arrays must exist and includeTimeRanges must be on.
   */
  private void writeTimeRangeMap(Map<String, ? extends ArrayDouble> parameterToStartTime, Map<String, ? extends ArrayDouble> parameterToEndTime, Map.Entry<String, ? extends ArrayFloat> entry) throws IOException, InvalidRangeException {
    if (includeTimeRanges && parameterToStartTime.get(entry.getKey()) != null
        && parameterToEndTime.get(entry.getKey()) != null) {
      writer.write(entry.getKey() + UNDERSCORE + "time_start",
          parameterToStartTime.get(entry.getKey()));
      writer.write(entry.getKey() + UNDERSCORE + "time_end",
          parameterToEndTime.get(entry.getKey()));
    }
  }

  private void writeFlagMap(Map<String, ? extends ArrayByte> parameterToFlag, Map.Entry<String, ? extends ArrayFloat> entry) throws IOException, InvalidRangeException {
    if (includeFlags && parameterToFlag.get(entry.getKey()) != null) {
      writer.write(entry.getKey() + UNDERSCORE + "status_flag",
          parameterToFlag.get(entry.getKey()));
    }
  }

  private void writeCommentMap(Map<String, ? extends ArrayShort> parameterToCommentId, Map.Entry<String, ? extends ArrayFloat> entry) throws IOException, InvalidRangeException {
    if (includeComments && parameterToCommentId.get(entry.getKey()) != null) {
      writer.write(entry.getKey() + UNDERSCORE + "comment_id",
          parameterToCommentId.get(entry.getKey()));
    }
  }

  /**
   * Delegates only when properties are on and this parameter collated a property map.
   */
  private void writePropertyMap(Map<String, Map<KeyAndType, Array>> parameterToPropertyMaps, Map.Entry<String, ? extends ArrayFloat> entry) throws InvalidRangeException, IOException {
    if (includeTSProperties && parameterToPropertyMaps.get(entry.getKey()) != null) {
      writePropertyMap(entry.getKey(), parameterToPropertyMaps.get(entry.getKey()));
    }
  }

  /**
   * Writes the string lookup table, then one variable per property key and type of this parameter.
   */
  private void writePropertyMap(String parameterId, Map<KeyAndType, Array> propertyMap)
      throws InvalidRangeException, IOException {

    // This is on the parameter level, so it is the same for the whole property array list.
    if (uniqueStringProperties != null && !uniqueStringProperties.isEmpty()) {
      // The whole table is written again on each call, with one row per distinct value and
      // maxStringPropertyValueLength columns. Shorter strings leave their trailing chars at the
      // array's initial zero char, so ab in a width of 3 becomes a, b, zero.
      int strPropertyArrLength = this.uniqueStringProperties.size();
      // Write the lookup table to the netCDF
      ArrayChar.D2 stringPropertyDataArray = new ArrayChar.D2(strPropertyArrLength, maxStringPropertyValueLength);

      for (int i = 0; i < strPropertyArrLength; i++) {
        String s = uniqueStringProperties.get(i);
        char[] chars = s.toCharArray();
        for (int j = 0; j < chars.length; j++) {
          stringPropertyDataArray.set(i, j, chars[j]);
        }
      }
      writer.write("string_property_values", stringPropertyDataArray);
    }

    // Write the ancillary id string properties to the netCDF
    for (Map.Entry<KeyAndType, Array> entry : propertyMap.entrySet()) {
      PropertyType propertyType = entry.getKey().propertyType();
      Array propertyDataArray = entry.getValue();
      if (propertyType == PropertyType.STRING) {
        writer.write(parameterId + UNDERSCORE + entry.getKey().key() + UNDERSCORE + "string_index_property",
            propertyDataArray);
      } else {
        writer.write(
            parameterId + UNDERSCORE + entry.getKey().key() + UNDERSCORE + propertyType.getName() + UNDERSCORE + "property",
            propertyDataArray);
      }
    }
  }

  /**
   * Collates values and {@link ucar.ma2.Array arrays}
   *
   * @param content        {@link TimeSeriesContent content} to output to disk
   * @param commentList    unique list of all the comments used in all comment variables
   * @param ensembleIndices list of all available ensemble index integers
   * @param header         {@link TimeSeriesHeader header} which has time series information
   * @param dateUnit       unit of date
   */
  private void collate(final TimeSeriesContent content, final UniqueList<String> commentList,
      final List<Integer> ensembleIndices, final TimeSeriesHeader header, DateUnit dateUnit) {
    // The header decides which parameter arrays and which station row the current series fills.
    String parameterId = header.getParameterId();
    // The station row is found by position in locationMap.
    int locationIndex = getLocationIndex(header.getLocationId());
    String memberId = header.getEnsembleMemberId();

    if (NetcdfUtils.isPartOfEnsemble(header)) {
      // The member id is parsed as an integer and located in ensembleIndices, so member 3 in [1,
      // 2, 3] is index 2. With an empty list, every member goes to slot 0.
      final int memberIndex = ensembleIndices.isEmpty() ? 0 : ensembleIndices.indexOf(Integer.valueOf(memberId));
      collateTimeSeriesEnsembles(content, commentList, parameterId, locationIndex, memberIndex, dateUnit);
    } else {
      collateTimeSeries(content, commentList, parameterId, locationIndex, dateUnit);
    }
  }

  /**
   * Fills one station and member row of every ensemble array for the parameter from the current
   * series.
   */
  private void collateTimeSeriesEnsembles(
      TimeSeriesContent content,
      UniqueList<String> commentList,
      String parameterId,
      int locationIndex,
      int memberIndex,
      DateUnit dateUnit) {
    // Arrays are created on first use. Optional ones come back null while their switch is off, and
    // the setters then skip them.
    ArrayFloat.D3 array = getEnsembleArray(parameterId);
    ArrayDouble.D3 timeArray = getEnsembleTimeArray(parameterId);
    ArrayFloat.D3 maxValueArray = getEnsembleMaxValueArray(parameterId);
    ArrayFloat.D3 minValueArray = getEnsembleMinValueArray(parameterId);
    ArrayDouble.D3 startTimeArray = getEnsembleStartTimeArray(parameterId);
    ArrayDouble.D3 endTimeArray = getEnsembleEndTimeArray(parameterId);
    ArrayByte.D3 flagArray = getEnsembleFlagArray(parameterId);
    ArrayShort.D3 commentIdArray = getEnsembleCommentIdArray(parameterId);
    Map<KeyAndType, Array> propertyMaps = getEnsemblePropertyMaps(parameterId);

    // valid counts the available steps written so far and is the time slot for the next one, so
    // available steps are packed to the front. Steps 0, 2 and 3 available go to slots 0, 1 and 2.
    int valid = 0;
    for (int j = 0; j < content.getContentTimeCount(); j++) {
      content.setContentTimeIndex(j);
      if (content.isTimeAvailable()) {
        setArrayFloatD3Value(array, true, locationIndex, memberIndex, valid, content.getValue());
        // Data times are converted by DateUnit into numbers in the shared time unit.
        setArrayDoubleD3Value(timeArray, true, locationIndex, memberIndex, valid,
            dateUnit.makeValue(new Date(content.getTime())));
        setArrayFloatD3Value(maxValueArray, this.includeValueRanges, locationIndex, memberIndex, valid,
            content.getMaxValue());
        setArrayFloatD3Value(minValueArray, this.includeValueRanges, locationIndex, memberIndex, valid,
            content.getMinValue());
        // Range start and end are stored as the long values from content cast to double, without
        // the DateUnit conversion used for the main time.
        setArrayDoubleD3Value(startTimeArray, this.includeTimeRanges, locationIndex, memberIndex, valid,
            (double) content.getRangeStartTime());
        setArrayDoubleD3Value(endTimeArray, this.includeTimeRanges, locationIndex, memberIndex, valid,
            (double) content.getRangeEndTime());
        setArrayByteD3Value(flagArray, this.includeFlags, locationIndex, memberIndex, valid,
            (byte) content.getFlag());
        // includeComments is checked before the list is used. Without a comment, or with comments
        // off, the id is Short.MIN_VALUE; otherwise it is the list position cast to short.
        short comment = includeComments && content.getComment() != null ? (short) commentList.indexOf(content.getComment())
            : Short.MIN_VALUE;
        setArrayShortD3Value(commentIdArray, this.includeComments, locationIndex, memberIndex, valid, comment);
        setPropertyMapsD3Value(propertyMaps, this.includeTSProperties, locationIndex, memberIndex, valid, parameterId,
            content.getProperties());
        valid++;
      }
    }

    // Fill the remaining times with NaN.
    while (valid < parameterToTimeMap.get(parameterId)) {
      // Slots after the last available step get a NaN time, up to the parameter's time length: 3
      // available steps with length 5 set slots 3 and 4. Value slots there keep their initial
      // contents.
      setArrayDoubleD3Value(timeArray, true, locationIndex, memberIndex, valid, Double.NaN);
      valid++;
    }
  }

  /**
   * Two-dimensional counterpart of collateTimeSeriesEnsembles that fills one station row of each
   * array for the parameter. Slots, padding and comment ids follow the same rules.
   */
  private void collateTimeSeries(
      TimeSeriesContent content,
      UniqueList<String> commentList,
      String parameterId,
      int locationIndex,
      DateUnit dateUnit) {
    ArrayFloat.D2 array = getArray(parameterId);
    ArrayDouble.D2 timeArray = getTimeArray(parameterId);
    ArrayFloat.D2 maxValueArray = getMaxValueArray(parameterId);
    ArrayFloat.D2 minValueArray = getMinValueArray(parameterId);
    ArrayDouble.D2 startTimeArray = getStartTimeArray(parameterId);
    ArrayDouble.D2 endTimeArray = getEndTimeArray(parameterId);
    ArrayByte.D2 flagArray = getFlagArray(parameterId);
    ArrayShort.D2 commentIdArray = getCommentIdArray(parameterId);
    Map<KeyAndType, Array> propertyMaps = getPropertyMaps(parameterId);

    int valid = 0;
    for (int j = 0; j < content.getContentTimeCount(); j++) {
      content.setContentTimeIndex(j);
      if (content.isTimeAvailable()) {
        setArrayFloatD2Value(array, true, locationIndex, valid, content.getValue());
        setArrayDoubleD2Value(timeArray, true, locationIndex, valid,
            dateUnit.makeValue(new Date(content.getTime())));
        setArrayFloatD2Value(maxValueArray, this.includeValueRanges, locationIndex, valid, content.getMaxValue());
        setArrayFloatD2Value(minValueArray, this.includeValueRanges, locationIndex, valid, content.getMinValue());
        setArrayDoubleD2Value(startTimeArray, this.includeTimeRanges, locationIndex, valid,
            (double) content.getRangeStartTime());
        setArrayDoubleD2Value(endTimeArray, this.includeTimeRanges, locationIndex, valid,
            (double) content.getRangeEndTime());
        setArrayByteD2Value(flagArray, this.includeFlags, locationIndex, valid, (byte) content.getFlag());
        short comment = includeComments && content.getComment() != null ? (short) commentList.indexOf(content.getComment())
            : Short.MIN_VALUE;
        setArrayShortD2Value(commentIdArray, this.includeComments, locationIndex, valid, comment);
        setPropertyMapsD2Value(propertyMaps, this.includeTSProperties, locationIndex, valid, parameterId,
            content.getProperties());
        valid++;
      }
    }

    // Fill the remaining times with NaN.
    while (valid < parameterToTimeMap.get(parameterId)) {
      // Pads the station row's remaining time slots with NaN, as in the ensemble case.
      setArrayDoubleD2Value(timeArray, true, locationIndex, valid, Double.NaN);
      valid++;
    }
  }

  /**
   * Linear search over the location keys in order; keys A, B, C give 1 for B. An id not in the map
   * gives the map's size. fillMaps added every series' location, so the ids collated from the same
   * content are found.
   */
  private int getLocationIndex(String locationId) {
    int j = 0;
    for (String locId : locationMap.keySet()) {
      if (locId.equals(locationId)) {
        break;
      }
      j++;
    }
    return j;
  }

  /**
   * Value array for a parameter, shaped [stations][time length]. Float arrays start at zero, so
   * unused slots hold 0.
   */
  private ArrayFloat.D2 getArray(String parameterId) {
    return parameterToValueArray.computeIfAbsent(parameterId,
        parameter -> new ArrayFloat.D2(locationMap.size(), parameterToTimeMap.get(parameterId)));
  }

  /**
   * Ensemble value array. Its member extent is the number of distinct member ids.
   */
  private ArrayFloat.D3 getEnsembleArray(String parameterId) {
    return parameterToEnsembleValueArray.computeIfAbsent(parameterId,
        parameter -> new ArrayFloat.D3(locationMap.size(), ensembleMembers.size(),
            parameterToTimeMap.get(parameterId)));
  }

  /**
   * Time arrays start all NaN, so rows of stations that never get a series of this parameter read
   * as missing times.
   */
  private ArrayDouble.D2 getTimeArray(String parameterId) {
    return parameterToTimeArray.computeIfAbsent(parameterId,
        parameter -> withNaNs(new ArrayDouble.D2(locationMap.size(), parameterToTimeMap.get(parameterId))));
  }

  private ArrayDouble.D3 getEnsembleTimeArray(String parameterId) {
    return parameterToEnsembleTimeArray.computeIfAbsent(parameterId,
        parameter -> withNaNs(new ArrayDouble.D3(locationMap.size(), ensembleMembers.size(),
            parameterToTimeMap.get(parameterId))));
  }

  /** Times of a station (or member) without a series of the parameter stay NaN, the missing time. */
  private static <A extends Array> A withNaNs(A array) {
    // Sets every element through the flat index, whatever the rank.
    for (int i = 0; i < array.getSize(); i++) {
      array.setDouble(i, Double.NaN);
    }
    return array;
  }

  /**
   * Returns null while value ranges are off, so no array is created or written.
   */
  private ArrayFloat.D2 getMaxValueArray(String parameterId) {
    if (!includeValueRanges)
      return null;

    return parameterToMaxValue.computeIfAbsent(parameterId,
        parameter -> new ArrayFloat.D2(locationMap.size(), parameterToTimeMap.get(parameterId)));
  }

  private ArrayFloat.D3 getEnsembleMaxValueArray(String parameterId) {
    if (!includeValueRanges)
      return null;

    return parameterToEnsembleMaxValue.computeIfAbsent(parameterId,
        parameter -> new ArrayFloat.D3(locationMap.size(), ensembleMembers.size(),
            parameterToTimeMap.get(parameterId)));
  }

  private ArrayFloat.D2 getMinValueArray(String parameterId) {
    if (!includeValueRanges)
      return null;

    return parameterToMinValue.computeIfAbsent(parameterId,
        parameter -> new ArrayFloat.D2(locationMap.size(), parameterToTimeMap.get(parameterId)));
  }

  private ArrayFloat.D3 getEnsembleMinValueArray(String parameterId) {
    if (!includeValueRanges)
      return null;

    return parameterToEnsembleMinValue.computeIfAbsent(parameterId,
        parameter -> new ArrayFloat.D3(locationMap.size(), ensembleMembers.size(),
            parameterToTimeMap.get(parameterId)));
  }

  /**
   * Start-time array, null while time ranges are off.
   */
  private ArrayDouble.D2 getStartTimeArray(String parameterId) {
    if (!includeTimeRanges)
      return null;

    return parameterToStartTime.computeIfAbsent(parameterId,
        parameter -> new ArrayDouble.D2(locationMap.size(), parameterToTimeMap.get(parameterId)));
  }

  private ArrayDouble.D3 getEnsembleStartTimeArray(String parameterId) {
    if (!includeTimeRanges)
      return null;

    return parameterToEnsembleStartTime.computeIfAbsent(parameterId,
        parameter -> new ArrayDouble.D3(locationMap.size(), ensembleMembers.size(),
            parameterToTimeMap.get(parameterId)));
  }

  private ArrayDouble.D2 getEndTimeArray(String parameterId) {
    if (!includeTimeRanges)
      return null;

    return parameterToEndTime.computeIfAbsent(parameterId,
        parameter -> new ArrayDouble.D2(locationMap.size(), parameterToTimeMap.get(parameterId)));
  }

  private ArrayDouble.D3 getEnsembleEndTimeArray(String parameterId) {
    if (!includeTimeRanges)
      return null;

    return parameterToEnsembleEndTime.computeIfAbsent(parameterId,
        parameter -> new ArrayDouble.D3(locationMap.size(), ensembleMembers.size(),
            parameterToTimeMap.get(parameterId)));
  }

  /**
   * Signed byte flags, null while flags are off.
   */
  private ArrayByte.D2 getFlagArray(String parameterId) {
    if (!includeFlags)
      return null;

    return parameterToFlag.computeIfAbsent(parameterId, parameter -> new ArrayByte.D2(
        locationMap.size(), parameterToTimeMap.get(parameterId), IS_UNSIGNED));
  }

  private ArrayByte.D3 getEnsembleFlagArray(String parameterId) {
    if (!includeFlags)
      return null;

    return parameterToEnsembleFlag.computeIfAbsent(parameterId, parameter -> new ArrayByte.D3(
        locationMap.size(), ensembleMembers.size(), parameterToTimeMap.get(parameterId), IS_UNSIGNED));
  }

  /**
   * Signed short comment ids, null while comments are off.
   */
  private ArrayShort.D2 getCommentIdArray(String parameterId) {
    if (!includeComments)
      return null;

    return parameterToCommentId.computeIfAbsent(parameterId, parameter -> new ArrayShort.D2(
        locationMap.size(), parameterToTimeMap.get(parameterId), IS_UNSIGNED));
  }

  private ArrayShort.D3 getEnsembleCommentIdArray(String parameterId) {
    if (!includeComments)
      return null;

    return parameterToEnsembleCommentId.computeIfAbsent(parameterId, parameter -> new ArrayShort.D3(
        locationMap.size(), ensembleMembers.size(), parameterToTimeMap.get(parameterId), IS_UNSIGNED));
  }

  /**
   * Per-parameter map of property arrays keyed by key and type, filled lazily by
   * setPropertyMapsD2Value. It is null while properties are off.
   */
  private Map<KeyAndType, Array> getPropertyMaps(String parameterId) {
    if (!includeTSProperties)
      return null;

    return parameterToPropertyMaps.computeIfAbsent(parameterId, parameter -> new HashMap<KeyAndType, Array>());
  }

  private Map<KeyAndType, Array> getEnsemblePropertyMaps(String parameterId) {
    if (!includeTSProperties)
      return null;

    return parameterToEnsemblePropertyMaps.computeIfAbsent(parameterId,
        parameter -> new HashMap<KeyAndType, Array>());
  }

  /**
   * In the 2-D setters the second index is the time slot.
   */
  private static void setArrayFloatD2Value(ArrayFloat.D2 array, boolean addToArray, int index, int valid,
      Float value) {
    // Either guard skips the write; the getters already return null when the switch is off.
    if (!addToArray || array == null) {
      return;
    }
    array.set(index, valid, value);
  }

  private static void setArrayDoubleD2Value(ArrayDouble.D2 array, boolean addToArray, int index, int valid,
      Double value) {
    if (!addToArray || array == null) {
      return;
    }
    array.set(index, valid, value);
  }

  private static void setArrayByteD2Value(ArrayByte.D2 array, boolean addToArray, int index, int valid,
      byte value) {
    if (!addToArray || array == null) {
      return;
    }
    array.set(index, valid, value);
  }

  private static void setArrayShortD2Value(ArrayShort.D2 array, boolean addToArray, int index, int valid,
      short value) {
    if (!addToArray || array == null) {
      return;
    }
    array.set(index, valid, value);
  }

  /**
   * Writes every property of the current time step into its slot. The array for a key and type
   * pair is created the first time the pair appears, so slots of steps without that property keep
   * 0. Strings are stored as their index in uniqueStringProperties, booleans as byte 1 or 0, and
   * date-times as doubles.
   */
  private void setPropertyMapsD2Value(Map<KeyAndType, Array> propertyMaps, boolean addToArray, int index, int valid,
      final String parameterId, final Properties properties) {
    if (!addToArray || propertyMaps == null) {
      return;
    }

    for (int k = 0; k < properties.size(); k++) {
      KeyAndType keyAndType = new KeyAndType(properties.getKey(k), properties.getType(k));
      switch (keyAndType.propertyType()) {
      // The lookup list was built from this same content under the same includeTSProperties
      // switch, so the value is in the list.
      case STRING:
        ((ArrayInt.D2) propertyMaps.computeIfAbsent(keyAndType,
            prop -> new ArrayInt.D2(locationMap.size(), parameterToTimeMap.get(parameterId), IS_UNSIGNED)))
                .set(index, valid, uniqueStringProperties.indexOf(properties.getString(k)));
        break;
      case INT:
        ((ArrayInt.D2) propertyMaps.computeIfAbsent(keyAndType,
            prop -> new ArrayInt.D2(locationMap.size(), parameterToTimeMap.get(parameterId), IS_UNSIGNED)))
                .set(index, valid, properties.getInt(k));
        break;
      case FLOAT:
        ((ArrayFloat.D2) propertyMaps.computeIfAbsent(keyAndType,
            prop -> new ArrayFloat.D2(locationMap.size(), parameterToTimeMap.get(parameterId))))
                .set(index, valid, properties.getFloat(k));
        break;
      case DOUBLE:
        ((ArrayDouble.D2) propertyMaps.computeIfAbsent(keyAndType,
            prop -> new ArrayDouble.D2(locationMap.size(), parameterToTimeMap.get(parameterId))))
                .set(index, valid, properties.getDouble(k));
        break;
      case BOOLEAN:
        ((ArrayByte.D2) propertyMaps.computeIfAbsent(keyAndType,
            str -> new ArrayByte.D2(locationMap.size(), parameterToTimeMap.get(parameterId), IS_UNSIGNED)))
                .set(index, valid, (byte) (properties.getBool(k) ? 1 : 0));
        break;
      case DATE_TIME:
        ((ArrayDouble.D2) propertyMaps.computeIfAbsent(keyAndType,
            prop -> new ArrayDouble.D2(locationMap.size(), parameterToTimeMap.get(parameterId))))
                .set(index, valid, properties.getDateTime(k));
        break;
      default:
        // A type outside the handled cases aborts the export with an IllegalStateException.
        throw new IllegalStateException("Unexpected property type value: " + keyAndType.propertyType());
      }
    }
  }

  /**
   * The 3-D setters take the member slot between station and time.
   */
  private static void setArrayFloatD3Value(ArrayFloat.D3 array, boolean addToArray, int index, int memberIndex,
      int valid, Float value) {
    if (!addToArray || array == null) {
      return;
    }
    array.set(index, memberIndex, valid, value);
  }

  private static void setArrayDoubleD3Value(ArrayDouble.D3 array, boolean addToArray, int index, int memberIndex,
      int valid, Double value) {
    if (!addToArray || array == null) {
      return;
    }
    array.set(index, memberIndex, valid, value);
  }

  private static void setArrayByteD3Value(ArrayByte.D3 array, boolean addToArray, int index, int memberIndex,
      int valid, byte value) {
    if (!addToArray || array == null) {
      return;
    }
    array.set(index, memberIndex, valid, value);
  }

  private static void setArrayShortD3Value(ArrayShort.D3 array, boolean addToArray, int index, int memberIndex,
      int valid, short value) {
    if (!addToArray || array == null) {
      return;
    }
    array.set(index, memberIndex, valid, value);
  }

  /**
   * Ensemble counterpart of setPropertyMapsD2Value, with an extra member index.
   */
  private void setPropertyMapsD3Value(Map<KeyAndType, Array> propertyMaps, boolean addToArray, int index,
      int memberIndex, int valid, final String parameterId, final Properties properties) {
    if (!addToArray || propertyMaps == null) {
      return;
    }

    for (int k = 0; k < properties.size(); k++) {
      KeyAndType keyAndType = new KeyAndType(properties.getKey(k), properties.getType(k));
      switch (keyAndType.propertyType()) {
      case STRING:
        ((ArrayInt.D3) propertyMaps.computeIfAbsent(keyAndType, str -> new ArrayInt.D3(
            locationMap.size(), ensembleMembers.size(), parameterToTimeMap.get(parameterId), IS_UNSIGNED)))
                .set(index, memberIndex, valid, uniqueStringProperties.indexOf(properties.getString(k)));
        break;
      case INT:
        ((ArrayInt.D3) propertyMaps.computeIfAbsent(keyAndType,
            str -> new ArrayInt.D3(locationMap.size(), ensembleMembers.size(), parameterToTimeMap.get(parameterId),
                IS_UNSIGNED))).set(index, memberIndex, valid, properties.getInt(k));
        break;
      case DOUBLE:
        ((ArrayDouble.D3) propertyMaps.computeIfAbsent(keyAndType,
            prop -> new ArrayDouble.D3(locationMap.size(), ensembleMembers.size(), parameterToTimeMap.get(parameterId))))
                .set(index, memberIndex, valid, properties.getDouble(k));
        break;
      case FLOAT:
        ((ArrayFloat.D3) propertyMaps.computeIfAbsent(keyAndType,
            prop -> new ArrayFloat.D3(locationMap.size(), ensembleMembers.size(), parameterToTimeMap.get(parameterId))))
                .set(index, memberIndex, valid, properties.getFloat(k));
        break;
      // Unlike the 2-D case, booleans here are stored in an ArrayBoolean rather than as bytes.
      case BOOLEAN:
        ((ArrayBoolean.D3) propertyMaps.computeIfAbsent(keyAndType,
            prop -> new ArrayBoolean.D3(locationMap.size(), ensembleMembers.size(), parameterToTimeMap.get(parameterId))))
                .set(index, memberIndex, valid, properties.getBool(k));
        break;
      case DATE_TIME:
        ((ArrayDouble.D3) propertyMaps.computeIfAbsent(keyAndType,
            prop -> new ArrayDouble.D3(locationMap.size(), ensembleMembers.size(), parameterToTimeMap.get(parameterId))))
                .set(index, memberIndex, valid, properties.getDateTime(k));
        break;
      default:
        throw new IllegalStateException("Unexpected property type value: " + keyAndType.propertyType());
      }
    }
  }

  /**
   * Writes the comment list into the comments variable. A bad variable name is logged and rethrown
   * as IOException; a range error is logged and rethrown unchecked.
   */
  private void writeCommentData(UniqueList<String> commentList) throws IOException {
    ArrayObject comments = NetcdfUtils.createCommentsArray(commentList);
    try {
      writer.writeStringDataToChar(
          writer.findVariable("comments"), comments);
    } catch (IllegalArgumentException e) {
      log.error("Invalid variable name based on CF-conventions: comments");
      throw new IOException(e);
    } catch (InvalidRangeException e) {
      log.error("Invalid Range for variable with id:comments");
      throw new RuntimeException(e);
    }
  }

  /**
   * Implementation of GeoDatumConsumer,
   * Set the coordinates type for all output variables coordinates to be converted to
   */
  @Override
  public void setGeoDatum(GeoDatum outputGeoDatum) {
    // Only takes effect if called before write. While this is still null, write falls back to the
    // first location's datum.
    this.outputGeoDatum = outputGeoDatum;
  }

  /**
   * Bundles one family of per-parameter maps so that writeArrays serves both the 2-D and the 3-D
   * family. The wildcard types accept either array rank.
   */
  private record ParameterToArrays(
      Map<String, ? extends ArrayFloat> parameterToValueArray,
      Map<String, ? extends ArrayDouble> parameterToTimeArray,
      Map<String, ? extends ArrayFloat> parameterToMaxValue,
      Map<String, ? extends ArrayFloat> parameterToMinValue,
      Map<String, ? extends ArrayDouble> parameterToStartTime,
      Map<String, ? extends ArrayDouble> parameterToEndTime,
      Map<String, ? extends ArrayByte> parameterToFlag,
      Map<String, ? extends ArrayShort> parameterToCommentId,
      Map<String, Map<KeyAndType, Array>> parameterToPropertyMaps) {
  }
}
