/*
 * Selects and configures a NetCDF time-series reader from an import type string, and serves as the
 * single FileParser and ServerParser entry point. The framework setters only store headers,
 * period, time zero, properties, grid start point, header factory and file-name pattern in fields.
 * Each parse call builds a fresh delegate through createNetcdfTimeSeriesParser, copies the stored
 * settings into it, and forwards the file or URL with the content handler. Setters therefore must
 * run before parse, and a changed setting affects only later parse calls.
 */
package nl.ixvodex.netcdf;

import java.io.File;
import java.net.URL;

import nl.ixvodex.util.FileNamePatternConsumer;
import nl.ixvodex.util.GridCornerType;
import nl.ixvodex.util.GridStartPointConsumer;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TimeZeroConsumer;
import nl.ixvodex.util.WildcardPattern;
import nl.ixvodex.util.io.FileParser;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wrapper class that delegates responsibilities for creating FileParser and ServerParser object depending on configured parser type.
 * This class acts as client in a strategy pattern.
 */
public final class NetcdfTimeSeriesParser implements FileParser<TimeSeriesContentHandler>, ServerParser<TimeSeriesContentHandler>, TimeSeriesHeadersConsumer, 
															PeriodConsumer, TimeZeroConsumer, PropertiesConsumer, GridStartPointConsumer, TimeSeriesHeadersFactoryConsumer, FileNamePatternConsumer {
	private static final Logger log = LogManager.getLogger();

	/**
	 * Import type names are compared case-insensitively in createNetcdfTimeSeriesParser, so
	 * "netcdf-cf_grid" selects the same delegate as NETCDF_GRID.
	 */
	public static final String NETCDF_GRID = "NETCDF-CF_GRID";
	public static final String NETCDF_GRID_REFERENCES = "NETCDF-CF_GRID_REFERENCES";
	/**
	 * Builds the same grid delegate as NETCDF_GRID. Only the URL parse path treats it differently,
	 * by switching the delegate to S3 bucket reading.
	 */
	public static final String NETCDF_GRID_S3 = "NETCDF-CF_GRID_S3";
	public static final String NETCDF_SCALAR = "NETCDF-CF_TIMESERIES";
	public static final String NETCDF_PROFILE = "NETCDF-CF_PROFILE";
	public static final String NETCDF_VERTICAL_PROFILE = "NETCDF-CF VERTICAL PROFILE";
	public static final String NETCDF_SPECTRUM_DEPRECATED = "NETCDF-CF_SPECTRUM_TEMP";
	public static final String NETCDF_SPECTRUM = "NETCDF-CF_SPECTRUM";
	public static final String NETCDF_STF_SCALAR = "NETCDF-STF_TIMESERIES";
	public static final String NETCDF_WDSS2_SPARSE_LAT_LON_GRID = "NETCDF-WDSS2_SPARSE_LAT_LON_GRID";	

	/**
	 * Stays null until setTimeSeriesHeaders is called, and is passed to the delegate unchanged.
	 */
	private TimeSeriesHeader[] headers = null;
	private Period wantedPeriod = Period.ANY_TIME;
	/**
	 * Defaults to the moment this wrapper is constructed, not the moment of parsing, unless
	 * setTimeZero overrides it.
	 */
	private long timeZero = System.currentTimeMillis();
	private Properties properties = Properties.NONE;
	/**
	 * The constructor always overwrites this value. An unknown type is not rejected at
	 * construction but only when parse builds the delegate.
	 */
	private String importType = NETCDF_GRID;
	/**
	 * Stays null unless set, and null tells createNetcdfTimeSeriesParser to leave the grid
	 * delegate's own start point alone. Only the three grid types use it; every other type ignores
	 * it.
	 */
	private GridCornerType overrulingGridStartPoint = null;
	/**
	 * When non-null, this also turns off the file extension check in parse(File).
	 */
	private TimeSeriesHeaderFactory timeSeriesHeaderFactory = null;
	private WildcardPattern pattern = null; 

	@Override
	public void setGridStartPoint(GridCornerType overrulingGridStartPoint) {
		// Because null is rejected, a start point cannot be cleared back to the delegate default
		// once it has been set.
		if (overrulingGridStartPoint == null) {
			throw new IllegalArgumentException("gridCornerType == null");
		}
		this.overrulingGridStartPoint = overrulingGridStartPoint;
	}

	@Override
	public void setTimeSeriesHeaderFactory(TimeSeriesHeaderFactory timeSeriesHeaderFactory) {
		this.timeSeriesHeaderFactory = timeSeriesHeaderFactory;
	}

	/**
	 * importType is kept as given, and its validity is checked only when a parse method runs.
	 */
	public NetcdfTimeSeriesParser(String importType){
		this.importType = importType;
	}
	
	@Override
	public void setTimeSeriesHeaders(TimeSeriesHeader[] headers) {
		this.headers = headers;
	}

	@Override
	public void setPeriod(Period wantedPeriod) {
		this.wantedPeriod = wantedPeriod;
	}

	@Override
	public void setTimeZero(long timeZero) {
		this.timeZero = timeZero;
	}

	@Override
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	/**
	 * Maps importType to a new delegate instance. For example, "NETCDF-CF_GRID_REFERENCES" yields
	 * a grid parser that is told to import references instead of data values. A null importType
	 * matches no constant, because equalsIgnoreCase(null) is false, and so ends in the
	 * IllegalArgumentException.
	 */
	private static NetcdfTimeSeriesAbstractParser createNetcdfTimeSeriesParser(String importType, GridCornerType gridStartPoint){
		NetcdfGridTimeSeriesParser netcdfGridTimeSeriesParser;
		if (NETCDF_GRID.equalsIgnoreCase(importType)){
			netcdfGridTimeSeriesParser = new NetcdfGridTimeSeriesParser();
			if(gridStartPoint!=null){
				netcdfGridTimeSeriesParser.setGridStartPoint(gridStartPoint);
			}
			return netcdfGridTimeSeriesParser;
		} else if (NETCDF_GRID_REFERENCES.equalsIgnoreCase(importType)){
			netcdfGridTimeSeriesParser = new NetcdfGridTimeSeriesParser();
			// This flag is the only difference from the plain NETCDF_GRID delegate.
			netcdfGridTimeSeriesParser.setImportReferencesInsteadOfData(true);
			if(gridStartPoint!=null){
				netcdfGridTimeSeriesParser.setGridStartPoint(gridStartPoint);
			}
			return netcdfGridTimeSeriesParser;
		} else if (NETCDF_GRID_S3.equalsIgnoreCase(importType)){
			netcdfGridTimeSeriesParser = new NetcdfGridTimeSeriesParser();
			if(gridStartPoint!=null){
				netcdfGridTimeSeriesParser.setGridStartPoint(gridStartPoint);
			}
			return netcdfGridTimeSeriesParser;
		} else if (NETCDF_SCALAR.equalsIgnoreCase(importType)){
			return new NetcdfScalarTimeSeriesParser();
		} else if (NETCDF_SPECTRUM.equalsIgnoreCase(importType)){
			return new NetcdfSpectrumTimeSeriesParser();
		} else if (NETCDF_SPECTRUM_DEPRECATED.equalsIgnoreCase(importType)){
			return new NetcdfDeprecated1DSpectrumTimeSeriesParser();
		} else if (NETCDF_PROFILE.equalsIgnoreCase(importType)){
			return new NetcdfProfileTimeSeriesParser();
		} else if (NETCDF_STF_SCALAR.equalsIgnoreCase(importType)) {
			return new NetcdfTimeSeriesTsStfParser();
		} else if (NETCDF_WDSS2_SPARSE_LAT_LON_GRID.equalsIgnoreCase(importType)){
			return new NetcdfWdss2SparseLatLonGridTimeSeriesParser();
		}else if (NETCDF_VERTICAL_PROFILE.equalsIgnoreCase(importType)){
			return new NetcdfVerticalProfileTimeSeriesParser();
		} else {
			throw new IllegalArgumentException("Unknown NetCDF import type " + importType + " for NetCDF import. Please configure one of import types NETCDF-CF_GRID, NETCDF-CF_GRID_REFERENCES, NETCDF-CF_TIMESERIES, NETCDF-CF_SPECTRUM or NETCDF-CF_PROFILE.");
		}
	}

	/**
	 * Both parse methods use this overload. It builds the delegate and then copies every stored
	 * setting into it, so each parse works with the current field values.
	 */
	private static NetcdfTimeSeriesAbstractParser createNetcdfTimeSeriesParser(String importType, GridCornerType gridStartPoint, TimeSeriesHeaderFactory factory, TimeSeriesHeader[] headers, Period period, Properties properties, long timeZero){
		NetcdfTimeSeriesAbstractParser parser = createNetcdfTimeSeriesParser(importType, gridStartPoint);
		parser.setTimeSeriesHeaderFactory(factory);
		parser.setTimeSeriesHeaders(headers);
		parser.setPeriod(period);
		parser.setProperties(properties);
		parser.setTimeZero(timeZero);
		return parser;
	}

	@Override
	public void parse(File file, TimeSeriesContentHandler handler) throws Exception {
		final String name = file.getName();
		// The extension filter applies only when no header factory is set. For example, "data.txt"
		// is then skipped with just a debug log, but with a factory configured every file goes to
		// the delegate. The endsWith check is case-sensitive, so "DATA.NC" is skipped.
		if (timeSeriesHeaderFactory == null && !name.endsWith(".nc") && !name.endsWith(".nc4") && !name.endsWith(".netcdf")) {
			log.debug("File %s doesn't  have the obligatory extension nc, nc4 or netcdf. This file will be not imported.", file);
			return;
		}

		// Each file gets a new delegate, so no delegate state from a previous file carries over.
		final NetcdfTimeSeriesAbstractParser parser = createNetcdfTimeSeriesParser(importType, overrulingGridStartPoint, timeSeriesHeaderFactory, headers, wantedPeriod, properties, timeZero);

		try {
			parser.parse(file, handler);	
		} catch (Exception ex) {
			// Wraps any failure so that the message names the file, and keeps the original
			// exception as the cause.
			throw new Exception("problems parsing netcdf file " + file.getName() + ": " + ex.getMessage(), ex);		
		}
		
	}

	@Override
	public void parse(URL url, String username, String password, TimeSeriesContentHandler handler) throws Exception {
		// Unlike the file path, this path has no extension filter.
		NetcdfTimeSeriesAbstractParser parser = createNetcdfTimeSeriesParser(this.importType, this.overrulingGridStartPoint, timeSeriesHeaderFactory, headers,	wantedPeriod, properties, timeZero);
		// S3 bucket mode and the file-name pattern are set only on this URL path; parse(File)
		// never passes them to the delegate.
		parser.setFromS3Buckets(NETCDF_GRID_S3.equalsIgnoreCase(importType));	
		parser.setFileNamePattern(pattern);
		parser.parse(url, username, password, handler);
	}

	@Override
	public void setFileNamePattern(WildcardPattern pattern) {
		// Only stored here; the next parse(URL, ...) call passes it to the delegate.
		this.pattern= pattern;	
	}
}
