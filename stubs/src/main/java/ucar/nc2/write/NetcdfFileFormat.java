// Stand-in for netCDF-Java 5's ucar.nc2.write.NetcdfFileFormat: own code written from how this module calls it.
package ucar.nc2.write;

/**
 * File formats a writer may be asked for. The stand-in writes NETCDF3 as CDF-1 (CDF-2 when the file
 * needs 64-bit offsets), NETCDF3_64BIT_OFFSET as CDF-2, and the netCDF-4 formats in the classic
 * format too (netCDF-4 writing needs a native library).
 */
public enum NetcdfFileFormat {
	NETCDF3,
	NETCDF3_64BIT_OFFSET,
	NETCDF4,
	NETCDF4_CLASSIC
}
