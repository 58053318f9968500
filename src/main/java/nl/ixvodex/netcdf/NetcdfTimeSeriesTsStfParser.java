/*
 * Imports NetCDF time series into a TimeSeriesContentHandler. parse opens the dataset and reads
 * the station ids. It then walks the file's non-coordinate variables that have a time dimension
 * found by standard name, builds absolute millisecond times for each, and finds its optional
 * station and ensemble dimensions. It pushes one header per station, and per ensemble member when
 * there is one, each followed by scaled values per time step. readTimes and makeDate convert
 * CF-style time axes, and getTimes adds lead times to a single forecast time. currentReferenceTime
 * is set at the start of parse, and makeDate relies on it, so it only holds a meaningful base
 * during parse.
 */
package nl.ixvodex.netcdf;

import java.io.IOException;
import java.util.Date;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.StandardName;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.units.DateUnit;

/**
 * Reads time series data and meta data
 * from netcdf files according to the NCTSSTF format
 */
public final class NetcdfTimeSeriesTsStfParser extends NetcdfTimeSeriesAbstractParser {

    private static final Logger log = LogManager.getLogger();

    /**
     * Placeholder station id used when no station ids could be read from the file;
     * time series for this station get no location id.
     */
    private static final String STATION_NONE = "STATION_NONE";


    /**
     * Standard names looked up among a variable's dimensions. When a "lead time" axis is found, a
     * "time" axis on the same variable is treated as the forecast time axis.
     */
    private static final String FORECAST_TIME_VARIABLE_STANDARD_NAME = "time";
    private static final String TIME_VARIABLE_STANDARD_NAME = "lead time";

    /**
     * Tried in order; the first name that matches a dimension of the variable becomes its ensemble
     * axis.
     */
    private static final String[] REALIZATION_STANDARD_NAMES = {"ens_member", "ensemble_member"};

    /**
     * Base used by makeDate for NaN time values and for time units without a date origin;
     * overwritten at the start of every parse.
     */
    private long currentReferenceTime = System.currentTimeMillis();

