package nl.ixvodex.netcdf;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;

import nl.ixvodex.netcdf.geodatum.AlbersEqualAreaPoint;
import nl.ixvodex.netcdf.geodatum.AzimuthalEquidistantPoint;
import nl.ixvodex.netcdf.geodatum.LambertAzimuthalEqualAreaPoint;
import nl.ixvodex.netcdf.geodatum.LambertConformalConicPoint;
import nl.ixvodex.netcdf.geodatum.MercatorPoint;
import nl.ixvodex.netcdf.geodatum.PolarStereographicPoint;
import nl.ixvodex.netcdf.geodatum.TransverseMercatorPoint;
import nl.ixvodex.util.AutoLock;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.NumberType;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertyType;
import nl.ixvodex.util.UniqueList;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.GeometryUtils;
import nl.ixvodex.util.coverage.PointsGeometry;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.Wgs1984Point;
import nl.ixvodex.util.timeseries.StandardName;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeStep;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.ArrayByte;
import ucar.ma2.ArrayChar;
import ucar.ma2.ArrayDouble;
import ucar.ma2.ArrayFloat;
import ucar.ma2.ArrayInt;
import ucar.ma2.ArrayObject;
import ucar.ma2.ArrayString;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Range;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.constants.AxisType;
import ucar.nc2.dataset.CoordinateAxis;
import ucar.nc2.dt.GridDatatype;
import ucar.nc2.ft.FeatureDataset;
import ucar.nc2.units.DateUnit;
import ucar.nc2.write.NetcdfFileFormat;
import ucar.nc2.write.NetcdfFormatWriter;

/**
 * Static helpers shared by the NetCDF importers and exporters of this module: finding, reading and writing the
 * variables, dimensions and attributes of the CF conventions they use.
 */
public final class NetcdfUtils {

	private NetcdfUtils() {
	}

	// ---- finders and readers (importers) ----

	private static final Logger log = LogManager.getLogger();

	/** Names of a time variable that has no CF date unit, as found in some GRIB/HDF conversions. */
	public static final String[] TIME_VARIABLE_NAMES = {"time", "Time", "TIME", "times", "valid_time"};
	/** The CF units of latitude and longitude coordinates. */
	public static final String[] ALLOWED_LATITUDE_UNITS = {"degrees_north", "degree_north", "degree_N", "degrees_N", "degreeN", "degreesN"};
	public static final String[] ALLOWED_LONGITUDE_UNITS = {"degrees_east", "degree_east", "degree_E", "degrees_E", "degreeE", "degreesE"};

	/** Property key of the way variables are matched to parameter ids: a name of {@link #VARIABLE_IDENTIFICATION_METHODS}. */
	public static final String VARIABLE_IDENTIFICATION_METHOD_KEY = "variableIdentificationMethod";
	/** Index = method: 0 the variable name, 1 its standard_name, 2 its long_name (the last two fall back to the name). */
	public static final String[] VARIABLE_IDENTIFICATION_METHODS = {"variable_name", "standard_name", "long_name"};
	/** Property "timeSeriesPropertyAttribute_&lt;time series property&gt;" = &lt;global attribute name&gt; maps one to the other. */
	public static final String TIME_SERIES_PROPERTY_ATTRIBUTE_KEY_PREFIX = "timeSeriesPropertyAttribute_";
	private static final String[] ANCILLARY_TIME_SERIES_SUFFIXES = {"_status_flag", "_comment_id", "_value_min", "_value_max", "_time_start", "_time_end", "_property"};

	public static int getVariableIdentificationMethod(Properties properties) {
		String method = properties == null ? null : properties.getString(VARIABLE_IDENTIFICATION_METHOD_KEY, null);
		if (method == null) return 0;
		for (int i = 0; i < VARIABLE_IDENTIFICATION_METHODS.length; i++) {
			if (VARIABLE_IDENTIFICATION_METHODS[i].equalsIgnoreCase(method.trim()) || method.trim().equals(Integer.toString(i))) return i;
		}
		log.error("Config.Error: unknown " + VARIABLE_IDENTIFICATION_METHOD_KEY + " '" + method + "', use one of " + Arrays.toString(VARIABLE_IDENTIFICATION_METHODS));
		return 0;
	}

	/** Global attribute name -> time series property name. */
	public static Map<String, String> getTimeSeriesImportPropertyAttributes(Properties properties) {
		Map<String, String> res = new LinkedHashMap<>();
		for (int i = 0, n = properties == null ? 0 : properties.size(); i < n; i++) {
			String key = properties.getKey(i);
			if (key.startsWith(TIME_SERIES_PROPERTY_ATTRIBUTE_KEY_PREFIX)) res.put(properties.getString(i), key.substring(TIME_SERIES_PROPERTY_ATTRIBUTE_KEY_PREFIX.length()));
		}
		return res;
	}

	public static String getAttributeStringValue(Variable variable, String name) {
		Attribute attribute = variable == null ? null : variable.findAttribute(name);
		return attribute == null ? null : attribute.getStringValue();
	}

	/** Integer.MIN_VALUE when absent or not a number. */
	public static int getAttributeIntegerValue(Variable variable, String name) {
		double value = number(variable, name, 0, Double.NaN);
		return Double.isNaN(value) ? Integer.MIN_VALUE : (int) value;
	}

