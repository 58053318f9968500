// Stand-in for netCDF-Java 5's ucar.nc2.dt.grid.GridDataset: own code written from how this module calls it.
// Finds the CF grids of a NetcdfDataset: numeric variables of rank >= 2 with an x and a y axis - 1-D GeoX/GeoY or
// Lon/Lat coordinate axes of their dimensions, else 2-D Lat/Lon axes of their "coordinates" attribute, else (with
// a "grid_mapping" attribute) their last two dimensions - plus the time, run time, z and ensemble axes present.
package ucar.nc2.dt.grid;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ucar.ma2.DataType;
import ucar.nc2.Variable;
import ucar.nc2.constants.AxisType;
import ucar.nc2.dataset.CoordinateAxis;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.VariableDS;
import ucar.nc2.dt.GridDatatype;

public class GridDataset implements Closeable {
	private final NetcdfDataset dataset;
	private final Map<String, GridDatatype> grids = new LinkedHashMap<>();

	public GridDataset(NetcdfDataset dataset) throws IOException {
		this.dataset = dataset;
		for (Variable v : dataset.getVariables()) {
			if (v instanceof CoordinateAxis || !(v instanceof VariableDS) || v.getRank() < 2) continue;
			DataType type = v.getDataType();
			if (type == DataType.CHAR || type == DataType.STRING || type == DataType.STRUCTURE) continue;
			Grid grid = new Grid((VariableDS) v, axes(v));
			if (grid.x >= 0 && grid.y >= 0 && grid.x != grid.y) grids.put(v.getFullName(), grid);
		}
	}

	/** The coordinate axes of the variable's dimensions, then those of its "coordinates" attribute over its dimensions (a scalar one names no dimension). */
	private List<CoordinateAxis> axes(Variable v) {
		List<CoordinateAxis> result = new ArrayList<>();
		for (int i = 0; i < v.getRank(); i++) {
			Variable c = dataset.findVariable(v.getDimension(i).getShortName());
			if (c instanceof CoordinateAxis && c.getRank() == 1) result.add((CoordinateAxis) c);
		}
		String coordinates = v.findAttribute("coordinates") == null ? null : v.findAttribute("coordinates").getStringValue();
		for (String name : coordinates == null ? new String[0] : coordinates.trim().split("\\s+")) {
			Variable c = dataset.findVariable(name);
			if (c instanceof CoordinateAxis && c.getRank() > 0 && !result.contains(c) && v.getDimensions().containsAll(c.getDimensions())) result.add((CoordinateAxis) c);
		}
		return result;
	}

	public GridDatatype findGridDatatype(String fullName) {
		return grids.get(fullName);
	}

	/** Closes the dataset. */
	@Override
	public void close() throws IOException {
		dataset.close();
	}

	private static final class Grid implements GridDatatype {
		private final VariableDS variable;
		private int x = -1;
		private int y = -1;
		private int z = -1;
		private int time = -1;
		private int runTime = -1;
		private int ensemble = -1;

		Grid(VariableDS variable, List<CoordinateAxis> axes) {
			this.variable = variable;
			for (CoordinateAxis axis : axes) {
				AxisType type = axis.getAxisType();
				if (type == null) continue;
				int first = variable.findDimensionIndex(axis.getDimension(0).getShortName());
				int last = variable.findDimensionIndex(axis.getDimension(axis.getRank() - 1).getShortName());
				if (axis.getRank() == 1) {
					switch (type) {
						case GeoX:
						case Lon:
							x = first;
							break;
						case GeoY:
						case Lat:
							y = first;
							break;
						case GeoZ:
						case Height:
						case Pressure:
							z = first;
							break;
						case Time:
							time = first;
							break;
						case RunTime:
							runTime = first;
							break;
						case Ensemble:
							ensemble = first;
							break;
						default:
					}
				} else if (axis.getRank() == 2) {
					// 2-D latitude/longitude (y, x) of a curvilinear grid; a 2-D time is (run time, time)
					if ((type == AxisType.Lat || type == AxisType.Lon) && x < 0 && y < 0) {
						y = first;
						x = last;
					} else if (type == AxisType.Time && time < 0) {
						time = last;
						if (runTime < 0) runTime = first;
					}
				}
			}
			if ((x < 0 || y < 0) && variable.findAttribute("grid_mapping") != null) {
				x = variable.getRank() - 1;
				y = variable.getRank() - 2;
			}
		}

		@Override public VariableDS getVariable() {
			return variable;
		}

		@Override public int getXDimensionIndex() {
			return x;
		}

		@Override public int getYDimensionIndex() {
			return y;
		}

		@Override public int getZDimensionIndex() {
			return z;
		}

		@Override public int getTimeDimensionIndex() {
			return time;
		}

		@Override public int getRunTimeDimensionIndex() {
			return runTime;
		}

		@Override public int getEnsembleDimensionIndex() {
			return ensemble;
		}

		@Override public String toString() {
			return variable.getNameAndDimensions();
		}
	}
}
