package nl.ixvodex.util.timeseries;

import java.util.TimeZone;

import nl.ixvodex.util.ExternalFloatsReference;
import nl.ixvodex.util.Missings;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.coverage.Geometry;

/**
 * What the host hands an importer to receive time series. The importer selects a current header, then per time
 * sets the current time and fields (value or values, flag, comment, properties, ...) and calls
 * {@link #applyCurrentFields()} to store them for the current header and time.
 */
public interface TimeSeriesContentHandler {
	/** @return the time zone times in the imported data are in when they do not say */
	TimeZone getDefaultTimeZone();

	/** Values equal to this value are stored as missing. */
	void addMissingValue(float missingValue);

	/** Makes a header current that the importer just built; the handler copies it, so the importer may reuse it. */
	void setNewTimeSeriesHeader(TimeSeriesHeader header);

	/** Makes the header current. */
	void setTimeSeriesHeader(TimeSeriesHeader header);

	/** Registers the header under an alias, so it can be made current by {@link #setTimeSeriesHeader(int)}. */
	void createTimeSeriesHeaderAlias(int alias, TimeSeriesHeader header);

	/** Makes the header registered under the alias current. */
	void setTimeSeriesHeader(int alias);

	/** @return true when the host wants no values at all of the current header; the importer can skip it */
	boolean isCurrentTimeSeriesHeaderForAllTimesRejected();

	/** @return true when the host wants no value of the current header at the current time */
	boolean isCurrentTimeSeriesHeaderForCurrentTimeRejected();

	/** @return true when the current series is imported for temporary use only (e.g. not stored) */
	boolean isCurrentTimeSeriesTemporary();

	/** @return the geometry the host configured for the current header, which wins over the one in the data; null for none */
	Geometry getOverrulingGeometry();

	/** Sets the geometry of the coverage values that follow. */
	void setGeometry(Geometry geometry);

	void setTime(long time);

	/** Sets the time and the period (start, end) the value applies to. */
	void setTimeAndRange(long time, long startTime, long endTime);

	void setValue(float value);

	/** Sets the value and the range (min, max) it lies in. */
	void setValueAndRange(float value, float minValue, float maxValue);

	/** Sets the values at the current time along the domain axes. */
	void setValues(float[] values);

	/** Sets the values of the domain axes (one array per domain parameter) of the values that follow. */
	void setDomainAxesValues(float[][] domainAxesValues);

	/** Sets a value per element of the current geometry. */
	void setCoverageValues(float[] values);

	/** Sets the coverage values as a reference to values stored elsewhere, with their minimum and maximum. */
	void setCoverageValues(ExternalFloatsReference reference, float minValue, float maxValue, Missings missings);

	/** Sets the precision of the values that follow; values are rounded to it. */
	void setValueResolution(float valueResolution);

	void setFlag(int flag);

	void setComment(String comment);

	void setProperties(Properties properties);

	/** Stores the current fields for the current header and time. */
	void applyCurrentFields();
}
