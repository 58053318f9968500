// Stand-in for netCDF-Java 5's thredds.client.catalog.ServiceType: own code written from how this module calls it.
package thredds.client.catalog;

/**
 * The THREDDS service types a catalog names (serviceType attribute, compared ignoring case).
 */
public enum ServiceType {
	Compound, OPENDAP, HTTPServer, NetcdfSubset, WCS, WMS;
}
