package nl.ixvodex.util;

/**
 * Map key made of four parts.
 */
public record QuadKey<T, U, V, W>(T key0, U key1, V key2, W key3) implements Key {
}
