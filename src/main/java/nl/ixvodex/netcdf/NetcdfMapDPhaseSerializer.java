/*
 * Writes a TimeSeriesContent to a NetCDF-3 file as one double cube per parameter, indexed by time,
 * simulation member and station, plus per-station and per-member metadata variables. serialize
 * takes the shared NetCDF write lock, creates a fresh writer builder and calls write. write first
 * scans every series to collect the distinct locations, parameters and ensemble keys. It then
 * declares dimensions, variables and global attributes on the builder and fills in-memory arrays.
 * Only after that does it build the writer and write each array. Metadata passed through
 * setMetadata overrides the defaults of most global attributes.
 */
package nl.ixvodex.netcdf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Locale;

import nl.ixvodex.util.AutoLock;
import nl.ixvodex.util.CompoundKey;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.UniqueList;
import nl.ixvodex.util.coverage.GeometryUtils;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.io.FileSerializer;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.ArrayChar;
import ucar.ma2.ArrayDouble;
import ucar.ma2.ArrayFloat;
import ucar.ma2.ArrayInt;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.Variable;
import ucar.nc2.write.NetcdfFormatWriter;

public final class NetcdfMapDPhaseSerializer implements FileSerializer<TimeSeriesContent>
{

	private static final Logger log = LogManager.getLogger();
	/**
	 * Set by serialize just before write runs; write must add every dimension, variable and
	 * attribute to it before calling build().
	 */
	private NetcdfFormatWriter.Builder writerBuilder;
	@SuppressWarnings("unused")
	private NetcdfFormatWriter writer;
	/**
	 * Holds the target file only while serialize runs; the finally block there resets it to null.
	 */
	private File file = null;
	private static final String CHAR_LENG_DIMNAME = "char_leng";
	private static final String STATION_DIMNAME = "station";
	private static final String SIMULATION_DIMNAME = "simulation";
	private static final String TIME_DIMNAME = "time";
	private static final String MEMBER_NAMES_VARNAME = "member_names";
	private static final String MEMBER_WEIGHT_VARNAME = "member_weight";
	private static final String STATION_NAME_VARNAME = "station_names";
	private static final String RIVER_NAME_VARNAME = "river_names";
	private static final String STATION_NUMBER_VARNAME = "station_number";
	private static final String LATITUDE_VARNAME = "lat";
	private static final String LONGITUDE_VARNAME = "lon";
	private static final String HEIGHT_VARNAME = "height";
	private static final String AREA_VARNAME = "area";
	private static final String TOT_AREA_VARNAME = "tot_area";
	private static final String GLACIATION_VARNAME = "glaciation";
	private static final String TOT_GLACIATION_VARNAME = "tot_glaciation";
	private static final String MAX_SOILM_VARNAME = "max_soilm";
	private static final String TOT_MAX_SOILM_VARNAME = "tot_max_soilm";
	private static final String TIME_VARNAME = "time";
	private static final String LONGNAME_ATTRNAME = "long_name";
	private static final String UNITS_ATTRNAME = "units";
	private static final String AXIS_ATTRNAME = "axis";
	private static final String MISSINGVALUE_ATTRNAME = "missing_value";
	private static final String TITLE_ATTRNAME = "title";
	private static final String INSTITUTION_ATTRNAME = "institution";
	private static final String HISTORY_ATTRNAME = "history";
	private static final String EXPERIMENT_ATTRNAME = "experiment";
	private static final String CONTACT_1_ATTRNAME = "contact_1";
	private static final String CONTACT_2_ATTRNAME = "contact_2";
	private static final String REFERENCE_ATTRNAME = "reference";
	private static final String HYDRO_MODEL_ATTRNAME = "hydro_model";
	private static final String HYDRO_MODEL_REFERENCE_ATTRNAME = "hydro_model_reference";
	private static final String HYDRO_FORECAST_INIT_TIME_ATTRNAME = "hydro_forecast_init_time";
	private static final String METEO_DATA_SOURCE_ATTRNAME = "meteo_data_source";
	private static final String METEO_DATA_REFERENCE_ATTRNAME = "meteo_data_reference";
	private static final String METEO_DATA_INIT_TIME_ATTRNAME = "meteo_data_init_time";
	/**
	 * Default for institution, hydro_model and meteo_data_source when no metadata entry overrides
	 * them.
	 */
	private static final String INSTITUTIONNAME = "-";
	private static final String REFERENCENAME = "-";
	/**
	 * Default for both contacts and for the hydro model and meteo data references.
	 */
	private static final String CONTACT = "-";
	/**
	 * Written in place of NaN values and for every station/member pair that has no series; also
	 * declared as each parameter variable's missing_value attribute.
	 */
	private static final double MISSINGVALUED = -9999.0;

