/*
 * Reads scalar time series from a NetCDF file and feeds them into a TimeSeriesContentHandler, one
 * series header and one time step at a time. parse walks the file's variables, pairs each with a
 * time variable, works out which dimensions hold stations, ensemble members and time, and skips
 * variables that have more dimensions than that. readVariable then picks a read strategy:
 * per-station slices for sparse files, one whole read, or time chunks for large variables. Every
 * strategy ends in setValues or set3dValues, which apply the missing value, scale and offset and
 * attach flags, comments, ranges and properties taken from ancillary variables. The converted time
 * table is cached on the instance between variables, and the station match of the variable being
 * imported is kept in the current field.
 */
package nl.ixvodex.netcdf;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import nl.ixvodex.util.Box;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CompoundKey;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.StandardName;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.Variable;
import ucar.nc2.constants.AxisType;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.units.DateUnit;

/**
 * Each parse call overwrites the instance fields below, so the station match and the time cache
 * describe only the variable and file being imported at that moment.
 */
public final class NetcdfScalarTimeSeriesParser
        extends NetcdfTimeSeriesAbstractParser {

    private final static Logger log = LogManager.getLogger();
    /**
     * Sentinel station id for a variable that has no usable station dimension. getHeader leaves
     * the location unset for it, and isLocationAndParameterWanted then matches on the parameter
     * alone.
     */
    private static final String STATION_NONE = "STATION_NONE";
    /**
     * Location id for series whose station could not be tied to a dimension. findStationVariable
     * sets it when no id variable fits, and getHeader uses it for STATION_NONE when a station
     * dimension name is known.
     */
    private static final String STATION_DEFAULT = "DEFAULT";
    /**
     * Base time in milliseconds that makeDate uses for NaN time values and for time units without
     * an origin. parse replaces the construction-time clock value with one derived from timeZero
     * before any time is converted.
     */
    private long currentReferenceTime = System.currentTimeMillis();
    /**
     * Cached converted times: one row per station, or a single row for a one-dimensional time
     * variable. It is valid only for currentTimeVariable, and readVariableValuesInChunks reads it
     * directly.
     */
    private long[][] convertedTimes = null;
    /**
     * Key of the convertedTimes cache, compared with Objects.equals in readTimes.
     */
    private Variable currentTimeVariable = null;
    /**
     * Station match of the variable being imported. parse rebuilds it for each variable, and
     * readVariable and its helpers read it.
     */
    private Current current = null;


    /**
     * Station match for one variable: the index of its station dimension within that variable (-1
     * when it has none), the name of that dimension, and the ids of the stations along it.
     */
    private static final class Current {
        int stationDimIndex = -1;
        String stationDimensionName = null;
        String[] stationIds = null;
    }

    /**
     * For each variable that has a time axis, resolves the station and ensemble layout, checks the
     * dimension count and hands everything to readVariable. A variable that fails a check is
     * skipped with a log message and the loop goes on with the next one. Station ids, comments and
     * string property values are read once per file and shared by all variables.
     */
    @Override
    void parse(TimeSeriesContentHandler contentHandler) throws Exception {

        // Clearing the time cache is required because readTimes only compares time variables with
        // equals; without this, a time variable from an earlier file could satisfy that check and
        // return stale times.
        currentTimeVariable = null;
        convertedTimes = null;
        // timeZero goes through DateUtils.floorTime with the negated offset of the handler's
        // default time zone at that instant and a step of 3600000 ms (one hour). makeDate uses the
        // result for NaN times and for units that carry no origin.
        this.currentReferenceTime = DateUtils.floorTime(timeZero, -contentHandler.getDefaultTimeZone().getOffset(timeZero), 3600000L);
        // The dataset wrapper is used for coordinate axis lookups and for the enhance mode check;
        // the loop itself still iterates the variables of netcdfFile.
        NetcdfDataset netcdfDataset = new NetcdfDataset(netcdfFile);
        Variable timeSeriesIdVariable = NetcdfUtils.getTimeSeriesIdVariable(netcdfDataset);
        // File-level station ids are read from the time series id variable; they are the starting
        // point for every variable's station match.
        String[] stationIds = NetcdfUtils.readStationIds(netcdfDataset, timeSeriesIdVariable);
        // The station dimension name is the first dimension of the id variable, or null when there
        // is no id variable or it has no dimensions; null sends parse down the search for a
        // dimension named stations.
        String stationIdDimensionName = findStationDimensionName(timeSeriesIdVariable);
        // All time series id variables, needed by findStationVariable when a variable does not use
        // the main station dimension.
        Variable[] timeSeriesIdVariables = NetcdfUtils.getTimeSeriesIdVariables(netcdfFile);
        // Both tables are empty arrays when the file lacks the comments or string_property_values
        // variable, so every index lookup in setComment and addStringProperty falls outside them
        // and sets nothing.
        char[][] comments = readComments();
        char[][] stringPropertyValues = readStringPropertyValues();
        // These two flags only feed logImportStatus after the loop, which reports files with no
        // time variable or no importable variable.
        boolean foundTimeVariable = false;
        boolean foundWantedVariable = false;

        for (Variable variable : netcdfFile.getVariables()) {

            // Ancillary variables such as flags, comment ids, ranges and properties are read
            // together with their main variable, never as series of their own.
            if (NetcdfUtils.isAncillaryVariable(netcdfFile, variable)) {
                continue;
            }
            // The time variable is first looked up through the variable itself. If that fails, the
            // dimension at the variable's time dimension index is tried, provided it carries a
            // Time axis.
            Variable timeVariable = NetcdfUtils.getTimeVariableForVariable(variable, netcdfDataset);
            if (timeVariable == null) {
                timeVariable = NetcdfUtils.getDimensionVariable(
                        netcdfDataset, variable, AxisType.Time, NetcdfUtils.findTimeDimensionIndex(variable));
            }

            // Variables without time cannot form a series, and the time variable must not be
            // imported as a series of itself.
            if (timeVariable == null || variable.equals(timeVariable)) {
                continue;
            }
            foundTimeVariable = true;

            // The header factory, when present, may reject a variable for seamless integration.
            // The check returns true for a rejected variable, which is then skipped before any
            // data is read.
            if (checkIfVariableIsWantedForSeamlessIntegration(variable, timeVariable))
                continue;

            // getHeader treats Long.MIN_VALUE as "no forecast reference time" and then leaves the
            // forecast time of the header unset.
            long forecastReferenceTime = NetcdfUtils.getForecastReferenceTime(variable, this.netcdfFile);
            // Each row holds the times of one station with its trailing NaN padding cut off, so
            // rows can be shorter than the time dimension. A later variable with the same time
            // variable gets the cached table without reading it again.
            long[][] convertedTimes = readTimes(timeVariable);
            int[] shapes = variable.getShape();

            //check number of times
            int timeDimensionIndex = variable.findDimensionIndex(timeVariable.getFullName());
            // The time dimension is matched by the time variable's full name; a time variable that
            // is not one of this variable's dimensions gives -1, and the variable is skipped.
            if (timeDimensionIndex < 0) {
                log.warn("Variable %s has no time dimension and cannot be imported", variable.getFullName());
                continue;
            }
            int numTimeSteps = shapes[timeDimensionIndex];
            //some stations could start/stop earlier then others
            int maxNumberOfTimes = 0;
            // Example: rows of 48, 45 and 48 times against a time dimension of 48 pass the check.
            // A row of 49 means the time variable does not fit this variable, so it is skipped.
            for (long[] time : convertedTimes)
                maxNumberOfTimes = Math.max(maxNumberOfTimes, time.length);

            if (maxNumberOfTimes > numTimeSteps) {
                log.error("convertedTimeArray maxNumberOfTimes > numTimeSteps !? Variable: %s",
                        variable.getFullName());
                continue;
            }

            // set current match
            this.current = new Current();
            // A fresh Current for each variable restarts from the file-level station ids. A
            // fallback chosen for an earlier variable, such as STATION_NONE, DEFAULT or the ids of
            // another id variable, therefore never carries over to the next one.
            this.current.stationIds = stationIds != null ? Clasz.strings.copyOfArray(stationIds) : null;
            this.current.stationDimensionName = stationIdDimensionName;
            this.current.stationDimIndex = -1;
            if (this.current.stationDimensionName != null) {
                // Finds the file's station dimension in this variable. When it is absent,
                // findStationVariable tries the other id variables and otherwise falls back to
                // DEFAULT with no station dimension.
                this.current.stationDimIndex = NetcdfUtils.findDimensionIndex(variable, stationIdDimensionName);
                if (this.current.stationDimIndex == -1) {
                    findStationVariable(netcdfDataset, timeSeriesIdVariables, variable);
                }
            } else {
                // no instance variable, but stations
                this.current.stationDimIndex = NetcdfUtils.findDimensionIndex(variable, "stations");
                // Without a time series id variable, a dimension literally named stations is
                // accepted. Its ids come from the variable defined on that dimension, and the
                // dimension name is kept only when ids could be read from it.
                if (this.current.stationDimIndex != -1) {
                    Variable stationIdsVariable = NetcdfUtils.findVariableByDimensionName(netcdfDataset, "stations", false);
                    if (stationIdsVariable != null) {
                        this.current.stationIds = NetcdfUtils.readStationIds(netcdfDataset, stationIdsVariable);
                        this.current.stationDimensionName = this.current.stationIds != null ? "stations" : null;
                    }
                }
            }

            // Ensemble members are identified by strings unless the realization variable is INT.
            // In that case writeEnsembleDataSingleStation parses each id back into an integer
            // member index.
            boolean stringEnsambleDimensionType = true;
            String[] ensambleDimensionIds = null;
            int realizationDimIndex = -1;
            // The realization variable is found by a dimension name prefix. Its dimension index is
            // looked up first by the variable's full name and then by the prefix, and member ids
            // are read only when the variable really has that dimension.
            Variable realizationVariable = NetcdfUtils.findVariableByDimensionPrefix(netcdfDataset,
                    variable, "realization");
            if (realizationVariable != null) {
                if (realizationVariable.getDataType() == DataType.INT) {
                    stringEnsambleDimensionType = false;
                }
                realizationDimIndex = NetcdfUtils.findDimensionIndex(variable,
                        realizationVariable.getFullName());

                if (realizationDimIndex == -1) {
                    realizationDimIndex = NetcdfUtils.findDimensionByPrefix(variable, "realization");
                }
                if (realizationDimIndex != -1) {
                    ensambleDimensionIds = readEnsembleDimension(realizationVariable);
                }
            }

            // Time plus station are allowed, and one more dimension when a realization variable
            // exists. getDimensionCount counts those roles plus every other dimension longer than
            // 1. Example: (time 100, station 5, height 1) counts 2 and is imported; with height 3
            // it counts 3 and the variable is left to the profile or spectrum parser.
            int allowedDimensions = realizationVariable == null ? 2 : 3;
            int dimensionCount = getDimensionCount(variable, this.current.stationDimIndex, realizationDimIndex,
                    timeDimensionIndex);
            if (dimensionCount > allowedDimensions) {
                if (log.isDebugEnabled()) {
                    log.debug("%s can not be imported with scalar time series parser, too many dimensions, " +
                                    "use the vertical profile parser or spectrum parser %s",
                            variable.getFullName(), variable.getDimensionsString());
                }
                continue;
            }

            foundWantedVariable = true;
            if (log.isDebugEnabled())
                log.debug("Started import of %s", variable.getFullName());
            // The packing attributes are read as floats here and applied later in setValues and
            // set3dValues as value * scale + offset, after the missing value test.
            StandardName standardName = NetcdfUtils.getStandardName(variable);
            float missingValue = NetcdfUtils.getMissingValueFloat(variable);
            float scaleFactor = NetcdfUtils.getScaleFactor(variable);
            float offSet = NetcdfUtils.getOffSet(variable);

            // When the dataset already applies scale and offset, both are set to 1 and 0, so the
            // later value * scale + offset leaves the values unchanged.
            if (netcdfDataset.getEnhanceMode().contains(NetcdfDataset.Enhance.ApplyScaleOffset)) {
                // The reading of values must not be NetcdfDataSet.enhanced
                scaleFactor = 1;
                offSet = 0;
            }

            // The value resolution is set once per variable, before any of its series is written.
            contentHandler.setValueResolution(NetcdfUtils.getValueResolution(variable, netcdfFile));

            // && binds tighter than ||, so the sentinel replaces the ids in two cases: when there
            // are no ids, or when the variable has no station dimension, does not have exactly one
            // id and is not non-equidistant. Example: three ids and no station dimension give a
            // single STATION_NONE series; one id and no station dimension keeps that id.
            if (this.current.stationIds == null || this.current.stationIds.length == 0 ||
                    this.current.stationDimIndex == -1 && this.current.stationIds.length != 1
                            && !NetcdfUtils.isNonEquidistant(variable))
                this.current.stationIds = new String[]{STATION_NONE};

            // A null list means that a listed ancillary variable is missing from the file, and
            // then the whole variable is skipped. A variable without an ancillary_variables
            // attribute gets an empty list and is imported normally.
            List<Variable> ancillaryVariableList = getAncillaryVariablesList(variable);
            if (ancillaryVariableList == null)
                continue;

            readVariable(contentHandler, netcdfDataset, comments, stringPropertyValues,
                    variable, timeVariable, forecastReferenceTime,
                    convertedTimes, shapes, timeDimensionIndex, numTimeSteps,
                    realizationDimIndex,
                    ensambleDimensionIds, stringEnsambleDimensionType,
                    standardName, missingValue, scaleFactor, offSet, ancillaryVariableList);

            if (log.isDebugEnabled())
                log.debug("Import %s finished", variable.getFullName());
        }

        NetcdfUtils.logImportStatus(foundTimeVariable, foundWantedVariable, netcdfFile);
    }

    /**
     * Chooses how to read the values of one variable and collects problem texts from the header
     * factory in a set, so duplicates are reported once. The problems are logged together, joined
     * with '&', after all series of the variable have been written.
     */
    private void readVariable(TimeSeriesContentHandler contentHandler,
                              NetcdfDataset netcdfDataset, char[][] comments,
                              char[][] stringPropertyValues,
                              Variable variable,
                              Variable timeVariable,
                              long forecastReferenceTime,
                              long[][] convertedTimes,
                              int[] shapes,
                              int timeDimensionIndex,
                              int numTimeSteps,
                              int realizationDimIndex,
                              String[] ensambleDimensionIds,
                              boolean stringEnsambleDimensionType,
                              StandardName standardName,
                              float missingValue,
                              float scaleFactor,
                              float offSet,
                              List<Variable> ancillaryVariableList) throws Exception {

        HashSet<String> problems = new HashSet<>();

        // Sparse files give each station its own series length. Each station, and each
        // realization, is therefore read separately, using a section string that covers only that
        // station's converted times.
        if (NetcdfUtils.isSparse(netcdfFile)) {
            ImmutableList<Dimension> dims = variable.getDimensions();
            if (dims.size() == 3) { // dim: station, realisation, time
                int numRealization = dims.get(1).getLength();
                for (int i = 0; i < convertedTimes.length; i++) {
                    for (int j = 0; j < numRealization; j++) {
                        long[] convertedTimeArray = convertedTimes[i];
                        // Section example: station 2, realization 1 and 48 times give "2,1,0:47".
                        // The three dimensions are taken as station, realization and time, in that
                        // order.
                        String origin = i + "," + j + "," + "0:" + (convertedTimeArray.length - 1);
                        Array array = variable.read(origin);
                        readEnsambeVariableValues(contentHandler, convertedTimeArray, comments,
                                stringPropertyValues, variable, array,
                                timeVariable, forecastReferenceTime,
                                timeDimensionIndex, convertedTimeArray.length,
                                current.stationIds, i, current.stationDimensionName, current.stationDimIndex, j,
                                standardName, missingValue, scaleFactor, offSet, problems, ancillaryVariableList);
                    }
                }
            } else if (dims.size() == 2) {
                // Two-dimensional sparse layout of station then time; for example, station 4 with
                // 10 times reads "4,0:9". Sparse variables with any other number of dimensions
                // write nothing.
                for (int i = 0; i < convertedTimes.length; i++) {
                    long[] convertedTimeArray = convertedTimes[i];
                    String origin = i + "," + "0:" + (convertedTimeArray.length - 1);
                    Array array = variable.read(origin);
                    readVariableValues(contentHandler, convertedTimeArray, comments,
                            stringPropertyValues, variable, array,
                            timeVariable, forecastReferenceTime,
                            timeDimensionIndex, convertedTimeArray.length,
                            current.stationIds, i, current.stationDimensionName, current.stationDimIndex, realizationDimIndex, ensambleDimensionIds,
                            stringEnsambleDimensionType, standardName,
                            missingValue, scaleFactor, offSet,
                            problems, ancillaryVariableList);
                }
            }
        } else {
            // The size estimate is the element count times 4 bytes. Example: 30 million elements
            // give 120,000,000 bytes, which is over the 100,000,000 byte limit, so the variable is
            // read in time chunks.
            long sizeInBytes = variable.getSize() * 4; // assume float for this as array data type so stations,
            // timesteps and float
            long limitInBytes = 100000000L; // 100MB
            // All origins start at 0, so the non-time dimensions are read in full; only the
            // chunked reader moves the origin of the time dimension.
            int[] origins = new int[shapes.length];
            if (sizeInBytes < limitInBytes)
                readVariableValues(contentHandler, convertedTimes, comments,
                        stringPropertyValues, variable,
                        timeVariable, forecastReferenceTime,
                        shapes, timeDimensionIndex, numTimeSteps,
                        current.stationIds, current.stationDimensionName, current.stationDimIndex,
                        realizationDimIndex, ensambleDimensionIds, stringEnsambleDimensionType,
                        standardName, missingValue, scaleFactor, offSet, problems, ancillaryVariableList, origins, 0);
            else
                readVariableValuesInChunks(contentHandler, comments,
                        stringPropertyValues, variable,
                        timeVariable, forecastReferenceTime, timeDimensionIndex, numTimeSteps,
                        current.stationIds, current.stationDimensionName, current.stationDimIndex, realizationDimIndex,
                        ensambleDimensionIds, stringEnsambleDimensionType,
                        standardName, missingValue, scaleFactor, offSet, problems, ancillaryVariableList,
                        limitInBytes, sizeInBytes, origins);

        }

        if (!problems.isEmpty())
            log.warn("Import.Warn: Problems during import of " + variable.getFullName() + " in file "
                    + netcdfDataset.getLocation() + " because " + TextUtils.join(problems, '&'));
    }

    /**
     * Looks for a time series id variable whose first dimension is also a dimension of the
     * variable. On the first match it stores that dimension's index, its name and the ids read
     * from that id variable in current. Without a match the variable gets the single id DEFAULT
     * and no station dimension.
     */
    private boolean findStationVariable(NetcdfDataset netcdfDataSet, Variable[] timeSeriesIdVariables,
                                        Variable variable) throws Exception {

        for (Variable timeSeriesIdVariable : timeSeriesIdVariables) {
            String dimensionName = timeSeriesIdVariable.getDimension(0).getFullName();
            int dimIndex = NetcdfUtils.findDimensionIndex(variable, dimensionName);
            if (dimIndex == -1) {
                continue;
            } else {
                this.current.stationDimIndex = dimIndex;
                this.current.stationIds = NetcdfUtils.readStationIds(netcdfDataSet, timeSeriesIdVariable);
                this.current.stationDimensionName = dimensionName;
                return true;
            }
        }

        this.current.stationIds = new String[]{STATION_DEFAULT};
        this.current.stationDimensionName = null;
        this.current.stationDimIndex = -1;
        return false;
    }

    /**
     * Returns true when the variable should be skipped. Only a header factory that reports the
     * variable as not wanted causes a skip; without a factory every variable passes this check.
     */
    private boolean checkIfVariableIsWantedForSeamlessIntegration(Variable variable, Variable timeVariable) {
        if (timeSeriesHeaderFactory == null)
            return false;

        return !timeSeriesHeaderFactory.isVariableWanted(variable, timeVariable);
    }

    /**
     * Splits the time dimension into chunks of about limitInBytes each and calls the whole-array
     * reader once per chunk. It moves the time origin for each chunk and passes it on as
     * startTimeIndex, so times and ancillary values stay aligned with the chunk.
     */
    private void readVariableValuesInChunks(TimeSeriesContentHandler contentHandler,
                                            char[][] comments,
                                            char[][] stringPropertyValues,
                                            Variable variable,
                                            Variable timeVariable,
                                            long forecastReferenceTime,
                                            int timeDimensionIndex,
                                            int numTimeSteps,
                                            String[] stationIds,
                                            String stationIdDimensionName,
                                            int stationIdDimIndex,
                                            int ensambleDimIndex,
                                            String[] ensambleDimension,
                                            boolean ensambleIsString,
                                            StandardName standardName,
                                            float missingValue,
                                            float scaleFactor,
                                            float offSet,
                                            HashSet<String> problems,
                                            List<Variable> ancillaryVariableList,
                                            long limitInBytes,
                                            long sizeInBytes, int[] origins) throws Exception {
        contentHandler.setProperties(getTimeSeriesProperties());
        // The chunk length is the number of time steps divided by the whole number of limits in
        // the size. Example: 1000 steps and 250 MB against 100 MB give a ratio of 2, chunks of 500
        // and 2 passes; a ratio of 3 gives chunks of 333 and ceil(1000/333) = 4 passes.
        int dimTime = (int) (numTimeSteps / (sizeInBytes / limitInBytes));
        int numRepeat = (int) Math.ceil((double) numTimeSteps / (double) dimTime);

        // shapes comes from the variable with only the time extent replaced, so every chunk reads
        // all stations and ensemble members in full.
        int[] shapes = variable.getShape();
        shapes[timeDimensionIndex] = dimTime;


        // Every chunk except the last has the full chunk length and starts at i * dimTime.
        for (int i = 0; i < numRepeat - 1; i++) {
            int iStart = i * dimTime;
            origins[timeDimensionIndex] = iStart;
            // The convertedTimes field is passed here because readTimes has just stored this
            // variable's times in it.
            readVariableValues(contentHandler, convertedTimes, comments,
                    stringPropertyValues, variable,
                    timeVariable, forecastReferenceTime,
                    shapes, timeDimensionIndex, dimTime,
                    stationIds, stationIdDimensionName,
                    stationIdDimIndex, ensambleDimIndex,
                    ensambleDimension, ensambleIsString,
                    standardName, missingValue, scaleFactor,
                    offSet, problems, ancillaryVariableList, origins, iStart);
        }

        // The last chunk takes whatever is left. With a ratio of 3, the chunks start at 0, 333 and
        // 666, and the last one has 1000 - 999 = 1 step starting at 999; with a ratio of 2 it has
        // 500 steps starting at 500.
        int lastDimTime = numTimeSteps - (numRepeat - 1) * dimTime;
        shapes[timeDimensionIndex] = lastDimTime;
        int iStart = numTimeSteps - lastDimTime;
        origins[timeDimensionIndex] = iStart;
        readVariableValues(contentHandler, convertedTimes, comments,
                stringPropertyValues, variable,
                timeVariable, forecastReferenceTime,
                shapes, timeDimensionIndex, lastDimTime,
                stationIds, stationIdDimensionName,
                stationIdDimIndex, ensambleDimIndex,
                ensambleDimension,
                ensambleIsString, standardName, missingValue,
                scaleFactor, offSet, problems,
                ancillaryVariableList, origins, iStart);
    }

    /**
     * Reads the block given by origins and shapes and writes it as series for all stations, or as
     * the single series of a non-equidistant variable. Times come from the first converted row,
     * offset by startTimeIndex, and numTimeSteps is the time length of the block that each value
     * row must match.
     */
    private void readVariableValues(TimeSeriesContentHandler contentHandler,
                                    long[][] convertedTimes,
                                    char[][] comments,
                                    char[][] stringPropertyValues,
                                    Variable variable,
                                    Variable timeVariable,
                                    long forecastReferenceTime,
                                    int[] shapes,
                                    int timeDimensionIndex,
                                    int numTimeSteps,
                                    String[] stationIds,
                                    String stationIdDimensionName,
                                    int stationIdDimIndex,
                                    int ensambleDimIndex,
                                    String[] ensambleDimension,
                                    boolean ensambleIsString,
                                    StandardName standardName,
                                    float missingValue,
                                    float scaleFactor,
                                    float offSet,
                                    HashSet<String> problems,
                                    List<Variable> ancillaryVariableList,
                                    int[] origins, int startTimeIndex) throws Exception {
        // Properties are reset at the start of each block, before any series of it is written.
        contentHandler.setProperties(getTimeSeriesProperties());

        // A non-equidistant variable forms one series whose location and parameter come from
        // NetcdfUtils. A null box means no location or parameter could be found, and nothing is
        // written.
        if (NetcdfUtils.isNonEquidistant(variable)) {
            Box<String, String> box = NetcdfUtils.getLocationAndParameter(variable, stationIds);
            if (box == null)
                return;
            String stationId = box.getObject0();
            String parameterId = box.getObject1();
            // A null from the factory ends the call before any data is read.
            if (timeSeriesHeaderFactory != null && timeSeriesHeaderFactory.setNewTimeSeriesHeaderInContentHandler(
                    contentHandler, netcdfFile.getGlobalAttributes(), variable, timeVariable, 0, ensambleDimIndex,
                    forecastReferenceTime, parameterId, stationId, problems) == null)
                return;

            Array array = variable.read(origins, shapes);

            if (!isLocationAndParameterWanted(stationId, parameterId))
                return;

            // The header is null when a factory is present; the write methods then install the
            // factory's header instead.
            DefaultTimeSeriesHeader header = getHeader(variable, forecastReferenceTime, parameterId,
                    standardName, stationId, stationIdDimensionName);

            // Without an ensemble dimension the block is flattened to one float row. With one, it
            // is split into one row per member along the ensemble dimension.
            if (ensambleDimIndex == -1) {
                Map<Variable, AncillaryVariable> ancillaryValuesMap = getAncillaryValuesMap(
                        timeDimensionIndex, stationIdDimIndex, -1, ancillaryVariableList);
                float[] values = (float[]) array.get1DJavaArray(DataType.FLOAT);
                writeDataSingleStation(contentHandler, comments, stringPropertyValues, variable, timeVariable,
                        forecastReferenceTime, convertedTimes[0],
                        numTimeSteps, parameterId, missingValue, scaleFactor,
                        offSet, 0, stationId, problems, values, ancillaryValuesMap, header, startTimeIndex);
            } else {
                Map<Variable, AncillaryVariable> ancillaryValuesMap = getAncillaryValuesMap(
                        timeDimensionIndex, stationIdDimIndex, ensambleDimIndex, ancillaryVariableList);
                float[][] values = NetcdfUtils.getFloatValues2D(array, timeDimensionIndex, ensambleDimIndex);
                writeEnsembleDataSingleStation(contentHandler, comments, stringPropertyValues, variable, timeVariable,
                        forecastReferenceTime,
                        convertedTimes[0], numTimeSteps, ensambleDimension,
                        ensambleIsString, parameterId, missingValue,
                        scaleFactor, offSet, 0, stationId, problems, header,
                        values, ancillaryValuesMap, stationIdDimIndex, startTimeIndex);
            }
        } else {
            Array array = variable.read(origins, shapes);
            if (ensambleDimIndex == -1) {
                // values[i1] is used as the row of station i1, one row per station id, and all
                // stations share the first converted time row.
                float[][] values = NetcdfUtils.getFloatValues2D(array, timeDimensionIndex, stationIdDimIndex);
                Map<Variable, AncillaryVariable> ancillaryValuesMap = getAncillaryValuesMap(
                        timeDimensionIndex, stationIdDimIndex, -1, ancillaryVariableList);
                for (int i1 = 0; i1 < stationIds.length; i1++) {
                    // The parameter id is resolved from the variable using the configured
                    // identification method. Stations that are not wanted are skipped before a
                    // header is built.
                    String parameterId = NetcdfUtils.getExternalParameterId(variable, variableIdentificationMethod);
                    String stationId = stationIds[i1];
                    if (!isLocationAndParameterWanted(stationId, parameterId))
                        continue;

                    float[] value = values[i1];
                    DefaultTimeSeriesHeader header = getHeader(variable, forecastReferenceTime, parameterId,
                            standardName, stationId, stationIdDimensionName);

                    writeDataSingleStation(contentHandler, comments,
                            stringPropertyValues, variable, timeVariable, forecastReferenceTime,
                            convertedTimes[0], numTimeSteps, parameterId, missingValue,
                            scaleFactor, offSet, i1, stationId, problems, value, ancillaryValuesMap, header,
                            startTimeIndex);
                }
            } else {
                // The three-dimensional split gives each station a block of [member][time]. It is
                // passed on with the station index, so ancillary values are read at that station.
                float[][][] values = NetcdfUtils.getFloatValues3D(array, stationIdDimIndex, ensambleDimIndex);
                Map<Variable, AncillaryVariable> ancillaryValuesMap = getAncillaryValuesMap(
                        timeDimensionIndex, stationIdDimIndex, ensambleDimIndex, ancillaryVariableList);
                for (int i1 = 0; i1 < stationIds.length; i1++) {
                    String parameterId = NetcdfUtils.getExternalParameterId(variable, variableIdentificationMethod);
                    String stationId = stationIds[i1];
                    if (!isLocationAndParameterWanted(stationId, parameterId))
                        continue;

                    float[][] value = values[i1];
                    DefaultTimeSeriesHeader header = getHeader(variable, forecastReferenceTime, parameterId,
                            standardName, stationId, stationIdDimensionName);

                    writeEnsembleDataSingleStation(contentHandler, comments, stringPropertyValues, variable, timeVariable,
                            forecastReferenceTime, convertedTimes[0],
                            numTimeSteps, ensambleDimension, ensambleIsString, parameterId, missingValue,
                            scaleFactor, offSet, i1, stationId, problems, header, value,
                            ancillaryValuesMap, stationIdDimIndex, startTimeIndex);
                }
            }
        }
    }

    /**
     * Writes one station slice that was already read from a sparse file. The parameter id is the
     * variable's full name, the station's own time row is used, and the time offset is 0 because
     * the slice starts at the station's first time.
     */
    private void readVariableValues(TimeSeriesContentHandler contentHandler,
                                    long[] convertedTimeArray,
                                    char[][] comments,
                                    char[][] stringPropertyValues,
                                    Variable variable,
                                    Array array,
                                    Variable timeVariable,
                                    long forecastReferenceTime,
                                    int timeDimensionIndex,
                                    int numTimeSteps,
                                    String[] stationIds,
                                    int stationIndex,
                                    String stationIdDimensionName,
                                    int stationIdDimIndex,
                                    int ensambleDimIndex,
                                    String[] ensambleDimension,
                                    boolean ensambleIsString,
                                    StandardName standardName,
                                    float missingValue,
                                    float scaleFactor,
                                    float valueOffSet,
                                    HashSet<String> problems,
                                    List<Variable> ancillaryVariableList) throws Exception {
        contentHandler.setProperties(getTimeSeriesProperties());
        String stationId = stationIds[stationIndex];
        String parameterId = variable.getFullName();
        // With a factory, a null result means this station's series is not wanted and nothing is
        // written.
        if (timeSeriesHeaderFactory != null) {
            if (timeSeriesHeaderFactory.setNewTimeSeriesHeaderInContentHandler(contentHandler,
                    netcdfFile.getGlobalAttributes(), variable, timeVariable, stationIndex, ensambleDimIndex,
                    forecastReferenceTime, parameterId, stationId, problems) == null)
                return;
        }

        if (!isLocationAndParameterWanted(stationId, parameterId))
            return;

        DefaultTimeSeriesHeader header = getHeader(variable, forecastReferenceTime, parameterId,
                standardName, stationId, stationIdDimensionName);

        if (ensambleDimIndex == -1) {
            Map<Variable, AncillaryVariable> ancillaryValuesMap = getAncillaryValuesMap(
                    timeDimensionIndex, stationIdDimIndex, -1, ancillaryVariableList);
            float[] values = (float[]) array.get1DJavaArray(DataType.FLOAT);
            writeDataSingleStation(contentHandler, comments, stringPropertyValues, variable,
                    timeVariable, forecastReferenceTime, convertedTimeArray, numTimeSteps, parameterId, missingValue,
                    scaleFactor, valueOffSet, stationIndex, stationId, problems, values, ancillaryValuesMap, header, 0);
        } else {
            Map<Variable, AncillaryVariable> ancillaryValuesMap = getAncillaryValuesMap(
                    timeDimensionIndex, stationIdDimIndex, ensambleDimIndex, ancillaryVariableList);
            // Sparse two-dimensional slices are split by member along ensambleDimIndex like whole
            // reads, and index 0 is passed as the station position for the writer.
            float[][] values = NetcdfUtils.getFloatValues2D(array, timeDimensionIndex, ensambleDimIndex);
            writeEnsembleDataSingleStation(contentHandler, comments, stringPropertyValues, variable, timeVariable,
                    forecastReferenceTime,
                    convertedTimeArray, numTimeSteps, ensambleDimension, ensambleIsString, parameterId, missingValue,
                    scaleFactor, valueOffSet, 0, stationId, problems, header, values, ancillaryValuesMap,
                    stationIdDimIndex, 0);
        }
    }

    /**
     * Writes one station-and-realization slice of a sparse three-dimensional variable. The member
     * id is the realization index as text; for example, realization 3 becomes "3".
     */
    private void readEnsambeVariableValues(TimeSeriesContentHandler contentHandler,
                                           long[] convertedTimeArray,
                                           char[][] comments,
                                           char[][] stringPropertyValues,
                                           Variable variable,
                                           Array array,
                                           Variable timeVariable,
                                           long forecastReferenceTime,
                                           int timeDimensionIndex,
                                           int numTimeSteps,
                                           String[] stationIds,
                                           int stationIndex,
                                           String stationIdDimensionName,
                                           int stationIdDimIndex,
                                           int ensambleIndex,
                                           StandardName standardName,
                                           float missingValue,
                                           float scaleFactor,
                                           float valueOffSet,
                                           HashSet<String> problems,
                                           List<Variable> ancillaryVariableList) throws Exception {
        contentHandler.setProperties(getTimeSeriesProperties());
        String stationId = stationIds[stationIndex];
        String parameterId = variable.getFullName();
        if (timeSeriesHeaderFactory != null) {
            if (timeSeriesHeaderFactory.setNewTimeSeriesHeaderInContentHandler(contentHandler,
                    netcdfFile.getGlobalAttributes(), variable, timeVariable, 0, 0,
                    forecastReferenceTime, parameterId, stationId, problems) == null)
                return;
        }

        if (!isLocationAndParameterWanted(stationId, parameterId))
            return;

        DefaultTimeSeriesHeader header = getHeader(variable, forecastReferenceTime, parameterId,
                standardName, stationId, stationIdDimensionName);

        // The header is null when a factory is present, so the member id is set only on a plain
        // header.
        if (header != null)
            header.setEnsembleMemberId(String.valueOf(ensambleIndex));

        float[] values = (float[]) array.get1DJavaArray(DataType.FLOAT);
        // Ancillary lookups use dimension index 1 for the ensemble, which matches the station,
        // realization, time order of the sparse layout.
        Map<Variable, AncillaryVariable> ancillaryValuesMap = getAncillaryValuesMap(
                timeDimensionIndex, stationIdDimIndex, 1, ancillaryVariableList);
        writeEnsemble3dDataSingleStation(contentHandler, comments, stringPropertyValues,
                variable, timeVariable, forecastReferenceTime,
                convertedTimeArray, numTimeSteps, parameterId, missingValue,
                scaleFactor, valueOffSet, stationId, ensambleIndex, stationIndex,
                problems, values, ancillaryValuesMap, header);

    }

    /**
     * Counts the time, station and ensemble dimensions plus every other dimension longer than 1.
     * Length-1 dimensions such as a single height level do not count, and an index of -1 matches
     * no dimension.
     */
    private static int getDimensionCount(Variable variable, int stationIdDimIndex, int ensambleDimIndex, int timeDimensionIndex) {
        int dimensionCount = 0;
        List<Dimension> dims = variable.getDimensions();
        int nDim = dims.size();
        for (int i = 0; i < nDim; i++) {
            if (i == stationIdDimIndex || i == ensambleDimIndex || i == timeDimensionIndex) {
                ++dimensionCount;
                continue;
            }

            if (dims.get(i).getLength() == 1)
                continue;

            ++dimensionCount;
        }
        return dimensionCount;
    }

    /**
     * Reads the optional string_property_values table whose rows addStringProperty indexes;
     * returns an empty array when the variable is absent.
     */
    private char[][] readStringPropertyValues() throws Exception {
        Variable variable = netcdfFile.findVariable("string_property_values");
        char[][] stringValues = Clasz.charArrays.emptyArray();
        if (variable != null) {
            stringValues = NetcdfUtils.read1DStringValuesAs2DCharArray(variable);
        }
        return stringValues;
    }

    /**
     * Reads the optional comments table whose rows setComment indexes; returns an empty array when
     * the variable is absent.
     */
    private char[][] readComments() throws Exception {
        Variable variable = netcdfFile.findVariable("comments");
        char[][] commentsArray = Clasz.charArrays.emptyArray();
        if (variable != null) {
            commentsArray = NetcdfUtils.read1DStringValuesAs2DCharArray(variable);
        }
        return commentsArray;
    }

    /**
     * Builds a plain header only when there is no header factory; with a factory it returns null.
     * Example: STATION_NONE with station dimension name "station" gets location DEFAULT, while
     * STATION_NONE with a null name gets no location at all.
     */
    private DefaultTimeSeriesHeader getHeader(Variable variable,
                                              long forecastReferenceTime,
                                              String parameterId,
                                              StandardName standardName,
                                              String stationId,
                                              String stationIdDimensionName) {
        DefaultTimeSeriesHeader header = null;
        if (timeSeriesHeaderFactory == null) {
            header = new DefaultTimeSeriesHeader();
            if (!stationId.equals(STATION_NONE))
                header.setLocationId(stationId);
            else if (stationIdDimensionName != null)
                header.setLocationId(STATION_DEFAULT);

            header.setParameterId(parameterId);
            header.setUnit(variable.getUnitsString());
            header.setStandardName(standardName);

            // Long.MIN_VALUE means there is no forecast reference time, so the header's forecast
            // time is left unset.
            if (forecastReferenceTime != Long.MIN_VALUE)
                header.setForecastTime(forecastReferenceTime);
        }
        return header;
    }

    /**
     * Installs the series header, either through the factory or the plain header, and writes the
     * values when their count equals nrTimes. A mismatch is logged and the series is dropped.
     * Nothing is written when the factory returns null or the handler rejects the header for all
     * times.
     */
    private void writeDataSingleStation(TimeSeriesContentHandler contentHandler,
                                        char[][] comments,
                                        char[][] stringPropertyValues,
                                        Variable variable,
                                        Variable timeVariable,
                                        long forecastReferenceTime,
                                        long[] convertedTimes,
                                        int nrTimes,
                                        String parameterId,
                                        float missingValue,
                                        float scaleFactor,
                                        float offSet,
                                        int nrStation,
                                        String stationId,
                                        HashSet<String> problems,
                                        float[] values,
                                        Map<Variable, AncillaryVariable> ancillaryValuesMap,
                                        DefaultTimeSeriesHeader header, int timeOrigin) throws Exception {

        if (timeSeriesHeaderFactory != null) {
            if (timeSeriesHeaderFactory.setNewTimeSeriesHeaderInContentHandler(contentHandler,
                    netcdfFile.getGlobalAttributes(), variable, timeVariable, nrStation, -1,
                    forecastReferenceTime, parameterId, stationId, problems) == null)
                return;
        } else {
            contentHandler.setNewTimeSeriesHeader(header);
            // This rejection check is made only on the plain header path.
            if (contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected())
                return;
        }

        if (values.length == nrTimes)
            setValues(contentHandler, convertedTimes, values,
                    missingValue, scaleFactor, offSet, comments,
                    stringPropertyValues, ancillaryValuesMap, nrStation, -1, timeOrigin);
        else
            log.error("Variable " + variable.getFullName() + ", station " + stationId +
                    ":  number of times read " + values.length + ",  expected " + nrTimes);
    }

    /**
     * Works like writeDataSingleStation, but for a realization slice of a sparse file. The values
     * go through set3dValues without a time offset, and the factory receives the realization index
     * as the member.
     */
    private void writeEnsemble3dDataSingleStation(TimeSeriesContentHandler contentHandler,
                                                  char[][] comments, char[][] stringPropertyValues, Variable variable,
                                                  Variable timeVariable, long forecastReferenceTime,
                                                  long[] convertedTimes,
                                                  int nrTimes, String parameterId, float missingValue, float scaleFactor, float offSet,
                                                  String stationId,
                                                  int ensembleMemberIndex, int stationIndex,
                                                  HashSet<String> problems, float[] values,
                                                  Map<Variable, AncillaryVariable> ancillaryValuesMap, DefaultTimeSeriesHeader header) throws Exception {
        if (timeSeriesHeaderFactory != null) {
            if (timeSeriesHeaderFactory.setNewTimeSeriesHeaderInContentHandler(contentHandler,
                    netcdfFile.getGlobalAttributes(), variable, timeVariable, stationIndex, ensembleMemberIndex,
                    forecastReferenceTime, parameterId, stationId, problems) == null)
                return;
        } else {
            contentHandler.setNewTimeSeriesHeader(header);
            if (contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected())
                return;
        }

        if (values.length == nrTimes)
            set3dValues(contentHandler, convertedTimes, values,
                    missingValue, scaleFactor, offSet, comments,
                    stringPropertyValues, ancillaryValuesMap, ensembleMemberIndex, stationIndex);
        else
            log.error("Variable %s, station %s:  number of times read %s,  expected %s",
                    variable.getFullName(), stationId, values.length, nrTimes);
    }

    /**
     * Writes one series per ensemble member for a single station. Without a factory, the same
     * header object is changed for each member and set again, so the members differ only in their
     * member id or index. A null from the factory, or a row whose length differs from nrTimes,
     * skips only that member.
     */
    private void writeEnsembleDataSingleStation(TimeSeriesContentHandler contentHandler,
                                                char[][] comments, char[][] stringPropertyValues, Variable variable,
                                                Variable timeVariable, long forecastReferenceTime,
                                                long[] convertedTimes,
                                                int nrTimes, String[] ensambleDimension, boolean ensambleIsString, String parameterId, float missingValue,
                                                float scaleFactor, float valueOffSet, int index, String stationId,
                                                HashSet<String> problems, DefaultTimeSeriesHeader header, float[][] values,
                                                Map<Variable, AncillaryVariable> ancillaryValuesMap, int stationIdDimIndex, int startTimeIndex) throws Exception {
        for (int iEnsembleMember = 0; iEnsembleMember < ensambleDimension.length; iEnsembleMember++) {
            if (timeSeriesHeaderFactory != null) {
                if (timeSeriesHeaderFactory.setNewTimeSeriesHeaderInContentHandler(contentHandler,
                        netcdfFile.getGlobalAttributes(),
                        variable, timeVariable, index,
                        iEnsembleMember, forecastReferenceTime,
                        parameterId, stationId, problems) == null)
                    continue;
            } else {
                // Without a factory, getHeader always builds a header, so it is not null on this
                // path.
                assert header != null;
                if (ensambleIsString)
                    header.setEnsembleMemberId(ensambleDimension[iEnsembleMember]);
                else
                    header.setEnsembleMemberIndex(Integer.parseInt(ensambleDimension[iEnsembleMember]));
                contentHandler.setNewTimeSeriesHeader(header);
            }

            // Set value
            float[] valueArray = values[iEnsembleMember];

            if (valueArray.length != nrTimes) {
                log.error("Variable " + variable.getFullName() + ", station " + stationId + ", ensemble index " + iEnsembleMember +
                        ":  number of times read " + valueArray.length + ",  expected " + nrTimes);
                continue;
            }

            // The station position is passed to the ancillary lookups only when the variable has a
            // station dimension; otherwise -1 is passed.
            setValues(contentHandler, convertedTimes, valueArray,
                    missingValue, scaleFactor, valueOffSet, comments,
                    stringPropertyValues, ancillaryValuesMap, stationIdDimIndex == -1 ? -1 : index, iEnsembleMember, startTimeIndex);
        }
    }

    /**
     * Builds a typed reader for each ancillary variable. The role and value type are chosen from
     * the name suffix first, and from property_type only when no suffix matches. Example:
     * "h_status_flag" is read as BYTE flags, and "h_time_start" as DOUBLE time ranges. Variables
     * with neither a suffix nor property_type are logged and left out.
     */
    private static Map<Variable, AncillaryVariable> getAncillaryValuesMap(int timeDimensionIndex,
                                                                          int stationIdDimIndex,
                                                                          int ensambleDimIndex,
                                                                          List<Variable> ancillaryVariableList) throws Exception {
        // Put the ancillary variables in the map var to AncillaryVariable
        Map<Variable, AncillaryVariable> ancillaryValuesMap = new HashMap<>();
        for (Variable ancillaryVariable : ancillaryVariableList) {
            String ancillaryVariableName = ancillaryVariable.getFullName();
            Attribute propertyTypeAttribute = ancillaryVariable.attributes().findAttributeIgnoreCase(
                    "property_type");

            // Because the suffix test comes first, a _status_flag variable that also has a
            // property_type attribute is still treated as a flag.
            if (ancillaryVariableName.endsWith("_status_flag"))
                ancillaryValuesMap.put(ancillaryVariable, AncillaryVariable.create(ancillaryVariable,
                        AncillaryVariable.VariableType.FLAG, AncillaryVariable.ValueType.BYTE,
                        timeDimensionIndex, stationIdDimIndex, ensambleDimIndex));
            else if (ancillaryVariableName.endsWith("_comment_id"))
                ancillaryValuesMap.put(ancillaryVariable, AncillaryVariable.create(ancillaryVariable,
                        AncillaryVariable.VariableType.COMMENT_ID, AncillaryVariable.ValueType.INTEGER,
                        timeDimensionIndex, stationIdDimIndex, ensambleDimIndex));
            else if (ancillaryVariableName.endsWith("_value_min") || ancillaryVariableName.endsWith("_value_max"))
                ancillaryValuesMap.put(ancillaryVariable, AncillaryVariable.create(ancillaryVariable,
                        AncillaryVariable.VariableType.VALUE_RANGE, AncillaryVariable.ValueType.FLOAT,
                        timeDimensionIndex, stationIdDimIndex, ensambleDimIndex));
            else if (ancillaryVariableName.endsWith("_time_start") || ancillaryVariableName.endsWith("_time_end"))
                ancillaryValuesMap.put(ancillaryVariable, AncillaryVariable.create(ancillaryVariable,
                        AncillaryVariable.VariableType.TIME_RANGE, AncillaryVariable.ValueType.DOUBLE,
                        timeDimensionIndex, stationIdDimIndex, ensambleDimIndex));
            else if (propertyTypeAttribute != null) {
                putPropertyValues(timeDimensionIndex, stationIdDimIndex, ensambleDimIndex, ancillaryValuesMap,
                        ancillaryVariable, ancillaryVariableName, propertyTypeAttribute);
            } else {
                log.info("Skipping ancillary variable %s because type unspecified", ancillaryVariableName);
                continue;
            }
        }
        return ancillaryValuesMap;
    }

    /**
     * Maps a property_type value to the value type used to read the property. The value is
     * compared in lower case, so "Float" and "FLOAT" both count as float. Datetime values are read
     * as DOUBLE and truncated to a long in addProperty, and unknown types are logged and left out
     * of the map.
     */
    private static void putPropertyValues(int timeDimensionIndex, int stationIdDimIndex, int ensambleDimIndex,
                                          Map<Variable, AncillaryVariable> ancillaryValuesMap, Variable ancillaryVariable,
                                          String ancillaryVariableName, Attribute propertyTypeAttribute) throws Exception {
        String propertyTypeAttributeValue = propertyTypeAttribute.getStringValue().toLowerCase();

        switch (propertyTypeAttributeValue) {
            case "int":
                ancillaryValuesMap.put(ancillaryVariable,
                        AncillaryVariable.create(ancillaryVariable, AncillaryVariable.VariableType.PROPERTY,
                                AncillaryVariable.ValueType.INTEGER, timeDimensionIndex, stationIdDimIndex, ensambleDimIndex));
                break;
            case "float":
                ancillaryValuesMap.put(ancillaryVariable,
                        AncillaryVariable.create(ancillaryVariable, AncillaryVariable.VariableType.PROPERTY,
                                AncillaryVariable.ValueType.FLOAT, timeDimensionIndex, stationIdDimIndex, ensambleDimIndex));
                break;
            case "double":
                ancillaryValuesMap.put(ancillaryVariable,
                        AncillaryVariable.create(ancillaryVariable, AncillaryVariable.VariableType.PROPERTY,
                                AncillaryVariable.ValueType.DOUBLE, timeDimensionIndex, stationIdDimIndex, ensambleDimIndex));
                break;
            case "boolean":
                ancillaryValuesMap.put(ancillaryVariable,
                        AncillaryVariable.create(ancillaryVariable, AncillaryVariable.VariableType.PROPERTY,
                                AncillaryVariable.ValueType.BOOLEAN, timeDimensionIndex, stationIdDimIndex, ensambleDimIndex));
                break;
            case "string":
                ancillaryValuesMap.put(ancillaryVariable,
                        AncillaryVariable.create(ancillaryVariable, AncillaryVariable.VariableType.PROPERTY,
                                AncillaryVariable.ValueType.STRING, timeDimensionIndex, stationIdDimIndex, ensambleDimIndex));
                break;
            case "datetime":
                ancillaryValuesMap.put(ancillaryVariable,
                        AncillaryVariable.create(ancillaryVariable, AncillaryVariable.VariableType.PROPERTY,
                                AncillaryVariable.ValueType.DOUBLE, timeDimensionIndex, stationIdDimIndex, ensambleDimIndex));
                break;
            default:
                log.info("Skipping ancillary variable %s because type %s unknown", ancillaryVariableName, propertyTypeAttributeValue);
                break;
        }
    }

    /**
     * Resolves the space-separated names in the ancillary_variables attribute, looking up only
     * names that NetcdfUtils accepts as ancillary time series variables. A missing attribute gives
     * an empty list. A listed name that is absent from the file gives null, which makes parse skip
     * the whole variable.
     */
    private List<Variable> getAncillaryVariablesList(Variable variable) {
        Attribute ancillaryVariablesNameAttribute = variable.findAttribute("ancillary_variables");
        List<Variable> ancillaryVariablesList = new ArrayList<>();

        if (ancillaryVariablesNameAttribute == null)
            return ancillaryVariablesList;

        String[] ancillaryVariables = TextUtils.split(
                (String) ancillaryVariablesNameAttribute.getValue(0), ' ');

        for (String ancillaryVariableName : ancillaryVariables) {
            if (NetcdfUtils.isAncillaryTimeSeriesVariableName(ancillaryVariableName)) {

                Variable ancillaryVariable = netcdfFile.findVariable(ancillaryVariableName);

                if (ancillaryVariable == null) {
                    log.warn("Variable  '" + ancillaryVariableName + "' , specified with attribute ancillary_variables," +
                            " does not exist in the nc file !");
                    return null;
                }
                ancillaryVariablesList.add(ancillaryVariable);
            }
        }
        return ancillaryVariablesList;
    }

    /**
     * Writes one series step by step. Each step sets the time (with a range when both time_start
     * and time_end exist), skips steps the handler rejects, converts the value, attaches flag,
     * comment and properties, sets the value (with a range when both min and max exist) and
     * commits with applyCurrentFields. index is the station position, or -1 when there is no
     * station dimension.
     */
    private void setValues(TimeSeriesContentHandler contentHandler, long[] convertedTimeArray, float[] valueArray,
                           float missingValue, float scaleFactor,
                           float valueOffSet, char[][] comments, char[][] stringPropertyValues,
                           Map<Variable, AncillaryVariable> ancillaryValuesMap, int index, int iEnsembleMember,
                           int startTimeIndex) {

        AncillaryVariable statusFlagAncillaryVariable = null;
        AncillaryVariable commentIdAncillaryVariable = null;
        AncillaryVariable valueMinAncillaryVariable = null;
        AncillaryVariable valueMaxAncillaryVariable = null;
        AncillaryVariable timeStartAncillaryVariable = null;
        AncillaryVariable timeEndAncillaryVariable = null;

        // Roles are identified again by suffix. If several variables share a suffix, the last one
        // in the map's iteration order is used.
        for (Map.Entry<Variable, AncillaryVariable> entry : ancillaryValuesMap.entrySet()) {
            String ancillaryVariableName = entry.getKey().getFullName();

            if (ancillaryVariableName.endsWith("_status_flag"))
                statusFlagAncillaryVariable = entry.getValue();
            else if (ancillaryVariableName.endsWith("_comment_id"))
                commentIdAncillaryVariable = entry.getValue();
            else if (ancillaryVariableName.endsWith("_value_min"))
                valueMinAncillaryVariable = entry.getValue();
            else if (ancillaryVariableName.endsWith("_value_max"))
                valueMaxAncillaryVariable = entry.getValue();
            else if (ancillaryVariableName.endsWith("_time_start"))
                timeStartAncillaryVariable = entry.getValue();
            else if (ancillaryVariableName.endsWith("_time_end"))
                timeEndAncillaryVariable = entry.getValue();
        }

        for (int iTime = 0; iTime < valueArray.length; ++iTime) {
            // startTimeIndex turns chunk positions into whole-variable positions. Example: with a
            // chunk start of 500 and iTime 3, the time and ancillaries are read at 503, while the
            // value comes from valueArray[3].
            int realTimeIndex = iTime + startTimeIndex;
            if (timeStartAncillaryVariable != null && timeEndAncillaryVariable != null) {
                long timeStart = (long) timeStartAncillaryVariable.getDoubleValue(realTimeIndex, index, iEnsembleMember);
                long timeEnd = (long) timeEndAncillaryVariable.getDoubleValue(realTimeIndex, index, iEnsembleMember);
                contentHandler.setTimeAndRange(convertedTimeArray[realTimeIndex], timeStart, timeEnd);
            } else {
                // The time must be set before the rejection check below, because the handler
                // decides per time stamp.
                contentHandler.setTime(convertedTimeArray[realTimeIndex]);
            }

            // this is a reject check for a combination of one time stamp and one timeSeriesHeader
            if (contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected())
                continue;

            float origValue = valueArray[iTime];

            float rValue;
            // Only the exact missing value becomes NaN; any other value is unpacked. Example: a
            // stored 250 with scale 0.1 and offset 5 becomes 30.
            if (origValue == missingValue)
                rValue = Float.NaN;
            else
                rValue = (origValue * scaleFactor) + valueOffSet;

            if (statusFlagAncillaryVariable != null) {
                contentHandler.setFlag(statusFlagAncillaryVariable.getByteValue(realTimeIndex, index, iEnsembleMember));
            }

            // Comments and properties are set for every step that is not rejected, whether or not
            // the step has a flag.
            setComment(contentHandler, comments, realTimeIndex, index, commentIdAncillaryVariable, iEnsembleMember);
            setProperties(contentHandler, stringPropertyValues, ancillaryValuesMap, realTimeIndex, index, iEnsembleMember);

            // A value range needs both the _value_min and the _value_max variable; with only one
            // of them, the plain value is set.
            if (valueMaxAncillaryVariable != null && valueMinAncillaryVariable != null)
                contentHandler.setValueAndRange(rValue,
                        valueMinAncillaryVariable.getFloatValue(realTimeIndex, index, iEnsembleMember),
                        valueMaxAncillaryVariable.getFloatValue(realTimeIndex, index, iEnsembleMember));
            else
                contentHandler.setValue(rValue);

            // Commits the time, flag, comment, properties and value set above as one time step of
            // the current series.
            contentHandler.applyCurrentFields();
        }
    }

    /**
     * Variant of setValues for sparse realization slices. The array holds only the slice's times,
     * so iTime is used directly as the time position. The member and station positions are passed
     * to the ancillary lookups, and set3dValues receives them in that order.
     */
    private void set3dValues(TimeSeriesContentHandler contentHandler, long[] convertedTimeArray, float[] valueArray,
                             float missingValue, float scaleFactor,
                             float valueOffSet, char[][] comments, char[][] stringPropertyValues,
                             Map<Variable, AncillaryVariable> ancillaryValuesMap, int iEnsembleMember, int index) {

        AncillaryVariable statusFlagAncillaryVariable = null;
        AncillaryVariable commentIdAncillaryVariable = null;
        AncillaryVariable valueMinAncillaryVariable = null;
        AncillaryVariable valueMaxAncillaryVariable = null;
        AncillaryVariable timeStartAncillaryVariable = null;
        AncillaryVariable timeEndAncillaryVariable = null;

        for (Map.Entry<Variable, AncillaryVariable> entry : ancillaryValuesMap.entrySet()) {
            String ancillaryVariableName = entry.getKey().getFullName();

            if (ancillaryVariableName.endsWith("_status_flag"))
                statusFlagAncillaryVariable = entry.getValue();
            else if (ancillaryVariableName.endsWith("_comment_id"))
                commentIdAncillaryVariable = entry.getValue();
            else if (ancillaryVariableName.endsWith("_value_min"))
                valueMinAncillaryVariable = entry.getValue();
            else if (ancillaryVariableName.endsWith("_value_max"))
                valueMaxAncillaryVariable = entry.getValue();
            else if (ancillaryVariableName.endsWith("_time_start"))
                timeStartAncillaryVariable = entry.getValue();
            else if (ancillaryVariableName.endsWith("_time_end"))
                timeEndAncillaryVariable = entry.getValue();
        }

        for (int iTime = 0; iTime < valueArray.length; ++iTime) {
            if (timeStartAncillaryVariable != null && timeEndAncillaryVariable != null) {
                long timeStart = (long) timeStartAncillaryVariable.getDoubleValue(iTime, index, iEnsembleMember);
                long timeEnd = (long) timeEndAncillaryVariable.getDoubleValue(iTime, index, iEnsembleMember);
                contentHandler.setTimeAndRange(convertedTimeArray[iTime], timeStart, timeEnd);
            } else {
                contentHandler.setTime(convertedTimeArray[iTime]);
            }

            // this is a reject check for a combination of one time stamp and one timeSeriesHeader
            if (contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected())
                continue;

            float origValue = valueArray[iTime];

            float rValue;
            // The missing value is handled as in setValues: an exact match gives NaN, anything
            // else becomes value * scale + offset.
            if (origValue == missingValue)
                rValue = Float.NaN;
            else
                rValue = (origValue * scaleFactor) + valueOffSet;

            if (statusFlagAncillaryVariable != null) {
                contentHandler.setFlag(statusFlagAncillaryVariable.getByteValue(iTime, index, iEnsembleMember));
            }

            setComment(contentHandler, comments, iTime, index, commentIdAncillaryVariable, iEnsembleMember);
            setProperties(contentHandler, stringPropertyValues, ancillaryValuesMap, iTime, index, iEnsembleMember);

            if (valueMaxAncillaryVariable != null && valueMinAncillaryVariable != null)
                contentHandler.setValueAndRange(rValue,
                        valueMinAncillaryVariable.getFloatValue(iTime, index, iEnsembleMember),
                        valueMaxAncillaryVariable.getFloatValue(iTime, index, iEnsembleMember));
            else
                contentHandler.setValue(rValue);

            contentHandler.applyCurrentFields();
        }
    }

    /**
     * Only ancillary variables with a property_type attribute become properties. Properties are set
     * also when none was filled, as the handler keeps them until changed and would carry an earlier
     * time's properties over.
     */
    private void setProperties(TimeSeriesContentHandler contentHandler, char[][] stringPropertyValues,
                               Map<Variable, AncillaryVariable> ancillaryValuesMap,
                               int iTime, int stationIndex, int iEnsembleMember) {
        // A builder is requested from the base class at every time step and built after all
        // ancillary properties of that step have been added.
        Properties.Builder propertiesBuilder = getTimeSeriesPropertiesBuilder();

        for (Map.Entry<Variable, AncillaryVariable> ancillaryEntry : ancillaryValuesMap.entrySet()) {
            Variable ancillaryVariable = ancillaryEntry.getKey();
            Attribute propertyTypeAttribute = ancillaryVariable.attributes().findAttributeIgnoreCase(
                    "property_type");

            // Flag, comment and range variables have no property_type attribute, so they are
            // passed over here.
            if (propertyTypeAttribute == null)
                continue;

            addProperty(stringPropertyValues, iTime, ancillaryVariable, propertiesBuilder, propertyTypeAttribute,
                    ancillaryEntry.getValue(), stationIndex, iEnsembleMember);
        }

        contentHandler.setProperties(propertiesBuilder.build());
    }

    /**
     * Adds one typed property value for a time step and skips values that are not filled: -999 for
     * int, NaN for float, double and datetime, and -1 for boolean. A variable without a
     * property_key attribute adds nothing. A boolean is true only for the byte 1, so 0 or any
     * other filled byte gives false.
     */
    private static void addProperty(char[][] stringPropertyValues, int iTime, Variable ancillaryVariable,
                                    Properties.Builder propertiesBuilder,
                                    Attribute propertyTypeAttribute,
                                    AncillaryVariable ancillaryTypedVariable, int index, int iEnsembleMember) {
        Attribute propertyKeyAttribute = ancillaryVariable.attributes().findAttributeIgnoreCase(
                "property_key");

        String propertyTypeAttributeValue = propertyTypeAttribute.getStringValue();
        String propertyKeyAttributeValue = propertyKeyAttribute == null ? null : propertyKeyAttribute.getStringValue();

        if (propertyKeyAttributeValue == null)
            return;

        switch (propertyTypeAttributeValue.toLowerCase()) {
            case "int":
                int intValue = ancillaryTypedVariable.getIntValue(iTime, index, iEnsembleMember);
                if (intValue == -999) // skip non filled
                    return;
                propertiesBuilder.addInt(propertyKeyAttributeValue, intValue);
                break;
            case "float":
                float floatValue = ancillaryTypedVariable.getFloatValue(iTime, index, iEnsembleMember);
                if (Float.isNaN(floatValue)) // skip non filled
                    return;
                propertiesBuilder.addFloat(propertyKeyAttributeValue, floatValue);
                break;
            case "double":
                double doubleValue = ancillaryTypedVariable.getDoubleValue(iTime, index, iEnsembleMember);
                if (Double.isNaN(doubleValue)) // skip non filled
                    return;
                propertiesBuilder.addDouble(propertyKeyAttributeValue, doubleValue);
                break;
            case "boolean":
                byte boolValueFromByte = ancillaryTypedVariable.getByteValue(iTime, index, iEnsembleMember);
                if (boolValueFromByte == -1) // skip non filled
                    break;
                propertiesBuilder.addBoolean(propertyKeyAttributeValue, boolValueFromByte == 1);
                break;
            case "string":
                addStringProperty(stringPropertyValues, iTime, propertiesBuilder, ancillaryTypedVariable,
                        propertyKeyAttributeValue, index, iEnsembleMember);
                break;
            case "datetime":
                double dateTimeInDoubleValue = ancillaryTypedVariable.getDoubleValue(iTime, index, iEnsembleMember);
                if (Double.isNaN(dateTimeInDoubleValue)) // skip non filled
                    return;
                // The datetime double is truncated to a long before it is stored.
                propertiesBuilder.addDateTime(propertyKeyAttributeValue, (long) dateTimeInDoubleValue);
                break;
            default:
                log.info("Skipping ancillary variable %s because type %s unknown",
                        ancillaryVariable.getFullName(), propertyTypeAttributeValue.toLowerCase());
                break;
        }
    }

    /**
     * Looks up the comment id of this step and sets the text of that row of the comments table.
     * NUL characters that pad the fixed-width rows are dropped. Ids outside the table, such as -1
     * or 7 in a table of 5 rows, set no comment for the step.
     */
    private static void setComment(TimeSeriesContentHandler contentHandler, char[][] comments, int iTime, int index,
                                   AncillaryVariable ancillaryVariable, int iEnsembleMember) {
        if (comments == null || ancillaryVariable == null)
            return; // TODO or through exception?

        int commentIndex = ancillaryVariable.getIntValue(iTime, index, iEnsembleMember);
        if (commentIndex < 0 || commentIndex >= comments.length)
            return;

        char[] comment = comments[commentIndex];
        StringBuilder commentBuilder = new StringBuilder(10);
        // Example: the row "ok\0\0" gives the comment "ok"; only NUL is dropped, so spaces inside
        // the text are kept.
        for (char aChar : comment) {
            if (aChar != '\0')
                commentBuilder.append(aChar);
        }
        contentHandler.setComment(commentBuilder.toString());
    }

    /**
     * The ancillary value is an index into the string property table. Ids outside the table (-999
     * marks unfilled) leave the property unset.
     */
    private static void addStringProperty(char[][] stringPropertyValues, int iTime, Properties.Builder propertiesBuilder,
                                          AncillaryVariable ancillaryVariable,
                                          String propertyKeyAttributeValue, int index, int iEnsembleMember) {
        // A row read as "abc\0\0" gives the property value "abc", because every NUL character is
        // dropped.
        if (stringPropertyValues == null || ancillaryVariable == null)
            return; // TODO or through exception?

        int stringIndex = ancillaryVariable.getIntValue(iTime, index, iEnsembleMember);
        if (stringIndex < 0 || stringIndex >= stringPropertyValues.length) // skip non filled
            return;

        StringBuilder propertyValueAsStringBuilder = new StringBuilder(10);
        for (int iChar = 0; iChar < stringPropertyValues[stringIndex].length; iChar++) {
            if (stringPropertyValues[stringIndex][iChar] != '\0')
                propertyValueAsStringBuilder.append(stringPropertyValues[stringIndex][iChar]);
        }
        propertiesBuilder.addString(propertyKeyAttributeValue, propertyValueAsStringBuilder.toString());
    }

    /**
     * Converts the time variable into milliseconds per station and caches the result, so later
     * variables on the same time variable get the cached table. Time variables of 1, 2 or 3
     * dimensions are converted; any other rank gives an empty table.
     */
    private long[][] readTimes(Variable timeVariable) throws Exception {

        if (Objects.equals(this.currentTimeVariable, timeVariable))
            return this.convertedTimes;

        long[][] convertedTimes = Clasz.longArrays.emptyArray(); // if timevariable is null
        if (timeVariable != null) {

            Array timeArray = timeVariable.read();
            int[] timeDimShapes = timeArray.getShape();
            int shapeLen = timeDimShapes.length;

            if (shapeLen == 1)
                convertedTimes = getTimes1d(timeVariable, timeArray);
            else if (shapeLen == 2)
                convertedTimes = getTimes2d(timeVariable, timeArray, timeDimShapes);
            else if (shapeLen == 3)
                convertedTimes = getTimes3d(timeVariable, timeArray, timeDimShapes);
        }
        this.convertedTimes = convertedTimes;
        this.currentTimeVariable = timeVariable;

        return convertedTimes;
    }

    /**
     * A one-dimensional time variable gives a single row that is shared by all stations.
     */
    private long[][] getTimes1d(Variable timeVariable, Array timeArray) throws Exception {
        double[] timeValues = (double[]) timeArray.get1DJavaArray(DataType.DOUBLE);
        long[][] convertedTimes = new long[1][timeValues.length];
        DateUnit dateUnit = NetcdfUtils.readTimeUnit(timeVariable);
        for (int i1 = 0; i1 < timeValues.length; i1++) {
            Date referenceDate = makeDate(dateUnit, timeValues[i1]);
            convertedTimes[0][i1] = referenceDate.getTime();
        }
        return convertedTimes;
    }

    /**
     * A two-dimensional time variable is read as [station][time], and each row is cut after its
     * last non-NaN value. Example: with dimTime 5 and station 1 holding 10, 20, 30, NaN, NaN, the
     * search covers positions 5 to 9, returns 7, and the row keeps 3 times.
     */
    private long[][] getTimes2d(Variable timeVariable, Array timeArray, int[] timeDimShapes) throws Exception {
        long[][] convertedTimes = new long[timeDimShapes[0]][];
        DateUnit dateUnit = NetcdfUtils.readTimeUnit(timeVariable);
        double[] timeValues = (double[]) timeArray.get1DJavaArray(DataType.DOUBLE);
        int dimTime = timeDimShapes[1];
        for (int i1 = 0; i1 < timeDimShapes[0]; i1++) {
            double[] timeValuesInternal = Arrays.copyOfRange(
                    timeValues, i1 * dimTime,
                    getLastTimeIndex(timeValues, i1 * dimTime, i1 * dimTime + dimTime) + 1);
            convertedTimes[i1] = new long[timeValuesInternal.length];
            for (int i2 = 0; i2 < timeValuesInternal.length; i2++) {
                Date referenceDate = makeDate(dateUnit, timeValuesInternal[i2]);
                convertedTimes[i1][i2] = referenceDate.getTime();
            }
        }
        return convertedTimes;
    }

    /**
     * For a three-dimensional time variable, only the first slice of the middle dimension is used
     * for each station, starting at i1 * shape[1] * dimTime. Example: with shape (2, 3, 4),
     * station 1 starts at position 12 and its first 4 values are scanned.
     */
    private long[][] getTimes3d(Variable timeVariable, Array timeArray, int[] timeDimShapes) throws Exception {
        long[][] convertedTimes = new long[timeDimShapes[0]][];
        DateUnit dateUnit = NetcdfUtils.readTimeUnit(timeVariable);
        double[] timeValues = (double[]) timeArray.get1DJavaArray(DataType.DOUBLE);
        int dimTime = timeDimShapes[2];
        for (int i1 = 0; i1 < timeDimShapes[0]; i1++) {
            double[] timeValuesInternal = Arrays.copyOfRange(
                    timeValues, i1 * timeDimShapes[1] * dimTime,
                    getLastTimeIndex(timeValues, i1 * timeDimShapes[1] * dimTime, i1 * timeDimShapes[1] * dimTime +
                            dimTime) + 1);
            convertedTimes[i1] = new long[timeValuesInternal.length];
            for (int i2 = 0; i2 < timeValuesInternal.length; i2++) {
                Date referenceDate = makeDate(dateUnit, timeValuesInternal[i2]);
                convertedTimes[i1][i2] = referenceDate.getTime();
            }
        }
        return convertedTimes;
    }

    /**
     * Binary search for the last non-NaN position in [low, high), assuming the real values are
     * followed only by NaN padding. Example: low 0 and high 5 over 1, 2, 3, NaN, NaN move (0,5) to
     * (2,5) to (2,3), and 2 is returned. Position low itself is never tested, so an all-NaN row
     * returns low and keeps one time.
     */
    private static int getLastTimeIndex(double[] timeValuesInternal, int low, int high) {
        int i = low;
        int j = high;
        int k;
        while (j - i > 1) {
            k = i + (j - i) / 2;
            if (Double.isNaN(timeValuesInternal[k]))
                j = k;
            else
                i = k;
        }
        return i;
    }

    /**
     * Turns a raw time value into a Date. NaN padding becomes the reference time. Any other value
     * is converted to seconds by the unit and added to the unit's origin, or to the reference time
     * when the unit has no origin. Example: 90 in minutes since an origin gives the origin plus
     * 5,400,000 ms.
     */
    private Date makeDate(DateUnit dateUnit, double timeVal) {

        if (Double.isNaN(timeVal))
            return new Date(this.currentReferenceTime);

        double seconds;
        // The cast below truncates fractions of a millisecond.
        seconds = dateUnit.getTimeUnit().getValueInSeconds(timeVal);

        if (dateUnit.getDateOrigin() == null)
            return new Date(this.currentReferenceTime + (long) (seconds * 1000.0));

        return new Date(dateUnit.getDateOrigin().getTime() + (long) (seconds * 1000.0));
    }

    /**
     * With no wanted headers, every series is imported. Series without a real station are matched
     * on the parameter alone; all others need the exact (parameter, station) pair.
     */
    private boolean isLocationAndParameterWanted(String stationId, String parameterId) {
        if (wantedHeadersMap.isEmpty())
            return true;

        if (TextUtils.equals(stationId, STATION_NONE))
            return wantedParameters.contains(parameterId);

        return wantedHeadersMap.containsKey(new CompoundKey(parameterId, stationId));
    }

    /**
     * Reads the ensemble coordinate as member id strings. STRING, LONG and INT values become their
     * text. Every other listed type falls back to positions; for example, a FLOAT coordinate of
     * size 3 gives "0", "1", "2". A type not listed in the switch throws
     * IncompatibleClassChangeError.
     */
    private static String[] readEnsembleDimension(Variable primaryVariable) throws IOException {
        DataType dataType = primaryVariable.getDataType();
        Array array = primaryVariable.read();
        String[] stringValues;

        switch (dataType) {
            case STRING:
                stringValues = (String[]) array.get1DJavaArray(DataType.STRING);
                break;
            case LONG:
                stringValues = LongArrayUtils.toStringArray((long[]) array.get1DJavaArray(DataType.LONG));
                break;
            case INT:
                stringValues = IntArrayUtils.toStringArray((int[]) array.get1DJavaArray(DataType.INT));
                break;
            case DOUBLE:
            case FLOAT:
            case BYTE:
            case UBYTE:
            case OBJECT:
            case ENUM1:
            case ENUM2:
            case ENUM4:
            case SEQUENCE:
            case STRUCTURE:
            case OPAQUE:
            case BOOLEAN:
            case CHAR:
            case SHORT:
            case USHORT:
            case UINT:
            case ULONG:
                log.debug("Not supported dimension data type : %s. Ensembles index will be set while importing the series", dataType);
                stringValues = new String[(int) array.getSize()];
                for (int i1 = 0; i1 < stringValues.length; i1++) {
                    stringValues[i1] = String.valueOf(i1);
                }
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        return stringValues;
    }

    /**
     * Returns the name of the first dimension of the id variable, or null when there is no
     * variable or it has no dimensions; parse treats null as a reason to look for a dimension
     * named stations instead.
     */
    private static String findStationDimensionName(Variable timeSeriesIdVariable) {
        if (timeSeriesIdVariable == null) {
            return null;
        }
        List<Dimension> dims = timeSeriesIdVariable.getDimensions();
        if (dims.isEmpty()) {
            return null;
        }
        return timeSeriesIdVariable.getDimension(0).getName();
    }
}
