// Plain stand-in for netCDF-Java 5's ucar.nc2.dods.DODSNetcdfFile (the OPeNDAP client): this module only names the class
// as a logger name. The stand-in has no DAP client; an OPeNDAP URL is fetched over plain HTTP by
// ucar.nc2.dataset.NetcdfDatasets instead.
package ucar.nc2.dods;

public final class DODSNetcdfFile {
	private DODSNetcdfFile() {
	}
}
