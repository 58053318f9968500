package nl.ixvodex.util.coverage;

import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;

public final class GeometryUtils {

	/** The element's centre as a point in the geometry's datum, so its latitude/longitude are at hand too. */
	public static GeoPoint getPoint(Geometry geometry, int index) {
		return geometry.getPoint(index);
	}
}
