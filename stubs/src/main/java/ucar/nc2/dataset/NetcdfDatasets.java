// Stand-in for netCDF-Java 5's ucar.nc2.dataset.NetcdfDatasets: own code written from how this module calls it.
// Local files and cdms3: locations open through NetcdfFiles; an http(s):// (or dods://) location - an OPeNDAP
// /dodsC/ URL, a /fileServer/ URL or any plain URL - is fetched over plain HTTP into a temporary file (for /dodsC/
// the THREDDS /fileServer/ twin first), which is read as a netCDF classic file and deleted on close.
package ucar.nc2.dataset;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.httpservices.HTTPSession;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.util.CancelTask;

public final class NetcdfDatasets {
	private static final Logger log = LogManager.getLogger();

	private NetcdfDatasets() {
	}

	public static NetcdfDataset openDataset(String location) throws IOException {
		return openDataset(location, true, null);
	}

	public static NetcdfDataset openDataset(String location, boolean enhance, CancelTask cancelTask) throws IOException {
		return openDataset(location, enhance, -1, cancelTask, null);
	}

	/**
	 * @param enhance true: the default enhance mode, false: values as stored (coordinate axes are still found)
	 * @param bufferSize read buffer size of a local file, -1 for the default
	 */
	public static NetcdfDataset openDataset(String location, boolean enhance, int bufferSize, CancelTask cancelTask, Object iospMessage) throws IOException {
		Set<NetcdfDataset.Enhance> mode = enhance ? NetcdfDataset.getDefaultEnhanceMode() : Collections.emptySet();
		if (!isRemote(location)) return new NetcdfDataset(NetcdfFiles.open(location, null, bufferSize, cancelTask, iospMessage), mode);
		File temp = download(location);
		try {
			NetcdfDataset dataset = new NetcdfDataset(NetcdfFiles.open(temp.getPath()), mode);
			dataset.setRemote(location, temp);
			return dataset;
		} catch (IOException | RuntimeException e) {
			Files.deleteIfExists(temp.toPath());
			throw e;
		}
	}

	/** Opens the file without enhancing it (a remote location gives a dataset that reads the values as stored). */
	public static NetcdfFile openFile(String location, CancelTask cancelTask) throws IOException {
		return isRemote(location) ? openDataset(location, false, cancelTask) : NetcdfFiles.open(location);
	}

	/** A dataset of the file with the given enhance mode; a NetcdfDataset is enhanced again from its original file. */
	public static NetcdfDataset enhance(NetcdfFile file, Set<NetcdfDataset.Enhance> mode, CancelTask cancelTask) throws IOException {
		return new NetcdfDataset(file, mode);
	}

	private static boolean isRemote(String location) {
		return location.matches("(?i)^(https?|dods)://.*");
	}

	private static File download(String location) throws IOException {
		String url = location.replaceFirst("(?i)^dods://", "http://");
		File temp = File.createTempFile("netcdf-stand-in-", ".nc");
		try {
			IOException failure = null;
			for (String candidate : url.contains("/dodsC/") ? new String[] {url.replace("/dodsC/", "/fileServer/"), url} : new String[] {url}) {
				try (InputStream in = HTTPSession.get(candidate)) {
					Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
					log.debug("Fetched {} into {}", candidate, temp);
					return temp;
				} catch (IOException e) {
					if (failure == null) failure = e;
					else failure.addSuppressed(e);
				}
			}
			throw new IOException("Can not fetch dataset " + location + " over HTTP: " + failure.getMessage(), failure);
		} catch (IOException | RuntimeException e) {
			Files.deleteIfExists(temp.toPath());
			throw e;
		}
	}
}
