package nl.ixvodex.util.coverage;

public enum GeometryType {
	POINT, POINTS, POLYGONS, PROFILE,
	/** Equidistant rows and columns along the datum's axes. */
	REGULAR_GRID,
	/** Rows and columns of four-cornered cells of any shape (curvilinear grid). */
	QUADRILATERAL_GRID;

	public boolean isGrid() {
		return this == REGULAR_GRID || this == QUADRILATERAL_GRID;
	}

	public boolean isRectangularGrid() {
		return this == REGULAR_GRID;
	}

	public boolean isQuadrilateral() {
		return this == QUADRILATERAL_GRID;
	}
}
