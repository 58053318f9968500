// Stand-in for netCDF-Java 5's ucar.ma2.Section: own code written from how this module calls it.
package ucar.ma2;

import java.util.Arrays;
import java.util.List;

/**
 * A rectangular, optionally strided, part of an n-dimensional variable or array: one {@link Range}
 * per dimension. Equal ranges give equal sections, so sections can be used as map keys; setRange
 * changes the section in place.
 */
public final class Section
{
	private final Range[] ranges;

	/**
	 * Origin 2 with shape 3 along a dimension gives the range 2..4.
	 */
	public Section(int[] origin, int[] shape) throws InvalidRangeException
	{
		if (origin.length != shape.length) throw new InvalidRangeException("origin rank " + origin.length + " != shape rank " + shape.length);
		ranges = new Range[origin.length];
		for (int i = 0; i < ranges.length; i++)
		{
			if (shape[i] < 0) throw new InvalidRangeException("shape[" + i + "] = " + shape[i] + " < 0");
			int last = origin[i] + shape[i] - 1;
			if (last < origin[i] - 1) throw new InvalidRangeException("origin[" + i + "] + shape[" + i + "] overflows");
			ranges[i] = new Range(origin[i], last);
		}
	}

	public Section(List<Range> ranges)
	{
		this.ranges = ranges.toArray(new Range[0]);
	}

	public Section(Section section)
	{
		this.ranges = section.ranges.clone();
	}

	public int getRank()
	{
		return ranges.length;
	}

	public Section setRange(int dimension, Range range) throws InvalidRangeException
	{
		if (dimension < 0 || dimension >= ranges.length) throw new InvalidRangeException("dimension " + dimension + " not in section of rank " + ranges.length);
		ranges[dimension] = range;
		return this;
	}

	public int[] getOrigin()
	{
		int[] result = new int[ranges.length];
		for (int i = 0; i < result.length; i++) result[i] = ranges[i].first();
		return result;
	}

	public int[] getShape()
	{
		int[] result = new int[ranges.length];
		for (int i = 0; i < result.length; i++) result[i] = ranges[i].length();
		return result;
	}

	public int getShape(int dimension)
	{
		return ranges[dimension].length();
	}

	public int[] getStride()
	{
		int[] result = new int[ranges.length];
		for (int i = 0; i < result.length; i++) result[i] = ranges[i].stride();
		return result;
	}

	/**
	 * Number of elements, as a long because a section of a large variable may exceed the int range.
	 */
	public long getSize()
	{
		long size = 1;
		for (Range range : ranges) size *= range.length();
		return size;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Section && Arrays.equals(ranges, ((Section) o).ranges);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(ranges);
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		for (Range range : ranges)
		{
			if (builder.length() > 0) builder.append(',');
			builder.append(range);
		}
		return builder.toString();
	}
}
