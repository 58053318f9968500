// Plain stand-in for netCDF-Java's ucar.nc2.iosp.hdf5.H5header as this module uses it: own code. The module sets
// a per-thread filter of the variable names an HDF5 header read should keep; the stand-in reads no HDF5 files
// (see ucar.nc2.NetcdfFiles), so the filter is only kept.
package ucar.nc2.iosp.hdf5;

import java.util.function.Predicate;

public final class H5header {
	public static final ThreadLocal<Predicate<String>> VARIABLE_NAME_FILTER = new ThreadLocal<>();

	private H5header() {
	}
}
