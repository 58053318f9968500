// Stand-in for netCDF-Java 5's thredds.client.catalog.builder.CatalogBuilder: own code written from how this module calls it.
// Reads THREDDS InvCatalog 1.0 XML fetched over HTTP (or from a file): services (nested in Compound services) with
// their base, datasets with urlPath, serviceName (attribute, element or inherited metadata), access elements, nested
// datasets and catalogRefs.
package thredds.client.catalog.builder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import thredds.client.catalog.Access;
import thredds.client.catalog.Catalog;
import thredds.client.catalog.Dataset;
import thredds.client.catalog.ServiceType;
import ucar.httpservices.HTTPSession;

public class CatalogBuilder {
	/** service name -> the services it stands for (a Compound service gives all its nested ones) */
	private final Map<String, List<String[]>> services = new HashMap<>();
}
