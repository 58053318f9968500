/*
 * Each test writes a netCDF file with ncgen, parses it with one importer through
 * ImportedText.parse and compares the text that ImportedText.text renders from the handler's
 * content. The helper wanted builds a header with only a parameter and a geometry. The profile and
 * WDSS2 parsers read their node labels or grid from such a header. The Hydralab test also runs
 * with a configured location, and the tidal test shows that a parser configured through properties
 * gives the same result as an unconfigured one.
 */
package nl.ixvodex.netcdf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import nl.ixvodex.util.Properties;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.GeometryUtils;
import nl.ixvodex.util.coverage.ProfileGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Profiles, vertical profiles and WDSS2 sparse grids through NetcdfTimeSeriesParser, Hydralab and tidal extremes
 * through their own importers, with the host's content handler.
 */
class ProfileAndOtherImportTest {
	@TempDir
	Path dir;

	/**
	 * The location stays unset, which is why the profile and WDSS2 lines below start with null/.
	 */
	private static DefaultTimeSeriesHeader wanted(String parameterId, Geometry geometry) {
		DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
		header.setParameterId(parameterId);
		header.setGeometry(geometry);
		return header;
	}

	@Test
	void profileValuesPickedByTheNodeLabelsOfTheWantedHeader() throws Exception {
		File file = Ncgen.ncgen(dir, "prof.nc", "netcdf prof {\ndimensions: time = 2 ; nonodes = 3 ; nchar = 3 ;\nvariables:\n"
				+ " double time(time) ; time:units = \"seconds since 2024-02-01 00:00:00\" ; time:standard_name = \"time\" ;\n"
				+ " char nodenames(nonodes, nchar) ; nodenames:cf_role = \"timeseries_id\" ;\n"
				+ " short wl(time, nonodes) ; wl:units = \"m\" ; wl:scale_factor = 0.01 ; wl:add_offset = 5. ; wl:_FillValue = -999s ;\n"
				+ "data:\n time = 0, 1800 ;\n nodenames = \"n1\", \"n2\", \"n3\" ;\n wl = 120, 130, -999, 140, 150, 160 ;\n}\n");
		// The node points get NaN coordinates, since the values are matched by label alone.
		GeoPoint unknown = GeoDatum.WGS_1984.createXYZ(Double.NaN, Double.NaN, Double.NaN);
		// The two labels are in reverse file order, so the series holds n3 then n1: n2 is dropped
		// and the wanted geometry's order wins.
		ProfileGeometry profile = new ProfileGeometry(new GeoPoint[] {unknown, unknown}, new String[] {"n3", "n1"});
		// Values are unpacked as raw × 0.01 + 5. At time 0, n3 holds the fill -999, giving NaN,
		// and n1 holds 120, giving 6.2; at 1800 s, n3 holds 160, giving 6.6, and n1 holds 140,
		// giving 6.4.
		assertEquals("null/wl: 2024-02-01T00:00:00Z=[NaN, 6.2] 2024-02-01T00:30:00Z=[6.6, 6.4]\n",
				ImportedText.text(ImportedText.parse(new NetcdfTimeSeriesParser("NETCDF-CF_PROFILE"), file, wanted("wl", profile))));
	}

