// Stand-in for netCDF-Java 5's ucar.unidata.geoloc.projection.ProjectionImpl: own code, the common part of the
// projections this module builds (formulas from Snyder, "Map Projections - A Working Manual", USGS 1987).
package ucar.unidata.geoloc.projection;

import ucar.unidata.geoloc.Earth;
import ucar.unidata.geoloc.LatLonPoint;
import ucar.unidata.geoloc.Projection;
import ucar.unidata.geoloc.ProjectionPoint;

/**
 * Converts degrees to radians around the origin and adds the false easting/northing; subclasses work in
 * radians (latitude, longitude minus the central meridian in [-pi, pi]) and kilometres.
 */
public abstract class ProjectionImpl implements Projection {
	/** Default earth radius in kilometres. */
	public static final double EARTH_RADIUS_KM = Earth.RADIUS / 1000.0;

	protected final double lat0;
	protected final double lon0;
	protected final double falseEasting;
	protected final double falseNorthing;

	protected ProjectionImpl(double lat0, double lon0, double falseEasting, double falseNorthing) {
		this.lat0 = Math.toRadians(lat0);
		this.lon0 = Math.toRadians(lon0);
		this.falseEasting = falseEasting;
		this.falseNorthing = falseNorthing;
	}

	/** @return x, y in km for latitude lat and longitude difference dlon from the central meridian (radians) */
	protected abstract double[] forward(double lat, double dlon);

	/** @return latitude and longitude difference from the central meridian (radians) of x, y in km */
	protected abstract double[] inverse(double x, double y);

	@Override
	public ProjectionPoint latLonToProj(LatLonPoint latLon) {
		double[] xy = forward(Math.toRadians(latLon.getLatitude()), normalize(Math.toRadians(latLon.getLongitude()) - lon0));
		return ProjectionPoint.create(xy[0] + falseEasting, xy[1] + falseNorthing);
	}

	@Override
	public LatLonPoint projToLatLon(ProjectionPoint point) {
		double[] latLon = inverse(point.getX() - falseEasting, point.getY() - falseNorthing);
		return LatLonPoint.create(Math.toDegrees(latLon[0]), Math.toDegrees(latLon[1] + lon0));
	}

	protected static double normalize(double lon) {
		return lon - 2 * Math.PI * Math.floor((lon + Math.PI) / (2 * Math.PI));
	}

	/** Latitude of a point at distance c (radians of arc) from the centre lat0 on the sphere (Snyder 20-14, 20-15). */
	protected static double[] azimuthalInverse(double lat0, double x, double y, double rho, double c) {
		if (rho == 0) return new double[] {lat0, 0};
		double lat = Math.asin(Math.cos(c) * Math.sin(lat0) + y * Math.sin(c) * Math.cos(lat0) / rho);
		double dlon = Math.atan2(x * Math.sin(c), rho * Math.cos(lat0) * Math.cos(c) - y * Math.sin(lat0) * Math.sin(c));
		return new double[] {lat, dlon};
	}
}
