/*
 * Writes a small station file with ncgen and exports three of its variables with
 * NetcdfToCsvUtils.exportToCsv, in an order different from the file's. The test then compares the
 * CSV lines, read back with the default charset.
 */
package nl.ixvodex.netcdf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Equal-length variables dumped to CSV, one row per element, a char variable as one string per row.
 */
class NetcdfToCsvUtilsTest {
	@TempDir
	Path dir;

	@Test
	void exportsVariablesAsColumns() throws Exception {
		File nc = Ncgen.ncgen(dir, "stations.nc", "netcdf stations {\ndimensions: station = 3 ; len = 6 ;\nvariables:\n"
				+ " char name(station, len) ;\n double lat(station) ;\n int id(station) ;\n"
				+ "data:\n name = \"alpha\", \"beta\", \"gamma\" ;\n lat = 52.5, 53, 51.25 ;\n id = 7, 8, 9 ;\n}\n");
		File csv = dir.resolve("stations.csv").toFile();

		NetcdfToCsvUtils.exportToCsv(nc, csv, "name", "id", "lat");

		// Columns follow the argument order, not the file's. The char variable of width 6 shows as
		// its string, and doubles print as Java prints them, so 53 becomes 53.0.
		assertEquals(List.of("name,id,lat", "alpha,7,52.5", "beta,8,53.0", "gamma,9,51.25"), Files.readAllLines(csv.toPath(), Charset.defaultCharset()));
	}
}
