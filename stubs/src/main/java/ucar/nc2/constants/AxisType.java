// Stand-in for netCDF-Java 5's ucar.nc2.constants.AxisType: own code, the axis kinds this module names.
package ucar.nc2.constants;

public enum AxisType {
	RunTime,
	Ensemble,
	Time,
	GeoX,
	GeoY,
	GeoZ,
	Lat,
	Lon,
	Height,
	Pressure
}
