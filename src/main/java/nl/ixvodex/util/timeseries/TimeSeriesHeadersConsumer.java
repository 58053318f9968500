package nl.ixvodex.util.timeseries;

public interface TimeSeriesHeadersConsumer {
	/** @param headers the wanted time series; empty means all */
	void setTimeSeriesHeaders(TimeSeriesHeader[] headers);
}
