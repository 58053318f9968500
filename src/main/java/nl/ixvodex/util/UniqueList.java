/*
 * Keeps two views in step: elements holds the order and indices maps each element to its position
 * there, so lookups never scan the list.
 */
package nl.ixvodex.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.RandomAccess;

/**
 * List without duplicates: add ignores an element that is already present, and indexOf is a
 * hash lookup.
 */
public final class UniqueList<T> extends AbstractList<T> implements RandomAccess {
	private final ArrayList<T> elements = new ArrayList<>();
	/**
	 * The positions stay valid because the list only grows; AbstractList's set and remove throw
	 * UnsupportedOperationException.
	 */
	private final HashMap<T, Integer> indices = new HashMap<>();

	@Override
	public boolean add(T element) {
		// putIfAbsent records the current size, which is exactly where elements.add puts the
		// element; a duplicate returns its old index and changes nothing.
		if (indices.putIfAbsent(element, elements.size()) != null) return false;
		return elements.add(element);
	}

	@Override
	public T get(int index) {
		return elements.get(index);
	}

	@Override
	public int size() {
		return elements.size();
	}

	@Override
	public int indexOf(Object element) {
		Integer res = indices.get(element);
		return res == null ? -1 : res;
	}

	@Override
	public boolean contains(Object element) {
		return indices.containsKey(element);
	}
}
