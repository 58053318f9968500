// Stand-in for netCDF-Java 5's ucar.unidata.geoloc.projection.Stereographic: own code written from how this module calls
// it (spherical stereographic of any aspect, Snyder 21-2..21-4, 20-14, 21-15).
package ucar.unidata.geoloc.projection;

public class Stereographic extends ProjectionImpl {
	private final double radiusK0;

	/**
	 * @param latt latitude and lont longitude of the point of tangency (degrees)
	 * @param scale scale factor at the tangent point (NaN means 1)
	 */
	public Stereographic(double latt, double lont, double scale) {
		super(latt, lont, 0, 0);
		this.radiusK0 = EARTH_RADIUS_KM * (Double.isNaN(scale) ? 1 : scale);
	}

	@Override
	protected double[] forward(double lat, double dlon) {
		double k = 2 * radiusK0 / (1 + Math.sin(lat0) * Math.sin(lat) + Math.cos(lat0) * Math.cos(lat) * Math.cos(dlon));
		return new double[] {k * Math.cos(lat) * Math.sin(dlon),
				k * (Math.cos(lat0) * Math.sin(lat) - Math.sin(lat0) * Math.cos(lat) * Math.cos(dlon))};
	}

	@Override
	protected double[] inverse(double x, double y) {
		double rho = Math.sqrt(x * x + y * y);
		return azimuthalInverse(lat0, x, y, rho, 2 * Math.atan(rho / (2 * radiusK0)));
	}
}
