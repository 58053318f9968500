/*
 * Creates Lambert azimuthal equal-area points for one datum. The constructor builds the spherical
 * projection once, and get gives that same instance to every point it returns.
 */
package nl.ixvodex.netcdf.geodatum;

import nl.ixvodex.util.function.Supplier;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.Wgs1984Point;

import ucar.unidata.geoloc.projection.LambertAzimuthalEqualArea;

public final class LambertAzimuthalEqualAreaPointFactory implements Supplier<EditableGeoPoint, Error> {

   private final GeoDatum geoDatum;
   private final Wgs1984Point origin;
   private final double equatorRadius;
   private final LambertAzimuthalEqualArea lambertAzimuthalEqualArea;

   public LambertAzimuthalEqualAreaPointFactory(GeoDatum geoDatum, Wgs1984Point origin, double equatorRadius) {
      this.origin = origin;
      this.equatorRadius = equatorRadius;
      // The earth radius is divided by 1000 to match the point scaling, so 6371000 becomes 6371.
      // The false easting and false northing are 0.0.
      this.lambertAzimuthalEqualArea = new LambertAzimuthalEqualArea(origin.getLatitude(), origin.getLongitude(), 0.0, 0.0, equatorRadius /1000.0);
      this.geoDatum = geoDatum;

   }

   /**
    * Returns a new point on each call; the datum and the projection are shared.
    */
   public EditableGeoPoint get() {
      return new LambertAzimuthalEqualAreaPoint(geoDatum, lambertAzimuthalEqualArea);
   }

   public GeoPoint getOrigin() {
      return origin;
   }

   public double getEquatorRadius() {
      return equatorRadius;
   }

   public GeoDatum getGeoDatum() {
      return geoDatum;
   }
}
