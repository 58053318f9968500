package nl.ixvodex.util.coverage;

import java.io.IOException;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.function.BiConsumer;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.io.FastBufferedOutputStream;
import nl.ixvodex.util.output.Output;

/**
 * The spatial layout of a series of values: one element (point, cell, polygon, node) per value. x and y are in the
 * geometry's datum, z in metres; NaN marks an element without coordinates. Grids number their cells row by row, row 0
 * at the north, col 0 at the west. The defaults fit geometries without grid structure: one row of size() columns.
 */
public interface Geometry {
	Clasz<Geometry> clasz = Clasz.get(Geometry.class);

	GeometryType getType();

	int size();

	GeoDatum getGeoDatum();

	double getX(int index);

	double getY(int index);

	double getZ(int index);

	/** Null when every element is part of the geometry. */
	default IndexMap getMask() {
		return null;
	}

	default GeoPoint getPoint(int index) {
		return getGeoDatum().createXYZ(getX(index), getY(index), getZ(index));
	}

	default double getBottomZ(int index) {
		return getZ(index);
	}

	default double getTopZ(int index) {
		return getZ(index);
	}

	/** The outline of the element, or null when it has none. Filled into the preferred buffer when one is given. */
	default GeoMultiPoint getPolygon(int index, EditableGeoMultiPoint preferredGeoMultiPoint) {
		return null;
	}

	/** Hands each element that has an outline to the consumer, one element per call. */
	default void forEachPolygon(BiConsumer<int[], GeoMultiPoint[], Error> consumer) {
		for (int i = 0, n = size(); i < n; i++) {
			GeoMultiPoint polygon = getPolygon(i, null);
			if (polygon != null) consumer.accept(new int[] {i}, new GeoMultiPoint[] {polygon});
		}
	}

	default GeoMultiPoint getRowSeparator(int index, EditableGeoMultiPoint preferredGeoMultiPoint) {
		return null;
	}

	default GeoMultiPoint getColumnSeparator(int index, EditableGeoMultiPoint preferredGeoMultiPoint) {
		return null;
	}

	default GeoMultiPoint getLine(int index) {
		return null;
	}

	/** Area of the element's outline in squared datum units (shoelace formula), 0 without outline. */
	default double getArea(int index) {
		GeoMultiPoint p = getPolygon(index, null);
		double sum = 0;
		for (int i = 0, n = p == null ? 0 : p.size(); i < n; i++) {
			int j = (i + 1) % n;
			sum += p.getX(i) * p.getY(j) - p.getX(j) * p.getY(i);
		}
		return Math.abs(sum) / 2;
	}

	default double getChainage(int index) {
		return Double.NaN;
	}

	default String getLabel(int index) {
		return null;
	}

	default int indexOfLabel(String label) {
		for (int i = 0, n = size(); i < n; i++) {
			if (label.equals(getLabel(i))) return i;
		}
		return -1;
	}

	/** Index of the element whose x/y lie nearest to the point, converted to this datum; -1 if none has coordinates. */
	default int indexOfClosestPoint(GeoPoint point) {
		GeoDatum datum = getGeoDatum();
		if (point.getGeoDatum() != datum) {
			EditableGeoPoint converted = datum.createEditablePoint();
			converted.setLatLongZ(point.getLatitude(), point.getLongitude(), point.getZ());
			point = converted;
		}
		int res = -1;
		double best = Double.POSITIVE_INFINITY;
		for (int i = 0, n = size(); i < n; i++) {
			double dx = getX(i) - point.getX();
			double dy = getY(i) - point.getY();
			double d = dx * dx + dy * dy;
			if (d < best) {
				best = d;
				res = i;
			}
		}
		return res;
	}

	default GeoPoint getNorthWest() {
		return getCorner(true);
	}

	default GeoPoint getSouthEast() {
		return getCorner(false);
	}

	private GeoPoint getCorner(boolean northWest) {
		double x = Double.NaN;
		double y = Double.NaN;
		for (int i = 0, n = size(); i < n; i++) {
			double xi = getX(i);
			double yi = getY(i);
			if (Double.isNaN(xi) || Double.isNaN(yi)) continue;
			if (Double.isNaN(x) || (northWest ? xi < x : xi > x)) x = xi;
			if (Double.isNaN(y) || (northWest ? yi > y : yi < y)) y = yi;
		}
		return getGeoDatum().createXYZ(x, y, 0);
	}

	default double getCellWidth() {
		return Double.NaN;
	}

	default double getCellHeight() {
		return Double.NaN;
	}

	default double getColumnWidth(int col) {
		return getCellWidth();
	}

	default double getRowHeight(int row) {
		return getCellHeight();
	}

	default int getRows() {
		return 1;
	}

	default int getCols() {
		return size() / getRows();
	}

	/** -1 when the column or row is outside the geometry. */
	default int indexOfColRow(int col, int row) {
		int cols = getCols();
		if (col < 0 || col >= cols || row < 0 || row >= getRows()) return -1;
		return row * cols + col;
	}

	/** Fractional row of a y coordinate, NaN for geometries without rows. */
	default double getRow(double y) {
		return Double.NaN;
	}

	/** Fractional column of an x coordinate, NaN for geometries without columns. */
	default double getCol(double x) {
		return Double.NaN;
	}

	/** Writes type, datum name, size and the x, y, z of every element. */
	default void marshal(FastBufferedOutputStream stream) throws IOException {
		stream.writeUTF(getType().name());
		stream.writeUTF(getGeoDatum().getName());
		int size = size();
		stream.writeInt(size);
		for (int i = 0; i < size; i++) {
			for (double v : new double[] {getX(i), getY(i), getZ(i)}) {
				long bits = Double.doubleToLongBits(v);
				stream.writeInt((int) (bits >>> 32));
				stream.writeInt((int) bits);
			}
		}
	}

	/** Neighbour matrices are built by the larger program's mesh code only; no geometry here provides one. */
	default short[] createNeighbourMatrix(Output<int[][]> offsets) {
		throw new UnsupportedOperationException("No neighbour matrix for a " + getType() + " geometry");
	}
}
