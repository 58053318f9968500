// Stand-in for netCDF-Java 5's ucar.nc2.dataset.CoordinateAxis: own code written from how this module calls it.
// A variable of a NetcdfDataset that the CF rules (see NetcdfDataset) found to be a coordinate axis.
package ucar.nc2.dataset;

import java.util.Set;

import ucar.nc2.Variable;
import ucar.nc2.constants.AxisType;

public class CoordinateAxis extends VariableDS {
	private final AxisType axisType;

	CoordinateAxis(NetcdfDataset dataset, Variable orgVar, Set<NetcdfDataset.Enhance> mode, AxisType axisType) {
		super(dataset, orgVar, mode);
		this.axisType = axisType;
	}

	/** The kind of axis, null for a coordinate variable of no recognised kind. */
	public AxisType getAxisType() {
		return axisType;
	}
}
