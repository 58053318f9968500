package nl.ixvodex.util.timeseries;

import java.util.Arrays;

/**
 * One time series in memory: its header and, in ascending time order, per time a value (NaN when missing), a flag
 * and a comment.
 */
public class TimeSeriesArray<H extends TimeSeriesHeader> {
	private final H header;
	private long[] times = new long[16];
	private float[] values = new float[16];
	private byte[] flags = new byte[16];
	private String[] comments = new String[16];
	private int size;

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

	public byte getFlag(int index) {
		return flags[check(index)];
	}

	public String getComment(int index) {
		return comments[check(index)];
	}

	public void setFlag(int index, byte flag) {
		flags[check(index)] = flag;
	}

	public void setComment(int index, String comment) {
		comments[check(index)] = comment;
	}

	/**
	 * Sets the value at the time; a time not yet present is inserted (flag 0, no comment).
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
				flags = Arrays.copyOf(flags, n);
				comments = Arrays.copyOf(comments, n);
			}
			System.arraycopy(times, i, times, i + 1, size - i);
			System.arraycopy(values, i, values, i + 1, size - i);
			System.arraycopy(flags, i, flags, i + 1, size - i);
			System.arraycopy(comments, i, comments, i + 1, size - i);
			times[i] = time;
			flags[i] = 0;
			comments[i] = null;
			size++;
		}
		values[i] = value;
		return i;
	}
}
