/*
 * Writes time series content as a CF-1.6 NetCDF file of vertical profiles. Each data parameter
 * gets a float variable over time × station × z, and each domain (z) parameter gets its own
 * variable. write runs in two phases: first it collects unique locations and parameters and
 * defines every dimension, attribute and variable on writerBuilder; then it builds the writer and
 * fills values. The three maps are filled during definition and read while writing, so that order
 * must hold. writerBuilder, writer, metadata and variableDecoratorFunction come from the
 * superclass.
 */
package nl.ixvodex.netcdf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import ucar.ma2.ArrayFloat;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.Variable;
import ucar.nc2.write.NetcdfFormatWriter;

public final class NetcdfVerticalProfileSerializer extends NetcdfTimeSeriesAbstractSerializer {

    /**
     * Location id to the first header seen for it; insertion order fixes each location's station
     * index.
     */
    private final LinkedHashMap<String, TimeSeriesHeader> locationMap = new LinkedHashMap<>();
    /**
     * Parameter id to its first header; once the domain parameter ids are removed in write, it
     * holds only the data parameters.
     */
    private final LinkedHashMap<String, TimeSeriesHeader> parameterMap = new LinkedHashMap<>();
    /**
     * Domain parameter id to its z length, taken from the first series with a value that uses it.
     */
    private final Map<String, Integer> domainParameters = new HashMap<>();

    @Override
    protected void write(final TimeSeriesContent timeSeriesContent) throws Exception {

        // Used as the fill value for data variables; domain arrays use NaN instead.
        final float missingValue = timeSeriesContent.getDefaultMissingValue();

        for (int i = 0; i < timeSeriesContent.getTimeSeriesCount(); i++) {
            timeSeriesContent.setTimeSeriesIndex(i);
            timeSeriesContent.setContentTimeIndex(0); //We rely on header only, dummy set
            final TimeSeriesHeader header = timeSeriesContent.getTimeSeriesHeader();
            // Only the first header per id is kept, so later series with the same id add nothing
            // here.
            if (!locationMap.containsKey(header.getLocationId())) {
                locationMap.put(header.getLocationId(), header);
            }
            if (!parameterMap.containsKey(header.getParameterId())) {
                parameterMap.put(header.getParameterId(), header);
            }
        }

        final int timeCount = getTimeCount(timeSeriesContent);
        final String timeUnitString = NetcdfUtils.createTimeUnitString(timeSeriesContent.getDefaultTimeZone());
        final Dimension timeDimension = NetcdfUtils.createTimeVariable(writerBuilder, timeCount, timeUnitString);
        // One station per distinct location id, e.g. series for A/h, A/t and B/h give a length of
        // 2.
        final Dimension stationDimension = writerBuilder.addDimension("stations", locationMap.size());
        NetcdfUtils.createStationVariables(writerBuilder, stationDimension, "station_id", "station_names");
        NetcdfUtils.addTemporalExtent(writerBuilder, timeSeriesContent.getContentPeriod());
        NetcdfUtils.addGlobalAttributes(writerBuilder, metadata, "CF-1.6");
        // The geodatum comes from the first parameter's header only; with no series at all, next()
        // throws NoSuchElementException.
        NetcdfUtils.createCoordinateVariables(writerBuilder, parameterMap.values().iterator().next().getGeometry().getGeoDatum(), stationDimension, true, true);
        // Must run before createTimeSeriesDataVariables, which reads each z length from
        // domainParameters and fails to unbox a missing entry.
        addDomainParameters(timeSeriesContent, timeDimension, stationDimension, missingValue);
        // A series of a z variable itself (parameter id equal to a domain parameter id) is written as that z variable.
        parameterMap.keySet().removeAll(domainParameters.keySet());
        createTimeSeriesDataVariables(timeDimension, stationDimension, missingValue, timeSeriesContent);

        try (NetcdfFormatWriter writer = writerBuilder.build()) {
            // Stored on the field because writeDomainParameters and writeData write through
            // this.writer.
            this.writer = writer;
            // Array order matches the order in which the data variables were defined.
            final String[] parameterIds = parameterMap.keySet().toArray(new String[parameterMap.size()]);
            final String[] locationIds = locationMap.keySet().toArray(new String[locationMap.size()]);
            NetcdfUtils.writeXYZVariableValues(writer, locationMap.values(), null);
            NetcdfUtils.writeStationVariableValues(writer, locationMap.values(), "station_id", "station_names");
            NetcdfUtils.writeTimeVariableValues(writer, timeSeriesContent, timeUnitString);
            writeDomainParameters(timeSeriesContent, timeCount, stationDimension, locationIds);
            writeData(timeSeriesContent, timeCount, stationDimension, parameterIds, locationIds, missingValue);
            // Hook that runs while the writer is still open, before try-with-resources closes it.
            beforeClose(writer);
        }
    }


