// Example that does the host application's part (the host itself is not in this module): it builds an importer or
// exporter of this module, calls its setters, hands it the stand-in host's content handler or content, and prints
// what came back. Own code.
package nl.ixvodex.fews.example;

import java.io.File;
import java.net.URL;
import java.time.Instant;
import java.util.Arrays;

import nl.ixvodex.fews.system.data.timeseries.TimeSeriesImportContent;
import nl.ixvodex.fews.system.data.timeseries.TimeSeriesImportContentHandler;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.FileParser;
import nl.ixvodex.util.io.FileSerializer;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

/**
 * Usage: see {@link #USAGE}. An import or export type goes to NetcdfTimeSeriesParser(importType) or
 * NetcdfTimeSeriesSerializer(exportType); a class name (simple within nl.ixvodex.netcdf, or full) is built with its
 * no-arg constructor. Both are built by reflection, so the example compiles whichever importers are in the build.
 */
public final class HostExample {
	private static final String USAGE = "usage: HostExample import <importType|importer class> <file or http(s) URL> [<user> <password>]\n"
			+ "       HostExample export <exportType|exporter class> <input .nc> <importType|importer class> <output .nc>\n"
			+ "options: -Dprop.<key>=<value> (importer/exporter properties), -Dperiod=<start>/<end> (ISO-8601, e.g. 2024-01-01T00:00:00Z)";

	private HostExample() {
	}

	public static void main(String[] args) throws Exception {
		boolean doImport = args.length > 0 && args[0].equals("import") && (args.length == 3 || args.length == 5);
		if (!doImport && !(args.length == 5 && args[0].equals("export"))) {
			System.err.println(USAGE);
			System.exit(2);
		}
		TimeSeriesContent content = doImport
				? importFile(args[1], args[2], args.length == 5 ? args[3] : null, args.length == 5 ? args[4] : null)
				: importFile(args[3], args[2], null, null);
		if (doImport) {
			print(content);
			return;
		}
		@SuppressWarnings("unchecked")
		FileSerializer<TimeSeriesContent> exporter = (FileSerializer<TimeSeriesContent>) create(args[1], "NetcdfTimeSeriesSerializer");
		if (exporter instanceof PropertiesConsumer) ((PropertiesConsumer) exporter).setProperties(properties());
		exporter.serialize(content, new File(args[4]));
		System.out.println("exported " + content.getTimeSeriesCount() + " series to " + args[4]);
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
		if (importer instanceof PropertiesConsumer) ((PropertiesConsumer) importer).setProperties(properties());
		if (importer instanceof PeriodConsumer) ((PeriodConsumer) importer).setPeriod(period);
		if (importer instanceof TimeSeriesHeadersConsumer) ((TimeSeriesHeadersConsumer) importer).setTimeSeriesHeaders(new TimeSeriesHeader[0]);
		TimeSeriesImportContentHandler handler = new TimeSeriesImportContentHandler();
		handler.setPeriod(period);
		if (location.startsWith("http://") || location.startsWith("https://")) {
			((ServerParser<TimeSeriesContentHandler>) importer).parse(new URL(location), user, password, handler);
		} else {
			((FileParser<TimeSeriesContentHandler>) importer).parse(new File(location), handler);
		}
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
					line.append(" grid of ").append(geometry.size()).append(" min=").append(content.getMinValue()).append(" max=").append(content.getMaxValue());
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
