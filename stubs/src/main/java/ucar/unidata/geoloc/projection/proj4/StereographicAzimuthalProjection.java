// Stand-in for netCDF-Java 5's ucar.unidata.geoloc.projection.proj4.StereographicAzimuthalProjection: own code written from
// how this module calls it (ellipsoidal stereographic: polar aspect Snyder 21-33..21-41, 15-9, 7-9; oblique aspect on
// the conformal sphere Snyder 21-27..21-38, 3-1).
package ucar.unidata.geoloc.projection.proj4;

import ucar.unidata.geoloc.Earth;
import ucar.unidata.geoloc.projection.ProjectionImpl;

public class StereographicAzimuthalProjection extends ProjectionImpl {
	private final double a;
	private final double e;
	private final boolean polar;
	private final boolean south;
	/** polar: rho = factor * t; oblique: 2 a k0 m1 / cos(chi1) */
	private final double factor;
	private final double chi1;

	@Override
	protected double[] forward(double lat, double dlon) {
		if (polar) {
			// the south polar aspect is the north one with the signs of latitude, longitude, x and y reversed
			double sign = south ? -1 : 1;
			double rho = factor * t(sign * lat);
			return new double[] {rho * Math.sin(dlon), -sign * rho * Math.cos(dlon)};
		}
		double chi = chi(lat);
		double aa = factor / (1 + Math.sin(chi1) * Math.sin(chi) + Math.cos(chi1) * Math.cos(chi) * Math.cos(dlon));
		return new double[] {aa * Math.cos(chi) * Math.sin(dlon),
				aa * (Math.cos(chi1) * Math.sin(chi) - Math.sin(chi1) * Math.cos(chi) * Math.cos(dlon))};
	}

	@Override
	protected double[] inverse(double x, double y) {
		double rho = Math.sqrt(x * x + y * y);
		if (polar) {
			double sign = south ? -1 : 1;
			// t = tan(pi/4 - lat/2) / ((1 - e sin lat) / (1 + e sin lat))^(e/2) is the conformal colatitude half angle
			double chi = Math.PI / 2 - 2 * Math.atan(rho / factor);
			return new double[] {sign * latitude(chi), Math.atan2(x, -sign * y)};
		}
		if (rho == 0) return new double[] {lat0, 0};
		double c = 2 * Math.atan(rho / factor);
		double chi = Math.asin(Math.cos(c) * Math.sin(chi1) + y * Math.sin(c) * Math.cos(chi1) / rho);
		double dlon = Math.atan2(x * Math.sin(c), rho * Math.cos(chi1) * Math.cos(c) - y * Math.sin(chi1) * Math.sin(c));
		return new double[] {latitude(chi), dlon};
	}
}
