// Example that does the host application's part (the host itself is not in this module): it builds an importer or
// exporter of this module, calls its setters, hands it the stand-in host's content handler or content, and prints
// what came back. Own code.
package nl.ixvodex.fews.example;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.ixvodex.archive.util.metadata.timeseries.ArchiveTimeSeriesRecord;
import nl.ixvodex.fews.system.data.config.region.TimeSeriesSet;
import nl.ixvodex.fews.system.data.timeseries.FewsTimeSeriesHeader;
import nl.ixvodex.fews.system.data.timeseries.TimeSeriesImportContent;
import nl.ixvodex.fews.system.data.timeseries.TimeSeriesImportContentHandler;
import nl.ixvodex.netcdf.NetcdfStorageHeaderRequest;
import nl.ixvodex.netcdf.NetcdfVariableSectionReference;
import nl.ixvodex.netcdf.NetcdfStorageScalarParser;
import nl.ixvodex.netcdf.NetcdfUnstructuredGridGeometry;
import nl.ixvodex.netcdf.UnstructuredGridGeometryUtils;
import nl.ixvodex.netcdf.SeamlessIntegrationParser;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileNamePatternConsumer;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.InputStreamFactory;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.RelativePeriod;
import nl.ixvodex.util.TimeZeroConsumer;
import nl.ixvodex.util.WildcardPattern;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.GeometryUtils;
import nl.ixvodex.util.coverage.ProfileGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.io.FileParser;
import nl.ixvodex.util.io.FileSerializer;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.LockableContentHandler;
import nl.ixvodex.util.timeseries.DefaultMissingValueSupplier;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;
import nl.ixvodex.util.timeseries.TimeStep;

import ucar.ma2.DataType;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasets;
import ucar.nc2.units.DateUnit;

/**
 * Usage: see {@link #USAGE}. An import or export type goes to NetcdfTimeSeriesParser(importType) or
 * NetcdfTimeSeriesSerializer(exportType); a class name (simple within nl.ixvodex.netcdf, or full) is built with its
 * no-arg constructor. Both are built by reflection, so the example compiles whichever importers are in the build.
 */
public final class HostExample {
	private static final String USAGE = "usage: HostExample import <importType|importer class> <file or http(s) URL> [<user> <password>]\n"
			+ "       HostExample export <exportType|exporter class> <input .nc> <importType|importer class> <output .nc>\n"
			+ "       HostExample storage <OPeNDAP dataset URL> <variable> equidistant|sparse|nonequidistant <all location ids a,b,..> <wanted ids a,b,..>\n"
			+ "         (the host's archive import NetcdfStorageScalarParser.parse, -Dperiod; equidistant: the times of the file's variable time)\n"
			+ "       HostExample seamless <OPeNDAP dataset URL> <archive variable> <all location ids a,b,..> <location id> <start> <end> <step minutes>\n"
			+ "         (SeamlessIntegrationParser over the record's start to end, ISO-8601)\n"
			+ "options: -Dprop.<key>=<value> (importer/exporter properties), -Dperiod=<start>/<end> (ISO-8601, e.g. 2024-01-01T00:00:00Z),\n"
			+ "         -DfileNamePattern=<wildcard> (importers taking a file name pattern, e.g. *_2024*.nc),\n"
			+ "         -Dlocations=<id>:<x>:<y>:<z>[,<id>:<x>:<y>:<z>..] (the host's location configuration: positions of those locations' series, x, y WGS 1984, z m),\n"
			+ "         -DfileNameObservationDateTimePattern=<date pattern> (time of each file from its name, e.g. 'rain_'yyyyMMddHHmm'.nc'; with a period, catalog files outside it are skipped),\n"
			+ "         -DtimeZero=<ISO-8601>, -Dheaders=<parameter>[,<parameter>..] (the host's series, one each) with -Dlocation=<id>,\n"
			+ "         -Dgrid=<west>,<south>,<east>,<north>,<rows>,<cols> (WGS 1984), -Dheight=<m>, -DtimeStep=<minutes>, -Ddomain=<id>[,<id>]\n"
			+ "         -Dugrid=<grid-definition .nc>:<mesh topology variable>:<stagger location> (UGRID mesh of the host's series, e.g. mesh.nc:Mesh2:face),\n"
			+ "         -DdownloadDir=<dir> (the host's download cache of a dataset URL's /fileServer/ copy, read by grid references),\n"
			+ "         -Dprofile=<node label>[,<label>..] (profile geometry of the host's series)";

