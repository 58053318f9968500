/*
 * Runs the server-backed NetCDF import parsers against a local DataServer serving files built in a
 * temporary directory, and checks the series, times and grid values they deliver through
 * TimeSeriesImportContent. Each test writes its data with grid or Ncgen, starts the server with
 * serve, configures a parser and parses with ImportedText.parse and credentials. Expected numbers
 * follow from the temp formula in grid, so each names its time, depth and cell. The server is
 * stopped after every test.
 */
package nl.ixvodex.netcdf;

import static nl.ixvodex.netcdf.ImportedText.coverage;
import static nl.ixvodex.netcdf.ImportedText.parse;
import static nl.ixvodex.netcdf.ImportedText.properties;
import static nl.ixvodex.netcdf.ImportedText.text;
import static nl.ixvodex.netcdf.ImportedText.time;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import nl.ixvodex.fews.system.data.timeseries.TimeSeriesImportContent;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.coverage.GeometryUtils;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.DataServer;

/**
 * The importers that download a NetCDF subset (Matroos, CMEMS with CAS login, HYCOM NCSS, WCS GetCoverage)
 * against the stand-in server, through the host's content handler.
 */
class DownloadServerParsersTest {
	/**
	 * JUnit gives each test a fresh directory; it is handed to DataServer.start, and paths passed
	 * to grid are relative to it.
	 */
	@TempDir
	Path data;

	private DataServer server;

	@AfterEach
	void stop() {
		// A test that fails before calling serve leaves server null.
		if (server != null) server.stop();
	}

	private String serve() throws IOException {
		// Port 0 is passed and the actual port read back with getPort to build the base URL; tests
		// passing a password other than pw expect the import to fail.
		server = DataServer.start(0, data.toFile(), "user", "pw");
		return "http://localhost:" + server.getPort();
	}

	/**
	 * temp (and salt = 35) over time, [depth 0.5 and 10,] lat 52-53, lon 4-6: temp = 10 * time index + depth index + cell / 10,
	 * cells row by row from the south-west one.
	 */
	private void grid(String path, String timeUnits, double[] times, boolean layers, boolean salt) throws Exception {
		Path file = data.resolve(path);
		Files.createDirectories(file.getParent());
		// Depths per time: 2 with layers, else 1; it sets both the value count and the depth index
		// in the formula.
		int depths = layers ? 2 : 1;
		StringBuilder temp = new StringBuilder();
		// Index i runs over time, depth, cell in file order; with layers, i = 20 gives time 20 /
		// 12 = 1, depth 20 / 6 % 2 = 1, cell 20 % 6 = 2, so temp 10 + 1 + 0.2 = 11.2. Cells 0-2
		// are lat 52 at lon 4, 5, 6; cells 3-5 are lat 53.
		for (int i = 0; i < times.length * depths * 6; i++) temp.append(i == 0 ? "" : ", ").append(10 * (i / (6 * depths)) + i / 6 % depths + i % 6 / 10f);
		String dims = layers ? "time, depth, lat, lon" : "time, lat, lon";
		StringBuilder time = new StringBuilder();
		for (double t : times) time.append(time.length() == 0 ? "" : ", ").append(t);
		// The depth dimension and variable are always declared; without layers the data variables
		// just leave it out of their dims. The salt list repeats "35, " one time fewer than the
		// value count and ends with "35", so it has no trailing comma.
		Ncgen.ncgen(file.getParent(), file.getFileName().toString(), "netcdf g {\ndimensions: time = " + times.length + " ; depth = 2 ; lat = 2 ; lon = 3 ;\nvariables:\n"
				+ " double time(time) ; time:standard_name = \"time\" ; time:units = \"" + timeUnits + "\" ; time:axis = \"T\" ;\n"
				+ " float depth(depth) ; depth:units = \"m\" ; depth:positive = \"down\" ; depth:axis = \"Z\" ;\n"
				+ " float lat(lat) ; lat:units = \"degrees_north\" ; lat:axis = \"Y\" ;\n float lon(lon) ; lon:units = \"degrees_east\" ; lon:axis = \"X\" ;\n"
				+ " float temp(" + dims + ") ; temp:units = \"degC\" ;\n" + (salt ? " float salt(" + dims + ") ; salt:units = \"1e-3\" ;\n" : "")
				+ "data:\n time = " + time + " ;\n depth = 0.5, 10 ;\n lat = 52, 53 ;\n lon = 4, 5, 6 ;\n temp = " + temp + " ;\n"
				+ (salt ? " salt = " + "35, ".repeat(times.length * depths * 6 - 1) + "35 ;\n" : "") + "}\n");
	}

