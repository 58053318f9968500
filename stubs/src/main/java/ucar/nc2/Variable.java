// Stand-in for netCDF-Java 5's ucar.nc2.Variable: own code written from how this module calls it.
package ucar.nc2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.google.common.collect.ImmutableList;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Range;
import ucar.ma2.Section;

/**
 * A variable of a {@link NetcdfFile}: name, type, dimensions and attributes; its data is read
 * through {@link #readSection(int[], int[], int[])}, which every read method uses and which a
 * subclass (e.g. an enhanced variable of a dataset) may override.
 */
public class Variable {
	protected final NetcdfFile ncfile;
	protected final String shortName;
	protected final DataType dataType;
	protected final ImmutableList<Dimension> dimensions;
	protected final AttributeContainer attributes;

	protected Variable(NetcdfFile ncfile, String shortName, DataType dataType, List<Dimension> dimensions, Iterable<Attribute> attributes) {
		this.ncfile = ncfile;
		this.shortName = shortName;
		this.dataType = dataType;
		this.dimensions = ImmutableList.copyOf(dimensions);
		this.attributes = new AttributeContainer(attributes);
	}

	public static Builder<?> builder() {
		return new Builder2();
	}

	public String getShortName() {
		return shortName;
	}

	public String getFullName() {
		return shortName;
	}

	public DataType getDataType() {
		return dataType;
	}

	public AttributeContainer attributes() {
		return attributes;
	}

	public Attribute findAttribute(String name) {
		return attributes.findAttribute(name);
	}

	public ImmutableList<Dimension> getDimensions() {
		return dimensions;
	}

	public Dimension getDimension(int index) {
		return dimensions.get(index);
	}

	/** Index of the dimension with this name, -1 if none. */
	public int findDimensionIndex(String name) {
		for (int i = 0; i < dimensions.size(); i++) if (dimensions.get(i).getShortName().equals(name)) return i;
		return -1;
	}

	/** The dimension names separated by spaces, e.g. "time lat lon". */
	public String getDimensionsString() {
		return dimensions.stream().map(Dimension::getShortName).collect(Collectors.joining(" "));
	}

	/** e.g. "temp(time, lat, lon)". */
	public String getNameAndDimensions() {
		return shortName + (dimensions.isEmpty() ? "" : "(" + dimensions.stream().map(Dimension::getShortName).collect(Collectors.joining(", ")) + ")");
	}

	public int getRank() {
		return dimensions.size();
	}

	/** The lengths of the dimensions; the unlimited one has the current number of records. */
	public int[] getShape() {
		int[] shape = new int[dimensions.size()];
		for (int i = 0; i < shape.length; i++) shape[i] = getShape(i);
		return shape;
	}

	public int getShape(int index) {
		Dimension d = dimensions.get(index);
		return d.isUnlimited() && ncfile != null && ncfile.classic != null ? (int) ncfile.classic.getNumRecords() : d.getLength();
	}

	public long getSize() {
		long size = 1;
		for (int n : getShape()) size *= n;
		return size;
	}

	public boolean isUnlimited() {
		return dimensions.stream().anyMatch(Dimension::isUnlimited);
	}

	/** A 1-D variable named like its dimension (or a 2-D char variable whose first dimension it names). */
	public boolean isCoordinateVariable() {
		int rank = dimensions.size();
		return (rank == 1 || rank == 2 && dataType == DataType.CHAR) && dimensions.get(0).getShortName().equals(shortName);
	}

	/** The "units" attribute, trimmed; null if absent. */
	public String getUnitsString() {
		Attribute units = attributes.findAttributeIgnoreCase("units");
		return units == null || units.getStringValue() == null ? null : units.getStringValue().trim();
	}

	/** Whether read data may be kept; this stand-in keeps none, so there is nothing to switch. */
	public void setCaching(boolean caching) {
	}

	public Array read() throws IOException {
		try {
			return readSection(new int[dimensions.size()], getShape(), null);
		} catch (InvalidRangeException e) {
			throw new IOException(e);
		}
	}

	public Array read(int[] origin, int[] shape) throws IOException, InvalidRangeException {
		return readSection(origin, shape, null);
	}

	public Array read(Section section) throws IOException, InvalidRangeException {
		return readSection(section.getOrigin(), section.getShape(), section.getStride());
	}

