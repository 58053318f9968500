// Stand-in for netCDF-Java 5's ucar.ma2.ArrayLong: own code written from how this module calls it.
package ucar.ma2;

/**
 * LONG or ULONG array over a long[].
 */
public class ArrayLong extends Array
{
	final long[] s;

	/**
	 * Zero-filled array; with isUnsigned the values read as ULONG (0..2^64-1).
	 */
	public ArrayLong(int[] shape, boolean isUnsigned)
	{
		this(isUnsigned ? DataType.ULONG : DataType.LONG, new Index(shape), null);
	}

	ArrayLong(DataType dataType, Index layout, long[] s)
	{
		super(dataType, layout);
		this.s = s != null ? s : new long[(int) layout.size];
	}

	@Override
	Array view(Index newLayout)
	{
		return new ArrayLong(dataType, newLayout, s);
	}

	@Override
	Object storage()
	{
		return s;
	}

	@Override
	long lget(int p)
	{
		return s[p];
	}

	@Override
	Object oget(int p)
	{
		return s[p];
	}

	@Override
	void dset(int p, double value)
	{
		s[p] = (long) value;
	}

	@Override
	void lset(int p, long value)
	{
		s[p] = value;
	}

	@Override
	void oset(int p, Object value)
	{
		s[p] = ArrayObject.number(value).longValue();
	}

	@Override
	void copyElement(int p, Array src, int q)
	{
		s[p] = src.lget(q);
	}

	@Override
	float fget(int p)
	{
		return s[p];
	}
}
