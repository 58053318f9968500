// Stand-in for netCDF-Java 5's ucar.ma2.Array: own code written from how this module calls it.
package ucar.ma2;

/**
 * An n-dimensional array of one {@link DataType}, kept row-major in a one-dimensional Java array
 * (the storage: float[] for FLOAT, String[] for STRING, Object[] for OBJECT, ...). Sections, slices
 * and transposes are views that share the storage; only their {@link Index} layout differs.
 * Flat positions (getDouble(int) etc.) count the elements of the view in row-major order.
 * Reading or writing another type than the storage type converts as a Java cast does, e.g.
 * getInt on 2.7 gives 2. Unsigned arrays (UBYTE, USHORT, UINT) widen without sign.
 * The typed subclasses ArrayX have rank-fixed views ArrayX.D1, D2, ... with get/set by position;
 * arrays made by {@link #factory} and views of rank n are of the Dn class when the type has one.
 */
public abstract class Array
{
	final DataType dataType;
	final Index layout;
	final boolean unsigned;

	Array(DataType dataType, Index layout)
	{
		this.dataType = dataType;
		this.layout = layout;
		this.unsigned = dataType.isUnsigned();
	}

	/**
	 * New array of the given type and shape, filled with zeros, false or null.
	 */
	public static Array factory(DataType dataType, int[] shape)
	{
		return factory(dataType, shape, null);
	}

	/**
	 * Array of the given type and shape over the given one-dimensional Java array (used as is, not
	 * copied); it must be of the type's storage class and hold exactly as many elements as the shape.
	 * A null storage makes a new one.
	 */
	public static Array factory(DataType dataType, int[] shape, Object storage)
	{
		Index layout = new Index(shape);
		if (storage != null && java.lang.reflect.Array.getLength(storage) != layout.size)
			throw new IllegalArgumentException("storage length " + java.lang.reflect.Array.getLength(storage) + " != size " + layout.size + " of shape");
		switch (dataType)
		{
			case BOOLEAN:
				return ArrayBoolean.view(layout, (boolean[]) storage);
			case BYTE:
			case UBYTE:
			case ENUM1:
				return ArrayByte.view(dataType == DataType.ENUM1 ? DataType.BYTE : dataType, layout, (byte[]) storage);
			case SHORT:
			case USHORT:
			case ENUM2:
				return ArrayShort.view(dataType == DataType.ENUM2 ? DataType.SHORT : dataType, layout, (short[]) storage);
			case INT:
			case UINT:
			case ENUM4:
				return ArrayInt.view(dataType == DataType.ENUM4 ? DataType.INT : dataType, layout, (int[]) storage);
			case LONG:
			case ULONG:
				return ArrayLong.view(dataType, layout, (long[]) storage);
			case FLOAT:
				return ArrayFloat.view(layout, (float[]) storage);
			case DOUBLE:
				return ArrayDouble.view(layout, (double[]) storage);
			case CHAR:
				return ArrayChar.view(layout, (char[]) storage);
			case STRING:
				return ArrayString.view(layout, (String[]) storage);
			default:
				return new ArrayObject(dataType, layout, (Object[]) storage);
		}
	}

	// Element access by position p in the storage, implemented per storage type.

	abstract Object storage();

	/** Array of the same type over the same storage with another layout. */
	abstract Array view(Index newLayout);

	double dget(int p)
	{
		return lget(p);
	}

	abstract long lget(int p);

	abstract Object oget(int p);

	abstract void dset(int p, double value);

	abstract void lset(int p, long value);

	abstract void oset(int p, Object value);

	/** Stores element q of src, converted to this array's type, at position p. */
	abstract void copyElement(int p, Array src, int q);

	float fget(int p)
	{
		return (float) dget(p);
	}

	int iget(int p)
	{
		return (int) lget(p);
	}

	boolean bget(int p)
	{
		return lget(p) != 0;
	}

	public DataType getDataType()
	{
		return dataType;
	}

	public int[] getShape()
	{
		return layout.getShape();
	}

	public int getRank()
	{
		return layout.getRank();
	}

	public long getSize()
	{
		return layout.size;
	}

	/**
	 * View on the part of this array starting at origin with the given shape; dimensions of length
	 * 1 are dropped.
	 */
	public Array section(int[] origin, int[] shape) throws InvalidRangeException
	{
		return view(layout.section(origin, shape, ones(shape.length)).reduce());
	}

	/**
	 * View of rank n - 1 with the given dimension fixed at the given index.
	 */
	public Array slice(int dimension, int index)
	{
		return view(layout.slice(dimension, index));
	}

	/**
	 * View with two dimensions swapped; transpose(0, 1) of a rank-2 array swaps rows and columns.
	 */
	public Array transpose(int dimension1, int dimension2)
	{
		return view(layout.transpose(dimension1, dimension2));
	}

	public double getDouble(int i)
	{
		return dget(layout.elementAt(i));
	}

	public float getFloat(int i)
	{
		return fget(layout.elementAt(i));
	}

	public int getInt(int i)
	{
		return iget(layout.elementAt(i));
	}

	/**
	 * The element boxed: Float for FLOAT, String for STRING, ...
	 */
	public Object getObject(int i)
	{
		return oget(layout.elementAt(i));
	}

	public Object getObject(Index index)
	{
		return oget(index.currentElement());
	}

	public void setDouble(int i, double value)
	{
		dset(layout.elementAt(i), value);
	}

	public void setDouble(Index index, double value)
	{
		dset(index.currentElement(), value);
	}

	public void setInt(int i, int value)
	{
		lset(layout.elementAt(i), value);
	}

	public void setInt(Index index, int value)
	{
		lset(index.currentElement(), value);
	}

	public void setObject(int i, Object value)
	{
		oset(layout.elementAt(i), value);
	}

	public void setObject(Index index, Object value)
	{
		oset(index.currentElement(), value);
	}
}
