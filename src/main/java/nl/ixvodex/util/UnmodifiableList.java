package nl.ixvodex.util;

import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * Fixed list over an array that nobody else holds.
 */
public final class UnmodifiableList<T> extends AbstractList<T> implements RandomAccess {
	private final T[] elements;

	UnmodifiableList(T[] elements) {
		this.elements = elements;
	}

	@Override
	public T get(int index) {
		return elements[index];
	}

	@Override
	public int size() {
		return elements.length;
	}
}
