package nl.ixvodex.netcdf;

import java.io.File;
import java.time.Instant;
import java.util.Arrays;

import nl.ixvodex.fews.system.data.timeseries.TimeSeriesImportContent;
import nl.ixvodex.fews.system.data.timeseries.TimeSeriesImportContentHandler;
import nl.ixvodex.util.io.FileParser;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

/**
 * Test help for the import jobs: parses a file the way the host does (the configured headers go to the importer and
 * to the host's content handler) and writes what the handler received as text, one line per series.
 */
final class ImportedText {

	private ImportedText() {
	}

	static TimeSeriesImportContent parse(FileParser<TimeSeriesContentHandler> parser, File file, TimeSeriesHeader... wanted) throws Exception {
		if (parser instanceof TimeSeriesHeadersConsumer) ((TimeSeriesHeadersConsumer) parser).setTimeSeriesHeaders(wanted);
		TimeSeriesImportContentHandler handler = new TimeSeriesImportContentHandler();
		handler.setWantedHeaders(wanted);
		parser.parse(file, handler);
		return new TimeSeriesImportContent(handler);
	}

	/**
	 * Per series "location/parameter[/member] [fc=forecast time]:" and per available time " time=value" with
	 * " flag f", " 'comment'" and the properties when set, "[grid values]" for a grid, "axis[values]...[values]" for a domain.
	 */
	static String text(TimeSeriesContent content) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int s = 0; s < content.getTimeSeriesCount(); s++) {
			content.setTimeSeriesIndex(s);
			TimeSeriesHeader h = content.getTimeSeriesHeader();
			b.append(h.getLocationId()).append('/').append(h.getParameterId());
			if (h.getEnsembleMemberIndex() != -1) b.append('/').append(h.getEnsembleMemberIndex());
			if (h.getForecastTime() != Long.MIN_VALUE) b.append(" fc=").append(Instant.ofEpochMilli(h.getForecastTime()));
			b.append(':');
			for (int t = 0; t < content.getContentTimeCount(); t++) {
				content.setContentTimeIndex(t);
				if (!content.isTimeAvailable()) continue;
				b.append(' ').append(Instant.ofEpochMilli(content.getTime())).append('=');
				if (content.getGeometry() != null) {
					float[] values = new float[content.getGeometry().size()];
					content.readCoverageValues(values);
					b.append(Arrays.toString(values));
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
				if (content.getComment() != null && !content.getComment().isEmpty()) b.append(" '").append(content.getComment()).append('\'');
				if (!content.getProperties().isEmpty()) b.append(' ').append(content.getProperties());
			}
			b.append('\n');
		}
		return b.toString();
	}
}
