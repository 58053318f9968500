package nl.ixvodex.util.coverage;

import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;

public final class GeometryUtils {
	private GeometryUtils() {
	}

	/** The element's centre as a point in the geometry's datum, so its latitude/longitude are at hand too. */
	public static GeoPoint getPoint(Geometry geometry, int index) {
		return geometry.getPoint(index);
	}

	/**
	 * Regular grid of rows x cols cells of cellWidth x cellHeight (positive, datum units); cells are numbered row by row
	 * from the north-west one, whose centre is (firstCellCenterX, firstCellCenterY).
	 */
	public static Geometry createRegularGrid(GeoDatum geoDatum, int rows, int cols, double firstCellCenterX, double firstCellCenterY, double cellWidth, double cellHeight) {
		return new RegularGridGeometry(geoDatum, rows, cols, firstCellCenterX, firstCellCenterY, cellWidth, cellHeight);
	}

	/**
	 * Quadrilateral (curvilinear) grid of rows x cols cells numbered row by row (index row * cols + col).
	 * xs/ys hold the cell centres (NaN: invalid cell), cornerXs/cornerYs 4 corners per cell in ring order (index * 4 + k);
	 * when they are null the corners are put halfway between neighbouring centres.
	 */
	public static Geometry createQuadrilateralGrid(GeoDatum geoDatum, int rows, int cols, double[] xs, double[] ys, double[] cornerXs, double[] cornerYs) {
		return new QuadrilateralGridGeometry(geoDatum, rows, cols, xs, ys, cornerXs, cornerYs);
	}
}
