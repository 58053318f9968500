// Stand-in for netCDF-Java 5's ucar.ma2.ArrayInt: own code written from how this module calls it.
package ucar.ma2;

/**
 * INT or UINT array over an int[]; D1 to D3 are its rank-fixed forms.
 */
public class ArrayInt extends Array
{
	final int[] s;

	/**
	 * Zero-filled array; with isUnsigned the values read as UINT (0..4294967295).
	 */
	public ArrayInt(int[] shape, boolean isUnsigned)
	{
		this(isUnsigned ? DataType.UINT : DataType.INT, new Index(shape), null);
	}

	ArrayInt(DataType dataType, Index layout, int[] s)
	{
		super(dataType, layout);
		this.s = s != null ? s : new int[(int) layout.size];
	}

	static ArrayInt view(DataType dataType, Index layout, int[] s)
	{
		switch (layout.getRank())
		{
			case 1: return new D1(dataType, layout, s);
			case 2: return new D2(dataType, layout, s);
			case 3: return new D3(dataType, layout, s);
			// Rank 0 and ranks above 3 get the general class here, unlike netCDF-Java, which gives
			// D0 and D4 to D7.
			default: return new ArrayInt(dataType, layout, s);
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
		return unsigned ? s[p] & 0xFFFFFFFFL : s[p];
	}

	@Override
	Object oget(int p)
	{
		return s[p];
	}

	@Override
	void dset(int p, double value)
	{
		s[p] = (int) value;
	}

	@Override
	void lset(int p, long value)
	{
		s[p] = (int) value;
	}

	@Override
	void oset(int p, Object value)
	{
		// Accepts Booleans, characters and numeric text, whereas netCDF-Java casts the value to
		// Number and throws ClassCastException for anything else.
		s[p] = ArrayObject.number(value).intValue();
	}

	@Override
	void copyElement(int p, Array src, int q)
	{
		s[p] = src.iget(q);
	}

	public static class D1 extends ArrayInt
	{
		public D1(int length0, boolean isUnsigned)
		{
			this(isUnsigned ? DataType.UINT : DataType.INT, new Index(new int[] {length0}), null);
		}

		D1(DataType dataType, Index layout, int[] s)
		{
			super(dataType, layout, s);
		}

		public int get(int i)
		{
			return s[layout.element(i)];
		}

		public void set(int i, int value)
		{
			s[layout.element(i)] = value;
		}
	}

	public static class D2 extends ArrayInt
	{
		public D2(int length0, int length1, boolean isUnsigned)
		{
			this(isUnsigned ? DataType.UINT : DataType.INT, new Index(new int[] {length0, length1}), null);
		}

		D2(DataType dataType, Index layout, int[] s)
		{
			super(dataType, layout, s);
		}

		public int get(int i, int j)
		{
			return s[layout.element(i, j)];
		}

		public void set(int i, int j, int value)
		{
			s[layout.element(i, j)] = value;
		}
	}

	public static class D3 extends ArrayInt
	{
		public D3(int length0, int length1, int length2, boolean isUnsigned)
		{
			this(isUnsigned ? DataType.UINT : DataType.INT, new Index(new int[] {length0, length1, length2}), null);
		}

		D3(DataType dataType, Index layout, int[] s)
		{
			super(dataType, layout, s);
		}

		public void set(int i, int j, int k, int value)
		{
			s[layout.element(i, j, k)] = value;
		}
	}
}
