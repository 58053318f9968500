// Stand-in for netCDF-Java 5's ucar.nc2.ft.FeatureDatasetPoint: own code written from how this module calls it.
package ucar.nc2.ft;

import java.util.List;

public interface FeatureDatasetPoint extends FeatureDataset {
	List<DsgFeatureCollection> getPointFeatureCollectionList();
}
