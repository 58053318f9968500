// Stand-in for netCDF-Java 5's thredds.client.catalog.ServiceType: own code written from how this module calls it.
package thredds.client.catalog;

/**
 * The THREDDS service types a catalog names (serviceType attribute, compared ignoring case).
 */
public enum ServiceType {
	Compound, OPENDAP, HTTPServer, NetcdfSubset, WCS, WMS;

	/** @return the type named s, or null when s names no type known here */
	public static ServiceType getServiceTypeIgnoreCase(String s) {
		for (ServiceType type : values()) {
			if (type.name().equalsIgnoreCase(s)) return type;
		}
		return null;
	}
}
