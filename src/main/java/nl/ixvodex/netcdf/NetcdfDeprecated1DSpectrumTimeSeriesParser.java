/*
 * Imports time series of one-dimensional spectra from a netCDF file, with location ids read from
 * the char variable location_name. Each variable that has a time variable, a frequency variable
 * and a location dimension gets a header, and its frequencies become the domain axis. Every
 * location is then read either in chunks of consecutive time indices within the wanted period,
 * when times ascend, or one time step at a time. Each slab read is sliced per time step, converted
 * using the missing value, scale factor and offset, and passed to the handler. The origin and
 * shape arrays are shared down the call path and updated in place before each read.
 */
package nl.ixvodex.netcdf;

import java.io.IOException;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.Range;
import ucar.nc2.Variable;

@Deprecated
public final class NetcdfDeprecated1DSpectrumTimeSeriesParser extends NetcdfTimeSeriesAbstractParser {
    private final static Logger log = LogManager.getLogger();
    /**
     * Target size of one read, used to work out how many time steps each chunk holds.
     */
    private final static long CHUNK_SIZE_BYTES = 1024 * 1024; // 1 MByte

    private final static String LOCATION_DIMENSION_NAME = "location";
    private final static String LOCATION_NAME_VARIABLE_NAME = "location_name";

    @Override
    void parse(final TimeSeriesContentHandler handler) throws Exception {

        if (wantedPeriod == Period.NEVER) {
            log.info("Wanted period is never. Nothing to import. Please adjust wanted period.");
            return;
        }

        final Variable locationNameVariable = netcdfFile.findVariable(LOCATION_NAME_VARIABLE_NAME);
        if (locationNameVariable == null) {
            log.warn("Cannot import data because variable location_name not found in netcdf file " + netcdfFile.getLocation());
            return;
        }

        final String[] locationNames = NetcdfUtils.read2DCharVariable(locationNameVariable);

        boolean hasTime = false;
        boolean hasLocation = false;

        final DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();

        // hasTime is set before the frequency check, so a time-dependent variable without
        // frequencies still counts as having time in logImportStatus.
        for (Variable variable : netcdfFile.getVariables()) {

            if (variable.isCoordinateVariable())
                continue;

            final Variable timeVariable = NetcdfUtils.getTimeVariableForVariable(variable, netcdfFile);
            if (timeVariable == null)
                continue;

            final int timeDimIndex = variable.findDimensionIndex(timeVariable.getFullName());
            if (timeDimIndex < 0)
                continue;

            hasTime = true;

            final Variable frequencyVariable = NetcdfUtils.getFrequencyVariableForVariable(variable, netcdfFile);
            if (frequencyVariable == null)
                continue;

            final int locDimIndex = variable.findDimensionIndex(LOCATION_DIMENSION_NAME);
            if (locDimIndex < 0)
                continue;

            hasLocation = true;

            if (!timeSeriesPropertyAttributes.isEmpty())
                handler.setProperties(getTimeSeriesProperties());

            if (log.isDebugEnabled())
                log.debug("Started import of " + variable.getFullName());

            final int[] origin = NetcdfUtils.createOrigin(variable);
            final int[] shape = variable.getShape();

            final long forecastTime = NetcdfUtils.getForecastReferenceTime(variable, netcdfFile);

            final long[] times = NetcdfUtils.readTimes(timeVariable);
            // unordered times are imported one time step at a time
            final boolean areTimesOrdered = LongArrayUtils.isAscending(times);

            // The frequencies are set as the handler's single domain axis before any values are
            // passed for this variable.
            final float[] frequencies = (float[]) frequencyVariable.read().get1DJavaArray(DataType.FLOAT);
            handler.setDomainAxesValues(new float[][] { frequencies });

            header.setParameterId(NetcdfUtils.getExternalParameterId(variable, variableIdentificationMethod));
            header.setUnit(variable.getUnitsString());
            header.setStandardName(NetcdfUtils.getStandardName(variable));
            header.setDomainParameterIds(new String[] { NetcdfUtils.getExternalParameterId(frequencyVariable, variableIdentificationMethod) });
            header.setForecastTime(forecastTime);

            for (int locationIndex = 0; locationIndex < locationNames.length; locationIndex++) {
                String locationID = locationNames[locationIndex];
                header.setLocationId(locationID);
                // One header instance is updated with each location id and handed to the handler
                // again.
                handler.setNewTimeSeriesHeader(header);

                // Locations rejected for all times are skipped before any data is read.
                if (handler.isCurrentTimeSeriesHeaderForAllTimesRejected()) {
                    continue;
                }

                log.debug("Start import for location with external id '%s'", locationID);
                // Narrows the read to one location; the time entries of origin and shape are set
                // later by the loops.
                origin[locDimIndex] = locationIndex;
                shape[locDimIndex] = 1;

                // The unordered path reads every time step and ignores wantedPeriod, leaving the
                // handler to reject times one by one.
                if (areTimesOrdered) {
                    importDataLoopOverTimeRanges(handler, variable, timeDimIndex, origin, shape, frequencies, times, wantedPeriod);
                } else {
                    importDataLoopOverTimeSteps(handler, variable, timeDimIndex, origin, shape, times);
                }
            }

            if (log.isDebugEnabled())
                log.debug("Import " + variable.getFullName() + " finished");
        }

        NetcdfUtils.logImportStatus(hasTime, hasLocation, netcdfFile);
    }

