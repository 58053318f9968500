/*
 * Walks every variable of the open file that is neither a coordinate nor ancillary and needs a 1D
 * time variable, a location variable and a 1D value variable for each remaining dimension, which
 * gives one or two domain axes. One shared header is filled per variable, then each member and
 * location reads the wanted times in chunks of about 1 MB through importSpectra. importSpectra
 * cuts each time out of a chunk as one spectrum and passes it with the axis values to the handler.
 * hasTime and hasLocation only feed the status message at the end.
 */
package nl.ixvodex.netcdf;

import java.util.ArrayList;
import java.util.List;

import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.Range;
import ucar.nc2.Dimension;
import ucar.nc2.Variable;

/**
 * Imports 1D (frequency) and 2D (frequency and direction) spectra in the layout of {@link NetcdfDomainTimeSeriesSerializer}:
 * data variables over (time, [realization,] location, domain axes...), one 1D variable with the values of each domain axis,
 * location ids in the cf_role=timeseries_id variable (or location_name). The serializer writes the two axes of a 2D
 * spectrum in reversed order, so the header lists them last axis first and the values are transposed back.
 */
public final class NetcdfSpectrumTimeSeriesParser extends NetcdfTimeSeriesAbstractParser {
	private static final Logger log = LogManager.getLogger();
	/**
	 * Caps the floats read per call; a 2D spectrum of 30 x 36 = 1080 values takes 4320 bytes per
	 * time, so 1048576 / 4320 gives 242 times per chunk.
	 */
	private static final long CHUNK_SIZE_BYTES = 1024 * 1024; // 1 MByte
	private static final String[] LOCATION_VARIABLE_NAMES = {"location_name", "station_id", "station_names"};

	public NetcdfSpectrumTimeSeriesParser() {
	}

