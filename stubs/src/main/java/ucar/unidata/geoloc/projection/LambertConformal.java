// Stand-in for netCDF-Java 5's ucar.unidata.geoloc.projection.LambertConformal: own code written from how this module
// calls it (spherical Lambert conformal conic, Snyder 15-1..15-5, 14-10, 14-11).
package ucar.unidata.geoloc.projection;

public class LambertConformal extends ProjectionImpl {
	private final double n;
	private final double radiusF;
	private final double rho0;

	/**
	 * @param lat0 latitude of origin, lon0 central meridian, par1 and par2 the standard parallels (degrees)
	 */
	public LambertConformal(double lat0, double lon0, double par1, double par2) {
		super(lat0, lon0, 0, 0);
		double p1 = Math.toRadians(par1);
		double p2 = Math.toRadians(par2);
		this.n = Math.abs(p1 - p2) < 1e-10 ? Math.sin(p1)
				: Math.log(Math.cos(p1) / Math.cos(p2)) / Math.log(tanHalf(p2) / tanHalf(p1));
		this.radiusF = EARTH_RADIUS_KM * Math.cos(p1) * Math.pow(tanHalf(p1), n) / n;
		this.rho0 = radiusF / Math.pow(tanHalf(this.lat0), n);
	}

	private static double tanHalf(double lat) {
		return Math.tan(Math.PI / 4 + lat / 2);
	}

	@Override
	protected double[] forward(double lat, double dlon) {
		double rho = radiusF / Math.pow(tanHalf(lat), n);
		double theta = n * dlon;
		return new double[] {rho * Math.sin(theta), rho0 - rho * Math.cos(theta)};
	}

	@Override
	protected double[] inverse(double x, double y) {
		double sign = Math.signum(n);
		double dy = rho0 - y;
		double rho = sign * Math.sqrt(x * x + dy * dy);
		double theta = Math.atan2(sign * x, sign * dy);
		double lat = rho == 0 ? sign * Math.PI / 2 : 2 * Math.atan(Math.pow(radiusF / rho, 1 / n)) - Math.PI / 2;
		return new double[] {lat, theta / n};
	}
}
