/*
 * Runs the NetCDF importers against a local data server that serves the JUnit temp folder, with
 * the NetCDF input written by Ncgen from CDL text. A test writes its files into the temp folder,
 * starts the server through serve, parses dataset, catalog or archive URLs, and checks the header,
 * times, values and flags through the ImportedText helpers. The server is kept in a field so that
 * stop can shut it down after each test. stop also clears the JVM-wide Authenticator and
 * HTTPSession credentials, so one test's login does not leak into the next.
 */
package nl.ixvodex.netcdf;

import static nl.ixvodex.netcdf.ImportedText.coverage;
import static nl.ixvodex.netcdf.ImportedText.parse;
import static nl.ixvodex.netcdf.ImportedText.properties;
import static nl.ixvodex.netcdf.ImportedText.text;
import static nl.ixvodex.netcdf.ImportedText.time;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Authenticator;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import nl.ixvodex.archive.util.metadata.timeseries.ArchiveTimeSeriesRecord;
import nl.ixvodex.fews.system.data.config.region.TimeSeriesSet;
import nl.ixvodex.fews.system.data.timeseries.FewsTimeSeriesHeader;
import nl.ixvodex.fews.system.data.timeseries.TimeSeriesImportContent;
import nl.ixvodex.fews.system.data.timeseries.TimeSeriesImportContentHandler;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.RelativePeriod;
import nl.ixvodex.util.WildcardPattern;
import nl.ixvodex.util.io.FileSerializer;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.IrregularTimeStep;
import nl.ixvodex.util.timeseries.LockableContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesContent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.DataServer;

import ucar.httpservices.HTTPSession;

/**
 * The URL routes of the importers (CF grids, grid references, stations, tracks, grids through GridDataset, tidal
 * extremes, the latest forecast, archived series, seamless integration) against the stand-in THREDDS/OPeNDAP
 * server, through the host's content handler.
 */
class ServerImportJobsTest {
	/**
	 * Three stations (A, B, C) at four hourly times (minutes 0 to 180), stored as waterlevel(time,
	 * stations) with scale 0.5, fill -9999 and a status flag per value. Traced: A at 00:00 is 2 *
	 * 0.5 = 1.0, B at 01:00 is the fill and so NaN, and the flags 3 and 6 fall on B and C at
	 * 02:00.
	 */
	private static final String STATIONS = "netcdf st {\ndimensions: stations = 3 ; time = 4 ; len = 4 ;\nvariables:\n"
			+ " double time(time) ; time:standard_name = \"time\" ; time:units = \"minutes since 2024-01-01 00:00:00.0 +0000\" ; time:axis = \"T\" ;\n"
			+ " char station_id(stations, len) ; station_id:cf_role = \"timeseries_id\" ;\n"
			+ " float waterlevel(time, stations) ; waterlevel:units = \"m\" ; waterlevel:_FillValue = -9999.f ; waterlevel:scale_factor = 0.5f ;\n"
			+ "  waterlevel:ancillary_variables = \"waterlevel_status_flag\" ; waterlevel:coordinates = \"station_id\" ;\n"
			+ " byte waterlevel_status_flag(time, stations) ;\n :featureType = \"timeSeries\" ;\n"
			+ "data:\n time = 0, 60, 120, 180 ;\n station_id = \"A\", \"B\", \"C\" ;\n"
			+ " waterlevel = 2, 4, 6, 2.4, -9999, 6.4, 2.6, 4.6, 6.6, 2.8, 4.8, 6.8 ;\n waterlevel_status_flag = 0, 0, 0, 0, 0, 0, 0, 3, 6, 0, 0, 0 ;\n}\n";

	/**
	 * A fresh folder for each test, both where Ncgen writes its files and the root that the data
	 * server serves.
	 */
	@TempDir
	Path data;

	/**
	 * Stays null when a test starts no server, and is set back to null by a test that stops the
	 * server itself, so stop only shuts down a running server.
	 */
	private DataServer server;

