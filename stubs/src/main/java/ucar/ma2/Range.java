// Stand-in for netCDF-Java 5's ucar.ma2.Range: own code written from how this module calls it.
package ucar.ma2;

/**
 * Index range first..last (both inclusive) along one dimension, taking every stride-th index.
 * last == first - 1 is the empty range. Range(2, 8, 3) holds 2, 5 and 8.
 */
public final class Range
{
	private final int first;
	private final int last;
	private final int stride;

	public Range(int first, int last) throws InvalidRangeException
	{
		this(first, last, 1);
	}

	public Range(int first, int last, int stride) throws InvalidRangeException
	{
		if (first < 0) throw new InvalidRangeException("first (" + first + ") must be >= 0");
		if (last < first - 1) throw new InvalidRangeException("last (" + last + ") must be >= first (" + first + ")");
		if (stride < 1) throw new InvalidRangeException("stride (" + stride + ") must be > 0");
		this.first = first;
		this.last = last;
		this.stride = stride;
	}

	public int first()
	{
		return first;
	}

	/**
	 * The last index given to the constructor; with a stride > 1 the last index taken may be lower.
	 */
	public int last()
	{
		return last;
	}

	public int stride()
	{
		return stride;
	}

	/**
	 * Number of indexes taken, 0 for the empty range.
	 */
	public int length()
	{
		return last < first ? 0 : (last - first) / stride + 1;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Range)) return false;
		Range r = (Range) o;
		return first == r.first && last == r.last && stride == r.stride;
	}

	@Override
	public int hashCode()
	{
		return (first * 31 + last) * 31 + stride;
	}

	@Override
	public String toString()
	{
		return first + ":" + last + (stride == 1 ? "" : ":" + stride);
	}
}
