package nl.ixvodex.util;

/**
 * The type of a value in {@link Properties}. The name is used in file variable names and attributes.
 */
public enum PropertyType {
	STRING("string"), INT("int"), FLOAT("float"), DOUBLE("double"), BOOLEAN("boolean"), DATE_TIME("datetime");

	private final String name;

	PropertyType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
