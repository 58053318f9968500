// Stand-in for netCDF-Java 5's ucar.unidata.geoloc.projection.LambertAzimuthalEqualArea: own code written from how this
// module calls it (spherical Lambert azimuthal equal-area, Snyder 24-2..24-4, 20-14, 24-16).
package ucar.unidata.geoloc.projection;

public class LambertAzimuthalEqualArea extends ProjectionImpl {
	private final double radius;

	/**
	 * @param lat0 latitude and lon0 longitude of the centre (degrees); earthRadius in km
	 */
	public LambertAzimuthalEqualArea(double lat0, double lon0, double falseEasting, double falseNorthing, double earthRadius) {
		super(lat0, lon0, falseEasting, falseNorthing);
		this.radius = earthRadius;
	}

	@Override
	protected double[] forward(double lat, double dlon) {
		double cosC = Math.sin(lat0) * Math.sin(lat) + Math.cos(lat0) * Math.cos(lat) * Math.cos(dlon);
		double k = Math.sqrt(2 / (1 + cosC));
		return new double[] {radius * k * Math.cos(lat) * Math.sin(dlon),
				radius * k * (Math.cos(lat0) * Math.sin(lat) - Math.sin(lat0) * Math.cos(lat) * Math.cos(dlon))};
	}

	@Override
	protected double[] inverse(double x, double y) {
		double rho = Math.sqrt(x * x + y * y);
		return azimuthalInverse(lat0, x, y, rho, 2 * Math.asin(rho / (2 * radius)));
	}
}
