package nl.ixvodex.util;

/**
 * Marks an object that serves as a map key: it has value-based equals and hashCode.
 */
public interface Key {
}
