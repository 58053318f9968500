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

		public Builder setValues(Array values) {
			this.values = values;
			return this;
		}

		public Attribute build() {
			return values != null ? new Attribute(name, values) : new Attribute(name, "");
		}
	}
}
