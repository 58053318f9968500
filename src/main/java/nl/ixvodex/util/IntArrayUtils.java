/*
 * Static helpers over int arrays: copying, a linear membership test, a duplicate test, summing,
 * and conversion to strings and from boxed Integer arrays.
 */
package nl.ixvodex.util;

import java.util.Arrays;
import java.util.HashSet;

public final class IntArrayUtils {

	private IntArrayUtils() {
	}

	public static void arraycopy(int[] src, int srcPos, int[] dest, int destPos, int length) {
		System.arraycopy(src, srcPos, dest, destPos, length);
	}

	public static boolean contains(int[] array, int value) {
		for (int v : array) {
			if (v == value) return true;
		}
		return false;
	}

	public static boolean containsDuplicates(int[] array) {
		HashSet<Integer> set = new HashSet<>();
		for (int v : array) {
			// HashSet.add returns false for a value already seen, so the first repeat ends the
			// scan; an empty array gives false.
			if (!set.add(v)) return true;
		}
		return false;
	}

	public static int sum(int[] array) {
		int res = 0;
		// The sum wraps on int overflow; an empty array gives 0.
		for (int v : array) res += v;
		return res;
	}

	public static String[] toStringArray(int[] array) {
		return Arrays.stream(array).mapToObj(Integer::toString).toArray(String[]::new);
	}

	public static int[] unbox(Integer[] array) {
		return Arrays.stream(array).mapToInt(Integer::intValue).toArray();
	}
}