	private HostExample() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 6 && args[0].equals("storage")) {
			print(storage(args[1], args[2], args[3], List.of(args[4].split(",")), List.of(args[5].split(","))));
			return;
		}
		if (args.length == 8 && args[0].equals("seamless")) {
			print(seamless(args[1], args[2], List.of(args[3].split(",")), args[4], Instant.parse(args[5]).toEpochMilli(), Instant.parse(args[6]).toEpochMilli(), Long.parseLong(args[7]) * 60000L));
			return;
		}
		boolean doImport = args.length > 0 && args[0].equals("import") && (args.length == 3 || args.length == 5);
		if (!doImport && !(args.length == 5 && args[0].equals("export"))) {
			System.err.println(USAGE);
			System.exit(2);
		}
		String downloadDir = System.getProperty("downloadDir");
		if (doImport && downloadDir != null) NetcdfVariableSectionReference.setDownloadDir(new File(downloadDir));
		TimeSeriesContent content = doImport
				? importFile(args[1], args[2], args.length == 5 ? args[3] : null, args.length == 5 ? args[4] : null)
				: importFile(args[3], args[2], null, null);
		if (doImport && downloadDir != null && args[2].startsWith("http")) {
			// the host downloads the dataset whose references it keeps; the references then read the downloaded copy
			NetcdfVariableSectionReference.downloadFileOrMarkUsedWhenAlreadyDownloaded(args[2]);
			System.out.println("download cache " + downloadDir + ": " + Arrays.toString(new File(downloadDir).list()));
		}
		if (doImport) {
			print(content);
			return;
		}
		@SuppressWarnings("unchecked")
		FileSerializer<TimeSeriesContent> exporter = (FileSerializer<TimeSeriesContent>) create(args[1], "NetcdfTimeSeriesSerializer");
		if (exporter instanceof PropertiesConsumer) ((PropertiesConsumer) exporter).setProperties(properties());
		if (exporter instanceof DefaultMissingValueSupplier) ((TimeSeriesImportContent) content).setDefaultMissingValue(((DefaultMissingValueSupplier) exporter).getDefaultMissingValue());
		long lastModified = new File(args[4]).lastModified();
		exporter.serialize(content, new File(args[4]));
		System.out.println(new File(args[4]).lastModified() != lastModified ? "exported " + content.getTimeSeriesCount() + " series to " + args[4]
				: "no file was written to " + args[4] + " (unknown export type, or the exporter refused the content: -Dorg.apache.logging.log4j.level=WARN shows why)");
	}

	private static Object create(String name, String typedClass) throws ReflectiveOperationException {
		for (String className : new String[] {name, "nl.ixvodex.netcdf." + name}) {
			try {
				return Class.forName(className).getConstructor().newInstance();
			} catch (ClassNotFoundException e) {
				// no class of this name: try the next, then the type
			}
		}
		return Class.forName("nl.ixvodex.netcdf." + typedClass).getConstructor(String.class).newInstance(name);
	}

	@SuppressWarnings("unchecked")
	private static TimeSeriesContent importFile(String type, String location, String user, String password) throws Exception {
		Object importer = create(type, "NetcdfTimeSeriesParser");
		String p = System.getProperty("period");
		Period period = p == null ? Period.ANY_TIME : new Period(Instant.parse(p.split("/")[0]).toEpochMilli(), Instant.parse(p.split("/")[1]).toEpochMilli());
		// like the host, hands properties only when some are configured (the tidal importer discovers its variables without)
		if (importer instanceof PropertiesConsumer && !properties().isEmpty()) ((PropertiesConsumer) importer).setProperties(properties());
		if (importer instanceof PeriodConsumer) ((PeriodConsumer) importer).setPeriod(period);
		if (importer instanceof FileNamePatternConsumer && System.getProperty("fileNamePattern") != null)
			((FileNamePatternConsumer) importer).setFileNamePattern(new WildcardPattern(System.getProperty("fileNamePattern")));
		TimeSeriesHeader[] headers = headers();
		if (importer instanceof TimeSeriesHeadersConsumer) ((TimeSeriesHeadersConsumer) importer).setTimeSeriesHeaders(headers);
		if (importer instanceof TimeZeroConsumer && System.getProperty("timeZero") != null)
			((TimeZeroConsumer) importer).setTimeZero(Instant.parse(System.getProperty("timeZero")).toEpochMilli());
		TimeSeriesImportContentHandler handler = new TimeSeriesImportContentHandler();
		handler.setPeriod(period);
		handler.setWantedHeaders(headers);
		// the host's location configuration: id:x:y:z (WGS 1984, z in m) for the positions of those locations' series
		for (String l : System.getProperty("locations", "").split(",")) {
			String[] f = l.split(":");
			if (!l.isEmpty()) handler.setLocations(Map.of(f[0], GeoDatum.WGS_1984.createXYZ(Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3]))));
		}
		String observationPattern = System.getProperty("fileNameObservationDateTimePattern");
		TimeSeriesContentHandler parserHandler = observationPattern == null ? handler
				: new LockableContentHandler(handler, FastDateFormat.getInstance(observationPattern, handler.getDefaultTimeZone(), Locale.ROOT, null));
		if (location.startsWith("http://") || location.startsWith("https://")) {
			((ServerParser<TimeSeriesContentHandler>) importer).parse(new URL(location), user, password, parserHandler);
		} else {
			((FileParser<TimeSeriesContentHandler>) importer).parse(new File(location), parserHandler);
		}
		return new TimeSeriesImportContent(handler);
	}

	/** @return the host's configured series: one header per parameter of -Dheaders, none without it */
	private static TimeSeriesHeader[] headers() throws Exception {
		String parameters = System.getProperty("headers");
		if (parameters == null) return new TimeSeriesHeader[0];
		String[] grid = System.getProperty("grid", "").split(",");
		double height = Double.parseDouble(System.getProperty("height", "NaN"));
		long stepMillis = Long.parseLong(System.getProperty("timeStep", "0")) * 60000L;
		Geometry ugridGeometry = null;
		if (System.getProperty("ugrid") != null) {
			// the host's grid configuration: checks the grid-definition file, then builds the geometry from its bytes
			String[] parts = System.getProperty("ugrid").split(":");
			InputStreamFactory bytes = () -> new FileInputStream(parts[0]);
			UnstructuredGridGeometryUtils.validateUGridTopologyDefinitionNetcdfFile(bytes, parts[0]);
			ugridGeometry = new NetcdfUnstructuredGridGeometry(bytes, parts[1], parts[2], null, null, null, -1, parts[0]);
		}
		String[] ids = parameters.split(",");
		TimeSeriesHeader[] headers = new TimeSeriesHeader[ids.length];
		for (int i = 0; i < ids.length; i++) {
			DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader() {
				@Override
				public double getHeight() {
					return height;
				}
			};
			header.setLocationId(System.getProperty("location", "location"));
			header.setParameterId(ids[i]);
			if (grid.length == 6) {
				double west = Double.parseDouble(grid[0]), south = Double.parseDouble(grid[1]), east = Double.parseDouble(grid[2]), north = Double.parseDouble(grid[3]);
				int rows = Integer.parseInt(grid[4]), cols = Integer.parseInt(grid[5]);
				double width = (east - west) / cols, cellHeight = (north - south) / rows;
				header.setGeometry(GeometryUtils.createRegularGrid(GeoDatum.WGS_1984, rows, cols, west + width / 2, north - cellHeight / 2, width, cellHeight));
			}
			if (System.getProperty("profile") != null) {
				String[] labels = System.getProperty("profile").split(",");
				GeoPoint[] nodes = new GeoPoint[labels.length];
				Arrays.setAll(nodes, n -> GeoDatum.WGS_1984.createXYZ(Double.NaN, Double.NaN, Double.NaN));
				header.setGeometry(new ProfileGeometry(nodes, labels));
			}
			if (ugridGeometry != null) header.setGeometry(ugridGeometry);
			if (stepMillis > 0) header.setTimeStep(new FixedTimeStep(stepMillis));
			if (System.getProperty("domain") != null) header.setDomainParameterIds(System.getProperty("domain").split(","));
			headers[i] = header;
		}
		return headers;
	}

	/** A time step of a fixed number of milliseconds from 1970. */
	private record FixedTimeStep(long stepMillis) implements TimeStep {
		@Override
		public boolean isRegular() {
			return true;
		}

		@Override
		public long getStepMillis() {
			return stepMillis;
		}

		@Override
		public long getMaximumStepMillis() {
			return stepMillis;
		}

		@Override
		public long nextTime(long time) {
			return Math.floorDiv(time, stepMillis) * stepMillis + stepMillis;
		}

		@Override
		public long previousTime(long time) {
			return Math.floorDiv(time - 1, stepMillis) * stepMillis;
		}
	}

	/** The host's import from its NetCDF storage: what it asks for, with the values as stored (scale 1, offset 0), flags too. */
	private static TimeSeriesContent storage(String url, String variable, String layout, List<String> all, List<String> wanted) throws Exception {
		long[] times = {};
		if (layout.equals("equidistant")) {
			try (NetcdfDataset dataset = NetcdfDatasets.openDataset(url)) {
				Variable time = dataset.findVariable("time");
				DateUnit unit = new DateUnit(time.getUnitsString());
				times = Arrays.stream((double[]) time.read().get1DJavaArray(DataType.DOUBLE)).mapToLong(t -> unit.makeDate(t).getTime()).toArray();
			}
		}
		String p = System.getProperty("period");
		Period period = p == null ? Period.ANY_TIME : new Period(Instant.parse(p.split("/")[0]).toEpochMilli(), Instant.parse(p.split("/")[1]).toEpochMilli());
		TimeSeriesImportContentHandler handler = new TimeSeriesImportContentHandler();
		NetcdfStorageScalarParser.parse(all, new NetcdfStorageHeaderRequest(variable, variable, wanted, List.of(), List.of(), null, Long.MIN_VALUE, period, times,
				layout.equals("sparse"), layout.equals("nonequidistant"), 1, 0), url, handler, true);
		return new TimeSeriesImportContent(handler);
	}

	/** A series the host configured, in a set of its configuration. */
	private static final class ConfiguredHeader extends DefaultTimeSeriesHeader implements FewsTimeSeriesHeader {
		@Override
		public TimeSeriesSet getTimeSeriesSet() {
			return new TimeSeriesSet(RelativePeriod.NEVER);
		}
	}

	/** The host's seamless integration: one configured series, the archive's record of the variable. */
	private static TimeSeriesContent seamless(String url, String variable, List<String> all, String location, long start, long end, long stepMillis) throws Exception {
		ConfiguredHeader header = new ConfiguredHeader();
		header.setLocationId(location);
		header.setParameterId(variable);
		header.setTimeStep(new FixedTimeStep(stepMillis));
		SeamlessIntegrationParser parser = new SeamlessIntegrationParser();
		parser.setHeaders(List.of(header));
		parser.setRecord(new ArchiveTimeSeriesRecord(variable, all, start, end));
		TimeSeriesImportContentHandler handler = new TimeSeriesImportContentHandler();
		parser.parse(new URL(url), null, null, handler);
		return new TimeSeriesImportContent(handler);
	}

	/** @return the system properties prop.&lt;key&gt; as &lt;key&gt; */
	private static Properties properties() {
		Properties.Builder builder = new Properties.Builder();
		System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("prop.")).sorted()
				.forEach(k -> builder.addString(k.substring(5), System.getProperty(k)));
		return builder.build();
	}

	private static void print(TimeSeriesContent content) throws Exception {
		System.out.println(content.getTimeSeriesCount() + " series, " + content.getContentTimeCount() + " times");
		for (int s = 0; s < content.getTimeSeriesCount(); s++) {
			content.setTimeSeriesIndex(s);
			TimeSeriesHeader h = content.getTimeSeriesHeader();
			System.out.println("location=" + h.getLocationId() + " parameter=" + h.getParameterId() + " unit=" + h.getUnit() + " ensembleMember="
					+ (h.getEnsembleMemberId() != null ? h.getEnsembleMemberId() : h.getEnsembleMemberIndex()) + " forecastTime=" + time(h.getForecastTime()));
			for (int t = 0; t < content.getContentTimeCount(); t++) {
				content.setContentTimeIndex(t);
				if (!content.isTimeAvailable()) continue;
				StringBuilder line = new StringBuilder("  ").append(time(content.getTime()));
				Geometry geometry = content.getGeometry();
				if (geometry != null) {
					float min = content.getMinValue(), max = content.getMaxValue();
					if (Float.isInfinite(min) || Float.isInfinite(max)) {
						// values held by reference, without extremes: read them through the reference
						float[] values = new float[geometry.size()];
						content.readCoverageValues(values);
						min = FloatArrayUtils.minSkipNaN(values);
						max = FloatArrayUtils.maxSkipNaN(values);
					}
					line.append(" grid of ").append(geometry.size()).append(" min=").append(min).append(" max=").append(max);
					if (geometry.size() <= 16) {
						// a small grid in full, values held by reference read through it
						float[] values = new float[geometry.size()];
						content.readCoverageValues(values);
						line.append(" values=").append(Arrays.toString(values));
					}
				} else if (h.getDomainParameterCount() > 0) {
					int n = 1;
					for (int a = 0; a < h.getDomainParameterCount(); a++) {
						float[] axis = new float[content.getDomainAxisValueCount(a)];
						content.readDomainAxisValues(a, axis);
						line.append(' ').append(h.getDomainParameterId(a)).append('=').append(Arrays.toString(axis));
						n *= axis.length;
					}
					float[] values = new float[n];
					content.readValues(values);
					line.append(" values=").append(Arrays.toString(values));
				} else {
					line.append(' ').append(content.getValue()).append(" flag=").append(content.getFlag());
					if (content.getComment() != null) line.append(" comment=").append(content.getComment());
				}
				System.out.println(line);
			}
		}
	}

	private static String time(long time) {
		return time == Long.MIN_VALUE ? "none" : Instant.ofEpochMilli(time).toString();
	}
}
