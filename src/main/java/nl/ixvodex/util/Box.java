package nl.ixvodex.util;

/**
 * Immutable pair with value-based equals and hashCode.
 */
public record Box<T, U>(T object0, U object1) {

	public T getObject0() {
		return object0;
	}

	public U getObject1() {
		return object1;
	}
}
