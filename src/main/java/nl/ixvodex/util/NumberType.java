package nl.ixvodex.util;

/**
 * Integer types that float values can be packed into (with scale factor and offset).
 */
public enum NumberType {
	INT8,
	INT16;

	public static final Clasz<NumberType> clasz = Clasz.get(NumberType.class);
}
