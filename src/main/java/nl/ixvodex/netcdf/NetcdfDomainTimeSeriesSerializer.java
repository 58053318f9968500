package nl.ixvodex.netcdf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.ArrayFloat;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Dimension;
import ucar.nc2.write.NetcdfFormatWriter;

/**
 * Serializes time series {@link TimeSeriesContent} to netCDF Domain format <a
 * href="http://cfconventions.org/cf-conventions/cf-conventions.html">CF-metadata version 1.6</a>.
 * <p/>
 */
public final class NetcdfDomainTimeSeriesSerializer extends NetcdfTimeSeriesAbstractSerializer
{
  /** Logger variable. */
  private static final Logger log = LogManager.getLogger();

  /** boolean to control writing of location names to the netcdf file. **/
  private boolean hasLocationNames = true;

  /**
   * Constructor for serializer controlling export of location names to netcdf.
   *
   * @param hasLocationNames whether location names are written to the netcdf file
   */
  public NetcdfDomainTimeSeriesSerializer(boolean hasLocationNames) {
    super();
    this.hasLocationNames = hasLocationNames;
  }

  /**
   * Export all time series from given collection of time series to a netCDF domain format file.
   *
   * @param content time series content with at least one time series to be exported
   * @throws Exception
   */
  @Override
  protected void write(final TimeSeriesContent content) throws Exception
  {
    // Stop before anything is defined on writerBuilder, so no file is built when there are no time
    // series.
    if (content.getTimeSeriesCount() < 1) {
      log.error("No timeSeries found to export to netcdf, export will be aborted.");
      return;
    }

    // Check if there is any data available in the time series, i.e. it is not fully missing
    boolean[] availableForTimeSeries = NetcdfUtils.getDataAvailableForTimeSeries(content);
    // A file is also skipped when every series is fully missing. availableForTimeSeries then
    // selects which series are grouped per parameter.
    if (!isAnyDataAvailable(availableForTimeSeries)) {
      log.error("Only missing data found to export to netcdf, export will be aborted.");
      return;
    }

    // Get indices of time series with data available and group them per parameter
    final Map<String, List<Integer>> timeSeriesIndicesPerParameter =
        NetcdfUtils.getTimeSeriesIndicesPerParameter(content, availableForTimeSeries, true);

    // Add dimensions and time variable
    final int timeSteps = getTimeCount(content);
    final String timeUnits = NetcdfUtils.createTimeUnitString(content.getDefaultTimeZone());
    final Dimension timeDimension = NetcdfUtils.createTimeVariable(writerBuilder, timeSteps, timeUnits);

    // Add realization dimension and variable if ensemble time series
    boolean isEnsemble = false;
    // An empty list means no ensemble. realizationDimension then stays null, and it is passed
    // downstream as null.
    final List<Integer> ensembleIndices = createEnsembleIndicesList(content);
    if (!ensembleIndices.isEmpty()) {
      isEnsemble = true;
    }
    final int ensembleCount = ensembleIndices.size();
    Dimension realizationDimension = null;
    if (isEnsemble) {
      realizationDimension = NetcdfUtils.createRealizationVariable(writerBuilder, ensembleCount);
    }

    // Add grid location variables and coordinate system variables
    final HashMap<String,Integer> geometryIndexMap = new HashMap<>();
    // The same geometryIndexMap is handed later to writeGridVariablesValues, so that call depends
    // on what this step puts in it.
    final Map<String,Geometry> geometryPerParameter =
        NetcdfUtils.createGeometryPerParameter(timeSeriesIndicesPerParameter, content, geometryIndexMap);
    final Map<Geometry,GridVariableProperties> gridVariables =
        NetcdfUtils.createGridVariables(writerBuilder, Geometry.clasz.newArrayFrom(geometryPerParameter.values()),
            hasLocationNames, false);

    // Add domain axis variables
    final Map<String,DomainAxisParameter[]> domainAxisParametersPerParameter =
        NetcdfUtils.getDomainParametersPerParameter(timeSeriesIndicesPerParameter, content);
    final Map<String,Integer[]> domainAxisValueCountsPerParameter =
        NetcdfUtils.getDomainAxisValueCountsPerParameter(timeSeriesIndicesPerParameter, content);
    final Map<String,GridVariableProperties> domainAxisVariables =
        NetcdfUtils.createDomainAxisVariables(writerBuilder, domainAxisParametersPerParameter,
            domainAxisValueCountsPerParameter, timeSeriesIndicesPerParameter, content);

    final Map<String,Long> forecastTimePerParameter =
        NetcdfUtils.getForecastTimePerParameter(timeSeriesIndicesPerParameter, content);
    Map<Long, GridVariableProperties> forecastReferenceTimeVariables =
        NetcdfUtils.createForecastReferenceTimeVariables(writerBuilder,
            LongArrayUtils.unbox(forecastTimePerParameter.values().toArray(new Long[forecastTimePerParameter.size()])),
            timeUnits);

    // Add time series data variable
    float defaultMissingValue = content.getDefaultMissingValue();
    NetcdfUtils.createDomainDataVariables(writerBuilder, content,
        timeSeriesIndicesPerParameter, timeDimension, realizationDimension, geometryPerParameter, gridVariables,
        domainAxisParametersPerParameter, domainAxisValueCountsPerParameter, domainAxisVariables,
        forecastTimePerParameter,
        forecastReferenceTimeVariables, defaultMissingValue, new ArrayList<>());

    // Add global attributes
    NetcdfUtils.addGlobalAttributes(writerBuilder, metadata, "CF-1.6");
    addGlobalAttributesFromTimeSeriesProperties(content);
    // Write the file content
    try (NetcdfFormatWriter netcdfWriter = writerBuilder.build()) {
      // writeData writes through the inherited writer field rather than a parameter, so the field
      // must be set to the built writer before writeData runs. All dimensions, variables and
      // attributes must already be on writerBuilder at this point, because after build() only
      // values are written.
      writer = netcdfWriter;
      // Write the time values
      NetcdfUtils.writeTimeVariableValues(netcdfWriter, content, timeUnits);
      // Write realization values
      if (isEnsemble) {
        NetcdfUtils.writeRealizationVariableValues(netcdfWriter, ensembleIndices);
      }

      NetcdfUtils.writeGridVariablesValues(netcdfWriter, gridVariables, geometryIndexMap);

      NetcdfUtils.writeDomainAxisVariableValues(netcdfWriter, domainAxisVariables);
      NetcdfUtils.writeForecastReferenceTimeVariableValues(netcdfWriter, forecastReferenceTimeVariables, timeUnits);
      // Write the actual data to the created variables
      writeData(timeSeriesIndicesPerParameter, content, geometryPerParameter, domainAxisValueCountsPerParameter,
          ensembleIndices, defaultMissingValue);

      // Write additional data before write to file
      beforeClose(netcdfWriter);
    }
  }