    /**
     * Reads the wanted time index range in chunks of at least one step each, using 8 bytes per
     * value. For example, 100 frequencies give 1048576 / 800 = 1310 steps per chunk.
     */
    private void importDataLoopOverTimeRanges(final TimeSeriesContentHandler handler, final Variable variable, final int timeDimIndex, final int[] origin, final int[] shape, final float[] frequencies, final long[] times, final Period period) throws Exception {
        Range timeIndexRange = NetcdfUtils.determineWantedTimeIndexRange(times, period);
        if (timeIndexRange == null) {
            if (log.isDebugEnabled())
                log.debug("No wanted times found for variable " + variable.getFullName());
            return;
        }

        // Approximate number of times per chunk based on the number of frequencies and the chunk size of 1 mb
        int numTimesPerChunk = (int) Math.max(1, CHUNK_SIZE_BYTES / ((long) frequencies.length * Double.BYTES));

        int firstTime = timeIndexRange.first();
        int lastTime = timeIndexRange.last();

        // For the range 0..2999 with 1310 steps per chunk, the chunks are [0:1309], [1310:2619]
        // and [2620:2999]; the last one is clipped by the min.
        while (firstTime <= lastTime) {

            int lastTimeChunk = Math.min(firstTime + numTimesPerChunk - 1, lastTime); // limit to last time to prevent exceeding lastTime range bound
            int numTimes = lastTimeChunk - firstTime + 1;

            if (log.isDebugEnabled())
                log.debug("Start import for time index range [" + firstTime + ":" + lastTimeChunk + "]");

            origin[timeDimIndex] = firstTime;
            shape[timeDimIndex] = numTimes;
            // Copies the chunk's timestamps so that their count equals the time shape, as
            // importSpectrumDataForSingleLocation requires.
            long[] timesChunk = Clasz.longs.copyOfArrayRange(times, firstTime, numTimes);

            importSpectrumDataForSingleLocation(variable, origin, shape, timeDimIndex, timesChunk, handler);

            firstTime += numTimesPerChunk;
        }
    }

    private void importDataLoopOverTimeSteps(final TimeSeriesContentHandler handler, final Variable variable, final int timeDimIndex, final int[] origin, final int[] shape, final long[] times) throws IOException {
        for (int timeIndexIndex = 0; timeIndexIndex < times.length; timeIndexIndex++) {

            log.debug("Start import for time index: %d", timeIndexIndex);
            handler.setTime(times[timeIndexIndex]);

            // The time is set before the check so that rejected steps are skipped without reading
            // the file.
            if (handler.isCurrentTimeSeriesHeaderForCurrentTimeRejected())
                continue;

            origin[timeDimIndex] = timeIndexIndex;
            shape[timeDimIndex] = 1;

            importSpectrumDataForSingleLocation(variable, origin, shape, timeDimIndex, new long[] { times[timeIndexIndex] }, handler);
        }
    }

    /**
     * Reads one slab and delivers it one time step at a time; times must hold exactly one
     * timestamp per time index in the shape.
     */
    private void importSpectrumDataForSingleLocation(Variable variable, final int[] origin, final int[] shape, final int timeDimIndex, final long[] times, final TimeSeriesContentHandler handler) throws IOException {

        final int length = shape[timeDimIndex];
        if (times == null || times.length != length) {
            throw new IllegalArgumentException("times array length must equal the number of times to read from the netcdf file.");
        }

        final Array array = NetcdfUtils.readData(variable, origin, shape);
        // A null read imports nothing for this slab.
        if (array == null) return;

        final float missingValue = NetcdfUtils.getMissingValueFloat(variable);
        final float scaleFactor = NetcdfUtils.getScaleFactor(variable);
        final float offSet = NetcdfUtils.getOffSet(variable);

        handler.setValueResolution(NetcdfUtils.getValueResolution(variable, netcdfFile));

        for (int timeIndexIndex = 0; timeIndexIndex < length; timeIndexIndex++) {

            // Slicing removes the time dimension and leaves the single location and the frequency
            // values, flattened into one float array.
            final Array slice = array.slice(timeDimIndex, timeIndexIndex);

            final float[] values = (float[]) slice.get1DJavaArray(DataType.FLOAT);
            NetcdfUtils.convertFloatValuesFromNetcdf(values, missingValue, scaleFactor, offSet);

            handler.setTime(times[timeIndexIndex]);
            handler.setValues(values);
            // Commits the current time and values to the handler; each step calls setTime and
            // setValues first.
            handler.applyCurrentFields();
        }
    }

}
