package nl.ixvodex.util.geodatum;

import java.util.Arrays;

public final class GeoPointUtils {
	private GeoPointUtils() {
	}

	/** An immutable multi point of the count vertices from offset on (copied); the datum is that of the caller's geometry. */
	public static GeoMultiPoint createGeoMultiPoint(GeoDatum geoDatum, double[] xs, double[] ys, int offset, int count) {
		return new Fixed(Arrays.copyOfRange(xs, offset, offset + count), Arrays.copyOfRange(ys, offset, offset + count));
	}

	/**
	 * The area-weighted centroid of the polygon of count vertices from offset on, or the mean of its vertices when its
	 * area is 0 (fewer than 3 distinct vertices).
	 */
	public static GeoPoint getCentroid(double[] xs, double[] ys, int offset, int count, double z, GeoDatum geoDatum) {
		// relative to the first vertex, to keep precision for large coordinates; NaN without vertices
		double rx = count == 0 ? Double.NaN : xs[offset];
		double ry = count == 0 ? Double.NaN : ys[offset];
		double area = 0;
		double cx = 0;
		double cy = 0;
		double mx = 0;
		double my = 0;
		for (int i = 0; i < count; i++) {
			double x0 = xs[offset + i] - rx;
			double y0 = ys[offset + i] - ry;
			double x1 = xs[offset + (i + 1) % count] - rx;
			double y1 = ys[offset + (i + 1) % count] - ry;
			double cross = x0 * y1 - x1 * y0;
			area += cross;
			cx += (x0 + x1) * cross;
			cy += (y0 + y1) * cross;
			mx += x0 / count;
			my += y0 / count;
		}
		if (area == 0) return geoDatum.createXYZ(rx + mx, ry + my, z);
		return geoDatum.createXYZ(rx + cx / (3 * area), ry + cy / (3 * area), z);
	}

	private record Fixed(double[] xs, double[] ys) implements GeoMultiPoint {
		@Override
		public int size() {
			return xs.length;
		}

		@Override
		public double getX(int index) {
			return xs[index];
		}

		@Override
		public double getY(int index) {
			return ys[index];
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Fixed f && Arrays.equals(xs, f.xs) && Arrays.equals(ys, f.ys);
		}

		@Override
		public int hashCode() {
			return 31 * Arrays.hashCode(xs) + Arrays.hashCode(ys);
		}
	}
}
