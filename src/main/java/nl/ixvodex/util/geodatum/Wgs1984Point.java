/*
 * Holds final latitude, longitude and z, and serves x and y as longitude and latitude. Equality,
 * hashing and text come from the shared GeoPoint helpers. It therefore equals an editable WGS 1984
 * point with the same x, y and z.
 */
package nl.ixvodex.util.geodatum;

/**
 * An immutable WGS 1984 point: x is the longitude, y the latitude.
 */
public final class Wgs1984Point implements GeoPoint {
	private final double latitude;
	private final double longitude;
	private final double z;

	/**
	 * z is NaN here. GeoPoint.equals compares with Double.compare, so two such points with the
	 * same latitude and longitude are equal.
	 */
	public Wgs1984Point(double latitude, double longitude) {
		this(latitude, longitude, Double.NaN);
	}

	public Wgs1984Point(double latitude, double longitude, double z) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.z = z;
	}

	@Override
	public double getLatitude() {
		return latitude;
	}

	@Override
	public double getLongitude() {
		return longitude;
	}

	@Override
	public double getX() {
		return longitude;
	}

	@Override
	public double getY() {
		return latitude;
	}

	@Override
	public double getZ() {
		return z;
	}

	@Override
	public GeoDatum getGeoDatum() {
		return GeoDatum.WGS_1984;
	}

	@Override
	public boolean equals(Object o) {
		return GeoPoint.equals(this, o);
	}

	@Override
	public int hashCode() {
		return GeoPoint.hashCode(this);
	}

	@Override
	public String toString() {
		return GeoPoint.toString(this);
	}
}
