/*
 * Writes the CDL text next to the output as <name>.cdl and runs the external ncgen command with -k
 * classic, producing a netCDF classic file named fileName in the same directory. The method
 * returns that file, or throws with ncgen's own messages when the command exits with a nonzero
 * status.
 */
package nl.ixvodex.netcdf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Test input: turns CDL text into a netCDF classic file with Debian's ncgen (package netcdf-bin).
 */
final class Ncgen {

	private Ncgen() {
	}

	static File ncgen(Path dir, String fileName, String cdl) throws IOException, InterruptedException {
		Path cdlFile = dir.resolve(fileName + ".cdl");
		Files.writeString(cdlFile, cdl, StandardCharsets.UTF_8);
		File nc = dir.resolve(fileName).toFile();
		// redirectErrorStream merges stderr into stdout, so the single readAllBytes below drains
		// everything the process prints before waitFor, and the exception text holds ncgen's error
		// output.
		Process process = new ProcessBuilder("ncgen", "-k", "classic", "-o", nc.getPath(), cdlFile.toString()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) throw new IOException("ncgen failed: " + output);
		return nc;
	}
}
