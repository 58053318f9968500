package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.Clasz;

/**
 * An ordered series of x/y vertices (a polygon ring or a line), in the datum of the geometry it belongs to.
 */
public interface GeoMultiPoint {
	Clasz<GeoMultiPoint> clasz = Clasz.get(GeoMultiPoint.class);

	int size();

	double getX(int index);

	double getY(int index);
}
