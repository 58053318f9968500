/*
 * Checks the NETCDF-CF_SPECTRUM and NETCDF-CF_SPECTRUM_TEMP import types of
 * NetcdfTimeSeriesParser. Each test has Ncgen write a small CDL file into a temporary directory,
 * parses it through ImportedText and compares the rendered text of every series. A series line
 * gives location/parameter, then for each time the domain axes with their values and the flattened
 * spectrum. Fill values come out as NaN, and scale_factor is applied.
 */
package nl.ixvodex.netcdf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Wave spectra through NetcdfTimeSeriesParser (NETCDF-CF_SPECTRUM and the older NETCDF-CF_SPECTRUM_TEMP) and the
 * host's content handler.
 */
class SpectrumImportTest {
	/**
	 * JUnit fills this with a temporary directory for the test, where Ncgen writes its .nc files.
	 */
	@TempDir
	Path dir;

	/**
	 * Shared CDL header: two times, and two stations named through a char array with cf_role
	 * timeseries_id. The frequency (2) and direction (3) axes carry their standard_name, and each
	 * test appends its own data variables.
	 */
	private static final String HEAD = "dimensions: time = 2 ; stations = 2 ; len = 3 ; wave_frequency = 2 ; wave_direction = 3 ;\nvariables:\n"
			+ " double time(time) ; time:standard_name = \"time\" ; time:units = \"minutes since 2024-01-01 00:00:00.0 +0000\" ;\n"
			+ " char station_id(stations, len) ; station_id:cf_role = \"timeseries_id\" ;\n"
			+ " float wave_frequency(wave_frequency) ; wave_frequency:standard_name = \"sea_surface_wave_spectral_frequency\" ;\n"
			+ " float wave_direction(wave_direction) ; wave_direction:standard_name = \"sea_surface_wave_spectral_direction\" ;\n";
	/**
	 * Axis data for HEAD: times 0 and 60 minutes give 00:00Z and 01:00Z.
	 */
	private static final String AXES = " time = 0, 60 ;\n station_id = \"K13\", \"EPL\" ;\n wave_frequency = 0.1, 0.2 ;\n wave_direction = 0, 120, 240 ;\n";

	@Test
	void spectrum2DPerStation() throws Exception {
		// spec is stored as time, station, frequency, direction, with direction varying fastest.
		// So K13 at time 0 holds 0, 1, 2 at 0.1 Hz and 10, 11, 12 at 0.2 Hz, and EPL's last value
		// at time 0 is the fill -9999.
		File file = Ncgen.ncgen(dir, "s2d.nc", "netcdf s2d {\n" + HEAD
				+ " float spec(time, stations, wave_frequency, wave_direction) ; spec:units = \"m2/Hz/deg\" ; spec:_FillValue = -9999.f ;\n"
				+ "data:\n" + AXES + " spec = 0, 1, 2, 10, 11, 12, 100, 101, 102, 110, 111, -9999, 1000, 1001, 1002, 1010, 1011, 1012, 1100, 1101, 1102, 1110, 1111, 1112 ;\n}\n");
		// the header lists the axes in reverse: direction, then frequency
		String expected = "K13/spec: 2024-01-01T00:00:00Z=wave_direction[0.0, 120.0, 240.0]wave_frequency[0.1, 0.2][0.0, 10.0, 1.0, 11.0, 2.0, 12.0]"
				+ " 2024-01-01T01:00:00Z=wave_direction[0.0, 120.0, 240.0]wave_frequency[0.1, 0.2][1000.0, 1010.0, 1001.0, 1011.0, 1002.0, 1012.0]\n"
				+ "EPL/spec: 2024-01-01T00:00:00Z=wave_direction[0.0, 120.0, 240.0]wave_frequency[0.1, 0.2][100.0, 110.0, 101.0, 111.0, 102.0, NaN]"
				+ " 2024-01-01T01:00:00Z=wave_direction[0.0, 120.0, 240.0]wave_frequency[0.1, 0.2][1100.0, 1110.0, 1101.0, 1111.0, 1102.0, 1112.0]\n";
		// The output runs direction-major with frequency fastest, so K13 at time 0 gives 0, 10
		// (direction 0), then 1, 11, then 2, 12. EPL's -9999 becomes NaN.
		assertEquals(expected, ImportedText.text(ImportedText.parse(new NetcdfTimeSeriesParser("NETCDF-CF_SPECTRUM"), file)));
	}

