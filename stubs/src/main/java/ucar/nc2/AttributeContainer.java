// Stand-in for netCDF-Java 5's ucar.nc2.AttributeContainer: own code written from how this module calls it.
package ucar.nc2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The attributes of a variable, in order, found by name. */
public class AttributeContainer implements Iterable<Attribute> {
	private final List<Attribute> attributes = new ArrayList<>();

	public AttributeContainer(Iterable<Attribute> attributes) {
		for (Attribute a : attributes) addAttribute(a);
	}

	/** Adds the attribute, replacing one of the same name. */
	public Attribute addAttribute(Attribute attribute) {
		attributes.removeIf(a -> a.getShortName().equals(attribute.getShortName()));
		attributes.add(attribute);
		return attribute;
	}

	public Attribute findAttribute(String name) {
		for (Attribute a : attributes) if (a.getShortName().equals(name)) return a;
		return null;
	}

	public Attribute findAttributeIgnoreCase(String name) {
		for (Attribute a : attributes) if (a.getShortName().equalsIgnoreCase(name)) return a;
		return null;
	}

	@Override
	public Iterator<Attribute> iterator() {
		return attributes.iterator();
	}
}
