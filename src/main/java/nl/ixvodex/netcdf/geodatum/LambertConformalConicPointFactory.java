/*
 * Creates Lambert conformal conic points for one datum. The projection is built once from the
 * origin and the two standard parallels, and every point get returns shares it. The getters return
 * the construction values.
 */
package nl.ixvodex.netcdf.geodatum;

import nl.ixvodex.util.function.Supplier;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.Wgs1984Point;

import ucar.unidata.geoloc.projection.LambertConformal;

public final class LambertConformalConicPointFactory implements Supplier<EditableGeoPoint, Error> {

   private final GeoDatum geoDatum;
   private final Wgs1984Point origin;
   private final double firstStandardParallelLatitude;
   private final double secondStandardParallelLatitude;
   /**
    * Held for the factory's lifetime and passed by reference to each point.
    */
   private final LambertConformal lambertConformal;

   public LambertConformalConicPointFactory(GeoDatum geoDatum, Wgs1984Point origin, double firstStandardParallelLatitude, double secondStandardParallelLatitude) {
      this.origin = origin;
      this.firstStandardParallelLatitude = firstStandardParallelLatitude;
      this.secondStandardParallelLatitude = secondStandardParallelLatitude;
      // No earth radius or false offsets are passed, so only the origin and the two parallels set
      // this projection apart from another factory's.
      this.lambertConformal = new LambertConformal(origin.getLatitude(), origin.getLongitude(), firstStandardParallelLatitude, secondStandardParallelLatitude);
      this.geoDatum = geoDatum;

   }

   /**
    * Each call creates a fresh point that shares the datum and this projection.
    */
   public EditableGeoPoint get() {
      return new LambertConformalConicPoint(geoDatum, lambertConformal);
   }

   public GeoPoint getOrigin() {
      return origin;
   }

   public double getFirstStandardParallelLatitude() {
      return firstStandardParallelLatitude;
   }

   public double getSecondStandardParallelLatitude() {
      return secondStandardParallelLatitude;
   }

   public GeoDatum getGeoDatum() {
      return geoDatum;
   }
}
