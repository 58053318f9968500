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

	/**
	 * @param latt latitude and lont longitude of the centre (degrees)
	 * @param scale scale factor at the centre, NaN when trueScaleLat is given instead
	 * @param trueScaleLat latitude of true scale of the polar aspect (degrees), NaN when not used
	 */
	public StereographicAzimuthalProjection(double latt, double lont, double scale, double trueScaleLat, double falseEasting, double falseNorthing, Earth earth) {
		super(latt, lont, falseEasting, falseNorthing);
		this.a = earth.getMajor() / 1000.0;
		this.e = earth.getEccentricity();
		this.polar = Math.abs(Math.abs(latt) - 90) < 1e-10;
		this.south = latt < 0;
		double k0 = Double.isNaN(scale) ? 1 : scale;
		if (polar) {
			double latc = Math.toRadians(Math.abs(trueScaleLat));
			if (Double.isNaN(scale) && !Double.isNaN(trueScaleLat) && Math.abs(latc - Math.PI / 2) > 1e-10) {
				double s = e * Math.sin(latc);
				factor = a * Math.cos(latc) / Math.sqrt(1 - s * s) / t(latc);
			} else {
				factor = 2 * a * k0 / Math.sqrt(Math.pow(1 + e, 1 + e) * Math.pow(1 - e, 1 - e));
			}
			chi1 = 0;
		} else {
			double s = e * Math.sin(lat0);
			chi1 = chi(lat0);
			factor = 2 * a * k0 * Math.cos(lat0) / Math.sqrt(1 - s * s) / Math.cos(chi1);
		}
	}

	private double t(double lat) {
		double s = e * Math.sin(lat);
		return Math.tan(Math.PI / 4 - lat / 2) / Math.pow((1 - s) / (1 + s), e / 2);
	}

	private double chi(double lat) {
		double s = e * Math.sin(lat);
		return 2 * Math.atan(Math.tan(Math.PI / 4 + lat / 2) * Math.pow((1 - s) / (1 + s), e / 2)) - Math.PI / 2;
	}

	/** Latitude from the conformal latitude chi, by iteration. */
	private double latitude(double chi) {
		double lat = chi;
		for (int i = 0; i < 50; i++) {
			double s = e * Math.sin(lat);
			double next = 2 * Math.atan(Math.tan(Math.PI / 4 + chi / 2) * Math.pow((1 + s) / (1 - s), e / 2)) - Math.PI / 2;
			if (Math.abs(next - lat) < 1e-13) return next;
			lat = next;
		}
		return lat;
	}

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