	// Unused
	private static final String TIME_LONGNAME = "Julian Day";
	/**
	 * Formats in GMT with a US locale; its output feeds the time units string, both init-time
	 * attributes and the history attribute.
	 */
	private final FastDateFormat timeFormat;
	/**
	 * Fixed width of every char variable; station names and descriptions are cut to this many
	 * characters before being stored.
	 */
	private static final int CHARLENGTH = 100;
	/**
	 * Optional overrides for global attributes, keyed by attribute name; null means every default
	 * is used.
	 */
	@Deprecated
	private LinkedHashMap<String, String> map = null;

	public NetcdfMapDPhaseSerializer() {
		timeFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.S zzz", TimeZoneUtils.GMT, Locale.US, null);
	}

	/**
	 * Precondition: writerBuilder is a new builder created by serialize. This method moves the
	 * content's series and time cursors as it reads, so their position afterwards is whatever the
	 * last loop left.
	 */
	private void write(TimeSeriesContent content) throws Exception {

		// Retrieve the set of location id's, parameter id's and ensemble
		// keys from the timeseries content.
		LinkedHashMap<String, TimeSeriesHeader> locations = new LinkedHashMap<String, TimeSeriesHeader>();
		// For each location id and parameter id, the header of the first series that carries it is
		// kept, in order of first appearance; those headers later supply station metadata,
		// variable names and units.
		LinkedHashMap<String, TimeSeriesHeader> parameters = new LinkedHashMap<String, TimeSeriesHeader>();
		// Every series adds its (ensemble id, member index) key here; position i in this list is
		// position i on the simulation axis, and the list size sets that dimension's length.
		UniqueList<CompoundKey> ensembles = CompoundKey.clasz.clasz().newUniqueList();
		int series = content.getTimeSeriesCount();
		for (int s = 0; s < series; s++) {
			content.setTimeSeriesIndex(s);
			TimeSeriesHeader header = content.getTimeSeriesHeader();
			if (!locations.containsKey(header.getLocationId())) {
				locations.put(header.getLocationId(), header);
			}
			if (!parameters.containsKey(header.getParameterId())) {
				parameters.put(header.getParameterId(), header);
			}
			ensembles.add(new CompoundKey(header.getEnsembleId(), header.getEnsembleMemberIndex()));
		}
		if (log.isDebugEnabled()) {
			log.debug(" Number of Locations " + locations.size() + " ; " + locations.keySet());
		}
		if (log.isDebugEnabled()) {
			log.debug(" Number of Parameters " + parameters.size() + " ; " + parameters.keySet());
		}
		if (log.isDebugEnabled()) {
			log.debug(" Number of Ensembles Member " + ensembles.size());
		}
		// Create the dimensions.
		int ndims = 1;
		// char_leng is the fixed string width, station and simulation take the counts found above,
		// and time is declared unlimited.
		Dimension character_dim = writerBuilder.addDimension(CHAR_LENG_DIMNAME, CHARLENGTH);
		Dimension station_dim = writerBuilder.addDimension(STATION_DIMNAME, locations.size());
		Dimension simulation_dim = writerBuilder.addDimension(SIMULATION_DIMNAME, ensembles.size());
		Dimension time_dim = writerBuilder.addUnlimitedDimension(TIME_DIMNAME);
		// Parameter variables are indexed [time][simulation][station], the same order used by
		// dataArray.set(t, k, j) further down.
		ArrayList<Dimension> dtimeCombinedDims = new ArrayList<Dimension>();
		dtimeCombinedDims.add(time_dim);
		dtimeCombinedDims.add(simulation_dim);
		dtimeCombinedDims.add(station_dim);
		ArrayList<Dimension> simulationCharDims = new ArrayList<Dimension>();
		simulationCharDims.add(simulation_dim);
		simulationCharDims.add(character_dim);
		ArrayList<Dimension> stationCharDims = new ArrayList<Dimension>();
		stationCharDims.add(station_dim);
		stationCharDims.add(character_dim);
		Variable.Builder<?> var = writerBuilder.addVariable(MEMBER_NAMES_VARNAME, DataType.CHAR, simulationCharDims);
		var.addAttribute(new Attribute(LONGNAME_ATTRNAME, "Member names"));

		// Filled below with 1 per member when there are several members and -1 when there is only
		// one.
		var = writerBuilder.addVariable(MEMBER_WEIGHT_VARNAME, DataType.INT, Arrays.asList(simulation_dim));
		var.addAttribute(new Attribute(LONGNAME_ATTRNAME, "Weight of member (determ.=-1)"));

		var = writerBuilder.addVariable(STATION_NUMBER_VARNAME, DataType.CHAR, stationCharDims);
		var.addAttribute(new Attribute(LONGNAME_ATTRNAME, "Unique station number"));

		var = writerBuilder.addVariable(STATION_NAME_VARNAME, DataType.CHAR, stationCharDims);
		var.addAttribute(new Attribute(LONGNAME_ATTRNAME, "Station names"));

		var = writerBuilder.addVariable(RIVER_NAME_VARNAME, DataType.CHAR, stationCharDims);
		var.addAttribute(new Attribute(LONGNAME_ATTRNAME, "River names"));

		var = writerBuilder.addVariable(LATITUDE_VARNAME, DataType.FLOAT, Arrays.asList(station_dim));
		var.addAttribute(new Attribute(LONGNAME_ATTRNAME, "Station coordinates, latitude (WGS84)"));
		var.addAttribute(new Attribute(UNITS_ATTRNAME, "degrees_north"));
		var.addAttribute(new Attribute(AXIS_ATTRNAME, "y"));

		var = writerBuilder.addVariable(LONGITUDE_VARNAME, DataType.FLOAT, Arrays.asList(station_dim));
		var.addAttribute(new Attribute(LONGNAME_ATTRNAME, "Station coordinates, longitude (WGS84)"));
		var.addAttribute(new Attribute(UNITS_ATTRNAME, "degrees_east"));
		var.addAttribute(new Attribute(AXIS_ATTRNAME, "x"));

		var = writerBuilder.addVariable(HEIGHT_VARNAME, DataType.FLOAT, Arrays.asList(station_dim));
		var.addAttribute(new Attribute(LONGNAME_ATTRNAME, "Station height, above sea level"));
		var.addAttribute(new Attribute(UNITS_ATTRNAME, "m"));
		var.addAttribute(new Attribute(AXIS_ATTRNAME, "z"));

		var = writerBuilder.addVariable(AREA_VARNAME, DataType.FLOAT, Arrays.asList(station_dim));
		var.addAttribute(new Attribute(LONGNAME_ATTRNAME, "Catchment area, without upstream catchments"));
		var.addAttribute(new Attribute(UNITS_ATTRNAME, "km2"));

		var = writerBuilder.addVariable(TOT_AREA_VARNAME, DataType.FLOAT, Arrays.asList(station_dim));
		var.addAttribute(new Attribute(LONGNAME_ATTRNAME, "Total catchment area, including upstream catchments"));
		var.addAttribute(new Attribute(UNITS_ATTRNAME, "km2"));

		var = writerBuilder.addVariable(GLACIATION_VARNAME, DataType.FLOAT, Arrays.asList(station_dim));
		var.addAttribute(new Attribute(LONGNAME_ATTRNAME, "Glaciation of the catchment, without upstream catchments"));
		var.addAttribute(new Attribute(UNITS_ATTRNAME, "%"));

		var = writerBuilder.addVariable(TOT_GLACIATION_VARNAME, DataType.FLOAT, Arrays.asList(station_dim));
		var.addAttribute(new Attribute(LONGNAME_ATTRNAME, "Total gaciation of the catchment, including upstream catchments"));
		var.addAttribute(new Attribute(UNITS_ATTRNAME, "%"));

		var = writerBuilder.addVariable(MAX_SOILM_VARNAME, DataType.FLOAT, Arrays.asList(station_dim));
		var.addAttribute(new Attribute(LONGNAME_ATTRNAME, "Max. soil moisture storage of the catchment, without upstream catchments"));
		var.addAttribute(new Attribute(UNITS_ATTRNAME, "mm"));

		var = writerBuilder.addVariable(TOT_MAX_SOILM_VARNAME, DataType.FLOAT, Arrays.asList(station_dim));
		var.addAttribute(new Attribute(LONGNAME_ATTRNAME, "Max. soil moisture storage of the catchment, including upstream catchments"));
		var.addAttribute(new Attribute(UNITS_ATTRNAME, "mm"));
		// Create the parameter variables.
		String[] parameterIds = parameters.keySet().toArray(new String[parameters.size()]);
		LinkedHashMap<String, ArrayDouble.D3> var_data_map = new LinkedHashMap<String, ArrayDouble.D3>();
		for (int i = 0; i < parameterIds.length; i++) {
			TimeSeriesHeader parameterHeader = parameters.get(parameterIds[i]);
			String varname = parameterHeader.getParameterId();
			String longname = parameterHeader.getParameterId();
			if (parameterHeader.getQualifierCount() > 0) {
				longname = parameterHeader.getParameterId() + " " + parameterHeader.getQualifierId(0);
			}
			var = writerBuilder.addVariable(varname, DataType.DOUBLE, dtimeCombinedDims);
			var.addAttribute(new Attribute(LONGNAME_ATTRNAME, longname));
			var.addAttribute(new Attribute(UNITS_ATTRNAME, parameterHeader.getUnit()));
			var.addAttribute(new Attribute(MISSINGVALUE_ATTRNAME, MISSINGVALUED));
			// The cube is sized from the content's overall time count, and every series is later
			// read over that same number of time steps.
			ArrayDouble.D3 values = new ArrayDouble.D3(content.getContentTimeCount(), simulation_dim.getLength(), station_dim.getLength());
			var_data_map.put(varname, values);
		}
		Calendar startCalendar = new GregorianCalendar(TimeZoneUtils.GMT);
		startCalendar.setTimeInMillis(content.getContentPeriod().getStartTime());
		Calendar forecastCalendar = new GregorianCalendar(TimeZoneUtils.GMT);
		// After the scan loop the current series is the last one scanned, so its header supplies
		// the forecast time; Long.MIN_VALUE is replaced by the content start time.
		long forecastTime = content.getTimeSeriesHeader().getForecastTime();
		if (forecastTime <= Long.MIN_VALUE) {
			forecastTime = startCalendar.getTimeInMillis();
		}
		forecastCalendar.setTimeInMillis(forecastTime);
		Calendar createCalendar = new GregorianCalendar(TimeZoneUtils.GMT);
		createCalendar.setTimeInMillis(content.getTimeSeriesHeader().getForecastTime());
		// startTimeUnits anchors the time variable's units and becomes meteo_data_init_time;
		// forecastTimeUnits becomes hydro_forecast_init_time.
		String startTimeUnits = timeFormat.format(startCalendar.getTime());
		String forecastTimeUnits = timeFormat.format(forecastCalendar.getTime());
		// Create the time variable.
		var = writerBuilder.addVariable(TIME_VARNAME, DataType.FLOAT, Arrays.asList(time_dim));
		var.addAttribute(new Attribute(LONGNAME_ATTRNAME, "Julian Day"));
		// The units read "hours since <start>" and match the hour offsets computed for timeArray
		// below.
		var.addAttribute(new Attribute(UNITS_ATTRNAME, "hours since " + startTimeUnits));
		var.addAttribute(new Attribute(AXIS_ATTRNAME, "T"));
		// Put station based meta-data into static variables.
		ArrayFloat.D1 locationLatitude = new ArrayFloat.D1(station_dim.getLength());
		ArrayFloat.D1 locationLongitude = new ArrayFloat.D1(station_dim.getLength());
		ArrayFloat.D1 locationHeight = new ArrayFloat.D1(station_dim.getLength());
		ArrayChar.D2 locationNumber = new ArrayChar.D2(station_dim.getLength(), CHARLENGTH);
		ArrayChar.D2 locationName = new ArrayChar.D2(station_dim.getLength(), CHARLENGTH);
		ArrayChar.D2 riverName = new ArrayChar.D2(station_dim.getLength(), CHARLENGTH);
		String[] locationIds = locations.keySet().toArray(new String[locations.size()]);
		for (int i = 0; i < station_dim.getLength(); i++) {
			TimeSeriesHeader locationHeader = locations.get(locationIds[i]);
			String locationId = locationHeader.getLocationId();
			// Coordinates come from the first point of the location geometry, with height taken
			// from its z value; all three are narrowed to float.
			GeoPoint p = GeometryUtils.getPoint(locationHeader.getGeometry(), 0);
			locationLatitude.set(i, (float) p.getLatitude());
			locationLongitude.set(i, (float) p.getLongitude());
			locationHeight.set(i, (float) p.getZ());
			locationNumber.setString(i, locationId);
			String stationName = locationHeader.getLocationName();
			// A null name or description leaves that row unset; the description is stored as the
			// river name.
			if (stationName != null) {
				int strlength = Math.min(stationName.length(), CHARLENGTH);
				locationName.setString(i, stationName.substring(0, strlength));
			}
			String stationDesc = locationHeader.getLocationDescription();
			if (stationDesc != null) {
				int strlength = Math.min(stationDesc.length(), CHARLENGTH);
				riverName.setString(i, stationDesc.substring(0, strlength));
			}
		}

		// Put ensembles weight and name into static variables
		ArrayChar.D2 locationMember = new ArrayChar.D2(simulation_dim.getLength(), CHARLENGTH);
		ArrayChar.D2 locationLocations = new ArrayChar.D2(simulation_dim.getLength(), CHARLENGTH);
		ArrayChar.D2 locationScenario = new ArrayChar.D2(simulation_dim.getLength(), CHARLENGTH);

		ArrayInt.D1 locationWeight = new ArrayInt.D1(simulation_dim.getLength(), false);
		for (int i = 0; i < simulation_dim.getLength(); i++) {
			CompoundKey dkey = ensembles.get(i);
			// The member name joins ensemble id and member index with "$"; for example, id E with
			// index 2 gives "E$2".
			locationMember.setString(i, dkey.getKey0() + "$" + dkey.getKey1());
			locationLocations.setString(i, "-");
			locationScenario.setString(i, "-");

			// With several members each one gets weight 1; a single member gets -1, the
			// deterministic marker named in the weight variable's long name.
			if (simulation_dim.getLength() > 1) {
				locationWeight.set(i, 1);
			} else {
				locationWeight.set(i, -1);
			}
		}
		// Create and write the dtimeseries values
		for (int i = 0; i < parameterIds.length; i++) {
			TimeSeriesHeader parameterHeader = parameters.get(parameterIds[i]);
			String varname = parameterHeader.getParameterId();
			ArrayDouble.D3 dataArray = var_data_map.get(varname);
			for (int j = 0; j < station_dim.getLength(); j++) {
				TimeSeriesHeader locationHeader = locations.get(locationIds[j]);
				String locationId = locationHeader.getLocationId();
				for (int k = 0; k < simulation_dim.getLength(); k++) {
					CompoundKey dkey = ensembles.get(k);
					boolean found = false;
					int nsers = content.getTimeSeriesCount();
					for (int ms = 0; ms < nsers; ms++) {
						content.setTimeSeriesIndex(ms);
						TimeSeriesHeader header = content.getTimeSeriesHeader();
						if (header.parameterIdEquals(varname) && header.locationIdEquals(locationId)
								&& header.getEnsembleId().equals(dkey.getKey0())
								&& header.getEnsembleMemberIndex() == ((Integer) dkey.getKey1()).intValue()) {
							// break leaves the content's series index on the match, and getValue
							// below reads from that series.
							found = true;
							break;
						}
					}
					if (found) {
						int timesteps = content.getContentTimeCount();
						for (int t = 0; t < timesteps; t++) {
							content.setContentTimeIndex(t);
							double valued = content.getValue();
							// NaN samples are stored as the missing value so that readers can
							// recognise them through the missing_value attribute.
							if (Double.isNaN(valued)) {
								valued = MISSINGVALUED;
							}
							dataArray.set(t, k, j, valued);
						}
					} else {
						int timesteps = content.getContentTimeCount();
						for (int t = 0; t < timesteps; t++) {
							dataArray.set(t, k, j, MISSINGVALUED);
						}
					}
				}
			}
		}

		// Create and fill the time variable.
		ArrayFloat.D1 timeArray = new ArrayFloat.D1(content.getContentTimeCount());
		float time = 0.0f;
		float timeHours = 0.0f;
		int timesteps = content.getContentTimeCount();
		for (int t = 0; t < timesteps; t++) {
			content.setContentTimeIndex(t);
			// The millisecond difference is converted to float before being divided into hours.
			time = content.getTime() - content.getContentPeriod().getStartTime();
			timeHours = time / (3600.0f * 1000.0f);
			timeArray.set(t, timeHours);
		}
		// Write meta data as global attributes.
		writerBuilder.addAttribute(new Attribute(TITLE_ATTRNAME, getGlobalAttribute(map, TITLE_ATTRNAME, timeHours + " hour Hydrological forecasts")));
		writerBuilder.addAttribute(new Attribute(INSTITUTION_ATTRNAME, getGlobalAttribute(map, INSTITUTION_ATTRNAME, INSTITUTIONNAME)));
		// History is always the current time and is never taken from the metadata map.
		writerBuilder.addAttribute(new Attribute(HISTORY_ATTRNAME, timeFormat.format(System.currentTimeMillis())));
		writerBuilder.addAttribute(new Attribute(EXPERIMENT_ATTRNAME, getGlobalAttribute(map, EXPERIMENT_ATTRNAME, "MAP-DPHASE")));
		writerBuilder.addAttribute(new Attribute(CONTACT_1_ATTRNAME, getGlobalAttribute(map, CONTACT_1_ATTRNAME, CONTACT)));
		writerBuilder.addAttribute(new Attribute(CONTACT_2_ATTRNAME, getGlobalAttribute(map, CONTACT_2_ATTRNAME, CONTACT)));
		writerBuilder.addAttribute(new Attribute(REFERENCE_ATTRNAME, getGlobalAttribute(map, REFERENCE_ATTRNAME, REFERENCENAME)));
		writerBuilder.addAttribute(new Attribute(HYDRO_MODEL_ATTRNAME, getGlobalAttribute(map, HYDRO_MODEL_ATTRNAME, INSTITUTIONNAME)));
		writerBuilder.addAttribute(new Attribute(HYDRO_MODEL_REFERENCE_ATTRNAME, getGlobalAttribute(map, HYDRO_MODEL_REFERENCE_ATTRNAME, CONTACT)));
		writerBuilder.addAttribute(new Attribute(HYDRO_FORECAST_INIT_TIME_ATTRNAME, forecastTimeUnits));
		writerBuilder.addAttribute(new Attribute(METEO_DATA_SOURCE_ATTRNAME, getGlobalAttribute(map, METEO_DATA_SOURCE_ATTRNAME, INSTITUTIONNAME)));
		writerBuilder.addAttribute(new Attribute(METEO_DATA_REFERENCE_ATTRNAME, getGlobalAttribute(map, METEO_DATA_REFERENCE_ATTRNAME, CONTACT)));
		writerBuilder.addAttribute(new Attribute(METEO_DATA_INIT_TIME_ATTRNAME, startTimeUnits));
		int n = 0;
		// build() creates the file with everything declared so far, so no variable or attribute
		// can be added after this point; try-with-resources closes the writer after the last
		// write.
		try (NetcdfFormatWriter writer = writerBuilder.build()) {
			writer.write(MEMBER_NAMES_VARNAME, locationMember);
			writer.write(MEMBER_WEIGHT_VARNAME, locationWeight);
			writer.write(STATION_NAME_VARNAME, locationName);
			writer.write(STATION_NUMBER_VARNAME, locationNumber);
			writer.write(RIVER_NAME_VARNAME, riverName);
			writer.write(LATITUDE_VARNAME, locationLatitude);
			writer.write(LONGITUDE_VARNAME, locationLongitude);
			writer.write(HEIGHT_VARNAME, locationHeight);
			if (log.isInfoEnabled()) {
				log.info(" Creating MAP-DPHASE netcdf file " + writer.getOutputFile().getDetailInfo());
			}
			// Write the dt ensemble time series values.
			for (int i = 0; i < parameterIds.length; i++) {
				TimeSeriesHeader parameterHeader = parameters.get(parameterIds[i]);
				String varname = parameterHeader.getParameterId();
				ArrayDouble.D3 dataArray = var_data_map.get(varname);
				writer.write(varname, dataArray);
			}
			// Write the time values.
			writer.write(TIME_VARNAME, timeArray);

		}
	}