    @Override
    void parse(TimeSeriesContentHandler contentHandler) throws Exception {
        // Passes timeZero, the negated offset of the handler's default time zone at that instant,
        // and a one-hour step in milliseconds to DateUtils.floorTime.
        currentReferenceTime = DateUtils.floorTime(timeZero, -contentHandler.getDefaultTimeZone().getOffset(timeZero), 3600000L);
        NetcdfDataset nc = NetcdfDataset.builder(netcdfFile).build();
        Variable timeSeriesIdVariable = NetcdfUtils.getTimeSeriesIdVariable(nc);
        // May be null or empty; that case is replaced by STATION_NONE before the station loop.
        String[] stationIds = NetcdfUtils.readStationIds(nc, timeSeriesIdVariable);

        boolean timesVariablePresent = false;
        boolean importStarted = false;
        // Looked up once per file; null means no variable gets a station dimension index.
        String stationDimensionName = findStationDimensionName(nc);
        for (Variable var : netcdfFile.getVariables()) {
            if (var.isCoordinateVariable()){
                continue;
            }

            Variable timeVar = null;
            Variable forecastTimeDimension = null;
            // Example: a variable with "lead time" and "time" dimensions gets timeVar = lead time
            // and a forecast axis; a variable with only "time" gets timeVar = time and no forecast
            // axis.
            timeVar = NetcdfUtils.findDimensionByStandardName(nc, var, TIME_VARIABLE_STANDARD_NAME);
            if (timeVar == null) {
                timeVar = NetcdfUtils.findDimensionByStandardName(nc, var, FORECAST_TIME_VARIABLE_STANDARD_NAME);
                if (timeVar == null) {
                    continue;
                }
            } else {
                forecastTimeDimension = NetcdfUtils.findDimensionByStandardName(nc, var, FORECAST_TIME_VARIABLE_STANDARD_NAME);
            }
            timesVariablePresent = true;

            long forecastRefTime = Long.MIN_VALUE;
            long[] convertedTimeArray;
            if (forecastTimeDimension == null) {
                convertedTimeArray = readTimes(timeVar);
            } else {
                long[] forecastTimes = readTimes(forecastTimeDimension);
                // Two or more forecast times throw, which ends the whole parse rather than just
                // skipping this variable.
                if (forecastTimes.length != 1) {
                    throw new IOException(forecastTimeDimension.getFullName() + ": only 1 forecast time supported for the time being !");
                }
                forecastRefTime = forecastTimes[0];
                // Lead times become offsets from the single forecast time, which is also put on
                // every header of this variable.
                convertedTimeArray = getTimes(forecastRefTime, timeVar);
            }

            // Variable.findDimensionIndex returns -1 when the name is not one of the variable's
            // dimensions.
            int timeDimensionIdx = var.findDimensionIndex(timeVar.getFullName());
            if (timeDimensionIdx < 0) {
                log.warn("Variable " + var.getFullName() + " has no time dimension and cannot be imported");
                continue;
            }

            // Set before any header of this variable is sent, so the properties apply to all of
            // its series.
            if (!timeSeriesPropertyAttributes.isEmpty()) {
                contentHandler.setProperties(getTimeSeriesProperties());
            }

            int numTimeSteps = var.getShape()[timeDimensionIdx];
            // The converted axis and the variable's time dimension must have equal length, or the
            // variable is skipped.
            if (convertedTimeArray.length != numTimeSteps) {
                log.error("convertedTimeArray.length !=numTimeSteps  !? Variable:" + var.getFullName());
                continue;
            }

            int stationDimIdx = -1;
            if (stationDimensionName != null) {
                // stationDimIdx stays -1 when the variable lacks the station dimension.
                stationDimIdx = NetcdfUtils.findDimensionIndex(var, new String[]{stationDimensionName});
            }

            Variable ensembleDimensionVariable = null;
            for (int i = 0; i < REALIZATION_STANDARD_NAMES.length; i++) {
                ensembleDimensionVariable = NetcdfUtils.findDimensionByStandardName(nc, var, REALIZATION_STANDARD_NAMES[i]);
                if (ensembleDimensionVariable != null) {
                    break;
                }
            }

            int ensembleDimIdx = -1;
            String[] ensembleIds = null;
            // Only an INT ensemble axis is sent as a member index; LONG, STRING and other types
            // are sent as member id strings.
            boolean memberIsString = true;
            if (ensembleDimensionVariable != null) {
                if(ensembleDimensionVariable.getDataType() == DataType.INT) {
                    memberIsString = false;
                }
                ensembleDimIdx = NetcdfUtils.findDimensionIndex(var, new String[]{ensembleDimensionVariable.getFullName()});
                // If the ensemble variable is not a dimension of var, ensembleDimIdx stays -1 and
                // the non-ensemble branch is used.
                if (ensembleDimIdx != -1) {
                    ensembleIds = readEnsembleDimension(ensembleDimensionVariable);
                }
            }
            // Set once a variable passes all checks, even if every header is later rejected by the
            // handler.
            importStarted = true;

            if (log.isDebugEnabled()) {
                log.debug("Started import of " + var.getFullName());
            }
            String parameterId = NetcdfUtils.getExternalParameterId(var, variableIdentificationMethod);
            StandardName standardName = NetcdfUtils.getStandardName(var);
            float missingValueWW = NetcdfUtils.getMissingValueFloat(var);
            float factor = NetcdfUtils.getScaleFactor(var);
            float offSet = NetcdfUtils.getOffSet(var);

            contentHandler.setValueResolution(NetcdfUtils.getValueResolution(var, nc));

            // Reassigns the shared array, so later variables also see the STATION_NONE
            // placeholder.
            if (stationIds == null || stationIds.length == 0) {
                stationIds = new String[]{STATION_NONE};
            }
            for (int stationIdx = 0; stationIdx < stationIds.length; stationIdx++) {
                String stationId = stationIds[stationIdx];
                DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
                if (!stationId.equals(STATION_NONE)) {
                    header.setLocationId(stationId);
                }
                header.setParameterId(parameterId);
                header.setUnit(var.getUnitsString());
                header.setStandardName(standardName);
                if( forecastRefTime != Long.MIN_VALUE ){
                    header.setForecastTime(forecastRefTime);
                }
                if (ensembleDimIdx == -1) {
                    contentHandler.setNewTimeSeriesHeader(header);
                    // A header rejected for all times skips reading this station's data entirely.
                    if (contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) {
                        continue;
                    }

                    /* Forecast coordinate axis forecast has not been taken into account */
                    int forecastIdx = forecastRefTime == Long.MIN_VALUE ? -1 : 0;
                    // The same forecastIdx goes in both forecast slots: -1 without a forecast
                    // time, 0 with one. stationIdx selects the station and -1 the ensemble index.
                    float[] readData = NetcdfUtils.readValues(var, forecastIdx, stationDimIdx, ensembleDimIdx, forecastIdx, stationIdx,-1);
                    // A length mismatch only logs an error; the header has already been sent but
                    // gets no values.
                    if (readData.length != numTimeSteps) {
                        log.error("Variable " + var.getFullName() + ", station " + stationId + ":  number of times read "
                                + readData.length + ",  expected " + numTimeSteps);
                    } else {
                        setValues(contentHandler, convertedTimeArray, readData, missingValueWW, factor, offSet);
                    }
                } else {
                    // The same header object is changed and resent for each member, so only the
                    // member id or index differs between series.
                    for (int realizationsIdx = 0; realizationsIdx < ensembleIds.length; realizationsIdx++) {
                        if(memberIsString) {
                            header.setEnsembleMemberId(ensembleIds[realizationsIdx]);
                        } else {
                            // For an INT axis the strings came from int values, so parsing them
                            // back cannot fail.
                            header.setEnsembleMemberIndex(Integer.parseInt(ensembleIds[realizationsIdx]));
                        }
                        contentHandler.setNewTimeSeriesHeader(header);
                        if (contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) {
                            continue;
                        }
                        /* Forecast coordinate axis forecast has not been taken into account */
                        float[] readData = NetcdfUtils.readValues(var, 0, stationDimIdx, ensembleDimIdx, 0, stationIdx, realizationsIdx);
                        // The forecast slots here are fixed at 0 even when the variable has no
                        // forecast time.
                        if (readData.length != numTimeSteps) {
                            log.error("Variable " + var.getFullName() + ", station " + stationId + ", ensemble index " + realizationsIdx + ":  number of times read "
                                    + readData.length + ",  expected " + numTimeSteps);
                        } else {
                            setValues(contentHandler, convertedTimeArray, readData, missingValueWW, factor, offSet);
                        }
                    }
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Import " + var.getFullName() + " finished");
            }
        }
        // Only reached as an error when no variable had either time dimension, so nothing was
        // imported.
        if (!timesVariablePresent) {
            String descriptionMessage = "There are no variables with the dimension '{}'  and/or  '{}' in the file, no time series can be imported";
            log.error(descriptionMessage, TIME_VARIABLE_STANDARD_NAME, FORECAST_TIME_VARIABLE_STANDARD_NAME);
        }
        NetcdfUtils.logImportStatus(timesVariablePresent, importStarted, netcdfFile);
    }

    private static void setValues(TimeSeriesContentHandler ch, long[] timeValues, float[] values,
                                  float missingValueWW, float factor, float offSet) {
        // Iterates over values; callers check beforehand that values and timeValues have the same
        // length.
        for (int timeIdx = 0; timeIdx < values.length; timeIdx++) {
            log.debug("Start import for time index:%d".formatted(timeIdx));
            ch.setTime(timeValues[timeIdx]);
            // Times rejected by the handler are skipped without a value being set.
            if (ch.isCurrentTimeSeriesHeaderForCurrentTimeRejected()) {
                continue;
            }
            float match = values[timeIdx];
            // The missing value is compared in raw units before scaling. Example: raw 120 with
            // factor 0.1 and offset 5 gives 17.0, and a raw value equal to missingValueWW gives
            // NaN.
            float value = match != missingValueWW ? match * factor + offSet : Float.NaN;
            ch.setValue(value);
            // Commits the time and value set just before as one entry of the current series.
            ch.applyCurrentFields();
        }
    }

    private long[] readTimes(Variable timeVar) throws Exception {
        // A null time variable yields an empty array, which later fails the length check against
        // the time dimension.
        long[] convertedTimeArray = Clasz.longs.emptyArray();
        if (timeVar != null) {
            // The whole variable is read and flattened as doubles, whatever its stored type.
            double[] timeArray = (double[]) timeVar.read().get1DJavaArray(DataType.DOUBLE);
            convertedTimeArray = new long[timeArray.length];
            DateUnit dateUnit = NetcdfUtils.readTimeUnit(timeVar);
            for (int i = 0; i < timeArray.length; i++) {
                Date convertedDate = makeDate(dateUnit, timeArray[i]);
                convertedTimeArray[i] = convertedDate.getTime();
            }
        }
        return convertedTimeArray;
    }

    /**
     * Example: 6 with an hours unit is 21600 s, so 21,600,000 ms are added to the origin, or to
     * currentReferenceTime when the unit has no origin. NaN maps to currentReferenceTime itself.
     */
    private Date makeDate(DateUnit dateUnit, double value) {
        if (Double.isNaN(value)) {
            return new Date(currentReferenceTime);
        }
        double valueInSeconds = dateUnit.getTimeUnit().getValueInSeconds(value);
        if (dateUnit.getDateOrigin() == null) {
            return new Date(currentReferenceTime + (long) (1000 * valueInSeconds));
        } else {
            return new Date(dateUnit.getDateOrigin().getTime() + (long) (1000 * valueInSeconds));
        }
    }

    /**
     * Returns one string per element of the axis. Unsupported types get positional ids "0", "1", …
     * so the member count still matches the axis length.
     */
    private static String[] readEnsembleDimension(Variable enseDimVar) throws IOException {
        DataType dataType = enseDimVar.getDataType();
        Array array = enseDimVar.read();

        if (dataType == DataType.STRING) {
            return (String[]) array.get1DJavaArray(DataType.STRING);
        } else if (dataType == DataType.LONG) {
            return LongArrayUtils.toStringArray((long[]) array.get1DJavaArray(DataType.LONG));
        } else if (dataType == DataType.INT) {
            return IntArrayUtils.toStringArray((int[]) array.get1DJavaArray(DataType.INT));
        } else {
            log.debug("Not supported dimension data type : " + dataType.toString() + ". Ensembles index will be set while importing the series");
            String[] ensembles = new String[(int) array.getSize()];
            for (int i = 0; i < ensembles.length; i++) {
                ensembles[i] = String.valueOf(i);
            }
            return ensembles;
        }
    }

    /**
     * Only the first word of the unit is used, so any origin after "since" is ignored and
     * timeZeroMs is the base. Example: 1.5 with "hours since …" gives timeZeroMs + 5,400,000.
     */
    private static long[] getTimes(long timeZeroMs, Variable timeVar) throws IOException {
        String unitString = timeVar.getUnitsString();
        if (unitString == null) {
            throw new IOException(timeVar.getFullName() + ": unitString == null");
        }
        String[] parts = TextUtils.splitToWords(unitString);
        // splitToWords on a blank unit string may yield no words, and then this index fails.
        String timeUnit = parts[0];
        double[] times = (double[]) timeVar.read().get1DJavaArray(DataType.DOUBLE);
        long[] convertedTimeArray = new long[times.length];
        for (int i = 0; i < times.length; i++) {
            double offset = 0;
            if (timeUnit.equalsIgnoreCase("days")) {
                offset = 8.64E07 * times[i];
            } else if (timeUnit.equalsIgnoreCase("hours")) {
                offset = 3.6E06 * times[i];
            } else if (timeUnit.equalsIgnoreCase("minutes")) {
                offset = 60000.0 * times[i];
            } else {
                // The unit is checked inside the loop, so an empty time variable returns an empty
                // array without error.
                throw new IOException(timeVar.getFullName() + " unsupported time unit " + timeUnit);
            }
            // The cast truncates toward zero, so fractional milliseconds are dropped.
            convertedTimeArray[i] = timeZeroMs + (long) offset;

        }
        return convertedTimeArray;
    }

    /**
     * Takes the name of the first dimension of the variable found by the "station" prefix; null
     * when there is no such variable or it is scalar.
     */
    private static String findStationDimensionName(NetcdfDataset nc) {
        Variable stationVar = NetcdfUtils.findVariableByPrefix(nc, new String[]{"station"});
        if (stationVar == null) {
            return null;
        }
        if (stationVar.getDimensions().size() < 1) {
            return null;
        }
        return stationVar.getDimension(0).getName();
    }
}
