// Stand-in for netCDF-Java 5's ucar.ma2.ArrayBoolean: own code written from how this module calls it.
package ucar.ma2;

/**
 * BOOLEAN array over a boolean[]; as a number true is 1 and false 0, and any non-zero number stored
 * is true. D3 is its rank-3 form.
 */
public class ArrayBoolean extends Array
{
	final boolean[] s;

	ArrayBoolean(Index layout, boolean[] s)
	{
		super(DataType.BOOLEAN, layout);
		this.s = s != null ? s : new boolean[(int) layout.size];
	}

	static ArrayBoolean view(Index layout, boolean[] s)
	{
		return layout.getRank() == 3 ? new D3(layout, s) : new ArrayBoolean(layout, s);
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
	boolean bget(int p)
	{
		return s[p];
	}

	@Override
	long lget(int p)
	{
		return s[p] ? 1 : 0;
	}

	@Override
	Object oget(int p)
	{
		return s[p];
	}

	@Override
	void dset(int p, double value)
	{
		s[p] = value != 0;
	}

	@Override
	void lset(int p, long value)
	{
		s[p] = value != 0;
	}

	@Override
	void oset(int p, Object value)
	{
		s[p] = value instanceof Boolean ? (Boolean) value : ArrayObject.number(value).doubleValue() != 0;
	}

	@Override
	void copyElement(int p, Array src, int q)
	{
		s[p] = src.bget(q);
	}

	public static class D3 extends ArrayBoolean
	{
		public D3(int length0, int length1, int length2)
		{
			this(new Index(new int[] {length0, length1, length2}), null);
		}

		D3(Index layout, boolean[] s)
		{
			super(layout, s);
		}

		public void set(int i, int j, int k, boolean value)
		{
			s[layout.element(i, j, k)] = value;
		}
	}
}