	/** The parameter and the times (ISO, UTC) of series s. */
	private static List<String> times(TimeSeriesContent content, int s) {
		// Leaves series s and the last content time selected, which later asserts rely on when
		// they read the header or values.
		content.setTimeSeriesIndex(s);
		List<String> result = new ArrayList<>(List.of(content.getTimeSeriesHeader().getParameterId()));
		for (int t = 0; t < content.getContentTimeCount(); t++) {
			content.setContentTimeIndex(t);
			// Instant.toString gives ISO-8601 in UTC, e.g. 2024-01-01T01:00:00Z; times where the
			// series has no value are left out.
			if (content.isTimeAvailable()) result.add(Instant.ofEpochMilli(content.getTime()).toString());
		}
		return result;
	}

	/** A configured series of the host: parameter, WGS 1984 grid rows x cols with the given north-west cell centre and cell size, height. */
	private static DefaultTimeSeriesHeader header(String parameter, int rows, int cols, double x, double y, double cellSize, double height) {
		// DefaultTimeSeriesHeader has no height setter, so an anonymous subclass returns the given
		// height; e.g. -0.5 picks the 0.5 m layer in the tests below.
		DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader() {
			@Override
			public double getHeight() {
				return height;
			}
		};
		header.setLocationId("area");
		header.setParameterId(parameter);
		// E.g. rows 1, cols 2, x 5, y 53 and size 1 give cell centres lon 5 and 6 at lat 53.
		header.setGeometry(GeometryUtils.createRegularGrid(GeoDatum.WGS_1984, rows, cols, x, y, cellSize, cellSize));
		return header;
	}

	@Test
	void matroosGetNetcdfGridAndScalar() throws Exception {
		grid("maps2d/hirlam.nc", "hours since 2024-01-01", new double[] {0, 1, 2}, false, true);
		// waterlevel is laid out time by station: 0.5 HOEK and 1.1 DENH at minute 0, then -999,
		// the fill value read as NaN, and 1.2 at minute 10.
		Ncgen.ncgen(Files.createDirectories(data.resolve("series")), "dcsm.nc", "netcdf s {\ndimensions: time = 2 ; stations = 2 ; len = 4 ;\nvariables:\n"
				+ " double time(time) ; time:standard_name = \"time\" ; time:units = \"minutes since 2024-01-01 00:00:00 +01:00\" ;\n"
				+ " char station_id(stations, len) ; station_id:cf_role = \"timeseries_id\" ;\n"
				+ " float waterlevel(time, stations) ; waterlevel:units = \"m\" ; waterlevel:_FillValue = -999.f ;\n"
				+ "data:\n time = 0, 10 ;\n station_id = \"HOEK\", \"DENH\" ;\n waterlevel = 0.5, 1.1, -999, 1.2 ;\n}\n");
		String url = serve();

		MatroosNetcdfTimeSeriesParser gridParser = new MatroosNetcdfGridTimeSeriesParser();
		gridParser.setProperties(properties("database", "maps2d", "source", "hirlam"));
		gridParser.setTimeZero(time("2024-01-01T00:00:00Z"));
		TimeSeriesImportContent grids = parse(gridParser, url, "user", "pw");
		assertEquals(List.of("temp", "2024-01-01T00:00:00Z", "2024-01-01T01:00:00Z", "2024-01-01T02:00:00Z"), times(grids, 0));
		// The third time gives 10 * 2 = 20; the lat 53 row (cells 3-5: 20.3 to 20.5) comes before
		// the lat 52 row (cells 0-2), so rows are listed north first.
		assertArrayEquals(new float[] {20.3f, 20.4f, 20.5f, 20f, 20.1f, 20.2f}, coverage(grids, 2));
		assertEquals("salt", times(grids, 1).get(0));

		MatroosNetcdfTimeSeriesParser scalarParser = new MatroosNetcdfScalarTimeSeriesParser();
		scalarParser.setProperties(properties("database", "series", "source", "dcsm"));
		scalarParser.setTimeZero(time("2024-01-01T00:00:00Z"));
		// times in +01:00
		assertEquals("HOEK/waterlevel: 2023-12-31T23:00:00Z=0.5 2023-12-31T23:10:00Z=NaN\nDENH/waterlevel: 2023-12-31T23:00:00Z=1.1 2023-12-31T23:10:00Z=1.2\n",
				text(parse(scalarParser, url, "user", "pw")));
		// a refused download fails the import with the server's answer
		IOException e = assertThrows(IOException.class, () -> parse(scalarParser, url, "user", "wrong"));
		assertTrue(e.getMessage().contains("401"), e.getMessage());
	}

