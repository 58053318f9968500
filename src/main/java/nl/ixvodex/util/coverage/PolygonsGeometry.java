package nl.ixvodex.util.coverage;

import java.util.Arrays;

import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;

/**
 * Polygons (e.g. the faces of an unstructured mesh), each with a centre x, y, z and optionally a bottom and top z.
 */
public final class PolygonsGeometry extends PointsGeometry {
	private final GeoMultiPoint[] polygons;
	private final double[] bottomZs;
	private final double[] topZs;

	/**
	 * @param zs       z per polygon, or null to give all polygons z
	 * @param bottomZs bottom z per polygon, or null when it equals z
	 * @param topZs    top z per polygon, or null when it equals z
	 */
	public PolygonsGeometry(GeoMultiPoint[] polygons, GeoDatum geoDatum, double[] xs, double[] ys, double[] zs, double z, double[] bottomZs, double[] topZs) {
		super(geoDatum, xs, ys, zs, z);
		if (polygons.length != xs.length) throw new IllegalArgumentException("polygons.length != xs.length");
		this.polygons = polygons;
		this.bottomZs = bottomZs;
		this.topZs = topZs;
	}

	/** The same polygons without a z array when all z values are equal. */
	public Geometry tryConvertToSmallPolygonsGeometry() {
		return isConstant(zs) ? new PolygonsGeometry(polygons, geoDatum, xs, ys, null, zs.length == 0 ? z : zs[0], bottomZs, topZs) : this;
	}

	@Override
	public GeometryType getType() {
		return GeometryType.POLYGONS;
	}

	@Override
	public GeoMultiPoint getPolygon(int index, EditableGeoMultiPoint preferredGeoMultiPoint) {
		return polygons[index];
	}

	@Override
	public double getBottomZ(int index) {
		return bottomZs == null ? getZ(index) : bottomZs[index];
	}

	@Override
	public double getTopZ(int index) {
		return topZs == null ? getZ(index) : topZs[index];
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && Arrays.equals(polygons, ((PolygonsGeometry) o).polygons);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
