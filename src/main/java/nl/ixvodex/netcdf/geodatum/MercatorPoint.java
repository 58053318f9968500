/*
 * Converts between stored x/y and latitude/longitude through a Mercator projection, with x and y
 * 1000 times the projection's coordinates. getGeoDatum reuses or creates one datum for each origin
 * longitude and standard parallel. It registers a MercatorPointFactory, which gives each new point
 * that datum and a shared Mercator instance. Any conversion failure other than ThreadDeath or
 * Interruption yields NaN.
 */
package nl.ixvodex.netcdf.geodatum;

import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.CompoundKey;
import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;

import ucar.unidata.geoloc.LatLonPoint;
import ucar.unidata.geoloc.ProjectionPoint;
import ucar.unidata.geoloc.projection.Mercator;

public final class MercatorPoint  extends EditableGeoPoint {
   private final GeoDatum geoDatum;
   private final Mercator mercator;

   /**
    * Keyed by the pair of doubles, and read and written only while holding its own lock.
    */
   private static final Map<CompoundKey<Double, Double>, GeoDatum> GEO_DATUMS = new HashMap<CompoundKey<Double, Double>, GeoDatum>();

   public MercatorPoint(GeoDatum geoDatum, Mercator mercator) {
      this.geoDatum = geoDatum;
      this.mercator = mercator;
   }

   protected void calculateLatLong() {
      // x = 100000 reaches the projection as 100.
      ProjectionPoint projectionPoint = ProjectionPoint.create(x / 1000., y / 1000.);
      try {
         LatLonPoint latLonPoint = mercator.projToLatLon(projectionPoint);
         this.latitude = latLonPoint.getLatitude();
         this.longitude = latLonPoint.getLongitude();
      } catch(ThreadDeath td){
         // Rethrown ahead of the general catch, so only ordinary failures become NaN.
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
         ProjectionPoint projectionPoint = mercator.latLonToProj(latLonPoint);
         // Scaled by 1000 back to the stored units.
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
   public static GeoDatum getGeoDatum(double originLongitude, double standardParallelLatitude) {
      // No origin point is needed here, because the key and the factory use only the origin
      // longitude and the parallel.
      final CompoundKey<Double, Double> key = new CompoundKey<Double, Double>(originLongitude, standardParallelLatitude);
      synchronized (GEO_DATUMS) {
         GeoDatum geoDatum = GEO_DATUMS.get(key);
         if (geoDatum != null) return geoDatum;
         geoDatum = GeoDatum.registerMetricGeoDatum(null,  "Mercator " + key, true, null, null, Integer.MIN_VALUE);
         GeoDatum.registerFactory(geoDatum, new MercatorPointFactory(geoDatum, originLongitude, standardParallelLatitude));
         GEO_DATUMS.put(key, geoDatum);
         return geoDatum;
      }
   }
}
