/*
 * Builds one TransverseMercator from the origin's latitude, longitude and scale when constructed.
 * Each get returns a new TransverseMercatorPoint bound to that shared projection and to the datum,
 * and the getters return the construction parameters.
 */
package nl.ixvodex.netcdf.geodatum;

import nl.ixvodex.util.function.Supplier;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.Wgs1984Point;

import ucar.unidata.geoloc.projection.TransverseMercator;

public final class TransverseMercatorPointFactory implements Supplier<EditableGeoPoint, Error> {

    private final GeoDatum geoDatum;

    private final TransverseMercator transverseMercator;

    private final Wgs1984Point origin;

    private final double scale;

    public TransverseMercatorPointFactory(final GeoDatum geoDatum, final Wgs1984Point origin, final double scale) {
        this.origin = origin;
        this.scale = scale;
        transverseMercator = new TransverseMercator(origin.getLatitude(), origin.getLongitude(), scale);

        this.geoDatum = geoDatum;
    }

    @Override
    public EditableGeoPoint get() {
        // A new point per call; the projection instance is shared by all points from this factory.
        return new TransverseMercatorPoint(geoDatum, transverseMercator);
    }

    public GeoPoint getOrigin() {
        return origin;
    }

    public double getScale() {
        return scale;
    }

    public GeoDatum getGeoDatum() {
        return geoDatum;
    }
}
