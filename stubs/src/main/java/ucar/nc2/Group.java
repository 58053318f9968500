// Stand-in for netCDF-Java 5's ucar.nc2.Group: own code written from how this module calls it. Only the
// builder of the root group is used (by NetcdfFormatWriter.Builder); the classic format has no other groups.
package ucar.nc2;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class Group {
	private Group() {
	}

	/** The dimensions, attributes and variable builders of a file being defined. */
	public static class Builder {
		final List<Dimension> dimensions = new ArrayList<>();
		final List<Attribute> attributes = new ArrayList<>();
		final List<Variable.Builder<?>> variables = new ArrayList<>();

		public Dimension addDimension(Dimension dimension) {
			dimensions.removeIf(d -> d.getShortName().equals(dimension.getShortName()));
			dimensions.add(dimension);
			return dimension;
		}

		/** Adds the attribute, replacing one of the same name. */
		public Attribute addAttribute(Attribute attribute) {
			attributes.removeIf(a -> a.getShortName().equals(attribute.getShortName()));
			attributes.add(attribute);
			return attribute;
		}

		/** Adds the variable; a second variable of the same name is refused, as netCDF-Java does. */
		public Variable.Builder<?> addVariable(Variable.Builder<?> variable) {
			if (findVariableLocal(variable.getShortName()).isPresent()) throw new IllegalArgumentException("Variable '" + variable.getShortName() + "' already exists");
			variables.add(variable);
			return variable;
		}

		public Optional<Variable.Builder<?>> findVariableLocal(String name) {
			return variables.stream().filter(v -> v.getShortName().equals(name)).findFirst();
		}
	}
}
