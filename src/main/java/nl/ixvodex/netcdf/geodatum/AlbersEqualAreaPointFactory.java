/*
 * Creates Albers equal-area points for one datum. The constructor chooses a spherical or an
 * ellipsoidal projection from the two radii, once. Each call to get returns a new point that holds
 * the datum and this factory's single projection instance, so all points of the datum share it.
 * The getters return the construction parameters unchanged.
 */
package nl.ixvodex.netcdf.geodatum;

import nl.ixvodex.util.function.Supplier;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.Wgs1984Point;

import ucar.unidata.geoloc.Earth;
import ucar.unidata.geoloc.Projection;
import ucar.unidata.geoloc.projection.AlbersEqualArea;
import ucar.unidata.geoloc.projection.proj4.AlbersEqualAreaEllipse;

public final class AlbersEqualAreaPointFactory implements Supplier<EditableGeoPoint, Error> {
   private final GeoDatum geoDatum;
   private final Wgs1984Point origin;
   private final double standardParallel1;
   private final double standardParallel2;
   private final double equatorRadius;
   private final double poleRadius;
   /**
    * Built once in the constructor and never replaced, so every point from this factory converts
    * the same way.
    */
   private final Projection projection;

   public AlbersEqualAreaPointFactory(GeoDatum geoDatum, Wgs1984Point origin, double standardParallel1, double standardParallel2, double equatorRadius, double poleRadius) {
      this.geoDatum = geoDatum;
      this.origin = origin;
      this.standardParallel1 = standardParallel1;
      this.standardParallel2 = standardParallel2;
      this.equatorRadius = equatorRadius;
      this.poleRadius = poleRadius;
      // Exact equality selects the sphere. Radii 6371000 and 6371000 give an AlbersEqualArea with
      // an earth radius of 6371000 / 1000 = 6371. Radii 6378137 and 6356752.3 fall through to the
      // ellipsoid branch.
      if (equatorRadius == poleRadius){
         this.projection = new AlbersEqualArea(origin.getLatitude(), origin.getLongitude(), standardParallel1, standardParallel2, 0.0, 0.0, equatorRadius /1000.0);
      } else {
         // The ellipsoid branch passes both radii to Earth without dividing by 1000. Both branches
         // use a false easting and a false northing of 0.0.
         final Earth earth = new Earth(equatorRadius, poleRadius, 0.0);
         this.projection = new AlbersEqualAreaEllipse(origin.getLatitude(), origin.getLongitude(), standardParallel1, standardParallel2, 0.0, 0.0, earth);
      }
   }

   public EditableGeoPoint get() {
      return new AlbersEqualAreaPoint(geoDatum, projection);
   }

   public GeoPoint getOrigin() {
      return origin;
   }

   public double getStandardParallel1() {
      return standardParallel1;
   }

   public double getStandardParallel2() {
      return standardParallel2;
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