	/** Section in Fortran-free form, one entry per dimension: "3", ":", "0:9" or "0:9:2" (last index inclusive). */
	public Array read(String sectionSpec) throws IOException, InvalidRangeException {
		String[] parts = sectionSpec.trim().isEmpty() ? new String[0] : sectionSpec.split(",");
		if (parts.length != dimensions.size()) throw new InvalidRangeException("Section '" + sectionSpec + "' does not match the rank of " + getNameAndDimensions());
		List<Range> ranges = new ArrayList<>();
		for (int i = 0; i < parts.length; i++) {
			String[] p = parts[i].trim().split(":", -1);
			try {
				if (p.length == 1) ranges.add(new Range(Integer.parseInt(p[0].trim()), Integer.parseInt(p[0].trim())));
				else ranges.add(new Range(p[0].isBlank() ? 0 : Integer.parseInt(p[0].trim()), p[1].isBlank() ? getShape(i) - 1 : Integer.parseInt(p[1].trim()),
						p.length > 2 ? Integer.parseInt(p[2].trim()) : 1));
			} catch (NumberFormatException e) {
				throw new InvalidRangeException("Bad section '" + sectionSpec + "': " + e.getMessage());
			}
			// as in netCDF-Java, a given last index before the first is no (empty) range
			if (ranges.get(i).length() == 0 && !p[1].isBlank()) throw new InvalidRangeException("Bad section '" + sectionSpec + "': last before first");
		}
		return read(new Section(ranges));
	}

	public double readScalarDouble() throws IOException {
		return read().getDouble(0);
	}

	/**
	 * Reads shape[i] values along each dimension i, from origin[i] on, every stride[i]-th (null
	 * strides: 1). The result has the given shape.
	 */
	protected Array readSection(int[] origin, int[] shape, int[] stride) throws IOException, InvalidRangeException {
		int rank = dimensions.size();
		if (origin.length != rank || shape.length != rank || stride != null && stride.length != rank)
			throw new InvalidRangeException("Rank of section " + Arrays.toString(origin) + "/" + Arrays.toString(shape) + " does not match " + getNameAndDimensions());
		if (stride == null) {
			stride = new int[rank];
			Arrays.fill(stride, 1);
		}
		int[] varShape = getShape();
		for (int i = 0; i < rank; i++) {
			if (origin[i] < 0 || shape[i] < 0 || stride[i] < 1 || shape[i] > 0 && origin[i] + (long) (shape[i] - 1) * stride[i] >= varShape[i])
				throw new InvalidRangeException("Section " + Arrays.toString(origin) + "/" + Arrays.toString(shape) + " is out of the shape " + Arrays.toString(varShape) + " of " + getNameAndDimensions());
		}
		if (ncfile == null) throw new IOException("Variable " + shortName + " has no data source");
		return ncfile.readData(this, origin, shape, stride);
	}

	@Override
	public String toString() {
		return typeName(dataType) + " " + getNameAndDimensions();
	}

	static String typeName(DataType type) {
		switch (type) {
			case LONG:
				return "int64";
			case ULONG:
				return "uint64";
			default:
				return type.name().toLowerCase();
		}
	}

	/** Collects name, type, dimensions and attributes of a variable to be made. */
	public abstract static class Builder<T extends Builder<T>> {
		String shortName;
		DataType dataType;
		final List<Dimension> dimensions = new ArrayList<>();
		final AttributeContainer attributes = new AttributeContainer(List.of());

		protected abstract T self();

		public T setName(String shortName) {
			this.shortName = shortName;
			return self();
		}

		public T setDataType(DataType dataType) {
			this.dataType = dataType;
			return self();
		}

		public T setDimensions(List<Dimension> dimensions) {
			this.dimensions.clear();
			this.dimensions.addAll(dimensions);
			return self();
		}

		public T addAttribute(Attribute attribute) {
			attributes.addAttribute(attribute);
			return self();
		}

		public String getShortName() {
			return shortName;
		}

		public String getFullName() {
			return shortName;
		}

		public DataType getDataType() {
			return dataType;
		}

		public Variable build(NetcdfFile ncfile) {
			return new Variable(ncfile, shortName, dataType, dimensions, attributes);
		}
	}

	private static final class Builder2 extends Builder<Builder2> {
		@Override
		protected Builder2 self() {
			return this;
		}
	}
}
