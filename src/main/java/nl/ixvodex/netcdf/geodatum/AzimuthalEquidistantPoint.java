/*
 * Converts between stored x/y and latitude/longitude through an azimuthal equidistant projection,
 * with x and y scaled by 1000 against the projection's own coordinates. getGeoDatum creates or
 * reuses one datum for each origin and pair of radii. It registers an
 * AzimuthalEquidistantPointFactory, which gives each new point the datum and a shared projection.
 * Conversion failures become NaN, while ThreadDeath and Interruption are rethrown.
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

public final class AzimuthalEquidistantPoint  extends EditableGeoPoint {
   private final GeoDatum geoDatum;
   private final Projection projection;

   /**
    * Keyed by origin latitude, origin longitude, equator radius and pole radius, held as a list of
    * doubles. It is accessed only under its own lock in getGeoDatum.
    */
   private static final Map<DoubleUnmodifiableList, GeoDatum> GEO_DATUMS = new HashMap<DoubleUnmodifiableList, GeoDatum>();

   public AzimuthalEquidistantPoint(GeoDatum geoDatum, Projection projection) {
      this.geoDatum = geoDatum;
      this.projection = projection;
   }

   protected void calculateLatLong() {
      // x = 1500, y = 0 is handed to the projection as (1.5, 0).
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
         this.latitude = Double.NaN;
         this.longitude = Double.NaN;
      }
   }

   protected void calculateXY() {
      LatLonPoint latLonPoint = LatLonPoint.create(latitude, longitude);
      try {
         ProjectionPoint projectionPoint = projection.latLonToProj(latLonPoint);
         // Scales the projection result up by 1000, the reverse of the division in
         // calculateLatLong.
         this.x = projectionPoint.getX() * 1000.;
         this.y = projectionPoint.getY() * 1000.;
      } catch(ThreadDeath td){
         throw td;
      } catch (Interruption it) {
         throw it;
      } catch(Throwable t){
         // A failure leaves x and y as NaN instead of throwing.
         this.x = Double.NaN;
         this.y = Double.NaN;
      }
   }

   public GeoDatum getGeoDatum() {
      return geoDatum;
   }

   @SuppressWarnings("FloatingPointEquality")
   public static GeoDatum getGeoDatum(GeoPoint geoPoint, double equatorRadius, double poleRadius) {
      final Wgs1984Point originPoint = new Wgs1984Point(geoPoint.getLatitude(), geoPoint.getLongitude());
      // The key is built from the origin's latitude and longitude values, not from the GeoPoint
      // object itself.
      final DoubleUnmodifiableList key = Clasz.doubles.list(geoPoint.getLatitude(), geoPoint.getLongitude(), equatorRadius, poleRadius);
      synchronized (GEO_DATUMS) {
         GeoDatum geoDatum = GEO_DATUMS.get(key);
         if (geoDatum != null) return geoDatum;
         // Unlike the key, the name embeds the GeoPoint's string form together with the two radii.
         geoDatum = GeoDatum.registerMetricGeoDatum(null, String.format("AzimuthalEquidistant %s %s %s", geoPoint, equatorRadius, poleRadius), true, null, null, Integer.MIN_VALUE);
         GeoDatum.registerFactory(geoDatum, new AzimuthalEquidistantPointFactory(geoDatum, originPoint, equatorRadius, poleRadius));
         GEO_DATUMS.put(key, geoDatum);
         return geoDatum;
      }
   }
}
