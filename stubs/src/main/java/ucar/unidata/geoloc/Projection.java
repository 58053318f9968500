// Stand-in for netCDF-Java 5's ucar.unidata.geoloc.Projection: own code written from how this module calls it.
package ucar.unidata.geoloc;

/**
 * A map projection between latitude/longitude in degrees and x/y in kilometres.
 */
public interface Projection {
	ProjectionPoint latLonToProj(LatLonPoint latLon);

	LatLonPoint projToLatLon(ProjectionPoint point);
}
