/*
 * Writes time-series content to a NetCDF file by choosing a concrete serializer from the export
 * type string given to the constructor. The setters store metadata, properties, the threshold and
 * realization flags, the attribute functions, a geo datum and a RandomAccessFile in fields.
 * serialize then builds a new delegate, pushes those settings into it, and lets it write the file.
 * Settings are read at serialize time, so they must be set before each call. An export type that
 * matches none of the constants makes serialize return without writing anything.
 */
package nl.ixvodex.netcdf;

import java.io.File;
import java.io.IOException;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoDatumConsumer;
import nl.ixvodex.util.io.FileSerializer;
import nl.ixvodex.util.timeseries.DefaultMissingValueSupplier;
import nl.ixvodex.util.timeseries.TimeSeriesContent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.unidata.io.RandomAccessFile;

public final class NetcdfTimeSeriesSerializer implements FileSerializer<TimeSeriesContent>, MetadataConsumer, PropertiesConsumer, ThresholdExportConsumer, LocationAttributeFunctionConsumer, DefaultMissingValueSupplier, ExportMetadataAttributeFunctionConsumer, GeoDatumConsumer {
	private static final Logger log = LogManager.getLogger();

	/**
	 * Export types are matched case-insensitively. NETCDF_DOMAIN and NETCDF_SPECTRUM both use the
	 * domain serializer and differ only in the boolean passed to its constructor: true for domain,
	 * false for spectrum.
	 */
	public static final String NETCDF_GRID = "NETCDF-CF_GRID";
	public static final String NETCDF_MATROOS_GRID = "NETCDF-CF_GRID_MATROOS";
	public static final String NETCDF_SCALAR = "NETCDF-CF_TIMESERIES";
	public static final String NETCDF_MATROOS_SCALAR = "NETCDF-CF_TIMESERIES_MATROOS";
	public static final String NETCDF_PROFILE = "NETCDF-CF_PROFILE";
	public static final String NETCDF_MATROOS_PROFILE = "NETCDF-CF_PROFILE_MATROOS";
	public static final String NETCDF_DOMAIN = "NETCDF-CF_DOMAIN";
	public static final String NETCDF_ZLAYERS = "NETCDF-CF_ZLAYERS";
	public static final String NETCDF_VERTICAL_PROFILE = "NETCDF-VERTICAL_PROFILE";
	@Deprecated
	public static final String NETCDF_SPECTRUM = "NETCDF-CF_SPECTRUM";
	public static final String NETCDF_STF_SCALAR = "NETCDF-STF_TIMESERIES";

	// Configurarion Properties
	private String exportType = NETCDF_GRID;
	private Metadata metadata = null;
	private Properties properties = null;
	private boolean includeThresholds = false;
	/**
	 * Defaults to true. Only a false value is forwarded, and only to the scalar and grid
	 * serializers; the other export types ignore it.
	 */
	private boolean writeRealizationDimension = true;
	private LocationAttributeFunction locationAttributeFunction = null;
	private ExportMetadataAttributeFunction exportMetadataAttributeFunction = null;
	private GeoDatum geoDatum = null;
	/**
	 * Handed to every delegate before writing, and stays null unless setRaf is called.
	 */
	private RandomAccessFile raf = null;

	public NetcdfTimeSeriesSerializer(String exportType){
		this.exportType = exportType;
	}

	public void setRaf(RandomAccessFile raf){
		this.raf = raf;
	}

	public void setWriteRealizationDimension(boolean writeRealizationDimension) {
		this.writeRealizationDimension = writeRealizationDimension;
	}

	@Override
	public void setMetadata(Metadata metadata) {
		this.metadata = metadata;	
	}

