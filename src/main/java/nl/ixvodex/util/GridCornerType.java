package nl.ixvodex.util;

/**
 * The corner of a grid where its first cell lies.
 */
public enum GridCornerType {
	NW, NE, SW, SE
}
