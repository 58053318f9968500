/*
 * Holds a point in a polar stereographic projection whose x and y are metres, and converts them to
 * and from latitude and longitude through a Unidata Projection that works in kilometres. Failed
 * conversions leave NaN coordinates, while thread death and Interruption pass through. The static
 * getGeoDatum registers one metric GeoDatum per origin, scaling and radii. It attaches a
 * PolarStereographicPointFactory to that datum and caches it, so later requests with equal
 * parameters reuse the same datum.
 */
package nl.ixvodex.netcdf.geodatum;

import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.QuadKey;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.Wgs1984Point;

import ucar.unidata.geoloc.LatLonPoint;
import ucar.unidata.geoloc.Projection;
import ucar.unidata.geoloc.ProjectionPoint;

public final class PolarStereographicPoint extends EditableGeoPoint {

    /**
     * Cache from origin point, scaling and the two radii to the datum registered for them; every
     * access is synchronized on the map itself.
     */
    private static final Map<QuadKey<GeoPoint, Double, Double, Double>, GeoDatum> GEO_DATUMS = new HashMap<>();

    private final GeoDatum geoDatum;

    private final Projection stereographic;

    public PolarStereographicPoint(final GeoDatum geoDatum, final Projection stereographic) {
        this.geoDatum = geoDatum;

        this.stereographic = stereographic;
    }

    protected void calculateLatLong() {
        // The projection works in kilometres, so metres are scaled down, e.g. x = 250000 becomes
        // 250.
        final ProjectionPoint projPoint = ProjectionPoint.create(x * .001, y * .001);

        try {
            final LatLonPoint latLon = stereographic.projToLatLon(projPoint);
            super.latitude = latLon.getLatitude();
            super.longitude = latLon.getLongitude();
        } catch (final ThreadDeath | Interruption t) {
            throw t;
        } catch (final Throwable t) {
            super.latitude = Double.NaN;
            super.longitude = Double.NaN;
        }
    }

    protected void calculateXY() {
        final LatLonPoint latLon = LatLonPoint.create(latitude, longitude);

        try {
            final ProjectionPoint projPoint = stereographic.latLonToProj(latLon);
            // Kilometres from the projection are turned back into metres, e.g. 250 becomes 250000.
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

    public static GeoDatum getGeoDatum(final GeoPoint point,
                                       final double trueScalingLat,
                                       final double scaleAtOrigin,
                                       final double equatorRadius,
                                       final double poleRadius) {
        // The factory gets a WGS 1984 point with the same latitude and longitude, while the cache
        // key holds the point as passed.
        final Wgs1984Point origin = new Wgs1984Point(point.getLatitude(), point.getLongitude());
        // the cache key uses the scale at origin when given, otherwise the true scaling latitude
        final double scaling;
        if (Double.isNaN(scaleAtOrigin))
            scaling = trueScalingLat;
        else
            scaling = scaleAtOrigin;

        final QuadKey<GeoPoint, Double, Double, Double> key = new QuadKey<GeoPoint, Double, Double, Double>(point,
                scaling, equatorRadius, poleRadius);
        synchronized (GEO_DATUMS) {
            GeoDatum datum = GEO_DATUMS.get(key);
            if (datum == null) {
                // Registration of the datum, its factory and the cache entry all happen under the
                // lock, so concurrent callers with an equal key get the same datum and register it
                // once.
                datum = GeoDatum.registerMetricGeoDatum(null, "Polar stereographic " + key, true, null, null, Integer.MIN_VALUE);

                GeoDatum.registerFactory(datum,
                        new PolarStereographicPointFactory(datum, origin, trueScalingLat, scaleAtOrigin, equatorRadius, poleRadius));

                GEO_DATUMS.put(key, datum);
            }

            return datum;
        }
    }
}