	@Test
	void matroosMapSubsetOfFieldsExtentAndPeriod() throws Exception {
		grid("hirlam.nc", "hours since 2024-01-01", new double[] {0, 1, 2}, false, true);
		MatroosNetcdfMapTimeSeriesServerParser parser = new MatroosNetcdfMapTimeSeriesServerParser();
		// The 1x1 header names the parameter, but the extent property (lon 4.5-6.5, lat 52.5-53.5)
		// decides the subset: lat 53 at lon 5 and 6, cells 4 and 5, which at hour 1 give 10.4 and
		// 10.5.
		parser.setTimeSeriesHeaders(new TimeSeriesHeader[] {header("temp", 1, 1, 5, 53, 1, Double.NaN)});
		parser.setPeriod(new Period(time("2024-01-01T01:00:00Z"), time("2024-01-01T02:00:00Z")));
		parser.setTimeZero(time("2024-01-01T00:00:00Z"));
		parser.setProperties(properties("map", "hirlam", "extent", "coordsys=WGS84@xmin=4.5@xmax=6.5@ymin=52.5@ymax=53.5"));
		TimeSeriesImportContent content = parse(parser, serve(), "user", "pw");
		assertEquals(1, content.getTimeSeriesCount());
		assertEquals(List.of("temp", "2024-01-01T01:00:00Z", "2024-01-01T02:00:00Z"), times(content, 0));
		assertArrayEquals(new float[] {10.4f, 10.5f}, coverage(content, 0));
	}

