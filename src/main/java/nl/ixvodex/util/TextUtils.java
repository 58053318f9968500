package nl.ixvodex.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import nl.ixvodex.util.text.Translator;

public final class TextUtils {

	private TextUtils() {
	}

	public static boolean contains(String s, String part) {
		return s != null && s.contains(part);
	}

	public static String defaultIfNull(String s, String defaultValue) {
		return s != null ? s : defaultValue;
	}

	public static boolean endWith(String s, char c) {
		return !s.isEmpty() && s.charAt(s.length() - 1) == c;
	}

	/**
	 * Null-safe equality.
	 */
	public static boolean equals(String a, String b) {
		return Objects.equals(a, b);
	}

	/**
	 * Null-safe, case-insensitive equality.
	 */
	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/**
	 * Replaces each {n} in the pattern by String.valueOf(args[n]), e.g. ("a={0}&b={1}", {"x", 2})
	 * gives "a=x&b=2". Other text, quotes included, is copied unchanged.
	 */
	public static String format(String pattern, Object[] args) {
		StringBuilder res = new StringBuilder(pattern.length() + 16 * args.length);
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			int end = c == '{' ? pattern.indexOf('}', i) : -1;
			if (end > i + 1 && pattern.substring(i + 1, end).chars().allMatch(Character::isDigit)) {
				int index = Integer.parseInt(pattern.substring(i + 1, end));
				if (index < args.length) {
					res.append(args[index]);
					i = end;
					continue;
				}
			}
			res.append(c);
		}
		return res.toString();
	}

	/**
	 * The value with at least minDecimals and at most maxDecimals decimals (rounded half up,
	 * trailing zeros beyond minDecimals dropped) and the given decimal separator, e.g.
	 * (-0.12345, '.', 0, 4) gives "-0.1235" and (2.5, ',', 0, 4) gives "2,5".
	 *
	 * @param buffer scratch space, may be used for the result
	 */
	public static String format(double value, char decimalSeparator, int minDecimals, int maxDecimals, char[] buffer) {
		if (Double.isNaN(value) || Double.isInfinite(value)) return Double.toString(value);
		BigDecimal d = new BigDecimal(Double.toString(value)).setScale(maxDecimals, RoundingMode.HALF_UP);
		d = d.stripTrailingZeros();
		if (d.scale() < minDecimals) d = d.setScale(minDecimals);
		String res = d.toPlainString();
		if (res.startsWith("-") && d.signum() == 0) res = res.substring(1);
		return decimalSeparator == '.' ? res : res.replace('.', decimalSeparator);
	}

	/**
	 * The texts between each start character and the next end character after it, e.g.
	 * ("a%X%b%Y%", '%', '%') gives {"X", "Y"}. A start without an end is ignored.
	 */
	public static String[] getTextsBetweenChars(String s, char start, char end) {
		ArrayList<String> res = new ArrayList<>();
		for (int i = s.indexOf(start); i != -1; ) {
			int j = s.indexOf(end, i + 1);
			if (j == -1) break;
			res.add(s.substring(i + 1, j));
			i = s.indexOf(start, j + 1);
		}
		return res.toArray(new String[0]);
	}

	/**
	 * 64-bit FNV-1a hash of the UTF-8 bytes, stable across JVM runs.
	 */
	public static long hash64(String s) {
		long res = 0xcbf29ce484222325L;
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			res ^= b & 0xff;
			res *= 0x100000001b3L;
		}
		return res;
	}

	public static String join(Collection<String> strings, char separator) {
		return String.join(String.valueOf(separator), strings);
	}

	public static String join(String[] strings, String separator) {
		return String.join(separator, strings);
	}

	/**
	 * Joins length strings from pos.
	 */
	public static String join(String[] strings, int pos, int length, String separator) {
		StringBuilder res = new StringBuilder();
		for (int i = pos; i < pos + length; i++) {
			if (i > pos) res.append(separator);
			res.append(strings[i]);
		}
		return res.toString();
	}

	/**
	 * The string preceded by as many c as needed for the length; a longer string is returned as
	 * is.
	 */
	public static String padLeft(String s, int length, char c) {
		return s.length() >= length ? s : String.valueOf(c).repeat(length - s.length()) + s;
	}

	/**
	 * @throws NumberFormatException when the (trimmed) text is not a number
	 */
	public static float parseFloat(String s) {
		return Float.parseFloat(s.trim());
	}

	public static String removeCharacters(String s, char[] chars) {
		String remove = new String(chars);
		StringBuilder res = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (remove.indexOf(c) == -1) res.append(c);
		}
		return res.toString();
	}

	/**
	 * Replaces every occurrence of the literal text find.
	 */
	public static String replaceAll(String s, String find, String replacement) {
		return s.replace(find, replacement);
	}

	/**
	 * Replaces the first occurrence of the literal text find.
	 */
	public static String replaceFirst(String s, String find, String replacement) {
		int i = s.indexOf(find);
		return i == -1 ? s : s.substring(0, i) + replacement + s.substring(i + find.length());
	}

	/**
	 * Replaces each tag, running from prefix to the next suffix after it, by what the translator
	 * makes of the text between them; e.g. with prefix "%DATE", suffix "%" the tag
	 * "%DATE(yyyy)%" is replaced by translate("(yyyy)").
	 *
	 * @throws ParseException when a tag has no suffix or the translator fails
	 */
	public static String replaceTagsWithMultiCharacterDelimiters(String s, String prefix, String suffix, Translator translator) throws ParseException {
		StringBuilder res = new StringBuilder(s.length());
		int pos = 0;
		for (int start = s.indexOf(prefix); start != -1; start = s.indexOf(prefix, pos)) {
			int end = s.indexOf(suffix, start + prefix.length());
			if (end == -1) throw new ParseException("No " + suffix + " after " + prefix + " in " + s, start);
			res.append(s, pos, start).append(translator.translate(s.substring(start + prefix.length(), end)));
			pos = end + suffix.length();
		}
		return res.append(s, pos, s.length()).toString();
	}

	/**
	 * All parts between the separators, empty ones included: ("a//b/", '/') gives
	 * {"a", "", "b", ""}.
	 */
	public static String[] split(String s, char separator) {
		ArrayList<String> res = new ArrayList<>();
		int pos = 0;
		for (int i = s.indexOf(separator); i != -1; i = s.indexOf(separator, pos)) {
			res.add(s.substring(pos, i));
			pos = i + 1;
		}
		res.add(s.substring(pos));
		return res.toArray(new String[0]);
	}

	/**
	 * The words separated by white space, without empty ones.
	 */
	public static String[] splitToWords(String s) {
		String trimmed = s.trim();
		return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
	}
}
