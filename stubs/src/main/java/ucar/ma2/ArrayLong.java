// Stand-in for netCDF-Java 5's ucar.ma2.ArrayLong: own code written from how this module calls it.
package ucar.ma2;

/**
 * LONG or ULONG array over a long[]; D1 and D3 are its rank-fixed forms.
 */
public class ArrayLong extends Array
{
	final long[] s;

	ArrayLong(DataType dataType, Index layout, long[] s)
	{
		super(dataType, layout);
		this.s = s != null ? s : new long[(int) layout.size];
	}

	static ArrayLong view(DataType dataType, Index layout, long[] s)
	{
		switch (layout.getRank())
		{
			case 1: return new D1(dataType, layout, s);
			case 3: return new D3(dataType, layout, s);
			default: return new ArrayLong(dataType, layout, s);
		}
	}

	@Override
	Array view(Index newLayout)
	{
		return view(dataType, newLayout, s);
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

	public static class D1 extends ArrayLong
	{
		public D1(int length0, boolean isUnsigned)
		{
			this(isUnsigned ? DataType.ULONG : DataType.LONG, new Index(new int[] {length0}), null);
		}

		D1(DataType dataType, Index layout, long[] s)
		{
			super(dataType, layout, s);
		}

		public void set(int i, long value)
		{
			s[layout.element(i)] = value;
		}
	}

	public static class D3 extends ArrayLong
	{
		public D3(int length0, int length1, int length2, boolean isUnsigned)
		{
			this(isUnsigned ? DataType.ULONG : DataType.LONG, new Index(new int[] {length0, length1, length2}), null);
		}

		D3(DataType dataType, Index layout, long[] s)
		{
			super(dataType, layout, s);
		}

		public void set(int i, int j, int k, long value)
		{
			s[layout.element(i, j, k)] = value;
		}
	}
}
