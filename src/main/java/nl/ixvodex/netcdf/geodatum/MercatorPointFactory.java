/*
 * Creates Mercator points for one datum. The projection is built once from the origin longitude
 * and the standard parallel, with zero false easting and northing, and get hands that instance to
 * every point it returns.
 */
package nl.ixvodex.netcdf.geodatum;

import nl.ixvodex.util.function.Supplier;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;

import ucar.unidata.geoloc.projection.Mercator;

public final class MercatorPointFactory implements Supplier<EditableGeoPoint, Error> {

   private final GeoDatum geoDatum;
   private final double originLongitude;
   private final double standardParallelLatitude;
   private final Mercator mercator;

   public MercatorPointFactory(GeoDatum geoDatum, double originLongitude, double standardParallelLatitude) {
      this.originLongitude = originLongitude;
      this.standardParallelLatitude = standardParallelLatitude;
      this.mercator = new Mercator(originLongitude, standardParallelLatitude, 0.0, 0.0);
      this.geoDatum = geoDatum;
   }

   /**
    * Returns a new point on each call; the datum and the projection are shared.
    */
   public EditableGeoPoint get() {
      return new MercatorPoint(geoDatum, mercator);
   }

   public double getOriginLongitude() {
      return originLongitude;
   }

   public double getStandardParallelLatitude() {
      return standardParallelLatitude;
   }

   public GeoDatum getGeoDatum() {
      return geoDatum;
   }
}
