// Stand-in for netCDF-Java 5's thredds.client.catalog.Catalog: own code written from how this module calls it.
package thredds.client.catalog;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * A THREDDS catalog read by {@link thredds.client.catalog.builder.CatalogBuilder}: its location and top datasets.
 */
public class Catalog {
	private final URI uri;
	private final String name;
	private final List<Dataset> datasets = new ArrayList<>();

	public Catalog(URI uri, String name) {
		this.uri = uri;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getUriString() {
		return uri == null ? null : uri.toString();
	}

	public URI getBaseURI() {
		return uri;
	}

	public List<Dataset> getDatasets() {
		return datasets;
	}
}
