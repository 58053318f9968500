package nl.ixvodex.util;

import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * Fixed list of ints; equals and hashCode follow the values, so it can serve as a map key.
 */
public final class IntUnmodifiableList extends AbstractList<Integer> implements RandomAccess {
	private final int[] elements;

	IntUnmodifiableList(int[] elements) {
		this.elements = elements;
	}

	@Override
	public Integer get(int index) {
		return elements[index];
	}

	@Override
	public int size() {
		return elements.length;
	}
}
