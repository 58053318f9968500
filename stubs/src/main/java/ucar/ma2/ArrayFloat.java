// Stand-in for netCDF-Java 5's ucar.ma2.ArrayFloat: own code written from how this module calls it.
package ucar.ma2;

/**
 * FLOAT array over a float[]; D1 to D4 are its rank-fixed forms.
 */
public class ArrayFloat extends Array
{
	final float[] s;

	public ArrayFloat(int[] shape)
	{
		this(new Index(shape), null);
	}

	ArrayFloat(Index layout, float[] s)
	{
		super(DataType.FLOAT, layout);
		this.s = s != null ? s : new float[(int) layout.size];
	}

	static ArrayFloat view(Index layout, float[] s)
	{
		switch (layout.getRank())
		{
			case 1: return new D1(layout, s);
			case 2: return new D2(layout, s);
			case 3: return new D3(layout, s);
			case 4: return new D4(layout, s);
			// Rank 0 and ranks above 4 get the general class here, unlike netCDF-Java, which gives
			// D0 and D5 to D7.
			default: return new ArrayFloat(layout, s);
		}
	}

	@Override
	Array view(Index newLayout)
	{
		return view(newLayout, s);
	}

	@Override
	Object storage()
	{
		return s;
	}

	@Override
	double dget(int p)
	{
		return s[p];
	}

	@Override
	float fget(int p)
	{
		return s[p];
	}

	@Override
	long lget(int p)
	{
		return (long) s[p];
	}

	@Override
	int iget(int p)
	{
		return (int) s[p];
	}

	@Override
	Object oget(int p)
	{
		return s[p];
	}

	@Override
	void dset(int p, double value)
	{
		s[p] = (float) value;
	}

	@Override
	void lset(int p, long value)
	{
		s[p] = value;
	}

	@Override
	void oset(int p, Object value)
	{
		// Accepts Booleans, characters and numeric text, whereas netCDF-Java casts the value to
		// Number and throws ClassCastException for anything else.
		s[p] = ArrayObject.number(value).floatValue();
	}

	@Override
	void copyElement(int p, Array src, int q)
	{
		s[p] = src.fget(q);
	}

	public static class D1 extends ArrayFloat
	{
		public D1(int length0)
		{
			this(new Index(new int[] {length0}), null);
		}

		D1(Index layout, float[] s)
		{
			super(layout, s);
		}

		public void set(int i, float value)
		{
			s[layout.element(i)] = value;
		}
	}

	public static class D2 extends ArrayFloat
	{
		public D2(int length0, int length1)
		{
			this(new Index(new int[] {length0, length1}), null);
		}

		D2(Index layout, float[] s)
		{
			super(layout, s);
		}

		public void set(int i, int j, float value)
		{
			s[layout.element(i, j)] = value;
		}
	}

	public static class D3 extends ArrayFloat
	{
		public D3(int length0, int length1, int length2)
		{
			this(new Index(new int[] {length0, length1, length2}), null);
		}

		D3(Index layout, float[] s)
		{
			super(layout, s);
		}

		public void set(int i, int j, int k, float value)
		{
			s[layout.element(i, j, k)] = value;
		}
	}

	public static class D4 extends ArrayFloat
	{
		public D4(int length0, int length1, int length2, int length3)
		{
			this(new Index(new int[] {length0, length1, length2, length3}), null);
		}

		D4(Index layout, float[] s)
		{
			super(layout, s);
		}

		public void set(int i, int j, int k, int l, float value)
		{
			s[layout.element(i, j, k, l)] = value;
		}
	}
}
