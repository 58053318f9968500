package nl.ixvodex.netcdf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ucar.ma2.Array;
import ucar.nc2.Dimension;

/**
 * The variables NetcdfUtils declared for one geometry (grid, curvilinear grid, point set) or one set of domain axes:
 * the dimensions a data variable takes from them, the values to write once the file is built, the "coordinates"
 * attribute for data variables on them and the names of the optional location id and name variables or of the copied UGRID mesh.
 */
final class GridVariableProperties {
	final List<Dimension> dimensions = new ArrayList<>();
	final Map<String, Array> values = new LinkedHashMap<>();
	String coordinates = null;
	String idVariableName = null;
	String nameVariableName = null;
	/** The copied UGRID mesh and location index set (null without) and the UGRID attributes of data variables on them, name and value pairs. */
	String meshName = null;
	String locationIndexSetName = null;
	String[] dataAttributes = {};
}
