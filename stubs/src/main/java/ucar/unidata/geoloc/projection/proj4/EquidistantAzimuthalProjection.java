// Stand-in for netCDF-Java 5's ucar.unidata.geoloc.projection.proj4.EquidistantAzimuthalProjection: own code written from
// how this module calls it. On the ellipsoid the projection keeps the geodesic distance and azimuth from the centre:
// x = s sin(azimuth), y = s cos(azimuth), computed with Vincenty's inverse and direct formulae (Survey Review, 1975).
package ucar.unidata.geoloc.projection.proj4;

import ucar.unidata.geoloc.Earth;
import ucar.unidata.geoloc.projection.ProjectionImpl;

public class EquidistantAzimuthalProjection extends ProjectionImpl {
	private final double a;
	private final double b;
	private final double f;
	private final double u1;

	/**
	 * @param lat0 latitude and lon0 longitude of the centre (degrees), false easting/northing in km, earth radii in metres
	 */
	public EquidistantAzimuthalProjection(double lat0, double lon0, double falseEasting, double falseNorthing, Earth earth) {
		super(lat0, lon0, falseEasting, falseNorthing);
		this.a = earth.getMajor() / 1000.0;
		this.b = earth.getMinor() / 1000.0;
		this.f = (a - b) / a;
		this.u1 = Math.atan((1 - f) * Math.tan(this.lat0));
	}

	private double[] ab(double cos2Alpha) {
		double u2 = cos2Alpha * (a * a - b * b) / (b * b);
		return new double[] {1 + u2 / 16384 * (4096 + u2 * (-768 + u2 * (320 - 175 * u2))), u2 / 1024 * (256 + u2 * (-128 + u2 * (74 - 47 * u2)))};
	}

	private static double deltaSigma(double bb, double sinSigma, double cosSigma, double cos2SigmaM) {
		double c2 = cos2SigmaM * cos2SigmaM;
		return bb * sinSigma * (cos2SigmaM + bb / 4 * (cosSigma * (-1 + 2 * c2) - bb / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * c2)));
	}

	@Override
	protected double[] forward(double lat, double dlon) {
		double u2 = Math.atan((1 - f) * Math.tan(lat));
		double sinU1 = Math.sin(u1), cosU1 = Math.cos(u1), sinU2 = Math.sin(u2), cosU2 = Math.cos(u2);
		double lambda = dlon, sinSigma = 0, cosSigma = 1, sigma = 0, cos2Alpha = 1, cos2SigmaM = 0;
		for (int i = 0; i < 200; i++) {
			double sinL = Math.sin(lambda), cosL = Math.cos(lambda);
			double t = cosU1 * sinU2 - sinU1 * cosU2 * cosL;
			sinSigma = Math.sqrt(cosU2 * sinL * cosU2 * sinL + t * t);
			if (sinSigma == 0) return new double[] {0, 0};
			cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosL;
			sigma = Math.atan2(sinSigma, cosSigma);
			double sinAlpha = cosU1 * cosU2 * sinL / sinSigma;
			cos2Alpha = 1 - sinAlpha * sinAlpha;
			cos2SigmaM = cos2Alpha == 0 ? 0 : cosSigma - 2 * sinU1 * sinU2 / cos2Alpha;
			double c = f / 16 * cos2Alpha * (4 + f * (4 - 3 * cos2Alpha));
			double previous = lambda;
			lambda = dlon + (1 - c) * f * sinAlpha * (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
			if (Math.abs(lambda - previous) < 1e-13) break;
		}
		double[] ab = ab(cos2Alpha);
		double s = b * ab[0] * (sigma - deltaSigma(ab[1], sinSigma, cosSigma, cos2SigmaM));
		double azimuth = Math.atan2(cosU2 * Math.sin(lambda), cosU1 * sinU2 - sinU1 * cosU2 * Math.cos(lambda));
		return new double[] {s * Math.sin(azimuth), s * Math.cos(azimuth)};
	}

	@Override
	protected double[] inverse(double x, double y) {
		double s = Math.sqrt(x * x + y * y);
		if (s == 0) return new double[] {lat0, 0};
		double azimuth = Math.atan2(x, y);
		double sinU1 = Math.sin(u1), cosU1 = Math.cos(u1), sinAz = Math.sin(azimuth), cosAz = Math.cos(azimuth);
		double sigma1 = Math.atan2(Math.tan(u1), cosAz);
		double sinAlpha = cosU1 * sinAz;
		double cos2Alpha = 1 - sinAlpha * sinAlpha;
		double[] ab = ab(cos2Alpha);
		double sigma = s / (b * ab[0]), cos2SigmaM = 0;
		for (int i = 0; i < 200; i++) {
			cos2SigmaM = Math.cos(2 * sigma1 + sigma);
			double next = s / (b * ab[0]) + deltaSigma(ab[1], Math.sin(sigma), Math.cos(sigma), cos2SigmaM);
			boolean done = Math.abs(next - sigma) < 1e-13;
			sigma = next;
			if (done) break;
		}
		double sinSigma = Math.sin(sigma), cosSigma = Math.cos(sigma);
		double t = sinU1 * sinSigma - cosU1 * cosSigma * cosAz;
		double lat = Math.atan2(sinU1 * cosSigma + cosU1 * sinSigma * cosAz, (1 - f) * Math.sqrt(sinAlpha * sinAlpha + t * t));
		double lambda = Math.atan2(sinSigma * sinAz, cosU1 * cosSigma - sinU1 * sinSigma * cosAz);
		double c = f / 16 * cos2Alpha * (4 + f * (4 - 3 * cos2Alpha));
		double dlon = lambda - (1 - c) * f * sinAlpha * (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
		return new double[] {lat, dlon};
	}
}