	@Test
	void matroosSpectrumOfTheStationAtTheHeaderPoint() throws Exception {
		Ncgen.ncgen(data, "waves.nc", "netcdf w {\ndimensions: time = 2 ; stations = 2 ; frequency = 3 ; len = 3 ;\nvariables:\n"
				+ " double time(time) ; time:standard_name = \"time\" ; time:units = \"hours since 2024-01-01\" ;\n"
				+ " char station_id(stations, len) ; station_id:cf_role = \"timeseries_id\" ;\n"
				+ " double lat(stations) ; lat:units = \"degrees_north\" ;\n double lon(stations) ; lon:units = \"degrees_east\" ;\n"
				+ " float frequency(frequency) ; frequency:standard_name = \"sea_surface_wave_spectral_frequency\" ; frequency:units = \"Hz\" ;\n"
				+ " float VaDens(time, stations, frequency) ; VaDens:units = \"m2 Hz-1\" ;\n"
				+ "data:\n time = 0, 1 ;\n station_id = \"EUR\", \"K13\" ;\n lat = 52, 53.2 ;\n lon = 3.25, 3.2 ;\n frequency = 0.05, 0.1, 0.2 ;\n"
				+ " VaDens = 1, 2, 3, 4, 5, 6, 1.5, 2.5, 3.5, 4.5, 5.5, 6.5 ;\n}\n");
		MatroosNetcdfSpectrumTimeSeriesParser parser = new MatroosNetcdfSpectrumTimeSeriesParser();
		// The header point 3.2, 53.2 matches station K13, not EUR at 3.25, 52; its domain id freq
		// replaces the file's name frequency in the result.
		DefaultTimeSeriesHeader header = header("VaDens", 1, 1, 3.2, 53.2, 0.1, Double.NaN);
		header.setDomainParameterIds(new String[] {"freq"});
		parser.setTimeSeriesHeaders(new TimeSeriesHeader[] {header});
		// Only hour 1 of the file lies in the period, so one time remains.
		parser.setPeriod(new Period(time("2024-01-01T01:00:00Z"), time("2024-01-01T06:00:00Z")));
		parser.setProperties(properties("map", "waves"));
		TimeSeriesImportContent content = parse(parser, serve(), "user", "pw");
		assertEquals(List.of("VaDens", "2024-01-01T01:00:00Z"), times(content, 0));
		assertEquals("K13", content.getTimeSeriesHeader().getLocationId());
		assertEquals("freq", content.getTimeSeriesHeader().getDomainParameterId(0));
		float[] axis = new float[3];
		content.readDomainAxisValues(0, axis);
		assertArrayEquals(new float[] {0.05f, 0.1f, 0.2f}, axis);
		float[] values = new float[3];
		// VaDens is time, station, frequency, so hour 1 at K13 is the last triple 4.5, 5.5, 6.5.
		content.readValues(values);
		assertArrayEquals(new float[] {4.5f, 5.5f, 6.5f}, values);
	}

	private static CmemsNetcdfMapTimeSeriesServerParser cmems(String url, String product, String dataType, String start, String end) {
		CmemsNetcdfMapTimeSeriesServerParser parser = new CmemsNetcdfMapTimeSeriesServerParser();
		// Both headers cover the whole 2x3 grid from lon 4, lat 53 at height -0.5, the 0.5 m depth
		// layer.
		parser.setTimeSeriesHeaders(new TimeSeriesHeader[] {header("temp", 2, 3, 4, 53, 1, -0.5), header("salt", 2, 3, 4, 53, 1, -0.5)});
		parser.setPeriod(new Period(time(start), time(end)));
		// TICKET_URL points the login at the server's /cas/v1/tickets path; DATA_TYPE differs per
		// product: HOURLY, DAILY or MONTHLY.
		parser.setProperties(properties("TICKET_URL", url + "/cas/v1/tickets", "service", "GLOBAL-TDS", "product", product, "DATA_TYPE", dataType));
		return parser;
	}

	@Test
	void cmemsHourlySubsetsBehindCasLogin() throws Exception {
		grid("GLOBAL-TDS/hourly.nc", "hours since 2024-01-01", new double[] {0, 1, 2, 3}, true, true);
		String url = serve();
		String motu = url + "/motu-web/Motu?action=productdownload";
		// windows 00:30-01:30 and 01:30-02:00, top layer only
		TimeSeriesImportContent content = parse(cmems(url, "hourly", "HOURLY", "2024-01-01T00:30:00Z", "2024-01-01T02:00:00Z"), motu, "user", "pw");
		assertEquals(List.of("temp", "2024-01-01T01:00:00Z", "2024-01-01T02:00:00Z"), times(content, 0));
		// Hour 1 at depth index 0 gives 10 + 0 + cell / 10; the 10 m layer would have given 11.x.
		assertArrayEquals(new float[] {10.3f, 10.4f, 10.5f, 10f, 10.1f, 10.2f}, coverage(content, 0));
		assertEquals("salt", times(content, 1).get(0));

		// the CAS server refuses the credentials
		assertThrows(IllegalStateException.class, () -> parse(cmems(url, "hourly", "HOURLY", "2024-01-01T00:30:00Z", "2024-01-01T02:00:00Z"), motu, "user", "wrong"));
		// a period outside the product: Motu answers a text/html error page, which is skipped
		assertEquals(0, parse(cmems(url, "hourly", "HOURLY", "2024-02-01T00:00:00Z", "2024-02-01T01:00:00Z"), motu, "user", "pw").getTimeSeriesCount());
	}