	@AfterEach
	void stop() {
		// The null check covers tests that never call serve and
		// gridReferencesReadFromTheDownloadCache, which stops the server itself and clears the
		// field.
		if (server != null) server.stop();
		// the credentials of an import stay set JVM-wide
		Authenticator.setDefault(null);
		// netcdf-java's HTTP sessions keep a global credentials provider of their own, so it is
		// cleared as well as the Authenticator.
		HTTPSession.setGlobalCredentialsProvider(null);
	}

	/**
	 * Port 0 lets the server pick a free port, and the returned base URL is built from the port it
	 * actually bound. Only retriesAndCredentials passes a user and password; the other tests pass
	 * null for both.
	 */
	private String serve(String user, String password) throws IOException {
		server = DataServer.start(0, data.toFile(), user, password);
		return "http://localhost:" + server.getPort();
	}

	/**
	 * Writes a CF grid of 2 lat by 3 lon, with one or two time steps 6 hours apart from the given
	 * day. The first step holds base, 1, 2, 3, 4, -1 (the last is the fill), and the second holds
	 * 10 to 15. Read with scale 0.5, the second step comes back as 6.5, 7, 7.5, 5, 5.5, 6, so the
	 * lat 53 row is listed before the lat 52 row.
	 */
	private static File grid(Path dir, String name, String day, int times, int base) throws Exception {
		Files.createDirectories(dir);
		return Ncgen.ncgen(dir, name, "netcdf g {\ndimensions: time = " + times + " ; lat = 2 ; lon = 3 ;\nvariables:\n"
				+ " double time(time) ; time:standard_name = \"time\" ; time:units = \"hours since 2024-01-" + day + " 00:00:00\" ; time:axis = \"T\" ;\n"
				+ " double lat(lat) ; lat:units = \"degrees_north\" ; lat:axis = \"Y\" ;\n double lon(lon) ; lon:units = \"degrees_east\" ; lon:axis = \"X\" ;\n"
				+ " short rain(time, lat, lon) ; rain:units = \"mm\" ; rain:scale_factor = 0.5 ; rain:_FillValue = -1s ;\n"
				+ "data:\n time = " + (times == 1 ? "0" : "0, 6") + " ;\n lat = 52, 53 ;\n lon = 4, 5, 6 ;\n rain = " + base + ", 1, 2, 3, 4, -1"
				+ ", 10, 11, 12, 13, 14, 15".repeat(times - 1) + " ;\n}\n");
	}

	@Test
	void cfGridFromDatasetAndFromCatalogWithPatternAndPeriod() throws Exception {
		grid(data, "grid.nc", "01", 2, 0);
		for (String name : new String[] {"rain_202401010000.nc", "rain_202401020000.nc", "rain_202401030000.nc", "snow_202401020000.nc"}) {
			// Characters 11 to 13 of each name are the day, so the grids are dated 01, 02 and 03.
			// Their first values are 10, 20, 30, and 120 for the snow file, which tells the files
			// apart once scaled by 0.5.
			grid(data.resolve("radar"), name, name.substring(11, 13), 1, Integer.parseInt(name.substring(11, 13)) * 10 + (name.startsWith("snow") ? 100 : 0));
		}
		String url = serve(null, null);
		TimeSeriesImportContent content = parse(new NetcdfTimeSeriesParser("NETCDF-CF_GRID"), url + "/dodsC/grid.nc", null, null);
		assertEquals(1, content.getTimeSeriesCount());
		content.setTimeSeriesIndex(0);
		assertEquals("rain", content.getTimeSeriesHeader().getParameterId());
		assertEquals(2, content.getContentTimeCount());
		assertArrayEquals(new float[] {6.5f, 7, 7.5f, 5, 5.5f, 6}, coverage(content, 1));
		// After coverage(content, 1) the content stands at the second time step, 6 hours after the
		// reference time.
		assertEquals(time("2024-01-01T06:00:00Z"), content.getTime());

		// the period is the parser's only (the handler takes all): the file name filter alone skips rain_20240101
		NetcdfTimeSeriesParser parser = new NetcdfTimeSeriesParser("NETCDF-CF_GRID");
		parser.setFileNamePattern(new WildcardPattern("*/rain_*"));
		parser.setPeriod(new Period(time("2024-01-02T00:00:00Z"), time("2024-01-03T12:00:00Z")));
		TimeSeriesImportContentHandler handler = new TimeSeriesImportContentHandler();
		// The handler is wrapped together with a date format that matches the radar file names.
		parser.parse(new URL(url + "/catalog/radar/catalog.xml"), null, null,
				new LockableContentHandler(handler, FastDateFormat.getInstance("'rain_'yyyyMMddHHmm'.nc'", TimeZone.getTimeZone("UTC"), Locale.ROOT, null)));
		content = new TimeSeriesImportContent(handler);
		content.setTimeSeriesIndex(0);
		// Only rain_20240102 and rain_20240103 are left: the pattern drops the snow file and the
		// period drops day 01. Their cell 3 is the first lat 52 value, so 20 * 0.5 = 10 and 30 *
		// 0.5 = 15.
		assertEquals(2, content.getContentTimeCount());
		assertEquals(10f, coverage(content, 0)[3]);
		assertEquals(time("2024-01-02T00:00:00Z"), content.getTime());
		assertEquals(15f, coverage(content, 1)[3]);
		assertEquals(time("2024-01-03T00:00:00Z"), content.getTime());
	}

