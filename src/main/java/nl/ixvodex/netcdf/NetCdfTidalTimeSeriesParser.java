/*
 * Reads tidal NetCDF data from a local file or a URL. For each parameter and station it emits two
 * series to the handler: the double values, with fill values turned into NaN, and the matching
 * tidal numbers, with fill values turned into -1. init resets state and reads the parameter map
 * from the properties. The private parse then opens the dataset and, if no parameters were
 * configured, discovers them from "coordinates" attributes. It next reads station ids and names
 * and the analysis time, and converts each parameter. Instance fields carry this state between
 * steps and are reset at the start of every parse call.
 */
package nl.ixvodex.netcdf;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import nl.ixvodex.util.ConfigException;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.FileParser;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.IrregularTimeStep;
import nl.ixvodex.util.timeseries.ParameterType;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import ucar.ma2.Array;
import ucar.ma2.ArrayDouble;
import ucar.ma2.ArrayInt;
import ucar.ma2.DataType;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasets;
import ucar.nc2.units.DateUnit;

public final class NetCdfTidalTimeSeriesParser implements FileParser<TimeSeriesContentHandler>, ServerParser<TimeSeriesContentHandler>, PropertiesConsumer {

    /**
     * The NetCDF default fill values for float and int, used here to recognise missing values.
     */
    private static final float FLOAT_FILLVALUE = (float)9.96921E36d;
    private static final int INT_FILLVALUE = -2147483647;

    /**
     * Analysis time in milliseconds, read from "analysis_time" and set as the forecast time on
     * every header.
     */
    private long forecastTime = java.lang.Long.MIN_VALUE;
    private final LinkedList<String> locationIds = new LinkedList<String>();
    private final LinkedList<String> locationNames = new LinkedList<String>();
    /**
     * Maps a parameter variable to a two-element array of its time variable and its tidal number
     * variable. Iteration order decides the order in which series are emitted.
     */
    private final Map<String, String[]> parameterInfo = new LinkedHashMap();
    private Properties properties= null;
    
    @Override
    public void parse(URL url, String user, String password, TimeSeriesContentHandler timeSeriesContentHandler) throws Exception {
        init(timeSeriesContentHandler);
        parse(url.toString(), timeSeriesContentHandler);
    }

    /**
     * Read and apply NetCDF tidal file.
     * @param path netcdf file path
     * @throws IOException in case parsing the file went wrong
     */
    private void parse(String path, TimeSeriesContentHandler handler) throws Exception {
        // Works on a local path and on a URL string alike, since both reach
        // NetcdfDatasets.openDataset.
        try (NetcdfDataset ncFile = NetcdfDatasets.openDataset(path)) {
            determinePropertiesFromNetcdfFile(ncFile);
            readStations(ncFile);
            readForecastTime(ncFile);
            for (Map.Entry<String, String[]> parameter : parameterInfo.entrySet()) {    
                String[] names = parameter.getValue();
                convertData(ncFile, handler, parameter.getKey(), names[0], names[1]);
            }
        }
    }

    private record DependentVariables(String timeVariable, String tidalNumberVariable) {   };

    /**
     * A null value, which is also the initial one, makes init skip configuration and leads to
     * parameters being discovered from the file.
     */
    public final void setProperties(Properties properties){
        this.properties = properties;   
    }

    /**
     * Determines the parameters from the netcdf file when none are configured.
     * Dependent variables are found through the variable attribute "coordinates", which holds a space separated list of variable full names,
     * from which the time variable and the tidal number variable are selected
     **/
    private void determinePropertiesFromNetcdfFile(NetcdfFile netcdfFile) {
        // Discovery runs only when init left the map empty, which happens only when no properties
        // are set.
        if (!parameterInfo.isEmpty())
            return;
        Map<String, DependentVariables> tempTimeDependentVars = new HashMap<String, DependentVariables>();
        netcdfFile.getVariables()
                .forEach((var) -> {
                    if (var.getDataType() != DataType.DOUBLE)// restrict to double type
                        return;
                    Variable nonNumVariable = getTimeVariable(netcdfFile, var);
                    Variable numVariable = getTidalNumberVariable(netcdfFile, var);
                    if (numVariable == null || nonNumVariable == null )// restrict to var with tidal numbers and time dependant argument
                        return;
                    DependentVariables dependentVars = new DependentVariables(nonNumVariable.getFullName(), numVariable.getFullName());    
                    // Only double variables whose "coordinates" attribute names both a time
                    // variable and a tidal number variable are kept. The entries pass through a
                    // HashMap, so their order need not follow the file.
                    tempTimeDependentVars.putIfAbsent(var.getFullName(), dependentVars);
                });
        tempTimeDependentVars.forEach((key, value) -> { 
            parameterInfo.putIfAbsent(key, new String[] { value.timeVariable(), value.tidalNumberVariable });
        });
    }

