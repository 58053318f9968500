// Stand-in for netCDF-Java 5's ucar.nc2.NetcdfFiles: own code written from how this module calls it. Opens
// netCDF classic files (CDF-1, CDF-2, CDF-5) only; HDF5/netCDF-4 and GRIB files fail with an IOException.
package ucar.nc2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ucar.unidata.io.RandomAccessFile;
import ucar.unidata.io.spi.RandomAccessFileProvider;

public final class NetcdfFiles {
	private static final List<RandomAccessFileProvider> providers = new CopyOnWriteArrayList<>();

	private NetcdfFiles() {
	}

	/**
	 * Registers a {@link RandomAccessFileProvider} class; open(location) asks it first for the
	 * locations it owns (e.g. cdms3://...).
	 */
	public static void registerRandomAccessFileProvider(Class<?> providerClass) throws ReflectiveOperationException {
		if (!RandomAccessFileProvider.class.isAssignableFrom(providerClass))
			throw new IllegalArgumentException(providerClass.getName() + " is no " + RandomAccessFileProvider.class.getName());
		if (providers.stream().anyMatch(p -> p.getClass() == providerClass)) return;
		providers.add(0, (RandomAccessFileProvider) providerClass.getDeclaredConstructor().newInstance());
	}

	public static NetcdfFile open(String location) throws IOException {
		return open(location, null, -1, null, null);
	}

	/**
	 * The iosp class name, cancel task and iosp message are not used: the file's first bytes decide
	 * how it is read. bufferSize <= 0 takes the default.
	 */
	public static NetcdfFile open(String location, String iospClassName, int bufferSize, Object cancelTask, Object iospMessage) throws IOException {
		return open(getRaf(location, bufferSize), location, cancelTask, iospMessage);
	}

	/** Reads the file from raf, which is closed with the file (or at once when the file can't be read). */
	public static NetcdfFile open(RandomAccessFile raf, String location, Object cancelTask, Object iospMessage) throws IOException {
		try {
			byte[] magic = new byte[8];
			raf.seek(0);
			int n = Math.max(raf.read(magic, 0, magic.length), 0);
			String start = new String(magic, 0, n, StandardCharsets.ISO_8859_1);
			if (start.startsWith("\u0089HDF"))
				throw new IOException(location + " is an HDF5/netCDF-4 file: the netCDF-Java stand-in reads only the netCDF classic format (CDF-1, CDF-2, CDF-5)");
			if (start.startsWith("GRIB"))
				throw new IOException(location + " is a GRIB file: the netCDF-Java stand-in reads only the netCDF classic format (CDF-1, CDF-2, CDF-5)");
			if (!start.startsWith("CDF")) throw new IOException(location + " is not a netCDF file (the netCDF-Java stand-in reads the netCDF classic format only)");
			return ClassicFormat.open(raf, location);
		} catch (IOException | RuntimeException e) {
			raf.close();
			throw e;
		}
	}

	private static RandomAccessFile getRaf(String location, int bufferSize) throws IOException {
		for (RandomAccessFileProvider provider : providers) {
			if (provider.isOwnerOf(location)) return provider.open(location);
		}
		String path = location.startsWith("file:") ? location.substring(5).replaceFirst("^//", "") : location;
		if (path.matches("^[a-zA-Z][a-zA-Z0-9+.-]+://.*"))
			throw new IOException("No RandomAccessFileProvider registered for " + location);
		return new RandomAccessFile(path, "r", bufferSize > 0 ? bufferSize : RandomAccessFile.BUFFER_SIZE);
	}
}