	@Test
	void gridReferencesReadFromTheDownloadCache() throws Exception {
		grid(data, "grid.nc", "01", 2, 0);
		String dataset = serve(null, null) + "/dodsC/grid.nc";
		// The references are parsed while the server still runs, and their values are read only
		// later.
		TimeSeriesImportContent content = parse(new NetcdfTimeSeriesParser("NETCDF-CF_GRID_REFERENCES"), dataset, null, null);
		Path cache = data.resolve("cache");
		// The download folder is set statically, so it applies to every later reference read in
		// this JVM.
		NetcdfVariableSectionReference.setDownloadDir(cache.toFile());
		NetcdfVariableSectionReference.downloadFileOrMarkUsedWhenAlreadyDownloaded(dataset);
		// The download leaves a .nc.url file beside the copy, which holds the fileServer form of
		// the dodsC address.
		File[] urls = cache.toFile().listFiles((dir, name) -> name.endsWith(".nc.url"));
		assertEquals(1, urls.length);
		assertEquals(dataset.replace("/dodsC/", "/fileServer/"), Files.readString(urls[0].toPath(), StandardCharsets.UTF_8));
		// the values come from the downloaded copy once the server is gone
		server.stop();
		// Cleared so that stop does not stop the server a second time.
		server = null;
		content.setTimeSeriesIndex(0);
		assertArrayEquals(new float[] {6.5f, 7, 7.5f, 5, 5.5f, 6}, coverage(content, 1));
	}

