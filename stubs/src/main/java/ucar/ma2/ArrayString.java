// Stand-in for netCDF-Java 5's ucar.ma2.ArrayString: own code written from how this module calls it.
package ucar.ma2;

/**
 * STRING array over a String[]; other objects stored in it are kept as their text. D1 is its
 * rank-1 form.
 */
public class ArrayString extends ArrayObject
{
	ArrayString(Index layout, String[] s)
	{
		super(DataType.STRING, layout, s != null ? s : new String[(int) layout.size]);
	}

	static ArrayString view(Index layout, String[] s)
	{
		return layout.getRank() == 1 ? new D1(layout, s) : new ArrayString(layout, s);
	}

	@Override
	Array view(Index newLayout)
	{
		return view(newLayout, (String[]) s);
	}

	@Override
	void oset(int p, Object value)
	{
		s[p] = value == null ? null : value.toString();
	}

	public static class D1 extends ArrayString
	{
		public D1(int length0)
		{
			this(new Index(new int[] {length0}), null);
		}

		D1(Index layout, String[] s)
		{
			super(layout, s);
		}

		public void set(int i, String value)
		{
			s[layout.element(i)] = value;
		}
	}
}
