package nl.ixvodex.util;

/**
 * Whether a NONE instance refers to the NONE instances of other classes, see {@link NoneConstructor}.
 */
public enum ReferencesOtherNones {
	NO
}
