// Stand-in for netCDF-Java 5's ucar.unidata.geoloc.projection.AlbersEqualArea: own code written from how this module
// calls it (spherical Albers equal-area conic, Snyder 14-1..14-11).
package ucar.unidata.geoloc.projection;

public class AlbersEqualArea extends ProjectionImpl {
	private final double radius;
	private final double n;
	private final double c;
	private final double rho0;

	/**
	 * @param lat0 latitude of origin, lon0 central meridian, par1 and par2 the standard parallels (degrees)
	 * @param earthRadius in km
	 */
	public AlbersEqualArea(double lat0, double lon0, double par1, double par2, double falseEasting, double falseNorthing, double earthRadius) {
		super(lat0, lon0, falseEasting, falseNorthing);
		double p1 = Math.toRadians(par1);
		double p2 = Math.toRadians(par2);
		this.radius = earthRadius;
		this.n = Math.abs(p1 - p2) < 1e-10 ? Math.sin(p1) : (Math.sin(p1) + Math.sin(p2)) / 2;
		this.c = Math.cos(p1) * Math.cos(p1) + 2 * n * Math.sin(p1);
		this.rho0 = rho(this.lat0);
	}

	private double rho(double lat) {
		return radius * Math.sqrt(c - 2 * n * Math.sin(lat)) / n;
	}

	@Override
	protected double[] forward(double lat, double dlon) {
		double rho = rho(lat);
		double theta = n * dlon;
		return new double[] {rho * Math.sin(theta), rho0 - rho * Math.cos(theta)};
	}

	@Override
	protected double[] inverse(double x, double y) {
		double sign = Math.signum(n);
		double dy = rho0 - y;
		double rho = Math.sqrt(x * x + dy * dy);
		double theta = Math.atan2(sign * x, sign * dy);
		double rn = rho * n / radius;
		return new double[] {Math.asin(Math.max(-1, Math.min(1, (c - rn * rn) / (2 * n)))), theta / n};
	}
}
