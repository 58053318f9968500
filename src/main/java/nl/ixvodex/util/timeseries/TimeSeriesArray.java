package nl.ixvodex.util.timeseries;

import java.util.Arrays;

/**
 * One time series in memory: its header and, in ascending time order, per time a value (NaN when missing).
 */
public class TimeSeriesArray<H extends TimeSeriesHeader> {
	private final H header;
	private long[] times = new long[16];
	private float[] values = new float[16];
	private int size;

	public TimeSeriesArray(H header) {
		this.header = header;
	}

	public H getHeader() {
		return header;
	}

	public int size() {
		return size;
	}

	public long getTime(int index) {
		return times[check(index)];
	}

	public float getValue(int index) {
		return values[check(index)];
	}

	/** @return the index of the time, or -(insertion point) - 1 when absent */
	public int indexOfTime(long time) {
		return Arrays.binarySearch(times, 0, size, time);
	}

	/**
	 * Sets the value at the time; a time not yet present is inserted.
	 * @return the index of the time
	 */
	public int put(long time, float value) {
		int i = indexOfTime(time);
		if (i < 0) {
			i = -i - 1;
			if (size == times.length) {
				int n = size * 2;
				times = Arrays.copyOf(times, n);
				values = Arrays.copyOf(values, n);
			}
			System.arraycopy(times, i, times, i + 1, size - i);
			System.arraycopy(values, i, values, i + 1, size - i);
			times[i] = time;
			size++;
		}
		values[i] = value;
		return i;
	}

	private int check(int index) {
		if (index < 0 || index >= size) throw new IndexOutOfBoundsException(index + " of " + size);
		return index;
	}
}
