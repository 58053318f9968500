/*
 * The key, type and value of one property sit at the same index of three parallel arrays. Lookups
 * by key scan with indexOf and return the default when it gives -1. Typed getters convert the
 * stored object, reading it as text when it is not already a number or boolean. The Builder
 * gathers entries in parallel lists, and build() turns them into new arrays for the private
 * constructor.
 */
package nl.ixvodex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An immutable, ordered list of typed key/value properties. Built with {@link Builder}; {@link #NONE} has none.
 * A key added twice keeps its first position and gets the last value.
 */
public final class Properties implements None {
	public static final Properties NONE = new Properties(new String[0], new PropertyType[0], new Object[0]);

	private final String[] keys;
	private final PropertyType[] types;
	private final Object[] values;

	private Properties(String[] keys, PropertyType[] types, Object[] values) {
		this.keys = keys;
		this.types = types;
		this.values = values;
	}

	@Override
	public boolean isNone() {
		// build() returns this same instance whenever nothing was added, so for every instance
		// isNone and isEmpty agree.
		return this == NONE;
	}

	public boolean isEmpty() {
		return keys.length == 0;
	}

	public int size() {
		return keys.length;
	}

	public int indexOf(String key) {
		for (int i = 0; i < keys.length; i++) {
			// The Builder keeps keys unique, so at most one index matches.
			if (keys[i].equals(key)) return i;
		}
		return -1;
	}

	public String getKey(int index) {
		return keys[index];
	}

	public PropertyType getType(int index) {
		return types[index];
	}

	public String getString(int index) {
		Object v = values[index];
		// A stored null stays null, and any other value gives its toString form, e.g. an int 5
		// gives "5".
		return v == null ? null : v.toString();
	}

	public int getInt(int index) {
		return toNumber(index).intValue();
	}

	public float getFloat(int index) {
		return toNumber(index).floatValue();
	}

	public double getDouble(int index) {
		return toNumber(index).doubleValue();
	}

	/** @return milliseconds since 1970 */
	public long getDateTime(int index) {
		return toNumber(index).longValue();
	}

	public boolean getBool(int index) {
		Object v = values[index];
		// Any value that is not a Boolean is read as trimmed text where only "true", in any case,
		// counts as true; "1" gives false.
		return v instanceof Boolean ? (Boolean) v : Boolean.parseBoolean(v.toString().trim());
	}

	/** @return the value of the key as text, or null when the key is absent */
	public String getString(String key) {
		return getString(key, null);
	}

	public String getString(String key, String defaultValue) {
		int i = indexOf(key);
		return i == -1 ? defaultValue : getString(i);
	}

	public int getInt(String key, int defaultValue) {
		int i = indexOf(key);
		return i == -1 ? defaultValue : getInt(i);
	}

	public boolean getBool(String key, boolean defaultValue) {
		int i = indexOf(key);
		return i == -1 ? defaultValue : getBool(i);
	}

	private Number toNumber(int index) {
		Object v = values[index];
		// A stored number is returned as is, so getInt on a stored float 2.7f truncates to 2.
		if (v instanceof Number) return (Number) v;
		String s = v.toString().trim();
		try {
			// Text is tried as a long first, so large integers keep their precision; "1.5" fails
			// that and is read as a Double, and text that is neither throws NumberFormatException.
			return Long.valueOf(s);
		} catch (NumberFormatException e) {
			return Double.valueOf(s);
		}
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < keys.length; i++) {
			if (i > 0) b.append(", ");
			b.append(keys[i]).append('=').append(values[i]);
		}
		return b.append('}').toString();
	}

	public static final class Builder {
		private final List<String> keys = new ArrayList<>();
		private final List<PropertyType> types = new ArrayList<>();
		private final List<Object> values = new ArrayList<>();

		private void add(String key, PropertyType type, Object value) {
			int i = keys.indexOf(key);
			if (i == -1) {
				keys.add(key);
				types.add(type);
				values.add(value);
				return;
			}
			// Re-adding a key with another adder also replaces its type, e.g. addInt then
			// addString leaves STRING.
			types.set(i, type);
			values.set(i, value);
		}

		public void addString(String key, String value) {
			add(key, PropertyType.STRING, value);
		}

		public void addInt(String key, int value) {
			add(key, PropertyType.INT, value);
		}

		public void addFloat(String key, float value) {
			add(key, PropertyType.FLOAT, value);
		}

		public void addDouble(String key, double value) {
			add(key, PropertyType.DOUBLE, value);
		}

		public void addBoolean(String key, boolean value) {
			add(key, PropertyType.BOOLEAN, value);
		}

		/** @param value milliseconds since 1970 */
		public void addDateTime(String key, long value) {
			add(key, PropertyType.DATE_TIME, value);
		}

		/** @return the properties added so far, {@link #NONE} when none were */
		public Properties build() {
			if (keys.isEmpty()) return NONE;
			// The arrays are new, so later adds to this builder leave built objects unchanged.
			return new Properties(keys.toArray(new String[0]), types.toArray(new PropertyType[0]), values.toArray());
		}
	}
}
