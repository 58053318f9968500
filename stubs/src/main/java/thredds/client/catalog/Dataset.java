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

	public Dataset(String name, Catalog parentCatalog, String catalogRefHref) {
		this.name = name;
		this.parentCatalog = parentCatalog;
		this.catalogRefHref = catalogRefHref;
	}

	public String getName() {
		return name;
	}

	public Catalog getParentCatalog() {
		return parentCatalog;
	}

	public List<Dataset> getDatasets() {
		return datasets;
	}

	public List<Access> getAccess() {
		return accesses;
	}

	public boolean hasNestedDatasets() {
		return catalogRefHref != null || !datasets.isEmpty();
	}

	/** The nested datasets, for a catalogRef those of the referenced catalog. */
	public List<Dataset> getDatasetsLogical() {
		if (catalogRefHref == null) return datasets;
		String location = parentCatalog.getBaseURI() == null ? catalogRefHref : parentCatalog.getBaseURI().resolve(catalogRefHref).toString();
		try {
			return new CatalogBuilder().buildFromLocation(location, null).getDatasets();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** @return the first access through a service of the given type, null when there is none */
	public Access getAccess(ServiceType type) {
		for (Access access : accesses) {
			if (access.getService() == type) return access;
		}
		return null;
	}
}