    /**
     * Fills time x station x z per domain parameter. Stations without a series of matching z
     * length, and times the series does not have, get NaN rather than the missing value.
     */
    private void writeDomainParameters(final TimeSeriesContent timeSeriesContent, final int timeCount, final Dimension stationDimension, final String[] locationIds) throws Exception {
        for (Map.Entry<String, Integer> entry : domainParameters.entrySet()) {
            final int zCount = entry.getValue();
            final float[] domainValues = new float[zCount];
            // The array is sized by timeCount, while its rows are filled for each content time
            // index j.
            final ArrayFloat.D3 array = new ArrayFloat.D3(timeCount, stationDimension.getLength(), zCount);
            for (int i = 0; i < stationDimension.getLength(); i++) {
                // On a match, search leaves that series selected, so the reads below come from it.
                // For example, 2 times × 3 stations × zCount 4 gives 24 cells.
                final boolean found = search(timeSeriesContent, entry.getKey(), zCount, locationMap.get(locationIds[i]).getLocationId());
                for (int j = 0; j < timeSeriesContent.getContentTimeCount(); j++) {
                    timeSeriesContent.setContentTimeIndex(j);
                    if (found && timeSeriesContent.isTimeAvailable()) {
                        // Reads the z axis of the selected series at time j into a buffer that is
                        // reused for every time and station.
                        timeSeriesContent.readDomainAxisValues(0, domainValues);
                        for (int k = 0; k < domainValues.length; k++) {
                            array.set(j, i, k, domainValues[k]);
                        }
                    } else {
                        for (int k = 0; k < domainValues.length; k++) {
                            array.set(j, i, k, Float.NaN);
                        }
                    }
                }
            }
            // The domain parameter id is also the variable name given in addDomainParameters.
            writer.write(entry.getKey(), array);
        }

    }

