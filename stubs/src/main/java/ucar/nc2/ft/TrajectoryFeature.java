// Stand-in for netCDF-Java 5's ucar.nc2.ft.TrajectoryFeature: own code written from how this module calls it.
package ucar.nc2.ft;

/**
 * One trajectory: its name (the trajectory_id) and its points in file order.
 */
public interface TrajectoryFeature extends PointFeatureCollection {
}
