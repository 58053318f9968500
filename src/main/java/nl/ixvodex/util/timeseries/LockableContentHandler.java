package nl.ixvodex.util.timeseries;

import java.util.TimeZone;

import nl.ixvodex.util.ExternalFloatsReference;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.Missings;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.coverage.Geometry;

/**
 * Passes everything to the wrapped handler, but can lock the header and the time. While the header is locked,
 * every header the importer sets is replaced by the locked header, so all values land in that series. While the
 * time is locked, every time the importer sets is replaced by the time set last before locking (e.g. the
 * observation time parsed from a file name with {@link #getObservationDateTimeFormat()}).
 */
public class LockableContentHandler implements TimeSeriesContentHandler {
	private final TimeSeriesContentHandler handler;
	private final FastDateFormat observationDateTimeFormat;
	private TimeSeriesHeader lockedHeader;
	private boolean headerLocked;
	private boolean timeLocked;
	private long time = Long.MIN_VALUE;

	public LockableContentHandler(TimeSeriesContentHandler handler) {
		this(handler, null);
	}

	/**
	 * @param observationDateTimeFormat the pattern of the observation time in the names of the imported files,
	 * null when the names hold none
	 */
	public LockableContentHandler(TimeSeriesContentHandler handler, FastDateFormat observationDateTimeFormat) {
		this.handler = handler;
		this.observationDateTimeFormat = observationDateTimeFormat;
	}

	public FastDateFormat getObservationDateTimeFormat() {
		return observationDateTimeFormat;
	}

	public void setLockedHeader(TimeSeriesHeader lockedHeader) {
		this.lockedHeader = lockedHeader;
	}

	public void setHeaderLocked(boolean headerLocked) {
		this.headerLocked = headerLocked;
	}

	public void setTimeLocked(boolean timeLocked) {
		this.timeLocked = timeLocked;
	}

	private TimeSeriesHeader header(TimeSeriesHeader header) {
		return headerLocked ? lockedHeader : header;
	}

	@Override
	public TimeZone getDefaultTimeZone() {
		return handler.getDefaultTimeZone();
	}

	@Override
	public void addMissingValue(float missingValue) {
		handler.addMissingValue(missingValue);
	}

	@Override
	public void setNewTimeSeriesHeader(TimeSeriesHeader header) {
		if (headerLocked) {
			handler.setTimeSeriesHeader(lockedHeader);
		} else {
			handler.setNewTimeSeriesHeader(header);
		}
	}

	@Override
	public void setTimeSeriesHeader(TimeSeriesHeader header) {
		handler.setTimeSeriesHeader(header(header));
	}

	@Override
	public void createTimeSeriesHeaderAlias(int alias, TimeSeriesHeader header) {
		handler.createTimeSeriesHeaderAlias(alias, header(header));
	}

	@Override
	public void setTimeSeriesHeader(int alias) {
		handler.setTimeSeriesHeader(alias);
	}

	@Override
	public boolean isCurrentTimeSeriesHeaderForAllTimesRejected() {
		return handler.isCurrentTimeSeriesHeaderForAllTimesRejected();
	}

	@Override
	public boolean isCurrentTimeSeriesHeaderForCurrentTimeRejected() {
		return handler.isCurrentTimeSeriesHeaderForCurrentTimeRejected();
	}

	@Override
	public boolean isCurrentTimeSeriesTemporary() {
		return handler.isCurrentTimeSeriesTemporary();
	}

	@Override
	public Geometry getOverrulingGeometry() {
		return handler.getOverrulingGeometry();
	}

	@Override
	public void setGeometry(Geometry geometry) {
		handler.setGeometry(geometry);
	}

	@Override
	public void setTime(long time) {
		if (!timeLocked) this.time = time;
		handler.setTime(this.time);
	}

	@Override
	public void setTimeAndRange(long time, long startTime, long endTime) {
		if (!timeLocked) this.time = time;
		handler.setTimeAndRange(this.time, startTime, endTime);
	}

	@Override
	public void setValue(float value) {
		handler.setValue(value);
	}

	@Override
	public void setValueAndRange(float value, float minValue, float maxValue) {
		handler.setValueAndRange(value, minValue, maxValue);
	}

	@Override
	public void setValues(float[] values) {
		handler.setValues(values);
	}

	@Override
	public void setDomainAxesValues(float[][] domainAxesValues) {
		handler.setDomainAxesValues(domainAxesValues);
	}

	@Override
	public void setCoverageValues(float[] values) {
		handler.setCoverageValues(values);
	}

	@Override
	public void setCoverageValues(ExternalFloatsReference reference, float minValue, float maxValue, Missings missings) {
		handler.setCoverageValues(reference, minValue, maxValue, missings);
	}

	@Override
	public void setValueResolution(float valueResolution) {
		handler.setValueResolution(valueResolution);
	}

	@Override
	public void setFlag(int flag) {
		handler.setFlag(flag);
	}

	@Override
	public void setComment(String comment) {
		handler.setComment(comment);
	}

	@Override
	public void setProperties(Properties properties) {
		handler.setProperties(properties);
	}

	@Override
	public void applyCurrentFields() {
		handler.applyCurrentFields();
	}
}
