/*
 * Hands the base parser a NetcdfTimeSeriesParser set to the NETCDF-CF_TIMESERIES format.
 */
package nl.ixvodex.netcdf;

public final class MatroosNetcdfScalarTimeSeriesParser extends MatroosNetcdfTimeSeriesParser {

  public MatroosNetcdfScalarTimeSeriesParser() {
    super(new NetcdfTimeSeriesParser("NETCDF-CF_TIMESERIES"));
  }
}
