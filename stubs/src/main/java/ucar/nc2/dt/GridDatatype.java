// Stand-in for netCDF-Java 5's ucar.nc2.dt.GridDatatype: own code written from how this module calls it.
package ucar.nc2.dt;

import ucar.nc2.dataset.VariableDS;

/**
 * A grid variable of a {@link ucar.nc2.dt.grid.GridDataset}: the index of each of its dimensions that a coordinate
 * axis of a kind belongs to, -1 when it has none.
 */
public interface GridDatatype {
	VariableDS getVariable();

	int getXDimensionIndex();

	int getYDimensionIndex();

	int getZDimensionIndex();

	int getTimeDimensionIndex();

	int getRunTimeDimensionIndex();

	int getEnsembleDimensionIndex();
}