    private static Variable getTidalNumberVariable(NetcdfFile netcdfFile, Variable var) {
        String coordinateVariableNames = NetcdfUtils.getAttributeStringValue(var, "coordinates");
        if (coordinateVariableNames == null)
            return null;
        // Returns the first listed coordinate variable that has units and whose own "coordinates"
        // attribute names a time variable. Names not found in the file are skipped.
        String[] dimNames = TextUtils.split(coordinateVariableNames, ' ');
        for (String dimName : dimNames) {
            Variable dim = netcdfFile.findVariable(dimName);
            if (dim == null)
                continue;
            String units = dim.getUnitsString();
            if(units != null && getTimeVariable(netcdfFile, dim) != null)
                return dim;
        }
        return null;
    }

    private static Variable getTimeVariable(NetcdfFile netcdfFile, Variable var) {
        String coordinateVariableNames = NetcdfUtils.getAttributeStringValue(var, "coordinates");
        if (coordinateVariableNames == null)
            return null;
        // Returns the first listed coordinate variable that has units and that
        // NetcdfUtils.isTimeVariable accepts, or null if none does.
        String[] dimNames = TextUtils.split(coordinateVariableNames, ' ');
        for (String dimName : dimNames) {
            Variable dim = netcdfFile.findVariable(dimName);
            if (dim == null)
                continue;
            String units = dim.getUnitsString();
            if(units != null && NetcdfUtils.isTimeVariable(dim))
                return dim;
        }
        return null;
    }

    @Override
    public void parse(File file, TimeSeriesContentHandler timeSeriesContentHandler) throws Exception {
        init(timeSeriesContentHandler);
        parse(file.getAbsoluteFile().toString(), timeSeriesContentHandler);
    }


    private void init(TimeSeriesContentHandler timeSeriesContentHandler) throws ConfigException{
        this.locationIds.clear();
        this.locationNames.clear();
        this.parameterInfo.clear();
        // Without properties the method returns before registering the float fill value as a
        // missing value.
        if(this.properties == null)
            return;
        // "variables" holds a comma-separated list of parameter names, and each name's own
        // property gives its time variable and then its tidal number variable. For example
        // variables="h" with h="th, nh" maps h to [th, nh].
        String listOfdimensionNames = this.properties.getString("variables", null);
        if(listOfdimensionNames == null) {
            throw new ConfigException(String.format("no 'variables' property defined for %s",
                this.getClass().getSimpleName()), null);
        }
        // "variables" names property keys, and each key's value is split on commas. Names inside a
        // value are trimmed, so "t, n" yields "n".
        String[] dimensionNames = listOfdimensionNames.split(",");
        String propVal;
        for (String dimName : dimensionNames) {
            dimName = dimName.trim();
            propVal = this.properties.getString(dimName, null);
            // Names without their own property and names already seen are skipped. If no name
            // survives, a ConfigException is thrown.
            if(propVal == null)
                continue;
            if(this.parameterInfo.containsKey(dimName))
                continue;
            String[] vars = propVal.trim().split("\\s*,\\s*");
            this.parameterInfo.putIfAbsent(dimName, vars);
        }
        if(this.parameterInfo.isEmpty())
            throw new ConfigException(String.format("no valid parameter properties found, nothing to do for %s",
                this.getClass().getSimpleName()), null);
        
        timeSeriesContentHandler.addMissingValue(FLOAT_FILLVALUE);
    }
    
    private void readStations(NetcdfFile netcdfFile) throws IOException {
        // A "stations" variable takes precedence and gives ids only. Otherwise both "station_id"
        // and "station_names" must exist, or getVariable throws an IOException.
        Variable stationVar = netcdfFile.findVariable("stations");
        if (stationVar != null){
            Collections.addAll(this.locationIds, NetcdfUtils.read2DCharVariable(stationVar));
            return;
        }
        Variable stationId = getVariable(netcdfFile, "station_id");
        Collections.addAll(this.locationIds, NetcdfUtils.read2DCharVariable(stationId));
        Variable stationName = getVariable(netcdfFile, "station_names");
        Collections.addAll(this.locationNames, NetcdfUtils.read2DCharVariable(stationName));
    }

    private void readForecastTime(NetcdfFile netcdfFile) throws Exception {
        Variable forecastTimeVariable = getVariable(netcdfFile, "analysis_time");
        DateUnit unit = NetcdfUtils.readTimeUnit(forecastTimeVariable);
        // The scalar is interpreted in the units of the variable, so a value 6 with units "hours
        // since" some origin gives that origin plus six hours.
        Date date = unit.makeDate(forecastTimeVariable.readScalarDouble());
        this.forecastTime = date.getTime();
    }

