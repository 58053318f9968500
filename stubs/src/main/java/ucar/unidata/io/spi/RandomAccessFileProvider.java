// Stand-in for netCDF-Java 5's ucar.unidata.io.spi.RandomAccessFileProvider: own code. NetcdfFiles asks the
// registered providers (NetcdfFiles.registerRandomAccessFileProvider) for a RandomAccessFile of a location
// it cannot open itself, e.g. cdms3://...
package ucar.unidata.io.spi;

import java.io.IOException;

import ucar.unidata.io.RandomAccessFile;

public interface RandomAccessFileProvider {
	boolean isOwnerOf(String location);

	RandomAccessFile open(String location) throws IOException;
}
