/*
 * Creates azimuthal equidistant points for one datum. The constructor builds a single ellipsoidal
 * projection, and get hands that same instance to every point it returns. The getters return the
 * construction values unchanged.
 */
package nl.ixvodex.netcdf.geodatum;

import nl.ixvodex.util.function.Supplier;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.Wgs1984Point;

import ucar.unidata.geoloc.Earth;
import ucar.unidata.geoloc.Projection;
import ucar.unidata.geoloc.projection.proj4.EquidistantAzimuthalProjection;

public final class AzimuthalEquidistantPointFactory implements Supplier<EditableGeoPoint, Error> {

   private final GeoDatum geoDatum;
   private final Wgs1984Point origin;
   private final double equatorRadius;
   private final double poleRadius;

   /**
    * Always ellipsoidal: the radii go into an Earth even when they are equal. The false easting
    * and false northing are 0.0.
    */
   private final Projection projection;


   public AzimuthalEquidistantPointFactory(GeoDatum geoDatum, Wgs1984Point origin, double equatorRadius, double poleRadius) {
      this.geoDatum = geoDatum;
      this.origin = origin;
      this.equatorRadius = equatorRadius;
      this.poleRadius = poleRadius;
      this.projection = new EquidistantAzimuthalProjection(origin.getLatitude(), origin.getLongitude(), 0.0, 0.0,  new Earth(equatorRadius, poleRadius, 0.0));
   }


   /**
    * Each call returns a fresh point; only the datum and the projection are shared.
    */
   public EditableGeoPoint get() {
      return new AzimuthalEquidistantPoint(geoDatum, projection);
   }

   public GeoPoint getOrigin() {
      return origin;
   }

   public double getEquatorRadius() {
      return equatorRadius;
   }

   public double getPoleRadius() {
      return poleRadius;
   }

   public GeoDatum getGeoDatum() {
      return geoDatum;
   }


}
