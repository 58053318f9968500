package nl.ixvodex.util;

/**
 * Immutable quadruple with value-based equals and hashCode.
 */
public record QuadBox<T, U, V, W>(T value0, U value1, V value2, W value3) {
}