  /**
   * Write data for this time series to netCDF time series writer.
   *
   * @param timeSeriesIndicesPerParameter time series indices per parameter corresponding to the writtenVariables
   * @param content          dataset to be written
   * @param geometryPerParameter          geometry for each parameter corresponding to the writtenVariables
   * @param domainAxisValueCountsPerParameter domain axis value counts for each parameter corresponding to the writtenVariables
   * @param ensembleIndices all ensemble indices sorted numerically
   * @param defaultMissingValue defaultMissingValue
   * @throws IOException if writer.write throws an IOException, this indicates problems writing the file
   */
  private void writeData(
      final Map<String, List<Integer>> timeSeriesIndicesPerParameter,
      final TimeSeriesContent content,
      final Map<String, Geometry> geometryPerParameter,
      final Map<String, Integer[]> domainAxisValueCountsPerParameter,
      final List<Integer> ensembleIndices,
      final float defaultMissingValue) throws IOException
  {
    // The buffer is reused across time steps and series. It is reallocated only when the block
    // size changes, for example when parameters have different domain axis counts.
    float[] values = Clasz.floats.emptyArray();
    // Loop over all written variable ids
    for (Map.Entry<String, List<Integer>> entry : timeSeriesIndicesPerParameter.entrySet()) {
      String variableName = entry.getKey();
      List<Integer> variableIndices = entry.getValue();
      // The data variable is written under the parameter key itself, so that key must be a valid
      // netCDF variable name.
      String id = variableName;
      Geometry geometry = geometryPerParameter.get(variableName);
      int[] domainAxisValueCounts = IntArrayUtils.unbox(domainAxisValueCountsPerParameter.get(variableName));
      for (Integer timeSeriesIndex : variableIndices) {

        // content is a cursor. The header and the later readValues calls refer to the series
        // selected here.
        content.setTimeSeriesIndex(timeSeriesIndex);
        TimeSeriesHeader header = content.getTimeSeriesHeader();

        // Get indices for the 3 (or more in case of multiple domain axis values) netCDF dimensions
        int location = NetcdfUtils.getLocationIndex(header, geometry);
        int realization = NetcdfUtils.getRealizationIndex(header, ensembleIndices);

        // Time is in the first dimension, so start with tIndex at 0.
        // Origin, which includes time dimension, length 1, and realization dimension if available
        int[] origin;
        // Size per dimension, time dimension always has length 1 as we write a single time step
        int[] sizes;
        // A negative realization index means no ensemble dimension. Then the block is (time,
        // location, domain axes...), otherwise (time, realization, location, domain axes...). With
        // domain counts {3,4} and no realization, sizes are {1,1,3,4} and origin is {t, location,
        // 0, 0}.
        if (realization < 0) {
          sizes = new int[2 + domainAxisValueCounts.length];
          sizes[0] = 1; // time
          sizes[1] = 1; // location
          IntArrayUtils.arraycopy(domainAxisValueCounts, 0, sizes, 2, domainAxisValueCounts.length); // domain axis values
          origin = new int[sizes.length];
          origin[1] = location;
        }
        else {
          sizes = new int[3 + domainAxisValueCounts.length];
          sizes[0] = 1; // time
          sizes[1] = 1; // realization
          sizes[2] = 1; // location
          IntArrayUtils.arraycopy(domainAxisValueCounts, 0, sizes, 3, domainAxisValueCounts.length); // domain axis values
          origin = new int[sizes.length];
          origin[1] = realization;
          origin[2] = location;
        }

        int contentTimeCount = content.getContentTimeCount();
        for (int tIndex = 0; tIndex < contentTimeCount; tIndex++) {
          // Only steps with an available time are written. Their position along the time axis is
          // the content time index, so unavailable steps leave that slot unwritten.
          content.setContentTimeIndex(tIndex);
          if (content.isTimeAvailable()) {
            origin[0] = tIndex;
            Array dataArray = new ArrayFloat(sizes);
            // The count is the product of sizes, for example 1*1*3*4 = 12 values for one time step
            // of one location.
            int count = (int) dataArray.getSize();
            if (values.length != count)
              values = new float[count];
            content.readValues(values);

            // replace NaN with defaultMissingValue
            for (int i = 0; i < count; i++) {
              float value = values[i];
              // NaN is replaced so the file holds defaultMissingValue instead of NaN.
              if (Float.isNaN(value))
                value = defaultMissingValue;
              dataArray.setFloat(i, value);
            }

            // swap spatial dimension for t, x, y order, time already filled
            if (domainAxisValueCounts.length == 2) {
              // The last two axes are swapped only when there are exactly two domain axes. A
              // {1,1,3,4} block becomes {1,1,4,3}, so the variable's last two dimensions must be
              // in that order or the write fails with a range error.
              dataArray = dataArray.transpose(sizes.length - 2, sizes.length - 1);
            }

            // Write the values of this time step
            try {
              writer.write(id, origin, dataArray);
            }
            catch (IllegalArgumentException e) {
              log.error("Invalid variable name based on CF-conventions: " + id);
              throw new IOException(e);
            }
            catch (InvalidRangeException e) {
              log.error("Invalid Range for parameter with id: " + variableName);
              throw new RuntimeException(e);
            }
          }
        }
      }
    }
  }

  /**
   * Returns true at the first series with data. An empty array returns false and logs the warning.
   */
  private static boolean isAnyDataAvailable(final boolean[] availableForTimeSeries) {
    boolean isAnyDataAvailable = false;
    for (int i = 0; i < availableForTimeSeries.length; i++) {
      if (availableForTimeSeries[i]) {
        isAnyDataAvailable = true;
        break;
      }
    }
    if (!isAnyDataAvailable) {
      log.warn("Only missing data found in time series to export to netcdf, this time series will be skipped.");
    }
    return isAnyDataAvailable;
  }
}
