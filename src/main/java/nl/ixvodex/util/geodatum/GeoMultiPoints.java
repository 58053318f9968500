package nl.ixvodex.util.geodatum;

/**
 * A series of multi points (e.g. the cell outlines of a grid) of one datum.
 */
public final class GeoMultiPoints {
	private final GeoDatum geoDatum;
	private final GeoMultiPoint[] multiPoints;

	public GeoMultiPoints(GeoDatum geoDatum, GeoMultiPoint[] multiPoints) {
		this.geoDatum = geoDatum;
		this.multiPoints = multiPoints;
	}

	public GeoDatum getGeoDatum() {
		return geoDatum;
	}

	public int size() {
		return multiPoints.length;
	}

	public GeoMultiPoint get(int index) {
		return multiPoints[index];
	}
}
