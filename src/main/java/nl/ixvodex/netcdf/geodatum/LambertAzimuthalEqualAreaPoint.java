/*
 * Converts a point's stored x/y to latitude/longitude and back through a Lambert azimuthal
 * equal-area projection. It falls back to NaN when the projection throws anything other than
 * ThreadDeath or Interruption. getGeoDatum keeps one datum for each origin and earth radius. It
 * registers a LambertAzimuthalEqualAreaPointFactory, whose get gives every point that datum and
 * one shared projection instance.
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
import ucar.unidata.geoloc.projection.LambertAzimuthalEqualArea;

/**
 * A point in a Lambert azimuthal equal-area projection. x and y are 1000 times the projection's
 * units.
 */
public final class LambertAzimuthalEqualAreaPoint extends EditableGeoPoint {
   private final GeoDatum geoDatum;
   private final LambertAzimuthalEqualArea lambertAzimuthalEqualArea;

   /**
    * Keyed by the caller's GeoPoint paired with the radius, so whether a lookup hits depends on
    * how GeoPoint and CompoundKey define equality. Access is guarded by synchronizing on the map
    * itself.
    */
   private static final Map<CompoundKey<GeoPoint, Double>, GeoDatum> GEO_DATUMS = new HashMap<CompoundKey<GeoPoint, Double>, GeoDatum>();

   public LambertAzimuthalEqualAreaPoint(GeoDatum geoDatum, LambertAzimuthalEqualArea lambertAzimuthalEqualArea) {
      this.geoDatum = geoDatum;
      this.lambertAzimuthalEqualArea = lambertAzimuthalEqualArea;
   }

   protected void calculateLatLong() {
      // Dividing by 1000 undoes the scale: a stored x of -40000 reaches the projection as -40.
      ProjectionPoint projectionPoint = ProjectionPoint.create(x / 1000., y / 1000.);
      try {
         LatLonPoint latLonPoint = lambertAzimuthalEqualArea.projToLatLon(projectionPoint);
         this.latitude = latLonPoint.getLatitude();
         this.longitude = latLonPoint.getLongitude();
      } catch(ThreadDeath td){
         // Rethrown before the general catch, so these are never hidden behind NaN results.
         throw td;
      } catch (Interruption it) {
         throw it;
      } catch (Throwable t) {
         this.latitude = Double.NaN;
         this.longitude = Double.NaN;
      }
   }

   protected void calculateXY() {
      LatLonPoint latLonPoint = LatLonPoint.create(latitude, longitude);
      try {
         ProjectionPoint projectionPoint = lambertAzimuthalEqualArea.latLonToProj(latLonPoint);
         // Both coordinates are scaled together, so a projection result of (12.5, 7) is stored as
         // (12500, 7000).
         this.x = projectionPoint.getX() * 1000.;
         this.y = projectionPoint.getY() * 1000.;
      } catch(ThreadDeath td){
         throw td;
      } catch (Interruption it) {
         throw it;
      } catch(Throwable t){
         // A failure sets both x and y to NaN.
         this.x = Double.NaN;
         this.y = Double.NaN;
      }
   }

   public GeoDatum getGeoDatum() {
      return geoDatum;
   }

   @SuppressWarnings("FloatingPointEquality")
   public static GeoDatum getGeoDatum(GeoPoint geoPoint, double equatorRadius) {
      // A Wgs1984Point copy of the origin's latitude and longitude goes to the factory, while the
      // key keeps the caller's GeoPoint.
      final Wgs1984Point originPoint = new Wgs1984Point(geoPoint.getLatitude(), geoPoint.getLongitude());
      final CompoundKey<GeoPoint, Double> key = new CompoundKey<GeoPoint, Double>(geoPoint, equatorRadius);
      synchronized (GEO_DATUMS) {
         GeoDatum geoDatum = GEO_DATUMS.get(key);
         if (geoDatum != null) return geoDatum;
         // The datum name is built from the key's string form.
         geoDatum = GeoDatum.registerMetricGeoDatum(null, "LambertAzimuthalEqualArea " + key, true, null, null, Integer.MIN_VALUE);
         GeoDatum.registerFactory(geoDatum, new LambertAzimuthalEqualAreaPointFactory(geoDatum, originPoint, equatorRadius) );
         GEO_DATUMS.put(key, geoDatum);
         return geoDatum;
      }
   }
}
