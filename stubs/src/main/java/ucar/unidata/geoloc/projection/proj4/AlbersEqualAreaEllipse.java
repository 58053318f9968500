// Stand-in for netCDF-Java 5's ucar.unidata.geoloc.projection.proj4.AlbersEqualAreaEllipse: own code written from how this
// module calls it (ellipsoidal Albers equal-area conic, Snyder 14-3..14-21, 3-12, 3-16).
package ucar.unidata.geoloc.projection.proj4;

import ucar.unidata.geoloc.Earth;
import ucar.unidata.geoloc.projection.ProjectionImpl;

public class AlbersEqualAreaEllipse extends ProjectionImpl {
	private final double a;
	private final double e;
	private final double n;
	private final double c;
	private final double rho0;

	@Override
	protected double[] forward(double lat, double dlon) {
		double rho = a * Math.sqrt(c - n * q(Math.sin(lat))) / n;
		double theta = n * dlon;
		return new double[] {rho * Math.sin(theta), rho0 - rho * Math.cos(theta)};
	}

	@Override
	protected double[] inverse(double x, double y) {
		double sign = Math.signum(n);
		double dy = rho0 - y;
		double rho = Math.sqrt(x * x + dy * dy);
		double theta = Math.atan2(sign * x, sign * dy);
		double q = (c - rho * rho * n * n / (a * a)) / n;
		double lat = Math.asin(Math.max(-1, Math.min(1, q / 2)));
		if (e >= 1e-10) {
			// iterate Snyder 3-16 until the latitude settles
			for (int i = 0; i < 50; i++) {
				double sin = Math.sin(lat);
				double s = e * sin;
				double one = 1 - s * s;
				double delta = one * one / (2 * Math.cos(lat)) * (q / (1 - e * e) - sin / one + Math.log((1 - s) / (1 + s)) / (2 * e));
				lat += delta;
				if (Math.abs(delta) < 1e-12) break;
			}
		}
		return new double[] {lat, theta / n};
	}
}
