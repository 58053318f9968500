/*
 * Reads gridded NetCDF, GRIB1, GRIB2 or HDF data, from a local file or from OpenDAP urls, and
 * passes each grid as coverage values to a TimeSeriesContentHandler. Both parse methods open a
 * dataset into the shared dataSet and gridDataSet fields. parseFile then walks every variable,
 * parseGeometryAndData works out the grid geometry and row order, and parseGridData loops over run
 * time, z level, ensemble member and time, sending one header per series and one values array per
 * time. Times are taken from the first source that gives them: the time dimension units, separate
 * date and time variables, a time coordinate, a START_DATE global attribute, and finally timeZero.
 * The ensemble numbering maps and a one-entry DateUnit cache are instance fields, so one instance
 * keeps this state from one parse call to the next.
 */
package nl.ixvodex.netcdf;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.GridCornerType;
import nl.ixvodex.util.GridStartPointConsumer;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.SystemUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.TimeZeroConsumer;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.GridUtils;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.io.FileParser;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.StandardName;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.Variable;
import ucar.nc2.constants.AxisType;
import ucar.nc2.dataset.CoordinateAxis2D;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dt.GridDatatype;
import ucar.nc2.dt.grid.GridDataset;
import ucar.nc2.grib.GribIndexCache;
import ucar.nc2.iosp.hdf5.Tiling;
import ucar.nc2.units.DateUnit;

