// Stand-in for netCDF-Java 5's ucar.nc2.NetcdfFile: own code written from how this module calls it.
package ucar.nc2;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.google.common.collect.ImmutableList;

import ucar.ma2.Array;
import ucar.ma2.InvalidRangeException;

/**
 * An opened file: dimensions, global attributes and variables. A netCDF classic file reads its data
 * through {@link ClassicFormat}; a subclass (e.g. a dataset wrapping another file) fills the lists
 * itself and reads through its own variables.
 */
public class NetcdfFile implements Closeable {
	protected String location;
	protected String fileTypeId;
	protected final List<Dimension> dimensions = new ArrayList<>();
	protected final List<Attribute> globalAttributes = new ArrayList<>();
	protected final List<Variable> variables = new ArrayList<>();
	/** Data source of a classic file, null otherwise. */
	ClassicFormat classic;

	protected NetcdfFile(String location, String fileTypeId) {
		this.location = location;
		this.fileTypeId = fileTypeId;
	}

	public String getLocation() {
		return location;
	}

	/** "NetCDF" for a netCDF classic file. */
	public String getFileTypeId() {
		return fileTypeId;
	}

	public ImmutableList<Dimension> getDimensions() {
		return ImmutableList.copyOf(dimensions);
	}

	public ImmutableList<Attribute> getGlobalAttributes() {
		return ImmutableList.copyOf(globalAttributes);
	}

	public ImmutableList<Variable> getVariables() {
		return ImmutableList.copyOf(variables);
	}

	public Dimension findDimension(String name) {
		for (Dimension d : dimensions) if (d.getShortName().equals(name)) return d;
		return null;
	}

	public Attribute findGlobalAttribute(String name) {
		for (Attribute a : globalAttributes) if (a.getShortName().equals(name)) return a;
		return null;
	}

	public Attribute findGlobalAttributeIgnoreCase(String name) {
		for (Attribute a : globalAttributes) if (a.getShortName().equalsIgnoreCase(name)) return a;
		return null;
	}

	/** The variable of this full name (in a classic file: its name), null if none. */
	public Variable findVariable(String fullName) {
		if (fullName == null) return null;
		String name = fullName.startsWith("/") ? fullName.substring(1) : fullName;
		for (Variable v : variables) if (v.getFullName().equals(name)) return v;
		return null;
	}

	/** Called by {@link Variable#readSection} with a checked section. */
	protected Array readData(Variable variable, int[] origin, int[] shape, int[] stride) throws IOException, InvalidRangeException {
		if (classic == null) throw new IOException("No data source for variable " + variable.getShortName() + " of " + location);
		return classic.read(variable, origin, shape, stride);
	}

	/** Location, file type and the header in CDL. */
	public String getDetailInfo() {
		return "location = " + location + "\nfileType = " + fileTypeId + "\n\n" + this;
	}

	@Override
	public void close() throws IOException {
		if (classic != null) classic.close();
	}

	/** The header in CDL, as "ncdump -h" shows it. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("netcdf ").append(location == null ? "" : location.replaceAll(".*[/\\\\]", "").replaceAll("\\.[^.]*$", "")).append(" {\n");
		if (!dimensions.isEmpty()) sb.append("dimensions:\n");
		for (Dimension d : dimensions) sb.append('\t').append(d).append('\n');
		if (!variables.isEmpty()) sb.append("variables:\n");
		for (Variable v : variables) {
			sb.append('\t').append(v).append(" ;\n");
			for (Attribute a : v.attributes()) sb.append("\t\t").append(v.getShortName()).append(':').append(a).append(" ;\n");
		}
		if (!globalAttributes.isEmpty()) sb.append("\n// global attributes:\n");
		for (Attribute a : globalAttributes) sb.append("\t\t:").append(a).append(" ;\n");
		return sb.append("}\n").toString();
	}
}
