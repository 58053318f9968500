package nl.ixvodex.util;

import java.util.regex.Pattern;

/**
 * A pattern where {@code *} matches any run of characters (also none) and {@code ?} exactly one character.
 * The whole string must match.
 */
public final class WildcardPattern {
	private final String pattern;
	private final Pattern regex;

	@Override
	public String toString() {
		return pattern;
	}
}
