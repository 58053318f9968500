package nl.ixvodex.util;

/**
 * Immutable triple with value-based equals and hashCode.
 */
public record TripleBox<T, U, V>(T value0, U value1, V value2) {
}
