package nl.ixvodex.util.geodatum;

import java.util.Arrays;

public final class GeoPointUtils {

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
