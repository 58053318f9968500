package nl.ixvodex.util.geodatum;

/**
 * A multi point without vertices, e.g. the outline of a hidden element.
 */
public final class EmptyGeoMultiPoint implements GeoMultiPoint {
	public static final EmptyGeoMultiPoint WGS_1984 = new EmptyGeoMultiPoint();

	private EmptyGeoMultiPoint() {
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public double getX(int index) {
		throw new IndexOutOfBoundsException(index);
	}

	@Override
	public double getY(int index) {
		throw new IndexOutOfBoundsException(index);
	}
}
