// Plain stand-in for the content the host application hands an exporter (a nl.ixvodex.util.timeseries.TimeSeriesContent
// over its time series arrays): own code written from the TimeSeriesContent interface. It reads back the series a
// TimeSeriesImportContentHandler collected.
package nl.ixvodex.fews.system.data.timeseries;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

import nl.ixvodex.fews.system.data.timeseries.TimeSeriesImportContentHandler.Entry;
import nl.ixvodex.fews.system.data.timeseries.TimeSeriesImportContentHandler.Series;
import nl.ixvodex.netcdf.NetcdfVariableSectionReference;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

/**
 * A series whose header tells no geometry gets the geometry of its values (a grid or profile, as the host's configured
 * location has), else the position of its location in the handler's location configuration, else a point at an unknown
 * position (NaN) in WGS 1984, as the exporters of scalar series need one per location. The content times are all
 * times of all series, ascending. A series without a value at the current time is not
 * available there: missing value, no flag, comment or properties.
 */
public class TimeSeriesImportContent implements TimeSeriesContent {
	private static final Entry NONE = new Entry();

	private final TimeZone defaultTimeZone;
	private final List<Series> series;
	private final long[] times;
	private Series currentSeries;
	private int timeIndex = -1;
	private Entry entry = NONE;
	private float defaultMissingValue = Float.NaN;

	public TimeSeriesImportContent(TimeSeriesImportContentHandler handler) {
		defaultTimeZone = handler.getDefaultTimeZone();
		series = new ArrayList<>(handler.series.values());
		TreeSet<Long> all = new TreeSet<>();
		for (Series s : series) {
			all.addAll(s.entries.keySet());
			if (s.header.getGeometry() == null) s.header.setGeometry(geometry(s, handler.locations.get(s.header.getLocationId())));
		}
		times = all.stream().mapToLong(Long::longValue).toArray();
	}

	/** The geometry of the series' values (a grid or profile), else the configured position, else a point at an unknown position. */
	private static Geometry geometry(Series s, Geometry configured) {
		for (Entry e : s.entries.values()) {
			if (e.geometry != null) return e.geometry;
		}
		return configured != null ? configured : GeoDatum.WGS_1984.createXYZ(Double.NaN, Double.NaN, Double.NaN);
	}

	private void select() {
		Entry e = currentSeries == null || timeIndex == -1 ? null : currentSeries.entries.get(times[timeIndex]);
		entry = e == null ? NONE : e;
	}

	@Override
	public TimeZone getDefaultTimeZone() {
		return defaultTimeZone;
	}

	/** The host hands the content the missing value of the exporter it writes with (its DefaultMissingValueSupplier). */
	public void setDefaultMissingValue(float defaultMissingValue) {
		this.defaultMissingValue = defaultMissingValue;
	}

	/** NaN unless the host set the exporter's one. */
	@Override
	public float getDefaultMissingValue() {
		return defaultMissingValue;
	}

	@Override
	public Period getContentPeriod() {
		return times.length == 0 ? Period.NEVER : new Period(times[0], times[times.length - 1]);
	}

	@Override
	public int getTimeSeriesCount() {
		return series.size();
	}

	@Override
	public void setTimeSeriesIndex(int index) {
		currentSeries = series.get(index);
		select();
	}

	@Override
	public TimeSeriesHeader getTimeSeriesHeader() {
		return currentSeries.header;
	}

	@Override
	public int getContentTimeCount() {
		return times.length;
	}

	@Override
	public void setContentTimeIndex(int index) {
		if (index < 0 || index >= times.length) throw new IndexOutOfBoundsException(index + " of " + times.length);
		timeIndex = index;
		select();
	}

	@Override
	public long getTime() {
		return times[timeIndex];
	}

	@Override
	public boolean isTimeAvailable() {
		return entry != NONE;
	}

	@Override
	public long getRangeStartTime() {
		return entry == NONE ? getTime() : entry.startTime;
	}

	@Override
	public long getRangeEndTime() {
		return entry == NONE ? getTime() : entry.endTime;
	}

	@Override
	public float getValue() {
		return entry.value;
	}

	@Override
	public boolean isValueMissing() {
		return entry.isMissing();
	}

	@Override
	public float getMinValue() {
		return entry.minValue;
	}

	@Override
	public float getMaxValue() {
		return entry.maxValue;
	}

	@Override
	public float getValueResolution() {
		return entry.valueResolution;
	}

	@Override
	public int getFlag() {
		return entry.flag;
	}

	@Override
	public String getComment() {
		return entry.comment;
	}

	@Override
	public Properties getProperties() {
		return entry.properties;
	}

	@Override
	public Geometry getGeometry() {
		return entry.geometry;
	}

	@Override
	public void readCoverageValues(float[] values) throws IOException {
		if (entry.reference instanceof NetcdfVariableSectionReference) {
			// the values stay in the file: read them through the reference, as the host does when it needs them
			((NetcdfVariableSectionReference) entry.reference).readValues(values, false);
			return;
		}
		if (entry.reference != null) throw new IOException("The stand-in host cannot read values held by reference: " + entry.reference);
		readValues(values);
	}

	/** Fills the array with the values, NaN where there are none. */
	@Override
	public void readValues(float[] values) {
		int n = entry.values == null ? 0 : Math.min(values.length, entry.values.length);
		if (n > 0) System.arraycopy(entry.values, 0, values, 0, n);
		Arrays.fill(values, n, values.length, Float.NaN);
	}

	@Override
	public int getDomainAxisValueCount(int domainAxisIndex) {
		float[][] axes = entry.domainAxesValues;
		return axes == null || domainAxisIndex >= axes.length ? 0 : axes[domainAxisIndex].length;
	}

	@Override
	public void readDomainAxisValues(int domainAxisIndex, float[] values) {
		System.arraycopy(entry.domainAxesValues[domainAxisIndex], 0, values, 0, values.length);
	}
}
