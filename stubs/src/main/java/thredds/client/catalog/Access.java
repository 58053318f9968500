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

	public Access(ServiceType serviceType, String serviceBase, String urlPath, URI catalogUri) {
		this.serviceType = serviceType;
		this.serviceBase = serviceBase;
		this.urlPath = urlPath;
		this.catalogUri = catalogUri;
	}

	public ServiceType getService() {
		return serviceType;
	}

	/** @return the service base resolved against the catalog location, followed by the urlPath */
	public String getStandardUrlName() {
		if (urlPath == null) return null;
		String base = serviceBase == null ? "" : serviceBase;
		String path = urlPath.startsWith("/") && base.endsWith("/") ? urlPath.substring(1) : urlPath;
		return (catalogUri == null ? base : catalogUri.resolve(base).toString()) + path;
	}
}