	@Test
	void stationsTracksGridDatasetsAndTidesFromDatasetUrls() throws Exception {
		Ncgen.ncgen(data, "st.nc", STATIONS);
		Ncgen.ncgen(data, "track.nc", "netcdf t {\ndimensions: obs = 2 ; len = 4 ;\nvariables:\n char trajectory(len) ; trajectory:cf_role = \"trajectory_id\" ;\n"
				+ " double time(obs) ; time:units = \"minutes since 2024-01-01 00:00:00\" ; time:axis = \"T\" ;\n"
				+ " float speed(obs) ; speed:units = \"m s-1\" ; speed:_FillValue = -1.f ;\n :featureType = \"trajectory\" ;\n"
				+ "data:\n trajectory = \"ship\" ;\n time = 0, 10 ;\n speed = 1.5, -1 ;\n}\n");
		grid(data, "grid.nc", "01", 2, 0);
		Ncgen.ncgen(data, "tide.nc", "netcdf td {\ndimensions: stations = 2 ; hwlwno = 2 ; len = 4 ;\nvariables:\n char station_id(stations, len) ; char station_names(stations, len) ;\n"
				+ " double analysis_time ; analysis_time:units = \"minutes since 2024-01-01 00:00:00.0 +0000\" ;\n"
				+ " double hw_time(stations, hwlwno) ; hw_time:units = \"minutes since 2024-01-01 00:00:00.0 +0000\" ; hw_time:standard_name = \"time\" ;\n"
				+ " int hw_number(stations, hwlwno) ; hw_number:units = \"1\" ; hw_number:coordinates = \"hw_time\" ;\n"
				+ " double hw(stations, hwlwno) ; hw:units = \"m\" ; hw:coordinates = \"hw_time hw_number\" ;\n"
				+ "data:\n station_id = \"DELF\", \"HOEK\" ;\n station_names = \"Delf\", \"Hoek\" ;\n analysis_time = 0 ;\n"
				+ " hw_time = 0, 745, 30, 9.96921e+36 ;\n hw_number = 1001, 1002, -2147483647, 2002 ;\n hw = 1.1, 9.96921e+36, 2.1, 2.2 ;\n}\n");
		String url = serve(null, null) + "/dodsC/";

		assertEquals("A/waterlevel: 2024-01-01T00:00:00Z=1.0 2024-01-01T01:00:00Z=1.2 2024-01-01T02:00:00Z=1.3 2024-01-01T03:00:00Z=1.4\n"
				+ "B/waterlevel: 2024-01-01T00:00:00Z=2.0 2024-01-01T01:00:00Z=NaN 2024-01-01T02:00:00Z=2.3 flag 3 2024-01-01T03:00:00Z=2.4\n"
				+ "C/waterlevel: 2024-01-01T00:00:00Z=3.0 2024-01-01T01:00:00Z=3.2 2024-01-01T02:00:00Z=3.3 flag 6 2024-01-01T03:00:00Z=3.4\n",
				text(parse(new NetcdfTimeSeriesParser("NETCDF-CF_TIMESERIES"), url + "st.nc", null, null)));
		// The trajectory's time variable is also given as a series, in minutes (0 and 10), and the
		// -1 speed fill becomes NaN.
		assertEquals("ship/time: 2024-01-01T00:00:00Z=0.0 2024-01-01T00:10:00Z=10.0\nship/speed: 2024-01-01T00:00:00Z=1.5 2024-01-01T00:10:00Z=NaN\n",
				text(parse(new NetcdfTrackTimeSeriesParser(), url + "track.nc", null, null)));

		TimeSeriesImportContent grids = parse(new NetcdfGridDatasetTimeSeriesParser(), url + "grid.nc", null, null);
		grids.setTimeSeriesIndex(0);
		// The forecast time equals the grid's reference time, 2024-01-01 00:00, since its first
		// time value is 0.
		assertEquals(time("2024-01-01T00:00:00Z"), grids.getTimeSeriesHeader().getForecastTime());
		assertArrayEquals(new float[] {6.5f, 7, 7.5f, 5, 5.5f, 6}, coverage(grids, 1));

		NetCdfTidalTimeSeriesParser tides = new NetCdfTidalTimeSeriesParser();
		// With these properties the tidal parser gives an hw and an hw_number series per station,
		// each with the analysis time 0 as its forecast time.
		tides.setProperties(properties("variables", "hw", "hw", "hw_time,hw_number"));
		String fc = " fc=2024-01-01T00:00:00Z:";
		// 745 minutes is 12:25 and 30 minutes is 00:30. DELF's second hw value is read as NaN, and
		// HOEK's second point, whose time is 9.96921e+36, is left out, so HOEK has one time only.
		assertEquals("DELF/hw" + fc + " 2024-01-01T00:00:00Z=1.1 2024-01-01T12:25:00Z=NaN\nDELF/hw_number" + fc + " 2024-01-01T00:00:00Z=1001.0 2024-01-01T12:25:00Z=1002.0\n"
				+ "HOEK/hw" + fc + " 2024-01-01T00:30:00Z=2.1\nHOEK/hw_number" + fc + " 2024-01-01T00:30:00Z=-1.0\n", text(parse(tides, url + "tide.nc", null, null)));
	}

