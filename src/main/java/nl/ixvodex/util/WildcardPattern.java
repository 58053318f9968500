package nl.ixvodex.util;

import java.util.regex.Pattern;

/**
 * A pattern where {@code *} matches any run of characters (also none) and {@code ?} exactly one character.
 * The whole string must match.
 */
public final class WildcardPattern {
	private final String pattern;
	private final Pattern regex;

	public WildcardPattern(String pattern) {
		this.pattern = pattern;
		StringBuilder b = new StringBuilder(pattern.length() + 16);
		int literalStart = 0;
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c != '*' && c != '?') continue;
			if (i > literalStart) b.append(Pattern.quote(pattern.substring(literalStart, i)));
			b.append(c == '*' ? ".*" : ".");
			literalStart = i + 1;
		}
		if (literalStart < pattern.length()) b.append(Pattern.quote(pattern.substring(literalStart)));
		regex = Pattern.compile(b.toString(), Pattern.DOTALL);
	}

	public boolean matches(String s) {
		return regex.matcher(s).matches();
	}

	@Override
	public String toString() {
		return pattern;
	}
}
