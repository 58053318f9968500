/*
 * Converts between stored x/y and latitude/longitude through a Lambert conformal conic projection,
 * with x and y scaled by 1000 relative to the projection's coordinates. getGeoDatum creates or
 * reuses one datum for each origin and pair of standard parallels. It registers a
 * LambertConformalConicPointFactory, which gives each new point that datum and one shared
 * projection. Failed conversions yield NaN, while ThreadDeath and Interruption propagate.
 */
package nl.ixvodex.netcdf.geodatum;

import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.TripleKey;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.Wgs1984Point;

import ucar.unidata.geoloc.LatLonPoint;
import ucar.unidata.geoloc.ProjectionPoint;
import ucar.unidata.geoloc.projection.LambertConformal;

public final class LambertConformalConicPoint extends EditableGeoPoint {
   private final GeoDatum geoDatum;
   private final LambertConformal lambertConformal;
   /**
    * Keyed by the caller's GeoPoint and both standard parallels, so key equality rests partly on
    * GeoPoint equality. The map is only touched inside synchronized (GEO_DATUMS).
    */
   private static final Map<TripleKey<GeoPoint, Double, Double>, GeoDatum> GEO_DATUMS = new HashMap<TripleKey<GeoPoint, Double, Double>, GeoDatum>();

   public LambertConformalConicPoint(GeoDatum geoDatum, LambertConformal lambertConformal) {
      this.geoDatum = geoDatum;
      this.lambertConformal = lambertConformal;
   }

   protected void calculateLatLong() {
      // A stored x = 300000, y = 450000 is projected back from (300, 450).
      ProjectionPoint projectionPoint = ProjectionPoint.create(x / 1000., y / 1000.);
      try {
         LatLonPoint latLonPoint = lambertConformal.projToLatLon(projectionPoint);
         this.latitude = latLonPoint.getLatitude();
         this.longitude = latLonPoint.getLongitude();
      } catch(ThreadDeath td){
         // Caught ahead of Throwable and rethrown, so only ordinary failures become NaN.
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
         ProjectionPoint projectionPoint = lambertConformal.latLonToProj(latLonPoint);
         // Multiplied by 1000 to return to the stored scale.
         this.x = projectionPoint.getX() * 1000.;
         this.y = projectionPoint.getY() * 1000.;
      } catch(ThreadDeath td){
         throw td;
      } catch (Interruption it) {
         throw it;
      } catch(Throwable t){
         this.x = Double.NaN;
         this.y = Double.NaN;
      }
   }

   public GeoDatum getGeoDatum() {
      return geoDatum;
   }

   @SuppressWarnings("FloatingPointEquality")
   public static GeoDatum getGeoDatum(GeoPoint geoPoint, double firstStandardParallelLatitude, double secondStandardParallelLatitude) {
      final Wgs1984Point originPoint = new Wgs1984Point(geoPoint.getLatitude(), geoPoint.getLongitude());
      final TripleKey<GeoPoint, Double, Double> key = new TripleKey<GeoPoint, Double, Double>(geoPoint, firstStandardParallelLatitude, secondStandardParallelLatitude);
      // The lookup, registration and put all run under one lock. Without it, two threads could
      // each register a datum for the same key.
      synchronized (GEO_DATUMS) {
         GeoDatum geoDatum = GEO_DATUMS.get(key);
         if (geoDatum != null) return geoDatum;
         // The datum name is built from the key's string form.
         geoDatum = GeoDatum.registerMetricGeoDatum(null, "LambertConformalConic " + key, true, null, null, Integer.MIN_VALUE);
         GeoDatum.registerFactory(geoDatum, new LambertConformalConicPointFactory(geoDatum, originPoint, firstStandardParallelLatitude, secondStandardParallelLatitude) );
         GEO_DATUMS.put(key, geoDatum);
         return geoDatum;
      }
   }
}
