// Stand-in for netCDF-Java 5's ucar.ma2.ArrayChar: own code written from how this module calls it.
package ucar.ma2;

/**
 * CHAR array over a char[]. The last dimension holds the characters of one string, so a [3][8]
 * array holds three strings of at most 8 characters, ended early by a '\0'. D2 is its rank-2 form.
 */
public class ArrayChar extends Array
{
	final char[] s;

	ArrayChar(Index layout, char[] s)
	{
		super(DataType.CHAR, layout);
		this.s = s != null ? s : new char[(int) layout.size];
	}

	static ArrayChar view(Index layout, char[] s)
	{
		return layout.getRank() == 2 ? new D2(layout, s) : new ArrayChar(layout, s);
	}

	/**
	 * String number i: the characters of row i along the last dimension up to the first '\0'; for a
	 * rank-2 array the row i itself.
	 */
	public String getString(int i)
	{
		int rank = layout.getRank();
		int length = rank == 0 ? 1 : layout.shape[rank - 1];
		StringBuilder builder = new StringBuilder(length);
		for (int c = 0; c < length; c++)
		{
			char ch = s[layout.elementAt(i * length + c)];
			if (ch == 0) break;
			builder.append(ch);
		}
		return builder.toString();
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
	long lget(int p)
	{
		return s[p];
	}

	/**
	 * The character as a Character.
	 */
	@Override
	Object oget(int p)
	{
		return s[p];
	}

	@Override
	void dset(int p, double value)
	{
		s[p] = (char) value;
	}

	@Override
	void lset(int p, long value)
	{
		s[p] = (char) value;
	}

	@Override
	void oset(int p, Object value)
	{
		// Text other than a Character gives its first character, an empty text '\0'.
		if (value instanceof Character) s[p] = (Character) value;
		else if (value instanceof Number) s[p] = (char) ((Number) value).intValue();
		else s[p] = value == null || value.toString().isEmpty() ? 0 : value.toString().charAt(0);
	}

	@Override
	void copyElement(int p, Array src, int q)
	{
		if (src instanceof ArrayObject) oset(p, src.oget(q));
		else s[p] = (char) src.iget(q);
	}

	public static class D2 extends ArrayChar
	{
		public D2(int length0, int length1)
		{
			this(new Index(new int[] {length0, length1}), null);
		}

		D2(Index layout, char[] s)
		{
			super(layout, s);
		}

		public void set(int i, int j, char value)
		{
			s[layout.element(i, j)] = value;
		}

		/**
		 * Writes the string into row i, cut at the row length and padded with '\0'.
		 */
		public void setString(int i, String value)
		{
			int length = layout.shape[1];
			for (int c = 0; c < length; c++) s[layout.element(i, c)] = c < value.length() ? value.charAt(c) : 0;
		}
	}
}