    private void addDomainParameters(final TimeSeriesContent timeSeriesContent, final Dimension timeDimension,
                                     final Dimension stationDimension, final float missingValue) {
        // Only series with exactly one domain parameter count. The first series with a value sets
        // a key's z length, and later series for the same key are ignored. A later series of a
        // different length therefore fails search's length test, and its station gets NaN.
        for (int i = 0; i < timeSeriesContent.getTimeSeriesCount(); i++) {
            timeSeriesContent.setTimeSeriesIndex(i);
            setFirstTimeWithValue(timeSeriesContent);
            TimeSeriesHeader header = timeSeriesContent.getTimeSeriesHeader();
            if (header.getDomainParameterCount() == 1) {
                final String key = header.getDomainParameterId(0);
                // isValueMissing is checked at the time chosen by setFirstTimeWithValue, so a
                // series with no value at any time never registers a domain parameter.
                if (!domainParameters.containsKey(key) && !timeSeriesContent.isValueMissing()) {
                    final int zCount = timeSeriesContent.getDomainAxisValueCount(0);
                    List<Dimension> zDimensions = new ArrayList<>();
                    zDimensions.add(timeDimension);
                    zDimensions.add(stationDimension);
                    zDimensions.add(NetcdfUtils.getNewDimension(writerBuilder, key, zCount));
                    final String standardName = NetcdfUtils.getStandardNameString(header.getDomainStandardName(0),
                            header.getDomainStandardModifier(0));
                    final Variable.Builder<?> var = writerBuilder.addVariable(
                            key, DataType.FLOAT, zDimensions);

                    // standard_name is added only when the modifier-combined string is non-empty.
                    if (standardName != null && !standardName.isEmpty()) {
                        var.addAttribute(new Attribute("standard_name", standardName));
                    }
                    var.addAttribute(new Attribute("long_name", key));
                    var.addAttribute(new Attribute("units", header.getDomainUnit(0)));
                    var.addAttribute(new Attribute("_FillValue", missingValue));
                    var.addAttribute(new Attribute("positive", "up"));

                    // The containsKey guard above already ensures the key is absent.
                    domainParameters.putIfAbsent(key, zCount);
                }
            }
        }
    }