	@Override
	public void serialize(TimeSeriesContent content, File file) throws Exception {
		// Both arguments are checked before the type lookup, so null input fails even when the
		// export type is unknown.
		if (content == null) {
			throw new IllegalArgumentException("content == null");
		}
		if (file == null) {
			throw new IllegalArgumentException("file == null");
		}

		NetcdfTimeSeriesAbstractSerializer serializer = null;
		if (exportType.equalsIgnoreCase(NETCDF_PROFILE)){
			serializer = new NetcdfProfileTimeSeriesSerializer();
		} else if (exportType.equalsIgnoreCase(NETCDF_MATROOS_PROFILE)) {
			serializer = new NetcdfMatroosProfileTimeSeriesSerializer();
		} else if (exportType.equalsIgnoreCase(NETCDF_SCALAR)){
			serializer = new NetcdfScalarTimeSeriesSerializer();
			if(!writeRealizationDimension){
				((NetcdfScalarTimeSeriesSerializer)serializer).setWriteRealizationDimension(writeRealizationDimension);
			}
		} else if (exportType.equalsIgnoreCase(NETCDF_MATROOS_SCALAR)) {
			serializer = new NetcdfMatroosScalarTimeSeriesSerializer();
		} else if (exportType.equalsIgnoreCase(NETCDF_STF_SCALAR)) {
			serializer = new NetcdfTimeSeriesTsStfSerializer();
		} else if (exportType.equalsIgnoreCase(NETCDF_GRID)){
			serializer = new NetcdfGridTimeSeriesSerializer();
			if(!writeRealizationDimension){
				((NetcdfGridTimeSeriesSerializer)serializer).setWriteRealizationDimension(writeRealizationDimension);
			}
		} else if (exportType.equalsIgnoreCase(NETCDF_MATROOS_GRID)) {
			serializer = new NetcdfMatroosGridTimeSeriesSerializer();
		} else if (exportType.equalsIgnoreCase(NETCDF_DOMAIN)){
			serializer = new NetcdfDomainTimeSeriesSerializer(true);
		} else if (exportType.equalsIgnoreCase(NETCDF_SPECTRUM)){
			serializer = new NetcdfDomainTimeSeriesSerializer(false);
		} else if (exportType.equalsIgnoreCase(NETCDF_ZLAYERS)){
			serializer = new NetcdfZLayersTimeSeriesSerializer();
		} else if (exportType.equalsIgnoreCase(NETCDF_VERTICAL_PROFILE)){
			serializer = new NetcdfVerticalProfileSerializer();
		}

		// For an unknown export type, no file is written and no error or log entry is produced.
		if(serializer==null) return;

		try {
			serializer.setRaf(raf);
			serializer.setLocationAttributeFunction(locationAttributeFunction);
			serializer.setExportMetadataAttributeFunction(exportMetadataAttributeFunction);
			serializer.setMetadata(metadata);
			serializer.setProperties(properties);
			// The threshold setting reaches a delegate only if it implements
			// ThresholdExportConsumer; otherwise the flag is dropped without notice.
			if(serializer instanceof ThresholdExportConsumer)
				((ThresholdExportConsumer)serializer).setExportThresholds(includeThresholds);
			// A GeoDatumConsumer delegate receives the field even when it is null. A delegate
			// without that interface causes the warning only when a datum was actually configured.
			if (serializer instanceof GeoDatumConsumer)
				((GeoDatumConsumer) serializer).setGeoDatum(geoDatum);

			else if (geoDatum != null) {
				log.warn("Config.Warn: Export attribute geoDatum is not supported for export type %s " +
								 "the attribute is ignored and the default coordinate system will be used",
						 exportType);
			}
			serializer.serialize(content, file);

		} catch (IOException ex) {
			// Only an IOException is logged here, at info level, and then rethrown unchanged;
			// other exceptions pass through without logging.
			if(log.isInfoEnabled())
				log.info("problems serializing netcdf file " + file.getName(), ex);
			throw ex;
		}
	}

	@Override
	public void setProperties(Properties properties) {
		this.properties = properties;	
	}

	@Override
	public void setExportThresholds(boolean includeThresholds) {
		this.includeThresholds = includeThresholds;	
	}

	@Override
	public void setLocationAttributeFunction(LocationAttributeFunction locationAttributeFunction) {
		Arguments.require.notNull(locationAttributeFunction);
		this.locationAttributeFunction = locationAttributeFunction;
	}

	@Override
	public float getDefaultMissingValue() {
		// Delegates to NetcdfUtils, so the result does not depend on the export type.
		return NetcdfUtils.getDefaultMissingValue();
	}

	@Override
	public void setExportMetadataAttributeFunction(ExportMetadataAttributeFunction exportMetadataAttributeFunction) {
		// No null check is made here; the value is passed to the delegate as is.
		this.exportMetadataAttributeFunction=exportMetadataAttributeFunction;
	}

	@Override
	public void setGeoDatum(GeoDatum geoDatum) {
		this.geoDatum = geoDatum;
	}
}