	@Test
	void cmemsAllLayersAtOnceLeavesOutHeadersWithoutGridOrHeight() throws Exception {
		grid("GLOBAL-TDS/hourly.nc", "hours since 2024-01-01", new double[] {0, 1, 2, 3}, true, true);
		String url = serve();
		CmemsNetcdfMapTimeSeriesServerParser parser = cmems(url, "hourly", "HOURLY", "2024-01-01T00:30:00Z", "2024-01-01T01:30:00Z");
		// Of the three headers, the one without geometry and the temp one with NaN height are
		// expected to be left out, so one series remains.
		DefaultTimeSeriesHeader noGrid = header("salt", 2, 3, 4, 53, 1, -0.5);
		noGrid.setGeometry(null);
		parser.setTimeSeriesHeaders(new TimeSeriesHeader[] {noGrid, header("temp", 2, 3, 4, 53, 1, -0.5), header("temp", 2, 3, 4, 53, 1, Double.NaN)});
		parser.setProperties(properties("TICKET_URL", url + "/cas/v1/tickets", "service", "GLOBAL-TDS", "product", "hourly", "importAllLayersAtOnce", "true"));
		TimeSeriesImportContent content = parse(parser, url + "/motu-web/Motu?action=productdownload", "user", "pw");
		assertEquals(1, content.getTimeSeriesCount());
		assertEquals(List.of("temp", "2024-01-01T01:00:00Z"), times(content, 0));
		assertArrayEquals(new float[] {10.3f, 10.4f, 10.5f, 10f, 10.1f, 10.2f}, coverage(content, 0));
	}

	@Test
	void cmemsDailyWindowsFromNoonToNoonAndMonthlyWindowsOfWholeMonths() throws Exception {
		// Hours 12, 36, 60 and 84 are noon on 1 to 4 January.
		grid("GLOBAL-TDS/daily.nc", "hours since 2024-01-01", new double[] {12, 36, 60, 84}, true, true);
		// In leap year 2024, days 0, 14, 31, 45, 60, 74 and 91 are 1 and 15 January, 1 and 15
		// February, 1 and 15 March and 1 April.
		grid("GLOBAL-TDS/monthly.nc", "days since 2024-01-01", new double[] {0, 14, 31, 45, 60, 74, 91}, true, true);
		String url = serve();
		String motu = url + "/motu-web/Motu?action=productdownload";
		// The period ends at 00:00 on 3 January, yet noon of that day is expected: the end of the
		// noon-to-noon day that holds the period end.
		assertEquals(List.of("temp", "2024-01-01T12:00:00Z", "2024-01-02T12:00:00Z", "2024-01-03T12:00:00Z"),
				times(parse(cmems(url, "daily", "DAILY", "2024-01-01T06:00:00Z", "2024-01-03T00:00:00Z"), motu, "user", "pw"), 0));
		// The period 20 January to 10 February lies in January and February; the expected times
		// run from 1 January up to and including 1 March.
		assertEquals(List.of("temp", "2024-01-01T00:00:00Z", "2024-01-15T00:00:00Z", "2024-02-01T00:00:00Z", "2024-02-15T00:00:00Z", "2024-03-01T00:00:00Z"),
				times(parse(cmems(url, "monthly", "MONTHLY", "2024-01-20T00:00:00Z", "2024-02-10T00:00:00Z"), motu, "user", "pw"), 0));
	}

