// Stand-in for netCDF-Java 5's ucar.nc2.ft.TrajectoryFeatureCollection: own code written from how this module calls it.
package ucar.nc2.ft;

import java.util.Iterator;

public interface TrajectoryFeatureCollection extends DsgFeatureCollection, Iterable<TrajectoryFeature> {
	@Override
	Iterator<TrajectoryFeature> iterator();
}