	@Test
	void oneDomainAxisIs1DAndThreeAreSkipped() throws Exception {
		// Adds a dimension one of length 1, so spec3 has three domain axes (frequency, direction,
		// one). The output is expected to hold neither spec3 nor the variable one.
		File file = Ncgen.ncgen(dir, "s1d.nc", "netcdf s1d {\n" + HEAD.replace("wave_direction = 3 ;", "wave_direction = 3 ; one = 1 ;")
				+ " short spec1d(time, stations, wave_frequency) ; spec1d:units = \"m2/Hz\" ; spec1d:scale_factor = 0.5 ;\n"
				+ " float one(one) ;\n float spec3(time, stations, wave_frequency, wave_direction, one) ;\n"
				+ "data:\n" + AXES + " spec1d = 0, 1, 2, 3, 4, 5, 6, 7 ;\n one = 1 ;\n}\n");
		// spec1d values 0..7 run in time, station, frequency order and are multiplied by the scale
		// 0.5. K13 at time 0 is 0, 1 → 0.0, 0.5 and EPL is 2, 3 → 1.0, 1.5; time 1 continues with
		// 4..7.
		assertEquals("K13/spec1d: 2024-01-01T00:00:00Z=wave_frequency[0.1, 0.2][0.0, 0.5] 2024-01-01T01:00:00Z=wave_frequency[0.1, 0.2][2.0, 2.5]\n"
				+ "EPL/spec1d: 2024-01-01T00:00:00Z=wave_frequency[0.1, 0.2][1.0, 1.5] 2024-01-01T01:00:00Z=wave_frequency[0.1, 0.2][3.0, 3.5]\n",
				ImportedText.text(ImportedText.parse(new NetcdfTimeSeriesParser("NETCDF-CF_SPECTRUM"), file)));
	}

	@Test
	void deprecated1DSpectraPerLocationName() throws Exception {
		// This file has no cf_role and no standard_name on its axis. The locations come from
		// location_name, the frequency axis is a variable named frequency with units Hz, and the
		// time units carry an offset of +01:00.
		File file = Ncgen.ncgen(dir, "spt.nc", "netcdf spt {\ndimensions: time = 2 ; location = 2 ; frequency = 3 ; len = 2 ;\nvariables:\n"
				+ " double time(time) ; time:standard_name = \"time\" ; time:units = \"hours since 2024-01-01 00:00:00 +01:00\" ;\n"
				+ " char location_name(location, len) ;\n float frequency(frequency) ; frequency:units = \"Hz\" ;\n"
				+ " short energy(time, location, frequency) ; energy:units = \"m2/Hz\" ; energy:scale_factor = 0.5 ; energy:_FillValue = -1s ;\n"
				+ "data:\n time = 1, 2 ;\n location_name = \"L1\", \"L2\" ;\n frequency = 0.1, 0.2, 0.3 ;\n energy = 1, 2, 3, 4, 5, -1, 7, 8, 9, 10, 11, 12 ;\n}\n");
		// Hours 1 and 2 at +01:00 give 00:00Z and 01:00Z. L1's energy 1, 2, 3 times 0.5 gives 0.5,
		// 1.0, 1.5. L2's raw -1 equals _FillValue and comes out as NaN, not -0.5.
		assertEquals("L1/energy: 2024-01-01T00:00:00Z=frequency[0.1, 0.2, 0.3][0.5, 1.0, 1.5] 2024-01-01T01:00:00Z=frequency[0.1, 0.2, 0.3][3.5, 4.0, 4.5]\n"
				+ "L2/energy: 2024-01-01T00:00:00Z=frequency[0.1, 0.2, 0.3][2.0, 2.5, NaN] 2024-01-01T01:00:00Z=frequency[0.1, 0.2, 0.3][5.0, 5.5, 6.0]\n",
				ImportedText.text(ImportedText.parse(new NetcdfTimeSeriesParser("NETCDF-CF_SPECTRUM_TEMP"), file)));
	}
}
