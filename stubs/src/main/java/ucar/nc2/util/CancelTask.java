// Stand-in for netCDF-Java 5's ucar.nc2.util.CancelTask: own code written from how this module uses it
// (nl.ixvodex.netcdf.NetcdfInterruptedMonitor implements it and is handed to the open calls).
package ucar.nc2.util;

public interface CancelTask {
	boolean isCancel();

	void setError(String message);

	void setProgress(String message, int progress);
}