	@Test
	void latestForecastFromTheCatalogOfToday() throws Exception {
		// The folder is named for the current UTC year and month, because the parser resolves the
		// relativePath 'fc'/yyyy/MM against the present time.
		Path folder = data.resolve("fc").resolve(DateTimeFormatter.ofPattern("yyyy/MM").withZone(ZoneOffset.UTC).format(Instant.now()));
		Files.createDirectories(folder);
		// This file is dated later than fc_202401011200 and renames station A to N, so the header
		// shows which file was read. notes.nc does not fit the file pattern at all.
		Ncgen.ncgen(folder, "fc_202401020000.nc", STATIONS.replace("station_id = \"A\"", "station_id = \"N\""));
		Ncgen.ncgen(folder, "fc_202401011200.nc", STATIONS);
		Ncgen.ncgen(folder, "notes.nc", STATIONS);
		String url = serve(null, null);
		NetcdfStorageLatestForecastScalarTimeSeriesServerParser parser = new NetcdfStorageLatestForecastScalarTimeSeriesServerParser();
		parser.setProperties(properties("relativePath", "'fc'/yyyy/MM", "filePattern", "'fc_'yyyyMMddHHmm", "dataServerUrl", url + "/dodsC"));
		TimeSeriesImportContent content = parse(parser, url, "A", "waterlevel");
		content.setTimeSeriesIndex(0);
		// Getting N shows that the file named for 2024-01-02 00:00 was chosen over the one for
		// 2024-01-01 12:00.
		assertEquals("N", content.getTimeSeriesHeader().getLocationId());
		// no dataset name fits the file pattern
		parser.setProperties(properties("relativePath", "'fc'/yyyy/MM", "filePattern", "'rain_'yyyyMMddHHmm", "dataServerUrl", url + "/dodsC"));
		assertThrows(FileNotFoundException.class, () -> parse(parser, url, "A", "waterlevel"));
	}

	/**
	 * A header that is both a DefaultTimeSeriesHeader and a FewsTimeSeriesHeader, so the seamless
	 * integration parser can take it through setHeaders. Its time series set is built with
	 * RelativePeriod.NEVER.
	 */
	private static final class Header extends DefaultTimeSeriesHeader implements FewsTimeSeriesHeader {
		@Override
		public TimeSeriesSet getTimeSeriesSet() {
			return new TimeSeriesSet(RelativePeriod.NEVER);
		}
	}

