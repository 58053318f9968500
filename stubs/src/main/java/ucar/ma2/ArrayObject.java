// Stand-in for netCDF-Java 5's ucar.ma2.ArrayObject: own code written from how this module calls it.
package ucar.ma2;

/**
 * Array of objects over an Object[], for OBJECT, STRUCTURE, SEQUENCE and OPAQUE data and as base of
 * {@link ArrayString}. Numeric getters read Numbers, Booleans (1/0) and numeric text.
 */
public class ArrayObject extends Array
{
	final Object[] s;

	ArrayObject(DataType dataType, Index layout, Object[] s)
	{
		super(dataType, layout);
		this.s = s != null ? s : new Object[(int) layout.size];
	}

	/**
	 * The value as a Number, for storing an object in a numeric array: Booleans are 1 or 0,
	 * Characters their code and other objects are parsed from their text.
	 */
	static Number number(Object value)
	{
		if (value instanceof Number) return (Number) value;
		if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
		if (value instanceof Character) return (int) (Character) value;
		return Double.valueOf(value.toString().trim());
	}

	@Override
	Array view(Index newLayout)
	{
		return new ArrayObject(dataType, newLayout, s);
	}

	@Override
	Object storage()
	{
		return s;
	}

	@Override
	double dget(int p)
	{
		return number(s[p]).doubleValue();
	}

	@Override
	long lget(int p)
	{
		return number(s[p]).longValue();
	}

	@Override
	Object oget(int p)
	{
		return s[p];
	}

	@Override
	void dset(int p, double value)
	{
		oset(p, value);
	}

	@Override
	void lset(int p, long value)
	{
		oset(p, value);
	}

	@Override
	void oset(int p, Object value)
	{
		s[p] = value;
	}

	@Override
	void copyElement(int p, Array src, int q)
	{
		oset(p, src.oget(q));
	}
}
