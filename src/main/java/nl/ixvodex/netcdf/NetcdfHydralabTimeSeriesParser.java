/*
 * Reads a NetCDF file and passes each non-coordinate variable that has a time axis to a
 * TimeSeriesContentHandler as one time series. parse opens the file and a dataset built on it,
 * runs parseData, and closes both in nested finally blocks, the dataset first. For each variable,
 * parseData sends a header, reads times through readTimes and makeDate and values through
 * readVariableData, then sends one time and value pair per time step. Times without a date origin,
 * and NaN times, are anchored to currentReferenceTime, which parseData derives from timeZero, so
 * setTimeZero must be called before parse to take effect. The handler, file and dataset are kept
 * in fields during a parse, so concurrent parse calls on one instance would share them.
 */
package nl.ixvodex.netcdf;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.SystemUtils;
import nl.ixvodex.util.TimeZeroConsumer;
import nl.ixvodex.util.io.FileParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.Variable;
import ucar.nc2.constants.AxisType;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.units.DateUnit;

public final class NetcdfHydralabTimeSeriesParser implements FileParser<TimeSeriesContentHandler>, TimeZeroConsumer {

    private static final Logger log = LogManager.getLogger();

    /**
     * Defaults to the current time rounded to whole seconds until setTimeZero replaces it.
     */
    private long timeZero = DateUtils.roundTimeToWholeSeconds(System.currentTimeMillis());
    /**
     * The initial value is overwritten at the start of every parseData call.
     */
    private long currentReferenceTime = System.currentTimeMillis();

    private TimeSeriesContentHandler contentHandler = null;

    protected NetcdfFile datafile = null;
    private NetcdfDataset dataSet = null;


    public void setTimeZero(long timeZero) {
        this.timeZero = timeZero;
    }

    @Override
    public void parse(File file, TimeSeriesContentHandler contentHandler) throws Exception {
        if (file == null) throw new IllegalArgumentException("file == null");
        if (contentHandler == null) throw new IllegalArgumentException("contentHandler == null");
        this.contentHandler = contentHandler;
        datafile = NetcdfFiles.open(file.getAbsolutePath());

        // Get reference (file open) to keep track of NetCdfFile object handle needing closure
        long ref = SystemUtils.onAutoCloseableOpen(datafile, true);
        try {
            dataSet = NetcdfDataset.builder(datafile).build();
            try {
                parseData();
            } finally {
                // Closing the dataset here runs before the outer finally, so the dataset is always
                // released before the underlying file.
                dataSet.close();
            }
        } finally {
            // The tracking reference from onAutoCloseableOpen is released before the file itself
            // is closed.
            SystemUtils.onAutoCloseableClose(ref, datafile);
            datafile.close();
        }
    }

