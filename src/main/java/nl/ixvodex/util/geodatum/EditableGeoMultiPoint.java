/*
 * Keeps vertices in two parallel arrays that grow on demand. clear only resets the count, so the
 * arrays are reused on refill, and toImmutable copies just the first size entries.
 */
package nl.ixvodex.util.geodatum;

import java.util.Arrays;

/**
 * A reusable buffer of vertices; toImmutable gives a copy that stays unchanged when the buffer is refilled.
 */
public final class EditableGeoMultiPoint implements GeoMultiPoint {
	private double[] xs;
	private double[] ys;
	private int size = 0;

	public EditableGeoMultiPoint(int capacity) {
		xs = new double[capacity];
		ys = new double[capacity];
	}

	public void clear() {
		size = 0;
	}

	public void add(double x, double y) {
		if (size == xs.length) {
			// Both arrays grow to size * 2 + 4 together and stay the same length, so capacity 0
			// becomes 4, then 12, then 28.
			xs = Arrays.copyOf(xs, size * 2 + 4);
			ys = Arrays.copyOf(ys, size * 2 + 4);
		}
		xs[size] = x;
		ys[size++] = y;
	}

	public GeoMultiPoint toImmutable() {
		return GeoPointUtils.createGeoMultiPoint(null, xs, ys, 0, size);
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public double getX(int index) {
		return xs[index];
	}

	@Override
	public double getY(int index) {
		return ys[index];
	}
}
