// Stand-in for netCDF-Java 5's ucar.nc2.ft.DsgFeatureCollection: own code written from how this module calls it.
package ucar.nc2.ft;

/**
 * A collection of CF discrete sampling geometry features: a {@link PointFeatureCollection} or a
 * {@link TrajectoryFeatureCollection}.
 */
public interface DsgFeatureCollection {
	String getName();
}
