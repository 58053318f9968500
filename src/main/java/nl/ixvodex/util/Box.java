package nl.ixvodex.util;

/**
 * Immutable pair with value-based equals and hashCode.
 */
public record Box<T, U>(T object0, U object1) {
}
