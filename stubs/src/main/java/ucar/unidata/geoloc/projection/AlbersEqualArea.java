// Stand-in for netCDF-Java 5's ucar.unidata.geoloc.projection.AlbersEqualArea: own code written from how this module
// calls it (spherical Albers equal-area conic, Snyder 14-1..14-11).
package ucar.unidata.geoloc.projection;

public class AlbersEqualArea extends ProjectionImpl {
	private final double radius;
	private final double n;
	private final double c;
	private final double rho0;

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
