// Plain stand-in for netCDF-Java 5's ucar.nc2.grib.GribIndexCache: own code written from how this module calls it.
// The stand-in reads no GRIB: opening a GRIB file fails with an IOException naming the stand-in.
package ucar.nc2.grib;

import ucar.nc2.util.DiskCache2;

public final class GribIndexCache {
	private static final DiskCache2 DISK_CACHE = new DiskCache2();

	private GribIndexCache() {
	}

	public static DiskCache2 getDiskCache2() {
		return DISK_CACHE;
	}
}