	@Override
	void parse(final TimeSeriesContentHandler handler) throws Exception {
		// Returns before any variable is read, so no import status is logged either.
		if (wantedPeriod == Period.NEVER) {
			log.info("Wanted period is never. Nothing to import. Please adjust wanted period.");
			return;
		}

		boolean hasTime = false;
		boolean hasLocation = false;
		final DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();

		for (Variable variable : netcdfFile.getVariables()) {
			if (variable.isCoordinateVariable() || NetcdfUtils.isAncillaryVariable(netcdfFile, variable)) continue;

			final Variable timeVariable = NetcdfUtils.getTimeVariableForVariable(variable, netcdfFile);
			// Only a time over a single dimension is handled; any other variable is skipped
			// without counting as having a time.
			if (timeVariable == null || timeVariable.getRank() != 1) continue;
			final int timeDimIndex = variable.getDimensions().indexOf(timeVariable.getDimension(0));
			if (timeDimIndex < 0) continue;
			hasTime = true;

			final Variable locationVariable = getLocationVariable(variable);
			// A variable with a time but no location leaves hasLocation unchanged and is skipped.
			if (locationVariable == null) continue;
			final int locDimIndex = variable.getDimensions().indexOf(locationVariable.getDimension(0));
			// -1 when no dimension name matches realization, ens or member.
			final int realizationDimIndex = NetcdfUtils.findEnsembleDimensionIndex(variable);

			// every other dimension is a domain axis with a 1D variable holding its values
			final List<Variable> axisVariables = new ArrayList<>();
			for (int i = 0; i < variable.getRank(); i++) {
				if (i == timeDimIndex || i == locDimIndex || i == realizationDimIndex) continue;
				Variable axisVariable = getAxisVariable(variable.getDimension(i), locationVariable);
				// Stopping here leaves the list short, so the count check below rejects the
				// variable.
				if (axisVariable == null) break;
				axisVariables.add(axisVariable);
			}
			// All dimensions but time, location and realization must have an axis, e.g. (time,
			// realization, station, frequency, direction) has rank 5 - 3 = 2 axes.
			if (axisVariables.size() != variable.getRank() - (realizationDimIndex < 0 ? 2 : 3)) continue;

			// 1D spectrum: frequency only; 2D spectrum: the serializer swapped the axes, so take them back in reverse
			final boolean is2D;
			if (axisVariables.size() == 1) {
				is2D = false;
			} else if (axisVariables.size() == 2) {
				is2D = true;
				// File order [a, b] becomes [b, a], the order the header and the transposed values
				// use.
				Variable last = axisVariables.remove(1);
				axisVariables.add(0, last);
			} else {
				log.warn("Import.Warn: variable " + variable.getFullName() + " has " + axisVariables.size() + " domain axes instead of 1 or 2 for 1D or 2D spectra, skipped");
				continue;
			}
			// Set once the axes check out, even when no wanted time is found later.
			hasLocation = true;

			if (!timeSeriesPropertyAttributes.isEmpty()) handler.setProperties(getTimeSeriesProperties());
			log.debug("Started import of %s", variable.getFullName());

			final float[][] domainAxesValues = new float[axisVariables.size()][];
			final String[] domainParameterIds = new String[axisVariables.size()];
			int valuesPerTime = 1;
			for (int i = 0; i < domainAxesValues.length; i++) {
				domainAxesValues[i] = (float[]) axisVariables.get(i).read().get1DJavaArray(DataType.FLOAT);
				domainParameterIds[i] = NetcdfUtils.getExternalParameterId(axisVariables.get(i), variableIdentificationMethod);
				// Values in one spectrum, the product of the axis lengths, e.g. 30 x 36 = 1080.
				valuesPerTime *= domainAxesValues[i].length;
			}

			header.setParameterId(NetcdfUtils.getExternalParameterId(variable, variableIdentificationMethod));
			header.setUnit(variable.getUnitsString());
			header.setStandardName(NetcdfUtils.getStandardName(variable));
			header.setDomainParameterIds(domainParameterIds);
			header.setForecastTime(NetcdfUtils.getForecastReferenceTime(variable, netcdfFile));
			if (realizationDimIndex >= 0) header.setEnsembleId(NetcdfUtils.getAttributeStringValue(variable, "ensemble"));

			final String[] locationIds = NetcdfUtils.read2DCharVariable(locationVariable);
			// A single pass with -1 keeps the loops below the same with and without ensemble; the
			// member index is then never set.
			final int[] members = realizationDimIndex < 0 ? new int[] {-1} : readRealizations(variable, realizationDimIndex);
			final long[] times = NetcdfUtils.readTimes(timeVariable);
			// unordered times are all read, the period is checked per time
			final Range timeIndexRange = times.length == 0 ? null : LongArrayUtils.isAscending(times) ? NetcdfUtils.determineWantedTimeIndexRange(times, wantedPeriod) : new Range(0, times.length - 1);
			if (timeIndexRange == null) {
				log.debug("No wanted times found for variable %s", variable.getFullName());
				continue;
			}
			// At least one time per chunk, even when one spectrum is larger than the chunk size.
			final int numTimesPerChunk = (int) Math.max(1, CHUNK_SIZE_BYTES / ((long) valuesPerTime * Float.BYTES));

			final int[] origin = NetcdfUtils.createOrigin(variable);
			// Full extent on the domain axes, one index on location and realization; the time
			// extent is set per chunk.
			final int[] shape = variable.getShape();
			shape[locDimIndex] = 1;
			if (realizationDimIndex >= 0) shape[realizationDimIndex] = 1;

			for (int memberIndex = 0; memberIndex < members.length; memberIndex++) {
				if (realizationDimIndex >= 0) {
					origin[realizationDimIndex] = memberIndex;
					header.setEnsembleMemberIndex(members[memberIndex]);
				}
				for (int locationIndex = 0; locationIndex < locationIds.length; locationIndex++) {
					header.setLocationId(locationIds[locationIndex]);
					handler.setNewTimeSeriesHeader(header);
					// A header rejected for all times reads no data for that location.
					if (handler.isCurrentTimeSeriesHeaderForAllTimesRejected()) continue;
					origin[locDimIndex] = locationIndex;

					// With wanted indexes 0..499 and 242 per chunk the chunks start at 0, 242 and
					// 484, the last one min(242, 499 - 484 + 1) = 16 times long.
					for (int firstTime = timeIndexRange.first(); firstTime <= timeIndexRange.last(); firstTime += numTimesPerChunk) {
						origin[timeDimIndex] = firstTime;
						shape[timeDimIndex] = Math.min(numTimesPerChunk, timeIndexRange.last() - firstTime + 1);
						importSpectra(handler, variable, origin, shape, timeDimIndex, locDimIndex, realizationDimIndex, is2D, times, domainAxesValues);
					}
				}
			}
			log.debug("Import %s finished", variable.getFullName());
		}

		NetcdfUtils.logImportStatus(hasTime, hasLocation, netcdfFile);
	}

