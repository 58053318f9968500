package nl.ixvodex.netcdf;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

import nl.ixvodex.fews.system.data.timeseries.TimeSeriesImportContent;
import nl.ixvodex.fews.system.data.timeseries.TimeSeriesImportContentHandler;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.io.FileParser;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;
import nl.ixvodex.util.timeseries.TimeStep;

/**
 * Test help for the imports and exports: parses a file or URL the way the host does (the configured headers go to the importer and
 * to the host's content handler) and writes what the handler received as text, one line per series.
 */
final class ImportedText {
	/** A regular step of one hour, as a configured series has. */
	static final TimeStep HOURLY = new TimeStep() {
		@Override
		public boolean isRegular() {
			return true;
		}

		@Override
		public long getStepMillis() {
			return 3600000;
		}

		@Override
		public long getMaximumStepMillis() {
			return 3600000;
		}

		@Override
		public long nextTime(long time) {
			return time + 3600000;
		}

		@Override
		public long previousTime(long time) {
			return time - 3600000;
		}
	};

	private ImportedText() {
	}

	static TimeSeriesImportContent parse(FileParser<TimeSeriesContentHandler> parser, File file, TimeSeriesHeader... wanted) throws Exception {
		if (parser instanceof TimeSeriesHeadersConsumer) ((TimeSeriesHeadersConsumer) parser).setTimeSeriesHeaders(wanted);
		TimeSeriesImportContentHandler handler = new TimeSeriesImportContentHandler();
		handler.setWantedHeaders(wanted);
		parser.parse(file, handler);
		return new TimeSeriesImportContent(handler);
	}

	static TimeSeriesImportContent parse(ServerParser<TimeSeriesContentHandler> parser, String url, String user, String password) throws Exception {
		TimeSeriesImportContentHandler handler = new TimeSeriesImportContentHandler();
		parser.parse(new URL(url), user, password, handler);
		return new TimeSeriesImportContent(handler);
	}

	/** As {@link #parse(ServerParser, String, String, String)} for an import whose default time zone (the host's setting) is the given one. */
	static TimeSeriesImportContent parse(ServerParser<TimeSeriesContentHandler> parser, String url, String user, String password, TimeZone zone) throws Exception {
		TimeSeriesImportContentHandler handler = new TimeSeriesImportContentHandler() {
			@Override
			public TimeZone getDefaultTimeZone() {
				return zone;
			}
		};
		parser.parse(new URL(url), user, password, handler);
		return new TimeSeriesImportContent(handler);
	}

	/**
	 * Per series "location/parameter[/member] [fc=forecast time]:" and per available time " time=value" with
	 * " flag f", " 'comment'" and the properties when set, "[grid values]" for a grid, "axis[values]...[values]" for a domain.
	 */
	static String text(TimeSeriesContent content) throws IOException {
		return String.join("", lines(content, false));
	}

	/**
	 * As {@link #text} with the unit after the parameter, the series sorted, properties sorted and an empty comment
	 * shown: for comparing an export read back with the content exported.
	 */
	static String sortedText(TimeSeriesContent content) throws IOException {
		List<String> lines = lines(content, true);
		Collections.sort(lines);
		return String.join("", lines);
	}

	private static List<String> lines(TimeSeriesContent content, boolean compare) throws IOException {
		List<String> lines = new ArrayList<>();
		for (int s = 0; s < content.getTimeSeriesCount(); s++) {
			content.setTimeSeriesIndex(s);
			TimeSeriesHeader h = content.getTimeSeriesHeader();
			StringBuilder b = new StringBuilder();
			b.append(h.getLocationId()).append('/').append(h.getParameterId());
			if (compare) b.append(" (").append(h.getUnit()).append(')');
			if (h.getEnsembleMemberId() != null) b.append('/').append(h.getEnsembleMemberId());
			if (h.getForecastTime() != Long.MIN_VALUE) b.append(" fc=").append(Instant.ofEpochMilli(h.getForecastTime()));
			b.append(':');
			for (int t = 0; t < content.getContentTimeCount(); t++) {
				content.setContentTimeIndex(t);
				if (!content.isTimeAvailable()) continue;
				b.append(' ').append(Instant.ofEpochMilli(content.getTime())).append('=');
				if (content.getGeometry() != null) {
					b.append(Arrays.toString(coverage(content, t)));
				} else if (h.getDomainParameterCount() > 0) {
					int n = 1;
					for (int a = 0; a < h.getDomainParameterCount(); a++) {
						float[] axis = new float[content.getDomainAxisValueCount(a)];
						content.readDomainAxisValues(a, axis);
						b.append(h.getDomainParameterId(a)).append(Arrays.toString(axis));
						n *= axis.length;
					}
					float[] values = new float[n];
					content.readValues(values);
					b.append(Arrays.toString(values));
				} else {
					b.append(content.getValue());
				}
				if (content.getFlag() != 0) b.append(" flag ").append(content.getFlag());
				String comment = content.getComment();
				if (comment != null && (compare || !comment.isEmpty())) b.append(" '").append(comment).append('\'');
				Properties properties = content.getProperties();
				if (properties.isEmpty()) continue;
				String p = properties.toString();
				b.append(' ').append(compare ? "{" + String.join(", ", new TreeSet<>(Arrays.asList(p.substring(1, p.length() - 1).split(", ")))) + "}" : p);
			}
			lines.add(b.append('\n').toString());
		}
		return lines;
	}

	/** The grid values of the current series at the time index. */
	static float[] coverage(TimeSeriesContent content, int timeIndex) throws IOException {
		content.setContentTimeIndex(timeIndex);
		float[] values = new float[content.getGeometry().size()];
		content.readCoverageValues(values);
		return values;
	}

	static Properties properties(String... keysAndValues) {
		Properties.Builder builder = new Properties.Builder();
		for (int i = 0; i < keysAndValues.length; i += 2) builder.addString(keysAndValues[i], keysAndValues[i + 1]);
		return builder.build();
	}

	static long time(String iso) {
		return Instant.parse(iso).toEpochMilli();
	}
}