	/**
	 * Returns the value of map.get(globalName) if it exists and default
	 * otherwise.
	 */
	private static String getGlobalAttribute(LinkedHashMap<String, String> map, String globalName, String defaultValue) {
		String res = defaultValue;
		// A null map yields the default, and a key that is present but mapped to null yields null.
		if (map != null)
			if (map.containsKey(globalName)) {
				res = map.get(globalName);
			}
		return res;
	}

	@Override
	public void serialize(TimeSeriesContent content, File file) throws Exception {
		// Both arguments are checked before any lock is taken or any file work is done.
		if (content == null)
			throw new IllegalArgumentException("content == null");
		if (file == null)
			throw new IllegalArgumentException("file == null");
		this.file = file;
		// The length check runs on the canonical path before the lock is acquired.
		NetcdfUtils.validateNetcdfFileLength(file.getCanonicalPath());
		// The shared NetCDF write lock is held through building and writing, and the AutoLock
		// releases it when the try block ends.
		try (AutoLock l = NetcdfUtils.NC4_WRITE_LOCK.lock()) {
			// Each call starts a new NetCDF-3 builder for this path, so the dimensions and
			// variables from an earlier call are not reused.
			writerBuilder = NetcdfFormatWriter.createNewNetcdf3(file.getPath());
			write(content);
		} finally {
			this.file = null;
		}
	}

	/**
	 * Keys equal to global attribute names override their defaults on later serialize calls;
	 * history and both init-time attributes are never looked up in this map.
	 */
	@Deprecated
	public void setMetadata(LinkedHashMap<String, String> map) {
		this.map = map;
	}
}
