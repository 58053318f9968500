package nl.ixvodex.util.coverage;

import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;

/**
 * Equidistant grid along the datum's axes; (x0, y0) is the centre of the north-west cell, cell 0.
 */
record RegularGridGeometry(GeoDatum geoDatum, int rows, int cols, double x0, double y0, double cellWidth, double cellHeight) implements Geometry {

	@Override
	public GeometryType getType() {
		return GeometryType.REGULAR_GRID;
	}

	@Override
	public int size() {
		return rows * cols;
	}

	@Override
	public GeoDatum getGeoDatum() {
		return geoDatum;
	}

	@Override
	public double getX(int index) {
		return x0 + index % cols * cellWidth;
	}

	@Override
	public double getY(int index) {
		return y0 - index / cols * cellHeight;
	}

	@Override
	public double getZ(int index) {
		return 0;
	}

	@Override
	public GeoMultiPoint getPolygon(int index, EditableGeoMultiPoint preferredGeoMultiPoint) {
		EditableGeoMultiPoint res = preferredGeoMultiPoint == null ? new EditableGeoMultiPoint(4) : preferredGeoMultiPoint;
		double x = getX(index);
		double y = getY(index);
		double dx = cellWidth / 2;
		double dy = cellHeight / 2;
		res.clear();
		res.add(x - dx, y + dy);
		res.add(x + dx, y + dy);
		res.add(x + dx, y - dy);
		res.add(x - dx, y - dy);
		return preferredGeoMultiPoint == null ? res.toImmutable() : res;
	}

	@Override
	public GeoPoint getNorthWest() {
		return geoDatum.createXYZ(x0 - cellWidth / 2, y0 + cellHeight / 2, 0);
	}

	@Override
	public GeoPoint getSouthEast() {
		return geoDatum.createXYZ(x0 + (cols - 0.5) * cellWidth, y0 - (rows - 0.5) * cellHeight, 0);
	}

	@Override
	public double getCellWidth() {
		return cellWidth;
	}

	@Override
	public double getCellHeight() {
		return cellHeight;
	}

	@Override
	public int getRows() {
		return rows;
	}

	@Override
	public int getCols() {
		return cols;
	}

	/** 0 at the north edge of row 0, rows at the south edge of the last row. */
	@Override
	public double getRow(double y) {
		return (y0 + cellHeight / 2 - y) / cellHeight;
	}

	/** 0 at the west edge of col 0, cols at the east edge of the last col. */
	@Override
	public double getCol(double x) {
		return (x - x0 + cellWidth / 2) / cellWidth;
	}
}
