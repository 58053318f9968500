/*
 * Imports the multi-dimensional variables of an open NetCDF file as grid time series, feeding each
 * time step, layer and ensemble member to a TimeSeriesContentHandler. privateParse walks the
 * file's variables and skips coordinate, ancillary and one-dimensional ones. For each remaining
 * variable it builds a header and lets the handler accept or reject each z or sigma layer. It then
 * finds the time, y, x, z and ensemble dimension positions, derives the import geometry and axis
 * orientation, and reads the data through importGridData. Reads go in chunks of time indexes when
 * times ascend, or one step at a time otherwise, and pass either values or section references to
 * the handler. Per-variable results such as xPos, yPos, rowCount, columnCount, the revert flags,
 * useIndexMap and the lookup tables live in fields. They are set in that order by the setup steps
 * and read by the later write steps, so the setup must run before any data for a variable is
 * written.
 */
package nl.ixvodex.netcdf;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.GridCornerType;
import nl.ixvodex.util.GridStartPointConsumer;
import nl.ixvodex.util.IntSet;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.Missings;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.GeometryUtils;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.Range;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.units.DateUnit;

/**
 * Fields used here without a declaration, such as netcdfFile, wantedPeriod,
 * timeSeriesHeaderFactory, variableIdentificationMethod, fromOpenDAP, url, timeZero and
 * properties, come from the superclass.
 */
