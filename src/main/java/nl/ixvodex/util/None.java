package nl.ixvodex.util;

/**
 * Implemented by classes with a NONE instance that stands for "no value" instead of null.
 */
public interface None {
	boolean isNone();
}
