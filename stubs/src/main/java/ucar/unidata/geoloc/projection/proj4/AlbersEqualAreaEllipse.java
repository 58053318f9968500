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

	/**
	 * @param lat0 latitude of origin, lon0 central meridian, par1 and par2 the standard parallels (degrees);
	 *             false easting/northing in km, earth radii in metres
	 */
	public AlbersEqualAreaEllipse(double lat0, double lon0, double par1, double par2, double falseEasting, double falseNorthing, Earth earth) {
		super(lat0, lon0, falseEasting, falseNorthing);
		this.a = earth.getMajor() / 1000.0;
		this.e = earth.getEccentricity();
		double p1 = Math.toRadians(par1);
		double p2 = Math.toRadians(par2);
		double m1 = m(p1);
		double q1 = q(Math.sin(p1));
		this.n = Math.abs(p1 - p2) < 1e-10 ? Math.sin(p1) : (m1 * m1 - m(p2) * m(p2)) / (q(Math.sin(p2)) - q1);
		this.c = m1 * m1 + n * q1;
		this.rho0 = a * Math.sqrt(c - n * q(Math.sin(this.lat0))) / n;
	}

	private double m(double lat) {
		double s = e * Math.sin(lat);
		return Math.cos(lat) / Math.sqrt(1 - s * s);
	}

	private double q(double sinLat) {
		if (e < 1e-10) return 2 * sinLat;
		double s = e * sinLat;
		return (1 - e * e) * (sinLat / (1 - s * s) - Math.log((1 - s) / (1 + s)) / (2 * e));
	}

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
