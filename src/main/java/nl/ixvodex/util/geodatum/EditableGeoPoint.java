package nl.ixvodex.util.geodatum;

/**
 * A reusable point of one datum. Setting x/y computes latitude/longitude (calculateLatLong), setting
 * latitude/longitude computes x/y (calculateXY); a failed conversion leaves NaN.
 */
public abstract class EditableGeoPoint implements GeoPoint {
	protected double x = Double.NaN;
	protected double y = Double.NaN;
	protected double latitude = Double.NaN;
	protected double longitude = Double.NaN;
	private double z = Double.NaN;

	/** Sets latitude and longitude from x and y. */
	protected abstract void calculateLatLong();

	/** Sets x and y from latitude and longitude. */
	protected abstract void calculateXY();

	public void setXYZ(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
		calculateLatLong();
	}

	public void setLatLongZ(double latitude, double longitude, double z) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.z = z;
		calculateXY();
	}

	@Override
	public double getX() {
		return x;
	}

	@Override
	public double getY() {
		return y;
	}

	@Override
	public double getZ() {
		return z;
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
