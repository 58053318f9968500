// Stand-in for netCDF-Java 5's ucar.nc2.dataset.VariableDS: own code written from how this module calls it.
// A variable of a NetcdfDataset: reads through the variable of the original file and, as the dataset's enhance mode
// says, applies scale_factor/add_offset (ApplyScaleOffset) and turns _FillValue/missing_value into NaN
// (ConvertMissing, float/double results only).
package ucar.nc2.dataset;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.IndexIterator;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Range;
import ucar.ma2.Section;
import ucar.nc2.Attribute;
import ucar.nc2.Variable;

/**
 * Once scale and offset are applied, the scale_factor and add_offset attributes are no longer visible on the
 * variable (the values are already unpacked, so a caller applying the attributes itself finds 1 and 0); the
 * _FillValue and missing_value attributes stay visible, their data values read as NaN.
 */
public class VariableDS extends Variable {
	private final Variable orgVar;
	private final boolean scaleOffset;
	private final double scale;
	private final double offset;
	private final double[] missingValues;

	VariableDS(NetcdfDataset dataset, Variable orgVar, Set<NetcdfDataset.Enhance> mode) {
		super(dataset, orgVar.getShortName(), enhancedType(orgVar, mode), orgVar.getDimensions(), visibleAttributes(orgVar, mode));
		this.orgVar = orgVar;
		this.scaleOffset = appliesScaleOffset(orgVar, mode);
		this.scale = scaleOffset ? number(orgVar, "scale_factor", 1) : 1;
		this.offset = scaleOffset ? number(orgVar, "add_offset", 0) : 0;
		List<Double> missing = new ArrayList<>();
		if (mode.contains(NetcdfDataset.Enhance.ConvertMissing) && (dataType == DataType.FLOAT || dataType == DataType.DOUBLE)) {
			for (String name : new String[] {"_FillValue", "missing_value"}) {
				Attribute a = orgVar.findAttribute(name);
				for (int i = 0; a != null && i < a.getLength(); i++) {
					Number n = a.getNumericValue(i);
					if (n != null) missing.add(n.doubleValue());
				}
			}
		}
		this.missingValues = missing.stream().mapToDouble(Double::doubleValue).toArray();
	}

	private static boolean isNumeric(DataType type) {
		switch (type) {
			case BYTE:
			case SHORT:
			case INT:
			case LONG:
			case FLOAT:
			case DOUBLE:
				return true;
			default:
				return false;
		}
	}

	private static boolean appliesScaleOffset(Variable v, Set<NetcdfDataset.Enhance> mode) {
		return mode.contains(NetcdfDataset.Enhance.ApplyScaleOffset) && isNumeric(v.getDataType())
				&& (v.findAttribute("scale_factor") != null || v.findAttribute("add_offset") != null);
	}

	/** Unpacked values take the type of scale_factor/add_offset: double if either (or the variable) is double, else float. */
	private static DataType enhancedType(Variable v, Set<NetcdfDataset.Enhance> mode) {
		if (!appliesScaleOffset(v, mode)) return v.getDataType();
		for (String name : new String[] {"scale_factor", "add_offset"}) {
			Attribute a = v.findAttribute(name);
			if (a != null && a.getDataType() == DataType.DOUBLE) return DataType.DOUBLE;
		}
		return v.getDataType() == DataType.DOUBLE ? DataType.DOUBLE : DataType.FLOAT;
	}

	private static List<Attribute> visibleAttributes(Variable v, Set<NetcdfDataset.Enhance> mode) {
		List<Attribute> result = new ArrayList<>();
		boolean applied = appliesScaleOffset(v, mode);
		for (Attribute a : v.attributes()) {
			if (applied && (a.getShortName().equals("scale_factor") || a.getShortName().equals("add_offset"))) continue;
			result.add(a);
		}
		return result;
	}

	private static double number(Variable v, String name, double defaultValue) {
		Attribute a = v.findAttribute(name);
		return a == null || a.isString() || a.getNumericValue() == null ? defaultValue : a.getNumericValue().doubleValue();
	}

	@Override
	public int getShape(int index) {
		return orgVar.getShape(index);
	}

	@Override
	protected Array readSection(int[] origin, int[] shape, int[] stride) throws IOException, InvalidRangeException {
		Array raw;
		if (stride == null) {
			raw = orgVar.read(origin, shape);
		} else {
			List<Range> ranges = new ArrayList<>();
			for (int i = 0; i < origin.length; i++) ranges.add(new Range(origin[i], origin[i] + (shape[i] - 1) * stride[i], stride[i]));
			raw = orgVar.read(new Section(ranges));
		}
		if (!scaleOffset && missingValues.length == 0) return raw;
		Array result = Array.factory(dataType, raw.getShape());
		IndexIterator it = raw.getIndexIterator();
		boolean isFloat = orgVar.getDataType() == DataType.FLOAT;
		for (int i = 0; it.hasNext(); i++) {
			double v = it.getDoubleNext();
			result.setDouble(i, isMissing(v, isFloat) ? Double.NaN : v * scale + offset);
		}
		return result;
	}

	private boolean isMissing(double v, boolean isFloat) {
		if (Double.isNaN(v)) return true;
		for (double m : missingValues) {
			if (isFloat ? (float) v == (float) m : v == m) return true;
		}
		return false;
	}
}