public final class NetcdfGridTimeSeriesParser extends NetcdfTimeSeriesAbstractParser
		implements GridStartPointConsumer {
	private static final Logger log = LogManager.getLogger();
	/**
	 * Property key read by getSleepMilliseconds; a positive value makes importGridData pause that
	 * many milliseconds before every grid read.
	 */
	private static final String SLEEP_MILLISECONDS_KEY = "sleep_milliseconds";

	/**
	 * Number of y cells of the current variable, set while the dimension positions are found; it
	 * sizes the index map and is used to mirror the y range.
	 */
	private int rowCount = 0;

	/**
	 * Long.MIN_VALUE means unset; privateParse uses this value only when the file itself yields no
	 * forecast reference time for a variable.
	 */
	private long overrulingExternalForecastTime = Long.MIN_VALUE;

	/**
	 * Byte budget per read for local files: 100 * 1024 * 1024 = 104,857,600 bytes, divided by the
	 * bytes of one time step to get how many time steps one read covers.
	 */
	private static final long CHUNK_SIZE_FILE_BYTES = 100 * 1024 * 1024; // MB
	/**
	 * Smaller budget of 10,485,760 bytes per read, used when the data comes through OPeNDAP.
	 */
	private static final long CHUNK_SIZE_OPEN_DAP_BYTES = 10 * 1024 * 1024; // MB
	/**
	 * Number of x cells of the current variable; set to 1 for a grid with no x dimension.
	 */
	private int columnCount = 0;
	// Do not read the data, only pass references to the data to the content handler
	private boolean importReferencesInsteadOfData = false;

	/**
	 * Read from the properties; when true the layer index (or "0" without layers) is put in the
	 * header as location id.
	 */
	private boolean layerIndexAsLocationId = false;
	/**
	 * Read from the properties; when true the layer index (or "0" without layers) becomes the
	 * single qualifier id of the header.
	 */
	private boolean layerIndexAsQualifierId = false;
	/**
	 * Folder that section references are relocated to, keeping the file name; only used when
	 * references are imported instead of data.
	 */
	private String futureFolderUrl = null;
	/**
	 * Chosen per variable in privateParse; when true, values are mapped onto the geometry through
	 * referenceIndexes or cellIndexLookupTable instead of being read in grid order.
	 */
	private boolean useIndexMap = false;
	/**
	 * When true the y index range is mirrored before reading and the read section is flipped back
	 * on the y axis.
	 */
	private boolean revertYaxis = false;
	/**
	 * Same as revertYaxis for the x axis; only applied when xPos is above 0.
	 */
	private boolean revertXaxis = false;
	/**
	 * Indexed [row][column]; holds the import geometry point index for each grid cell, or -1 for a
	 * cell whose coordinates are missing.
	 */
	private int[][] cellIndexLookupTable = null;
	/**
	 * Name of the y coordinate variable picked by determineCoordinateVariables; it may be a
	 * dimension name rather than a variable.
	 */
	private String yVariableName = null;
	/**
	 * Name of the x coordinate variable; the dimension fallback can leave it as "" when the
	 * variable has only two dimensions.
	 */
	private String xVariableName = null;
	/**
	 * Geometry index of the last cell matched while building the index map, used to predict the
	 * next match.
	 */
	private int cachedIndex = 0;
	/**
	 * Step between the last two matched geometry indexes; cachedIndex + cachedDifference is tried
	 * before a full closest-point search.
	 */
	private int cachedDifference = 0;
	/**
	 * Reused value buffer, reallocated only when the import geometry size changes.
	 */
	private float[] gridCellValuesBuffer = Clasz.floats.emptyArray();
	/**
	 * Position of the y dimension in the current variable's shape.
	 */
	private int yPos = 0;
	/**
	 * Position of the x dimension in the current variable's shape, or -1 for a grid with only a y
	 * dimension.
	 */
	private int xPos = 0;
	/**
	 * Flat value index for each geometry point, parsed from the geometry labels; null when the
	 * geometry has no labels.
	 */
	int[] referenceIndexes = null;

	/**
	 * Grid start corner set through setGridStartPoint; when non-null it decides the axis reversal
	 * instead of the coordinate values.
	 */
	private GridCornerType overrulingGridStartPoint = null;

	/**
	 * Holders passed to every readValues call so state can carry from one read to the next; parse
	 * sets both back to null when it ends.
	 */
	private final AtomicReference lastLeftSection = new AtomicReference();
	private final AtomicReference lastRightSection = new AtomicReference();
	/**
	 * Enables info logging of times read and skipped, and tracking of the smallest and largest
	 * imported time.
	 */
	private boolean extendedDebugging;

	/**
	 * Rejects null with an IllegalArgumentException; once set, the corner applies to every later
	 * variable this instance parses.
	 */
	@Override
	public void setGridStartPoint(GridCornerType gridCornerType) {
		if (gridCornerType == null) throw new IllegalArgumentException("gridCornerType == null");
		overrulingGridStartPoint = gridCornerType;
	}

	/**
	 * When true, chunks shrink to 128 KiB, optional "_min"/"_max" variables are read, and the
	 * handler gets section references instead of values.
	 */
	public void setImportReferencesInsteadOfData(boolean importReferencesInsteadOfData) {
		this.importReferencesInsteadOfData = importReferencesInsteadOfData;
	}

	/**
	 * Long.MIN_VALUE leaves the forecast time unset for variables whose file gives none.
	 */
	public void setOverrulingExternalForecastTime(long overrulingExternalForecastTime) {
		this.overrulingExternalForecastTime = overrulingExternalForecastTime;
	}

	/**
	 * The finally block clears both section holders even when privateParse throws, so nothing read
	 * from this file leaks into a later parse.
	 */
	@Override
	protected void parse(TimeSeriesContentHandler csh) throws Exception {
		try {
			privateParse(csh);
		} finally {
			lastLeftSection.set(null);
			lastRightSection.set(null);
		}
	}

	private void privateParse(TimeSeriesContentHandler csh) throws Exception {
		// With a wanted period of NEVER nothing is read and the handler receives nothing.
		if (wantedPeriod == Period.NEVER) {
			log.info("Wanted period is never. Nothing to import. Please adjust wanted period.");
			return;
		}
		// One header object is reused for all variables and layers; every field it carries is set
		// again below before each use.
		DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
		boolean atLeastOneVariableFound = false;
		boolean atLeastOneVariableImportStarted = false;
		// Read times stay cached across variables that share the same time variable and are
		// dropped when the time variable changes.
		long[] times = null;
		// times are reused as long as the time variable does not change
		Variable previousTimeVariable = null;
		// One-element arrays let the helper methods update the imported time extremes; they start
		// at the opposite extremes so the first imported time replaces both.
		long[] importedMaxTime = new long[] {Long.MIN_VALUE};
		long[] importedMinTime = new long[] {Long.MAX_VALUE};

		for (Variable variable : netcdfFile.getReferencedFile().getVariables()) {
			// Switches off the library's caching of this variable's data so that the large grid
			// arrays are not held in memory.
			variable.setCaching(false);
			if (variable.isCoordinateVariable()) continue;
			if (NetcdfUtils.isAncillaryVariable(netcdfFile, variable)) continue;
			if (variable.getDimensions() == null) continue;
			// A grid needs at least two dimensions; variables with zero or one dimension are not
			// grids.
			if (variable.getDimensions().size() <= 1) continue;
			atLeastOneVariableFound = true;

			if (!timeSeriesPropertyAttributes.isEmpty())
				csh.setProperties(getTimeSeriesProperties());

			Variable timeVariable = getTimeVariableForVariable(variable, netcdfFile);
			// Objects.equals also treats two null time variables as equal, so a file without time
			// keeps its single time entry.
			if (!Objects.equals(previousTimeVariable, timeVariable)) times = null;
			previousTimeVariable = timeVariable;
			long fileBasedForecastTime = NetcdfUtils.getForecastReferenceTime(variable, netcdfFile);
			// Example: no forecast time in the file (Long.MIN_VALUE) and an external time set via
			// setOverrulingExternalForecastTime gives the external time; otherwise the file value
			// wins.
			long forecastTime = fileBasedForecastTime == Long.MIN_VALUE
					? overrulingExternalForecastTime
					: fileBasedForecastTime;
			Variable sigmaVariable = NetcdfUtils.getDomainVariable(variable, netcdfFile, "ocean_sigma_coordinate");
			// A z variable is looked up only when there is no sigma variable and no header
			// factory, so at most one of the two layer kinds is used.
			Variable zVariable = sigmaVariable == null
					&& timeSeriesHeaderFactory == null ? NetcdfUtils.getZVariableForVariable(variable, netcdfFile)
					: null;

			// A z axis whose unit is not accepted is dropped, and the variable is then imported
			// without layers.
			if (zVariable != null && !NetcdfUtils.hasValidZUnit(zVariable)) {
				if (log.isDebugEnabled())
					log.debug("Variable '" + zVariable.getFullName() + "' is defined as Z-axis, but the unit '" + zVariable
							.getUnitsString() + "' is invalid. Only 'm' and  'Pa' are allowed for Z axis");
				zVariable = null;
			}

			// A candidate with more than 1000 values is not treated as a z axis.
			if (zVariable != null && zVariable.getSize() > 1000) {
				log.debug("False zVariable detected, zVariable contains more than 1000 layers");
				zVariable = null;
			}

			// The layer dimension is the variable's dimension named like the first dimension of
			// the z or sigma variable; -1 means no layer dimension.
			int zDimensionIndex = -1;
			if (zVariable != null)
				zDimensionIndex = variable.findDimensionIndex(zVariable.getDimension(0).getShortName());
			if (sigmaVariable != null)
				zDimensionIndex = variable.findDimensionIndex(sigmaVariable.getDimension(0).getShortName());

			double[] readZCoordinates = null;
			if (zVariable != null) {
				readZCoordinates = NetcdfUtils.readZCoordinates(zVariable);
				// Unreadable z coordinates cause the whole variable to be skipped.
				if (readZCoordinates == null) {
					if (log.isDebugEnabled())
						log.debug("Cannot read z coordinates in netcdf file " + netcdfFile.getLocation() + " for variable "
								+ variable.getFullName() + ", this variable will be ignored.");
					continue;
				}
			}

			double[] sigmaCoordinates = sigmaVariable == null
					? null
					: (double[]) sigmaVariable.read().get1DJavaArray(DataType.DOUBLE);

			// Layer indexes the handler accepted; a single -1 means the variable is imported once
			// without layer selection.
			IntSet wantedIndexes = new IntSet();
			Geometry overrulingGeometry;
			// With a header factory, the factory builds and sets the header; a null result or a
			// header rejected for all times skips the variable.
			if (timeSeriesHeaderFactory != null) {
				assert zDimensionIndex == -1;
				String parameterId = NetcdfUtils.getExternalParameterId(variable, variableIdentificationMethod);
				if (timeSeriesHeaderFactory.setNewTimeSeriesHeaderInContentHandler(csh,
						netcdfFile.getGlobalAttributes(),
						variable,
						timeVariable,
						0,
						0,
						forecastTime,
						parameterId,
						"none",
						new HashSet<>()) == null) continue;

				if (csh.isCurrentTimeSeriesHeaderForAllTimesRejected()) continue;
				wantedIndexes.add(-1);
				overrulingGeometry = csh.getOverrulingGeometry();
			} else {
				// Fill the header for importing.
				header.setParameterId(NetcdfUtils.getExternalParameterId(variable, variableIdentificationMethod));
				header.setUnit(variable.getUnitsString());
				header.setStandardName(NetcdfUtils.getStandardName(variable));
				header.setForecastTime(forecastTime);
				header.setGeometry(null);
				header.setLayerSigmaCoordinate(Double.NaN);
				header.setLocationId(layerIndexAsLocationId ? "0" : null);
				header.setQualifierIds(layerIndexAsQualifierId ? new String[] {"0"} : Clasz.strings.emptyArray());

				// Determine the wanted indexes of the wanted z layers if any
				// If Z axis has been found in netcdf, we get coordinates from Netcdf file.
				if (zVariable != null) {
					ArrayList<Geometry> wantedGeometries = new ArrayList<>();
					// Only import the z layers that are not rejected by the content handler
					for (int i = 0; i < readZCoordinates.length; i++) {
						final double zCoordinate = readZCoordinates[i];
						header.setGeometry(GeoDatum.WGS_1984.createXYZ(Double.NaN, Double.NaN, zCoordinate));
						header.setLocationId(layerIndexAsLocationId ? Integer.toString(i) : null);
						header.setQualifierIds(layerIndexAsQualifierId
								? new String[] {Integer.toString(i)}
								: Clasz.strings.emptyArray());
						csh.setNewTimeSeriesHeader(header);
						if (csh.isCurrentTimeSeriesHeaderForAllTimesRejected()) continue;
						wantedIndexes.add(i);
						wantedGeometries.add(csh.getOverrulingGeometry());
					}
					// If the handler rejected every layer, the variable is skipped.
					if (wantedIndexes.isEmpty()) continue;
					assert (wantedIndexes.size() == wantedGeometries.size());
					// One import geometry is used for all layers, so accepted layers with
					// differing overruling geometries make the variable unusable.
					if (!validateGeometries(wantedGeometries)) {
						log.error("Config error: All wanted z layers for variable " + variable.getFullName() +
								" must have the same geometry definition in grids.xml config file. This variable will be ignored.");
						continue;
					}
					overrulingGeometry = wantedGeometries.get(0);
				} else if (sigmaVariable != null) {
					// If sigma Z axis has been found in netcdf, we get coordinates from Netcdf file.
					ArrayList<Geometry> wantedGeometries = new ArrayList<Geometry>();
					for (int i = 0; i < sigmaCoordinates.length; i++) {
						header.setLayerSigmaCoordinate(sigmaCoordinates[i]);
						csh.setNewTimeSeriesHeader(header);
						if (csh.isCurrentTimeSeriesHeaderForAllTimesRejected()) continue;
						wantedIndexes.add(i);
						wantedGeometries.add(csh.getOverrulingGeometry());
					}
					if (wantedIndexes.isEmpty()) continue;
					assert (wantedIndexes.size() == wantedGeometries.size());
					overrulingGeometry = wantedGeometries.get(0);
					if (!validateGeometries(wantedGeometries)) {
						log.error("Config error: All wanted sigma layers for variable " + variable.getFullName() +
								" must have the same geometry definition in grids.xml config file. This variable will be ignored.");
						continue;
					}
				} else {
					// Reject header or -> Set and also decide on geometry
					csh.setNewTimeSeriesHeader(header);
					if (csh.isCurrentTimeSeriesHeaderForAllTimesRejected()) continue;

					wantedIndexes.add(-1);
					overrulingGeometry = csh.getOverrulingGeometry();
				}
			}

			atLeastOneVariableImportStarted = true;
			if (log.isDebugEnabled())
				log.debug("Started import of " + variable.getFullName());

			// Stays -1 when there is no time variable, in which case the variable is read as a
			// single time step.
			int timeDimensionIndex = -1;
			if (timeVariable != null) {
				timeDimensionIndex = findTimeDimensionIndex(variable, timeVariable);
				if (timeDimensionIndex < 0) {
					log.error(
							"Cannot find time dimension index for variable " + variable.getFullName() +
									".  This variable will be skipped.");
					continue;
				}
			}
			int ensembleDimensionIndex = NetcdfUtils.findEnsembleDimensionIndex(variable);

			// Sets the xVariableName and yVariableName fields used right below.
			determineCoordinateVariables(netcdfFile, variable, timeDimensionIndex);

			// The first call sets xPos, yPos, rowCount and columnCount; validateDimensions then
			// rejects variables with any other dimension longer than 1.
			if (!determineRowAndColumnCountOK(
					variable, timeDimensionIndex, zDimensionIndex, ensembleDimensionIndex) ||
					!validateDimensions(
							variable, timeDimensionIndex, xPos, yPos, zDimensionIndex, ensembleDimensionIndex))
				continue;

			boolean noXDimension = xPos == -1;

			// Either lookup yields null when no variable with that name exists, which later marks
			// the grid as having no x variable.
			Variable xVariable = netcdfFile.findVariable(xVariableName);
			Variable yVariable = netcdfFile.findVariable(yVariableName);

			// Full index ranges of the x and y dimensions; determineImportGeometry receives these
			// lists and may change them, and the asserts below expect at most two x ranges and one
			// y range.
			List<Range> xRanges = new ArrayList<Range>();
			List<Range> yRanges = new ArrayList<Range>();
			if (xPos != -1)
				xRanges.add(new Range(0, variable.getShape(xPos) - 1));
			yRanges.add(new Range(0, variable.getShape(yPos) - 1));

			// One-element array used as an out parameter of determineImportGeometry.
			boolean[] nonRectangularGridFlag = new boolean[1];

			boolean temporaryImport = csh.isCurrentTimeSeriesTemporary();
			Geometry importGeometry = NetcdfUtils.determineImportGeometry(
					netcdfFile, overrulingGeometry, variable, xVariable, yVariable, rowCount, columnCount,
					nonRectangularGridFlag,
					xRanges, yRanges, noXDimension, temporaryImport);

			assert (xRanges.size() < 3);
			assert (yRanges.size() == 1);
			Range currentYRange = yRanges.get(0);

			// Without a configured or derivable geometry the variable cannot be mapped to cells
			// and is skipped.
			if (importGeometry == null) {
				log.warn(
						"No grid geometry configured and not possible to create grid geometry from the information in NetCDF file " +
								netcdfFile.getLocation() +
								" Variable " + variable.getFullName() + " will be ignored. Please check that the grid definition "
								+
								"in grids.xml config file is correct and that the grids.xml config file was read without errors.");
				continue;
			}
			boolean noXVariable = xVariable == null;
			boolean quadrilateralGeometry = importGeometry.getType().isQuadrilateral();
			// Example: a grid with an x dimension, non-rectangular y coordinates, an x variable
			// and a non-quadrilateral geometry uses the index map; any other combination reads
			// values in grid order.
			useIndexMap = !noXDimension && !(NetcdfUtils.isGridRectangular(yVariable) || noXVariable || quadrilateralGeometry);

			if (!useIndexMap) {
				boolean rectangularGridType = importGeometry.getType().isRectangularGrid();
				// Sets revertYaxis and revertXaxis, which the range mirroring below and the flips
				// in importGridData both rely on.
				determineGridOrientation(
						variable, noXVariable, rectangularGridType, nonRectangularGridFlag, noXDimension);

				// Process Y axis
				if (revertYaxis) {
					// Revert the y index range
					int beforeTheEndIndex =
							rowCount - (currentYRange.first() + currentYRange.length());
					currentYRange = new Range(beforeTheEndIndex, beforeTheEndIndex + currentYRange.length() - 1);
				}

				// Process X axis
				if (xPos > 0 && revertXaxis)
					for (int i = 0; i < xRanges.size(); i++) {
						Range xRange = xRanges.get(i);
						int beforeTheEndIndex = columnCount - (xRange.first() + xRange.length());
						Range currentXRange = new Range(beforeTheEndIndex, beforeTheEndIndex + xRange.length() - 1);
						xRanges.set(i, currentXRange);
					}
			} else {
				// The index map path reads cells in file order and maps them itself, so no axis
				// reversal is applied.
				revertYaxis = false;
				revertXaxis = false;
				referenceIndexes = null;

				// reference Indexes
				if (importGeometry.getLabel(0) != null) createReferenceIndexesFromLabels(importGeometry);

				// Create index map
				if (importGeometry.getLabel(0) == null) createIndexMap(
						importGeometry, yVariable.getFullName(), xVariable.getFullName());
			}

			// Get times if not done yet
			if (timeVariable != null && times == null) {
				String parameterId = NetcdfUtils.getExternalParameterId(variable, variableIdentificationMethod);
				times = NetcdfUtils.readTimes(timeVariable, timeSeriesHeaderFactory == null || parameterId == null
						? null
						: timeSeriesHeaderFactory.setNewTimeSeriesHeaderInContentHandler(csh,
								netcdfFile.getGlobalAttributes(),
								variable,
								timeVariable,
								0,
								0,
								forecastTime,
								parameterId,
								"none",
								new HashSet<>()));
				if (extendedDebugging) {
					log.info("Nr of times from netcdf file " + times.length);
					if (times.length > 0) log.info(
							"First netcdf time " + new Date(times[0]) + " last netcdf time " +
									new Date(times[times.length - 1]));
				}
			} else if (times == null) {
				times = new long[1];
				times[0] = NetcdfUtils.getTimeFromTimeCoordinate(netcdfFile);
				if (times[0] == Long.MIN_VALUE) times[0] = timeZero;
			}

			// Ascending times allow reading index ranges limited to the wanted period; otherwise
			// each time is offered to the handler one by one.
			boolean timesAreInOrder = LongArrayUtils.isAscending(times);
			int[] layerIndexes = wantedIndexes.toArray();
			// Sorting puts layers in file order; the -1 marker sorts first and is the only entry
			// when there are no layers.
			Arrays.sort(layerIndexes);

			// import the data
			for (int layerIndex : layerIndexes) {
				// Only layered variables need a per-layer header; unlayered ones keep the header
				// already set in the handler.
				if (zDimensionIndex >= 0) {
					// Non-null z coordinates mean this is a z layer; otherwise the layer index
					// refers to the sigma coordinates.
					if (readZCoordinates != null) {
						double zValue = readZCoordinates[layerIndex];
						header.setGeometry(GeoDatum.WGS_1984.createXYZ(Double.NaN, Double.NaN, zValue));
						if (log.isDebugEnabled())
							log.debug("Started import of layer with internal z coordinate " + zValue + " for variable " +
									variable.getFullName());
						header.setLocationId(layerIndexAsLocationId ? Integer.toString(layerIndex) : null);
						header.setQualifierIds(layerIndexAsQualifierId
								? new String[] {Integer.toString(layerIndex)}
								: Clasz.strings.emptyArray());
					} else {
						double sigmaCoordinate = sigmaCoordinates[layerIndex];
						header.setLayerSigmaCoordinate(sigmaCoordinate);
						if (log.isDebugEnabled())
							log.debug("Started import of layer with internal layer sigma coordinate " +
									TextUtils.format(sigmaCoordinate, '.', 0, 4, new char[10]) + " for variable " +
									variable.getFullName());
					}
					// The header is set again so that the data written next is attached to this
					// layer.
					csh.setNewTimeSeriesHeader(header);
				}

				if (timesAreInOrder)
					importDataLoopOverTimeRanges(
							csh,
							header,
							variable,
							timeVariable,
							timeDimensionIndex,
							xPos,
							yPos,
							zDimensionIndex,
							ensembleDimensionIndex,
							importGeometry,
							times,
							wantedPeriod,
							xRanges,
							currentYRange,
							layerIndex,
							forecastTime,
							importedMaxTime,
							importedMinTime);
				else
					importDataLoopOverTimeSteps(
							csh,
							header,
							variable,
							timeVariable,
							timeDimensionIndex,
							xPos,
							yPos,
							zDimensionIndex,
							ensembleDimensionIndex,
							importGeometry,
							times,
							xRanges,
							currentYRange,
							layerIndex,
							forecastTime,
							importedMaxTime,
							importedMinTime);
			}
			if (log.isDebugEnabled())
				log.debug("Import " + variable.getFullName() + " finished");
		}
		NetcdfUtils.logImportStatus(atLeastOneVariableFound,
				atLeastOneVariableImportStarted,
				netcdfFile);
		// importedMaxTime still at Long.MIN_VALUE means no time step reached the handler while
		// tracking was on.
		if (extendedDebugging && importedMaxTime[0] == Long.MIN_VALUE)
			log.info("No times imported");
		if (extendedDebugging)
			log.info("Max time imported: " + new Date(importedMaxTime[0]));
		if (extendedDebugging)
			log.info("Min time imported: " + new Date(importedMinTime[0]));
	}

	/**
	 * Example: shape [10, 3, 50, 60] with time 0, y 2, x 3 and no z or ensemble fails on dimension
	 * 1 of length 3; dimensions of length 1 are always accepted.
	 */
	private boolean validateDimensions(
			Variable variable,
			int timeDimensionIndex,
			int xPosition,
			int yPosition,
			int zDimensionIndex,
			int ensembleIndex) {

		int[] shape = variable.getShape();
		for (int i = 0; i < shape.length; i++) {
			if (shape[i] == 1) continue;
			if (i == timeDimensionIndex) continue;
			if (i == xPosition) continue;
			if (i == yPosition) continue;
			if (i == zDimensionIndex) continue;
			if (i == ensembleIndex) continue;

			log.warn(
					"Unrecognized dimension %s for variable %s in %s",
					variable.getDimension(i).getShortName(),
					variable.getShortName(),
					netcdfFile.getLocation());
			return false;
		}
		return true;

	}

	/**
	 * Returns the variable's time variable when its unit has a date origin. A unit that cannot be
	 * read gives null. A unit without origin falls back to the variable with standard name "time",
	 * or null when none exists.
	 */
	private static Variable getTimeVariableForVariable(
			Variable variable, NetcdfFile netcdfFile) {
		Variable timeVariable = NetcdfUtils.getTimeVariableForVariable(variable, netcdfFile);
		if (timeVariable == null) return null;

		DateUnit timeUnit = null;
		try {
			timeUnit = NetcdfUtils.readTimeUnit(timeVariable);
		} catch (Exception e) {
			if (log.isDebugEnabled())
				log.debug(
						"Ingesting '%s' : the time variable '%s' has no valid unit (%s). Cannot get observation time from the nc file",
						variable.getFullName(),
						timeVariable.getFullName(),
						timeVariable.getUnitsString()
				);
			return null;
		}

		if (timeUnit.getDateOrigin() != null) return timeVariable;

		Variable variableByStandardName =
				NetcdfUtils.findVariableByStandardName(netcdfFile, "time");
		if (variableByStandardName == null) return null;

		if (log.isDebugEnabled())
			log.debug(
					" Ingesting '%s' : the time variable '%s' has no valid unit (%s). " +
							"The time variable '%s' will be used to ingest the event times",
					variable.getFullName(),
					timeVariable.getFullName(),
					timeUnit,
					variableByStandardName.getFullName()
			);

		return variableByStandardName;
	}

	/**
	 * First looks for a dimension named like the time variable, then for one named like the time
	 * variable's first dimension; -1 when neither matches.
	 */
	private static int findTimeDimensionIndex(Variable variable, Variable timeVariable) {
		int d = variable.findDimensionIndex(timeVariable.getFullName());
		if (d != -1) return d;
		if (timeVariable.getDimensions().size() < 1) return -1;
		return variable.findDimensionIndex(timeVariable.getDimension(0).getFullName());
	}

	/**
	 * Each label is parsed as a float and truncated, so "12.0" becomes 12, the flat value index
	 * read for that geometry point.
	 */
	private void createReferenceIndexesFromLabels(Geometry importGeometry) {
		referenceIndexes = new int[importGeometry.size()];
		for (int i = 0, n = importGeometry.size(); i < n; i++) {
			String label = importGeometry.getLabel(i);
			referenceIndexes[i] = (int) TextUtils.parseFloat(label);
		}
	}

	/**
	 * Tries the axis attributes, then the units, then shape heuristics that run only when time is
	 * the first dimension. The first/second/third offsets shift by one because time occupies index
	 * 0. Example: shape [t, y, x] gives yPos 1 and xPos 2.
	 */
	private boolean determineRowAndColumnCountOK(
			Variable variable, int timeDimensionIndex, int zDimensionIndex, int ensembleDimensionIndex)
			throws Exception {

		int[] shape = variable.getShape();
		int firstDimension = timeDimensionIndex == -1 ? 0 : 1;
		int secondDimension = timeDimensionIndex == -1 ? 1 : 2;
		int thirdDimension = timeDimensionIndex == -1 ? 2 : 3;
		if (findXYIndicesByAxisAttribute(variable, shape)) return true;

		if (findXYIndicesByUnitAttribute(variable, shape)) return true;

		// Handle special case of a CONSTIT dimension of size 1
		int indexOfCONSTIT = -1;
		for (int i = 0; i < variable.getDimensions().size(); i++) {
			Dimension d = variable.getDimensions().get(i);
			if (d.getFullName().equals("CONSTIT") && d.getLength() == 1) indexOfCONSTIT = i;
		}

		// Heuristics apply only when time is the first dimension; otherwise the else branch at the
		// end asks NetcdfUtils for the y and x dimensions.
		if (timeDimensionIndex == 0) {
			if (indexOfCONSTIT != -1) {
				if (zDimensionIndex != -1 && shape.length == 5) {
					if (zDimensionIndex == 1) {
						yPos = indexOfCONSTIT <= secondDimension ? secondDimension + 1 : secondDimension;
						xPos = indexOfCONSTIT <= thirdDimension ? thirdDimension + 1 : thirdDimension;
					} else if (zDimensionIndex == 2) {
						yPos = indexOfCONSTIT <= firstDimension ? thirdDimension : firstDimension;
						xPos = indexOfCONSTIT <= thirdDimension ? thirdDimension + 1 : thirdDimension;
					} else {
						yPos = indexOfCONSTIT <= firstDimension ? firstDimension + 1 : firstDimension;
						xPos = indexOfCONSTIT <= secondDimension ? thirdDimension + 1 : secondDimension;
					}
				} else if (zDimensionIndex != -1 && shape.length == 4) {
					if (zDimensionIndex == 1) {
						yPos = indexOfCONSTIT <= secondDimension ? secondDimension + 1 : secondDimension;
						xPos = -1; // 1D grid, no x dimension
					} else if (zDimensionIndex == 2) {
						yPos = indexOfCONSTIT <= firstDimension ? thirdDimension : firstDimension;
						xPos = -1; // 1D grid, no x dimension
					} else {
						assert (zDimensionIndex == 3);
						yPos = indexOfCONSTIT <= firstDimension ? firstDimension + 1 : firstDimension;
						xPos = -1; // 1D grid, no x dimension
					}
				} else if (shape[1] == 1 && shape.length == 5 && indexOfCONSTIT != 1) {
					yPos = indexOfCONSTIT <= secondDimension ? thirdDimension : secondDimension;
					xPos = indexOfCONSTIT <= thirdDimension ? thirdDimension + 1 : thirdDimension;
				} else if (shape[2] == 1 && shape.length == 5 && indexOfCONSTIT != 2) {
					yPos = indexOfCONSTIT <= firstDimension ? thirdDimension : firstDimension;
					xPos = indexOfCONSTIT <= thirdDimension ? thirdDimension + 1 : thirdDimension;
				} else if (shape.length == 4) {
					yPos = indexOfCONSTIT <= firstDimension ? firstDimension + 1 : firstDimension;
					xPos = indexOfCONSTIT <= secondDimension ? secondDimension + 1 : secondDimension;
				} else if (shape.length > 4 &&
						(shape[3] == 1 && indexOfCONSTIT != 3 || shape[4] == 1 && indexOfCONSTIT != 4)) {
					yPos = indexOfCONSTIT <= firstDimension ? firstDimension + 1 : firstDimension;
					xPos = indexOfCONSTIT <= secondDimension
							? shape[3] == 1 ? thirdDimension + 1 : thirdDimension
							: secondDimension;
				} else if (shape.length == 3) {
					yPos = indexOfCONSTIT <= firstDimension ? firstDimension + 1 : firstDimension;
					xPos = -1; // 1D grid, no x dimension
				} else if (shape.length == 5 && ensembleDimensionIndex != -1) {
					// Ensemble grid not supported at the moment
					if (findXYIndicesByAxisAttribute(variable, shape)) return true;

					if (findXYIndicesByUnitAttribute(variable, shape)) return true;

					log.warn(
							"Unsupported format detected for variable in netcdf file " +
									netcdfFile.getLocation() +
									" for variable " + variable.getFullName() + ", ensemble grids not supported");
					return false;
				}
			} else {
				// Example: shape [t, z, y, x] with z at 1 gives yPos 2 and xPos 3; with z at 3 the
				// grid is [t, y, x, z], giving yPos 1 and xPos 2.
				if (zDimensionIndex != -1 && shape.length == 4) {
					if (zDimensionIndex == 1) {
						yPos = secondDimension;
						xPos = thirdDimension;
					} else if (zDimensionIndex == 2) {
						yPos = firstDimension;
						xPos = thirdDimension;
					} else { // zDimensionIndex == 3
						assert (zDimensionIndex == 3);
						yPos = firstDimension;
						xPos = secondDimension;
					}
				} else if (zDimensionIndex != -1 && shape.length == 3) {
					if (zDimensionIndex == 1) {
						yPos = secondDimension;
						xPos = -1; // 1D grid, no x dimension
					} else { // zDimensionIndex == 2
						assert (zDimensionIndex == 2);
						yPos = firstDimension;
						xPos = -1; // 1D grid, no x dimension
					}
				} else if (shape[1] == 1 && shape.length == 4) {
					yPos = secondDimension;
					xPos = thirdDimension;
				} else if (shape.length == 4 && shape[2] == 1) {
					yPos = firstDimension;
					xPos = thirdDimension;
				} else if (shape.length == 3 || shape.length > 3 && shape[3] == 1) {
					yPos = firstDimension;
					xPos = secondDimension;
				} else if (shape.length == 2) {
					yPos = firstDimension;
					xPos = -1; // 1D grid, no x dimension
				} else if (shape.length == 4 && ensembleDimensionIndex != -1) {
					// Ensemble grid not supported at the moment
					if (findXYIndicesByAxisAttribute(variable, shape)) return true;

					if (findXYIndicesByUnitAttribute(variable, shape)) return true;

					log.warn(
							"Unsupported format detected for variable in netcdf file " +
									netcdfFile.getLocation() +
									" for variable " + variable.getFullName() + ", ensemble grids not supported");
					return false;
				} else {
					if (log.isDebugEnabled())
						log.debug(
								"Unsupported format detected for coordinates in netcdf file " +
										netcdfFile.getLocation() +
										" for variable " + variable.getFullName() + ", this variable will be ignored.");
					return false; // not supported
				}

				// With no x dimension (xPos -1) the grid is one column wide.
				if (xPos > 0) {
					rowCount = shape[yPos];
					columnCount = shape[xPos];
				} else {
					// 1 D grid found
					rowCount = shape[yPos];
					columnCount = 1;
				}
			}
		} else {
			// When time is not the first dimension or is absent, missing y or x positions default
			// to 0 and 1.
			int yDimensionIndex = NetcdfUtils.findYDimensionIndex(variable);
			yPos = yDimensionIndex == -1 ? 0 : yDimensionIndex;
			int xDimensionIndex = NetcdfUtils.findXDimensionIndex(variable);
			xPos = xDimensionIndex == -1 ? 1 : xDimensionIndex;
			rowCount = shape[yPos];
			columnCount = shape[xPos];
		}

		return true;
	}

	/**
	 * Finds y by latitude units and x by longitude units; fails when either is missing or both are
	 * the same dimension. yPos is already assigned when the x lookup fails.
	 */
	private boolean findXYIndicesByUnitAttribute(Variable variable, int[] shape) {
		final int yDimensionIndex = NetcdfUtils.findDimensionIndexByUnitForVariable(variable,
				netcdfFile,
				NetcdfUtils.ALLOWED_LATITUDE_UNITS);
		if (yDimensionIndex == -1) return false;
		yPos = yDimensionIndex;

		final int xDimensionIndex = NetcdfUtils.findDimensionIndexByUnitForVariable(variable,
				netcdfFile,
				NetcdfUtils.ALLOWED_LONGITUDE_UNITS);
		if (xDimensionIndex == -1 || xDimensionIndex == yDimensionIndex) return false;

		xPos = xDimensionIndex;
		rowCount = shape[yPos];
		columnCount = shape[xPos];
		return true;
	}

	/**
	 * Same as the unit lookup but by the "Y" and "X" axis attributes, and it is tried first; yPos
	 * may also be assigned here before a failing x lookup.
	 */
	private boolean findXYIndicesByAxisAttribute(Variable variable, int[] shape) {
		final int yDimensionIndex = NetcdfUtils.findDimensionIndexByAxisForVariable(variable,
				netcdfFile,
				"Y");
		if (yDimensionIndex == -1) return false;
		yPos = yDimensionIndex;

		final int xDimensionIndex = NetcdfUtils.findDimensionIndexByAxisForVariable(variable,
				netcdfFile,
				"X");
		if (xDimensionIndex == -1 || xDimensionIndex == yDimensionIndex) return false;

		xPos = xDimensionIndex;
		rowCount = shape[yPos];
		columnCount = shape[xPos];
		return true;
	}

	/**
	 * Tries, in order, units, latitude/longitude standard names, grid_ names, projection names,
	 * the "coordinates" attribute, then the dimension names; the first pair where both are found
	 * sets the two fields.
	 */
	private void determineCoordinateVariables(NetcdfFile netcdfFile, Variable variable, int timeDimensionIndex)
			throws Exception {
		// Try to get "best practices" coordinate variable
		Variable variableYcoordinate = NetcdfUtils.findVariable1DByDimensionAndUnitForVariable(
				variable, netcdfFile, NetcdfUtils.ALLOWED_LATITUDE_UNITS);
		Variable variableXcoordinate = NetcdfUtils.findVariable1DByDimensionAndUnitForVariable(
				variable, netcdfFile, NetcdfUtils.ALLOWED_LONGITUDE_UNITS);
		if (variableYcoordinate != null && variableXcoordinate != null) {
			yVariableName = variableYcoordinate.getFullName();
			xVariableName = variableXcoordinate.getFullName();
			return;
		}

		// Try to get early format coordinate variable, latitude/longitude
		variableYcoordinate = NetcdfUtils.findVariable1DByDimensionAndStandardNameForVariable(
				variable, netcdfFile, "latitude");
		variableXcoordinate = NetcdfUtils.findVariable1DByDimensionAndStandardNameForVariable(
				variable, netcdfFile, "longitude");
		if (variableYcoordinate != null && variableXcoordinate != null) {
			yVariableName = variableYcoordinate.getFullName();
			xVariableName = variableXcoordinate.getFullName();
			return;
		}

		// Try to get early format coordinate variable, grid (non-rectangular)
		// latitude/longitude
		variableYcoordinate = NetcdfUtils.findVariable1DByDimensionAndStandardNameForVariable(
				variable, netcdfFile, "grid_latitude");
		variableXcoordinate = NetcdfUtils.findVariable1DByDimensionAndStandardNameForVariable(
				variable, netcdfFile, "grid_longitude");
		if (variableYcoordinate != null && variableXcoordinate != null) {
			yVariableName = variableYcoordinate.getFullName();
			xVariableName = variableXcoordinate.getFullName();
			return;
		}

		// Try to get early format coordinate variable, projection_y_coordinate,
		// projection_x_coordinate
		variableYcoordinate = NetcdfUtils.findVariable1DByDimensionAndStandardNameForVariable(
				variable, netcdfFile, "projection_y_coordinate");
		variableXcoordinate = NetcdfUtils.findVariable1DByDimensionAndStandardNameForVariable(
				variable, netcdfFile, "projection_x_coordinate");
		if (variableYcoordinate != null && variableXcoordinate != null) {
			yVariableName = variableYcoordinate.getFullName();
			xVariableName = variableXcoordinate.getFullName();
			return;
		}

		// Try to get latitude/longitude variable list from variable "coordinates"
		// attribute
		String attribute = NetcdfUtils.getAttributeStringValue(variable, "coordinates");
		if (attribute != null) {
			String[] coordinatesVariableList = TextUtils.split(attribute, ' ');
			// The attribute must name at least two variables; with fewer the dimension fallback
			// below is used.
			if (coordinatesVariableList.length >= 2) {
				variableYcoordinate = NetcdfUtils.getLatitudeCoordinateVariable(netcdfFile, coordinatesVariableList);
				variableXcoordinate = NetcdfUtils.getLongitudeCoordinateVariable(netcdfFile, coordinatesVariableList);
				if (variableYcoordinate != null && variableXcoordinate != null) {
					yVariableName = variableYcoordinate.getFullName();
					xVariableName = variableXcoordinate.getFullName();
					return;
				}

				// This is a non-CF-1.6 compliant netcdf file, that possibly follows
				// the CF-1.0 convention which has no standard_name attribute for
				// latitude/longitude. Just assume the first one is latitude variable
				// name and the second one is longitude variable name.
				if (log.isDebugEnabled())
					log.debug("Coordinates for variable " + variable.getFullName() + " in netcdf file " +
							netcdfFile.getLocation() +
							" are not compliant with CF-1.6 conventions. This data might be imported incorrectly without further notice.");
				yVariableName = coordinatesVariableList[0];
				xVariableName = coordinatesVariableList[1];
				return;
			}
		}

		// This is a non-CF-1.6 compliant netcdf file, that possibly follows
		// the CF-1.0 convention which has no standard_name attribute for
		// latitude/longitude and it does not have the coordinates attribute
		// Just use the dimensions of the variable as the coordinates.
		if (log.isDebugEnabled())
			log.debug("Coordinates for variable " + variable.getFullName() + " in netcdf file " +
					netcdfFile.getLocation() +
					" are not compliant with CF-1.6 conventions. This data might be imported incorrectly without further notice.");

		// With time first, dimensions 1 and 2 are used. With time elsewhere, dimensions 0 and 1
		// are used. With no time dimension neither name is assigned here, so the fields keep their
		// previous values.
		if (timeDimensionIndex == 0) {
			yVariableName = variable.getDimension(1).getName();
			xVariableName = variable.getDimensions().size() > 2 ? variable.getDimension(2).getName() : "";
		} else if (timeDimensionIndex != -1) { // Not in the case of 1D grid
			yVariableName = variable.getDimension(0).getName();
			xVariableName = variable.getDimension(1).getName();
		}
	}

	/**
	 * Reads the wanted time indexes in chunks sized to the byte budget. Example: 1,000,000 cells
	 * of 4 bytes at 1 member give 4,000,000 bytes per step, so 104,857,600 / 4,000,000 = 26 steps
	 * per file read, 2 for OPeNDAP, and 1 for references.
	 */
	private void importDataLoopOverTimeRanges(
			TimeSeriesContentHandler csh,
			DefaultTimeSeriesHeader header,
			Variable variable,
			Variable timeVariable,
			final int timeDimensionIndex,
			final int xPosition,
			final int yPosition,
			final int zDimensionIndex,
			final int ensembleDimensionIndex,
			final Geometry importGeometry,
			final long[] times,
			Period wantedPeriod,
			List<Range> xRanges,
			Range currentYRange,
			int indexLayer,
			long forecastTime,
			long[] importedMaxTime,
			long[] importedMinTime) throws Exception {

		// A null range means no time falls in the wanted period, so nothing is read for this
		// layer.
		Range wantedTimeRange = NetcdfUtils.determineWantedTimeIndexRange(times, wantedPeriod);
		if (wantedTimeRange == null) {
			if (log.isDebugEnabled())
				log.debug("No wanted times found for variable " + variable.getFullName());
			return;
		}
		long byteCountPerTimeStep = (long) importGeometry.size() * variable.getDataType().getSize();
		int[] shape = variable.getShape();
		int ensembleCount = ensembleDimensionIndex != -1 ? shape[ensembleDimensionIndex] : 1;
		long chunkSizeBytes = fromOpenDAP ? CHUNK_SIZE_OPEN_DAP_BYTES : CHUNK_SIZE_FILE_BYTES;
		if (importReferencesInsteadOfData) chunkSizeBytes = 128 * 1024;
		// Math.max keeps at least one time step per chunk when a single step exceeds the budget.
		int maxChunkSize =
				(int) Math.max(1, chunkSizeBytes / (byteCountPerTimeStep * ensembleCount));

		int wantedTimeRangeFirst = wantedTimeRange.first();
		int wantedTimeRangeLast = wantedTimeRange.last();

		// Non-null only when importing references; indexed by absolute time index, so the full
		// times length is passed.
		float[][] optionalMinValues =
				getMinMaxValues(variable.getFullName() + "_min", times.length, ensembleCount);
		float[][] optionalMaxValues =
				getMinMaxValues(variable.getFullName() + "_max", times.length, ensembleCount);

		// Example: wanted indexes 0..59 with 26 per chunk give reads [0:25], [26:51] and [52:59].
		for (int i = wantedTimeRangeFirst; i <= wantedTimeRangeLast; i += maxChunkSize) {
			int last = Math.min(i + maxChunkSize - 1, wantedTimeRangeLast);
			if (log.isDebugEnabled())
				log.debug("Start import for time index range [" + i + ":" + last + "]");

			Range timeRange = new Range(i, last);
			importGridData(
					csh,
					header,
					variable,
					timeVariable,
					timeDimensionIndex,
					xPosition,
					yPosition,
					zDimensionIndex,
					ensembleDimensionIndex,
					importGeometry,
					Clasz.longs.copyOfArrayRange(times, timeRange.first(), timeRange.length()),
					timeRange,
					xRanges,
					currentYRange,
					indexLayer,
					forecastTime,
					shape,
					optionalMinValues,
					optionalMaxValues,
					importedMaxTime,
					importedMinTime);
		}
	}

	/**
	 * Offers each time to the handler first and reads only the accepted ones, one index per read;
	 * min and max values are not used on this path.
	 */
	private void importDataLoopOverTimeSteps(
			TimeSeriesContentHandler csh,
			DefaultTimeSeriesHeader header,
			Variable variable,
			Variable timeVariable,
			int timeDimensionIndex,
			int xPosition,
			int yPosition,
			int zDimensionIndex,
			int ensembleDimensionIndex,
			Geometry importGeometry,
			long[] times,
			List<Range> xRanges,
			Range currentYRange,
			int indexLayer,
			long forecastTime,
			final long[] importedMaxTime,
			long[] importedMinTime) throws Exception {

		for (int timeIndex = 0; timeIndex < times.length; timeIndex++) {
			log.debug("Start import for time index: %d", timeIndex);

			long timeInMilliSeconds = times[timeIndex];
			csh.setTime(timeInMilliSeconds);
			if (csh.isCurrentTimeSeriesHeaderForCurrentTimeRejected()) {
				if (extendedDebugging)
					log.info("Skipping time " + new Date(timeInMilliSeconds));
				continue;
			}

			Range timeRange = new Range(timeIndex, timeIndex);

			// A fresh shape is passed for every step because importGridData overwrites entries of
			// the array it receives.
			importGridData(
					csh,
					header,
					variable,
					timeVariable,
					timeDimensionIndex, xPosition,
					yPosition,
					zDimensionIndex,
					ensembleDimensionIndex,
					importGeometry,
					new long[] {timeInMilliSeconds},
					timeRange,
					xRanges, currentYRange,
					indexLayer,
					forecastTime,
					variable.getShape(),
					null,
					null,
					importedMaxTime,
					importedMinTime);
		}
	}

	/**
	 * Builds origin and shape for one read of the time range, layer and y range, reads it through
	 * NetcdfUtils, flips it back where the ranges were mirrored, and writes it. The shape array
	 * passed in is changed in place.
	 */
	private void importGridData(
			TimeSeriesContentHandler csh,
			DefaultTimeSeriesHeader header,
			Variable variable,
			Variable timeVariable,
			final int timeDimensionIndex,
			final int xPosition,
			final int yPosition,
			final int zDimensionIndex,
			final int ensembleDimensionIndex,
			Geometry importGeometry,
			long[] timesInMilliseconds,
			Range timeRange,
			List<Range> xRanges,
			Range yRange,
			final int indexOfLayer,
			long forecastTime,
			int[] shape,
			float[][] optionalMinValues,
			float[][] optionalMaxValues,
			long[] importedMaxTime,
			long[] importedMinTime)
			throws IOException {
		int timeRangeLength = timeRange.length();
		// Each time index read needs its own time value; a mismatch or null array is rejected
		// before any read.
		if (timesInMilliseconds == null || timesInMilliseconds.length != timeRangeLength)
			throw new IllegalArgumentException(
					"times array length must equal the number of times to read from the netcdf file.");

		long sleepMilliseconds = getSleepMilliseconds();
		if (sleepMilliseconds > 0) ThreadUtils.sleep(sleepMilliseconds);

		// Only the time, y and layer entries are set here; x selection goes through xRanges to
		// readGridData.
		int[] origin = NetcdfUtils.createOrigin(variable);
		// Time
		if (timeDimensionIndex != -1) {
			origin[timeDimensionIndex] = timeRange.first();
			shape[timeDimensionIndex] = timeRange.length();
		}

		// yPosition Range (may reverse y axis)
		origin[yPosition] = yRange.first();
		shape[yPosition] = yRange.length();

		// zDimension Range
		if (zDimensionIndex != -1 && indexOfLayer != -1) {
			origin[zDimensionIndex] = indexOfLayer;
			shape[zDimensionIndex] = 1;
		}

		// The ensemble index passed to readGridData is lowered by one when it lies after the time
		// dimension. Example: dimensions [time, ensemble, y, x] give 1 - 1 = 0.
		int adjustedEnsembleDimensionIndex = ensembleDimensionIndex == -1
				? -1
				: ensembleDimensionIndex > timeDimensionIndex
						? ensembleDimensionIndex - 1
						: ensembleDimensionIndex;

		NetcdfVariableSectionReference hvr = NetcdfUtils.readGridData(url, variable, origin, shape,
				timeDimensionIndex, adjustedEnsembleDimensionIndex, xPosition, yPosition, yRange.length(),
				xRanges);
		// Revert axis in case needed
		if (revertYaxis) hvr = hvr.flipYAxis();
		if (xPosition > 0 && revertXaxis) hvr = hvr.flipXAxis();
		writeGridDataToFews(
				hvr,
				csh,
				header,
				variable,
				timeVariable,
				importGeometry,
				timeDimensionIndex,
				ensembleDimensionIndex,
				timesInMilliseconds,
				timeRangeLength,
				ensembleDimensionIndex == -1 ? 1 : shape[ensembleDimensionIndex],
				forecastTime,
				optionalMinValues,
				optionalMaxValues,
				timeRange,
				importedMaxTime,
				importedMinTime);
	}

	/**
	 * Reads optional "<variable>_min"/"<variable>_max" variables as [member][time] arrays, only
	 * when references are imported. Any length or ensemble mismatch is logged and gives null, so
	 * the caller uses infinite bounds.
	 */
	private float[][] getMinMaxValues(String variableName, int times, int ensembles) throws IOException {
		if (!importReferencesInsteadOfData) return null;
		Variable variable = netcdfFile.findVariable(variableName);
		if (variable == null) return null;
		Array array = variable.read();

		if (ensembles == 1) {
			float[] values = (float[]) array.get1DJavaArray(DataType.FLOAT);
			if (values.length != times) {
				log.info("Wrong number of times for %s\n%s", variableName, netcdfFile.getLocation());
				return null;
			}
			return new float[][] {values};
		}

		int ensembleDimension = NetcdfUtils.findEnsembleDimensionIndex(variable);
		if (ensembleDimension == -1) {
			log.info("Ensemble dimension is missing for %s\n%s", variableName, netcdfFile.getLocation());
			return null;
		}

		if (array.getShape()[ensembleDimension] != ensembles) {
			log.info("Wrong number of ensemble members for %s\n%s", variableName, netcdfFile.getLocation());
			return null;
		}

		float[][] values = new float[ensembles][];
		for (int i = 0; i < ensembles; i++) {
			// One slice per ensemble member along the ensemble dimension; each must hold exactly
			// one value per time.
			float[] ensembleValues = (float[]) array.slice(ensembleDimension, i).get1DJavaArray(DataType.FLOAT);
			if (ensembleValues.length != times) {
				log.info("Wrong number of times for %s\n%s", variableName, netcdfFile.getLocation());
				return null;
			}
			values[i] = ensembleValues;
		}
		return values;
	}

	/**
	 * Splits the read section into single-time, single-member pieces in four cases: neither
	 * dimension, time only, ensemble only, or both.
	 */
	private void writeGridDataToFews(
			NetcdfVariableSectionReference hvr,
			TimeSeriesContentHandler csh,
			DefaultTimeSeriesHeader header,
			Variable variable,
			Variable timeVariable,
			Geometry importGeometry,
			int timeDimensionIndex,
			int ensembleDimensionIndex,
			long[] timesInMilliseconds,
			int timeCount,
			int ensembleCount,
			long forecastTime,
			float[][] optionalMinValues,
			float[][] optionalMaxValues,
			Range currentTimeRange,
			long[] importedMaxTime,
			long[] importedMinTime) throws IOException {
		if (timeDimensionIndex == -1 && ensembleDimensionIndex == -1) {
			// Missing bounds default to -infinity and +infinity. If only one bound is NaN it
			// becomes infinite; both NaN stays NaN, which marks the step as all missing when
			// references are written.
			float min = optionalMinValues == null ? Float.NEGATIVE_INFINITY : optionalMinValues[0][0];
			float max = optionalMaxValues == null ? Float.POSITIVE_INFINITY : optionalMaxValues[0][0];
			if (Float.isNaN(min) && !Float.isNaN(max)) min = Float.NEGATIVE_INFINITY;
			if (Float.isNaN(max) && !Float.isNaN(min)) max = Float.POSITIVE_INFINITY;
			writeGridDataToFewsForSingleTimeStep(variable, csh, hvr, importGeometry, timesInMilliseconds[0],
					min, max, importedMaxTime, importedMinTime);
			return;
		}
		if (ensembleDimensionIndex == -1) {
			for (int timeIndex = 0; timeIndex < timeCount; timeIndex++) {
				NetcdfVariableSectionReference singleValueReference = hvr.sliceTimeStep(timeIndex);
				// Bounds cover all times of the variable, so the chunk offset is added. Example:
				// chunk starting at index 26, step 3 reads entry 29.
				float min = optionalMinValues == null
						? Float.NEGATIVE_INFINITY
						: optionalMinValues[0][currentTimeRange.first() + timeIndex];
				float max = optionalMaxValues == null
						? Float.POSITIVE_INFINITY
						: optionalMaxValues[0][currentTimeRange.first() + timeIndex];
				if (Float.isNaN(min) && !Float.isNaN(max)) min = Float.NEGATIVE_INFINITY;
				if (Float.isNaN(max) && !Float.isNaN(min)) max = Float.POSITIVE_INFINITY;
				writeGridDataToFewsForSingleTimeStep(variable, csh, singleValueReference, importGeometry,
						timesInMilliseconds[timeIndex], min, max, importedMaxTime, importedMinTime);
			}
			return;
		}
		if (timeDimensionIndex == -1) {
			for (int ensembleindex = 0; ensembleindex < ensembleCount; ensembleindex++) {
				NetcdfVariableSectionReference singleValueReference = hvr.sliceEnsembleMember(ensembleindex);
				// The header is sent again with the member index so each member gets its own
				// series.
				header.setEnsembleMemberIndex(ensembleindex);
				csh.setTimeSeriesHeader(header);
				float min = optionalMinValues == null
						? Float.NEGATIVE_INFINITY
						: optionalMinValues[ensembleindex][0];
				float max = optionalMaxValues == null
						? Float.POSITIVE_INFINITY
						: optionalMaxValues[ensembleindex][0];
				if (Float.isNaN(min) && !Float.isNaN(max)) min = Float.NEGATIVE_INFINITY;
				if (Float.isNaN(max) && !Float.isNaN(min)) max = Float.POSITIVE_INFINITY;
				writeGridDataToFewsForSingleTimeStep(variable, csh, singleValueReference, importGeometry,
						timesInMilliseconds[0], min, max, importedMaxTime, importedMinTime);
			}
			return;
		}
		for (int timeIndex = 0; timeIndex < timeCount; timeIndex++) {
			NetcdfVariableSectionReference timeSection = hvr.sliceTimeStep(timeIndex);
			for (int ensembleIndex = 0; ensembleIndex < ensembleCount; ensembleIndex++) {
				NetcdfVariableSectionReference singleValueReference = timeSection.sliceEnsembleMember(
						ensembleIndex);
				// Without a factory only the member index changes; with one, a new header is built
				// for each member and time index 0 is passed.
				if (timeSeriesHeaderFactory == null) {
					header.setEnsembleMemberIndex(ensembleIndex);
					csh.setTimeSeriesHeader(header);
				} else {
					try {
						String externalParameterId =
								NetcdfUtils.getExternalParameterId(variable, variableIdentificationMethod);
						final int timeIndexInt = 0;
						timeSeriesHeaderFactory.setNewTimeSeriesHeaderInContentHandler(
								csh,
								netcdfFile.getGlobalAttributes(),
								variable,
								timeVariable,
								timeIndexInt,
								ensembleIndex,
								forecastTime,
								externalParameterId,
								"none",
								new HashSet<>());
					} catch (Exception e) {
						// The factory may throw any exception, while this method may only throw
						// IOException, so the exception is wrapped with its message and cause.
						throw new IOException(e.getMessage(), e);
					}
				}
				float min = optionalMinValues == null
						? Float.NEGATIVE_INFINITY
						: optionalMinValues[ensembleIndex][currentTimeRange.first() + timeIndex];
				float max = optionalMaxValues == null
						? Float.POSITIVE_INFINITY
						: optionalMaxValues[ensembleIndex][currentTimeRange.first() + timeIndex];
				if (Float.isNaN(min) && !Float.isNaN(max)) min = Float.NEGATIVE_INFINITY;
				if (Float.isNaN(max) && !Float.isNaN(min)) max = Float.POSITIVE_INFINITY;
				writeGridDataToFewsForSingleTimeStep(variable, csh, singleValueReference, importGeometry,
						timesInMilliseconds[timeIndex], min, max, importedMaxTime, importedMinTime);
			}
		}
	}

	/**
	 * Sends one grid step to the handler: geometry first, then time, then values or a reference,
	 * then applyCurrentFields. With the index map the work is handed to the mapping variant.
	 */
	private void writeGridDataToFewsForSingleTimeStep(
			Variable variable,
			TimeSeriesContentHandler csh,
			NetcdfVariableSectionReference hvr,
			Geometry importGeometry,
			long timeInMilliseconds,
			float minValue,
			float maxValue,
			long[] importedMaxTime,
			long[] importedMinTime)
			throws IOException {
		csh.setGeometry(importGeometry);
		if (useIndexMap) {
			writeGridDataToFewsForSingleTimeStepUsingObsoleteIndexMap(
					variable, csh, hvr, importGeometry, timeInMilliseconds, importedMaxTime, importedMinTime);
			return;
		}
		csh.setTime(timeInMilliseconds);
		if (importReferencesInsteadOfData) {
			// Example: futureFolderUrl "/data/next" and a file named "grid.nc" relocate the
			// reference to "/data/next/grid.nc".
			if (futureFolderUrl != null) {
				String oldFilename = new File(netcdfFile.getLocation()).getName();
				hvr = (NetcdfVariableSectionReference) hvr.relocate(String.format("%s/%s", futureFolderUrl, oldFilename));
			}
			csh.setCoverageValues(hvr, minValue, maxValue,
					Float.isNaN(minValue) ? Missings.ALL : Missings.UNKNOWN);
			csh.applyCurrentFields();
			if (extendedDebugging)
				if (timeInMilliseconds > importedMaxTime[0])
					importedMaxTime[0] = timeInMilliseconds;
			if (extendedDebugging)
				if (timeInMilliseconds < importedMinTime[0])
					importedMinTime[0] = timeInMilliseconds;
			return;
		}
		csh.setValueResolution(NetcdfUtils.getValueResolution(variable, netcdfFile));
		// The buffer is reused across steps and only reallocated when the geometry size differs.
		if (gridCellValuesBuffer.length != importGeometry.size())
			gridCellValuesBuffer = new float[importGeometry.size()];
		hvr.readValues(netcdfFile, gridCellValuesBuffer, lastLeftSection, lastRightSection);
		if (extendedDebugging && !FloatArrayUtils.containsNonNaN(gridCellValuesBuffer))
			log.info("Time step " + new Date(timeInMilliseconds) + " contains only missing values.");
		csh.setCoverageValues(gridCellValuesBuffer);
		csh.applyCurrentFields();
		if (extendedDebugging)
			if (timeInMilliseconds > importedMaxTime[0])
				importedMaxTime[0] = timeInMilliseconds;
		if (extendedDebugging)
			if (timeInMilliseconds < importedMinTime[0])
				importedMinTime[0] = timeInMilliseconds;

	}

	/**
	 * Reads the whole section and maps it onto the geometry through referenceIndexes or the cell
	 * lookup table; fewer values than geometry points is reported as a mismatch with the
	 * configured grid.
	 */
	private void writeGridDataToFewsForSingleTimeStepUsingObsoleteIndexMap(
			Variable variable,
			TimeSeriesContentHandler csh,
			NetcdfVariableSectionReference hvr,
			Geometry importGeometry,
			long timeInMilliseconds,
			long[] importedMaxTime,
			long[] importedMinTime)
			throws IOException {
		float[] values = new float[hvr.getValueCount()];
		hvr.readValues(values, false);
		if (values.length < importGeometry.size())
			throw new IOException("The grid definition found in the file is " +
					"different than that defined in the overruling geometry in the grid " +
					"configuration. Please check that these are the same.");

		// hvr.readValues has already made the missing values NaN and applied scale and offset
		float missingValueFloat = Float.NaN;
		float scaleFactor = 1f;
		float offSet = 0f;

		csh.setValueResolution(NetcdfUtils.getValueResolution(variable, netcdfFile));

		if (!useIndexMap) {
			NetcdfUtils.convertFloatValuesFromNetcdf(values, missingValueFloat, scaleFactor, offSet);
			csh.setCoverageValues(values);
		} else {
			int importGeometrySize = importGeometry.size();

			if (gridCellValuesBuffer.length != importGeometrySize)
				gridCellValuesBuffer = new float[importGeometrySize];

			// Geometry with labels, using the reference indexes parsed from the labels
			if (referenceIndexes != null)
				for (int i = 0; i < gridCellValuesBuffer.length; i++) {
					float value = values[referenceIndexes[i]];
					// The value is already converted, so a missing value is NaN here.
					if (value != missingValueFloat)
						gridCellValuesBuffer[i] = value * scaleFactor + offSet;
					else gridCellValuesBuffer[i] = Float.NaN;
				}

			// Otherwise use the cell index lookup table
			else fillBufferWithGridCellValuesNonRegularGrid(
					values, missingValueFloat, scaleFactor, offSet);
			csh.setCoverageValues(gridCellValuesBuffer);
		}
		csh.setGeometry(importGeometry);
		csh.setTime(timeInMilliseconds);
		csh.applyCurrentFields();
		if (extendedDebugging)
			if (timeInMilliseconds > importedMaxTime[0])
				importedMaxTime[0] = timeInMilliseconds;
		if (extendedDebugging)
			if (timeInMilliseconds < importedMinTime[0])
				importedMinTime[0] = timeInMilliseconds;

	}

	/**
	 * Prefills NaN so geometry points without any mapped cell stay missing. Cells marked -1 are
	 * skipped. When two cells map to one point the later one wins, with x ascending and y
	 * descending.
	 */
	private void fillBufferWithGridCellValuesNonRegularGrid(
			float[] values, float missingValueFloat, float scaleFactorFloat, float offsetFloat) {
		assert values.length == rowCount * columnCount;
		Arrays.fill(gridCellValuesBuffer, Float.NaN);
		for (int x = 0; x <= columnCount - 1; x++)
			for (int y = rowCount - 1; y >= 0; y--) {
				int index = cellIndexLookupTable[y][x];
				if (index == -1) continue;
				float retrieveValue = retrieveValue(
						values, y, x, scaleFactorFloat, offsetFloat);
				if (retrieveValue == missingValueFloat) gridCellValuesBuffer[index] = Float.NaN;
				else gridCellValuesBuffer[index] = retrieveValue;
			}
	}

	private float retrieveValue(
			float[] values, int y, int x, float scaleFactorFloat, float offsetFloat) {
		// Row-major flat index. Example: columnCount 4, y 2, x 1 give index 1 + 2 * 4 = 9.
		return values[x + y * columnCount] * scaleFactorFloat + offsetFloat;
	}

	/**
	 * Precedence: a configured start corner; then no x variable (revert y only for rectangular
	 * grids); then non-rectangular grids (no reversal); then the coordinate values decide.
	 */
	private void determineGridOrientation(
			Variable variable,
			boolean noXVariable,
			boolean rectangularGridType,
			boolean[] nonRectangularGridFlag,
			boolean noXDimension) throws Exception {
		if (overrulingGridStartPoint != null) {
			determineGridReverting(overrulingGridStartPoint, rectangularGridType);
			return;
		}

		if (noXVariable) {
			revertYaxis = rectangularGridType;
			return;
		}

		if (!rectangularGridType) {
			if (noXDimension) {
				revertYaxis = false;
				revertXaxis = false;
				return;
			}
			revertYaxis = false;
			revertXaxis = false;
			return;
		}

		float[] xarray = createAxisArray(variable, xPos);
		float[] yarray = createAxisArray(variable, yPos);

		// Ascending y values, such as 50, 51, 52, set revertYaxis; descending x values set
		// revertXaxis. Without both coordinate arrays only the y axis is reverted.
		if (xarray.length > 0 && yarray.length > 0) {
			revertYaxis = FloatArrayUtils.isAscending(yarray);
			revertXaxis = !FloatArrayUtils.isAscending(xarray);
		} else {
			revertYaxis = true;
			revertXaxis = false;
		}
	}

	/**
	 * SW reverts y, NE reverts x, and SE reverts both. NW and non-regular grids leave both flags
	 * as they are.
	 */
	private void determineGridReverting(GridCornerType gridStartPoint, boolean isRegularGrid) {
		if (!isRegularGrid) return;

		if (gridStartPoint == GridCornerType.NW) return;

		if (gridStartPoint == GridCornerType.SW) {
			revertYaxis = true;
			return;
		}

		if (gridStartPoint == GridCornerType.NE) {
			revertXaxis = true;
			return;
		}

		// SE
		revertYaxis = true;
		revertXaxis = true;
	}

	/**
	 * Uses the variable named like the dimension only when it is a one-dimensional coordinate
	 * variable; an empty result makes determineGridOrientation fall back to its default.
	 */
	private float[] createAxisArray(Variable variable, int position) throws Exception {
		Dimension dimension = variable.getDimensions().get(position);
		Variable coordinateVariable = netcdfFile.findVariable(dimension.getName());
		if (coordinateVariable == null || !coordinateVariable.isCoordinateVariable() ||
				coordinateVariable.getDimensions().size() != 1) return Clasz.floats.emptyArray();
		Array array = coordinateVariable.read();
		if (array == null || array.getSize() == 0) return Clasz.floats.emptyArray();
		return (float[]) array.get1DJavaArray(DataType.FLOAT);
	}

	/**
	 * Builds cellIndexLookupTable by matching each cell's 2-D coordinates to the closest geometry
	 * point. The tolerance for the cached guess is 10 for datums in meters and 0.0001 otherwise.
	 */
	private void createIndexMap(Geometry importGeometry, String variableY, String variableX)
			throws IOException {
		double missingValueY = NetcdfUtils.getMissingValueDoubleForVariableName(netcdfFile, variableY);
		double missingValueX = NetcdfUtils.getMissingValueDoubleForVariableName(netcdfFile, variableX);

		cellIndexLookupTable = new int[rowCount][columnCount];

		double tolerance;
		if (importGeometry.getGeoDatum().isUsingMeters()) tolerance = 10;
		else tolerance = 0.0001;

		double[][] yValues;
		double[][] xValues;
		try {
			yValues = NetcdfUtils.readVariable2DArray(netcdfFile, variableY);
			xValues = NetcdfUtils.readVariable2DArray(netcdfFile, variableX);
		} catch (Exception e) {
			throw new IOException("Error while reading x and y coordinates:" + ExceptionUtils.getMessage(e), e);
		}

		// The prediction cache is reset so that no guess carries over from an earlier variable.
		cachedIndex = 0;
		cachedDifference = 0;
		// The walk order follows the geometry's numbering so that consecutive cells usually hit
		// consecutive geometry points and the cached guess succeeds.
		if (isRowOriented(
				importGeometry, missingValueY, missingValueX, yValues, xValues))
			for (int xIndex = 0; xIndex < columnCount; xIndex++)
				for (int yIndex = 0; yIndex < rowCount; yIndex++)
					createIndexMapForColumnAndRow(importGeometry, missingValueY, missingValueX, yValues, xValues, xIndex,
							yIndex, tolerance);
		else for (int yIndex = 0; yIndex < rowCount; yIndex++)
			for (int xIndex = 0; xIndex < columnCount; xIndex++)
				createIndexMapForColumnAndRow(importGeometry, missingValueY, missingValueX, yValues, xValues, xIndex,
						yIndex, tolerance);
	}

	/**
	 * Walks column by column to the second cell with valid coordinates and returns true when its
	 * closest geometry point is index 1, meaning the geometry is numbered down columns; false when
	 * fewer than two valid cells exist.
	 */
	private boolean isRowOriented(
			Geometry geometry,
			double missingValueY,
			double missingValueX,
			double[][] yValues,
			double[][] xValues) {
		int counter = 0;
		for (int xIndex = 0; xIndex < columnCount; xIndex++)
			for (int yIndex = 0; yIndex < rowCount; yIndex++) {
				double y = yValues[yIndex][xIndex];
				double x = xValues[yIndex][xIndex];
				if (Double.isNaN(y) || Double.isNaN(x) || y == missingValueY || x == missingValueX)
					continue;
				if (++counter < 2) continue;
				int indexOfClosestPoint = geometry.indexOfClosestPoint(geometry.getGeoDatum().createXYZ(x, y, 0));
				return indexOfClosestPoint == 1;
			}
		return false;
	}

	private void createIndexMapForColumnAndRow(
			Geometry importGeometry,
			double missingValueY,
			double missingValueX,
			double[][] yValues, double[][] xValues,
			int xIndex,
			int yIndex,
			double tolerance) {
		int geometrySize = importGeometry.size();
		double y = yValues[yIndex][xIndex];
		double x = xValues[yIndex][xIndex];
		// NaN or missing-value coordinates mark the cell as -1, so no value is written for it.
		if (Double.isNaN(y) || Double.isNaN(x) || y == missingValueY || x == missingValueX) {
			cellIndexLookupTable[yIndex][xIndex] = -1;
			return;
		}
		// Example: matches 10 then 11 give a difference of 1, so point 12 is tried first. The
		// guess is only checked when strictly between 0 and the geometry size, and it must lie
		// within tolerance in both x and y.
		int cachedPosition = cachedIndex + cachedDifference;
		if (cachedPosition > 0 && cachedPosition < geometrySize) {
			GeoPoint cachedPoint = GeometryUtils.getPoint(importGeometry, cachedPosition);
			if (MathUtils.almostEquals(cachedPoint.getX(), x, tolerance) &&
					MathUtils.almostEquals(cachedPoint.getY(), y, tolerance)) {
				cellIndexLookupTable[yIndex][xIndex] = cachedPosition;
				cachedDifference = cachedPosition - cachedIndex;
				cachedIndex = cachedPosition;
				return;
			}
		}

		// Fallback full search; the new index and its step from the previous one become the next
		// guess.
		int indexOfClosestPoint =
				importGeometry.indexOfClosestPoint(importGeometry.getGeoDatum().createXYZ(x, y, 0));
		cellIndexLookupTable[yIndex][xIndex] = indexOfClosestPoint;
		cachedDifference = indexOfClosestPoint - cachedIndex;
		cachedIndex = indexOfClosestPoint;
	}

	/**
	 * True when every geometry equals the first one by ObjectUtils.equals; the list must not be
	 * empty.
	 */
	private static boolean validateGeometries(ArrayList<Geometry> wantedGeometries) {
		assert (!wantedGeometries.isEmpty());
		final Geometry first = wantedGeometries.get(0);
		for (Geometry geometry : wantedGeometries)
			if (!ObjectUtils.equals(geometry, first)) return false;
		return true;
	}

	/**
	 * Null properties set futureFolderUrl to null and both layer flags to false.
	 */
	@Override
	public void setProperties(Properties properties) {
		super.setProperties(properties);
		futureFolderUrl = properties == null ? null : properties.getString("futureFolderUrl", null);
		layerIndexAsLocationId = properties != null && properties.getBool("layerIndexAsLocationId", false);
		layerIndexAsQualifierId = properties != null && properties.getBool("layerIndexAsQualifierId", false);
	}

	public void setVariableIdentificationMethod(int variableIdentificationMethod) {
		this.variableIdentificationMethod = variableIdentificationMethod;
	}

	public void setExtendedDebugging(boolean extendedDebugging) {
		this.extendedDebugging = extendedDebugging;
	}

	/**
	 * No properties or a value below 1 gives 0, so no sleep.
	 */
	private long getSleepMilliseconds() {
		if (properties == null || properties.isEmpty()) return 0;
		int ms = properties.getInt(SLEEP_MILLISECONDS_KEY, 0);
		return ms < 1 ? 0 : ms;
	}
}
