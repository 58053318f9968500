/*
 * Hands the base parser a NetcdfTimeSeriesParser set to the NETCDF-CF_GRID format.
 */
package nl.ixvodex.netcdf;

public final class MatroosNetcdfGridTimeSeriesParser extends MatroosNetcdfTimeSeriesParser {

  public MatroosNetcdfGridTimeSeriesParser() {
    super(new NetcdfTimeSeriesParser("NETCDF-CF_GRID"));
  }
}
