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

	/**
	 * @param location http(s) URL or file path of the catalog XML
	 * @param baseUri where relative service bases resolve against; null means the location itself
	 */
	public Catalog buildFromLocation(String location, URI baseUri) throws IOException {
		URI uri;
		try {
			uri = baseUri != null ? baseUri : location.matches("(?i)^(https?|file):.*") ? new URI(location) : new java.io.File(location).toURI();
		} catch (URISyntaxException e) {
			throw new IOException("Invalid catalog location " + location, e);
		}
		Element root;
		try (InputStream in = location.matches("(?i)^https?:.*") ? HTTPSession.get(location) : uri.toURL().openStream()) {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Can not read THREDDS catalog " + location + ": " + e.getMessage(), e);
		}
		Catalog catalog = new Catalog(uri, root.getAttribute("name"));
		List<String[]> all = new ArrayList<>();
		for (Element e : children(root, "service")) all.addAll(readService(e));
		String defaultService = all.isEmpty() ? null : all.get(0)[0];
		for (Element e : children(root)) {
			Dataset dataset = readDataset(e, catalog, defaultService);
			if (dataset != null) catalog.getDatasets().add(dataset);
		}
		return catalog;
	}

	/** @return {name, type, base} of the service and all its nested services */
	private List<String[]> readService(Element e) {
		List<String[]> result = new ArrayList<>();
		result.add(new String[] {e.getAttribute("name"), e.getAttribute("serviceType"), e.getAttribute("base")});
		for (Element nested : children(e, "service")) result.addAll(readService(nested));
		services.put(e.getAttribute("name"), result);
		return result;
	}

	private Dataset readDataset(Element e, Catalog catalog, String inheritedService) {
		String tag = localName(e);
		if (tag.equals("catalogRef")) {
			String title = e.getAttribute("xlink:title");
			return new Dataset(title.isEmpty() ? e.getAttribute("name") : title, catalog, e.getAttribute("xlink:href"));
		}
		if (!tag.equals("dataset")) return null;
		String serviceName = e.getAttribute("serviceName");
		for (Element metadata : children(e, "metadata")) {
			for (Element name : children(metadata, "serviceName")) {
				if ("true".equalsIgnoreCase(metadata.getAttribute("inherited"))) inheritedService = name.getTextContent().trim();
				if (serviceName.isEmpty()) serviceName = name.getTextContent().trim();
			}
		}
		for (Element name : children(e, "serviceName")) serviceName = name.getTextContent().trim();
		if (serviceName.isEmpty()) serviceName = inheritedService;
		Dataset dataset = new Dataset(e.getAttribute("name"), catalog, null);
		if (e.hasAttribute("urlPath")) addAccesses(dataset, serviceName, e.getAttribute("urlPath"), catalog);
		for (Element access : children(e, "access")) {
			addAccesses(dataset, access.hasAttribute("serviceName") ? access.getAttribute("serviceName") : serviceName, access.getAttribute("urlPath"), catalog);
		}
		for (Element child : children(e)) {
			Dataset nested = readDataset(child, catalog, inheritedService);
			if (nested != null) dataset.getDatasets().add(nested);
		}
		return dataset;
	}

	private void addAccesses(Dataset dataset, String serviceName, String urlPath, Catalog catalog) {
		List<String[]> list = serviceName == null ? null : services.get(serviceName);
		if (list == null) return;
		for (String[] service : list) {
			ServiceType type = ServiceType.getServiceTypeIgnoreCase(service[1]);
			if (type != null && type != ServiceType.Compound) dataset.getAccess().add(new Access(type, service[2], urlPath, catalog.getBaseURI()));
		}
	}

	private static String localName(Node node) {
		String name = node.getNodeName();
		return name.substring(name.indexOf(':') + 1);
	}

	private static List<Element> children(Element parent, String... tag) {
		List<Element> result = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (tag.length == 0 || localName(n).equals(tag[0]))) result.add((Element) n);
		}
		return result;
	}
}