	@Test
	void archivedSeriesFromOpendapAscii() throws Exception {
		// the storage files: the station file exported as equidistant, sparse and non-equidistant series
		TimeSeriesImportContentHandler imported = new TimeSeriesImportContentHandler();
		// The same station series are first read from the local file, so that each serializer
		// below writes the identical content.
		new NetcdfTimeSeriesParser("NETCDF-CF_TIMESERIES").parse(Ncgen.ncgen(data, "st.nc", STATIONS), imported);
		TimeSeriesImportContent content = new TimeSeriesImportContent(imported);
		NetcdfTimeSeriesSerializer equidistant = new NetcdfTimeSeriesSerializer("NETCDF-CF_TIMESERIES");
		// Flags are written to eq.nc so that the flags 3 and 6 can come back from the server.
		equidistant.setProperties(properties("includeFlags", "true"));
		equidistant.serialize(content, data.resolve("eq.nc").toFile());
		for (FileSerializer<TimeSeriesContent> serializer : List.of(new NetcdfScalarSparseTimeSeriesSerializer(), new NetcdfScalarNonEquidistantTimeSeriesSerializer())) {
			// Each file is named after its serializer's class, and the later requests use those
			// names.
			serializer.serialize(content, data.resolve(serializer.getClass().getSimpleName() + ".nc").toFile());
		}
		String url = serve(null, null) + "/dodsC/";
		List<String> all = List.of("A", "B", "C");
		Period period = new Period(time("2024-01-01T01:00:00Z"), time("2024-01-01T02:00:00Z"));
		long[] times = {time("2024-01-01T00:00:00Z"), time("2024-01-01T01:00:00Z"), time("2024-01-01T02:00:00Z"), time("2024-01-01T03:00:00Z")};

		TimeSeriesImportContentHandler handler = new TimeSeriesImportContentHandler();
		// Only B and C are asked for, within 01:00 to 02:00, from the equidistant file. B's
		// missing value still gives a NaN point.
		NetcdfStorageScalarParser.parse(all, new NetcdfStorageHeaderRequest("h", "waterlevel", List.of("B", "C"), List.of(), List.of(), null, Long.MIN_VALUE,
				period, times, false, false, 10, 1), url + "eq.nc", handler, true);
		assertEquals("B/h: 2024-01-01T01:00:00Z=NaN 2024-01-01T02:00:00Z=24.0 flag 3\nC/h: 2024-01-01T01:00:00Z=33.0 2024-01-01T02:00:00Z=34.0 flag 6\n", text(new TimeSeriesImportContent(handler)));

		handler = new TimeSeriesImportContentHandler();
		NetcdfStorageScalarParser.parse(all, new NetcdfStorageHeaderRequest("h", "waterlevel", List.of("C", "A"), List.of(), List.of(), null, Long.MIN_VALUE,
				Period.ANY_TIME, new long[0], true, false, 1, 0), url + "NetcdfScalarSparseTimeSeriesSerializer.nc", handler, true);
		// the rows of the block A..C in file order: B's is not asked for
		assertEquals("A/h: 2024-01-01T00:00:00Z=1.0 2024-01-01T01:00:00Z=1.2 2024-01-01T02:00:00Z=1.3 2024-01-01T03:00:00Z=1.4\n"
				+ "C/h: 2024-01-01T00:00:00Z=3.0 2024-01-01T01:00:00Z=3.2 2024-01-01T02:00:00Z=3.3 flag 6 2024-01-01T03:00:00Z=3.4\n", text(new TimeSeriesImportContent(handler)));

		// the members of an ensemble belong to the ensemble asked for
		Ncgen.ncgen(data, "ens.nc", "netcdf e {\ndimensions: time = 2 ; member = 2 ; stations = 2 ;\nvariables:\n float waterlevel(time, member, stations) ;\n"
				+ "data:\n waterlevel = 1, 2, 3, 4, 5, 6, 7, 8 ;\n}\n");
		handler = new TimeSeriesImportContentHandler();
		// ens.nc is written after the server started and is served all the same. In
		// waterlevel(time, member, stations) the values 1 to 8 run station fastest, so B holds 2
		// and 6 for member 0 and 4 and 8 for member 1. Both members carry the ensemble id E that
		// was asked for.
		NetcdfStorageScalarParser.parse(List.of("A", "B"), new NetcdfStorageHeaderRequest("h", "waterlevel", List.of("B"), List.of(), List.of("0", "1"), "E", Long.MIN_VALUE,
				Period.ANY_TIME, new long[] {times[0], times[1]}, false, false, 1, 0), url + "ens.nc", handler, false);
		TimeSeriesImportContent ensemble = new TimeSeriesImportContent(handler);
		assertEquals("B/h/0: 2024-01-01T00:00:00Z=2.0 2024-01-01T01:00:00Z=6.0\nB/h/1: 2024-01-01T00:00:00Z=4.0 2024-01-01T01:00:00Z=8.0\n", text(ensemble));
		ensemble.setTimeSeriesIndex(1);
		assertEquals("E", ensemble.getTimeSeriesHeader().getEnsembleId());

		// X has no variables in the file: the locations after it are read all the same, with the forecast time asked for
		handler = new TimeSeriesImportContentHandler();
		// The ids x and c are paired with the file's X and C. The output keeps the id c for C's
		// data, and X is not among the file's locations A, B, C.
		NetcdfStorageScalarParser.parse(all, new NetcdfStorageHeaderRequest("h", "waterlevel", List.of("x", "c"), List.of("X", "C"), List.of(), null, times[0],
				Period.ANY_TIME, new long[0], false, true, 1, 0), url + "NetcdfScalarNonEquidistantTimeSeriesSerializer.nc", handler, true);
		assertEquals("c/h fc=2024-01-01T00:00:00Z: 2024-01-01T00:00:00Z=3.0 2024-01-01T01:00:00Z=3.2 2024-01-01T02:00:00Z=3.3 flag 6 2024-01-01T03:00:00Z=3.4\n", text(new TimeSeriesImportContent(handler)));
	}

