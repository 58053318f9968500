package nl.ixvodex.util;

/**
 * A reference to float values stored elsewhere (e.g. a section of a file variable) that are read when needed.
 */
public interface ExternalFloatsReference {
	/**
	 * @return a reference whose values are read as value * multiplier + increment
	 */
	ExternalFloatsReference applyUnitConversion(float multiplier, float increment);
}