	@Test
	void hycomNcssSubsetOfTheHeaderAreaLevelAndPeriod() throws Exception {
		grid("hycom/GLBy0.08.nc", "hours since 2024-01-01", new double[] {0, 1, 2}, true, true);
		HycomNetcdfTimeSeriesServerParser parser = new HycomNetcdfTimeSeriesServerParser();
		// The 1x2 header at lon 5-6, lat 53 with height -10 selects the 10 m layer, depth index 1.
		parser.setTimeSeriesHeaders(new TimeSeriesHeader[] {header("temp", 1, 2, 5, 53, 1, -10)});
		parser.setPeriod(new Period(time("2024-01-01T01:00:00Z"), time("2024-01-01T02:00:00Z")));
		parser.setProperties(Properties.NONE);
		String url = serve() + "/thredds/ncss/grid/hycom/GLBy0.08.nc";
		TimeSeriesImportContent content = parse(parser, url, "user", null);
		assertEquals(1, content.getTimeSeriesCount());
		assertEquals(List.of("temp", "2024-01-01T01:00:00Z", "2024-01-01T02:00:00Z"), times(content, 0));
		// Hour 2 at depth 1 gives 20 + 1 = 21; cells 4 and 5 add 0.4 and 0.5.
		assertArrayEquals(new float[] {21.4f, 21.5f}, coverage(content, 1));
		// an import in another time zone asks for the same period
		assertEquals(List.of("temp", "2024-01-01T01:00:00Z", "2024-01-01T02:00:00Z"), times(parse(parser, url, "user", null, TimeZone.getTimeZone("GMT-05:00")), 0));
	}

	@Test
	void wcsGetCoverageOfEachTimeStepIntoTheConfiguredSeries() throws Exception {
		grid("RDPS.TT.nc", "hours since 2024-01-01", new double[] {0, 1, 2}, false, false);
		// The 2x2 header from lon 5, lat 53 covers lon 5-6 at lat 53 and 52; its parameter RDPS.TT
		// and location area name the series, not the file's variable temp.
		DefaultTimeSeriesHeader header = header("RDPS.TT", 2, 2, 5, 53, 1, Double.NaN);
		header.setTimeStep(ImportedText.HOURLY);
		CanadaMeteoWCSServerParser parser = new CanadaMeteoWCSServerParser();
		parser.setTimeSeriesHeaders(new TimeSeriesHeader[] {header});
		parser.setPeriod(new Period(time("2024-01-01T01:00:00Z"), time("2024-01-01T02:00:00Z")));
		parser.setProperties(Properties.NONE);
		String url = serve() + "/geomet?SERVICE=WCS&VERSION=2.0.1&REQUEST=GetCoverage";
		TimeSeriesImportContent content = parse(parser, url, "user", "pw");
		assertEquals(1, content.getTimeSeriesCount());
		assertEquals(List.of("RDPS.TT", "2024-01-01T01:00:00Z", "2024-01-01T02:00:00Z"), times(content, 0));
		assertEquals("area", content.getTimeSeriesHeader().getLocationId());
		// Hour 2 gives 20.x; the lat 53 row (cells 4, 5) precedes the lat 52 row (cells 1, 2).
		assertArrayEquals(new float[] {20.4f, 20.5f, 20.1f, 20.2f}, coverage(content, 1));
		// an import in another time zone asks for the same times
		content = parse(parser, url, "user", "pw", TimeZone.getTimeZone("GMT-05:00"));
		assertEquals(List.of("RDPS.TT", "2024-01-01T01:00:00Z", "2024-01-01T02:00:00Z"), times(content, 0));
		assertArrayEquals(new float[] {20.4f, 20.5f, 20.1f, 20.2f}, coverage(content, 1));
	}
}