	@Test
	void seamlessIntegrationReadsOneLocationOfTheArchive() throws Exception {
		Ncgen.ncgen(data, "st.nc", STATIONS);
		String url = serve(null, null) + "/dodsC/st.nc";
		// The header asks for location B as parameter h at an hourly step.
		Header header = new Header();
		header.setLocationId("B");
		header.setParameterId("h");
		header.setTimeStep(ImportedText.HOURLY);
		SeamlessIntegrationParser parser = new SeamlessIntegrationParser();
		parser.setHeaders(List.of(header));
		// The archive record names the waterlevel variable, its locations A, B, C in file order,
		// and the span 00:00 to 03:00.
		parser.setRecord(new ArchiveTimeSeriesRecord("waterlevel", List.of("A", "B", "C"), time("2024-01-01T00:00:00Z"), time("2024-01-01T03:00:00Z")));
		// the stored values as they are (not scaled); -9999 is not applied
		assertEquals("B/h: 2024-01-01T00:00:00Z=4.0 2024-01-01T02:00:00Z=4.6 2024-01-01T03:00:00Z=4.8\n", text(parse(parser, url, null, null)));
		// a non-regular time step gives no times to ask for: nothing is read, the import goes on
		header.setTimeStep(IrregularTimeStep.INSTANCE);
		assertEquals(0, parse(parser, url, null, null).getTimeSeriesCount());
	}

	@Test
	void retriesAndCredentials() throws Exception {
		Ncgen.ncgen(data, "st.nc", STATIONS);
		// This server asks for the login reader / secret.
		String url = serve("reader", "secret");
		NetcdfTimeSeriesParser parser = new NetcdfTimeSeriesParser("NETCDF-CF_TIMESERIES");
		// Each of the three stations in st.nc gives one series, both from the dataset URL and
		// through the root catalog.
		assertEquals(3, parse(parser, url + "/dodsC/st.nc", "reader", "secret").getTimeSeriesCount());
		assertEquals(3, parse(parser, url + "/catalog.xml", "reader", "secret").getTimeSeriesCount());
		// a dataset that can't be read is skipped; a catalog that can't be read fails the import
		assertEquals(0, parse(parser, url + "/dodsC/st.nc", "reader", "wrong").getTimeSeriesCount());
		assertThrows(IOException.class, () -> parse(parser, url + "/catalog.xml", "reader", "wrong"));
		// the credentials of the failed catalog read are not left to other connections
		assertNull(Authenticator.requestPasswordAuthentication("localhost", null, server.getPort(), "http", "", "basic"));

		// missing.nc is not in the served folder, so every try to open it fails.
		NetcdfOpenDap dap = new NetcdfOpenDap(new URL(url + "/dodsC/missing.nc"), "reader", "secret", null, new TimeSeriesImportContentHandler());
		Properties retries = properties("connection_retry_count", "2", "connection_retry_interval_in_milliseconds", "10");
		// Two retries mean three tries in all, which the message below reports.
		dap.setConnectionRetryCount(NetcdfOpenDap.getConnectionRetryCount(retries));
		dap.setConnectionRetryIntervalInMilliseconds(NetcdfOpenDap.getConnectionRetryIntervalInMilliseconds(retries));
		IOException e = assertThrows(IOException.class, () -> dap.openDataSet(dap.next()));
		assertTrue(e.getMessage().contains("after 3 tries"), e.getMessage());
		// Asking for 50 retries gives 20.
		assertEquals(20, NetcdfOpenDap.getConnectionRetryCount(properties("connection_retry_count", "50")));
	}
}
