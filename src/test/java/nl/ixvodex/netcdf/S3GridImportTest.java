/*
 * The class-wide setup builds three daily CF grid files with ncgen under data/bkt/grids, plus a
 * text object and a copy of one grid under other/. It then creates a PKCS12 key store, points the
 * javax.net.ssl trust properties at it and starts S3Server on a free port over the data directory;
 * teardown stops the server and restores the saved properties. parse configures a
 * NETCDF-CF_GRID_S3 parser with a period and an optional file-name pattern and fills the port into
 * the URL. The tests check which objects are listed and imported, how the date template expands
 * per day and time zone, and that an unbounded period is rejected.
 */
package nl.ixvodex.netcdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.TimeZone;

import nl.ixvodex.fews.system.data.timeseries.TimeSeriesImportContent;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.WildcardPattern;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.S3Server;

/**
 * CF grids listed in and read from an S3 bucket (the stand-in S3 server over HTTPS, its self-signed certificate
 * trusted through javax.net.ssl.trustStore).
 */
class S3GridImportTest {
	/**
	 * These are saved and restored as a group, in the same order as the trust values set in
	 * startServer.
	 */
	private static final String[] TRUST_PROPERTIES = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};

	@TempDir
	static Path dir;
	private static S3Server server;
	private static String[] savedTrust;

	@BeforeAll
	static void startServer() throws Exception {
		// Paths under data map to buckets and keys, so bkt is the bucket and grids/precip_… the
		// keys the URLs below address.
		Path grids = Files.createDirectories(dir.resolve("data/bkt/grids"));
		for (int day = 1; day <= 3; day++) {
			// day d: precip at 00:00 = d, 2, 3, 4, 5, fill and at 06:00 = 7..12, packed with scale 0.5
			Ncgen.ncgen(grids, "precip_2024010" + day + ".nc", "netcdf g {\ndimensions: time = 2 ; y = 2 ; x = 3 ;\nvariables:\n"
					+ " double time(time) ; time:standard_name = \"time\" ; time:units = \"hours since 2024-01-0" + day + " 00:00:00\" ;\n"
					+ " double y(y) ; y:standard_name = \"latitude\" ; y:units = \"degrees_north\" ; y:axis = \"Y\" ;\n"
					+ " double x(x) ; x:standard_name = \"longitude\" ; x:units = \"degrees_east\" ; x:axis = \"X\" ;\n"
					+ " short precip(time, y, x) ; precip:units = \"mm\" ; precip:scale_factor = 0.5f ; precip:_FillValue = -999s ;\n"
					+ "data:\n time = 0, 6 ;\n y = 52, 53 ;\n x = 4, 5, 6 ;\n precip = " + day + ", 2, 3, 4, 5, -999, 7, 8, 9, 10, 11, 12 ;\n}\n");
			// The .cdl sources that ncgen leaves next to the outputs are removed so they do not
			// appear as objects in the bucket.
			Files.delete(grids.resolve("precip_2024010" + day + ".nc.cdl"));
		}
		Files.writeString(grids.resolve("readme.txt"), "not netCDF");
		Files.createDirectories(dir.resolve("data/bkt/other"));
		// The same grid under another folder shows that the key prefix in the URL limits the
		// listing.
		Files.copy(grids.resolve("precip_20240101.nc"), dir.resolve("data/bkt/other/precip_20240101.nc"));
		File keyStore = dir.resolve("s3.p12").toFile();
		S3Server.createKeyStore(keyStore, "secret");
		// Each property's old value, null when unset, is saved before being replaced, so
		// stopServer can restore or clear it.
		savedTrust = new String[TRUST_PROPERTIES.length];
		String[] trust = {keyStore.getPath(), "secret", "PKCS12"};
		for (int i = 0; i < TRUST_PROPERTIES.length; i++) {
			savedTrust[i] = System.getProperty(TRUST_PROPERTIES[i]);
			System.setProperty(TRUST_PROPERTIES[i], trust[i]);
		}
		// Port 0 lets the server pick a free port, which parse reads back with getPort.
		server = S3Server.start(0, dir.resolve("data").toFile(), keyStore, "secret");
	}

	@AfterAll
	static void stopServer() {
		// The null checks cover a startServer that failed before setting server or savedTrust.
		if (server != null) server.stop();
		for (int i = 0; savedTrust != null && i < TRUST_PROPERTIES.length; i++) {
			if (savedTrust[i] == null) System.clearProperty(TRUST_PROPERTIES[i]);
			else System.setProperty(TRUST_PROPERTIES[i], savedTrust[i]);
		}
	}

	private static TimeSeriesImportContent parse(String url, Period period, String pattern) throws Exception {
		NetcdfTimeSeriesParser parser = new NetcdfTimeSeriesParser("NETCDF-CF_GRID_S3");
		parser.setPeriod(period);
		if (pattern != null) parser.setFileNamePattern(new WildcardPattern(pattern));
		// No user or password is given; the <port> placeholder is replaced with the running
		// server's port.
		return ImportedText.parse(parser, url.replace("<port>", Integer.toString(server.getPort())), null, null);
	}

	private static Period period(String start, String end) {
		return new Period(ImportedText.time(start), ImportedText.time(end));
	}

	/** @return the times of the first series as dd'T'HH, space separated */
	private static String times(TimeSeriesImportContent content) {
		StringBuilder b = new StringBuilder();
		content.setTimeSeriesIndex(0);
		for (int t = 0; t < content.getContentTimeCount(); t++) {
			content.setContentTimeIndex(t);
			// Characters 8 to 13 of the ISO instant are kept, for example 01T06 from
			// 2024-01-01T06:00:00Z.
			if (content.isTimeAvailable()) b.append(b.length() == 0 ? "" : " ").append(Instant.ofEpochMilli(content.getTime()).toString(), 8, 13);
		}
		return b.toString();
	}

	@Test
	void listedObjectsMatchingThePatternAreImported() throws Exception {
		// prefix grids/precip_ leaves out other/, the pattern leaves out readme.txt
		TimeSeriesImportContent content = parse("https://localhost:<port>/bkt/grids/precip_", period("2024-01-01T00:00:00Z", "2024-01-03T23:00:00Z"), "*.nc");

		assertEquals(1, content.getTimeSeriesCount());
		content.setTimeSeriesIndex(0);
		TimeSeriesHeader header = content.getTimeSeriesHeader();
		assertEquals("precip", header.getParameterId());
		assertEquals("mm", header.getUnit());
		// Six times over three files, where index 2 is day 2 at 00:00, which the coverage check
		// below reads. For day 2 the raw row y=52 is 2, 2, 3 and row y=53 is 4, 5 and the fill.
		// Halved, the northern row gives 2, 2.5, NaN and then the southern row gives 1, 1, 1.5.
		assertEquals("01T00 01T06 02T00 02T06 03T00 03T06", times(content));
		// day 2 at 00:00, scale applied, fill missing, northern row first
		assertArrayEquals(new float[] {2f, 2.5f, Float.NaN, 1f, 1f, 1.5f}, ImportedText.coverage(content, 2));
	}

	@Test
	void dateTemplateIsExpandedPerDayOfThePeriod() throws Exception {
		// lists grids/precip_20240102 and grids/precip_20240103; times after the period's end are not imported
		TimeSeriesImportContent content = parse("https://localhost:<port>/bkt/grids/precip_%DATE_TIME(yyyyMMdd)%", period("2024-01-02T00:00:00Z", "2024-01-03T00:00:00Z"), null);
		assertEquals("02T00 02T06 03T00", times(content));
		// the days of an import in UTC-5: 03:00 to 06:00 UTC runs from day 1 into day 2 there
		NetcdfTimeSeriesParser parser = new NetcdfTimeSeriesParser("NETCDF-CF_GRID_S3");
		parser.setPeriod(period("2024-01-02T03:00:00Z", "2024-01-02T06:00:00Z"));
		content = ImportedText.parse(parser, "https://localhost:" + server.getPort() + "/bkt/grids/precip_%DATE_TIME(yyyyMMdd)%", null, null, TimeZone.getTimeZone("GMT-05:00"));
		// In GMT-05:00 the period runs from Jan 1 22:00 to Jan 2 01:00 local time, so the day-1
		// and day-2 objects are listed. Day 1's times (01T00, 01T06) and day 2's 02T00 fall before
		// 03:00 UTC, which leaves only 02T06.
		assertEquals("02T06", times(content));
	}

	@Test
	void singleObjectUrlAndUrlsThatNameNoObjects() throws Exception {
		Period period = period("2024-01-01T00:00:00Z", "2024-01-03T23:00:00Z");
		// A key naming a whole object is read on its own, which gives only day 3's two times.
		assertEquals("03T00 03T06", times(parse("https://localhost:<port>/bkt/grids/precip_20240103.nc", period, null)));
		// no key after the bucket, and no https
		assertEquals(0, parse("https://localhost:<port>/bkt", period, null).getTimeSeriesCount());
		assertEquals(0, parse("http://localhost:<port>/bkt/grids/precip_20240103.nc", period, null).getTimeSeriesCount());
	}

	@Test
	void unboundedPeriodIsRejected() {
		// The unbounded Period.ANY_TIME is refused with IllegalArgumentException for a URL without
		// a date template too.
		assertThrows(IllegalArgumentException.class, () -> parse("https://localhost:<port>/bkt/grids/precip_", Period.ANY_TIME, null));
	}
}
