package nl.ixvodex.util.timeseries;

import java.io.IOException;
import java.util.TimeZone;

import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.coverage.Geometry;

/**
 * What the host hands an exporter to write. It holds a number of time series and a list of content times; the
 * exporter selects a series and a time, then reads the fields of that series at that time.
 */
public interface TimeSeriesContent {
	TimeZone getDefaultTimeZone();

	/** @return the value to write for a missing value */
	float getDefaultMissingValue();

	/** @return the period of all content times */
	Period getContentPeriod();

	int getTimeSeriesCount();

	void setTimeSeriesIndex(int index);

	/** @return the header of the current series */
	TimeSeriesHeader getTimeSeriesHeader();

	int getContentTimeCount();

	void setContentTimeIndex(int index);

	/** @return the current content time */
	long getTime();

	/** @return true when the current series has a value at the current time */
	boolean isTimeAvailable();

	/** @return the start of the period the current value applies to */
	long getRangeStartTime();

	/** @return the end of the period the current value applies to */
	long getRangeEndTime();

	/** @return the value of the current series at the current time, NaN when missing */
	float getValue();

	boolean isValueMissing();

	float getMinValue();

	float getMaxValue();

	float getValueResolution();

	int getFlag();

	String getComment();

	Properties getProperties();

	/** @return the geometry of the coverage values of the current series at the current time */
	Geometry getGeometry();

	/** Reads a value per element of the geometry into the given array. */
	void readCoverageValues(float[] values) throws IOException;

	/** Reads the values along the domain axes into the given array. */
	void readValues(float[] values);

	int getDomainAxisValueCount(int domainAxisIndex);

	void readDomainAxisValues(int domainAxisIndex, float[] values);
}