	private void importSpectra(TimeSeriesContentHandler handler, Variable variable, int[] origin, int[] shape, int timeDimIndex, int locDimIndex, int realizationDimIndex, boolean is2D, long[] times, float[][] domainAxesValues) throws Exception {
		final Array array = NetcdfUtils.readData(variable, origin, shape);
		if (array == null) return;

		// The packing attributes and resolution are read again for every chunk.
		final float missingValue = NetcdfUtils.getMissingValueFloat(variable);
		final float scaleFactor = NetcdfUtils.getScaleFactor(variable);
		final float offSet = NetcdfUtils.getOffSet(variable);
		handler.setValueResolution(NetcdfUtils.getValueResolution(variable, netcdfFile));

		for (int i = 0; i < shape[timeDimIndex]; i++) {
			// origin holds the chunk start, so this is the index into the full times array.
			final long time = times[origin[timeDimIndex] + i];
			// For unordered times the whole range was read, so this check is what keeps only
			// wanted times.
			if (!wantedPeriod.contains(time)) continue;
			handler.setTime(time);
			if (handler.isCurrentTimeSeriesHeaderForCurrentTimeRejected()) continue;

			// drop time, location and realization (highest index first), leaving the domain axes in file order
			Array spectrum = array;
			// Each slice removes one dimension and shifts the higher ones down; going from the
			// highest index keeps the lower dimension numbers valid.
			for (int dim = variable.getRank() - 1; dim >= 0; dim--) {
				if (dim == timeDimIndex) spectrum = spectrum.slice(dim, i);
				else if (dim == locDimIndex || dim == realizationDimIndex) spectrum = spectrum.slice(dim, 0);
			}
			// Swaps the two file axes so the flattened values run in the reversed axis order of
			// domainAxesValues.
			if (is2D) spectrum = spectrum.transpose(0, 1);

			// Flattens the sliced view in its logical row-major order, so the last listed axis
			// varies fastest.
			final float[] values = (float[]) spectrum.get1DJavaArray(DataType.FLOAT);
			// Values equal to the fill or missing value become NaN, the others value *
			// scale_factor + add_offset.
			NetcdfUtils.convertFloatValuesFromNetcdf(values, missingValue, scaleFactor, offSet);
			handler.setDomainAxesValues(domainAxesValues);
			handler.setValues(values);
			handler.applyCurrentFields();
		}
	}

	/**
	 * The location ids: the cf_role=timeseries_id variable over one of the variable's dimensions, else one of
	 * LOCATION_VARIABLE_NAMES over one of them.
	 */
	private Variable getLocationVariable(Variable variable) {
		Variable locationVariable = NetcdfUtils.getDimensionVariableByAttributeValue(netcdfFile, variable, "cf_role", "timeseries_id");
		if (locationVariable != null) return locationVariable;
		for (String name : LOCATION_VARIABLE_NAMES) {
			locationVariable = netcdfFile.findVariable(name);
			// A fallback name counts only when its first dimension is one of the data variable's
			// dimensions, so a station list of another variable is not taken.
			if (locationVariable != null && locationVariable.getRank() > 0 && variable.getDimensions().contains(locationVariable.getDimension(0))) return locationVariable;
		}
		return null;
	}

	/**
	 * The values of a domain axis: its coordinate variable, else another 1D numeric variable over the dimension.
	 */
	private Variable getAxisVariable(Dimension dimension, Variable locationVariable) {
		Variable axisVariable = netcdfFile.findVariable(dimension.getShortName());
		if (axisVariable != null && axisVariable.getRank() == 1 && axisVariable.getDimension(0).equals(dimension)) return axisVariable;
		for (Variable candidate : netcdfFile.getVariables()) {
			// The location variable is excluded so numeric location ids are not taken as an axis;
			// readRealizations passes null, which excludes nothing.
			if (candidate != locationVariable && candidate.getRank() == 1 && candidate.getDimension(0).equals(dimension) && candidate.getDataType().isNumeric()) return candidate;
		}
		return null;
	}

	private int[] readRealizations(Variable variable, int realizationDimIndex) throws Exception {
		final Dimension dimension = variable.getDimension(realizationDimIndex);
		final Variable realizationVariable = getAxisVariable(dimension, null);
		// Member numbers come from the realization values when present, else they are the indexes,
		// e.g. {0, 1, 2} for a dimension of length 3.
		if (realizationVariable != null) return (int[]) realizationVariable.read().get1DJavaArray(DataType.INT);
		final int[] members = new int[dimension.getLength()];
		for (int i = 0; i < members.length; i++) members[i] = i;
		return members;
	}
}
