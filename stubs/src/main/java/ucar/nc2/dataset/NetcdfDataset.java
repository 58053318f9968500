// Stand-in for netCDF-Java 5's ucar.nc2.dataset.NetcdfDataset: own code written from how this module calls it.
// Wraps an opened NetcdfFile: every variable becomes a VariableDS (values enhanced as the enhance mode says) or, when
// the CF rules make it a coordinate axis, a CoordinateAxis / CoordinateAxis2D.
package ucar.nc2.dataset;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.constants.AxisType;

/**
 * Coordinate axes (CF): candidates are coordinate variables (1-D, named like their dimension), variables named in a
 * "coordinates" attribute and variables with an "axis" attribute. Their kind comes from, in this order, the "axis"
 * attribute (X/Y refined to Lon/Lat by degree units), the "standard_name", the "units" (degrees_north/east,
 * "&lt;unit&gt; since &lt;date&gt;", pressure units) and the "positive" attribute (a vertical axis).
 */
public class NetcdfDataset extends NetcdfFile {
	/** How a dataset's variables are enhanced. */
	public enum Enhance {
		/** unpack with scale_factor and add_offset */
		ApplyScaleOffset,
		/** _FillValue and missing_value become NaN */
		ConvertMissing,
		/** find coordinate axes (always done by this stand-in) */
		CoordSystems
	}

	private static final Set<Enhance> DEFAULT_ENHANCE_MODE = Collections.unmodifiableSet(EnumSet.allOf(Enhance.class));

	private final NetcdfFile orgFile;
	private final Set<Enhance> enhanceMode;
	/** A downloaded copy of a remote dataset, deleted on close. */
	private File tempFile = null;
	private boolean closed = false;

	NetcdfDataset(NetcdfFile file, Set<Enhance> mode) {
		super(file.getLocation(), file.getFileTypeId());
		this.enhanceMode = mode.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(EnumSet.copyOf(mode));
		dimensions.addAll(file.getDimensions());
		globalAttributes.addAll(file.getGlobalAttributes());
		if (file instanceof NetcdfDataset) {
			NetcdfDataset dataset = (NetcdfDataset) file;
			this.orgFile = dataset.orgFile;
			if (dataset.enhanceMode.equals(enhanceMode)) {
				variables.addAll(dataset.variables);
				return;
			}
		} else {
			this.orgFile = file;
		}
		Set<String> coordinateNames = new HashSet<>();
		for (Variable v : orgFile.getVariables()) {
			String coordinates = stringAttribute(v, "coordinates");
			if (coordinates != null) Collections.addAll(coordinateNames, coordinates.trim().split("\\s+"));
		}
		for (Variable v : orgFile.getVariables()) {
			boolean candidate = v.isCoordinateVariable() || coordinateNames.contains(v.getShortName()) || v.findAttribute("axis") != null;
			AxisType type = candidate ? axisType(v) : null;
			if (type == null && !v.isCoordinateVariable()) {
				variables.add(new VariableDS(this, v, enhanceMode));
				continue;
			}
			variables.add(v.getRank() == 2 && v.getDataType() != DataType.CHAR ? new CoordinateAxis2D(this, v, enhanceMode, type) : new CoordinateAxis(this, v, enhanceMode, type));
		}
	}

	public static Builder<?> builder(NetcdfFile file) {
		return new Builder<>(file);
	}

	@Override
	public String getDetailInfo() {
		return "enhanceMode = " + enhanceMode + "\n" + orgFile.getDetailInfo();
	}

	@Override
	public synchronized void close() throws IOException {
		if (closed) return;
		closed = true;
		try {
			orgFile.close();
		} finally {
			if (tempFile != null && !tempFile.delete()) tempFile.deleteOnExit();
		}
	}

	/** Builds a dataset of a file without enhancing its values; a NetcdfDataset is wrapped with its own enhance mode. */
	public static class Builder<T extends Builder<T>> {
		private final NetcdfFile file;

		Builder(NetcdfFile file) {
			this.file = file;
		}

		public NetcdfDataset build() throws IOException {
			return new NetcdfDataset(file, file instanceof NetcdfDataset ? ((NetcdfDataset) file).enhanceMode : EnumSet.of(Enhance.CoordSystems));
		}
	}
}
