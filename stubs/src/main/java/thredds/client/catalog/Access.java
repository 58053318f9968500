// Stand-in for netCDF-Java 5's thredds.client.catalog.Access: own code written from how this module calls it.
package thredds.client.catalog;

import java.net.URI;

/**
 * One way to reach a dataset: a service (type and base) plus the dataset's urlPath.
 */
public class Access {
	private final ServiceType serviceType;
	private final String serviceBase;
	private final String urlPath;
	private final URI catalogUri;
}
