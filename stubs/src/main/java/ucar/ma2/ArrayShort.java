// Stand-in for netCDF-Java 5's ucar.ma2.ArrayShort: own code written from how this module calls it.
package ucar.ma2;

/**
 * SHORT or USHORT array over a short[]; D1 to D3 are its rank-fixed forms.
 */
public class ArrayShort extends Array
{
	final short[] s;

	/**
	 * Zero-filled array; with isUnsigned the values read as USHORT (0..65535).
	 */
	public ArrayShort(int[] shape, boolean isUnsigned)
	{
		this(isUnsigned ? DataType.USHORT : DataType.SHORT, new Index(shape), null);
	}

	ArrayShort(DataType dataType, Index layout, short[] s)
	{
		super(dataType, layout);
		this.s = s != null ? s : new short[(int) layout.size];
	}

	static ArrayShort view(DataType dataType, Index layout, short[] s)
	{
		switch (layout.getRank())
		{
			case 1: return new D1(dataType, layout, s);
			case 2: return new D2(dataType, layout, s);
			case 3: return new D3(dataType, layout, s);
			// Rank 0 and ranks above 3 get the general class here, unlike netCDF-Java, which gives
			// D0 and D4 to D7.
			default: return new ArrayShort(dataType, layout, s);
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
		return unsigned ? s[p] & 0xFFFF : s[p];
	}

	@Override
	Object oget(int p)
	{
		return s[p];
	}

	@Override
	void dset(int p, double value)
	{
		s[p] = (short) value;
	}

	@Override
	void lset(int p, long value)
	{
		s[p] = (short) value;
	}

	@Override
	void oset(int p, Object value)
	{
		// Accepts Booleans, characters and numeric text, whereas netCDF-Java casts the value to
		// Number and throws ClassCastException for anything else.
		s[p] = ArrayObject.number(value).shortValue();
	}

	@Override
	void copyElement(int p, Array src, int q)
	{
		s[p] = (short) src.iget(q);
	}

	public static class D1 extends ArrayShort
	{
		public D1(int length0, boolean isUnsigned)
		{
			this(isUnsigned ? DataType.USHORT : DataType.SHORT, new Index(new int[] {length0}), null);
		}

		D1(DataType dataType, Index layout, short[] s)
		{
			super(dataType, layout, s);
		}

		public void set(int i, short value)
		{
			s[layout.element(i)] = value;
		}
	}

	public static class D2 extends ArrayShort
	{
		public D2(int length0, int length1, boolean isUnsigned)
		{
			this(isUnsigned ? DataType.USHORT : DataType.SHORT, new Index(new int[] {length0, length1}), null);
		}

		D2(DataType dataType, Index layout, short[] s)
		{
			super(dataType, layout, s);
		}

		public void set(int i, int j, short value)
		{
			s[layout.element(i, j)] = value;
		}
	}

	public static class D3 extends ArrayShort
	{
		public D3(int length0, int length1, int length2, boolean isUnsigned)
		{
			this(isUnsigned ? DataType.USHORT : DataType.SHORT, new Index(new int[] {length0, length1, length2}), null);
		}

		D3(DataType dataType, Index layout, short[] s)
		{
			super(dataType, layout, s);
		}

		public void set(int i, int j, int k, short value)
		{
			s[layout.element(i, j, k)] = value;
		}
	}
}
