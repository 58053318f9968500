// Plain stand-in for the host application's content handler (nl.ixvodex.fews.system.data.timeseries.TimeSeriesImportContentHandler):
// own code written from the TimeSeriesContentHandler interface and how this module calls it. It keeps what an importer
// hands it in memory; TimeSeriesImportContent reads it back.
package nl.ixvodex.fews.system.data.timeseries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import nl.ixvodex.fews.system.data.config.region.TimeSeriesSets;
import nl.ixvodex.util.ExternalFloatsReference;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.Missings;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

/**
 * Collects the imported series: per header (copied when made current) and per time the fields set before
 * {@link #applyCurrentFields()}. Headers telling the same location, parameter, qualifiers, ensemble member, forecast
 * time and layer height are one series. Everything is wanted, except times outside a period set with {@link #setPeriod}.
 * Time, range, geometry, value resolution, properties and domain axes stay set until changed; value, values, flag and
 * comment are cleared after each apply. With wanted headers set (the host's configured series), a header is wanted
 * only when one of them tells its parameter and, if both tell one, its location; that one's geometry (the configured
 * grid or profile) is the overruling geometry.
 */
public class TimeSeriesImportContentHandler implements TimeSeriesContentHandler {
	/** The fields of one series at one time. */
	static final class Entry {
		long time = Long.MIN_VALUE;
		long startTime = Long.MIN_VALUE;
		long endTime = Long.MIN_VALUE;
		float value = Float.NaN;
		float minValue = Float.NaN;
		float maxValue = Float.NaN;
		/** coverage values or the values along the domain axes */
		float[] values;
		ExternalFloatsReference reference;
		Missings missings;
		float[][] domainAxesValues;
		Geometry geometry;
		float valueResolution = Float.NaN;
		int flag;
		String comment;
		Properties properties = Properties.NONE;

		boolean isMissing() {
			return reference != null ? missings == Missings.ALL : values != null ? Float.isNaN(minValue) : Float.isNaN(value);
		}
	}

	static final class Series {
		final DefaultTimeSeriesHeader header;
		final TreeMap<Long, Entry> entries = new TreeMap<>();

		Series(DefaultTimeSeriesHeader header) {
			this.header = header;
		}
	}

	final Map<List<Object>, Series> series = new LinkedHashMap<>();
	private final Map<Integer, DefaultTimeSeriesHeader> aliases = new HashMap<>();
	private final TimeZone defaultTimeZone = TimeZone.getTimeZone("UTC");
	private float[] missingValues = {};
	private Period period = Period.ANY_TIME;
	private TimeSeriesHeader[] wantedHeaders = {};
	final Map<String, Geometry> locations = new HashMap<>();
	private DefaultTimeSeriesHeader header;
	private Entry current = new Entry();

	/** Only values at times within the period are wanted. */
	public void setPeriod(Period period) {
		this.period = period;
	}

	/** The configured series; none (the default) wants every series. */
	public void setWantedHeaders(TimeSeriesHeader... wantedHeaders) {
		this.wantedHeaders = wantedHeaders;
	}

	/** The host's location configuration: the position of each location id, for its series that tell none (see TimeSeriesImportContent). */
	public void setLocations(Map<String, ? extends Geometry> locations) {
		this.locations.putAll(locations);
	}

	private TimeSeriesHeader wantedHeader() {
		for (TimeSeriesHeader w : wantedHeaders) {
			if (header != null && w.getParameterId().equals(header.getParameterId())
					&& (w.getLocationId() == null || header.getLocationId() == null || w.getLocationId().equals(header.getLocationId()))) return w;
		}
		return null;
	}

	/** The configured sets the imported series belong to; the stand-in keeps every series, so it does not use them. */
	public void setTimeSeriesSets(TimeSeriesSets timeSeriesSets) {
	}

	/** The host writes what it collected to its store here; the stand-in keeps everything in memory from the moment it is applied. */
	public void flush() {
	}

	@Override
	public TimeZone getDefaultTimeZone() {
		return defaultTimeZone;
	}

	@Override
	public void addMissingValue(float missingValue) {
		missingValues = Arrays.copyOf(missingValues, missingValues.length + 1);
		missingValues[missingValues.length - 1] = missingValue;
	}

	@Override
	public void setNewTimeSeriesHeader(TimeSeriesHeader header) {
		this.header = new DefaultTimeSeriesHeader(header);
	}

