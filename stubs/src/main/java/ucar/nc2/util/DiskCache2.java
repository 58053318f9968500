// Plain stand-in for netCDF-Java 5's ucar.nc2.util.DiskCache2 (the GRIB index disk cache settings): own code written
// from how this module calls it. The stand-in reads no GRIB, so the setting is only kept.
package ucar.nc2.util;

public class DiskCache2 {
	private volatile boolean alwaysUseCache = false;

	public void setAlwaysUseCache(boolean alwaysUseCache) {
		this.alwaysUseCache = alwaysUseCache;
	}

	public boolean isAlwaysUseCache() {
		return alwaysUseCache;
	}
}