public class NetcdfGridDatasetTimeSeriesParser implements FileParser<TimeSeriesContentHandler>, ServerParser<TimeSeriesContentHandler>, TimeZeroConsumer,
		GridStartPointConsumer, PeriodConsumer, PropertiesConsumer {
	private static final Logger log = LogManager.getLogger();
	/**
	 * Sentinel for "no such dimension". ARRAY_NONE holds only this value, so the dimension loops
	 * in parseGridData run exactly once and the matching array index stays -1.
	 */
	private static final int NONE_INT = -9999;
	/**
	 * Text form of the sentinel. Dimension values are compared through their toString output, so a
	 * real coordinate value of -9999 is treated the same as a missing dimension.
	 */
	private static final String NONE_STRING = "" + NONE_INT;
	/**
	 * Shared static array of size one. parseGridData only rewrites ensemble values when the array
	 * has more than one element, so this instance is never changed there.
	 */
	private static final Array ARRAY_NONE = Array.factory(DataType.INT, new int[] { 1 }, new int[] { NONE_INT });

	public enum FileFormat {grib1, grib2, other}

	/**
	 * Mutable holder for the variable being imported. createCurrentParameter fixes id and unit,
	 * while qualifier and runTime are overwritten on each pass of the z and run time loops in
	 * parseGridData.
	 */
	protected static final class CurrentParameter {
		Variable variable;
		GridDatatype gridDatatype;
		String id;
		String qualifier;
		String unit;
		long runTime;
	}

	/**
	 * Null lets the geometry computed from the coordinates decide the row order. True or false
	 * overrides that, unless overrulingGridStartPoint is set, which takes precedence.
	 */
	private Boolean revertYaxis = null; // grid import from y_max to y_min,
	// use matrix algorithm which transforms
	// geometry starting in north west corner
	private GridCornerType overrulingGridStartPoint = null;
	private boolean revertXaxis = false;
	private boolean useParameterNumbers = false; // use data from attribute
	// 'Grib1_Parameter' for
	// parameter ids instead of
	// variable name
	private long timeZero = DateUtils.roundTimeToWholeSeconds(System.currentTimeMillis());
	/**
	 * Maps the text of an ensemble array index to a sequential member number handed out by
	 * getEnsembleNumber; entries are kept for the life of the instance.
	 */
	private HashMap<String, Integer> ensembleMap = new HashMap<String, Integer>();
	/**
	 * Counts series that share parameter, qualifier, time and forecast time. Repeated series
	 * without an ensemble dimension therefore get member numbers 0, 1, 2 and so on.
	 */
	private HashMap<EventKey, Integer> eventEnsembleMap = new HashMap<EventKey, Integer>();
	private int lastEnsembleNumber = -1;
	private TimeSeriesContentHandler contentHandler = null;
	protected NetcdfFile datafile = null;
	private NetcdfDataset dataSet = null;
	private GridDataset gridDataSet = null;
	private String fileNameForecastCreationDateTimePattern = null;
	/**
	 * Long.MIN_VALUE means no file name time is in use. Any other value replaces the reference
	 * time of the time units in getImportTimesFromTimeDimension.
	 */
	private long externalReferenceTime = Long.MIN_VALUE;
	private long forecastReferenceTime = Long.MIN_VALUE;
	private FileFormat fileFormat = FileFormat.other;
	private FileFormat detectedFileFormat = FileFormat.other;
	private String overrulingIospClassName = null;
	private Period wantedPeriod = Period.ANY_TIME;
	private Properties properties = Properties.NONE;
	private boolean logGridSizeAsLocation = false;
	private boolean useGrib2ParameterName = false;
	/**
	 * -1 turns the filter off. A value n of 1 or more keeps only time index n - 1 of accumulation
	 * variables (see getTimeIndexOfAccumulationMessage).
	 */
	private int readGrib2AccumulationMessageNumber = -1;
	private boolean rejectLatLonVariables = false;
	/**
	 * Registration handle from SystemUtils for the opened file. -1 means none was registered, and
	 * parseDataFile only unregisters when the handle is not -1.
	 */
	private long handle = -1;
	private boolean extendedDebugging;

	/**
	 * Null is rejected. The three property keys are read once here, so later changes to the
	 * Properties object do not reach these flags.
	 */
	@Override public void setProperties(Properties properties) {
		if (properties == null) throw new IllegalArgumentException("properties == null");
		this.properties = properties;
		logGridSizeAsLocation = properties.getBool("LogGridSizeAsLocation", false);
		useGrib2ParameterName = properties.getBool("Use_Grib2_Parameter_Name", false);
		readGrib2AccumulationMessageNumber = properties.getInt("Read_Grib2_Accumulation_Message_Number", -1);
	}

	public void setRejectLatLonVariables(boolean rejectLatLonVariables) {
		this.rejectLatLonVariables = rejectLatLonVariables;
	}

	@Override public void setPeriod(Period period) {
		wantedPeriod = period;
	}

	public NetcdfGridDatasetTimeSeriesParser() {
	}

	/**
	 * GRIB1 files default to numeric parameter ids taken from the Grib1_Parameter attribute. The
	 * GRIB index cache is set to always use the cache, whatever the format.
	 */
	public NetcdfGridDatasetTimeSeriesParser(FileFormat fileFormat) {
		if (fileFormat == null) throw new IllegalArgumentException("fileFormat == null");
		this.fileFormat = fileFormat;
		if (this.fileFormat.equals(FileFormat.grib1)) useParameterNumbers = true;
		GribIndexCache.getDiskCache2().setAlwaysUseCache(true);
	}

	public void setExtendedDebugging(boolean extendedDebugging) {
		this.extendedDebugging = extendedDebugging;
	}

	/**
	 * Passing revertYaxis here forces the row order instead of letting the geometry choose it,
	 * unless a grid start point is set later.
	 */
	public NetcdfGridDatasetTimeSeriesParser(FileFormat fileFormat, boolean revertYaxis) {
		this(fileFormat);
		this.revertYaxis = revertYaxis;
	}

	public void setFileNameForecastCreationDateTimePattern(String fileNameForecastCreationDateTimePattern) {
		this.fileNameForecastCreationDateTimePattern = fileNameForecastCreationDateTimePattern;
	}

	public void setIospClassName(String iospClassName) {
		overrulingIospClassName = iospClassName;
	}

	@Override public void setTimeZero(long timeZero) {
		this.timeZero = timeZero;
	}

	@Override public void setGridStartPoint(GridCornerType gridStartPoint) {
		// Only NW and SW are accepted. parseGeometryAndData maps SW to reversed rows and NW to
		// rows in their stored order.
		Arguments.require.notNull(gridStartPoint).notEquals(gridStartPoint, GridCornerType.NE).notEquals(gridStartPoint, GridCornerType.SE);
		overrulingGridStartPoint = gridStartPoint;
	}

	public void setRevertXaxis(boolean revertXaxis) {
		this.revertXaxis = revertXaxis;
	}

	/**
	 * Each OpenDAP url yields its own dataset. A failure on one url is logged and that url
	 * skipped, and the loop goes on with the next one.
	 */
	@Override public void parse(URL url, String username, String password, TimeSeriesContentHandler contentHandler) throws Exception {
		this.contentHandler = contentHandler;
		NetcdfOpenDap openDap = new NetcdfOpenDap(url, username, password, wantedPeriod, null, contentHandler);
		openDap.setConnectionRetryCount(NetcdfOpenDap.getConnectionRetryCount(properties));
		openDap.setConnectionRetryIntervalInMilliseconds(NetcdfOpenDap.getConnectionRetryIntervalInMilliseconds(properties));
		while (openDap.hasNext()) {
			URL dapUrl = openDap.next();
			dataSet = openDap.openDataSet(dapUrl);
			gridDataSet = null;
			long dataSetHandle = SystemUtils.onAutoCloseableOpen(dataSet, true);
			try {
				gridDataSet = new GridDataset(dataSet);
				// With no file, parseFile takes the forecast reference time from the dataset,
				// since a file name pattern has no name to match.
				parseFile(null);
			} catch (Exception e) {
				// Checks for thread interruption before the exception is logged and the url
				// skipped.
				ThreadUtils.checkInterrupted();
				log.warn("Exception while parsing NetCDF data from url {}. This url will be skipped. Message was: {}", dapUrl, e);
			} finally {
				// Unregisters and closes in reverse order of opening. gridDataSet may still be
				// null when its construction failed.
				SystemUtils.onAutoCloseableClose(dataSetHandle, dataSet);
				if (gridDataSet != null) gridDataSet.close();
				dataSet.close();
			}
		}
	}

	@Override public void parse(File file, TimeSeriesContentHandler contentHandler) throws Exception {
		if (file == null) throw new IllegalArgumentException("file == null");
		if (contentHandler == null) throw new IllegalArgumentException("contentHandler == null");
		Tiling.class.getClassLoader().setClassAssertionStatus(Tiling.class.getName(), false); // disable assertions in the hdf5 Tiling class
		// Both index extensions are handled the same way: the file is deleted and nothing reaches
		// the content handler.
		if (FileUtils.getFileExt(file).equalsIgnoreCase("gbx9")) {
			FileUtils.deleteIfExists(file); // grib index files are removed, not parsed
			return;
		} else if (FileUtils.getFileExt(file).equalsIgnoreCase("ncx3")) {
			FileUtils.deleteIfExists(file); // grib index files are removed, not parsed
			return;
		}
		this.contentHandler = contentHandler;
		// An explicit IOSP class name takes precedence over the format chosen in the constructor.
		// The other format opens with the library's own format detection.
		if (overrulingIospClassName != null) datafile = NetcdfFiles.open(file.getAbsolutePath(), overrulingIospClassName, 0, null, null);
		else if (fileFormat == FileFormat.grib1)
			datafile = NetcdfFiles.open(file.getAbsolutePath(), "ucar.nc2.grib.collection.Grib1Iosp", 0, null, null);
		else if (fileFormat == FileFormat.grib2)
			datafile = NetcdfFiles.open(file.getAbsolutePath(), "ucar.nc2.grib.collection.Grib2Iosp", 0, null, null);
		else datafile = NetcdfFiles.open(file.getAbsolutePath());
		handle = SystemUtils.onAutoCloseableOpen(datafile, true);
		// parseDataFile closes the file in every case, so no close is needed here.
		parseDataFile(file);
	}

	/**
	 * The finally block runs even when parsing throws. It releases the handle, the grid dataset,
	 * the dataset and the file, then deletes the .gbx9 and .ncx3 index files that the GRIB library
	 * may write next to the data file.
	 */
	private void parseDataFile(File file) throws Exception {
		dataSet = null;
		gridDataSet = null;
		try {
			dataSet = new NetcdfDataset(datafile);
			gridDataSet = new GridDataset(dataSet);
			if (useParameterNumbers) log.debug("Reading file " + file.getAbsolutePath() +", using parameter NUMBERS as parameter id's.");
			else log.debug("Reading file " + file.getAbsolutePath());
			parseFile(file);
		} finally {
			if (handle!= -1) SystemUtils.onAutoCloseableClose(handle, datafile);
			if (gridDataSet != null) gridDataSet.close();
			if (dataSet != null) dataSet.close();
			datafile.close();
			// remove the grib index files created while reading
			FileUtils.deleteIfExists(new File(file.getAbsolutePath() + ".gbx9"));
			FileUtils.deleteIfExists(new File(file.getAbsolutePath() + ".ncx3"));
		}
	}

	private void parseFile(File file) throws Exception {
		// The file name pattern applies only to local files. When it is used, the same time
		// becomes both the forecast reference time and the external reference time that moves the
		// origin of the time units.
		if (fileNameForecastCreationDateTimePattern == null || file == null) {
			forecastReferenceTime = NetcdfUtils.getForecastReferenceTime(dataSet);
			externalReferenceTime = Long.MIN_VALUE;
		} else {   // forecast reference time has to be retrieved from file name and externally injected into import header
			long forecastTimeFromFileName = getForecastTimeFromFileName(file.getName());
			forecastReferenceTime = forecastTimeFromFileName;
			externalReferenceTime = forecastTimeFromFileName;
		}
		// Variables the grid dataset recognises use its grid metadata. Other variables are taken
		// only when NetcdfUtils reports them as plottable and they have both an X and a Y
		// dimension.
		for (Variable variable : dataSet.getVariables()) {
			GridDatatype gridDatatype = gridDataSet.findGridDatatype(variable.getFullName());
			if (gridDatatype != null) {
				if (rejectVariable(gridDatatype.getVariable())) continue;  // skip lon/lat variables
				parseGeometryAndData(createCurrentParameter(gridDatatype.getVariable(), gridDatatype, useParameterNumbers));
			} else if (NetcdfUtils.isPlottableVariable(variable)) {
				if (rejectVariable(variable)) continue;  // skip lon/lat variables
				final boolean xCoordinatesFound = NetcdfUtils.findXDimensionIndex(variable) != -1;
				final boolean yCoordinatesFound = NetcdfUtils.findYDimensionIndex(variable) != -1;
				if (!xCoordinatesFound || !yCoordinatesFound) continue;
				parseGeometryAndData(createCurrentParameter(variable, null, useParameterNumbers));
			}
		}
	}

	/**
	 * Only active when rejectLatLonVariables is set. Skipped variables are 2D coordinate axes,
	 * variables whose standard name is longitude or latitude, and a variable named z; the name
	 * test is only reached when a standard name exists.
	 */
	private boolean rejectVariable(Variable variable) {
		if (!rejectLatLonVariables) return false;
		if (variable instanceof CoordinateAxis2D) return true;
		StandardName standardName = NetcdfUtils.getStandardName(variable);
		if (standardName == null) return false;
		if (TextUtils.equalsIgnoreCase(standardName.getId(), "longitude")) return true;
		if (TextUtils.equalsIgnoreCase(standardName.getId(), "latitude")) return true;
		if (TextUtils.equalsIgnoreCase(variable.getFullName(), "z")) return true;
		return false;
	}

	/**
	 * The id is chosen in this order: the GRIB1 parameter number; for GRIB2 with
	 * Use_Grib2_Parameter_Name, the Grib2_Parameter_Name attribute; otherwise the cleaned variable
	 * name.
	 */
	private CurrentParameter createCurrentParameter(Variable variable, GridDatatype gridDatatype, boolean useParameterNumbers) {
		final CurrentParameter result = new CurrentParameter();
		result.variable = variable;
		result.gridDatatype = gridDatatype;
		if (useParameterNumbers) result.id = getParameterNumber(variable);
		else if (useGrib2ParameterName && fileFormat == FileFormat.grib2) {
			String name = NetcdfUtils.getAttributeStringValue(variable, "Grib2_Parameter_Name");
			result.id = name != null ? name : getVariableId(variable.getFullName());
		} else result.id = getVariableId(variable.getFullName());
		result.unit = variable.getUnitsString();
		return result;
	}

	/**
	 * Works out the geometry and row order for one variable and gives the geometry to the content
	 * handler. It then hands the value import to parseGridData; a variable whose geometry cannot
	 * be derived is skipped.
	 */
	protected void parseGeometryAndData(CurrentParameter currentParameter) throws Exception {
		if (log.isDebugEnabled()) debugParameter(currentParameter);
		GeoDatum geoDatum = NetcdfUtils.getGeoDatumForDataVariable(dataSet, currentParameter.variable);
		// Variables without a datum of their own are read as WGS 1984.
		if (geoDatum == null) geoDatum = GeoDatum.WGS_1984;
		Variable parameterVariable = currentParameter.variable;
		GridDatatype gridDatatype = currentParameter.gridDatatype;
		int dimIdxX, dimIdxY;
		Variable xCoordinatesVariable, yCoordinatesVariable;
		// HDF files are handled like variables without grid metadata, so their X and Y indices
		// come from the variable's own dimensions.
		if (gridDatatype != null && !dataSet.getFileTypeId().toUpperCase().startsWith("HDF")) {
			dimIdxX = gridDatatype.getXDimensionIndex();
			dimIdxY = gridDatatype.getYDimensionIndex();
			xCoordinatesVariable = NetcdfUtils.getDimensionVariable(dataSet, gridDatatype, dimIdxX, AxisType.Lon, AxisType.GeoX);
			yCoordinatesVariable = NetcdfUtils.getDimensionVariable(dataSet, gridDatatype, dimIdxY, AxisType.Lat, AxisType.GeoY);
		} else {  // no grid datatype or a HDF file: the dimensions are taken from the parameter variable itself
			dimIdxX = NetcdfUtils.findXDimensionIndex(parameterVariable);
			dimIdxY = NetcdfUtils.findYDimensionIndex(parameterVariable);
			xCoordinatesVariable = NetcdfUtils.getDimensionVariable(dataSet, parameterVariable, dimIdxX, AxisType.Lon, AxisType.GeoX);
			yCoordinatesVariable = NetcdfUtils.getDimensionVariable(dataSet, parameterVariable, dimIdxY, AxisType.Lat, AxisType.GeoY);
		}
		int[] shape = parameterVariable.getShape();
		int rows = shape[dimIdxY];
		int cols = shape[dimIdxX];
		// One-element array used as an out parameter, in which getGeometryForVariable stores
		// whether the rows run in reverse order.
		boolean reverseOrderRows[] = new boolean[1];
		Geometry geometry = NetcdfUtils.getGeometryForVariable(dataSet, parameterVariable, xCoordinatesVariable, yCoordinatesVariable, geoDatum, rows, cols, reverseOrderRows, false, false);
		if (geometry == null) {
			log.debug("Cannot get geometry for parameter {}", currentParameter.id);
			return;
		}
		// Overrides are applied after the geometry is built. A SW start point reverses the rows
		// and NW keeps them; without a start point, revertYaxis decides when it is set.
		if (overrulingGridStartPoint != null) reverseOrderRows[0] = overrulingGridStartPoint == GridCornerType.SW;
		else if (revertYaxis != null) reverseOrderRows[0] = revertYaxis;
		contentHandler.setGeometry(geometry);
		parseGridData(currentParameter, geometry, reverseOrderRows[0]);
	}

	/**
	 * Walks run time, z level, ensemble member and time, nested in that order, and sends a header
	 * per series and one coverage array per accepted time. A missing dimension uses ARRAY_NONE and
	 * an index of -1, which is passed unchanged to the NetcdfUtils read methods.
	 */
	protected void parseGridData(CurrentParameter currentParameter, Geometry coverageGeometry, boolean reverseRows) throws Exception {
		// Out parameter filled by getDimensionArray. Each call resets it, so after the ensemble
		// call it holds the ensemble variable's type, or null.
		DataType[] dataType = new DataType[1];
		Array runTimes = ARRAY_NONE;
		Variable runTimeVariable = null;
		long[] runTimesLong = Clasz.longs.emptyArray();
		// Run times are only known through grid metadata. Without them runTimes stays ARRAY_NONE,
		// and the outer loop runs once with runTime set to Long.MIN_VALUE.
		if (currentParameter.gridDatatype != null) {
			int runTimeIndex = currentParameter.gridDatatype.getRunTimeDimensionIndex();
			if (runTimeIndex != -1) {
				runTimes = getDimensionArray(currentParameter, runTimeIndex, dataType, AxisType.RunTime);
				runTimeVariable = NetcdfUtils.getDimensionVariable(dataSet, currentParameter.gridDatatype, AxisType.RunTime, currentParameter.gridDatatype.getRunTimeDimensionIndex());
				runTimesLong = getTimesFromTimeVariable(runTimeVariable);
				if (extendedDebugging) {
					log.info("Nr of times from netcdf file " + runTimesLong.length);
					if (runTimesLong.length > 0)
						log.info("First netcdf time " +new Date(runTimesLong[0]) + " last netcdf time " + new Date(runTimesLong[runTimesLong.length - 1]));
				}
			}
		}
		Variable timeVariable;
		if (currentParameter.gridDatatype != null) {
			timeVariable = NetcdfUtils.getDimensionVariable(dataSet, currentParameter.gridDatatype, AxisType.Time, currentParameter.gridDatatype.getTimeDimensionIndex());
		} else {
			timeVariable = NetcdfUtils.findDimensionByStandardName(dataSet, currentParameter.variable, "time");
			if (timeVariable == null) {
				int timeIdx = NetcdfUtils.findTimeDimensionIndex(currentParameter.variable);
				timeVariable = NetcdfUtils.getDimensionVariable(dataSet, currentParameter.variable, AxisType.Time, timeIdx);
			}
		}
		ImportTimes importTimes;
		// A time variable with a non-empty units string is decoded through its DateUnit; otherwise
		// separate date and time variables are tried.
		if (timeVariable != null && timeVariable.getUnitsString() != null && !timeVariable.getUnitsString().isEmpty()) {
			importTimes = getImportTimesFromTimeDimension(-1, Long.MIN_VALUE, runTimeVariable, timeVariable, externalReferenceTime);
		} else importTimes = getImportTimesFromDateTimeVariables(dataSet);
		// Fallback when no times were found, giving a single record time. The sources are tried in
		// turn: a dataset time coordinate (not looked up when the variable is itself a coordinate
		// axis), then the START_DATE global attribute, then timeZero.
		if (importTimes == null) {
			long timeFromTimeCoordinate = Long.MIN_VALUE;
			if (!NetcdfUtils.isCoordinateAxis(currentParameter.variable)) { // get time coordinate only if parameter is not a coordinate axis itself like longitude, latitude, height, time
				timeFromTimeCoordinate = NetcdfUtils.getTimeFromTimeCoordinate(dataSet);
			}
			if (timeFromTimeCoordinate == Long.MIN_VALUE) {
				timeFromTimeCoordinate = getTimeFromGlobalAttribute(dataSet);
			}
			if (timeFromTimeCoordinate == Long.MIN_VALUE) timeFromTimeCoordinate = timeZero;
			importTimes = new ImportTimes();
			importTimes.recordTimes = new long[1];
			importTimes.recordTimes[0] = timeFromTimeCoordinate;
			importTimes.forecastTime = forecastReferenceTime;
		} else {
			// A reference time from the dataset or the file name replaces the one derived from the
			// time units or the date variables.
			if (forecastReferenceTime != Long.MIN_VALUE) importTimes.forecastTime = forecastReferenceTime;
		}
		int timeIndexOfAccumulationMessage = getTimeIndexOfAccumulationMessage(currentParameter.variable, timeVariable, readGrib2AccumulationMessageNumber);
		int dimIdxZ;
		Array zDimension;
		if (currentParameter.gridDatatype != null) dimIdxZ = currentParameter.gridDatatype.getZDimensionIndex();
		else dimIdxZ = NetcdfUtils.findZDimensionIndex(currentParameter.variable);
		// Z values become the qualifier of each series; a missing z dimension leaves the qualifier
		// null.
		zDimension = getDimensionArray(currentParameter, dimIdxZ, dataType, AxisType.GeoZ, AxisType.Height, AxisType.Pressure);

		int dimIdxEnsemble;
		Array ensembleDimension;
		if (currentParameter.gridDatatype != null) dimIdxEnsemble = currentParameter.gridDatatype.getEnsembleDimensionIndex();
		else dimIdxEnsemble = NetcdfUtils.findEnsembleDimensionIndex(currentParameter.variable);
		ensembleDimension = getDimensionArray(currentParameter, dimIdxEnsemble, dataType, AxisType.Ensemble);
		// In a real ensemble coordinate, -9999 entries become 0 before the values are compared or
		// used as member numbers.
		if (ensembleDimension.getSize() > 1) {
			replace(ensembleDimension, NONE_INT, 0);
		}
		boolean ensembleAttrributeIntegerValued = false;
		// Ensemble coordinates are used directly as member numbers only when they have an integer
		// type and a sorted copy holds no duplicates. Values 0, 1, 2 qualify; values 1, 1, 2 fall
		// back to sequential numbers.
		if (dataType[0] != null) {
			if (dataType[0] == DataType.INT || dataType[0] == DataType.LONG) {
				int[] intWidenedArray = ((int[]) ensembleDimension.get1DJavaArray(DataType.INT)).clone();
				Arrays.sort(intWidenedArray);
				if (!IntArrayUtils.containsDuplicates(intWidenedArray)) ensembleAttrributeIntegerValued = true;
			}
		}
		float valueResolution = NetcdfUtils.getValueResolution(currentParameter.variable, datafile);
		log.debug("value resolution: " + valueResolution+" for variable: " + currentParameter.variable.getFullName());
		contentHandler.setValueResolution(valueResolution);
		long maxTime = Long.MIN_VALUE;
		long minTime = Long.MAX_VALUE;
		// A run time other than the sentinel becomes the forecast time of its series, and its
		// index selects that run's slice of a two-dimensional time variable.
		for (int runTimeIndex = 0, runTimeCount = (int) runTimes.getSize(); runTimeIndex < runTimeCount; runTimeIndex++) {
			int runTimeIndexArray = -1;
			Object o = runTimes.getObject(runTimeIndex);
			if (o.toString().equalsIgnoreCase(NONE_STRING)) currentParameter.runTime = Long.MIN_VALUE;
			else {
				currentParameter.runTime = runTimesLong[runTimeIndex];
				runTimeIndexArray = runTimeIndex;
			}
			for (int zIndex = 0, zCount = (int) zDimension.getSize(); zIndex < zCount; zIndex++) {
				int zIndexArray = -1;
				String z = zDimension.getObject(zIndex).toString();
				if (z.equalsIgnoreCase(NONE_STRING)) currentParameter.qualifier = null;
				else {
					currentParameter.qualifier = z;
					zIndexArray = zIndex;
				}
				for (int ensIndex = 0, ensCount = (int) ensembleDimension.getSize(); ensIndex < ensCount; ensIndex++) {
					int ensembleIndexArray = -1;
					int ensembleIndex = -1;
					String e = ensembleDimension.getObject(ensIndex).toString();
					if (!e.equalsIgnoreCase(NONE_STRING)) {
						ensembleIndexArray = ensIndex;
						// For GRIB1 with a single ensemble entry, the index stays -1, so
						// setTimeSeriesHeader numbers repeated series through eventEnsembleMap
						// instead.
						if (fileFormat != FileFormat.grib1 || ensCount > 1) {
							if (ensembleAttrributeIntegerValued) ensembleIndex = Integer.parseInt(e);
							else ensembleIndex = getEnsembleNumber(String.valueOf(ensIndex));
						}
					}
					long forecastTime;
					long[] dataSetTimes;
					// Without a run time, the times computed once above are used. With one, the
					// record times are read again for this run's row of the time variable, and the
					// run time serves as the forecast time.
					if (currentParameter.runTime == Long.MIN_VALUE) {
						forecastTime = importTimes.forecastTime;
						dataSetTimes = importTimes.recordTimes;
					} else {
						forecastTime = currentParameter.runTime;
						ImportTimes importTimesThisRunTime = getImportTimesFromTimeDimension(runTimeIndexArray, forecastTime, runTimeVariable, timeVariable, externalReferenceTime);
						dataSetTimes = importTimesThisRunTime.recordTimes;
					}
					// Reset for each series, so every combination of run, z and ensemble gets its
					// own header.
					boolean timeSeriesHeaderHasBeenSet = false;
					Geometry geometry = coverageGeometry;
					for (int t = 0; t < dataSetTimes.length; t++) {
						// With the accumulation filter active, every time index except the chosen
						// one is skipped.
						if (timeIndexOfAccumulationMessage != -1 && timeIndexOfAccumulationMessage != t) continue;
						long controlTime = dataSetTimes[t];
						if (controlTime == Long.MIN_VALUE) continue;
						// Stops this series as soon as the content handler rejects all times of
						// its header.
						if (!setTimeSeriesHeader(timeSeriesHeaderHasBeenSet, currentParameter, ensembleIndex, forecastTime, controlTime, geometry)) break;  // all times rejected by the content handler
						timeSeriesHeaderHasBeenSet = true;
						float[] recordValues;
						// The read path matches the one used for the geometry. HDF files and
						// variables without grid metadata are read through the plain variable; the
						// others through the grid datatype, which also takes the run time index.
						if (currentParameter.gridDatatype == null || dataSet.getFileTypeId().toUpperCase().startsWith("HDF")) {
							recordValues = NetcdfUtils.readCoverageValues(dataSet, currentParameter.variable, zIndexArray, ensembleIndexArray, t, geometry);
						} else {
							recordValues = NetcdfUtils.readCoverageValues(currentParameter.gridDatatype, runTimeIndexArray, zIndexArray, ensembleIndexArray, t, geometry);
						}
						// A time whose grid is all NaN, or holds any infinite value, is skipped
						// without sending values; the header stays set for the times that follow.
						if (!FloatArrayUtils.containsNonNaN(recordValues)) {
							if (extendedDebugging) log.info("Skipping time due to only missing values: " + new Date(controlTime));
							continue;
						}
						if (FloatArrayUtils.containsInfinite(recordValues)) {
							if (extendedDebugging) log.info("Skipping time due to presence infinite values: " + new Date(controlTime));
							continue;
						}
						// Column reversal takes precedence: when revertXaxis is set, the row order
						// flag is ignored.
						if (revertXaxis) GridUtils.reverseOrderCols(recordValues, geometry.getRows(), geometry.getCols());
						else if (reverseRows) GridUtils.reverseOrderRows(recordValues, geometry);
						// Time, then values, then applyCurrentFields, which hands the handler the
						// fields set just before it.
						contentHandler.setTime(controlTime);
						contentHandler.setCoverageValues(recordValues);
						contentHandler.applyCurrentFields();
						// Min and max are only tracked with extended debugging. If maxTime is
						// still Long.MIN_VALUE afterwards, no time was applied.
						if (extendedDebugging && controlTime > maxTime) maxTime = controlTime;
						if (extendedDebugging && controlTime < minTime) minTime = controlTime;
					} // end time loop
				} // end ensemble loop
			} // end z loop
		} // end run time loop
		if (extendedDebugging) {
			if (maxTime == Long.MIN_VALUE){
				log.info("No times imported");
				return;
			}
			log.info("Max time imported: " + new Date(maxTime));
			log.info("Min time imported: " + new Date(minTime));
		}
	}

	/**
	 * Returns whether a header is active for the current series. With an ensemble index, the
	 * header is sent once per series. Without one, eventEnsembleMap counts series that share id,
	 * qualifier, time and forecast time. The first series gets member 0. A later series meeting
	 * the same key gets the stored number plus one, which is then stored, so a third such series
	 * gets 2.
	 */
	private boolean setTimeSeriesHeader(boolean timeSeriesHeaderHasBeenSet, CurrentParameter currentParameter, int ensembleIndex, long forecastTime, long controlTime, Geometry geometry) {
		if (ensembleIndex > -1) {   // ensemble number is present in file
			if (timeSeriesHeaderHasBeenSet) return true;
			timeSeriesHeaderHasBeenSet = setTimeSeriesHeader(currentParameter, ensembleIndex, forecastTime, geometry);
		} else {
			EventKey eventKey = new EventKey(currentParameter.id, currentParameter.qualifier, controlTime, forecastTime);
			Integer oldEnsembleNumber = eventEnsembleMap.get(eventKey);
			int ensembleNumber = 0;
			if (oldEnsembleNumber != null) {
				ensembleNumber = oldEnsembleNumber;
				ensembleNumber++;
				timeSeriesHeaderHasBeenSet = setTimeSeriesHeader(currentParameter, ensembleNumber, forecastTime, geometry);
			} else if (!timeSeriesHeaderHasBeenSet) { // first element
				timeSeriesHeaderHasBeenSet = setTimeSeriesHeader(currentParameter, ensembleNumber, forecastTime, geometry);
			}
			eventEnsembleMap.put(eventKey, ensembleNumber);
		}
		return timeSeriesHeaderHasBeenSet;
	}

	/**
	 * Hands out 0, 1, 2 in order of first sight. For the life of the instance, the same index text
	 * always maps to the same number.
	 */
	private int getEnsembleNumber(String ensemble) {
		Integer oldNumber = ensembleMap.get(ensemble);
		if (oldNumber != null) return oldNumber;
		else {
			lastEnsembleNumber++;
			ensembleMap.put(ensemble, lastEnsembleNumber);
			return lastEnsembleNumber;
		}
	}

	/**
	 * The forecast time defaults to the reference time in the units string ("hours since T0" gives
	 * T0). A run time overrides it. Otherwise an external reference time replaces T0, so the
	 * offsets count from the file-name time. NaN offsets give Long.MIN_VALUE, which the time loop
	 * skips, so every time keeps its index in the file.
	 */
	private ImportTimes getImportTimesFromTimeDimension(int runTimeIndex, long runTime, Variable runTimeVariable, Variable timeVariable, long externalReferenceTime) throws Exception {
		final ImportTimes result = new ImportTimes();
		// Units strings are parsed through the one-entry cache in getDateUnit.
		DateUnit dateUnit = getDateUnit(timeVariable.getUnitsString());
		result.forecastTime = dateUnit.getDate().getTime();
		if (runTime != Long.MIN_VALUE) result.forecastTime = runTime;
		else {
			if (externalReferenceTime != Long.MIN_VALUE) {
				// Keeps the time unit but moves the origin to the external time. With hours units
				// and an external time T, an offset of 6 maps to T plus 6 hours.
				dateUnit = new DateUnit(0, dateUnit.getTimeUnitString(), new Date(externalReferenceTime));
				result.forecastTime = externalReferenceTime;
			}
		}
		double[] allValues = (double[]) getEventTimesForRunTime(runTimeIndex, runTimeVariable, timeVariable).get1DJavaArray(DataType.DOUBLE);
		long[] times = new long[allValues.length];
		for (int i = 0; i < times.length; i++) times[i] = Double.isNaN(allValues[i]) ? Long.MIN_VALUE : dateUnit.makeDate(allValues[i]).getTime();
		result.recordTimes = times;
		return result;
	}

	/**
	 * Reads the whole time variable when there is no run time index, no run time variable or only
	 * one time dimension. Otherwise it reads one run's row: for a time variable shaped [3, 24]
	 * with the run time dimension first and run index 2, origin is [2, 0] and size [1, 24], giving
	 * 24 event times.
	 */
	private static Array getEventTimesForRunTime(int runTimeIndex, Variable runTimeVariable, Variable timeVariable) throws Exception {
		if (runTimeIndex == -1 || timeVariable.getDimensions().size() < 2 || runTimeVariable == null) return timeVariable.read();
		assert timeVariable.getDimensions().size() == 2;
		int rtDimensionIndex = timeVariable.findDimensionIndex(runTimeVariable.getShortName());
		if (rtDimensionIndex == -1) {
			log.warn("Unexpected error: " + timeVariable.getFullName() + " does not have run time dimension " + runTimeVariable.getShortName());
			return timeVariable.read();
		}
		int eventCountIndex = rtDimensionIndex == 0 ? 1 : 0;
		int eventCount = timeVariable.getDimension(eventCountIndex).getLength();
		int[] origin = NetcdfUtils.createOrigin(timeVariable);
		int[] size = timeVariable.getShape();
		origin[rtDimensionIndex] = runTimeIndex;
		size[rtDimensionIndex] = 1;
		origin[eventCountIndex] = 0;
		size[eventCountIndex] = eventCount;
		return timeVariable.read(origin, size);
	}

	/**
	 * Converts each run time value through the variable's units; NaN values get no special
	 * handling here.
	 */
	private long[] getTimesFromTimeVariable(Variable timeVariable) throws Exception {
		DateUnit dateUnit = getDateUnit(timeVariable.getUnitsString());
		Array values = timeVariable.read();
		int length = (int) values.getSize();
		long[] times = new long[length];
		for (int i = 0; i < times.length; i++) times[i] = dateUnit.makeDate(values.getDouble(i)).getTime();
		return times;
	}

	/**
	 * Handles two layouts. Without a date variable, a variable found by standard name time or a
	 * known time name supplies the record times, and the forecast time stays unknown. With a date
	 * variable, the dates, joined with a time variable when one exists, give the record times. The
	 * forecast time then comes from forecast date and time variables when both exist, else from
	 * the first record time. Returns null when nothing usable is found, so parseGridData falls
	 * back further.
	 */
	private static ImportTimes getImportTimesFromDateTimeVariables(NetcdfDataset dataSet) throws Exception {
		final Variable dateVariable = NetcdfUtils.findDateVariable(dataSet);
		final Variable timeVariable = NetcdfUtils.findTimeVariable(dataSet);
		if (dateVariable == null) {
			Variable timeVariableByAttributes = NetcdfUtils.findVariableByStandardNameAndVariableName(dataSet, "time", NetcdfUtils.TIME_VARIABLE_NAMES);
			if (timeVariableByAttributes == null) return null;
			long[] timeValues = NetcdfUtils.readTimes(timeVariableByAttributes);
			if (timeValues == null || timeValues.length < 1) return null;
			ImportTimes result = new ImportTimes();
			result.recordTimes = timeValues;
			result.forecastTime = Long.MIN_VALUE;
			return result;
		}
		long[] importTimes = getImportTimes(dateVariable, timeVariable);
		if (importTimes == null) return null;
		ImportTimes result = new ImportTimes();
		result.recordTimes = importTimes;
		result.forecastTime = Long.MIN_VALUE;
		final Variable forecastDateVariable = NetcdfUtils.findForecastDateVariable(dataSet);
		final Variable forecastTimeVariable = NetcdfUtils.findForecastTimeVariable(dataSet);
		if (forecastDateVariable != null && forecastTimeVariable != null) {
			long[] forecastTimes = getImportTimes(forecastDateVariable, forecastTimeVariable);
			if (forecastTimes != null && forecastTimes.length > 0) result.forecastTime = forecastTimes[0];
		} else result.forecastTime = importTimes[0];
		return result;
	}

	/**
	 * Joins each date value with its time value into one string and parses it with the format from
	 * createDateFormat. Under time units hhmmss, a time value of 930 is written as 000930 after
	 * the date and a space. Returns null when the date and time counts differ or any value fails
	 * to parse.
	 */
	private static long[] getImportTimes(final Variable dateVariable, final Variable timeVariable) throws IOException {
		long[] result;
		DecimalFormat[] timeFormat = new DecimalFormat[1];
		FastDateFormat fmt = createDateFormat(dateVariable, timeVariable, timeFormat);
		final DecimalFormat timeFmt = timeFormat[0];
		Array dateValues = dateVariable.read();
		int length = (int) dateValues.getSize();
		Array timeValues = null;
		long timeOffset = 0;
		if (timeVariable != null) {
			timeValues = timeVariable.read();
			if (length != timeValues.getSize()) return null;
		} else {
			// Without a time variable, a units pattern longer than the date values carries a fixed
			// time of day after the date part. With units yyyyMMdd 1200 and 8-digit values, the
			// values are parsed as yyyyMMdd and 1200 is read as HHmm, adding 12 hours (43,200,000
			// ms).
			String pattern = fmt.toPattern();
			String firstValue = String.valueOf(dateValues.getLong(0));
			if (pattern.length() > firstValue.length()) {
				fmt = FastDateFormat.getInstance(pattern.substring(0, firstValue.length()), TimeZoneUtils.GMT, Locale.US, null);
				timeOffset = NetcdfGridDatasetTimeSeriesParser.parseTime("HHmm", pattern.substring(firstValue.length()).trim());
			}
		}
		result = new long[length];
		try {
			for (int i = 0; i < result.length; i++) {
				if (timeValues != null) {
					String timeDate = timeFmt.format(timeValues.getLong(i));
					result[i] = fmt.parseToMillis(dateValues.getLong(i) + " " + timeDate);
				} else result[i] = fmt.parseToMillis(String.valueOf(dateValues.getLong(i))) + timeOffset;
			}
		} catch (ParseException e) {
			return null;
		}
		return result;
	}

	/**
	 * Builds a header from the current parameter. A forecast time of 0, or one not later than
	 * DateUtils.YEAR1000, is left out. Returns false when the handler rejects every time for this
	 * header.
	 */
	private boolean setTimeSeriesHeader(CurrentParameter currentParameter, int ensemble, long forecastTime, Geometry geometry) {
		DefaultTimeSeriesHeader h = new DefaultTimeSeriesHeader();
		h.setParameterId(currentParameter.id);
		h.setStandardName(NetcdfUtils.getStandardName(currentParameter.variable));
		if (currentParameter.unit != null) h.setUnit(currentParameter.unit);
		if (currentParameter.qualifier != null) h.setQualifierIds(new String[] { currentParameter.qualifier });
		if (ensemble != -1) h.setEnsembleMemberIndex(ensemble);
		if (forecastTime != Long.MIN_VALUE && forecastTime > DateUtils.YEAR1000 && forecastTime != 0) h.setForecastTime(forecastTime);
		h.setGeometry(geometry);
		if (this.logGridSizeAsLocation) {
			// The product is computed as a long, so 1000 rows by 2000 columns gives the location
			// id 2000000.
			h.setLocationId(Long.toString((long)geometry.getRows() * geometry.getCols()));
		}
		contentHandler.setTimeSeriesHeader(h);
		return !contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected();
	}

	/**
	 * Resets the type out parameter, then reads the coordinate variable for the dimension index,
	 * trying the given axis types. When no variable is found, it returns ARRAY_NONE and leaves the
	 * type null.
	 */
	private Array getDimensionArray(CurrentParameter currentParameter, int dimIdx, DataType dataType[], AxisType... alternativeTypes) throws IOException {
		dataType[0] = null;
		Variable var;
		Array dimensionValues;
		if (currentParameter.gridDatatype != null) var = NetcdfUtils.getDimensionVariable(dataSet, currentParameter.gridDatatype, dimIdx, alternativeTypes);
		else var = NetcdfUtils.getDimensionVariable(dataSet, currentParameter.variable, dimIdx, alternativeTypes);
		if (var == null) dimensionValues = ARRAY_NONE;
		else {
			dataType[0] = var.getDataType();
			dimensionValues = var.read();
		}
		return dimensionValues;
	}

	/**
	 * Turns the units strings into format patterns. In the date units, Y, m and D become y, M and
	 * d, and a short year is widened. In the time units, h, M and S become H, m and s. The time
	 * DecimalFormat gets one zero per time pattern character, so units HHmmss pad 930 to 000930.
	 */
	private static FastDateFormat createDateFormat(Variable var, Variable timeVar, DecimalFormat[] timeFormat) {
		String dateFormat = var.getUnitsString();
		// UTC is only removed when it does not start the string; the remainder is trimmed.
		if (dateFormat.indexOf("UTC") > 0) dateFormat = TextUtils.replaceAll(dateFormat, "UTC", "").trim();
		dateFormat = amendYearInDateFormat(TextUtils.replaceAll(TextUtils.replaceAll(TextUtils.replaceAll(dateFormat, "Y", "y"), "m", "M"), "D", "d"));
		String timeFormatString = null;
		if (timeVar != null) {
			timeFormatString = timeVar.getUnitsString();
			if (timeFormatString.indexOf("UTC") > 0) timeFormatString = TextUtils.replaceAll(timeFormatString, "UTC", "").trim();
			timeFormatString = TextUtils.replaceAll(TextUtils.replaceAll(TextUtils.replaceAll(timeFormatString, "h", "H"), "M", "m"), "S", "s");
		}
		FastDateFormat fmt;
		timeFormat[0] = new DecimalFormat("000000");
		try {
			if (timeFormatString == null) fmt = FastDateFormat.getInstance(dateFormat, TimeZoneUtils.GMT, Locale.US, null);
			else {
				String pattern = TextUtils.padLeft("", timeFormatString.length(), '0');
				timeFormat[0] = new DecimalFormat(pattern);
				fmt = FastDateFormat.getInstance(dateFormat, timeFormatString, TimeZoneUtils.GMT, Locale.US, null);
			}
		} catch (Exception e) {
			log.warn("Cannot create FastDateFormat from date(" + dateFormat + ") and time(" + timeFormatString + ") formats coded in the file ! The following format wil be used: yyyyMMdd HHmmss GMT");
			fmt = FastDateFormat.getInstance("yyyyMMdd", "HHmmss", TimeZoneUtils.GMT, Locale.US, null);
		}
		return fmt;
	}

	/**
	 * Widens the first run of y letters to four: yyMMdd becomes yyyyMMdd and yyy becomes yyyy. A
	 * pattern that already holds yyyy is returned unchanged.
	 */
	public static String amendYearInDateFormat(String dateFormat) {
		if (dateFormat.contains("yyyy")) return dateFormat;
		if (dateFormat.contains("yyy")) return TextUtils.replaceFirst(dateFormat, "yyy", "yyyy");
		if (dateFormat.contains("yy")) return TextUtils.replaceFirst(dateFormat, "yy", "yyyy");
		if (dateFormat.contains("y")) return TextUtils.replaceFirst(dateFormat, "y", "yyyy");
		return dateFormat;
	}

	/**
	 * Lenient parse in GMT. A parse failure is logged and returns 0, which callers read as no
	 * time.
	 */
	private static long parseTime(String pattern, String date) {
		long result;
		FastDateFormat fmt = FastDateFormat.getInstance(pattern, TimeZoneUtils.GMT, Locale.US, null);
		fmt.setLenient(true);
		try {
			result = fmt.parseToMillis(date);
		} catch (ParseException e) {
			result = 0;
			log.error("Cannot parse '" + date + "' using format '" + pattern + "' " + e.getMessage());
		}
		return result;
	}

	/**
	 * Falls back to the full variable name when the Grib1_Parameter attribute is absent or its
	 * value is not numeric.
	 */
	private static String getParameterNumber(Variable var) {
		final Attribute parameterNumber = var.findAttribute("Grib1_Parameter");
		if (parameterNumber == null) {
			log.warn("Variable " + var.getFullName() + ": attribute 'GRIB_param_number' not found !");
			return var.getFullName();
		}
		Number valueNumber = parameterNumber.getNumericValue();
		if (valueNumber == null) {
			log.warn("Variable " + var.getFullName() + " : value of attribute 'GRIB_param_number' is not a number !");
			return var.getFullName();
		}
		return String.valueOf(valueNumber);
	}

	/**
	 * The whole file name is matched against the pattern, with literals compared ignoring case. A
	 * mismatch becomes an IOException that ends the parse of that file.
	 */
	private long getForecastTimeFromFileName(String fileName) throws IOException {
		try {
			FastDateFormat forecastTimeFormat = FastDateFormat.getInstance(fileNameForecastCreationDateTimePattern, TimeZoneUtils.GMT, Locale.US, null);
			forecastTimeFormat.setIgnoreCaseLiterals(true);
			return forecastTimeFormat.parseToMillis(fileName);
		} catch (ParseException e) {
			throw new IOException("Can not parse forecast creation time from file name " + fileName + " using pattern " + fileNameForecastCreationDateTimePattern);
		}
	}

	/**
	 * Hash key for eventEnsembleMap. Equality and hash use all four fields, and a null parameter
	 * or qualifier is allowed.
	 */
	final static private class EventKey {
		EventKey(String par, String qual, long tim, long externalForecastTime) {
			this.par = par;
			this.qual = qual;
			this.tim = tim;
			this.externalForecastTime = externalForecastTime;
		}

		String par;
		String qual;
		long tim;
		private long externalForecastTime;

		@Override public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			EventKey eventKey = (EventKey) o;
			if (externalForecastTime != eventKey.externalForecastTime) return false;
			if (tim != eventKey.tim) return false;
			if (par != null ? !par.equals(eventKey.par) : eventKey.par != null) return false;
			return qual != null ? qual.equals(eventKey.qual) : eventKey.qual == null;
		}

		@Override public int hashCode() {
			int result = par != null ? par.hashCode() : 0;
			result = 31 * result + (qual != null ? qual.hashCode() : 0);
			result = 31 * result + (int) (tim ^ (tim >>> 32));
			result = 31 * result + (int) (externalForecastTime ^ (externalForecastTime >>> 32));
			return result;
		}
	}

	private static void debugParameter(CurrentParameter currentParameter) {
		String q = currentParameter.qualifier != null ? currentParameter.qualifier : "";
		String u = currentParameter.unit != null ? currentParameter.unit : "";
		log.debug("Reading parameter   id=" + currentParameter.id + "     qualifier=" + q + "     unit=" + u);
	}

	private DateUnit lastDateUnit = null;
	private String lastUnitString = null;

	/**
	 * One-entry cache: consecutive calls with the same units string reuse the DateUnit, and a
	 * different string replaces the entry.
	 */
	private DateUnit getDateUnit(String unitsString) throws Exception {
		if (TextUtils.equals(unitsString, lastUnitString)) return lastDateUnit;
		DateUnit dateUnit = createDateUnit(unitsString);
		lastUnitString = unitsString;
		lastDateUnit = dateUnit;
		return dateUnit;
	}

	/**
	 * A units string that the DateUnit constructor rejects is retried once after amendUnitsString;
	 * a second failure is thrown to the caller.
	 */
	private static DateUnit createDateUnit(String unitsString) throws Exception {
		try {
			return new DateUnit(unitsString);
		} catch (Exception e) {
			return new DateUnit(amendUnitsString(unitsString));
		}
	}

	/**
	 * A units string containing both since and day is rewritten to days followed by the text from
	 * since onward, so julian day since X becomes days since X. Any other string is returned as
	 * is.
	 */
	private static String amendUnitsString(String unitsString) {
		int pos = unitsString.indexOf("since");
		if (pos == -1) return unitsString;
		if (unitsString.indexOf("day") == -1) return unitsString;
		unitsString = "days " + unitsString.substring(pos);
		return unitsString;
	}

	/**
	 * Reads a string START_DATE global attribute in the form yyyy-MM-dd_HH:mm:ss. A missing,
	 * non-string or unparseable attribute gives Long.MIN_VALUE, and so does a value that parses to
	 * exactly 0.
	 */
	private static long getTimeFromGlobalAttribute(NetcdfDataset dataSet) {
		Attribute startDateAttribute = dataSet.findGlobalAttribute("START_DATE");
		if (startDateAttribute == null) return Long.MIN_VALUE;
		if (!startDateAttribute.getDataType().isString()) return Long.MIN_VALUE;
		String startdatum = startDateAttribute.getStringValue();
		long time = NetcdfGridDatasetTimeSeriesParser.parseTime("yyyy-MM-dd_HH:mm:ss", startdatum);
		if (time == 0) return Long.MIN_VALUE;
		return time;
	}

	/**
	 * Names containing a dot have every backslash removed, so a\.b becomes a.b; names without a
	 * dot keep their backslashes.
	 */
	private static String getVariableId(String id) {
		if (id.indexOf('.') == -1) return id;
		return TextUtils.removeCharacters(id, new char[] { '\\' });
	}

	/**
	 * A forecastTime of Long.MIN_VALUE means unknown. recordTimes holds one entry per time index,
	 * with Long.MIN_VALUE marking times to skip.
	 */
	final private static class ImportTimes {
		long forecastTime;
		long[] recordTimes;
	}

	/**
	 * Returns the 0-based time index to keep, or -1 for no filter. The filter applies only when
	 * the message number is 1 or more, the variable's Grib_Statistical_Interval_Type is
	 * Accumulation and the time variable has a bounds attribute. Message number 2 gives index 1.
	 */
	private static int getTimeIndexOfAccumulationMessage(final Variable parameterVariable, Variable boundsVariableCandidate, int accumulationMessageNumber) {
		if (accumulationMessageNumber < 1) return -1;
		String statisticalIntervalType = NetcdfUtils.getAttributeStringValue(parameterVariable, "Grib_Statistical_Interval_Type");
		if (statisticalIntervalType == null) return -1;
		if (!statisticalIntervalType.equals("Accumulation")) return -1;
		String bounds = NetcdfUtils.getAttributeStringValue(boundsVariableCandidate, "bounds");
		if (bounds == null) return -1;
		return accumulationMessageNumber - 1;
	}

	/**
	 * Each element is compared by equals against the boxed old value, so the types must match. An
	 * int array matches Integer -9999, while a double array holding -9999.0 is left unchanged.
	 */
	private static void replace(Array a, Object oldValue, Object newValue) {
		final long size = a.getSize();
		for (int i = 0; i < size; i++) {
			if (a.getObject(i).equals(oldValue)) a.setObject(i, newValue);
		}
	}
}
