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

/**
 * Reads the whole time coordinate and every numeric variable on its dimensions into memory when
 * the dataset is wrapped, and builds the points and trajectories from those arrays with no
 * registered factories. netCDF-Java's manager instead chooses among registered feature dataset
 * factories and also opens grids.
 */
public final class FeatureDatasetFactoryManager {
	private FeatureDatasetFactoryManager() {
	}

	/**
	 * @param wanted ANY_POINT takes point and trajectory datasets
	 * @return null, with the reason in errlog, when the dataset is no point or trajectory dataset of the wanted kind
	 */
	public static FeatureDataset wrap(FeatureType wanted, NetcdfDataset dataset, CancelTask task, Formatter errlog) throws IOException {
		// This stub never consults the cancel task, while netCDF-Java hands it on to the factory
		// it chooses.
		Attribute featureType = dataset.findGlobalAttributeIgnoreCase("featureType");
		String kind = featureType == null || !featureType.isString() ? null : featureType.getStringValue().trim();
		boolean trajectory = "trajectory".equalsIgnoreCase(kind);
		// Only featureType point or trajectory gets past this check, so any other kind gives null
		// with a message in errlog. netCDF-Java also wraps station, profile and the other discrete
		// sampling geometry types.
		if (!trajectory && !"point".equalsIgnoreCase(kind) || wanted == FeatureType.POINT && trajectory || wanted == FeatureType.TRAJECTORY && !trajectory) {
			errlog.format("%s: global attribute featureType is %s; the netCDF-Java stand-in wraps CF discrete sampling geometries of featureType point or trajectory as %s",
					dataset.getLocation(), kind == null ? "missing" : "'" + kind + "'", wanted);
			return null;
		}
		Variable time = null;
		for (Variable v : dataset.getVariables()) {
			if (v instanceof CoordinateAxis && ((CoordinateAxis) v).getAxisType() == AxisType.Time && (v.getRank() == 1 || v.getRank() == 2)) {
				time = v;
				break;
			}
		}
		DateUnit dateUnit = null;
		try {
			if (time != null) dateUnit = new DateUnit(time.getUnitsString());
		} catch (Exception e) {
			errlog.format("%s: time units '%s' not understood: %s", dataset.getLocation(), time.getUnitsString(), e.getMessage());
			return null;
		}
		if (dateUnit == null || dateUnit.getDateOrigin() == null) {
			errlog.format("%s: no time coordinate with units '<unit> since <date>' found", dataset.getLocation());
			return null;
		}
		List<Dimension> obsDims = time.getDimensions();
		int[] shape = time.getShape();
		// CF 9.3: unused elements (e.g. of a multidimensional trajectory) hold the time's fill value, the format's
		// default when it has no _FillValue; they become NaN, which marks no observation
		Array read = time.read();
		double fill = ClassicFormat.fillValue(time).getDouble(0);
		Array times = Array.factory(DataType.DOUBLE, read.getShape());
		for (int i = 0; i < read.getSize(); i++) times.setDouble(i, read.getDouble(i) == fill ? Double.NaN : read.getDouble(i));
		StructureMembers members = new StructureMembers();
		List<Array> data = new ArrayList<>();
		for (Variable v : dataset.getVariables()) {
			if (!v.getDimensions().equals(obsDims) || !v.getDataType().isNumeric()) continue;
			members.addMember(v.getFullName(), v.getUnitsString(), v.getDataType());
			data.add(v.read());
		}
		DateUnit unit = dateUnit;
		Function<Integer, PointFeature> point = i -> new Point(CalendarDate.of(unit.makeDate(times.getDouble(i)).getTime()), members, data, i);
		List<DsgFeatureCollection> collections = new ArrayList<>();
		int obsCount = shape[shape.length - 1];
		if (!trajectory) {
			collections.add(new Collection("points", points(times, 0, (int) times.getSize(), point)));
		} else if (shape.length == 2) {
			List<String> names = names(dataset, obsDims.get(0), shape[0]);
			for (int t = 0; t < shape[0]; t++) collections.add(new Collection(names.get(t), points(times, t * obsCount, obsCount, point)));
		} else {
			String obsName = obsDims.get(0).getShortName();
			Variable rowSize = null;
			Variable index = null;
			for (Variable v : dataset.getVariables()) {
				if (v.getRank() == 1 && obsName.equals(stringValue(v, "sample_dimension"))) rowSize = v;
				if (v.getDimensions().equals(obsDims) && stringValue(v, "instance_dimension") != null) index = v;
			}
			if (rowSize != null) {
				int[] counts = (int[]) rowSize.read().get1DJavaArray(DataType.INT);
				List<String> names = names(dataset, rowSize.getDimension(0), counts.length);
				for (int t = 0, start = 0; t < counts.length; start += counts[t++]) collections.add(new Collection(names.get(t), points(times, start, counts[t], point)));
			} else if (index != null) {
				Dimension instances = dataset.findDimension(stringValue(index, "instance_dimension"));
				int[] owner = (int[]) index.read().get1DJavaArray(DataType.INT);
				int count = instances != null ? instances.getLength() : Arrays.stream(owner).max().orElse(-1) + 1;
				List<String> names = names(dataset, instances, count);
				for (int t = 0; t < count; t++) {
					List<PointFeature> list = new ArrayList<>();
					for (int i = 0; i < owner.length; i++) if (owner[i] == t && !Double.isNaN(times.getDouble(i))) list.add(point.apply(i));
					collections.add(new Collection(names.get(t), list));
				}
			} else {
				collections.add(new Collection(names(dataset, null, 1).get(0), points(times, 0, obsCount, point)));
			}
		}
		List<DsgFeatureCollection> result = new ArrayList<>();
		if (trajectory) result.add(new Trajectories(collections));
		else result.addAll(collections);
		return new PointDataset(dataset, result);
	}

	private static List<PointFeature> points(Array times, int start, int count, Function<Integer, PointFeature> point) {
		List<PointFeature> result = new ArrayList<>();
		for (int i = start; i < start + count; i++) if (!Double.isNaN(times.getDouble(i))) result.add(point.apply(i));
		return result;
	}

	private static String stringValue(Variable v, String name) {
		Attribute a = v.findAttribute(name);
		return a == null || !a.isString() ? null : a.getStringValue().trim();
	}

	/** The trajectory_id values over the instance dimension (null: a single trajectory), else the numbers 0, 1, ... */
	private static List<String> names(NetcdfDataset dataset, Dimension instances, int count) throws IOException {
		List<String> result = new ArrayList<>();
		for (Variable v : dataset.getVariables()) {
			if (!"trajectory_id".equals(stringValue(v, "cf_role"))) continue;
			boolean isChar = v.getDataType() == DataType.CHAR;
			int rank = v.getRank() - (isChar ? 1 : 0);
			if (instances == null ? rank != 0 : rank != 1 || !v.getDimension(0).equals(instances)) continue;
			Array a = v.read();
			int length = isChar && v.getRank() > 0 ? v.getShape(v.getRank() - 1) : 1;
			for (int i = 0; i < count; i++) {
				if (!isChar) {
					result.add(String.valueOf(a.getObject(i)));
					continue;
				}
				StringBuilder sb = new StringBuilder();
				for (int j = 0; j < length && a.getChar(i * length + j) != 0; j++) sb.append(a.getChar(i * length + j));
				result.add(sb.toString().trim());
			}
			return result;
		}
		for (int i = 0; i < count; i++) result.add(String.valueOf(i));
		return result;
	}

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
