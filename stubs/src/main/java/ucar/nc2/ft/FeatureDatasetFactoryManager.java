// Stand-in for netCDF-Java 5's ucar.nc2.ft.FeatureDatasetFactoryManager: own code written from how this module calls it.
// Wraps a NetcdfDataset that is a CF discrete sampling geometry of global featureType "point" or "trajectory"
// (trajectory: multidimensional (trajectory, obs), single trajectory, contiguous ragged (rowSize with
// sample_dimension) or indexed ragged (index with instance_dimension)). Each observation's data holds every numeric
// variable over the time coordinate's dimensions; names come from the cf_role=trajectory_id variable.
package ucar.nc2.ft;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.StructureData;
import ucar.ma2.StructureMembers;
import ucar.nc2.Attribute;
import ucar.nc2.ClassicFormat;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.constants.AxisType;
import ucar.nc2.constants.FeatureType;
import ucar.nc2.dataset.CoordinateAxis;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.time.CalendarDate;
import ucar.nc2.units.DateUnit;
import ucar.nc2.util.CancelTask;

public final class FeatureDatasetFactoryManager {

	private static final class Point implements PointFeature {
		private final CalendarDate time;
		private final StructureMembers members;
		private final List<Array> data;
		private final int index;

		Point(CalendarDate time, StructureMembers members, List<Array> data, int index) {
			this.time = time;
			this.members = members;
			this.data = data;
			this.index = index;
		}

		@Override public CalendarDate getObservationTimeAsCalendarDate() {
			return time;
		}

		@Override public StructureData getFeatureData() {
			StructureData result = new StructureData(members);
			for (int m = 0; m < data.size(); m++) {
				StructureMembers.Member member = members.getMembers().get(m);
				Array value = Array.factory(member.getDataType(), new int[] {1});
				value.setDouble(0, data.get(m).getDouble(index));
				result.setMemberData(member, value);
			}
			return result;
		}
	}

	/** The points of a point dataset, or one trajectory. */
	private static final class Collection implements TrajectoryFeature {
		private final String name;
		private final List<PointFeature> points;

		Collection(String name, List<PointFeature> points) {
			this.name = name;
			this.points = points;
		}

		@Override public String getName() {
			return name;
		}

		@Override public Iterator<PointFeature> iterator() {
			return points.iterator();
		}
	}

	private static final class Trajectories implements TrajectoryFeatureCollection {
		private final List<TrajectoryFeature> trajectories = new ArrayList<>();

		Trajectories(List<DsgFeatureCollection> trajectories) {
			for (DsgFeatureCollection c : trajectories) this.trajectories.add((TrajectoryFeature) c);
		}

		@Override public String getName() {
			return "trajectories";
		}

		@Override public Iterator<TrajectoryFeature> iterator() {
			return trajectories.iterator();
		}
	}

	private static final class PointDataset implements FeatureDatasetPoint {
		private final NetcdfDataset dataset;
		private final List<DsgFeatureCollection> collections;

		PointDataset(NetcdfDataset dataset, List<DsgFeatureCollection> collections) {
			this.dataset = dataset;
			this.collections = collections;
		}

		@Override public List<DsgFeatureCollection> getPointFeatureCollectionList() {
			return collections;
		}

		@Override public String getLocation() {
			return dataset.getLocation();
		}

		@Override public NetcdfFile getNetcdfFile() {
			return dataset;
		}

		/** Closes the dataset. */
		@Override public void close() throws IOException {
			dataset.close();
		}
	}
}
