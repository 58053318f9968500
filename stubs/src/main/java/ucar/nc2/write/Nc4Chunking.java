// Stand-in for netCDF-Java 5's ucar.nc2.write.Nc4Chunking: own code written from how this module calls it.
// The stand-in writes the classic format, which has no chunking.
package ucar.nc2.write;

public interface Nc4Chunking {
	enum Strategy {
		standard
	}
}
