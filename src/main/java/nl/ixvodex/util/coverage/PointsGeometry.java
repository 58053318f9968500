/*
 * Stores unconnected points as parallel x, y and z arrays in one datum, with z either per point or
 * one shared value. The Geometry getters read the arrays directly, and the grid, polygon and
 * profile subclasses reuse the fields. All public constructors end in the package-private one,
 * which checks that the array lengths agree.
 */
package nl.ixvodex.util.coverage;

import java.util.Arrays;

import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;

/**
 * Unconnected points with x, y (in one datum) and z; z either per point or one value for all.
 */
public class PointsGeometry implements Geometry {
	final GeoDatum geoDatum;
	final double[] xs;
	final double[] ys;
	/** Null when every point has the same z. */
	final double[] zs;
	/**
	 * Used for every point only when zs is null; otherwise ignored.
	 */
	final double z;

	public PointsGeometry(GeoDatum geoDatum, double[] xs, double[] ys, double[] zs) {
		this(geoDatum, xs, ys, zs, Double.NaN);
	}

	public PointsGeometry(GeoDatum geoDatum, double[] xs, double[] ys, double z) {
		this(geoDatum, xs, ys, null, z);
	}

	/** The points keep their order; points of another datum than the first are converted to it. */
	public PointsGeometry(GeoPoint[] points) {
		// An empty array falls back to WGS_1984; a z array is allocated so each point keeps its
		// own z.
		this(points.length == 0 ? GeoDatum.WGS_1984 : points[0].getGeoDatum(), new double[points.length], new double[points.length], new double[points.length], Double.NaN);
		// One editable point is reused for each conversion, which is safe because its values are
		// copied out before the next point.
		EditableGeoPoint converted = geoDatum.createEditablePoint();
		for (int i = 0; i < points.length; i++) {
			GeoPoint p = points[i];
			if (p.getGeoDatum() != geoDatum) {
				converted.setLatLongZ(p.getLatitude(), p.getLongitude(), p.getZ());
				p = converted;
			}
			xs[i] = p.getX();
			ys[i] = p.getY();
			zs[i] = p.getZ();
		}
	}

	PointsGeometry(GeoDatum geoDatum, double[] xs, double[] ys, double[] zs, double z) {
		// When zs is null only x and y are compared, so the shared z needs no array.
		if (xs.length != ys.length || zs != null && zs.length != xs.length) throw new IllegalArgumentException("x, y and z counts differ");
		this.geoDatum = geoDatum;
		this.xs = xs;
		this.ys = ys;
		this.zs = zs;
		this.z = z;
	}

	/** The same points without a z array when all z values are equal. */
	public Geometry tryConvertToSmallPointsGeometry() {
		// An empty zs counts as constant and keeps z. Example: zs {2, 2, 2} gives a geometry with
		// no array and z 2. A null zs returns this.
		return isConstant(zs) ? new PointsGeometry(geoDatum, xs, ys, null, zs.length == 0 ? z : zs[0]) : this;
	}

	static boolean isConstant(double[] values) {
		if (values == null) return false;
		for (double v : values) {
			// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, so {NaN,
			// NaN} counts as constant.
			if (Double.compare(v, values[0]) != 0) return false;
		}
		return true;
	}

	@Override
	public GeometryType getType() {
		return GeometryType.POINTS;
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
		return zs == null ? z : zs[index];
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (o == null || o.getClass() != getClass()) return false;
		PointsGeometry g = (PointsGeometry) o;
		// z is compared through getZ, so per-point and shared z storage are equal when the values
		// agree.
		for (int i = 0, n = size(); i < n; i++) {
			if (Double.compare(getZ(i), g.getZ(i)) != 0) return false;
		}
		return geoDatum == g.geoDatum && Arrays.equals(xs, g.xs) && Arrays.equals(ys, g.ys);
	}

	@Override
	public int hashCode() {
		// z and the datum are left out, which stays consistent with equals because equal
		// geometries have equal xs and ys.
		return 31 * Arrays.hashCode(xs) + Arrays.hashCode(ys);
	}

	@Override
	public String toString() {
		return getType() + " " + geoDatum.getName() + " size " + size();
	}
}
