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

	/** Enhances the file with the default enhance mode; a NetcdfDataset is wrapped again, sharing its variables. */
	public NetcdfDataset(NetcdfFile file) throws IOException {
		this(file, file instanceof NetcdfDataset ? ((NetcdfDataset) file).enhanceMode : DEFAULT_ENHANCE_MODE);
	}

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

	/** For a remote dataset read from a downloaded copy: its URL as location, the copy deleted on close. */
	void setRemote(String url, File downloadedCopy) {
		this.location = url;
		this.tempFile = downloadedCopy;
	}

	public static Builder<?> builder(NetcdfFile file) {
		return new Builder<>(file);
	}

	/** ApplyScaleOffset, ConvertMissing and CoordSystems. */
	public static Set<Enhance> getDefaultEnhanceMode() {
		return DEFAULT_ENHANCE_MODE;
	}

	public Set<Enhance> getEnhanceMode() {
		return enhanceMode;
	}

	/** The file this dataset wraps, whose variables read the values as stored. */
	public NetcdfFile getReferencedFile() {
		return orgFile;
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

	static String stringAttribute(Variable v, String name) {
		Attribute a = v.findAttribute(name);
		return a == null || !a.isString() ? null : a.getStringValue();
	}

	private static AxisType axisType(Variable v) {
		String axis = stringAttribute(v, "axis");
		String standardName = stringAttribute(v, "standard_name");
		String positive = stringAttribute(v, "positive");
		String units = v.getUnitsString() == null ? "" : v.getUnitsString().toLowerCase(Locale.ROOT);
		boolean north = units.matches("degrees?_?n(orth)?");
		boolean east = units.matches("degrees?_?e(ast)?");
		boolean pressure = units.matches("(h|k|m)?pa|mbar|millibar|d?bar|decibar|atm");
		boolean length = units.matches("k?m|meters?|metres?|cm|ft|feet");
		if (axis != null) {
			switch (axis.trim().toUpperCase(Locale.ROOT)) {
				case "X":
					return east || "longitude".equals(standardName) ? AxisType.Lon : AxisType.GeoX;
				case "Y":
					return north || "latitude".equals(standardName) ? AxisType.Lat : AxisType.GeoY;
				case "Z":
					return pressure ? AxisType.Pressure : length ? AxisType.Height : AxisType.GeoZ;
				case "T":
					return AxisType.Time;
				default:
			}
		}
		if (standardName != null) {
			switch (standardName.trim()) {
				case "latitude":
					return AxisType.Lat;
				case "longitude":
					return AxisType.Lon;
				case "projection_y_coordinate":
				case "grid_latitude":
					return AxisType.GeoY;
				case "projection_x_coordinate":
				case "grid_longitude":
					return AxisType.GeoX;
				case "time":
					return AxisType.Time;
				case "forecast_reference_time":
					return AxisType.RunTime;
				case "realization":
					return AxisType.Ensemble;
				case "air_pressure":
					return AxisType.Pressure;
				case "height":
				case "altitude":
				case "depth":
					return AxisType.Height;
				default:
			}
		}
		if (north) return AxisType.Lat;
		if (east) return AxisType.Lon;
		if (units.matches("\\S+\\s+since\\s+.+")) return AxisType.Time;
		if (positive != null && (positive.equalsIgnoreCase("up") || positive.equalsIgnoreCase("down")) || pressure && v.isCoordinateVariable())
			return pressure ? AxisType.Pressure : length ? AxisType.Height : AxisType.GeoZ;
		return null;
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
