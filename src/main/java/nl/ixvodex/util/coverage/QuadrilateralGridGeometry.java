package nl.ixvodex.util.coverage;

import java.util.Arrays;

import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;

/**
 * Grid of four-cornered cells of any shape, cell index row * cols + col. Each cell has a centre and 4 corners (stored
 * 4 per cell); a cell whose centre is NaN is invalid and has no polygon.
 */
final class QuadrilateralGridGeometry implements Geometry {
	private final GeoDatum geoDatum;
	private final int rows;
	private final int cols;
	private final double[] xs;
	private final double[] ys;
	private final double[] cornerXs;
	private final double[] cornerYs;

	QuadrilateralGridGeometry(GeoDatum geoDatum, int rows, int cols, double[] xs, double[] ys, double[] cornerXs, double[] cornerYs) {
		int size = rows * cols;
		if (xs.length != size || ys.length != size) throw new IllegalArgumentException("Expected " + size + " cell centres");
		this.geoDatum = geoDatum;
		this.rows = rows;
		this.cols = cols;
		this.xs = xs;
		this.ys = ys;
		this.cornerXs = cornerXs == null ? corners(xs) : cornerXs;
		this.cornerYs = cornerYs == null ? corners(ys) : cornerYs;
		if (this.cornerXs.length != 4 * size || this.cornerYs.length != 4 * size) throw new IllegalArgumentException("Expected " + 4 * size + " cell corners");
	}

	@Override
	public GeometryType getType() {
		return GeometryType.QUADRILATERAL_GRID;
	}

	@Override
	public int size() {
		return xs.length;
	}

	@Override
	public GeoDatum getGeoDatum() {
		return geoDatum;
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
	public double getZ(int index) {
		return 0;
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
	public int hashCode() {
		return 31 * Arrays.hashCode(xs) + Arrays.hashCode(ys);
	}

	@Override
	public String toString() {
		return getType() + " " + geoDatum.getName() + " " + rows + "x" + cols;
	}
}
