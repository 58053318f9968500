package nl.ixvodex.util;

import java.util.HashSet;

/**
 * Set of ints.
 */
public final class IntSet {
	private final HashSet<Integer> values = new HashSet<>();

	public void add(int value) {
		values.add(value);
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}

	public int size() {
		return values.size();
	}

	/**
	 * The values in no particular order.
	 */
	public int[] toArray() {
		return values.stream().mapToInt(Integer::intValue).toArray();
	}
}
