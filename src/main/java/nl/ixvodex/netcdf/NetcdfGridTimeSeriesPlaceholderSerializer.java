/*
 * Builds a netCDF placeholder file for grid time series that declares the time, optional
 * realization, grid and data variables and writes the realization and grid coordinate values, but
 * no data values. The write method first checks the geometry of every series and aborts on the
 * first one that fails. It then declares variables on the shared writerBuilder, builds the writer,
 * fills in coordinate values and calls beforeClose while the writer is still open.
 * createDataVariables declares its variables on the builder, so it must run before build.
 */
package nl.ixvodex.netcdf;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.nc2.Dimension;
import ucar.nc2.write.NetcdfFormatWriter;

/**
 * Serializes grid time series {@link TimeSeriesContent} to a netCDF placeholder file, containing the grid and
 * data variables but no data values, following <a
 * href="http://cfconventions.org/cf-conventions/cf-conventions.html">CF-metadata version 1.6</a>.
 * <p/>
 */
public final class NetcdfGridTimeSeriesPlaceholderSerializer extends NetcdfTimeSeriesAbstractSerializer
{
  /** Logger variable. */
  private static final Logger log = LogManager.getLogger();

  @Override
  protected void write(final TimeSeriesContent content) throws Exception
  {
    // Returning here happens before anything is declared on the builder or the writer is built.
    if (content.getTimeSeriesCount() < 1) {
      log.error("No timeSeries found to export to netcdf, export will be aborted.");
      return;
    }

    // Retrieve geometries from the time series
    int timeSeriesCount = content.getTimeSeriesCount();
    // The array is indexed by time series index, so createDataVariables can look up the geometry
    // for series tsIndex directly.
    Geometry[] geometries = new Geometry[timeSeriesCount];
    for (int i = 0; i < timeSeriesCount; i++) {
      content.setTimeSeriesIndex(i);
      Geometry geometry = content.getTimeSeriesHeader().getGeometry();
      if (geometry == null) {
        log.error("No geometry found for this timeseries, export of placeholder will be aborted for: {}", fileToWrite);
        return;
      }
      // A series must have a grid geometry or an irregular geometry; any other type aborts the
      // whole export, not just that series.
      if (geometry.getType().isGrid() || NetcdfUtils.isIrregularGeometry(geometry)) {
        geometries[i] = geometry;
      }
      else {
        log.error("Geometry for this timeseries is not a valid regular, curvilinear or irregular grid and cannot be " +
            "exported with netcdf placeholder export, export of placeholder will be aborted for: {}", fileToWrite);
        return;
      }
    }

    // Add dimensions and time variable
    final String timeUnits = NetcdfUtils.createTimeUnitString(content.getDefaultTimeZone());
    // No time count is taken from the content; -1 is passed, and no time values are written later
    // in this method.
    final Dimension timeDimension = NetcdfUtils.createTimeVariable(writerBuilder, -1, timeUnits);

    // Add realization dimension and variable if ensemble time series
    boolean isEnsemble = false;
    // An empty list marks non-ensemble content, which leaves realizationDimension null for the
    // data variable definitions.
    final List<Integer> ensembleIndices = createEnsembleIndicesList(content);
    if (!ensembleIndices.isEmpty()) {
      isEnsemble = true;
    }
    final int ensembleCount = ensembleIndices.size();
    Dimension realizationDimension = null;
    if (isEnsemble) {
      realizationDimension = NetcdfUtils.createRealizationVariable(writerBuilder, ensembleCount);
    }

    // Add coordinate system variables and grid location variables
    Map<Geometry,GridVariableProperties> gridVariables =
        NetcdfUtils.createGridVariables(writerBuilder, geometries, false, false);

    // Add time series data variable
    float defaultMissingValue = content.getDefaultMissingValue();
    createDataVariables(writerBuilder, content, timeDimension, realizationDimension, geometries, gridVariables,
        defaultMissingValue, ensembleIndices);

    // Add global attributes
    NetcdfUtils.addGlobalAttributes(writerBuilder, metadata, "CF-1.6,UGRID-0.9");

    // Write the file content
    try (NetcdfFormatWriter netcdfWriter = writerBuilder.build()) {

      // Write realization values
      if (isEnsemble) {
        NetcdfUtils.writeRealizationVariableValues(netcdfWriter, ensembleIndices);
      }

      // No geometry index map is built in this serializer, so null is passed in its place.
      NetcdfUtils.writeGridVariablesValues(netcdfWriter, gridVariables, null);

      // Write additional data before close to file
      beforeClose(netcdfWriter);
    }
  }

  /**
   * Declares one data variable per distinct variable name, using the header and geometry of the
   * first series that has that name.
   */
  private void createDataVariables(
      final NetcdfFormatWriter.Builder writerBuilder,
      final TimeSeriesContent content,
      final Dimension timeDimension,
      final Dimension realizationDimension,
      final Geometry[] geometries,
      final Map<Geometry,GridVariableProperties> gridVariables,
      final float defaultMissingValue,
      final List<Integer> ensembleIndices) throws Exception
  {
    // This set holds the names already declared. For example, three series named H, H and Q give
    // two variables, and the second H series is skipped.
    Set<String> createdVariableNames = new HashSet<>();
    int timeSeriesCount = content.getTimeSeriesCount();
    for (int tsIndex = 0; tsIndex < timeSeriesCount; tsIndex++) {
      content.setTimeSeriesIndex(tsIndex);
      TimeSeriesHeader header = content.getTimeSeriesHeader();
      String varname = getVarname(header);
      if (!createdVariableNames.contains(varname)) {
        Geometry geometry = geometries[tsIndex];
        if (geometry != null) {
          NetcdfUtils.createGridDataVariable(writerBuilder, varname, header, timeDimension, realizationDimension,
              null, gridVariables.get(geometry), null, null, defaultMissingValue, variableDecoratorFunction,
              Collections.EMPTY_MAP, ensembleIndices);
          // The name is recorded only after the variable is created, so a series without a
          // geometry does not block a later series that has the same name.
          createdVariableNames.add(varname);
        }
      }
    }
  }

}
