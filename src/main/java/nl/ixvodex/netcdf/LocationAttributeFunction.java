package nl.ixvodex.netcdf;

import java.util.Collection;

import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import ucar.nc2.Dimension;
import ucar.nc2.write.NetcdfFormatWriter;

/**
 * Adds extra per-station variables to a file being written. The variables are declared on the
 * builder first, and their values are written once the writer exists.
 */
public interface LocationAttributeFunction {

  /**
   * Adds location attribute variables to the writer builder.
   *
   * @param builder            the Writer builder
   * @param stationCountVarDim station_count dimension
   */
  public void addLocationAttributeVariable(NetcdfFormatWriter.Builder builder, Dimension stationCountVarDim);

  /**
   * Writes the attribute variables to the netcdf file.
   *
   * @param writer  the netcdf writer
   * @param headers list that contain the headers that are written in the netcdf file
   */
  public void writeLocationAttributeVariableValues(NetcdfFormatWriter writer, Collection<TimeSeriesHeader> headers) throws Exception;
}
