// Stand-in for netCDF-Java 5's ucar.unidata.geoloc.projection.TransverseMercator: own code written from how this module
// calls it (spherical transverse Mercator, Snyder 8-1..8-7).
package ucar.unidata.geoloc.projection;

public class TransverseMercator extends ProjectionImpl {
	private final double radiusK0;

	/**
	 * @param lat0 latitude of origin (degrees)
	 * @param tangentLon central meridian (degrees)
	 * @param scale scale factor on the central meridian
	 */
	public TransverseMercator(double lat0, double tangentLon, double scale) {
		super(lat0, tangentLon, 0, 0);
		this.radiusK0 = EARTH_RADIUS_KM * scale;
	}

	@Override
	protected double[] forward(double lat, double dlon) {
		double b = Math.cos(lat) * Math.sin(dlon);
		double x = 0.5 * radiusK0 * Math.log((1 + b) / (1 - b));
		double y = radiusK0 * (Math.atan2(Math.sin(lat), Math.cos(lat) * Math.cos(dlon)) - lat0);
		return new double[] {x, y};
	}

	@Override
	protected double[] inverse(double x, double y) {
		double d = y / radiusK0 + lat0;
		double xr = x / radiusK0;
		return new double[] {Math.asin(Math.sin(d) / Math.cosh(xr)), Math.atan2(Math.sinh(xr), Math.cos(d))};
	}
}
