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
}