    private void convertData(NetcdfFile netcdfFile, TimeSeriesContentHandler handler, String parameter, String timeVarName, String tidalNumVarName) throws Exception {
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        header.setParameterType(ParameterType.INSTANTANEOUS);
        header.setTimeStep(IrregularTimeStep.INSTANCE);
        header.setForecastTime(this.forecastTime);

        // The parameter variable and its time variable must both read as two-dimensional double
        // arrays indexed [station, time], or the casts fail.
        ArrayDouble.D2 response = (ArrayDouble.D2)getVariable(netcdfFile, parameter).read();
        Array waveNumbers = getVariable(netcdfFile, tidalNumVarName).read();

        Variable t = getVariable(netcdfFile, timeVarName);

        ArrayDouble.D2 timeOfMeasurement = (ArrayDouble.D2) t.read();
        DateUnit unit = NetcdfUtils.readTimeUnit(t);

        int[] shape = response.getShape();
        // Station index i is matched with the i-th read station id, so the list must have at least
        // shape[0] entries. The single header object is changed and passed again for each series.
        for (int stationIndex = 0; stationIndex < shape[0]; stationIndex++) {
            header.setLocationId(this.locationIds.get(stationIndex));
            if (!this.locationNames.isEmpty()) {
                header.setLocationName(this.locationNames.get(stationIndex));
            }
            header.setParameterId(parameter);
            handler.setNewTimeSeriesHeader(header);
            readWaterlevelData(handler, response, timeOfMeasurement, unit, shape, stationIndex);

            header.setParameterId(tidalNumVarName);
            handler.setNewTimeSeriesHeader(header);
            readWaveNumberData(handler, waveNumbers, timeOfMeasurement, unit, shape, stationIndex);

        }
    }

    private static void readWaveNumberData(TimeSeriesContentHandler handler, Array waveNumbers, ArrayDouble.D2 timeOfMeasurement, DateUnit unit, int[] shape, int stationIndex) {
        for (int timeIndex = 0; timeIndex < shape[1]; timeIndex++) {
            long t = getTime(timeOfMeasurement.get(stationIndex, timeIndex), unit);
            if (t == java.lang.Long.MIN_VALUE) {
                continue;
            }
            int value = INT_FILLVALUE;
            // Two-dimensional tidal numbers are indexed [station, time] and one-dimensional ones
            // by time alone. Any other array type leaves the fill value, which then becomes -1.
            if(waveNumbers instanceof ArrayInt.D2){
                value = ((ArrayInt.D2)waveNumbers).get(stationIndex, timeIndex);
            }
            else    if(waveNumbers instanceof ArrayInt.D1){
                value = ((ArrayInt.D1)waveNumbers).get(timeIndex);
            }
            if (value == INT_FILLVALUE) {// fill value marks a missing value
                value = -1; 
            }
            handler.setTime(t);
            handler.setValue(value);
            handler.applyCurrentFields();
        }
    }

    private static void readWaterlevelData(TimeSeriesContentHandler handler, ArrayDouble.D2 response, ArrayDouble.D2 timeOfMeasurement, DateUnit unit, int[] shape, int stationIndex) {
        for (int timeIndex = 0; timeIndex < shape[1]; timeIndex++) {
            // Time steps whose time is missing are skipped entirely, so no value is emitted for
            // them.
            long t = getTime(timeOfMeasurement.get(stationIndex, timeIndex), unit);
            if (t == java.lang.Long.MIN_VALUE) {
                continue;
            }
            // The value is narrowed to float first, so a double stored near the float fill value
            // is still recognised as missing.
            float waterLevel = (float) response.get(stationIndex, timeIndex);
            if (waterLevel == FLOAT_FILLVALUE) {// fill value marks a missing value
                waterLevel = Float.NaN;
            }
            handler.setTime(t);
            handler.setValue(waterLevel);
            handler.applyCurrentFields();
        }
    }

    /**
     * @param netcdfFile netcdf file
     * @param variableName variable name
     * @return netcdf variable
     * @throws IOException if the variable with the specified name does not exist in the file
     */
    private static Variable getVariable(NetcdfFile netcdfFile, String variableName) throws IOException {
        Variable var = netcdfFile.findVariable(variableName);
        if (var == null) {
            throw new IOException(String.format("Variable '%s' not found in Netcdf file: %s", variableName, netcdfFile));
        }
        return var;
    }

    /**
     * Converts the time value to the internal time format
     *
     * @param time value from the file of the corresponding time
     * @param unit timeunit of conversion
     * @return the time in milliseconds
     */
    private static long getTime(double time, DateUnit unit) {
        // Comparing after a cast to float matches the float fill value even when it is stored as a
        // double. For NaN or the fill value, Long.MIN_VALUE is returned, and callers skip that
        // step.
        if ((float) time == FLOAT_FILLVALUE || Double.isNaN(time)) {
            return java.lang.Long.MIN_VALUE;
        }
        return unit.makeDate(time).getTime();
    }
}
