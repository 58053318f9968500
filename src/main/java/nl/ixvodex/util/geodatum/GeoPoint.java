package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.GeometryType;

/**
 * A location: x and y in its datum (longitude and latitude for WGS 1984), z in metres, and its WGS 1984
 * latitude/longitude in degrees. A point is also a geometry of one element.
 */
public interface GeoPoint extends Geometry {
	double getLatitude();

	double getLongitude();

	double getX();

	double getY();

	double getZ();

	@Override
	default GeometryType getType() {
		return GeometryType.POINT;
	}

	@Override
	default int size() {
		return 1;
	}

	@Override
	default GeoPoint getPoint(int index) {
		return this;
	}

	@Override
	default double getX(int index) {
		return getX();
	}

	@Override
	default double getY(int index) {
		return getY();
	}

	@Override
	default double getZ(int index) {
		return getZ();
	}

	@Override
	default GeoPoint getNorthWest() {
		return this;
	}

	@Override
	default GeoPoint getSouthEast() {
		return this;
	}

	static boolean equals(GeoPoint a, Object o) {
		return o instanceof GeoPoint b && a.getGeoDatum() == b.getGeoDatum() && Double.compare(a.getX(), b.getX()) == 0 && Double.compare(a.getY(), b.getY()) == 0 && Double.compare(a.getZ(), b.getZ()) == 0;
	}

	static int hashCode(GeoPoint p) {
		return Double.hashCode(p.getX()) * 31 + Double.hashCode(p.getY());
	}

	static String toString(GeoPoint p) {
		return p.getGeoDatum().getName() + " (" + p.getX() + ", " + p.getY() + ", " + p.getZ() + ")";
	}
}
