// Stand-in for netCDF-Java 5's ucar.ma2.DataType: own code written from how this module calls it.
package ucar.ma2;

/**
 * Element types of variables, attributes and arrays. The size is the number of bytes one element
 * takes in a file or in memory; types without a fixed width (strings, objects, structures) count as
 * one 4-byte reference.
 */
public enum DataType
{
	BOOLEAN(1, boolean.class),
	BYTE(1, byte.class),
	CHAR(1, char.class),
	SHORT(2, short.class),
	INT(4, int.class),
	LONG(8, long.class),
	FLOAT(4, float.class),
	DOUBLE(8, double.class),
	SEQUENCE(4, Object.class),
	STRING(4, String.class),
	STRUCTURE(4, Object.class),
	ENUM1(1, byte.class),
	ENUM2(2, short.class),
	ENUM4(4, int.class),
	OPAQUE(4, Object.class),
	OBJECT(4, Object.class),
	UBYTE(1, byte.class),
	USHORT(2, short.class),
	UINT(4, int.class),
	ULONG(8, long.class);

	private final int size;
	private final Class<?> primitiveClassType;

	DataType(int size, Class<?> primitiveClassType)
	{
		this.size = size;
		this.primitiveClassType = primitiveClassType;
	}

	/**
	 * Bytes per element, e.g. 4 for INT and FLOAT, 8 for DOUBLE.
	 */
	public int getSize()
	{
		return size;
	}

	/**
	 * The Java class of one element: a primitive class for the numeric, char and boolean types,
	 * String for STRING and Object for the rest.
	 */
	public Class<?> getPrimitiveClassType()
	{
		return primitiveClassType;
	}

	/**
	 * CHAR and STRING both hold text.
	 */
	public boolean isString()
	{
		return this == STRING || this == CHAR;
	}

	public boolean isIntegral()
	{
		return primitiveClassType == byte.class || primitiveClassType == short.class || primitiveClassType == int.class || primitiveClassType == long.class;
	}

	public boolean isFloatingPoint()
	{
		return this == FLOAT || this == DOUBLE;
	}

	public boolean isNumeric()
	{
		return isIntegral() || isFloatingPoint();
	}

	public boolean isUnsigned()
	{
		return this == UBYTE || this == USHORT || this == UINT || this == ULONG;
	}
}
