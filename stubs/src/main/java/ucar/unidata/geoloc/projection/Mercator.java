// Stand-in for netCDF-Java 5's ucar.unidata.geoloc.projection.Mercator: own code written from how this module calls it
// (spherical Mercator, Snyder 7-1..7-5, scaled to the standard parallel).
package ucar.unidata.geoloc.projection;

public class Mercator extends ProjectionImpl {
	private final double radiusK0;

	/**
	 * @param lon0 central meridian (degrees)
	 * @param par standard parallel (degrees), where the scale is true
	 */
	public Mercator(double lon0, double par, double falseEasting, double falseNorthing) {
		super(0, lon0, falseEasting, falseNorthing);
		this.radiusK0 = EARTH_RADIUS_KM * Math.cos(Math.toRadians(par));
	}

	@Override
	protected double[] forward(double lat, double dlon) {
		return new double[] {radiusK0 * dlon, radiusK0 * Math.log(Math.tan(Math.PI / 4 + lat / 2))};
	}

	@Override
	protected double[] inverse(double x, double y) {
		return new double[] {Math.PI / 2 - 2 * Math.atan(Math.exp(-y / radiusK0)), x / radiusK0};
	}
}
