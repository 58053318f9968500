// Plain stand-in for netCDF-Java's ucar.nc2.iosp.hdf5.Tiling as this module uses it: own code. The module only
// names the class to switch its assertions off; the stand-in reads no HDF5 tiles.
package ucar.nc2.iosp.hdf5;

public final class Tiling {
	private Tiling() {
	}
}