    /**
     * First rounds timeZero down to a whole hour (3600000 ms), using the default time zone offset
     * at timeZero, to get the anchor for relative or missing times.
     */
    private void parseData() throws Exception {
        // set the current reference time
        currentReferenceTime = DateUtils.floorTime(timeZero, contentHandler.getDefaultTimeZone().getOffset(timeZero), 3600000L);

        List<Variable> variables = dataSet.getVariables();
        for (int i = 0; i < variables.size(); i++) {
            Variable variable = variables.get(i);

            // check to see if this is a coordinate variable
            if (variable.isCoordinateVariable()) continue;
            // check to see if time variable is associated with variable
            Variable timeVar = NetcdfUtils.getTimeVariableForVariable(variable, dataSet);
            // Fallback when no time variable is linked directly: look for a dimension variable of
            // axis type Time at the variable's time dimension index.
            if (timeVar == null) timeVar = NetcdfUtils.getDimensionVariable(dataSet, variable, AxisType.Time, NetcdfUtils.findTimeDimensionIndex(variable));
            if (timeVar == null) continue;

            // read time values
            long[] times = readTimes(timeVar, contentHandler.getDefaultTimeZone().getRawOffset()); // subtract the raw time zone offset
            int[] dataShape = variable.getShape();
            int nTimesteps = 0; // reset number of timeSteps for next Variable
            int timeDimensionIndex = variable.findDimensionIndex(timeVar.getFullName());
            // Skips the variable if its dimensions do not include timeVar's dimension, and
            // otherwise takes that dimension's length as the step count.
            if (timeDimensionIndex < 0) continue;
            nTimesteps = dataShape[timeDimensionIndex];

            if (log.isDebugEnabled()) log.debug("Started import of " + variable.getFullName());

            // set new timeseries header in contenthandler
            DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
            header.setLocationId(variable.getFullName());
            header.setParameterId(NetcdfUtils.getExternalParameterId(variable, 2));
            header.setUnit(variable.getUnitsString());
            header.setStandardName(NetcdfUtils.getStandardName(variable));
            // If present, read the forecast reference time
            long forecastReferenceTime = NetcdfUtils.getForecastReferenceTime(variable, dataSet);
            // Long.MIN_VALUE signals that no forecast reference time was found.
            if (forecastReferenceTime != Long.MIN_VALUE) header.setForecastTime(forecastReferenceTime);

            // The header is sent before the data is checked, so a variable skipped at the length
            // check below has still had its header set.
            contentHandler.setNewTimeSeriesHeader(header);

            // read full timeseries data
            float[] data = readVariableData(variable, dataShape);
            // Only variables whose full read gives one value per time step are imported; for
            // example, shape [24, 3] reads 72 values against 24 steps and is skipped.
            if (data == null || data.length != nTimesteps) continue;
            float missingValue = NetcdfUtils.getMissingValueFloat(variable);
            float factor = NetcdfUtils.getScaleFactor(variable);
            float offset = NetcdfUtils.getOffSet(variable);

            contentHandler.setValueResolution(NetcdfUtils.getValueResolution(variable, datafile));
            // setDataValues:
            float value;
            for (int idx = 0; idx < nTimesteps; idx++) {
                log.debug("Start import for timeindex:%d", idx);
                contentHandler.setTime(times[idx]);
                // A rejected time step gets no value and no applyCurrentFields call.
                if (contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected()) continue;

                float readValueFloat = data[idx];
                // Uses exact float equality with the missing value, which becomes NaN; other
                // values are unpacked as raw * factor + offset, so raw 120 with factor 0.01 and
                // offset 5 gives 6.2.
                if (readValueFloat != missingValue)
                    value = (readValueFloat * factor) + offset;
                else
                    value = Float.NaN;
                contentHandler.setValue(value);
                contentHandler.applyCurrentFields();
            }

            if (log.isDebugEnabled()) log.debug("Import " + variable.getFullName() + " finished");
        }
    }

    /**
     * Reads the times of a coordinate time variable; times without a date origin are taken
     * relative to the current reference time.
     *
     * @param timeVar
     * @param offset subtracted from every time
     * @return the times in milliseconds, empty when timeVar is not a coordinate variable
     * @throws Exception
     */
    protected long[] readTimes(Variable timeVar, long offset) throws Exception {
        long[] times = Clasz.longs.emptyArray();
        if (timeVar != null && timeVar.isCoordinateVariable()) {
            // read times from times variable
            double[] dbltmpTimes = (double[]) timeVar.read().get1DJavaArray(DataType.DOUBLE);
            times = new long[dbltmpTimes.length];
            final DateUnit dateUnit = NetcdfUtils.readTimeUnit(timeVar);
            for (int i = 0; i < dbltmpTimes.length; i++) {
                // parseData passes the zone's raw offset here, so for a zone at UTC+1 (3600000 ms)
                // every time is moved one hour earlier.
                times[i] = makeDate(dateUnit, dbltmpTimes[i]).getTime() - offset;
            }
        }
        return times;
    }

    /**
     * Converts the duration to seconds through the unit and then to milliseconds, cast toward
     * zero; for example, 1.5 in hours gives 5400 s, or 5400000 ms past the origin.
     */
    private Date makeDate(DateUnit dateUnit, double duration) {
        if (Double.isNaN(duration))
            return new Date(currentReferenceTime); // missing time value: use the current reference time

        final double secondsDuration = dateUnit.getTimeUnit().getValueInSeconds(duration);
        if (dateUnit.getDateOrigin() == null)
            return new Date(currentReferenceTime + (long) (secondsDuration * 1000));
        else
            return new Date(dateUnit.getDateOrigin().getTime() + (long) (secondsDuration * 1000));
    }

    /**
     * Reads the block that starts at the origin from createOrigin and spans the full shape, and
     * returns null when the read is empty.
     */
    protected static float[] readVariableData(Variable timeSeriesVariable, int[] dataShape) throws IOException {
        int[] origin = NetcdfUtils.createOrigin(timeSeriesVariable);
        Array arr;
        try {
            arr = timeSeriesVariable.read(origin, dataShape);
        } catch (InvalidRangeException e) {
            throw new IOException("Error while reading data for variable:" + timeSeriesVariable.getFullName() + " from netcdf file");
        }
        if (arr == null || arr.getSize() == 0L) return null;
        // The multi-dimensional block is flattened in row-major order and converted to float.
        return (float[]) arr.get1DJavaArray(DataType.FLOAT);
    }
}
