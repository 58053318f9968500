// Stand-in for netCDF-Java 5's ucar.nc2.Attribute: own code written from how this module calls it.
package ucar.nc2;

import java.util.Objects;

import ucar.ma2.Array;
import ucar.ma2.DataType;

/**
 * A named value: one string (type STRING; a CHAR attribute of a file reads as one) or a 1-D array
 * of numbers (or strings) of one type.
 */
public class Attribute {
	private final String name;
	private final DataType dataType;
	private final String stringValue;
	private final Array values;

	/** A null value (e.g. a unit nobody configured) makes an empty text attribute. */
	public Attribute(String name, String value) {
		this(name, DataType.STRING, value == null ? "" : value, null);
	}

	public Attribute(String name, Number value) {
		this(name, typeOf(value), null, numberArray(value));
	}

	/** A CHAR array gives its text, a single-value STRING array that value. */
	public Attribute(String name, Array values) {
		this(name, values.getDataType() == DataType.CHAR ? DataType.STRING : values.getDataType(), textOf(values),
				textOf(values) == null ? Array.factory(values.getDataType(), new int[] {(int) values.getSize()}, values.copyTo1DJavaArray()) : null);
	}

	private Attribute(String name, DataType dataType, String stringValue, Array values) {
		this.name = Objects.requireNonNull(name, "name");
		this.dataType = dataType;
		this.stringValue = stringValue;
		this.values = values;
	}

	private static String textOf(Array values) {
		if (values.getDataType() == DataType.CHAR) {
			String s = new String((char[]) values.get1DJavaArray(DataType.CHAR));
			int end = s.indexOf('\0');
			return end < 0 ? s : s.substring(0, end);
		}
		if (values.getDataType() == DataType.STRING && values.getSize() == 1) return (String) values.getObject(0);
		return null;
	}

	private static Array numberArray(Number value) {
		Array array = Array.factory(typeOf(value), new int[] {1});
		if (typeOf(value).isFloatingPoint()) array.setDouble(0, value.doubleValue());
		else array.setLong(0, value.longValue());
		return array;
	}

	private static DataType typeOf(Number value) {
		if (value instanceof Float) return DataType.FLOAT;
		if (value instanceof Integer) return DataType.INT;
		if (value instanceof Short) return DataType.SHORT;
		if (value instanceof Byte) return DataType.BYTE;
		if (value instanceof Long) return DataType.LONG;
		return DataType.DOUBLE;
	}

	public static Builder builder(String name) {
		return new Builder(name);
	}

	public String getShortName() {
		return name;
	}

	public String getName() {
		return name;
	}

	public String getFullName() {
		return name;
	}

	public DataType getDataType() {
		return dataType;
	}

	public boolean isString() {
		return dataType == DataType.STRING;
	}

	public int getLength() {
		return values == null ? 1 : (int) values.getSize();
	}

	/** The values as a 1-D array (a single string as a STRING array of length 1). */
	public Array getValues() {
		if (values != null) return values;
		return Array.factory(DataType.STRING, new int[] {1}, new String[] {stringValue});
	}

	/** The string value, null for a numeric attribute. */
	public String getStringValue() {
		return stringValue != null ? stringValue : dataType == DataType.STRING ? (String) values.getObject(0) : null;
	}

	/** The first value as a Number, null for a string attribute. */
	public Number getNumericValue() {
		return getNumericValue(0);
	}

	public Number getNumericValue(int index) {
		if (values == null || dataType == DataType.STRING || index >= values.getSize()) return null;
		switch (dataType) {
			case DOUBLE:
				return values.getDouble(index);
			case FLOAT:
				return values.getFloat(index);
			case BYTE:
				return values.getByte(index);
			case SHORT:
				return values.getShort(index);
			case INT:
				return values.getInt(index);
			default:
				return values.getLong(index);
		}
	}

	/** Value index as a String or Number. */
	public Object getValue(int index) {
		if (stringValue != null) return index == 0 ? stringValue : null;
		return dataType == DataType.STRING ? values.getObject(index) : getNumericValue(index);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Attribute)) return false;
		Attribute a = (Attribute) o;
		return name.equals(a.name) && toString().equals(a.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	/** CDL form, e.g. "units = \"m\"" or "valid_range = 0.0, 10.0". */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append(" = ");
		for (int i = 0; i < getLength(); i++) {
			Object v = getValue(i);
			if (i > 0) sb.append(", ");
			if (v instanceof String) sb.append('"').append(((String) v).replace("\"", "\\\"")).append('"');
			else sb.append(v).append(dataType == DataType.FLOAT ? "f" : dataType == DataType.SHORT ? "s" : dataType == DataType.BYTE ? "b" : "");
		}
		return sb.toString();
	}

	/** Builds an attribute from an array of values. */
	public static class Builder {
		private final String name;
		private Array values;

		private Builder(String name) {
			this.name = name;
		}

		public Builder setValues(Array values) {
			this.values = values;
			return this;
		}

		public Attribute build() {
			return values != null ? new Attribute(name, values) : new Attribute(name, "");
		}
	}
}
