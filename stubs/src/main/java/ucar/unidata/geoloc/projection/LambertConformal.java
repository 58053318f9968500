// Stand-in for netCDF-Java 5's ucar.unidata.geoloc.projection.LambertConformal: own code written from how this module
// calls it (spherical Lambert conformal conic, Snyder 15-1..15-5, 14-10, 14-11).
package ucar.unidata.geoloc.projection;

public class LambertConformal extends ProjectionImpl {
	private final double n;
	private final double radiusF;
	private final double rho0;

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