	@Test
	void verticalProfilesPerLocation() throws Exception {
		// No wanted headers are passed, so the stations s1 and s2 come from the timeseries_id
		// variable. depth and temp run (time, layer, station), so at 00:00 s1 has depths 1, 2, 3
		// with raw 100, 110, 120 (× 0.1 = 10, 11, 12). s2 has depths 4, 5, 6 with raw 200, 210 and
		// the fill -1, so its axis is 4, 5 only at that time.
		File file = Ncgen.ncgen(dir, "vprof.nc", "netcdf vprof {\ndimensions: time = 2 ; layer = 3 ; station = 2 ; len = 2 ;\nvariables:\n"
				+ " double time(time) ; time:units = \"hours since 2024-06-01 00:00:00\" ; time:standard_name = \"time\" ;\n"
				+ " char station(station, len) ; station:cf_role = \"timeseries_id\" ;\n"
				+ " float depth(time, layer, station) ; depth:units = \"m\" ; depth:positive = \"down\" ;\n"
				+ " short temp(time, layer, station) ; temp:units = \"degC\" ; temp:scale_factor = 0.1 ; temp:_FillValue = -1s ; temp:coordinates = \"depth\" ;\n"
				+ "data:\n time = 0, 1 ;\n station = \"s1\", \"s2\" ;\n depth = 1, 4, 2, 5, 3, 6, 1, 4, 2, 5, 3, 6 ;\n"
				+ " temp = 100, 200, 110, 210, 120, -1, 130, 230, 140, 240, 150, 250 ;\n}\n");
		// a missing value drops its layer from the profile
		assertEquals("s1/temp: 2024-06-01T00:00:00Z=depth[1.0, 2.0, 3.0][10.0, 11.0, 12.0] 2024-06-01T01:00:00Z=depth[1.0, 2.0, 3.0][13.0, 14.0, 15.0]\n"
				+ "s2/temp: 2024-06-01T00:00:00Z=depth[4.0, 5.0][20.0, 21.0] 2024-06-01T01:00:00Z=depth[4.0, 5.0, 6.0][23.0, 24.0, 25.0]\n",
				ImportedText.text(ImportedText.parse(new NetcdfTimeSeriesParser("NETCDF-CF VERTICAL PROFILE"), file)));
	}

	@Test
	void wdss2RunsOnTheConfiguredGrid() throws Exception {
		// The global :Time, in seconds, gives the single time, and :MissingData marks the second
		// run's value.
		File file = Ncgen.ncgen(dir, "wdss2.nc", "netcdf wdss2 {\ndimensions: pixel = 3 ;\nvariables:\n"
				+ " float Reflectivity(pixel) ;\n short pixel_x(pixel) ;\n short pixel_y(pixel) ;\n int pixel_count(pixel) ;\n"
				+ " :Time = 1717200000. ; :MissingData = -99900.f ;\n"
				+ "data:\n Reflectivity = 10, -99900, 30 ;\n pixel_x = 0, 1, 2 ;\n pixel_y = 1, 0, 2 ;\n pixel_count = 2, 1, 1 ;\n}\n");
		// pixel_x is the row, pixel_y the column of the first cell of a run of pixel_count cells
		Geometry grid = GeometryUtils.createRegularGrid(GeoDatum.WGS_1984, 3, 3, 0.5, 2.5, 1, 1);
		// Cells are filled row-major on the 3 × 3 grid. The run at row 0, column 1 of two cells
		// puts 10 in cells 1 and 2. The MissingData run at row 1, column 0 leaves NaN, and the run
		// at row 2, column 2 puts 30 in cell 8; cells no run covers stay NaN.
		assertEquals("null/Reflectivity: 2024-06-01T00:00:00Z=[NaN, 10.0, 10.0, NaN, NaN, NaN, NaN, NaN, 30.0]\n",
				ImportedText.text(ImportedText.parse(new NetcdfTimeSeriesParser("NETCDF-WDSS2_SPARSE_LAT_LON_GRID"), file, wanted("Reflectivity", grid))));
	}

	@Test
	void hydralabVariablesAreLocations() throws Exception {
		// Each variable becomes its own location. wg1 is raw × 0.001 with -32767 as missing, so
		// 100 gives 0.1 and the middle time gives NaN. u2 has no long name and keeps its variable
		// name as parameter; times are fractional seconds, so 0.5 shows as .500Z.
		File file = Ncgen.ncgen(dir, "hlab.nc", "netcdf hlab {\ndimensions: time = 3 ; one = 1 ;\nvariables:\n"
				+ " double time(time) ; time:units = \"seconds since 2024-08-01 12:00:00\" ; time:standard_name = \"time\" ;\n"
				+ " short wg1(time, one) ; wg1:units = \"m\" ; wg1:scale_factor = 0.001 ; wg1:missing_value = -32767s ; wg1:long_name = \"wave gauge\" ;\n"
				+ " float u2(time) ; u2:units = \"m/s\" ;\n"
				+ "data:\n time = 0, 0.5, 1 ;\n wg1 = 100, -32767, 300 ;\n u2 = 0.5, 0.25, 0.125 ;\n}\n");
		// the parameter is the long name (identification method 2), else the variable name
		assertEquals("wg1/wave gauge: 2024-08-01T12:00:00Z=0.1 2024-08-01T12:00:00.500Z=NaN 2024-08-01T12:00:01Z=0.3\n"
				+ "u2/u2: 2024-08-01T12:00:00Z=0.5 2024-08-01T12:00:00.500Z=0.25 2024-08-01T12:00:01Z=0.125\n",
				ImportedText.text(ImportedText.parse(new NetcdfHydralabTimeSeriesParser(), file)));
		// With a configured header for location and parameter u2, only that series is imported,
		// and wg1 is left out.
		DefaultTimeSeriesHeader configured = wanted("u2", null);
		configured.setLocationId("u2");
		assertEquals("u2/u2: 2024-08-01T12:00:00Z=0.5 2024-08-01T12:00:00.500Z=0.25 2024-08-01T12:00:01Z=0.125\n",
				ImportedText.text(ImportedText.parse(new NetcdfHydralabTimeSeriesParser(), file, configured)));
	}

