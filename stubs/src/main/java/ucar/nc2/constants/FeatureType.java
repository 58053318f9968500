// Stand-in for netCDF-Java 5's ucar.nc2.constants.FeatureType: own code, the feature kinds this module names
// (ANY_POINT) plus the CF discrete sampling geometries a point dataset may hold.
package ucar.nc2.constants;

public enum FeatureType {
	ANY_POINT,
	POINT,
	TRAJECTORY
}
