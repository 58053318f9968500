// Stand-in for netCDF-Java 5's thredds.client.catalog.Dataset: own code written from how this module calls it.
package thredds.client.catalog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import thredds.client.catalog.builder.CatalogBuilder;

/**
 * A dataset of a catalog: a leaf with its accesses, a collection of nested datasets, or a catalogRef whose
 * datasets are read from the referenced catalog when asked for.
 */
public class Dataset {
	private final String name;
	private final Catalog parentCatalog;
	private final String catalogRefHref;
	private final List<Dataset> datasets = new ArrayList<>();
	private final List<Access> accesses = new ArrayList<>();

	public String getName() {
		return name;
	}

	public List<Dataset> getDatasets() {
		return datasets;
	}

	public List<Access> getAccess() {
		return accesses;
	}

	/** @return the first access through a service of the given type, null when there is none */
	public Access getAccess(ServiceType type) {
		for (Access access : accesses) {
			if (access.getService() == type) return access;
		}
		return null;
	}
}