	@Test
	void tidalExtremesWithAndWithoutVariablesProperty() throws Exception {
		// analysis_time, in minutes since the epoch, becomes the forecast time of every series.
		// hw_time minutes 10 and 755 give 00:10 and 12:35. For s2 the first level is the fill
		// (NaN) at 00:20, and the second extreme has a fill time, so it is dropped.
		File file = Ncgen.ncgen(dir, "tidal.nc", "netcdf tidal {\ndimensions: stations = 2 ; hwlwno = 2 ; len = 4 ;\nvariables:\n"
				+ " char station_id(stations, len) ;\n char station_names(stations, len) ;\n"
				+ " double analysis_time ; analysis_time:units = \"minutes since 1970-01-01 00:00:00.0 +0000\" ;\n"
				+ " double hw(stations, hwlwno) ; hw:units = \"m\" ; hw:coordinates = \"station_id hw_num hw_time\" ; hw:_FillValue = 9.96921e+36 ;\n"
				+ " double hw_time(stations, hwlwno) ; hw_time:units = \"minutes since 2024-09-01 00:00:00\" ; hw_time:_FillValue = 9.96921e+36 ;\n"
				+ " int hw_num(stations, hwlwno) ; hw_num:units = \"n-th tidal wave since reference wave\" ; hw_num:coordinates = \"station_id hw_time\" ;\n"
				+ "data:\n station_id = \"s1\", \"s2\" ;\n station_names = \"One\", \"Two\" ;\n analysis_time = 28740960 ;\n"
				+ " hw = 1.5, 1.6, 9.96921e+36, 2.5 ;\n hw_time = 10, 755, 20, 9.96921e+36 ;\n hw_num = 100, 101, -2147483647, 201 ;\n}\n");
		// a missing time drops the extreme, a missing level is NaN and a missing wave number -1
		String expected = "s1/hw fc=2024-08-24T00:00:00Z: 2024-09-01T00:10:00Z=1.5 2024-09-01T12:35:00Z=1.6\n"
				+ "s1/hw_num fc=2024-08-24T00:00:00Z: 2024-09-01T00:10:00Z=100.0 2024-09-01T12:35:00Z=101.0\n"
				+ "s2/hw fc=2024-08-24T00:00:00Z: 2024-09-01T00:20:00Z=NaN\n"
				+ "s2/hw_num fc=2024-08-24T00:00:00Z: 2024-09-01T00:20:00Z=-1.0\n";
		// without properties the variables are found through their coordinates attributes
		assertEquals(expected, ImportedText.text(ImportedText.parse(new NetCdfTidalTimeSeriesParser(), file)));

		// The properties name hw as the variable to read and list hw_time and hw_num for it, the
		// same variables its coordinates attribute points at; the result must match the
		// unconfigured run.
		NetCdfTidalTimeSeriesParser configured = new NetCdfTidalTimeSeriesParser();
		Properties.Builder properties = new Properties.Builder();
		properties.addString("variables", "hw");
		properties.addString("hw", "hw_time,hw_num");
		configured.setProperties(properties.build());
		assertEquals(expected, ImportedText.text(ImportedText.parse(configured, file)));
	}
}
