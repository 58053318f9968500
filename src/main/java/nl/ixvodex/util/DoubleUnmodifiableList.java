package nl.ixvodex.util;

import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * Fixed list of doubles; equals and hashCode follow the values, so it can serve as a map key.
 */
public final class DoubleUnmodifiableList extends AbstractList<Double> implements RandomAccess {
	private final double[] elements;

	DoubleUnmodifiableList(double[] elements) {
		this.elements = elements;
	}

	@Override
	public Double get(int index) {
		return elements[index];
	}

	@Override
	public int size() {
		return elements.length;
	}
}
