// Stand-in for netCDF-Java 5's ucar.ma2.ArrayByte: own code written from how this module calls it.
package ucar.ma2;

/**
 * BYTE or UBYTE array over a byte[]; D1 to D3 are its rank-fixed forms.
 */
public class ArrayByte extends Array
{
	final byte[] s;

	/**
	 * Zero-filled array; with isUnsigned the values read as UBYTE (0..255).
	 */
	public ArrayByte(int[] shape, boolean isUnsigned)
	{
		this(isUnsigned ? DataType.UBYTE : DataType.BYTE, new Index(shape), null);
	}

	ArrayByte(DataType dataType, Index layout, byte[] s)
	{
		super(dataType, layout);
		this.s = s != null ? s : new byte[(int) layout.size];
	}

	static ArrayByte view(DataType dataType, Index layout, byte[] s)
	{
		switch (layout.getRank())
		{
			case 1: return new D1(dataType, layout, s);
			case 2: return new D2(dataType, layout, s);
			case 3: return new D3(dataType, layout, s);
			default: return new ArrayByte(dataType, layout, s);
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
		return unsigned ? s[p] & 0xFF : s[p];
	}

	@Override
	Object oget(int p)
	{
		return s[p];
	}

	@Override
	void dset(int p, double value)
	{
		s[p] = (byte) value;
	}

	@Override
	void lset(int p, long value)
	{
		s[p] = (byte) value;
	}

	@Override
	void oset(int p, Object value)
	{
		s[p] = ArrayObject.number(value).byteValue();
	}

	@Override
	void copyElement(int p, Array src, int q)
	{
		s[p] = (byte) src.iget(q);
	}

	public static class D1 extends ArrayByte
	{
		public D1(int length0, boolean isUnsigned)
		{
			this(isUnsigned ? DataType.UBYTE : DataType.BYTE, new Index(new int[] {length0}), null);
		}

		D1(DataType dataType, Index layout, byte[] s)
		{
			super(dataType, layout, s);
		}

		public void set(int i, byte value)
		{
			s[layout.element(i)] = value;
		}
	}

	public static class D2 extends ArrayByte
	{
		public D2(int length0, int length1, boolean isUnsigned)
		{
			this(isUnsigned ? DataType.UBYTE : DataType.BYTE, new Index(new int[] {length0, length1}), null);
		}

		D2(DataType dataType, Index layout, byte[] s)
		{
			super(dataType, layout, s);
		}

		public void set(int i, int j, byte value)
		{
			s[layout.element(i, j)] = value;
		}
	}

	public static class D3 extends ArrayByte
	{
		public D3(int length0, int length1, int length2, boolean isUnsigned)
		{
			this(isUnsigned ? DataType.UBYTE : DataType.BYTE, new Index(new int[] {length0, length1, length2}), null);
		}

		D3(DataType dataType, Index layout, byte[] s)
		{
			super(dataType, layout, s);
		}

		public void set(int i, int j, int k, byte value)
		{
			s[layout.element(i, j, k)] = value;
		}
	}
}
