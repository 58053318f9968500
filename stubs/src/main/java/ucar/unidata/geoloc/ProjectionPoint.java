// Stand-in for netCDF-Java 5's ucar.unidata.geoloc.ProjectionPoint: own code written from how this module calls it.
package ucar.unidata.geoloc;

/**
 * A point in projection coordinates (kilometres in the netCDF projections).
 */
public interface ProjectionPoint {
	double getX();

	double getY();

	static ProjectionPoint create(double x, double y) {
		return new ProjectionPoint() {
			@Override public double getX() {
				return x;
			}

			@Override public double getY() {
				return y;
			}

			@Override public String toString() {
				return "x=" + x + " y=" + y;
			}
		};
	}
}
