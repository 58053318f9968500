package nl.ixvodex.util;

/**
 * What is known about missing values in a block of values: all missing, or not known without reading them.
 */
public enum Missings {
	ALL, UNKNOWN
}
