package nl.ixvodex.util.timeseries;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of time series in memory whose headers are all of one class.
 */
public class TimeSeriesArrays<H extends TimeSeriesHeader> {
	private final Class<H> headerClass;
	private final List<TimeSeriesArray<H>> arrays;

	public TimeSeriesArrays(Class<H> headerClass, int initialCapacity) {
		this.headerClass = headerClass;
		arrays = new ArrayList<>(initialCapacity);
	}

	public void add(TimeSeriesArray<H> array) {
		headerClass.cast(array.getHeader());
		arrays.add(array);
	}

	public TimeSeriesArray<H> get(int index) {
		return arrays.get(index);
	}

	public int size() {
		return arrays.size();
	}
}
