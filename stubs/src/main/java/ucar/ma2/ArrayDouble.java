// Stand-in for netCDF-Java 5's ucar.ma2.ArrayDouble: own code written from how this module calls it.
package ucar.ma2;

/**
 * DOUBLE array over a double[]; D1 to D3 are its rank-fixed forms.
 */
public class ArrayDouble extends Array
{
	final double[] s;

	ArrayDouble(Index layout, double[] s)
	{
		super(DataType.DOUBLE, layout);
		this.s = s != null ? s : new double[(int) layout.size];
	}

	static ArrayDouble view(Index layout, double[] s)
	{
		switch (layout.getRank())
		{
			case 1: return new D1(layout, s);
			case 2: return new D2(layout, s);
			case 3: return new D3(layout, s);
			// Rank 0 and ranks above 3 get the general class here, unlike netCDF-Java, which gives
			// D0 and D4 to D7.
			default: return new ArrayDouble(layout, s);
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
		s[p] = value;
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
		s[p] = ArrayObject.number(value).doubleValue();
	}

	@Override
	void copyElement(int p, Array src, int q)
	{
		s[p] = src.dget(q);
	}

	public void set(Index index, double value)
	{
		s[index.currentElement()] = value;
	}

	public static class D1 extends ArrayDouble
	{
		public D1(int length0)
		{
			this(new Index(new int[] {length0}), null);
		}

		D1(Index layout, double[] s)
		{
			super(layout, s);
		}

		public void set(int i, double value)
		{
			s[layout.element(i)] = value;
		}
	}

	public static class D2 extends ArrayDouble
	{
		public D2(int length0, int length1)
		{
			this(new Index(new int[] {length0, length1}), null);
		}

		D2(Index layout, double[] s)
		{
			super(layout, s);
		}

		public double get(int i, int j)
		{
			return s[layout.element(i, j)];
		}

		public void set(int i, int j, double value)
		{
			s[layout.element(i, j)] = value;
		}
	}

	public static class D3 extends ArrayDouble
	{
		public D3(int length0, int length1, int length2)
		{
			this(new Index(new int[] {length0, length1, length2}), null);
		}

		D3(Index layout, double[] s)
		{
			super(layout, s);
		}

		public void set(int i, int j, int k, double value)
		{
			s[layout.element(i, j, k)] = value;
		}
	}
}
