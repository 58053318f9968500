// Stand-in for netCDF-Java 5's ucar.nc2.ft.FeatureDataset: own code written from how this module calls it.
package ucar.nc2.ft;

import java.io.Closeable;

import ucar.nc2.NetcdfFile;

public interface FeatureDataset extends Closeable {
	String getLocation();

	NetcdfFile getNetcdfFile();
}
