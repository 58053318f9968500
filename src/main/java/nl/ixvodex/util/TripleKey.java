package nl.ixvodex.util;

/**
 * Map key made of three parts.
 */
public record TripleKey<T, U, V>(T key0, U key1, V key2) implements Key {
}
