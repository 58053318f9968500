// Stand-in for netCDF-Java 5's ucar.unidata.geoloc.LatLonPoint: own code written from how this module calls it.
package ucar.unidata.geoloc;

/**
 * A point on the earth in degrees; the longitude is normalised to [-180, 180).
 */
public interface LatLonPoint {
	double getLatitude();

	double getLongitude();

	static LatLonPoint create(double lat, double lon) {
		double normalized = lon - 360 * Math.floor((lon + 180) / 360);
		return new LatLonPoint() {
			@Override public double getLatitude() {
				return lat;
			}

			@Override public double getLongitude() {
				return normalized;
			}

			@Override public String toString() {
				return lat + "N " + normalized + "E";
			}
		};
	}
}
