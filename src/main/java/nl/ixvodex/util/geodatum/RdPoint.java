package nl.ixvodex.util.geodatum;

/**
 * Point of the Rijks Driehoekstelsel. Converts with the published approximation polynomials between RD and WGS 1984
 * (Schreutelkamp and Strang van Hees), accurate to about a metre within the Netherlands. Reference point: the
 * Onze Lieve Vrouwetoren in Amersfoort, x 155000 m, y 463000 m, 52.15517440 N, 5.38720621 E.
 */
final class RdPoint extends EditableGeoPoint {
	private static final double X0 = 155000;
	private static final double Y0 = 463000;
	private static final double LAT0 = 52.15517440;
	private static final double LON0 = 5.38720621;

	// {p, q, K} terms: seconds of arc = sum of K * dx^p * dy^q, dx and dy in units of 100 km
	private static final double[][] LATITUDE = {{0, 1, 3235.65389}, {2, 0, -32.58297}, {0, 2, -0.24750}, {2, 1, -0.84978}, {0, 3, -0.06550}, {2, 2, -0.01709}, {1, 0, -0.00738}, {4, 0, 0.00530}, {2, 3, -0.00039}, {4, 1, 0.00033}, {1, 1, -0.00012}};
	private static final double[][] LONGITUDE = {{1, 0, 5260.52916}, {1, 1, 105.94684}, {1, 2, 2.45656}, {3, 0, -0.81885}, {1, 3, 0.05594}, {3, 1, -0.05607}, {0, 1, 0.01199}, {3, 2, -0.00256}, {1, 4, 0.00128}, {0, 2, 0.00022}, {2, 0, -0.00022}, {5, 0, 0.00026}};
	// {p, q, R} terms: metres = sum of R * dLat^p * dLon^q, dLat and dLon in units of 10000 seconds of arc
	private static final double[][] X = {{0, 1, 190094.945}, {1, 1, -11832.228}, {2, 1, -114.221}, {0, 3, -32.391}, {1, 0, -0.705}, {3, 1, -2.340}, {1, 3, -0.608}, {0, 2, -0.008}, {2, 3, 0.148}};
	private static final double[][] Y = {{1, 0, 309056.544}, {0, 2, 3638.893}, {2, 0, 73.077}, {1, 2, -157.984}, {3, 0, 59.788}, {0, 1, 0.433}, {2, 2, -6.439}, {1, 1, -0.032}, {0, 4, 0.092}, {1, 4, -0.054}};

	private static double sum(double[][] terms, double a, double b) {
		double res = 0;
		for (double[] t : terms) {
			res += t[2] * Math.pow(a, t[0]) * Math.pow(b, t[1]);
		}
		return res;
	}

	@Override
	protected void calculateLatLong() {
		double dx = (x - X0) * 1e-5;
		double dy = (y - Y0) * 1e-5;
		latitude = LAT0 + sum(LATITUDE, dx, dy) / 3600;
		longitude = LON0 + sum(LONGITUDE, dx, dy) / 3600;
	}

	@Override
	protected void calculateXY() {
		double dLat = 0.36 * (latitude - LAT0);
		double dLon = 0.36 * (longitude - LON0);
		x = X0 + sum(X, dLat, dLon);
		y = Y0 + sum(Y, dLat, dLon);
	}

	@Override
	public GeoDatum getGeoDatum() {
		return GeoDatum.RIJKS_DRIEHOEKSTELSEL;
	}
}