	/** Value number index of a numeric (or numeric text) attribute, defaultValue when absent. */
	private static double number(Variable variable, String name, int index, double defaultValue) {
		Attribute attribute = variable == null ? null : variable.findAttribute(name);
		if (attribute == null || index >= attribute.getLength()) return defaultValue;
		Number number = attribute.getNumericValue(index);
		if (number != null) return number.doubleValue();
		try {
			return Double.parseDouble(attribute.getStringValue().trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	private static boolean attributeEquals(Variable variable, String name, String value) {
		String attribute = getAttributeStringValue(variable, name);
		return attribute != null && attribute.trim().equalsIgnoreCase(value);
	}

	private static boolean contains(String[] values, String value) {
		if (value == null) return false;
		for (String v : values) if (v.equalsIgnoreCase(value.trim())) return true;
		return false;
	}

	/** _FillValue, else missing_value, else NaN. */
	public static float getMissingValueFloat(Variable variable) {
		return (float) getMissingValueDouble(variable);
	}

	public static double getMissingValueDouble(Variable variable) {
		return getMissingValueDouble(variable, Double.NaN);
	}

	public static double getMissingValueDouble(Variable variable, double defaultValue) {
		return number(variable, "_FillValue", 0, number(variable, "missing_value", 0, defaultValue));
	}

	public static double getMissingValueDoubleForVariableName(NetcdfFile netcdfFile, String variableName) {
		return getMissingValueDouble(netcdfFile.findVariable(variableName));
	}

	public static float getScaleFactor(Variable variable) {
		return (float) number(variable, "scale_factor", 0, 1);
	}

	public static float getOffSet(Variable variable) {
		return (float) number(variable, "add_offset", 0, 0);
	}

	/** The step between two stored values: the scale factor of packed data, 1 for integers, NaN otherwise. */
	public static float getValueResolution(Variable variable, NetcdfFile netcdfFile) {
		double scaleFactor = number(variable, "scale_factor", 0, Double.NaN);
		if (!Double.isNaN(scaleFactor)) return (float) Math.abs(scaleFactor);
		return variable.getDataType().isIntegral() ? 1f : Float.NaN;
	}

	public static void convertFloatValuesFromNetcdf(float[] values, float missingValue, float scaleFactor, float offSet) {
		convertFloatValuesFromNetcdf(values, values.length, missingValue, scaleFactor, offSet);
	}

	/** Missing values become NaN, the others value * scaleFactor + offSet, for the first length values. */
	public static void convertFloatValuesFromNetcdf(float[] values, int length, float missingValue, float scaleFactor, float offSet) {
		boolean identity = scaleFactor == 1f && offSet == 0f;
		for (int i = 0; i < length; i++) {
			float value = values[i];
			if (value == missingValue) values[i] = Float.NaN;
			else if (!identity) values[i] = value * scaleFactor + offSet;
		}
	}

	public static StandardName getStandardName(Variable variable) {
		String standardName = getAttributeStringValue(variable, "standard_name");
		return standardName == null || standardName.isBlank() ? null : new StandardName(standardName.trim());
	}

	/** The parameter id of a variable by identification method, see {@link #VARIABLE_IDENTIFICATION_METHODS}. */
	public static String getExternalParameterId(Variable variable, int variableIdentificationMethod) {
		String id = variableIdentificationMethod == 1 ? getAttributeStringValue(variable, "standard_name")
				: variableIdentificationMethod == 2 ? getAttributeStringValue(variable, "long_name") : null;
		return id == null || id.isBlank() ? variable.getFullName() : id.trim();
	}

	public static Variable findVariableByExternalParameterId(NetcdfFile netcdfFile, String parameterId, int variableIdentificationMethod) {
		for (Variable variable : netcdfFile.getVariables()) {
			if (getExternalParameterId(variable, variableIdentificationMethod).equals(parameterId)) return variable;
		}
		return null;
	}

	public static Variable findVariableByName(NetcdfFile netcdfFile, String[] names) {
		for (String name : names) {
			Variable variable = netcdfFile.findVariable(name);
			if (variable != null) return variable;
		}
		return null;
	}

	public static Variable findVariableByPrefix(NetcdfFile netcdfFile, String[] prefixes) {
		for (Variable variable : netcdfFile.getVariables()) {
			for (String prefix : prefixes) if (variable.getShortName().startsWith(prefix)) return variable;
		}
		return null;
	}

	public static Variable findVariableByStandardName(NetcdfFile netcdfFile, String standardName) {
		for (Variable variable : netcdfFile.getVariables()) if (attributeEquals(variable, "standard_name", standardName)) return variable;
		return null;
	}

	/** A variable with this standard_name and one of these names. */
	public static Variable findVariableByStandardNameAndVariableName(NetcdfFile netcdfFile, String standardName, String[] variableNames) {
		for (Variable variable : netcdfFile.getVariables()) {
			if (attributeEquals(variable, "standard_name", standardName) && contains(variableNames, variable.getShortName())) return variable;
		}
		return null;
	}

	/** A variable whose first dimension has this name, holding text when there is one; with oneDimensional only 1D ones. */
	public static Variable findVariableByDimensionName(NetcdfFile netcdfFile, String dimensionName, boolean oneDimensional) {
		Variable found = null;
		for (Variable variable : netcdfFile.getVariables()) {
			if (variable.getRank() == 0 || !variable.getDimension(0).getShortName().equals(dimensionName)) continue;
			if (oneDimensional && variable.getRank() != 1) continue;
			if (variable.getDataType() == DataType.CHAR || variable.getDataType() == DataType.STRING) return variable;
			if (found == null) found = variable;
		}
		return found;
	}

	/** The variable of the variable's dimension whose name starts with the prefix (e.g. realization_x), else the one named so. */
	public static Variable findVariableByDimensionPrefix(NetcdfFile netcdfFile, Variable variable, String prefix) {
		int index = findDimensionByPrefix(variable, prefix);
		if (index == -1) return null;
		Variable coordinate = netcdfFile.findVariable(variable.getDimension(index).getShortName());
		return coordinate != null ? coordinate : findVariableByPrefix(netcdfFile, new String[] {prefix});
	}

	public static int findDimensionByPrefix(Variable variable, String prefix) {
		List<Dimension> dimensions = variable.getDimensions();
		for (int i = 0; i < dimensions.size(); i++) if (dimensions.get(i).getShortName().startsWith(prefix)) return i;
		return -1;
	}

	public static int findDimensionIndex(Variable variable, String name) {
		return findDimensionIndex(variable, new String[] {name});
	}

	/** Index of the first dimension with one of these (short or full) names, -1 if none. */
	public static int findDimensionIndex(Variable variable, String[] names) {
		List<Dimension> dimensions = variable.getDimensions();
		for (String name : names) {
			for (int i = 0; i < dimensions.size(); i++) {
				if (name.equals(dimensions.get(i).getShortName()) || name.equals(dimensions.get(i).getFullName())) return i;
			}
		}
		return -1;
	}

	private static int findDimensionIndexByName(Variable variable, String regex) {
		List<Dimension> dimensions = variable.getDimensions();
		for (int i = 0; i < dimensions.size(); i++) if (dimensions.get(i).getShortName().toLowerCase().matches(regex)) return i;
		return -1;
	}

	public static int findTimeDimensionIndex(Variable variable) {
		return findDimensionIndexByName(variable, "t|time.*");
	}

	public static int findXDimensionIndex(Variable variable) {
		return findDimensionIndexByName(variable, "x|xc|nx|ni|rlon|lon.*|west_east|.*_x");
	}

	public static int findYDimensionIndex(Variable variable) {
		return findDimensionIndexByName(variable, "y|yc|ny|nj|rlat|lat.*|south_north|.*_y");
	}

	public static int findZDimensionIndex(Variable variable) {
		return findDimensionIndexByName(variable, "z|nz|lev|plev|level.*|layer.*|depth.*|height.*|altitude.*|sigma.*|isobaric.*|bottom_top");
	}

	public static int findEnsembleDimensionIndex(Variable variable) {
		return findDimensionIndexByName(variable, "realization.*|ens.*|member.*");
	}

	/** The first dimension that is neither a nor b (and, with skipLengthOne, longer than 1 when there is such one). */
	public static Dimension findDimensionNotEquals(boolean skipLengthOne, List<Dimension> dimensions, Dimension a, Dimension b) {
		for (Dimension dimension : dimensions) {
			if (dimension.equals(a) || dimension.equals(b) || skipLengthOne && dimension.getLength() == 1) continue;
			return dimension;
		}
		return skipLengthOne ? findDimensionNotEquals(false, dimensions, a, b) : null;
	}

	/** The 1D variable over one of the variable's dimensions that passes the test, coordinate variables first. */
	private static Variable find1DVariable(Variable variable, NetcdfFile netcdfFile, Predicate<Variable> test) {
		for (Dimension dimension : variable.getDimensions()) {
			Variable coordinate = netcdfFile.findVariable(dimension.getShortName());
			if (coordinate != null && coordinate.getRank() == 1 && test.test(coordinate)) return coordinate;
		}
		for (Variable candidate : netcdfFile.getVariables()) {
			if (candidate.getRank() == 1 && variable.getDimensions().contains(candidate.getDimension(0)) && test.test(candidate)) return candidate;
		}
		return null;
	}

	public static Variable findVariable1DByDimensionAndUnitForVariable(Variable variable, NetcdfFile netcdfFile, String[] units) {
		return find1DVariable(variable, netcdfFile, v -> contains(units, v.getUnitsString()));
	}

	public static Variable findVariable1DByDimensionAndStandardNameForVariable(Variable variable, NetcdfFile netcdfFile, String standardName) {
		return find1DVariable(variable, netcdfFile, v -> attributeEquals(v, "standard_name", standardName));
	}

	public static Variable findVariable1DByDimensionAndVariableNameForVariable(Variable variable, NetcdfFile netcdfFile, String name) {
		return find1DVariable(variable, netcdfFile, v -> v.getShortName().equals(name));
	}

	private static int dimensionIndexOf(Variable variable, Variable coordinate) {
		return coordinate == null ? -1 : variable.getDimensions().indexOf(coordinate.getDimension(0));
	}

	public static int findDimensionIndexByUnitForVariable(Variable variable, NetcdfFile netcdfFile, String[] units) {
		return dimensionIndexOf(variable, findVariable1DByDimensionAndUnitForVariable(variable, netcdfFile, units));
	}

	/** Index of the dimension whose 1D coordinate has this axis attribute (X, Y, Z or T). */
	public static int findDimensionIndexByAxisForVariable(Variable variable, NetcdfFile netcdfFile, String axis) {
		return dimensionIndexOf(variable, find1DVariable(variable, netcdfFile, v -> attributeEquals(v, "axis", axis)));
	}

	/** The coordinate of one of the variable's dimensions with this standard_name, e.g. "ocean_sigma_coordinate". */
	public static Variable findDimensionByStandardName(NetcdfFile netcdfFile, Variable variable, String standardName) {
		return findVariable1DByDimensionAndStandardNameForVariable(variable, netcdfFile, standardName);
	}

	public static Variable getDomainVariable(Variable variable, NetcdfFile netcdfFile, String standardName) {
		return findVariable1DByDimensionAndStandardNameForVariable(variable, netcdfFile, standardName);
	}

	/** The vertical coordinate: axis Z or a positive attribute. */
	public static Variable getZVariableForVariable(Variable variable, NetcdfFile netcdfFile) {
		return find1DVariable(variable, netcdfFile, v -> attributeEquals(v, "axis", "Z") || v.findAttribute("positive") != null);
	}

	public static boolean hasValidZUnit(Variable zVariable) {
		return "m".equals(zVariable.getUnitsString()) || "Pa".equals(zVariable.getUnitsString());
	}

	public static Variable getFrequencyVariableForVariable(Variable variable, NetcdfFile netcdfFile) {
		return find1DVariable(variable, netcdfFile, v -> String.valueOf(getAttributeStringValue(v, "standard_name")).contains("frequency")
				|| contains(new String[] {"Hz", "s-1", "1/s"}, v.getUnitsString()) || v.getShortName().toLowerCase().startsWith("freq"));
	}

	/** The variable with this attribute value whose first dimension is one of the variable's dimensions. */
	public static Variable getDimensionVariableByAttributeValue(NetcdfFile netcdfFile, Variable variable, String attributeName, String value) {
		for (Variable candidate : netcdfFile.getVariables()) {
			if (candidate.getRank() > 0 && attributeEquals(candidate, attributeName, value) && variable.getDimensions().contains(candidate.getDimension(0))) return candidate;
		}
		return null;
	}

	public static Variable getDimensionVariable(NetcdfFile netcdfFile, GridDatatype gridDatatype, int dimensionIndex, AxisType... axisTypes) {
		return getDimensionVariable(netcdfFile, gridDatatype.getVariable(), dimensionIndex, axisTypes);
	}

	public static Variable getDimensionVariable(NetcdfFile netcdfFile, GridDatatype gridDatatype, AxisType axisType, int dimensionIndex) {
		return getDimensionVariable(netcdfFile, gridDatatype.getVariable(), dimensionIndex, axisType);
	}

	public static Variable getDimensionVariable(NetcdfFile netcdfFile, Variable variable, AxisType axisType, int dimensionIndex) {
		return getDimensionVariable(netcdfFile, variable, dimensionIndex, axisType);
	}

	/**
	 * The coordinate variable of dimension dimensionIndex, else a variable of the coordinates attribute over that
	 * dimension that is of one of the axis types (2D latitude/longitude of a curvilinear grid). Null for index -1.
	 */
	public static Variable getDimensionVariable(NetcdfFile netcdfFile, Variable variable, int dimensionIndex, AxisType... axisTypes) {
		if (dimensionIndex < 0 || dimensionIndex >= variable.getRank()) return null;
		Dimension dimension = variable.getDimension(dimensionIndex);
		Variable coordinate = netcdfFile.findVariable(dimension.getShortName());
		if (coordinate != null && coordinate.getRank() == 1) return coordinate;
		String coordinates = getAttributeStringValue(variable, "coordinates");
		for (String name : coordinates == null ? new String[0] : coordinates.trim().split("\\s+")) {
			Variable candidate = netcdfFile.findVariable(name);
			if (candidate == null || !candidate.getDimensions().contains(dimension)) continue;
			for (AxisType axisType : axisTypes) if (isAxis(candidate, axisType)) return candidate;
		}
		return null;
	}

	private static boolean isAxis(Variable variable, AxisType axisType) {
		String standardName = String.valueOf(getAttributeStringValue(variable, "standard_name"));
		switch (axisType) {
			case Lon:
				return contains(ALLOWED_LONGITUDE_UNITS, variable.getUnitsString()) || standardName.equals("longitude");
			case Lat:
				return contains(ALLOWED_LATITUDE_UNITS, variable.getUnitsString()) || standardName.equals("latitude");
			case GeoX:
				return attributeEquals(variable, "axis", "X") || standardName.equals("projection_x_coordinate");
			case GeoY:
				return attributeEquals(variable, "axis", "Y") || standardName.equals("projection_y_coordinate");
			case Time:
			case RunTime:
				return isTimeVariable(variable);
			case Ensemble:
				return standardName.equals("realization");
			default:
				return attributeEquals(variable, "axis", "Z") || variable.findAttribute("positive") != null;
		}
	}

	public static boolean isCoordinateAxis(Variable variable) {
		return variable instanceof CoordinateAxis || variable.isCoordinateVariable() || variable.findAttribute("axis") != null
				|| contains(ALLOWED_LATITUDE_UNITS, variable.getUnitsString()) || contains(ALLOWED_LONGITUDE_UNITS, variable.getUnitsString());
	}

	/** A numeric variable of at least 2 dimensions that is no coordinate. */
	public static boolean isPlottableVariable(Variable variable) {
		return variable.getDataType().isNumeric() && variable.getRank() >= 2 && !isCoordinateAxis(variable);
	}

	/** True when another variable lists this one in its ancillary_variables attribute. */
	public static boolean isAncillaryVariable(NetcdfFile netcdfFile, Variable variable) {
		for (Variable other : netcdfFile.getVariables()) {
			String names = getAttributeStringValue(other, "ancillary_variables");
			if (names != null && Arrays.asList(names.trim().split("\\s+")).contains(variable.getShortName())) return true;
		}
		return false;
	}

	/** The ancillary variables that hold values per time step (flags, comments, ranges, properties). */
	public static boolean isAncillaryTimeSeriesVariableName(String name) {
		for (String suffix : ANCILLARY_TIME_SERIES_SUFFIXES) if (name.endsWith(suffix)) return true;
		return false;
	}

	public static ArrayList<Variable> getAncillaryVariablesForVariable(NetcdfFile netcdfFile, Variable variable) {
		ArrayList<Variable> res = new ArrayList<>();
		String names = getAttributeStringValue(variable, "ancillary_variables");
		for (String name : names == null ? new String[0] : names.trim().split("\\s+")) {
			Variable ancillaryVariable = netcdfFile.findVariable(name);
			if (ancillaryVariable != null) res.add(ancillaryVariable);
		}
		return res;
	}

	public static Variable getBoundsVariableForVariable(NetcdfFile netcdfFile, Variable variable) {
		String bounds = getAttributeStringValue(variable, "bounds");
		return bounds == null ? null : netcdfFile.findVariable(bounds.trim());
	}

	private static Variable findCoordinate(NetcdfFile netcdfFile, String[] names, String standardName, String[] units, String axis) {
		for (String name : names) {
			Variable variable = netcdfFile.findVariable(name);
			if (variable == null) continue;
			if (attributeEquals(variable, "standard_name", standardName) || contains(units, variable.getUnitsString()) || attributeEquals(variable, "axis", axis)) return variable;
		}
		return null;
	}

	public static Variable getLatitudeCoordinateVariable(NetcdfFile netcdfFile, String[] names) {
		return findCoordinate(netcdfFile, names, "latitude", ALLOWED_LATITUDE_UNITS, "");
	}

	public static Variable getLongitudeCoordinateVariable(NetcdfFile netcdfFile, String[] names) {
		return findCoordinate(netcdfFile, names, "longitude", ALLOWED_LONGITUDE_UNITS, "");
	}

	public static Variable getXCoordinateVariable(NetcdfFile netcdfFile, String[] names) {
		return findCoordinate(netcdfFile, names, "projection_x_coordinate", new String[0], "X");
	}

	public static Variable getYCoordinateVariable(NetcdfFile netcdfFile, String[] names) {
		return findCoordinate(netcdfFile, names, "projection_y_coordinate", new String[0], "Y");
	}

	/** The cf_role=timeseries_id variable, else the STF convention's station_id variable. */
	public static Variable getTimeSeriesIdVariable(NetcdfFile netcdfFile) {
		Variable[] variables = getTimeSeriesIdVariables(netcdfFile);
		return variables.length == 0 ? netcdfFile.findVariable("station_id") : variables[0];
	}

	public static Variable[] getTimeSeriesIdVariables(NetcdfFile netcdfFile) {
		return netcdfFile.getVariables().stream().filter(v -> attributeEquals(v, "cf_role", "timeseries_id")).toArray(Variable[]::new);
	}

	/** Ids from a char (station, length), string or numeric variable; null without variable. */
	public static String[] readStationIds(NetcdfFile netcdfFile, Variable variable) throws IOException {
		return variable == null ? null : read2DCharVariable(variable);
	}

	/** The strings of a char variable (last dimension = characters) or of a string or numeric variable, trimmed. */
	public static String[] read2DCharVariable(Variable variable) throws IOException {
		char[][] chars = read1DStringValuesAs2DCharArray(variable);
		String[] res = new String[chars.length];
		for (int i = 0; i < res.length; i++) res[i] = new String(chars[i]).trim();
		return res;
	}

	/** One char array per string, up to the first NUL; a char variable's last dimension holds the characters. */
	public static char[][] read1DStringValuesAs2DCharArray(Variable variable) throws IOException {
		Array array = variable.read();
		if (variable.getDataType() != DataType.CHAR) {
			char[][] res = new char[(int) array.getSize()][];
			for (int i = 0; i < res.length; i++) res[i] = String.valueOf(array.getObject(i)).toCharArray();
			return res;
		}
		int[] shape = array.getShape();
		int length = shape.length == 0 ? 1 : shape[shape.length - 1];
		char[] chars = (char[]) array.get1DJavaArray(DataType.CHAR);
		char[][] res = new char[length == 0 ? 0 : chars.length / length][];
		for (int i = 0; i < res.length; i++) {
			int end = i * length;
			while (end < (i + 1) * length && chars[end] != 0) end++;
			res[i] = Arrays.copyOfRange(chars, i * length, end);
		}
		return res;
	}

	/** sparse_data=true: every parameter has its own NaN padded time per station (the sparse exporter's layout). */
	public static boolean isSparse(NetcdfFile netcdfFile) {
		Attribute attribute = netcdfFile.findGlobalAttribute("sparse_data");
		return attribute != null && "true".equalsIgnoreCase(attribute.getStringValue());
	}

	/** non_equidistant=true: one variable per location and parameter with its own time. */
	public static boolean isNonEquidistant(Variable variable) {
		return attributeEquals(variable, "non_equidistant", "true");
	}

	/**
	 * Location and parameter of a non-equidistant variable: its location_id and parameter_id attributes, else the name
	 * &lt;parameter&gt;_&lt;location&gt; split at one of the station ids; null if neither works.
	 */
	public static Box<String, String> getLocationAndParameter(Variable variable, String[] stationIds) {
		String locationId = getAttributeStringValue(variable, "location_id");
		String parameterId = getAttributeStringValue(variable, "parameter_id");
		if (locationId != null && parameterId != null) return new Box<>(locationId, parameterId);
		String name = variable.getFullName();
		for (String stationId : stationIds == null ? new String[0] : stationIds) {
			if (name.endsWith('_' + stationId) && name.length() > stationId.length() + 1) return new Box<>(stationId, name.substring(0, name.length() - stationId.length() - 1));
		}
		return null;
	}

	public static DateUnit readTimeUnit(Variable timeVariable) throws Exception {
		return new DateUnit(timeVariable.getUnitsString());
	}

	public static long[] readTimes(Variable timeVariable) throws Exception {
		return readTimes(timeVariable, null);
	}

	/** Times in ms (Long.MIN_VALUE for a NaN value), moved to the nearest time of the time step when it is regular. */
	public static long[] readTimes(Variable timeVariable, TimeStep timeStep) throws Exception {
		DateUnit dateUnit = readTimeUnit(timeVariable);
		double[] values = (double[]) timeVariable.read().get1DJavaArray(DataType.DOUBLE);
		long[] times = new long[values.length];
		for (int i = 0; i < values.length; i++) {
			if (Double.isNaN(values[i])) {
				times[i] = Long.MIN_VALUE;
				continue;
			}
			long time = dateUnit.makeDate(values[i]).getTime();
			if (timeStep != null && timeStep.isRegular()) {
				long next = timeStep.nextTime(time - 1);
				long previous = timeStep.previousTime(time + 1);
				time = next - time <= time - previous ? next : previous;
			}
			times[i] = time;
		}
		return times;
	}

	/** True for a variable whose unit is a CF date unit "&lt;unit&gt; since &lt;date&gt;". */
	public static boolean isTimeVariable(Variable variable) {
		String units = variable.getUnitsString();
		if (units == null || !units.toLowerCase().contains(" since ")) return false;
		try {
			return readTimeUnit(variable).getDateOrigin() != null;
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean isTimeAxis(Variable variable) {
		if (attributeEquals(variable, "standard_name", "forecast_reference_time")) return false;
		return attributeEquals(variable, "standard_name", "time") || attributeEquals(variable, "axis", "T") || isTimeVariable(variable);
	}

	/**
	 * The time of the variable: a time coordinate over its own dimensions, from its dimensions, its coordinates
	 * attribute, or named time_&lt;variable&gt; (sparse and non-equidistant layouts). Null if none.
	 */
	public static Variable getTimeVariableForVariable(Variable variable, NetcdfFile netcdfFile) {
		List<String> names = new ArrayList<>();
		for (Dimension dimension : variable.getDimensions()) names.add(dimension.getShortName());
		String coordinates = getAttributeStringValue(variable, "coordinates");
		if (coordinates != null) names.addAll(Arrays.asList(coordinates.trim().split("\\s+")));
		names.add("time_" + variable.getShortName());
		for (String name : names) {
			Variable timeVariable = netcdfFile.findVariable(name);
			if (timeVariable == null || timeVariable.getRank() == 0 || !isTimeAxis(timeVariable)) continue;
			if (variable.getDimensions().containsAll(timeVariable.getDimensions())) return timeVariable;
		}
		return null;
	}

	/** The single time of a file without time dimension: its first scalar or 1D time coordinate, else Long.MIN_VALUE. */
	public static long getTimeFromTimeCoordinate(NetcdfFile netcdfFile) {
		for (Variable variable : netcdfFile.getVariables()) {
			if (variable.getRank() <= 1 && isTimeAxis(variable)) {
				long time = firstTime(variable);
				if (time != Long.MIN_VALUE) return time;
			}
		}
		return Long.MIN_VALUE;
	}

	private static long firstTime(Variable variable) {
		try {
			long[] times = readTimes(variable);
			return times.length == 0 ? Long.MIN_VALUE : times[0];
		} catch (Exception e) {
			log.debug("No time in " + variable.getFullName() + ": " + e.getMessage());
			return Long.MIN_VALUE;
		}
	}

	/** The forecast_reference_time named in the coordinates attribute of the variable, else that of the file. */
	public static long getForecastReferenceTime(Variable variable, NetcdfFile netcdfFile) {
		String coordinates = getAttributeStringValue(variable, "coordinates");
		for (String name : coordinates == null ? new String[0] : coordinates.trim().split("\\s+")) {
			Variable coordinate = netcdfFile.findVariable(name);
			if (coordinate != null && attributeEquals(coordinate, "standard_name", "forecast_reference_time")) return firstTime(coordinate);
		}
		return getForecastReferenceTime(netcdfFile);
	}

	/** The first value of the variable with standard_name (or name) forecast_reference_time, Long.MIN_VALUE if none. */
	public static long getForecastReferenceTime(NetcdfFile netcdfFile) {
		Variable variable = findVariableByStandardName(netcdfFile, "forecast_reference_time");
		if (variable == null) variable = netcdfFile.findVariable("forecast_reference_time");
		return variable == null ? Long.MIN_VALUE : firstTime(variable);
	}

	/** The date variable (yyyyMMdd values) of files that store date and time of day apart. */
	public static Variable findDateVariable(NetcdfFile netcdfFile) {
		return netcdfFile.findVariable("date");
	}

	/** The time-of-day variable (HHmmss values) that goes with {@link #findDateVariable}; no CF time. */
	public static Variable findTimeVariable(NetcdfFile netcdfFile) {
		Variable variable = netcdfFile.findVariable("time");
		return variable == null || isTimeVariable(variable) ? null : variable;
	}

	public static Variable findForecastDateVariable(NetcdfFile netcdfFile) {
		return netcdfFile.findVariable("forecast_date");
	}

	public static Variable findForecastTimeVariable(NetcdfFile netcdfFile) {
		return netcdfFile.findVariable("forecast_time");
	}

	/** The index range of the ascending times within the period, null when none is. */
	public static Range determineWantedTimeIndexRange(long[] times, Period period) {
		int first = -1;
		int last = -1;
		for (int i = 0; i < times.length; i++) {
			if (!period.contains(times[i])) continue;
			if (first == -1) first = i;
			last = i;
		}
		return first == -1 ? null : range(first, last);
	}

	private static Range range(int first, int last) {
		try {
			return new Range(first, last);
		} catch (InvalidRangeException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static int[] createOrigin(Variable variable) {
		return new int[variable.getRank()];
	}

	public static Array readData(Variable variable, int[] origin, int[] shape) throws IOException {
		try {
			return variable.read(origin, shape);
		} catch (InvalidRangeException e) {
			throw new IOException("Cannot read " + variable.getFullName() + ": " + e.getMessage(), e);
		}
	}

	/** The values along the dimension left free, the forecast, station and ensemble dimensions fixed at the indexes given (-1: not fixed). */
	public static float[] readValues(Variable variable, int forecastDimensionIndex, int stationDimensionIndex, int ensembleDimensionIndex, int forecastIndex, int stationIndex, int ensembleIndex) throws IOException {
		int[] origin = createOrigin(variable);
		int[] shape = variable.getShape();
		int[] dimensions = {forecastDimensionIndex, stationDimensionIndex, ensembleDimensionIndex};
		int[] indexes = {forecastIndex, stationIndex, ensembleIndex};
		for (int i = 0; i < 3; i++) {
			if (dimensions[i] < 0 || indexes[i] < 0) continue;
			origin[dimensions[i]] = indexes[i];
			shape[dimensions[i]] = 1;
		}
		return (float[]) readData(variable, origin, shape).get1DJavaArray(DataType.FLOAT);
	}

	/** values[other][time]; dimensions of length 1 may be present, other -1 gives one row. */
	public static float[][] getFloatValues2D(Array array, int timeDimensionIndex, int otherDimensionIndex) {
		float[][][] values = getFloatValues(array, timeDimensionIndex, otherDimensionIndex, -1);
		float[][] res = new float[values.length][];
		for (int i = 0; i < res.length; i++) res[i] = values[i][0];
		return res;
	}

	/** values[dimension1][dimension2][time], time being the remaining dimension. */
	public static float[][][] getFloatValues3D(Array array, int dimension1Index, int dimension2Index) {
		int[] shape = array.getShape();
		int timeDimensionIndex = -1;
		for (int i = shape.length - 1; i >= 0; i--) {
			if (i != dimension1Index && i != dimension2Index && (timeDimensionIndex == -1 || shape[i] > 1)) timeDimensionIndex = i;
		}
		return getFloatValues(array, timeDimensionIndex, dimension1Index, dimension2Index);
	}

	private static float[][][] getFloatValues(Array array, int timeDimensionIndex, int dimension1Index, int dimension2Index) {
		int[] shape = array.getShape();
		int[] strides = new int[shape.length];
		for (int i = shape.length - 1, stride = 1; i >= 0; stride *= shape[i--]) strides[i] = stride;
		float[] values = (float[]) array.get1DJavaArray(DataType.FLOAT);
		int n1 = dimension1Index < 0 ? 1 : shape[dimension1Index];
		int n2 = dimension2Index < 0 ? 1 : shape[dimension2Index];
		int nt = timeDimensionIndex < 0 ? 1 : shape[timeDimensionIndex];
		float[][][] res = new float[n1][n2][nt];
		for (int i = 0; i < n1; i++) {
			for (int j = 0; j < n2; j++) {
				for (int t = 0; t < nt; t++) {
					res[i][j][t] = values[(dimension1Index < 0 ? 0 : i * strides[dimension1Index]) + (dimension2Index < 0 ? 0 : j * strides[dimension2Index]) + (timeDimensionIndex < 0 ? 0 : t * strides[timeDimensionIndex])];
				}
			}
		}
		return res;
	}

	public static double[] readZCoordinates(Variable zVariable) {
		try {
			return zVariable.getRank() == 1 ? (double[]) zVariable.read().get1DJavaArray(DataType.DOUBLE) : null;
		} catch (IOException e) {
			log.debug("Cannot read z coordinates " + zVariable.getFullName() + ": " + e.getMessage());
			return null;
		}
	}

	/** values[row][column] of a 2D variable; a 1D variable gives one row. */
	public static double[][] readVariable2DArray(NetcdfFile netcdfFile, String variableName) throws IOException {
		Variable variable = netcdfFile.findVariable(variableName);
		if (variable == null) throw new IOException("Variable " + variableName + " not found in " + netcdfFile.getLocation());
		return read2D(variable);
	}

	private static double[][] read2D(Variable variable) throws IOException {
		double[] values = (double[]) variable.read().get1DJavaArray(DataType.DOUBLE);
		int cols = variable.getRank() == 0 ? 1 : variable.getShape(variable.getRank() - 1);
		double[][] res = new double[cols == 0 ? 0 : values.length / cols][];
		for (int i = 0; i < res.length; i++) res[i] = Arrays.copyOfRange(values, i * cols, (i + 1) * cols);
		return res;
	}

	/** True for a 1D y coordinate, or a 2D one with a constant value per row. */
	public static boolean isGridRectangular(Variable yVariable) throws IOException {
		if (yVariable == null || yVariable.getRank() <= 1) return true;
		if (yVariable.getRank() != 2) return false;
		for (double[] row : read2D(yVariable)) {
			for (double value : row) if (Double.compare(value, row[0]) != 0) return false;
		}
		return true;
	}

	/** The values of one time step (z layer, ensemble member) of a grid variable, in the order of the geometry. */
	public static float[] readCoverageValues(NetcdfFile netcdfFile, Variable variable, int zIndex, int ensembleIndex, int timeIndex, Geometry geometry) throws IOException {
		return readCoverageValues(variable, new int[] {-1, findEnsembleDimensionIndex(variable), findTimeDimensionIndex(variable), findZDimensionIndex(variable)},
				new int[] {-1, ensembleIndex, timeIndex, zIndex}, findYDimensionIndex(variable), findXDimensionIndex(variable), geometry);
	}

	public static float[] readCoverageValues(GridDatatype gridDatatype, int runTimeIndex, int zIndex, int ensembleIndex, int timeIndex, Geometry geometry) throws IOException {
		return readCoverageValues(gridDatatype.getVariable(), new int[] {gridDatatype.getRunTimeDimensionIndex(), gridDatatype.getEnsembleDimensionIndex(), gridDatatype.getTimeDimensionIndex(), gridDatatype.getZDimensionIndex()},
				new int[] {runTimeIndex, ensembleIndex, timeIndex, zIndex}, gridDatatype.getYDimensionIndex(), gridDatatype.getXDimensionIndex(), geometry);
	}

	/**
	 * The grid rows x cols (y, x) in row order, every other dimension fixed at its index (0 when none is given).
	 * Packed (integer) data is scaled; missing values become NaN.
	 */
	private static float[] readCoverageValues(Variable variable, int[] dimensionIndexes, int[] indexes, int yDimensionIndex, int xDimensionIndex, Geometry geometry) throws IOException {
		int[] origin = createOrigin(variable);
		int[] shape = variable.getShape();
		for (int i = 0; i < shape.length; i++) {
			if (i == yDimensionIndex || i == xDimensionIndex) continue;
			shape[i] = 1;
		}
		for (int i = 0; i < dimensionIndexes.length; i++) if (dimensionIndexes[i] >= 0 && indexes[i] >= 0) origin[dimensionIndexes[i]] = indexes[i];
		float[] values = (float[]) readData(variable, origin, shape).get1DJavaArray(DataType.FLOAT);
		if (xDimensionIndex >= 0 && xDimensionIndex < yDimensionIndex) {
			int rows = shape[yDimensionIndex];
			int cols = shape[xDimensionIndex];
			float[] transposed = new float[values.length];
			for (int i = 0; i < values.length; i++) transposed[i % rows * cols + i / rows] = values[i];
			values = transposed;
		}
		if (values.length != geometry.size()) throw new IOException("Grid of " + variable.getFullName() + " has " + values.length + " cells, the geometry " + geometry.size());
		boolean packed = variable.getDataType().isIntegral();
		convertFloatValuesFromNetcdf(values, getMissingValueFloat(variable), packed ? getScaleFactor(variable) : 1f, packed ? getOffSet(variable) : 0f);
		return values;
	}

	/**
	 * The reference to the grid section of the variable at origin/shape: the y rows given, and per x range (one, or
	 * two for a longitude range that crosses the file's edge) its columns. The ensemble dimension index is the one
	 * after the time dimension has been sliced away.
	 */
	public static NetcdfVariableSectionReference readGridData(String url, Variable variable, int[] origin, int[] shape, int timeDimensionIndex, int ensembleDimensionIndex,
			int xDimensionIndex, int yDimensionIndex, int rows, List<Range> xRanges) {
		int[] leftOrigin = origin.clone();
		int[] leftShape = shape.clone();
		int[] rightOrigin = null;
		int[] rightShape = null;
		int leftCols = 1;
		int rightCols = 0;
		if (xDimensionIndex >= 0) {
			Range left = xRanges.get(0);
			leftOrigin[xDimensionIndex] = left.first();
			leftShape[xDimensionIndex] = leftCols = left.length();
			if (xRanges.size() > 1) {
				rightOrigin = origin.clone();
				rightShape = shape.clone();
				rightOrigin[xDimensionIndex] = xRanges.get(1).first();
				rightShape[xDimensionIndex] = rightCols = xRanges.get(1).length();
			}
		}
		List<String> oddDimensionNames = new ArrayList<>();
		for (Dimension dimension : variable.getDimensions()) {
			if (!NetcdfVariableSectionReference.isRegularDimensionName(dimension.getShortName())) oddDimensionNames.add(dimension.getShortName());
		}
		return new NetcdfVariableSectionReference(url, variable.getFullName(), oddDimensionNames.toArray(new String[0]), rows, leftCols, rightCols, leftOrigin, leftShape,
				rightOrigin, rightShape, (short) timeDimensionIndex, (short) ensembleDimensionIndex, (short) xDimensionIndex, (short) yDimensionIndex);
	}

	/**
	 * The geometry of the grid of the variable. Without an overruling (configured) geometry it is made from the
	 * coordinates in the file (see {@link #getGeometryForVariable}). With one, the ranges of the file's 1D axes that
	 * cover it are set, in the order of the rows and columns after flipping the axes to north-west first; x may take
	 * two ranges where the longitudes of the file wrap around within the configured grid.
	 */
	public static Geometry determineImportGeometry(NetcdfFile netcdfFile, Geometry overrulingGeometry, Variable variable, Variable xVariable, Variable yVariable,
			int rows, int cols, boolean[] nonRectangularGrid, List<Range> xRanges, List<Range> yRanges, boolean noXDimension, boolean temporaryImport) throws IOException {
		nonRectangularGrid[0] = !isGridRectangular(yVariable);
		if (overrulingGeometry == null) {
			GeoDatum geoDatum = getGeoDatumForDataVariable(netcdfFile, variable);
			return getGeometryForVariable(netcdfFile, variable, xVariable, yVariable, geoDatum == null ? GeoDatum.WGS_1984 : geoDatum, rows, cols, new boolean[1], noXDimension, temporaryImport);
		}
		if (noXDimension || xVariable == null || yVariable == null || xVariable.getRank() != 1 || yVariable.getRank() != 1 || !overrulingGeometry.getType().isGrid()) return overrulingGeometry;
		int size = overrulingGeometry.size();
		int gridCols = overrulingGeometry.getCols();
		double[] xs = {overrulingGeometry.getX(0), overrulingGeometry.getX(gridCols - 1), overrulingGeometry.getX(size - gridCols), overrulingGeometry.getX(size - 1)};
		double[] ys = {overrulingGeometry.getY(0), overrulingGeometry.getY(gridCols - 1), overrulingGeometry.getY(size - gridCols), overrulingGeometry.getY(size - 1)};
		List<Range> y = coveringRanges((double[]) yVariable.read().get1DJavaArray(DataType.DOUBLE), ys, false, false);
		List<Range> x = coveringRanges((double[]) xVariable.read().get1DJavaArray(DataType.DOUBLE), xs, true, contains(ALLOWED_LONGITUDE_UNITS, xVariable.getUnitsString()));
		if (y == null || x == null || y.size() != 1 || y.get(0).length() != overrulingGeometry.getRows() || x.stream().mapToInt(Range::length).sum() != gridCols) {
			if (overrulingGeometry.getRows() != rows || gridCols != cols) throw new IOException("The grid definition found in the file is different than that defined in the overruling geometry in the grid configuration."
					+ " Please check that these are the same.");
			log.debug("Configured grid of " + variable.getFullName() + " does not match a part of the grid in " + netcdfFile.getLocation() + ", the whole grid is read");
			return overrulingGeometry;
		}
		yRanges.set(0, y.get(0));
		xRanges.clear();
		xRanges.addAll(x);
		return overrulingGeometry;
	}

	/**
	 * Ranges of the axis values within the extent of the wanted values (with half a cell margin), counted from the end
	 * for an axis that is flipped on import (ascending y, descending x); null when none or not contiguous.
	 */
	private static List<Range> coveringRanges(double[] axis, double[] wanted, boolean x, boolean longitude) {
		if (axis.length < 2) return null;
		double min = Arrays.stream(wanted).min().getAsDouble();
		double max = Arrays.stream(wanted).max().getAsDouble();
		boolean flipped = x == axis[1] < axis[0];
		double margin = Math.abs(axis[1] - axis[0]) / 2;
		List<Range> res = new ArrayList<>();
		int runStart = -1;
		for (int k = 0; k < axis.length; k++) {
			double value = axis[flipped ? axis.length - 1 - k : k];
			// a longitude is taken in the 360 degrees from the west edge of the wanted grid
			if (longitude) value = min - margin + ((value - min + margin) % 360 + 360) % 360;
			boolean in = value >= min - margin && value <= max + margin;
			if (in && runStart == -1) runStart = k;
			if (runStart != -1 && (!in || k == axis.length - 1)) {
				res.add(range(runStart, in ? k : k - 1));
				runStart = -1;
			}
		}
		// two runs only where the longitudes wrap: the run at the end of the axis lies west of the one at its start
		if (res.size() == 2 && (!longitude || res.get(0).first() != 0 || res.get(1).last() != axis.length - 1)) return null;
		if (res.size() == 2) res.add(res.remove(0));
		return res.isEmpty() || res.size() > 2 ? null : res;
	}

	/**
	 * The grid of rows (y) x cols (x) cells of the variable from its coordinate variables, in the order of the file:
	 * equidistant 1D axes give a regular grid from north-west (reverseOrderRows[0] tells that the file runs from the
	 * south), other axes a quadrilateral grid in file order. Without x dimension the y dimension lists points. Longitudes
	 * are WGS 1984; projection axes are in m (the unit of the projection datums).
	 */
	public static Geometry getGeometryForVariable(NetcdfFile netcdfFile, Variable variable, Variable xVariable, Variable yVariable, GeoDatum geoDatum,
			int rows, int cols, boolean[] reverseOrderRows, boolean noXDimension, boolean temporary) throws IOException {
		reverseOrderRows[0] = false;
		if (xVariable == null || yVariable == null) return null;
		if (isAxis(xVariable, AxisType.Lon)) geoDatum = GeoDatum.WGS_1984;
		double[] xs = readCoordinates(xVariable, geoDatum);
		double[] ys = readCoordinates(yVariable, geoDatum);
		if (noXDimension || cols == 1 && xs.length == rows && ys.length == rows) return new PointsGeometry(geoDatum, xs, ys, 0.0);
		if (xs.length == cols && ys.length == rows) {
			if (cols > 1 && rows > 1 && isEquidistant(xs) && isEquidistant(ys) && xs[1] > xs[0]) {
				reverseOrderRows[0] = ys[1] > ys[0];
				return GeometryUtils.createRegularGrid(geoDatum, rows, cols, xs[0], reverseOrderRows[0] ? ys[rows - 1] : ys[0], xs[1] - xs[0], Math.abs(ys[1] - ys[0]));
			}
			double[] gridXs = new double[rows * cols];
			double[] gridYs = new double[rows * cols];
			for (int i = 0; i < gridXs.length; i++) {
				gridXs[i] = xs[i % cols];
				gridYs[i] = ys[i / cols];
			}
			xs = gridXs;
			ys = gridYs;
		}
		if (xs.length != rows * cols || ys.length != rows * cols) return null;
		if (yVariable.getRank() == 2 && yVariable.getDimension(0).getLength() != rows) {
			xs = transpose(xs, rows, cols);
			ys = transpose(ys, rows, cols);
		}
		return GeometryUtils.createQuadrilateralGrid(geoDatum, rows, cols, xs, ys, null, null);
	}

	private static double[] transpose(double[] values, int rows, int cols) {
		double[] res = new double[values.length];
		for (int i = 0; i < values.length; i++) res[i % rows * cols + i / rows] = values[i];
		return res;
	}

	private static boolean isEquidistant(double[] values) {
		double step = values[1] - values[0];
		for (int i = 2; i < values.length; i++) if (Math.abs(values[i] - values[i - 1] - step) > Math.abs(step) * 1e-4) return false;
		return step != 0;
	}

	/** Values with missing values as NaN, in the m of a projection datum when given in km. */
	private static double[] readCoordinates(Variable variable, GeoDatum geoDatum) throws IOException {
		double[] values = (double[]) variable.read().get1DJavaArray(DataType.DOUBLE);
		double missingValue = getMissingValueDouble(variable);
		boolean km = geoDatum != GeoDatum.WGS_1984 && "km".equals(variable.getUnitsString());
		for (int i = 0; i < values.length; i++) {
			if (values[i] == missingValue) values[i] = Double.NaN;
			else if (km) values[i] *= 1000;
		}
		return values;
	}

	/**
	 * The quadrilateral grid of the latitude/longitude (else projection x/y) coordinates in the file, with the corners
	 * of their bounds variables when present (for the grid cell shape files).
	 */
	public static Geometry getQuadrilateralGridGeometry(NetcdfFile netcdfFile) throws IOException {
		String[] names = netcdfFile.getVariables().stream().map(Variable::getShortName).toArray(String[]::new);
		Variable yVariable = getLatitudeCoordinateVariable(netcdfFile, names);
		Variable xVariable = getLongitudeCoordinateVariable(netcdfFile, names);
		GeoDatum geoDatum = GeoDatum.WGS_1984;
		if (xVariable == null || yVariable == null) {
			xVariable = getXCoordinateVariable(netcdfFile, names);
			yVariable = getYCoordinateVariable(netcdfFile, names);
			if (xVariable == null || yVariable == null) throw new IOException("No latitude/longitude or x/y coordinates in " + netcdfFile.getLocation());
			for (Variable variable : netcdfFile.getVariables()) {
				GeoDatum datum = getGeoDatumForDataVariable(netcdfFile, variable);
				if (datum != null) geoDatum = datum;
			}
		}
		int rows = yVariable.getShape(0);
		int cols = xVariable.getRank() == 2 ? xVariable.getShape(1) : xVariable.getShape(0);
		Geometry grid = getGeometryForVariable(netcdfFile, yVariable, xVariable, yVariable, geoDatum, rows, cols, new boolean[1], false, false);
		Variable xBounds = getBoundsVariableForVariable(netcdfFile, xVariable);
		Variable yBounds = getBoundsVariableForVariable(netcdfFile, yVariable);
		if (grid == null || xBounds == null || yBounds == null || xBounds.getShape(xBounds.getRank() - 1) != 4 || xBounds.getSize() != 4L * grid.size()) return grid;
		double[] xs = new double[grid.size()];
		double[] ys = new double[grid.size()];
		for (int i = 0; i < xs.length; i++) {
			xs[i] = grid.getX(i);
			ys[i] = grid.getY(i);
		}
		return GeometryUtils.createQuadrilateralGrid(geoDatum, grid.getRows(), grid.getCols(), xs, ys, readCoordinates(xBounds, geoDatum), readCoordinates(yBounds, geoDatum));
	}

	/**
	 * The datum of the CF grid_mapping of the variable (the variable its grid_mapping attribute names, with a
	 * grid_mapping_name and the CF parameters of that projection); null when the variable has none or it is unknown.
	 */
	public static GeoDatum getGeoDatumForDataVariable(NetcdfFile netcdfFile, Variable variable) {
		String gridMappingName = getAttributeStringValue(variable, "grid_mapping");
		Variable mapping = gridMappingName == null ? null : netcdfFile.findVariable(gridMappingName.trim());
		String name = getAttributeStringValue(mapping, "grid_mapping_name");
		if (name == null) return null;
		double equatorRadius = number(mapping, "earth_radius", 0, number(mapping, "semi_major_axis", 0, Double.NaN));
		double inverseFlattening = number(mapping, "inverse_flattening", 0, Double.NaN);
		double poleRadius = number(mapping, "semi_minor_axis", 0, Double.isNaN(inverseFlattening) || inverseFlattening == 0 ? equatorRadius : equatorRadius * (1 - 1 / inverseFlattening));
		double radius = Double.isNaN(equatorRadius) ? 6371000 : equatorRadius;
		double originLatitude = number(mapping, "latitude_of_projection_origin", 0, 0);
		double centralLongitude = number(mapping, "longitude_of_central_meridian", 0, number(mapping, "longitude_of_projection_origin", 0, 0));
		double standardParallel1 = number(mapping, "standard_parallel", 0, Double.NaN);
		double standardParallel2 = number(mapping, "standard_parallel", 1, standardParallel1);
		GeoPoint origin = new Wgs1984Point(originLatitude, centralLongitude);
		switch (name.trim()) {
			case "latitude_longitude":
				return GeoDatum.WGS_1984;
			case "albers_conical_equal_area":
				return AlbersEqualAreaPoint.getGeoDatum(origin, standardParallel1, standardParallel2, radius, Double.isNaN(poleRadius) ? radius : poleRadius);
			case "azimuthal_equidistant":
				return AzimuthalEquidistantPoint.getGeoDatum(origin, radius, Double.isNaN(poleRadius) ? radius : poleRadius);
			case "lambert_azimuthal_equal_area":
				return LambertAzimuthalEqualAreaPoint.getGeoDatum(origin, radius);
			case "lambert_conformal_conic":
				return LambertConformalConicPoint.getGeoDatum(origin, standardParallel1, standardParallel2);
			case "mercator":
				return MercatorPoint.getGeoDatum(centralLongitude, Double.isNaN(standardParallel1) ? 0 : standardParallel1);
			case "polar_stereographic": {
				double scale = number(mapping, "scale_factor_at_projection_origin", 0, Double.NaN);
				// a sphere needs the scale; CF gives it or the latitude of true scale
				if (Double.isNaN(equatorRadius) && Double.isNaN(scale)) scale = Double.isNaN(standardParallel1) ? 1 : (1 + Math.sin(Math.toRadians(Math.abs(standardParallel1)))) / 2;
				GeoPoint pole = new Wgs1984Point(originLatitude, number(mapping, "straight_vertical_longitude_from_pole", 0, centralLongitude));
				return PolarStereographicPoint.getGeoDatum(pole, standardParallel1, scale, equatorRadius, poleRadius);
			}
			case "transverse_mercator":
				return TransverseMercatorPoint.getGeoDatum(origin, number(mapping, "scale_factor_at_central_meridian", 0, 1));
			default:
				log.warn("Grid mapping " + name + " of " + variable.getFullName() + " in " + netcdfFile.getLocation() + " is not supported");
				return null;
		}
	}

	public static void copyAttributes(Variable variable, Variable.Builder<?> builder, NetcdfFileFormat format) {
		for (Attribute attribute : variable.attributes()) {
			// netCDF-3 has no string attributes other than text and no attributes of the netCDF-4 library itself
			if (format == NetcdfFileFormat.NETCDF3 && attribute.getShortName().startsWith("_") && !attribute.getShortName().equals("_FillValue")) continue;
			builder.addAttribute(attribute);
		}
	}

	public static void copyValues(NetcdfFormatWriter writer, Variable destination, Variable source) throws IOException, InvalidRangeException {
		writer.write(destination.getFullName(), source.read());
	}

	public static Dimension getNewDimension(NetcdfFormatWriter.Builder<?> builder, String name, int length) {
		return builder.addDimension(name, length);
	}

	public static void logImportStatus(boolean dataFound, boolean imported, NetcdfFile netcdfFile) {
		logImportStatus(dataFound, imported, netcdfFile.getLocation());
	}

	public static void logImportStatus(boolean dataFound, boolean imported, FeatureDataset featureDataset) {
		logImportStatus(dataFound, imported, featureDataset.getLocation());
	}

	private static void logImportStatus(boolean dataFound, boolean imported, String location) {
		if (!dataFound) log.warn("Import.Warn: no importable time series (variables with a time) found in " + location);
		else if (!imported) log.info("Import.Info: none of the time series in " + location + " is wanted, nothing imported");
		else log.debug("Import of " + location + " finished");
	}


	// ---- end of finders and readers ----

	// ---- writer helpers (exporters) ----

	/** All NetCDF files are written under this lock (the native netCDF-4 library is not thread safe). */
	public static final AutoLock NC4_WRITE_LOCK = new AutoLock("NetcdfUtils.NC4_WRITE_LOCK");

	/** The netCDF default fill value of floats (NC_FILL_FLOAT). */
	private static final float NC_FILL_FLOAT = 9.96921E36f;
	/** Longest path the native netCDF library opens on every platform (MAX_PATH less the terminating character). */
	private static final int MAX_PATH_LENGTH = 259;
	private static final int ID_LENGTH = 64;
	private static final int NAME_LENGTH = 255;
	private static final String[] CELL_METHODS = {"point", "sum", "maximum", "median", "mid_range", "minimum", "mean", "mode", "standard_deviation", "variance"};

	public static float getDefaultMissingValue() {
		return NC_FILL_FLOAT;
	}

	/**
	 * There is no native netCDF-C library in this build: a file asked for in netCDF-4 format is written in the
	 * classic format by the netCDF-Java writer.
	 */
	public static void initNc4Lib() {
		log.info("No native netCDF-4 library available, netCDF-4 files are written in the netCDF classic format");
	}

	public static void validateNetcdfFileLength(String path) {
		if (path.length() > MAX_PATH_LENGTH) throw new IllegalArgumentException("Path of NetCDF file longer than " + MAX_PATH_LENGTH + " characters: " + path);
	}

	public static boolean containsDataForExport(String path, Map<String, TimeSeriesHeader> locations, Map<String, TimeSeriesHeader> parameters) {
		if (!locations.isEmpty() && !parameters.isEmpty()) return true;
		log.warn("No locations or parameters to export, no NC file ({}) will be created", path);
		return false;
	}

	/** A series with an ensemble member, or of an ensemble other than "main" (the default), is an ensemble member. */
	public static boolean isPartOfEnsemble(TimeSeriesHeader header) {
		String ensembleId = header.getEnsembleId();
		return header.getEnsembleMemberIndex() != -1 || header.getEnsembleMemberId() != null
				|| ensembleId != null && !ensembleId.isEmpty() && !ensembleId.equalsIgnoreCase("main");
	}

	/** Position of the header's member in the realization dimension, -1 when it is no ensemble member. */
	public static int getRealizationIndex(TimeSeriesHeader header, List<Integer> ensembleIndices) {
		return isPartOfEnsemble(header) ? ensembleIndices.indexOf(header.getEnsembleMemberIndex()) : -1;
	}

	/** The CF standard name with its modifier ("air_temperature standard_error"), null without standard name. */
	public static String getStandardNameString(StandardName standardName, String modifier) {
		if (standardName == null) return null;
		return modifier == null || modifier.isEmpty() ? standardName.getId() : standardName.getId() + ' ' + modifier;
	}

	/** The CF cell method named by one of the header's qualifiers (e.g. "mean", "sum"), null when there is none. */
	public static String getCellMethod(TimeSeriesHeader header) {
		for (int i = 0, n = header.getQualifierCount(); i < n; i++) {
			for (String method : CELL_METHODS) {
				if (method.equalsIgnoreCase(header.getQualifierId(i))) return method;
			}
		}
		return null;
	}

	/** Station data are located by lat and lon, and by the forecast reference time variable of their forecast time. */
	public static String getCoordinatesAttribute(Map<Long, ForecastReferenceTimeVariableProperties> forecastReferenceTimeVariables, TimeSeriesHeader header) {
		ForecastReferenceTimeVariableProperties properties = forecastReferenceTimeVariables.get(header.getForecastTime());
		return properties == null ? "lat lon" : "lat lon " + properties.getForecastReferenceTimeVariableName();
	}

	/** Time series property name -> global attribute name (see TIME_SERIES_PROPERTY_ATTRIBUTE_KEY_PREFIX). */
	public static Map<String, String> getTimeSeriesExportPropertyAttributes(Properties properties) {
		Map<String, String> attributes = new LinkedHashMap<>();
		if (properties == null) return attributes;
		for (int i = 0, n = properties.size(); i < n; i++) {
			String key = properties.getKey(i);
			if (key.startsWith(TIME_SERIES_PROPERTY_ATTRIBUTE_KEY_PREFIX)) attributes.put(key.substring(TIME_SERIES_PROPERTY_ATTRIBUTE_KEY_PREFIX.length()), properties.getString(i));
		}
		return attributes;
	}

	/** Time in minutes since 1970-01-01 00:00 in the given time zone, e.g. "minutes since 1970-01-01 00:00:00.0 +0100". */
	public static String createTimeUnitString(TimeZone timeZone) {
		int minutes = timeZone.getRawOffset() / 60000;
		return String.format(Locale.ROOT, "minutes since 1970-01-01 00:00:00.0 %c%02d%02d", minutes < 0 ? '-' : '+', Math.abs(minutes) / 60, Math.abs(minutes) % 60);
	}

	/** Dimension and coordinate variable "time"; a negative count makes the dimension unlimited. */
	public static Dimension createTimeVariable(NetcdfFormatWriter.Builder builder, int timeCount, String timeUnit) {
		return createSpecificTimeVariable(builder, timeCount, timeUnit, "time");
	}

	public static Dimension createSpecificTimeVariable(NetcdfFormatWriter.Builder builder, int timeCount, String timeUnit, String name) {
		Dimension dimension = timeCount < 0 ? builder.addUnlimitedDimension(name) : builder.addDimension(name, timeCount);
		addAttributes(builder.addVariable(name, DataType.DOUBLE, List.of(dimension)), "standard_name", "time", "long_name", name, "units", timeUnit, "axis", "T");
		return dimension;
	}

	public static void writeTimeVariableValues(NetcdfFormatWriter writer, TimeSeriesContent content, String timeUnit) throws IOException {
		DateUnit unit = dateUnit(timeUnit);
		double[] values = new double[content.getContentTimeCount()];
		for (int i = 0; i < values.length; i++) {
			content.setContentTimeIndex(i);
			values[i] = unit.makeValue(new Date(content.getTime()));
		}
		write(writer, "time", null, Array.factory(DataType.DOUBLE, new int[]{values.length}, values));
	}

	/**
	 * One scalar variable per distinct forecast time (Long.MIN_VALUE = none): "analysis_time", "analysis_time_1", ...
	 * with standard name forecast_reference_time. The values are ForecastReferenceTimeVariableProperties; the type
	 * parameter only lets a caller keep the map under another declared value type.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Map<Long, T> createForecastReferenceTimeVariables(NetcdfFormatWriter.Builder builder, long[] forecastTimes, String timeUnit) {
		Map<Long, ForecastReferenceTimeVariableProperties> variables = new LinkedHashMap<>();
		for (long forecastTime : forecastTimes) {
			if (forecastTime == Long.MIN_VALUE || variables.containsKey(forecastTime)) continue;
			String name = variables.isEmpty() ? "analysis_time" : "analysis_time_" + variables.size();
			addAttributes(builder.addVariable(name, DataType.DOUBLE, List.of()), "standard_name", "forecast_reference_time", "long_name", "forecast_reference_time", "units", timeUnit);
			ForecastReferenceTimeVariableProperties properties = new ForecastReferenceTimeVariableProperties();
			properties.setForecastReferenceTimeVariableName(name);
			variables.put(forecastTime, properties);
		}
		return (Map<Long, T>) variables;
	}

	public static void writeForecastReferenceTimeVariableValues(NetcdfFormatWriter writer, Map<Long, ?> variables, String timeUnit) throws IOException {
		DateUnit unit = dateUnit(timeUnit);
		for (Map.Entry<Long, ?> entry : variables.entrySet()) {
			String name = ((ForecastReferenceTimeVariableProperties) entry.getValue()).getForecastReferenceTimeVariableName();
			write(writer, name, null, Array.factory(DataType.DOUBLE, new int[0], new double[]{unit.makeValue(new Date(entry.getKey()))}));
		}
	}

	public static Dimension createRealizationVariable(NetcdfFormatWriter.Builder builder, int count) {
		Dimension dimension = builder.addDimension("realization", count);
		addAttributes(builder.addVariable("realization", DataType.INT, List.of(dimension)), "standard_name", "realization", "long_name", "Index of an ensemble member within an ensemble", "units", "1");
		return dimension;
	}

	public static void writeRealizationVariableValues(NetcdfFormatWriter writer, List<Integer> ensembleIndices) throws IOException {
		int[] values = new int[ensembleIndices.size()];
		for (int i = 0; i < values.length; i++) values[i] = ensembleIndices.get(i);
		write(writer, "realization", null, Array.factory(DataType.INT, new int[]{values.length}, values));
	}

	/** Station id (cf_role timeseries_id) and station name variables, char arrays along the stations dimension. */
	public static void createStationVariables(NetcdfFormatWriter.Builder builder, Dimension stations, String idVariableName, String nameVariableName) {
		addStringVariable(builder, stations, idVariableName, ID_LENGTH, "long_name", "station identification code", "cf_role", "timeseries_id");
		addStringVariable(builder, stations, nameVariableName, NAME_LENGTH, "long_name", "station name");
	}

	public static void writeStationVariableValues(NetcdfFormatWriter writer, Collection<TimeSeriesHeader> headers, String idVariableName, String nameVariableName) throws IOException {
		String[] ids = new String[headers.size()];
		String[] names = new String[ids.length];
		int i = 0;
		for (TimeSeriesHeader header : headers) {
			ids[i] = header.getLocationId();
			names[i++] = header.getLocationName() == null ? header.getLocationId() : header.getLocationName();
		}
		writeStrings(writer, idVariableName, ids);
		writeStrings(writer, nameVariableName, names);
	}

	/**
	 * Double variables x and y (with z and lat/lon when asked) along the dimension. In WGS 1984 x and y are longitude
	 * and latitude, otherwise projection coordinates in metres of the datum.
	 */
	public static void createCoordinateVariables(NetcdfFormatWriter.Builder builder, GeoDatum geoDatum, Dimension dimension, boolean latLon, boolean z) {
		List<Dimension> dimensions = List.of(dimension);
		boolean wgs = geoDatum == GeoDatum.WGS_1984;
		String datum = geoDatum == null ? "unknown datum" : geoDatum.getName();
		addCoordinateVariable(builder, "x", dimensions, wgs ? "longitude" : "projection_x_coordinate", "x coordinate according to " + datum, wgs ? "degrees_east" : "m", "X");
		addCoordinateVariable(builder, "y", dimensions, wgs ? "latitude" : "projection_y_coordinate", "y coordinate according to " + datum, wgs ? "degrees_north" : "m", "Y");
		if (z) addCoordinateVariable(builder, "z", dimensions, "height_above_mean_sea_level", "height above mean sea level", "m", "Z").addAttribute(new Attribute("positive", "up"));
		if (!latLon) return;
		addCoordinateVariable(builder, "lat", dimensions, "latitude", "latitude", "degrees_north", null);
		addCoordinateVariable(builder, "lon", dimensions, "longitude", "longitude", "degrees_east", null);
	}

	/**
	 * Writes those of x, y, z, lat and lon that exist, from the first point of each header's geometry; x and y in the
	 * given datum (the point's own datum when null), converted through latitude and longitude when it is another one.
	 */
	public static void writeXYZVariableValues(NetcdfFormatWriter writer, Collection<TimeSeriesHeader> headers, GeoDatum geoDatum) throws IOException {
		double[][] values = new double[5][headers.size()];
		int i = 0;
		for (TimeSeriesHeader header : headers) {
			GeoPoint point = GeometryUtils.getPoint(header.getGeometry(), 0);
			boolean wgs = geoDatum == GeoDatum.WGS_1984;
			if (geoDatum != null && !wgs && !geoDatum.equals(point.getGeoDatum())) {
				EditableGeoPoint converted = geoDatum.createEditablePoint();
				converted.setLatLongZ(point.getLatitude(), point.getLongitude(), point.getZ());
				point = converted;
			}
			values[0][i] = wgs ? point.getLongitude() : point.getX();
			values[1][i] = wgs ? point.getLatitude() : point.getY();
			values[2][i] = point.getZ();
			values[3][i] = point.getLatitude();
			values[4][i++] = point.getLongitude();
		}
		String[] names = {"x", "y", "z", "lat", "lon"};
		for (int k = 0; k < names.length; k++) {
			if (writer.findVariable(names[k]) != null) write(writer, names[k], null, Array.factory(DataType.DOUBLE, new int[]{i}, values[k]));
		}
	}

	public static Dimension createThresholdIdVariable(NetcdfFormatWriter.Builder builder, int count) {
		Dimension dimension = builder.addDimension("thresholds", count);
		addStringVariable(builder, dimension, "threshold_ids", ID_LENGTH, "long_name", "threshold identification code");
		return dimension;
	}

	public static void writeThresholdIds(NetcdfFormatWriter writer, String[] thresholdIds) throws IOException {
		writeStrings(writer, "threshold_ids", thresholdIds);
	}

	/** All distinct comments of the content, "" first; declares the char variable "comments" that holds them. */
	public static UniqueList<String> createCommentVariable(NetcdfFormatWriter.Builder builder, TimeSeriesContent content) {
		UniqueList<String> comments = Clasz.strings.newUniqueList();
		comments.add("");
		int length = 1;
		for (int s = 0, n = content.getTimeSeriesCount(); s < n; s++) {
			content.setTimeSeriesIndex(s);
			for (int t = 0, m = content.getContentTimeCount(); t < m; t++) {
				content.setContentTimeIndex(t);
				String comment = content.getComment();
				if (comment == null) continue;
				comments.add(comment);
				length = Math.max(length, comment.length());
			}
		}
		addStringVariable(builder, builder.addDimension("ncomments", comments.size()), "comments", length, "long_name", "comments referred to by the comment_id variables");
		return comments;
	}

	public static ArrayObject createCommentsArray(UniqueList<String> comments) {
		ArrayString.D1 array = new ArrayString.D1(comments.size());
		for (int i = 0; i < comments.size(); i++) array.set(i, comments.get(i));
		return array;
	}

	public static void createStringPropertiesVariable(NetcdfFormatWriter.Builder builder, UniqueList<String> values, int maxLength) {
		addStringVariable(builder, builder.addDimension("nstring_property_values", values.size()), "string_property_values", Math.max(1, maxLength), "long_name", "string values referred to by the string_index_property variables");
	}

	public static void addAncillaryFlagVariable(NetcdfFormatWriter.Builder builder, String variableName, String standardName, List<Dimension> dimensions) {
		addAttributes(builder.addVariable(variableName + "_status_flag", DataType.BYTE, dimensions), "standard_name", standardName == null || standardName.isEmpty() ? null : standardName + " status_flag", "long_name", "status flag of " + variableName);
	}

	public static void addAncillaryCommentVariable(NetcdfFormatWriter.Builder builder, String variableName, List<Dimension> dimensions) {
		addAttributes(builder.addVariable(variableName + "_comment_id", DataType.SHORT, dimensions), "long_name", "index in variable comments of the comment of " + variableName);
	}

	public static void addAncillaryValueMinVariable(NetcdfFormatWriter.Builder builder, String variableName, List<Dimension> dimensions) {
		addAttributes(builder.addVariable(variableName + "_value_min", DataType.FLOAT, dimensions), "long_name", "lower bound of the value range of " + variableName);
	}

	public static void addAncillaryValueMaxVariable(NetcdfFormatWriter.Builder builder, String variableName, List<Dimension> dimensions) {
		addAttributes(builder.addVariable(variableName + "_value_max", DataType.FLOAT, dimensions), "long_name", "upper bound of the value range of " + variableName);
	}

	public static void addAncillaryTimeMinVariable(NetcdfFormatWriter.Builder builder, String variableName, List<Dimension> dimensions) {
		addAttributes(builder.addVariable(variableName + "_time_start", DataType.DOUBLE, dimensions), "long_name", "start of the time range of " + variableName).addAttribute(new Attribute("_FillValue", Double.NaN));
	}

	public static void addAncillaryTimeMaxVariable(NetcdfFormatWriter.Builder builder, String variableName, List<Dimension> dimensions) {
		addAttributes(builder.addVariable(variableName + "_time_end", DataType.DOUBLE, dimensions), "long_name", "end of the time range of " + variableName).addAttribute(new Attribute("_FillValue", Double.NaN));
	}

	/**
	 * One variable per time series property of the variable, named &lt;variable&gt;_&lt;key&gt;_&lt;type&gt;_property (a string property
	 * holds the index in string_property_values: &lt;variable&gt;_&lt;key&gt;_string_index_property), with attributes property_key
	 * and property_type. Returns the name suffixes after "&lt;variable&gt;_".
	 */
	public static List<String> addAncillaryTimeSeriesPropertyVariables(NetcdfFormatWriter.Builder builder, String variableName, List<Dimension> dimensions, Map<String, Set<Box<String, PropertyType>>> propertyTypes) {
		List<String> suffixes = new ArrayList<>();
		Set<Box<String, PropertyType>> properties = propertyTypes.get(variableName);
		if (properties == null) return suffixes;
		for (Box<String, PropertyType> property : properties) {
			PropertyType type = property.getObject1();
			String suffix = property.getObject0() + (type == PropertyType.STRING ? "_string_index_property" : '_' + type.getName() + "_property");
			Variable.Builder<?> variable = builder.addVariable(variableName + '_' + suffix, getDataType(type), dimensions);
			addAttributes(variable, "long_name", "time series property " + property.getObject0(), "property_key", property.getObject0(), "property_type", type == PropertyType.DATE_TIME ? "datetime" : type.name().toLowerCase(Locale.ROOT));
			if (type != PropertyType.STRING && type != PropertyType.INT && type != PropertyType.BOOLEAN) variable.addAttribute(fillValue(getDataType(type), -999));
			suffixes.add(suffix);
		}
		return suffixes;
	}

	/** Threshold values of the variable per station and threshold id (see createThresholdIdVariable). */
	public static Collection<String> addAncillaryThresholdVariables(NetcdfFormatWriter.Builder builder, String variableName, List<Dimension> dimensions) {
		addAttributes(builder.addVariable(variableName + "_thresholds", DataType.FLOAT, dimensions), "long_name", "thresholds of " + variableName, "coordinates", "threshold_ids");
		return List.of("thresholds");
	}

	public static void addAncillaryVariablesAttribute(Variable.Builder<?> variable, String variableName, String[] suffixes) {
		StringBuilder names = new StringBuilder();
		for (String suffix : suffixes) names.append(names.length() == 0 ? "" : " ").append(variableName).append('_').append(suffix);
		variable.addAttribute(new Attribute("ancillary_variables", names.toString()));
	}

	public static Array get1DArrayForPropertyType(PropertyType type, int times) {
		switch (getDataType(type)) {
			case INT: return new ArrayInt.D1(times, false);
			case FLOAT: return new ArrayFloat.D1(times);
			case BYTE: return new ArrayByte.D1(times, false);
			default: return new ArrayDouble.D1(times);
		}
	}

	public static Array get2DArrayForPropertyType(PropertyType type, int times, int stations) {
		switch (getDataType(type)) {
			case INT: return new ArrayInt.D2(times, stations, false);
			case FLOAT: return new ArrayFloat.D2(times, stations);
			case BYTE: return new ArrayByte.D2(times, stations, false);
			default: return new ArrayDouble.D2(times, stations);
		}
	}

	public static Array get3DArrayForPropertyType(PropertyType type, int times, int members, int stations) {
		switch (getDataType(type)) {
			case INT: return new ArrayInt.D3(times, members, stations, false);
			case FLOAT: return new ArrayFloat.D3(times, members, stations);
			case BYTE: return new ArrayByte.D3(times, members, stations, false);
			default: return new ArrayDouble.D3(times, members, stations);
		}
	}

	/** Sets the current content time's properties at [timeIndex][stationIndex]; a string property as its index in strings. */
	public static void set2DPropertyValues(TimeSeriesContent content, int stationIndex, Map<Box<String, PropertyType>, Array> arrays, int timeIndex, UniqueList<String> strings) {
		Properties properties = content.getProperties();
		for (Map.Entry<Box<String, PropertyType>, Array> entry : arrays.entrySet()) {
			PropertyType type = entry.getKey().getObject1();
			Array array = entry.getValue();
			int i = properties.indexOf(entry.getKey().getObject0());
			if (i == -1) {
				setMissingPropertyValue2D(stationIndex, timeIndex, array, type);
			} else if (type == PropertyType.STRING) {
				((ArrayInt.D2) array).set(timeIndex, stationIndex, strings.indexOf(properties.getString(i)));
			} else if (type == PropertyType.INT) {
				((ArrayInt.D2) array).set(timeIndex, stationIndex, properties.getInt(i));
			} else if (type == PropertyType.FLOAT) {
				((ArrayFloat.D2) array).set(timeIndex, stationIndex, properties.getFloat(i));
			} else if (type == PropertyType.BOOLEAN) {
				((ArrayByte.D2) array).set(timeIndex, stationIndex, properties.getBool(i) ? (byte) 1 : (byte) 0);
			} else {
				((ArrayDouble.D2) array).set(timeIndex, stationIndex, type == PropertyType.DOUBLE ? properties.getDouble(i) : properties.getDateTime(i));
			}
		}
	}

	/** Missing property: -999 (the property variables' fill value), -1 for booleans. */
	public static void setMissingPropertyValue2D(int stationIndex, int timeIndex, Array array, PropertyType type) {
		switch (getDataType(type)) {
			case INT: ((ArrayInt.D2) array).set(timeIndex, stationIndex, -999); break;
			case FLOAT: ((ArrayFloat.D2) array).set(timeIndex, stationIndex, -999f); break;
			case BYTE: ((ArrayByte.D2) array).set(timeIndex, stationIndex, (byte) -1); break;
			default: ((ArrayDouble.D2) array).set(timeIndex, stationIndex, -999d);
		}
	}

	/**
	 * Positions the content on the series of the parameter and location. The search starts at idx[0], the series
	 * found last, and stores the one it finds there.
	 */
	public static boolean searchTimeSeries(TimeSeriesContent content, String parameterId, String locationId, int[] idx) {
		for (int i = 0, n = content.getTimeSeriesCount(); i < n; i++) {
			int index = (idx[0] + i) % n;
			content.setTimeSeriesIndex(index);
			TimeSeriesHeader header = content.getTimeSeriesHeader();
			if (header.parameterIdEquals(parameterId) && header.locationIdEquals(locationId)) {
				idx[0] = index;
				return true;
			}
		}
		return false;
	}

	public static void addGlobalAttributes(NetcdfFormatWriter.Builder builder, Metadata metadata, String conventions) {
		addGlobalAttributes(builder, metadata, conventions, null);
	}

	/** Conventions, coordinate system and the metadata as global attributes (null values are left out). */
	public static void addGlobalAttributes(NetcdfFormatWriter.Builder builder, Metadata metadata, String conventions, String coordinateSystem) {
		if (conventions != null) builder.addAttribute(new Attribute("Conventions", conventions));
		if (coordinateSystem != null) builder.addAttribute(new Attribute("coordinate_system", coordinateSystem));
		if (metadata == null) return;
		String[] attributes = {"title", metadata.getTitle(), "institution", metadata.getInstitution(), "source", metadata.getSource(),
				"source_id", metadata.getSourceId(), "area_id", metadata.getAreaId(), "history", metadata.getHistory(), "references", metadata.getReferences(),
				"comment", metadata.getComment(), "summary", metadata.getSummary(), "date_created", metadata.getDateCreated(),
				"keywords", metadata.getKeywords() == null ? null : String.join(", ", metadata.getKeywords())};
		for (int i = 0; i < attributes.length; i += 2) {
			if (attributes[i + 1] != null) builder.addAttribute(new Attribute(attributes[i], attributes[i + 1]));
		}
		if (metadata.getCustomStringAttributes() != null) metadata.getCustomStringAttributes().forEach((k, v) -> builder.addAttribute(new Attribute(k, v)));
		if (metadata.getCustomIntegerAttributes() != null) metadata.getCustomIntegerAttributes().forEach((k, v) -> builder.addAttribute(new Attribute(k, v.intValue())));
		if (metadata.getCustomFloatAttributes() != null) metadata.getCustomFloatAttributes().forEach((k, v) -> builder.addAttribute(new Attribute(k, v.floatValue())));
		if (metadata.getCustomBooleanAttributes() != null) metadata.getCustomBooleanAttributes().forEach((k, v) -> builder.addAttribute(new Attribute(k, v.toString())));
	}

	/** ACDD time_coverage_start and time_coverage_end of the period. */
	public static void addTemporalExtent(NetcdfFormatWriter.Builder builder, Period period) {
		if (period == null || period == Period.NEVER || period == Period.ANY_TIME) return;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		builder.addAttribute(new Attribute("time_coverage_start", format.format(period.getStartDate())));
		builder.addAttribute(new Attribute("time_coverage_end", format.format(period.getEndDate())));
	}

	/** ACDD geospatial_lat/lon_min/max over all points of the geometries. */
	public static void addSpatialExtent(NetcdfFormatWriter.Builder builder, Geometry[] geometries) {
		double[] extent = {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
		for (Geometry geometry : geometries) {
			for (int i = 0, n = geometry == null ? 0 : geometry.size(); i < n; i++) {
				GeoPoint point = GeometryUtils.getPoint(geometry, i);
				extent[0] = Math.min(extent[0], point.getLatitude());
				extent[1] = Math.max(extent[1], point.getLatitude());
				extent[2] = Math.min(extent[2], point.getLongitude());
				extent[3] = Math.max(extent[3], point.getLongitude());
			}
		}
		if (!(extent[0] <= extent[1])) return;
		String[] names = {"geospatial_lat_min", "geospatial_lat_max", "geospatial_lon_min", "geospatial_lon_max"};
		for (int i = 0; i < names.length; i++) builder.addAttribute(new Attribute(names[i], extent[i]));
		builder.addAttribute(new Attribute("geospatial_lat_units", "degrees_north"));
		builder.addAttribute(new Attribute("geospatial_lon_units", "degrees_east"));
	}

	/**
	 * Packing constants per parameter with a min, max and value resolution: the first allowed integer type that holds
	 * (max - min) / resolution steps around an offset that is a multiple of the resolution. The lowest value of the
	 * type is kept free as fill value.
	 */
	public static void fillCompactConstantsMap(Map<String, Float> maxValues, Map<String, Float> minValues, Map<String, Float> valueResolutions, List<NumberType> allowedTypes, Map<String, CompactingConstants> compactConstants) {
		for (Map.Entry<String, Float> entry : valueResolutions.entrySet()) {
			Float max = maxValues.get(entry.getKey());
			Float min = minValues.get(entry.getKey());
			float resolution = entry.getValue();
			if (max == null || min == null || !(min <= max) || !(resolution > 0) || Float.isInfinite(max - min)) continue;
			double steps = Math.ceil((max - min) / resolution);
			for (NumberType type : allowedTypes) {
				int limit = type == NumberType.INT8 ? Byte.MAX_VALUE : type == NumberType.INT16 ? Short.MAX_VALUE : 0;
				if (steps + 2 > 2 * limit) continue;
				compactConstants.put(entry.getKey(), new CompactingConstants(type, resolution, (float) (Math.round((max + (double) min) / 2 / resolution) * (double) resolution)));
				break;
			}
		}
	}

	/** Byte (INT8) or short variable with the packing constants of the variable (or its parameter) as scale_factor and add_offset. */
	public static Variable.Builder<?> addCompactedVariable(NetcdfFormatWriter.Builder builder, TimeSeriesHeader header, List<Dimension> dimensions, String name, String standardName, Map<String, CompactingConstants> compactConstants) {
		CompactingConstants constants = compactConstants.get(name);
		if (constants == null) constants = compactConstants.get(header.getParameterId());
		DataType type = constants.getNumberType() == NumberType.INT8 ? DataType.BYTE : DataType.SHORT;
		Variable.Builder<?> variable = addAttributes(builder.addVariable(name, type, dimensions), "standard_name", standardName, "long_name", name, "units", header.getUnit());
		variable.addAttribute(new Attribute("scale_factor", constants.getScaleFactor()));
		variable.addAttribute(new Attribute("add_offset", constants.getAddOffset()));
		variable.addAttribute(fillValue(type, type == DataType.BYTE ? Byte.MIN_VALUE : Short.MIN_VALUE));
		return variable;
	}

	public static Variable.Builder<?> addVariable(NetcdfFormatWriter.Builder builder, String name, String standardName, List<Dimension> dimensions, TimeSeriesHeader header, float missingValue) {
		Variable.Builder<?> variable = addAttributes(builder.addVariable(name, DataType.FLOAT, dimensions), "standard_name", standardName, "long_name", name, "units", header.getUnit());
		variable.addAttribute(new Attribute("_FillValue", missingValue));
		return variable;
	}

	public static Variable.Builder<?> createVariable(NetcdfFormatWriter.Builder builder, String name, DataType dataType, List<Dimension> dimensions, String standardName, String longName, String units, double fillValue, String coordinates) {
		Variable.Builder<?> variable = addAttributes(builder.addVariable(name, dataType, dimensions), "standard_name", standardName, "long_name", longName, "units", units, "coordinates", coordinates);
		variable.addAttribute(fillValue(dataType, fillValue));
		return variable;
	}

	/** Float station variables (time[, realization], stations) of the parameters, without values (placeholder file). */
	public static void createTimeSeriesDataVariables(NetcdfFormatWriter.Builder builder, Map<String, TimeSeriesHeader> parameters, Dimension time, Dimension realization, Dimension stations, Map<Long, ForecastReferenceTimeVariableProperties> forecastReferenceTimeVariables, float missingValue) {
		for (TimeSeriesHeader header : parameters.values()) {
			boolean ensemble = realization != null && isPartOfEnsemble(header);
			Variable.Builder<?> variable = addVariable(builder, header.getParameterId(), getStandardNameString(header.getStandardName(), header.getStandardNameModifier()),
					ensemble ? List.of(time, realization, stations) : List.of(time, stations), header, missingValue);
			addDataAttributes(variable, getCoordinatesAttribute(forecastReferenceTimeVariables, header), header, ensemble);
		}
	}

	/** Every time series with at least one time with a value. */
	public static boolean[] getDataAvailableForTimeSeries(TimeSeriesContent content) {
		boolean[] available = new boolean[content.getTimeSeriesCount()];
		for (int s = 0; s < available.length; s++) {
			content.setTimeSeriesIndex(s);
			for (int t = 0, n = content.getContentTimeCount(); t < n && !available[s]; t++) {
				content.setContentTimeIndex(t);
				available[s] = content.isTimeAvailable() && !content.isValueMissing();
			}
		}
		return available;
	}

	/** Indices of the available series per parameter id; with domainAxesRequired series without domain axes are left out. */
	public static Map<String, List<Integer>> getTimeSeriesIndicesPerParameter(TimeSeriesContent content, boolean[] available, boolean domainAxesRequired) {
		Map<String, List<Integer>> indices = new LinkedHashMap<>();
		for (int s = 0; s < available.length; s++) {
			if (!available[s]) continue;
			content.setTimeSeriesIndex(s);
			TimeSeriesHeader header = content.getTimeSeriesHeader();
			if (domainAxesRequired && header.getDomainParameterCount() == 0) {
				log.warn("Time series {} {} has no domain axes and is not exported", header.getParameterId(), header.getLocationId());
				continue;
			}
			indices.computeIfAbsent(header.getParameterId(), k -> new ArrayList<>()).add(s);
		}
		return indices;
	}

	public static Map<String, Long> getForecastTimePerParameter(Map<String, List<Integer>> indicesPerParameter, TimeSeriesContent content) {
		Map<String, Long> forecastTimes = new LinkedHashMap<>();
		indicesPerParameter.forEach((parameterId, indices) -> forecastTimes.put(parameterId, positionOnData(content, indices.get(0)).getForecastTime()));
		return forecastTimes;
	}

	/**
	 * One point set of all locations of all parameters (in order of appearance) for every parameter, each point labelled
	 * with its location id; fills locationIndices with the index of each location id in it.
	 */
	public static Map<String, Geometry> createGeometryPerParameter(Map<String, List<Integer>> indicesPerParameter, TimeSeriesContent content, Map<String, Integer> locationIndices) {
		List<GeoPoint> points = new ArrayList<>();
		List<String> locationIds = new ArrayList<>();
		for (List<Integer> indices : indicesPerParameter.values()) {
			for (int index : indices) {
				content.setTimeSeriesIndex(index);
				TimeSeriesHeader header = content.getTimeSeriesHeader();
				if (locationIndices.putIfAbsent(header.getLocationId(), points.size()) != null) continue;
				points.add(GeometryUtils.getPoint(header.getGeometry(), 0));
				locationIds.add(header.getLocationId());
			}
		}
		Geometry geometry = new PointsGeometry(points.toArray(new GeoPoint[0])) {
			@Override
			public String getLabel(int index) {
				return locationIds.get(index);
			}
		};
		Map<String, Geometry> geometries = new LinkedHashMap<>();
		for (String parameterId : indicesPerParameter.keySet()) geometries.put(parameterId, geometry);
		return geometries;
	}

	/**
	 * Index of the header's location in the point set: the point labelled with its location id, else the point at its
	 * position; -1 if it is not in it.
	 */
	public static int getLocationIndex(TimeSeriesHeader header, Geometry geometry) {
		int labelled = geometry.indexOfLabel(header.getLocationId());
		if (labelled != -1) return labelled;
		GeoPoint point = GeometryUtils.getPoint(header.getGeometry(), 0);
		for (int i = 0, n = geometry.size(); i < n; i++) {
			if (geometry.getX(i) == point.getX() && geometry.getY(i) == point.getY()) return i;
		}
		return -1;
	}

	public static Map<String, DomainAxisParameter[]> getDomainParametersPerParameter(Map<String, List<Integer>> indicesPerParameter, TimeSeriesContent content) {
		Map<String, DomainAxisParameter[]> result = new LinkedHashMap<>();
		indicesPerParameter.forEach((parameterId, indices) -> {
			TimeSeriesHeader header = positionOnData(content, indices.get(0));
			DomainAxisParameter[] axes = new DomainAxisParameter[header.getDomainParameterCount()];
			for (int i = 0; i < axes.length; i++) {
				axes[i] = new DomainAxisParameter(header.getDomainParameterId(i), getStandardNameString(header.getDomainStandardName(i), header.getDomainStandardModifier(i)), header.getDomainUnit(i));
			}
			result.put(parameterId, axes);
		});
		return result;
	}

	/** Value count of each domain axis of each parameter, from its first series at its first time with data. */
	public static Map<String, Integer[]> getDomainAxisValueCountsPerParameter(Map<String, List<Integer>> indicesPerParameter, TimeSeriesContent content) {
		Map<String, Integer[]> result = new LinkedHashMap<>();
		indicesPerParameter.forEach((parameterId, indices) -> {
			Integer[] counts = new Integer[positionOnData(content, indices.get(0)).getDomainParameterCount()];
			for (int i = 0; i < counts.length; i++) counts[i] = content.getDomainAxisValueCount(i);
			result.put(parameterId, counts);
		});
		return result;
	}

	/**
	 * A dimension and float coordinate variable per domain axis, named after the domain parameter (with "_&lt;parameter&gt;"
	 * when that name is taken by an axis of another length), shared by parameters with the same axis.
	 */
	public static Map<String, GridVariableProperties> createDomainAxisVariables(NetcdfFormatWriter.Builder builder, Map<String, DomainAxisParameter[]> axesPerParameter, Map<String, Integer[]> countsPerParameter, Map<String, List<Integer>> indicesPerParameter, TimeSeriesContent content) throws Exception {
		Map<String, GridVariableProperties> result = new LinkedHashMap<>();
		Map<String, Dimension> dimensions = new HashMap<>();
		for (Map.Entry<String, DomainAxisParameter[]> entry : axesPerParameter.entrySet()) {
			Integer[] counts = countsPerParameter.get(entry.getKey());
			positionOnData(content, indicesPerParameter.get(entry.getKey()).get(0));
			GridVariableProperties properties = new GridVariableProperties();
			for (int i = 0; i < entry.getValue().length; i++) {
				DomainAxisParameter axis = entry.getValue()[i];
				String name = axis.id;
				Dimension dimension = dimensions.get(name);
				if (dimension != null && dimension.getLength() != counts[i]) dimension = dimensions.get(name = axis.id + '_' + entry.getKey());
				if (dimension == null) {
					dimensions.put(name, dimension = builder.addDimension(name, counts[i]));
					addAttributes(builder.addVariable(name, DataType.FLOAT, List.of(dimension)), "standard_name", axis.standardName, "long_name", axis.id, "units", axis.unit);
					float[] values = new float[counts[i]];
					content.readDomainAxisValues(i, values);
					properties.values.put(name, Array.factory(DataType.FLOAT, new int[]{values.length}, values));
				}
				properties.dimensions.add(dimension);
			}
			result.put(entry.getKey(), properties);
		}
		return result;
	}

	/** Writes the values of domain axes, given as GridVariableProperties or DomainAxisVariableProperties. */
	public static void writeDomainAxisVariableValues(NetcdfFormatWriter writer, Map<?, ?> domainAxes) throws IOException {
		for (Object axis : domainAxes.values()) {
			if (axis instanceof GridVariableProperties) {
				writeValues(writer, (GridVariableProperties) axis);
			} else {
				float[] values = ((DomainAxisVariableProperties) axis).getDomainAxisVariableValues();
				write(writer, ((DomainAxisVariableProperties) axis).getDomainAxisVariableName(), null, Array.factory(DataType.FLOAT, new int[]{values.length}, values));
			}
		}
	}

	/**
	 * Float variable per parameter over (time[, realization], location, domain axes); two domain axes in reversed
	 * order, as the domain serializer writes its blocks transposed.
	 */
	public static void createDomainDataVariables(NetcdfFormatWriter.Builder builder, TimeSeriesContent content, Map<String, List<Integer>> indicesPerParameter, Dimension time, Dimension realization,
			Map<String, Geometry> geometryPerParameter, Map<Geometry, GridVariableProperties> gridVariables, Map<String, DomainAxisParameter[]> axesPerParameter, Map<String, Integer[]> countsPerParameter,
			Map<String, GridVariableProperties> domainAxisVariables, Map<String, Long> forecastTimePerParameter, Map<Long, ?> forecastReferenceTimeVariables, float missingValue, List<Integer> ensembleIndices) throws Exception {
		for (Map.Entry<String, List<Integer>> entry : indicesPerParameter.entrySet()) {
			TimeSeriesHeader header = positionOnData(content, entry.getValue().get(0));
			GridVariableProperties grid = gridVariables.get(geometryPerParameter.get(entry.getKey()));
			List<Dimension> axes = new ArrayList<>(domainAxisVariables.get(entry.getKey()).dimensions);
			if (axes.size() == 2) Collections.reverse(axes);
			boolean ensemble = realization != null && isPartOfEnsemble(header);
			List<Dimension> dimensions = new ArrayList<>(ensemble ? List.of(time, realization) : List.of(time));
			dimensions.addAll(grid.dimensions);
			dimensions.addAll(axes);
			addGridDataVariable(builder, entry.getKey(), header, dimensions, ensemble, grid.coordinates, (ForecastReferenceTimeVariableProperties) forecastReferenceTimeVariables.get(forecastTimePerParameter.get(entry.getKey())),
					missingValue, null, Collections.emptyMap(), ensembleIndices);
		}
	}

	/** Point sets, polygons and unstructured meshes: everything with several points that is no (curvilinear) grid. */
	public static boolean isIrregularGeometry(Geometry geometry) {
		return !geometry.getType().isGrid() && !(geometry instanceof GeoPoint);
	}

	/**
	 * Coordinate variables per distinct geometry (the second and later get suffix 2, 3, ...): a rectangular grid gets
	 * x(x) and y(y) (lon/lat in WGS 1984) with the rows from south to north, a curvilinear grid 2D x and y over
	 * (rows, cols), an irregular geometry x and y over (nodes) with lat/lon and location id/name variables when asked, a
	 * UGRID geometry a copy of its mesh.
	 */
	public static Map<Geometry, GridVariableProperties> createGridVariables(NetcdfFormatWriter.Builder builder, Geometry[] geometries, boolean locationNames, boolean latLon) {
		Map<Geometry, GridVariableProperties> result = new LinkedHashMap<>();
		for (Geometry geometry : geometries) {
			if (geometry == null || result.containsKey(geometry)) continue;
			String suffix = result.isEmpty() ? "" : String.valueOf(result.size() + 1);
			GridVariableProperties properties = new GridVariableProperties();
			boolean wgs = geometry.getGeoDatum() == GeoDatum.WGS_1984;
			String xName = (wgs ? "lon" : "x") + suffix;
			String yName = (wgs ? "lat" : "y") + suffix;
			int size = geometry.size();
			double[] x = new double[size];
			double[] y = new double[size];
			if (geometry instanceof NetcdfUnstructuredGridGeometry) {
				addUGridCopy(builder, (NetcdfUnstructuredGridGeometry) geometry, properties, suffix);
			} else if (geometry.getType().isRectangularGrid()) {
				int rows = geometry.getRows();
				int cols = geometry.getCols();
				Dimension rowDimension = builder.addDimension(yName, rows);
				Dimension colDimension = builder.addDimension(xName, cols);
				properties.dimensions.addAll(List.of(rowDimension, colDimension));
				for (int c = 0; c < cols; c++) x[c] = geometry.getX(c);
				for (int r = 0; r < rows; r++) y[r] = geometry.getY((rows - 1 - r) * cols);
				addGridCoordinate(builder, properties, xName, List.of(colDimension), Arrays.copyOf(x, cols), wgs, "X");
				addGridCoordinate(builder, properties, yName, List.of(rowDimension), Arrays.copyOf(y, rows), wgs, "Y");
			} else {
				if (geometry.getType().isGrid()) {
					properties.dimensions.addAll(List.of(builder.addDimension("rows" + suffix, geometry.getRows()), builder.addDimension("cols" + suffix, geometry.getCols())));
				} else {
					properties.dimensions.add(builder.addDimension("nodes" + suffix, size));
					if (locationNames) {
						properties.idVariableName = "station_id" + suffix;
						properties.nameVariableName = "station_names" + suffix;
						createStationVariables(builder, properties.dimensions.get(0), properties.idVariableName, properties.nameVariableName);
					}
				}
				double[] lat = new double[size];
				double[] lon = new double[size];
				for (int i = 0; i < size; i++) {
					x[i] = geometry.getX(i);
					y[i] = geometry.getY(i);
					GeoPoint point = latLon && !wgs ? GeometryUtils.getPoint(geometry, i) : null;
					lat[i] = point == null ? Double.NaN : point.getLatitude();
					lon[i] = point == null ? Double.NaN : point.getLongitude();
				}
				addGridCoordinate(builder, properties, xName, properties.dimensions, x, wgs, null);
				addGridCoordinate(builder, properties, yName, properties.dimensions, y, wgs, null);
				properties.coordinates = yName + ' ' + xName;
				if (latLon && !wgs) {
					addGridCoordinate(builder, properties, "lat" + suffix, properties.dimensions, lat, true, null);
					addGridCoordinate(builder, properties, "lon" + suffix, properties.dimensions, lon, true, null);
					properties.coordinates = "lat" + suffix + " lon" + suffix;
				}
			}
			result.put(geometry, properties);
		}
		return result;
	}

	/**
	 * Copy of the mesh (and location index set) of a UGRID geometry; its data variables lie on the mesh's dimension of the
	 * stagger location (or on the set's dimension) with the UGRID attributes.
	 */
	private static void addUGridCopy(NetcdfFormatWriter.Builder builder, NetcdfUnstructuredGridGeometry geometry, GridVariableProperties properties, String suffix) {
		String mesh = geometry.getMeshTopologyVariableName();
		properties.meshName = (mesh == null ? "mesh" : mesh) + suffix;
		properties.locationIndexSetName = geometry.hasLocationIndexSet() ? geometry.getLocationIndexSetVariableName() + suffix : null;
		try {
			geometry.addCopyToNetcdfFile(builder, properties.meshName, properties.locationIndexSetName);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		String dimension = geometry.hasLocationIndexSet() ? "n" + properties.locationIndexSetName
				: UnstructuredGridGeometryUtils.getDimensionNamesForVariable(UnstructuredGridGeometryUtils.getCoordinatesAttributeName(geometry.getStaggerLocation()), properties.meshName)[0];
		properties.dimensions.add(builder.addDimension(dimension, geometry.size()));
		properties.dataAttributes = geometry.hasLocationIndexSet() ? new String[]{"location_index_set", properties.locationIndexSetName}
				: new String[]{"mesh", properties.meshName, "location", geometry.getStaggerLocation()};
	}

	/**
	 * Writes the coordinate values of the geometries and their location ids and names, given per location id as the index
	 * in the geometry (Map&lt;String, Integer&gt;) or as the headers of the locations of each geometry (Map&lt;Geometry, List&gt;).
	 */
	public static void writeGridVariablesValues(NetcdfFormatWriter writer, Map<Geometry, GridVariableProperties> gridVariables, Map<?, ?> locations) throws IOException {
		for (Map.Entry<Geometry, GridVariableProperties> entry : gridVariables.entrySet()) {
			GridVariableProperties properties = entry.getValue();
			writeValues(writer, properties);
			if (properties.meshName != null) {
				try {
					((NetcdfUnstructuredGridGeometry) entry.getKey()).writeValuesToNetcdfFile(writer, properties.meshName, properties.locationIndexSetName);
				} catch (Exception e) {
					throw new IOException(e.getMessage(), e);
				}
			}
			if (properties.idVariableName == null || locations == null) continue;
			String[] ids = new String[entry.getKey().size()];
			String[] names = new String[ids.length];
			Object headers = locations.get(entry.getKey());
			if (headers instanceof List) {
				List<?> list = (List<?>) headers;
				for (int i = 0; i < ids.length && i < list.size(); i++) {
					TimeSeriesHeader header = (TimeSeriesHeader) list.get(i);
					ids[i] = header.getLocationId();
					names[i] = header.getLocationName() == null ? header.getLocationId() : header.getLocationName();
				}
			} else {
				for (Map.Entry<?, ?> location : locations.entrySet()) {
					int index = (Integer) location.getValue();
					if (index < ids.length) ids[index] = names[index] = (String) location.getKey();
				}
			}
			writeStrings(writer, properties.idVariableName, ids);
			writeStrings(writer, properties.nameVariableName, names);
		}
	}

	/** Coordinate variable of a z (or other single domain parameter) axis of the header, named and dimensioned name. */
	public static Dimension createDomainAxisVariable(NetcdfFormatWriter.Builder builder, String name, TimeSeriesHeader header, int domainIndex, int length, DataType dataType) {
		Dimension dimension = builder.addDimension(name, length);
		addAttributes(builder.addVariable(name, dataType, List.of(dimension)), "standard_name", getStandardNameString(header.getDomainStandardName(domainIndex), header.getDomainStandardModifier(domainIndex)),
				"long_name", name, "units", header.getDomainUnit(domainIndex), "axis", "Z", "positive", "up");
		return dimension;
	}

	public static void writeZVariableValues(NetcdfFormatWriter writer, String name, double[] values) {
		try {
			write(writer, name, null, Array.factory(DataType.DOUBLE, new int[]{values.length}, values));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void createGridDataVariable(NetcdfFormatWriter.Builder builder, String name, TimeSeriesHeader header, Dimension time, Dimension realization, Dimension z, GridVariableProperties grid,
			DomainAxisVariableProperties[] domainAxes, ForecastReferenceTimeVariableProperties forecastReferenceTime, float missingValue, VariableDecoratorFunction decorator,
			Map<String, CompactingConstants> compactConstants, List<Integer> ensembleIndices) throws Exception {
		createGridDataVariable(builder, true, name, header, time, realization, z, grid, domainAxes, forecastReferenceTime, missingValue, decorator, compactConstants, ensembleIndices);
	}

	/**
	 * Data variable over (time[, realization or z], grid dimensions[, domain axes]), packed when there are compacting
	 * constants for it; the decorator adds the archive attributes.
	 */
	public static Variable.Builder<?> createGridDataVariable(NetcdfFormatWriter.Builder builder, boolean writeRealizationDimension, String name, TimeSeriesHeader header, Dimension time, Dimension realization,
			Dimension z, GridVariableProperties grid, DomainAxisVariableProperties[] domainAxes, ForecastReferenceTimeVariableProperties forecastReferenceTime, float missingValue,
			VariableDecoratorFunction decorator, Map<String, CompactingConstants> compactConstants, List<Integer> ensembleIndices) throws Exception {
		boolean ensemble = writeRealizationDimension && realization != null && isPartOfEnsemble(header);
		List<Dimension> dimensions = new ArrayList<>(ensemble ? List.of(time, realization) : z != null ? List.of(time, z) : List.of(time));
		dimensions.addAll(grid.dimensions);
		if (domainAxes != null) for (DomainAxisVariableProperties axis : domainAxes) dimensions.add(axis.getDomainAxisDimension());
		return addAttributes(addGridDataVariable(builder, name, header, dimensions, ensemble, grid.coordinates, forecastReferenceTime, missingValue, decorator, compactConstants, ensembleIndices), grid.dataAttributes);
	}

	/** Variable &lt;name&gt;_&lt;extreme&gt; ("min" or "max") over (time[, realization or z]) with the extreme of each grid. */
	public static void createGridExtremeDataVariable(NetcdfFormatWriter.Builder builder, String name, String extreme, TimeSeriesHeader header, Dimension time, Dimension realization, Dimension z,
			float missingValue, VariableDecoratorFunction decorator, Map<String, CompactingConstants> compactConstants, List<Integer> ensembleIndices) {
		boolean ensemble = realization != null && isPartOfEnsemble(header);
		List<Dimension> dimensions = ensemble ? List.of(time, realization) : z != null ? List.of(time, z) : List.of(time);
		String extremeName = name + '_' + extreme;
		CompactingConstants constants = compactConstants.get(name);
		Variable.Builder<?> variable = constants != null ? addCompactedVariable(builder, header, dimensions, extremeName, null, Map.of(extremeName, constants))
				: addVariable(builder, extremeName, null, dimensions, header, missingValue);
		variable.addAttribute(new Attribute("long_name", extreme + " of " + name));
	}

	/** Writes the min and max of the grid values (fill value and NaN skipped) at the time (and member or layer) index. */
	public static void writeGridExtremesData(NetcdfFormatWriter writer, String name, Array values, int timeIndex, int index) throws IOException {
		Attribute fill = writer.findVariable(name).findAttribute("_FillValue");
		double fillValue = fill == null ? Double.NaN : fill.getNumericValue().doubleValue();
		double min = Double.NaN;
		double max = Double.NaN;
		for (int i = 0, n = (int) values.getSize(); i < n; i++) {
			double value = values.getDouble(i);
			if (Double.isNaN(value) || value == fillValue) continue;
			if (!(value >= min)) min = value;
			if (!(value <= max)) max = value;
		}
		for (String extreme : new String[]{"min", "max"}) {
			Variable variable = writer.findVariable(name + '_' + extreme);
			int[] origin = variable.getShape().length == 1 ? new int[]{timeIndex} : new int[]{timeIndex, Math.max(index, 0)};
			double value = extreme.equals("min") ? min : max;
			if (Double.isNaN(value)) value = fillValue;
			int[] shape = new int[origin.length];
			Arrays.fill(shape, 1);
			DataType type = variable.getDataType();
			Object array = type == DataType.BYTE ? new byte[]{(byte) value} : type == DataType.SHORT ? new short[]{(short) value} : new float[]{(float) value};
			write(writer, name + '_' + extreme, origin, Array.factory(type, shape, array));
		}
	}

	private static Variable.Builder<?> addGridDataVariable(NetcdfFormatWriter.Builder builder, String name, TimeSeriesHeader header, List<Dimension> dimensions, boolean ensemble, String coordinates,
			ForecastReferenceTimeVariableProperties forecastReferenceTime, float missingValue, VariableDecoratorFunction decorator, Map<String, CompactingConstants> compactConstants,
			List<Integer> ensembleIndices) throws Exception {
		String standardName = getStandardNameString(header.getStandardName(), header.getStandardNameModifier());
		Variable.Builder<?> variable = compactConstants.get(name) != null ? addCompactedVariable(builder, header, dimensions, name, standardName, compactConstants)
				: addVariable(builder, name, standardName, dimensions, header, missingValue);
		String forecast = forecastReferenceTime == null ? null : forecastReferenceTime.getForecastReferenceTimeVariableName();
		addDataAttributes(variable, coordinates == null ? forecast : forecast == null ? coordinates : coordinates + ' ' + forecast, header, ensemble);
		if (decorator != null) {
			ArchiveVariableAttributes attributes = decorator.createXmlFromTimeSeriesHeader(header, new TimeSeriesHeader[]{header}, ensembleIndices);
			attributes.addVariableAttributesToNetCdfFile(variable);
			attributes.addSimulatedVariableAttributesToNetCdfFile(variable);
		}
		return variable;
	}

	private static void addDataAttributes(Variable.Builder<?> variable, String coordinates, TimeSeriesHeader header, boolean ensemble) {
		String cellMethod = getCellMethod(header);
		addAttributes(variable, "coordinates", coordinates, "cell_methods", cellMethod == null ? null : "time: " + cellMethod, "ensemble", ensemble ? header.getEnsembleId() : null);
	}

	private static void addGridCoordinate(NetcdfFormatWriter.Builder builder, GridVariableProperties properties, String name, List<Dimension> dimensions, double[] values, boolean wgs, String axis) {
		boolean y = axis == null ? name.startsWith("lat") || name.startsWith("y") : axis.equals("Y");
		addCoordinateVariable(builder, name, dimensions, wgs ? (y ? "latitude" : "longitude") : y ? "projection_y_coordinate" : "projection_x_coordinate", name, wgs ? (y ? "degrees_north" : "degrees_east") : "m", axis);
		int[] shape = new int[dimensions.size()];
		for (int i = 0; i < shape.length; i++) shape[i] = dimensions.get(i).getLength();
		properties.values.put(name, Array.factory(DataType.DOUBLE, shape, values));
	}

	private static Variable.Builder<?> addCoordinateVariable(NetcdfFormatWriter.Builder builder, String name, List<Dimension> dimensions, String standardName, String longName, String unit, String axis) {
		Variable.Builder<?> variable = addAttributes(builder.addVariable(name, DataType.DOUBLE, dimensions), "standard_name", standardName, "long_name", longName, "units", unit, "axis", axis);
		variable.addAttribute(new Attribute("_FillValue", 9.969209968386869E36));
		return variable;
	}

	private static void addStringVariable(NetcdfFormatWriter.Builder builder, Dimension dimension, String name, int length, String... attributes) {
		addAttributes(builder.addVariable(name, DataType.CHAR, List.of(dimension, builder.addDimension("char_leng_" + name, length))), attributes);
	}

	/** Adds the string attributes given as name, value pairs; null values are left out. */
	private static Variable.Builder<?> addAttributes(Variable.Builder<?> variable, String... namesAndValues) {
		for (int i = 0; i < namesAndValues.length; i += 2) {
			if (namesAndValues[i + 1] != null) variable.addAttribute(new Attribute(namesAndValues[i], namesAndValues[i + 1]));
		}
		return variable;
	}

	private static Attribute fillValue(DataType type, double value) {
		Object array = type == DataType.DOUBLE ? new double[]{value} : type == DataType.FLOAT ? new float[]{(float) value} : type == DataType.INT ? new int[]{(int) value}
				: type == DataType.SHORT ? new short[]{(short) value} : new byte[]{(byte) value};
		return Attribute.builder("_FillValue").setValues(Array.factory(type, new int[]{1}, array)).build();
	}

	private static DataType getDataType(PropertyType type) {
		switch (type) {
			case STRING: case INT: return DataType.INT;
			case FLOAT: return DataType.FLOAT;
			case BOOLEAN: return DataType.BYTE;
			default: return DataType.DOUBLE;
		}
	}

	/** Positions the content on the series and on its first time with a value; returns the series' header. */
	private static TimeSeriesHeader positionOnData(TimeSeriesContent content, int seriesIndex) {
		content.setTimeSeriesIndex(seriesIndex);
		for (int t = 0, n = content.getContentTimeCount(); t < n; t++) {
			content.setContentTimeIndex(t);
			if (content.isTimeAvailable() && !content.isValueMissing()) break;
		}
		return content.getTimeSeriesHeader();
	}

	private static void writeValues(NetcdfFormatWriter writer, GridVariableProperties properties) throws IOException {
		for (Map.Entry<String, Array> entry : properties.values.entrySet()) write(writer, entry.getKey(), null, entry.getValue());
	}

	private static void writeStrings(NetcdfFormatWriter writer, String name, String[] strings) throws IOException {
		int length = writer.findVariable(name).getShape(1);
		ArrayChar.D2 array = new ArrayChar.D2(strings.length, length);
		for (int i = 0; i < strings.length; i++) {
			String string = strings[i] == null ? "" : strings[i];
			array.setString(i, string.length() > length ? string.substring(0, length) : string);
		}
		write(writer, name, null, array);
	}

	private static void write(NetcdfFormatWriter writer, String name, int[] origin, Array values) throws IOException {
		try {
			if (origin == null) writer.write(name, values);
			else writer.write(name, origin, values);
		} catch (InvalidRangeException e) {
			throw new IOException("Invalid range writing variable " + name, e);
		}
	}

	private static DateUnit dateUnit(String timeUnit) throws IOException {
		try {
			return new DateUnit(timeUnit);
		} catch (Exception e) {
			throw new IOException("Invalid time unit " + timeUnit, e);
		}
	}

	// ---- end of writer helpers ----
}