	@Override
	public void setTimeSeriesHeader(TimeSeriesHeader header) {
		setNewTimeSeriesHeader(header);
	}

	@Override
	public void createTimeSeriesHeaderAlias(int alias, TimeSeriesHeader header) {
		aliases.put(alias, new DefaultTimeSeriesHeader(header));
	}

	@Override
	public void setTimeSeriesHeader(int alias) {
		DefaultTimeSeriesHeader header = aliases.get(alias);
		if (header == null) throw new IllegalArgumentException("No header with alias " + alias);
		this.header = header;
	}

	@Override
	public boolean isCurrentTimeSeriesHeaderForAllTimesRejected() {
		return period.getStartTime() > period.getEndTime() || wantedHeaders.length > 0 && wantedHeader() == null;
	}

	@Override
	public boolean isCurrentTimeSeriesHeaderForCurrentTimeRejected() {
		return isCurrentTimeSeriesHeaderForAllTimesRejected() || !period.contains(current.time);
	}

	@Override
	public boolean isCurrentTimeSeriesTemporary() {
		return false;
	}

	@Override
	public Geometry getOverrulingGeometry() {
		TimeSeriesHeader wanted = wantedHeader();
		return wanted == null ? null : wanted.getGeometry();
	}

	@Override
	public void setGeometry(Geometry geometry) {
		current.geometry = geometry;
	}

	@Override
	public void setTime(long time) {
		setTimeAndRange(time, time, time);
	}

	@Override
	public void setTimeAndRange(long time, long startTime, long endTime) {
		current.time = time;
		current.startTime = startTime;
		current.endTime = endTime;
	}

	@Override
	public void setValue(float value) {
		setValueAndRange(value, value, value);
	}

	@Override
	public void setValueAndRange(float value, float minValue, float maxValue) {
		current.value = value;
		current.minValue = minValue;
		current.maxValue = maxValue;
	}

	@Override
	public void setValues(float[] values) {
		current.values = values.clone();
	}

	@Override
	public void setDomainAxesValues(float[][] domainAxesValues) {
		current.domainAxesValues = domainAxesValues.clone();
		for (int i = 0; i < domainAxesValues.length; i++) current.domainAxesValues[i] = domainAxesValues[i].clone();
	}

	@Override
	public void setCoverageValues(float[] values) {
		setValues(values);
	}

	@Override
	public void setCoverageValues(ExternalFloatsReference reference, float minValue, float maxValue, Missings missings) {
		current.reference = reference;
		current.minValue = minValue;
		current.maxValue = maxValue;
		current.missings = missings;
	}

	@Override
	public void setValueResolution(float valueResolution) {
		current.valueResolution = valueResolution;
	}

	@Override
	public void setFlag(int flag) {
		current.flag = flag;
	}

	@Override
	public void setComment(String comment) {
		current.comment = comment;
	}

	@Override
	public void setProperties(Properties properties) {
		current.properties = properties;
	}

	@Override
	public void applyCurrentFields() {
		if (header == null) throw new IllegalStateException("No current time series header");
		Entry e = current;
		current = new Entry();
		setTimeAndRange(e.time, e.startTime, e.endTime);
		current.geometry = e.geometry;
		current.valueResolution = e.valueResolution;
		current.properties = e.properties;
		current.domainAxesValues = e.domainAxesValues;
		if (isCurrentTimeSeriesHeaderForCurrentTimeRejected()) return;
		e.value = missing(e.value);
		if (e.values != null) {
			for (int i = 0; i < e.values.length; i++) e.values[i] = missing(e.values[i]);
			e.minValue = FloatArrayUtils.minSkipNaN(e.values);
			e.maxValue = FloatArrayUtils.maxSkipNaN(e.values);
		}
		series.computeIfAbsent(key(header), k -> new Series(header)).entries.put(e.time, e);
	}

	private float missing(float value) {
		for (float m : missingValues) {
			if (value == m) return Float.NaN;
		}
		return value;
	}

	private static List<Object> key(TimeSeriesHeader h) {
		List<Object> key = new ArrayList<>(Arrays.asList(h.getLocationId(), h.getParameterId(), h.getEnsembleId(), h.getEnsembleMemberId(),
				h.getEnsembleMemberIndex(), h.getForecastTime(), h.getGeometry() == null || h.getGeometry().size() != 1 ? null : h.getGeometry().getZ(0)));
		for (int i = 0; i < h.getQualifierCount(); i++) key.add(h.getQualifierId(i));
		return key;
	}
}
