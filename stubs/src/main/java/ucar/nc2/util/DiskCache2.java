// Plain stand-in for netCDF-Java 5's ucar.nc2.util.DiskCache2 (the GRIB index disk cache settings): own code written
// from how this module calls it. The stand-in reads no GRIB, so the setting has no effect.
package ucar.nc2.util;

public class DiskCache2 {
	public void setAlwaysUseCache(boolean alwaysUseCache) {
	}
}
