package nl.ixvodex.util;

/**
 * Immutable quadruple with value-based equals and hashCode.
 */
public record QuadBox<T, U, V, W>(T value0, U value1, V value2, W value3) {

	public T getValue0() {
		return value0;
	}

	public U getValue1() {
		return value1;
	}

	public V getValue2() {
		return value2;
	}

	public W getValue3() {
		return value3;
	}
}
