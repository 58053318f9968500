/*
 * Holds a point in a transverse Mercator projection whose x and y are metres, and converts them to
 * and from latitude and longitude through a Unidata TransverseMercator that works in kilometres.
 * Thread death and Interruption propagate, while any other failure sets the result to NaN. The
 * static getGeoDatum registers one metric GeoDatum per origin and scale. It attaches a
 * TransverseMercatorPointFactory to that datum and caches it under a lock on the cache map.
 */
package nl.ixvodex.netcdf.geodatum;

import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.CompoundKey;
import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.Wgs1984Point;

import ucar.unidata.geoloc.LatLonPoint;
import ucar.unidata.geoloc.ProjectionPoint;
import ucar.unidata.geoloc.projection.TransverseMercator;

public final class TransverseMercatorPoint extends EditableGeoPoint {

    /**
     * Cache from origin point and scale to the registered datum; guarded by synchronizing on the
     * map.
     */
    private static final Map<CompoundKey<GeoPoint, Double>, GeoDatum> GEO_DATUMS = new HashMap<>();

    private final GeoDatum geoDatum;

    private final TransverseMercator transverseMercator;

    public TransverseMercatorPoint(final GeoDatum geoDatum, final TransverseMercator transverseMercator) {
        this.geoDatum = geoDatum;

        this.transverseMercator = transverseMercator;
    }

    protected void calculateLatLong() {
        // Metres are divided down to the projection's kilometres, e.g. x = 1500 becomes 1.5.
        final ProjectionPoint projPoint = ProjectionPoint.create(x / 1000, y / 1000);

        try {
            final LatLonPoint latLon = transverseMercator.projToLatLon(projPoint);
            super.latitude = latLon.getLatitude();
            super.longitude = latLon.getLongitude();
        } catch (final ThreadDeath | Interruption t) {
            // Cancellation is rethrown; every other failure leaves latitude and longitude as NaN.
            throw t;
        } catch (final Throwable t) {
            super.latitude = Double.NaN;
            super.longitude = Double.NaN;
        }
    }

    protected void calculateXY() {
        final LatLonPoint latLon = LatLonPoint.create(latitude, longitude);

        try {
            final ProjectionPoint projPoint = transverseMercator.latLonToProj(latLon);
            // Projection kilometres become metres again, e.g. 1.5 becomes 1500.
            super.x = projPoint.getX() * 1000.;
            super.y = projPoint.getY() * 1000.;
        } catch (final ThreadDeath | Interruption t) {
            throw t;
        } catch (final Throwable t) {
            super.x = Double.NaN;
            super.y = Double.NaN;
        }
    }

    public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    public static GeoDatum getGeoDatum(final GeoPoint point, final double scale) {
        // The factory gets a WGS 1984 copy of the origin coordinates, while the cache key keeps
        // the point as passed.
        final Wgs1984Point origin = new Wgs1984Point(point.getLatitude(), point.getLongitude());

        final CompoundKey<GeoPoint, Double> key = new CompoundKey<GeoPoint, Double>(point, scale);
        synchronized (GEO_DATUMS) {
            GeoDatum datum = GEO_DATUMS.get(key);
            if (datum == null) {
                // Datum, factory and cache entry are created together inside the lock, so an equal
                // key never registers a second datum.
                datum = GeoDatum.registerMetricGeoDatum(null, "TransverseMercator " + key, true, null, null, Integer.MIN_VALUE);

                GeoDatum.registerFactory(datum, new TransverseMercatorPointFactory(datum, origin, scale));

                GEO_DATUMS.put(key, datum);
            }

            return datum;
        }
    }
}