    /**
     * Requires a value, a matching z length, exactly one domain parameter with this id, and this
     * location. It stops at the first match, leaving the series index on it and the time index at
     * its first valued time.
     */
    private static boolean search(final TimeSeriesContent timeSeriesContent, final String domainParameterId, final int zCount, final String locationId) {
        for (int i = 0; i < timeSeriesContent.getTimeSeriesCount(); i++) {
            timeSeriesContent.setTimeSeriesIndex(i);
            setFirstTimeWithValue(timeSeriesContent);
            if (!timeSeriesContent.isValueMissing() && timeSeriesContent.getDomainAxisValueCount(0) == zCount &&
                    timeSeriesContent.getTimeSeriesHeader().getDomainParameterCount() == 1 && timeSeriesContent.getTimeSeriesHeader().getDomainParameterId(0).equals(domainParameterId) &&
                    timeSeriesContent.getTimeSeriesHeader().getLocationId().equals(locationId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the content time to the current series' first time with a value (the last time when it has none), where its
     * z length is read.
     */
    private static void setFirstTimeWithValue(final TimeSeriesContent timeSeriesContent) {
        // With zero content times no time index is set at all.
        for (int j = 0; j < timeSeriesContent.getContentTimeCount(); j++) {
            timeSeriesContent.setContentTimeIndex(j);
            if (!timeSeriesContent.isValueMissing()) return;
        }
    }

    private void writeData(final TimeSeriesContent timeSeriesContent, final int timeCount, final Dimension stationDimension,
                           final String[] parameterIds, final String[] locationIds, final float missingValue) throws IOException, InvalidRangeException {
        for (String parameterId : parameterIds) {
            // Uses the domain parameter of this parameter's first header to pick the z length.
            String domainParameterId = parameterMap.get(parameterId).getDomainParameterId(0);
            final int zCount = domainParameters.get(domainParameterId);
            float[] values = new float[zCount];
            final ArrayFloat.D3 array = new ArrayFloat.D3(timeCount, stationDimension.getLength(), zCount);
            for (int i = 0; i < stationDimension.getLength(); i++) {
                // searchTimeSeries leaves the matching series selected for readValues.
                final boolean timeSeriesFound = searchTimeSeries(timeSeriesContent, parameterId, locationMap.get(locationIds[i]).getLocationId());
                for (int j = 0; j < timeSeriesContent.getContentTimeCount(); j++) {
                    for (int k = 0; k < values.length; k++) {
                        if (timeSeriesFound) {
                            timeSeriesContent.setContentTimeIndex(j);
                            // readValues fills the whole profile for time j, and element k goes to
                            // cell (j, i, k). There is no availability check here, unlike for
                            // domain values.
                            timeSeriesContent.readValues(values);
                            array.set(j, i, k, values[k]);
                        } else {
                            // A station with no series for this parameter is filled with the
                            // missing value at every time and z.
                            array.set(j, i, k, missingValue);
                        }
                    }
                }
            }
            // Same name as used when the variable was defined, so the write targets that variable.
            String varName = getVarname(parameterMap.get(parameterId));
            writer.write(varName, array);
        }
    }

    /**
     * Matches only location and parameter, not domain parameter or ensemble; the first matching
     * series wins.
     */
    private static boolean searchTimeSeries(final TimeSeriesContent timeSeriesContent, final String parameterId, final String locationId) {
        final int timeSeriesCount = timeSeriesContent.getTimeSeriesCount();
        for (int i = 0; i < timeSeriesCount; i++) {
            timeSeriesContent.setTimeSeriesIndex(i);
            TimeSeriesHeader header = timeSeriesContent.getTimeSeriesHeader();
            if (header.locationIdEquals(locationId) && header.parameterIdEquals(parameterId)) {
                return true;
            }
        }
        return false;
    }

    private void createTimeSeriesDataVariables(final Dimension timeDimension, final Dimension stationDimension,
                                               final float missingValue, final TimeSeriesContent timeSeriesContent) throws Exception {
        for (String parameterId : parameterMap.keySet().toArray(new String[parameterMap.size()])) {
            final TimeSeriesHeader header = parameterMap.get(parameterId);
            final List<Dimension> dimensions = new ArrayList<>();
            dimensions.add(timeDimension);
            dimensions.add(stationDimension);
            // The map value is unboxed to int, so a parameter whose domain parameter was never
            // registered throws NullPointerException.
            int zCount = domainParameters.get(header.getDomainParameterId(0));
            dimensions.add(NetcdfUtils.getNewDimension(writerBuilder, header.getDomainParameterId(0), zCount));
            final String varName = getVarname(header);
            final String standardName = NetcdfUtils.getStandardNameString(header.getStandardName(), header.getStandardNameModifier());
            // Links the data variable to lat, lon and the z variable named after its domain
            // parameter.
            final String coordinates = "lat lon " + header.getDomainParameterId(0);

            Variable.Builder<?> variable = NetcdfUtils.addVariable(writerBuilder, varName, standardName, dimensions, header, missingValue);
            variable.addAttribute(new Attribute("coordinates", coordinates));
            addTimeSeriesSetXmlAttribute(variable, header);
        }
    }

    private void addTimeSeriesSetXmlAttribute(final Variable.Builder<?> variable, final TimeSeriesHeader header) throws Exception {
        // Only runs when a decorator function is set; any ensemble other than "main" then aborts
        // the whole write.
        if (variableDecoratorFunction != null) {
            if (!header.getEnsembleId().equals("main")) {
                throw new Exception("ensembles are not supported yet!");
            }
            // Passes the headers of all locations in station order.
            final TimeSeriesHeader[] timeSeriesHeaders = createTimeSeriesHeaderArray(locationMap.keySet().toArray(new String[locationMap.size()]));
            final ArchiveVariableAttributes attributes = variableDecoratorFunction.createXmlFromTimeSeriesHeader(header, timeSeriesHeaders, new ArrayList<>());
            attributes.addVariableAttributesToNetCdfFile(variable);
            attributes.addSimulatedVariableAttributesToNetCdfFile(variable);
        }
    }

    private TimeSeriesHeader[] createTimeSeriesHeaderArray(final String[] locationIds) {
        final TimeSeriesHeader[] timeSeriesHeaders = new TimeSeriesHeader[locationIds.length];
        for (int i = 0; i < timeSeriesHeaders.length; i++) {
            // Headers come out in the order of the given ids; an id absent from locationMap yields
            // a null slot.
            timeSeriesHeaders[i] = locationMap.get(locationIds[i]);
        }
        return timeSeriesHeaders;
    }

}
