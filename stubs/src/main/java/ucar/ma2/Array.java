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
				return new ArrayLong(dataType, layout, (long[]) storage);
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

	/**
	 * Java class of one element, e.g. float.class.
	 */
	public Class<?> getElementType()
	{
		return dataType.getPrimitiveClassType();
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

	public long getSizeBytes()
	{
		return layout.size * dataType.getSize();
	}

	/**
	 * A new Index over this array, to be positioned with {@link Index#set(int...)} and passed to the
	 * getters and setters.
	 */
	public Index getIndex()
	{
		return new Index(layout.shape, layout.stride, layout.offset);
	}

	public IndexIterator getIndexIterator()
	{
		return new IndexIterator()
		{
			private int i;

			@Override
			public boolean hasNext()
			{
				return i < layout.size;
			}

			@Override
			public double getDoubleNext()
			{
				return dget(layout.elementAt(i++));
			}

			@Override
			public float getFloatNext()
			{
				return fget(layout.elementAt(i++));
			}

			@Override
			public long getLongNext()
			{
				return lget(layout.elementAt(i++));
			}

			@Override
			public Object getObjectNext()
			{
				return oget(layout.elementAt(i++));
			}
		};
	}

	private boolean isWholeStorage()
	{
		return layout.contiguous && layout.offset == 0 && java.lang.reflect.Array.getLength(storage()) == layout.size;
	}

	/**
	 * A new one-dimensional Java array of the storage type with the values in row-major order.
	 */
	public Object copyTo1DJavaArray()
	{
		return convert(dataType).storage();
	}

	/**
	 * The values in row-major order as a one-dimensional Java array of the given type, e.g. float[]
	 * for FLOAT or String[] for STRING; converted when this array has another type. Not copied when
	 * the storage already is that array.
	 */
	public Object get1DJavaArray(DataType wantedType)
	{
		if (isWholeStorage() && storage().getClass().getComponentType() == wantedType.getPrimitiveClassType()) return storage();
		return convert(wantedType).storage();
	}

	private Array convert(DataType wantedType)
	{
		Array result = factory(wantedType, layout.shape);
		for (int i = 0, n = (int) layout.size; i < n; i++) result.copyElement(i, this, layout.elementAt(i));
		return result;
	}

	/**
	 * A new Java array with one nesting level per dimension, e.g. double[][] for a rank-2 DOUBLE
	 * array. A rank-0 array gives its single value as an object.
	 */
	public Object copyToNDJavaArray()
	{
		if (layout.shape.length == 0) return getObject(0);
		Object result = java.lang.reflect.Array.newInstance(getElementType(), layout.shape);
		fillND(result, 0, copyTo1DJavaArray(), 0);
		return result;
	}

	private int fillND(Object target, int depth, Object flat, int pos)
	{
		int length = java.lang.reflect.Array.getLength(target);
		if (depth == layout.shape.length - 1)
		{
			System.arraycopy(flat, pos, target, 0, length);
			return pos + length;
		}
		for (int k = 0; k < length; k++) pos = fillND(java.lang.reflect.Array.get(target, k), depth + 1, flat, pos);
		return pos;
	}

	/**
	 * View on the part of this array starting at origin with the given shape; dimensions of length
	 * 1 are dropped.
	 */
	public Array section(int[] origin, int[] shape) throws InvalidRangeException
	{
		return view(layout.section(origin, shape, ones(shape.length)).reduce());
	}

	private static int[] ones(int n)
	{
		int[] result = new int[n];
		java.util.Arrays.fill(result, 1);
		return result;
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

	public long getLong(int i)
	{
		return lget(layout.elementAt(i));
	}

	public int getInt(int i)
	{
		return iget(layout.elementAt(i));
	}

	public short getShort(int i)
	{
		return (short) iget(layout.elementAt(i));
	}

	public byte getByte(int i)
	{
		return (byte) iget(layout.elementAt(i));
	}

	public char getChar(int i)
	{
		return (char) iget(layout.elementAt(i));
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

	public void setFloat(int i, float value)
	{
		dset(layout.elementAt(i), value);
	}

	public void setLong(int i, long value)
	{
		lset(layout.elementAt(i), value);
	}

	public void setInt(int i, int value)
	{
		lset(layout.elementAt(i), value);
	}

	public void setInt(Index index, int value)
	{
		lset(index.currentElement(), value);
	}

	public void setShort(int i, short value)
	{
		lset(layout.elementAt(i), value);
	}

	public void setByte(int i, byte value)
	{
		lset(layout.elementAt(i), value);
	}

	public void setChar(Index index, char value)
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
