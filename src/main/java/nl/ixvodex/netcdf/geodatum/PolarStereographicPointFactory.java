/*
 * Supplies new PolarStereographicPoint instances for one datum. All of them share a single
 * projection that the constructor builds from the origin, true scaling latitude, scale at origin
 * and earth radii. The getters return the parameters as given, including any NaN values.
 */
package nl.ixvodex.netcdf.geodatum;

import nl.ixvodex.util.function.Supplier;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;

import ucar.unidata.geoloc.Earth;
import ucar.unidata.geoloc.Projection;
import ucar.unidata.geoloc.projection.Stereographic;
import ucar.unidata.geoloc.projection.proj4.StereographicAzimuthalProjection;

public final class PolarStereographicPointFactory implements Supplier<EditableGeoPoint, Error> {

    private final GeoDatum geoDatum;

    private final GeoPoint origin;

    private final double trueScalingLat;

    private final double scaleAtOrigin;

    private final double equatorRadius;

    private final double poleRadius;

    private final Projection stereographic;

    public PolarStereographicPointFactory(final GeoDatum geoDatum,
                                          final GeoPoint origin,
                                          final double trueScalingLat,
                                          final double scaleAtOrigin,
                                          final double equatorRadius,
                                          final double poleRadius) {
        this.geoDatum = geoDatum;

        this.origin = origin;

        this.trueScalingLat = trueScalingLat;
        this.scaleAtOrigin = scaleAtOrigin;
        this.equatorRadius = equatorRadius;
        this.poleRadius = poleRadius;

        // The ellipsoidal projection with a true scaling latitude is used only when both radii are
        // given. If either radius is NaN, the spherical Stereographic is built from origin and
        // scale; without a scale, the scale follows from the true scaling latitude.
        if (!Double.isNaN(equatorRadius) && !Double.isNaN(poleRadius)) {
            final Earth earth = new Earth(equatorRadius, poleRadius, 0);
            // False easting and northing are both 0, so the origin projects to 0,0 and point x and
            // y are offsets from it.
            stereographic = new StereographicAzimuthalProjection(origin.getLatitude(),
                    origin.getLongitude(), scaleAtOrigin, trueScalingLat, 0, 0, earth);
        } else {
            stereographic = new Stereographic(origin.getLatitude(), origin.getLongitude(),
                    Double.isNaN(scaleAtOrigin) ? (1 + Math.sin(Math.toRadians(Math.abs(trueScalingLat)))) / 2 : scaleAtOrigin);
        }
    }

    @Override
    public EditableGeoPoint get() {
        // Each call returns a fresh editable point, but all points share this factory's projection
        // and datum.
        return new PolarStereographicPoint(geoDatum, stereographic);
    }

    public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    public GeoPoint getOrigin() {
        return origin;
    }

    public double getTrueScalingLat() {
        return trueScalingLat;
    }

    public double getScaleAtOrigin() {
        return scaleAtOrigin;
    }

    public double getEquatorRadius() {
        return equatorRadius;
    }

    public double getPoleRadius() {
        return poleRadius;
    }
}
