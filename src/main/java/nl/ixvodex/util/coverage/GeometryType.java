package nl.ixvodex.util.coverage;

public enum GeometryType {
	POINT, POINTS, POLYGONS, PROFILE,
	/** Equidistant rows and columns along the datum's axes. */
	REGULAR_GRID,
	/** Rows and columns of four-cornered cells of any shape (curvilinear grid). */
	QUADRILATERAL_GRID;
}
