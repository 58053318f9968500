/*
 * Converts a point's stored x/y to latitude/longitude and back through an Albers equal-area
 * projection, and keeps one datum for each parameter set. The static getGeoDatum either finds a
 * cached datum or creates one and registers an AlbersEqualAreaPointFactory for it. That factory
 * gives each new point the datum and the factory's single projection instance. Both calculate
 * methods turn a failed conversion into NaN values, but ThreadDeath and Interruption are rethrown.
 */
package nl.ixvodex.netcdf.geodatum;

import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.DoubleUnmodifiableList;
import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.Wgs1984Point;

import ucar.unidata.geoloc.LatLonPoint;
import ucar.unidata.geoloc.Projection;
import ucar.unidata.geoloc.ProjectionPoint;

/**
 * A point in an Albers equal-area projection. x and y are 1000 times the projection's units; latitude/longitude and x/y are converted through the
 * projection shared by every point of the same datum.
 */
public final class AlbersEqualAreaPoint extends EditableGeoPoint {
   private final GeoDatum geoDatum;
   private final Projection projection;
   /**
    * Maps the six parameters, held as a list of doubles, to the datum created for them. Every read
    * and write happens inside synchronized (GEO_DATUMS) in getGeoDatum, because a HashMap has no
    * locking of its own.
    */
   private static final Map<DoubleUnmodifiableList, GeoDatum> GEO_DATUMS = new HashMap<DoubleUnmodifiableList, GeoDatum>();

   public AlbersEqualAreaPoint(GeoDatum geoDatum, Projection projection) {
      this.geoDatum = geoDatum;
      this.projection = projection;
   }

   protected void calculateLatLong() {
      // Divides the stored values by 1000 before projecting. For example, x = 250000 and y =
      // -125000 become the projection point (250, -125).
      ProjectionPoint projectionPoint = ProjectionPoint.create(x / 1000., y / 1000.);
      try {
         LatLonPoint latLonPoint = projection.projToLatLon(projectionPoint);
         this.latitude = latLonPoint.getLatitude();
         this.longitude = latLonPoint.getLongitude();
      } catch(ThreadDeath td){
         throw td;
      } catch (Interruption it) {
         throw it;
      } catch (Throwable t) {
         // Any other failure from the projection sets both angles to NaN instead of propagating.
         this.latitude = Double.NaN;
         this.longitude = Double.NaN;
      }
   }

   protected void calculateXY() {
      LatLonPoint latLonPoint = LatLonPoint.create(latitude, longitude);
      try {
         ProjectionPoint projectionPoint = projection.latLonToProj(latLonPoint);
         // Multiplies by 1000, the reverse of calculateLatLong. A projection result of (250, -125)
         // is stored as x = 250000, y = -125000.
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
   public static GeoDatum getGeoDatum(GeoPoint geoPoint, double standardParallel1, double standardParallel2, double equatorRadius, double poleRadius) {
      // The origin is copied into a Wgs1984Point from the caller's latitude and longitude. It is
      // built before the lock, and it is only used when a new factory is needed.
      final Wgs1984Point originPoint = new Wgs1984Point(geoPoint.getLatitude(), geoPoint.getLongitude());
      final DoubleUnmodifiableList key = Clasz.doubles.list(geoPoint.getLatitude(), geoPoint.getLongitude(), standardParallel1, standardParallel2, equatorRadius, poleRadius);
      // Lookup, registration and insertion share one lock. Concurrent callers with an equal key
      // therefore get a single datum, and do not each register their own.
      synchronized (GEO_DATUMS) {
         GeoDatum geoDatum = GEO_DATUMS.get(key);
         if (geoDatum != null) return geoDatum;
         // The name is formatted from the two parallels and the two radii, for example
         // "AlbersEqualArea 29.5 45.5 6378137.0 6356752.3".
         geoDatum = GeoDatum.registerMetricGeoDatum(null, String.format("AlbersEqualArea %s %s %s %s", standardParallel1, standardParallel2, equatorRadius, poleRadius), true, null, null, Integer.MIN_VALUE);
         // The factory is registered before the map entry is added, so a datum is cached only once
         // it has a factory.
         GeoDatum.registerFactory(geoDatum, new AlbersEqualAreaPointFactory(geoDatum, originPoint, standardParallel1, standardParallel2, equatorRadius, poleRadius));
         GEO_DATUMS.put(key, geoDatum);
         return geoDatum;
      }
   }
}
