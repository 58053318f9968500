// Stand-in for netCDF-Java 5's ucar.nc2.ft.PointFeatureCollection: own code written from how this module calls it.
package ucar.nc2.ft;

import java.util.Iterator;

public interface PointFeatureCollection extends DsgFeatureCollection, Iterable<PointFeature> {
	@Override
	Iterator<PointFeature> iterator();
}
