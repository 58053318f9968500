// Stand-in for netCDF-Java 5's ucar.nc2.dataset.CoordinateAxis2D: own code written from how this module calls it.
// A two-dimensional coordinate axis, e.g. lat(y, x) or lon(y, x) of a curvilinear grid.
package ucar.nc2.dataset;

import java.util.Set;

import ucar.nc2.Variable;
import ucar.nc2.constants.AxisType;

public class CoordinateAxis2D extends CoordinateAxis {
	CoordinateAxis2D(NetcdfDataset dataset, Variable orgVar, Set<NetcdfDataset.Enhance> mode, AxisType axisType) {
		super(dataset, orgVar, mode, axisType);
	}
}
