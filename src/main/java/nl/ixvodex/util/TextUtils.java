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

	public static boolean contains(String s, String part) {
		return s != null && s.contains(part);
	}

	/**
	 * Null-safe equality.
	 */
	public static boolean equals(String a, String b) {
		return Objects.equals(a, b);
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
}
