package nl.ixvodex.util.coverage;

import java.util.Arrays;

import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;

/**
 * Grid of four-cornered cells of any shape, cell index row * cols + col. Each cell has a centre and 4 corners (stored
 * 4 per cell); a cell whose centre is NaN is invalid and has no polygon.
 */
final class QuadrilateralGridGeometry extends PointsGeometry {
	private final int rows;
	private final int cols;
	private final double[] cornerXs;
	private final double[] cornerYs;

	QuadrilateralGridGeometry(GeoDatum geoDatum, int rows, int cols, double[] xs, double[] ys, double[] cornerXs, double[] cornerYs) {
		super(geoDatum, centres(xs, rows * cols), centres(ys, rows * cols), null, 0);
		int size = rows * cols;
		this.rows = rows;
		this.cols = cols;
		this.cornerXs = cornerXs == null ? corners(xs) : cornerXs;
		this.cornerYs = cornerYs == null ? corners(ys) : cornerYs;
		if (this.cornerXs.length != 4 * size || this.cornerYs.length != 4 * size) throw new IllegalArgumentException("Expected " + 4 * size + " cell corners");
	}

	private static double[] centres(double[] centres, int size) {
		if (centres.length != size) throw new IllegalArgumentException("Expected " + size + " cell centres");
		return centres;
	}

	/**
	 * Corners halfway between neighbouring centres: each grid node is the mean of the valid centres of the (up to) 4
	 * cells around it, with the centres extrapolated linearly one cell beyond the edges. Order per cell: the nodes at
	 * (row, col), (row, col + 1), (row + 1, col + 1), (row + 1, col).
	 */
	private double[] corners(double[] centres) {
		double[] res = new double[4 * rows * cols];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				int i = 4 * (r * cols + c);
				res[i] = node(centres, r, c);
				res[i + 1] = node(centres, r, c + 1);
				res[i + 2] = node(centres, r + 1, c + 1);
				res[i + 3] = node(centres, r + 1, c);
			}
		}
		return res;
	}

	private double node(double[] centres, int row, int col) {
		double sum = 0;
		int n = 0;
		for (int r = row - 1; r <= row; r++) {
			for (int c = col - 1; c <= col; c++) {
				double v = centre(centres, r, c);
				if (Double.isNaN(v)) continue;
				sum += v;
				n++;
			}
		}
		return n == 0 ? Double.NaN : sum / n;
	}

	private double centre(double[] centres, int r, int c) {
		if (r < 0 || r >= rows) {
			int edge = r < 0 ? 0 : rows - 1;
			return rows == 1 ? centre(centres, edge, c) : 2 * centre(centres, edge, c) - centre(centres, r < 0 ? 1 : rows - 2, c);
		}
		if (c < 0 || c >= cols) {
			int edge = c < 0 ? 0 : cols - 1;
			return cols == 1 ? centre(centres, r, edge) : 2 * centre(centres, r, edge) - centre(centres, r, c < 0 ? 1 : cols - 2);
		}
		return centres[r * cols + c];
	}

	@Override
	public GeometryType getType() {
		return GeometryType.QUADRILATERAL_GRID;
	}

	@Override
	public int getRows() {
		return rows;
	}

	@Override
	public int getCols() {
		return cols;
	}

	@Override
	public GeoMultiPoint getPolygon(int index, EditableGeoMultiPoint preferredGeoMultiPoint) {
		if (Double.isNaN(xs[index]) || Double.isNaN(ys[index])) return null;
		EditableGeoMultiPoint res = preferredGeoMultiPoint == null ? new EditableGeoMultiPoint(4) : preferredGeoMultiPoint;
		res.clear();
		for (int i = 4 * index; i < 4 * index + 4; i++) {
			res.add(cornerXs[i], cornerYs[i]);
		}
		return preferredGeoMultiPoint == null ? res.toImmutable() : res;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof QuadrilateralGridGeometry g)) return false;
		return geoDatum == g.geoDatum && cols == g.cols && Arrays.equals(xs, g.xs) && Arrays.equals(ys, g.ys) && Arrays.equals(cornerXs, g.cornerXs) && Arrays.equals(cornerYs, g.cornerYs);
	}

	@Override
	public String toString() {
		return getType() + " " + geoDatum.getName() + " " + rows + "x" + cols;
	}
}
