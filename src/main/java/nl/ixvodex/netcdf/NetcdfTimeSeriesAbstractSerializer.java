/*
 * Base for NetCDF time-series writers. serialize picks NetCDF-3 or NetCDF-4 from properties, lets
 * an optional pre/post-processing function redirect the target file, canonicalizes and checks the
 * path, and then, holding NC4_WRITE_LOCK, creates writerBuilder and calls the subclass's
 * write(content). writerBuilder is non-null only during write, so the helpers that add global
 * attributes through it must be called from inside write. Setters supply metadata, attribute
 * functions and properties before serialize. The static block initializes the NetCDF-4 library
 * unless the ignoreNetcdfLibs system property is "true".
 */
package nl.ixvodex.netcdf;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.ixvodex.util.AutoLock;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.io.FileSerializer;
import nl.ixvodex.util.timeseries.DefaultMissingValueSupplier;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.nc2.Attribute;
import ucar.nc2.write.Nc4Chunking;
import ucar.nc2.write.Nc4ChunkingStrategy;
import ucar.nc2.write.NetcdfFileFormat;
import ucar.nc2.write.NetcdfFormatWriter;
import ucar.unidata.io.RandomAccessFile;


public abstract class NetcdfTimeSeriesAbstractSerializer
	implements FileSerializer<TimeSeriesContent>, MetadataConsumer, PropertiesConsumer, VariableDecoratorConsumer, LocationAttributeFunctionConsumer,
		ExportMetadataAttributeFunctionConsumer, NetcdfFileWriterPrePostProcessingConsumer, DefaultMissingValueSupplier
{
	private static final Logger log = LogManager.getLogger();
	protected File fileToWrite = null;
	protected NetcdfFormatWriter.Builder writerBuilder = null;
	protected NetcdfFormatWriter writer = null;
	protected Metadata metadata = null;
	VariableDecoratorFunction variableDecoratorFunction = null;
	LocationAttributeFunction locationAttributeFunction = null;
	ExportMetadataAttributeFunction exportMetadataAttributeFunction = null;
	private NetcdfFileWriterPrePostProcessingFunction netcdfFileWriterPrePostProcessingFunction = null;
	protected Properties properties = null;
	/**
	 * Maps a time-series property name to a global attribute name, the reverse of the parser's
	 * mapping. Entries are removed once written, so the map shrinks during a serialize and is
	 * rebuilt only by setProperties.
	 */
	protected Map<String,String> timeSeriesPropertyAttributes = new HashMap<>();

	protected abstract void write(TimeSeriesContent content) throws Exception;

	private RandomAccessFile raf = null;

	public void setRaf(RandomAccessFile raf)
	{
		this.raf = raf;
	}

	@Override
	public void setVariableDecoratorFunction(VariableDecoratorFunction variableDecoratorFunction)
	{
		this.variableDecoratorFunction = variableDecoratorFunction;
	}

	@Override
	public void setLocationAttributeFunction(LocationAttributeFunction locationAttributeFunction)
	{
		this.locationAttributeFunction = locationAttributeFunction;
	}

	@Override
	public void setExportMetadataAttributeFunction(ExportMetadataAttributeFunction exportMetadataAttributeFunction)
	{
		this.exportMetadataAttributeFunction = exportMetadataAttributeFunction;
	}

	@Override
	public void setNetcdfFileWriterPrePostProcessingFunction(NetcdfFileWriterPrePostProcessingFunction netcdfFileWriterPrePostProcessingFunction)
	{
		this.netcdfFileWriterPrePostProcessingFunction = netcdfFileWriterPrePostProcessingFunction;
	}

	@Override
	public final void setMetadata(final Metadata metadata)
	{
		this.metadata = metadata;
	}

	@Override
	public float getDefaultMissingValue()
	{
		return NetcdfUtils.getDefaultMissingValue();
	}

	@Override
	public final void serialize(final TimeSeriesContent content, final File fileToWrite) throws Exception
	{
		if (content == null) throw new IllegalArgumentException("content == null");
		if (fileToWrite == null) throw new IllegalArgumentException("file == null");
		// The format falls back to netcdf3 when properties are null or the key is absent. Any
		// value other than "netcdf4" (case-insensitive) also gives netcdf3, because nc4Chunking
		// then stays null.
		String writeFormat = "netcdf3";

		if (properties != null)
		{
			writeFormat = properties.getString("netCDFWriteFormat", "netcdf3");
		}

		Nc4Chunking nc4Chunking;
		if (writeFormat.equalsIgnoreCase("netcdf4"))
		{
			int nc4DeflateLevel = (properties == null) ? 5 : properties.getInt("netCDF4DeflateLevel", 5); //Level between 1-9, higher level means higher compression but also takes longer
			// Standard chunking strategy with the configured deflate level (default 5) and shuffle
			// enabled.
			nc4Chunking = Nc4ChunkingStrategy.factory(Nc4Chunking.Strategy.standard, nc4DeflateLevel, true);
		}
		else
			nc4Chunking = null;

		if (netcdfFileWriterPrePostProcessingFunction != null)
		{
			// preProcess may return a different file, and everything after this writes to that
			// file.
			this.fileToWrite = netcdfFileWriterPrePostProcessingFunction.preProcess(fileToWrite);
		}
		else
		{
			this.fileToWrite = fileToWrite;
		}

		try
		{
			// If canonicalization fails, a warning is logged and the file is kept as it was before
			// this step.
			this.fileToWrite = FileUtils.getCanonicalFile(this.fileToWrite.getAbsoluteFile());
		}
		catch (IOException e)
		{
			log.warn("Failed to normalize path %s\n%s", this.fileToWrite.getAbsoluteFile(), e.getMessage());
		}

		NetcdfUtils.validateNetcdfFileLength(this.fileToWrite.getPath());
		// The NetcdfUtils write lock is held across builder creation and the whole subclass write,
		// so serializers sharing the lock write one at a time.
		try (AutoLock al = NetcdfUtils.NC4_WRITE_LOCK.lock())
		{
			writerBuilder = nc4Chunking == null ? NetcdfFormatWriter.createNewNetcdf3(this.fileToWrite.getPath())
					: NetcdfFormatWriter.createNewNetcdf4(NetcdfFileFormat.NETCDF4, this.fileToWrite.getPath(), nc4Chunking);
			// raf is passed on even when it is null.
			writerBuilder.setRaf(raf);
			write(content);
		}
		finally
		{
			// Cleared in finally, so writerBuilder is null outside serialize, even after a failed
			// write.
			writerBuilder = null;
		}

		if (netcdfFileWriterPrePostProcessingFunction != null)
		{
			// Runs only if write returned normally. It receives the original method argument,
			// because the parameter shadows the field, not the file returned by preProcess.
			netcdfFileWriterPrePostProcessingFunction.postProcess(fileToWrite);
		}
	}

	/**
	 * Hook for subclasses to call with their open writer before closing it; it does nothing
	 * without a pre/post-processing function.
	 */
	protected void beforeClose(NetcdfFormatWriter writer) throws Exception
	{
		if (netcdfFileWriterPrePostProcessingFunction != null)
		{
			netcdfFileWriterPrePostProcessingFunction.postProcessBeforeClose(writer);
		}
	}

	protected String getCoordinateSystem(final GeoDatum wantedDatum)
	{
		// A null datum is reported as "Unknown".
		return wantedDatum == null ? "Unknown" : wantedDatum.getName();
	}

	protected int getTimeCount(TimeSeriesContent content)
	{
		return content.getContentTimeCount();
	}

	protected String getVarname(TimeSeriesHeader timeSeriesHeader)
	{
		final String varName = timeSeriesHeader.getParameterId();
		if (varName == null) throw  new IllegalArgumentException("parameterId is null.");
		return varName;
	}

	final List<Integer> createEnsembleIndicesList(final TimeSeriesContent content) throws Exception
	{
		List<TimeSeriesHeader> listOfTsHeaders = new ArrayList<>();
		// Each header is collected by moving the content's current series index, so afterwards the
		// index is left at the last series.
		for (int i = 0, n = content.getTimeSeriesCount(); i<  n; i++)
		{
			content.setTimeSeriesIndex(i);
			final TimeSeriesHeader tsHeader = content.getTimeSeriesHeader();
			assert tsHeader != null;
			listOfTsHeaders.add(tsHeader);
		}
		return createEnsembleIndicesList(listOfTsHeaders.toArray(new TimeSeriesHeader[listOfTsHeaders.size()]));
	}

	/**
	 * Groups the member indices of ensemble headers with index ≥ 0 by variable name, without
	 * duplicates, and sorts each list; every variable must end up with the same list. For example,
	 * P with members 2,0,1 and Q with 0,1,2 both give [0,1,2], which is returned. If Q had only
	 * 0,1, an Exception is thrown. With no ensemble headers the result is an empty list.
	 */
	private List<Integer> createEnsembleIndicesList (final TimeSeriesHeader[] timeSeriesHeaders) throws Exception
	{
		final Map<String,List<Integer>> map = new HashMap<>();

		for (TimeSeriesHeader header : timeSeriesHeaders)
		{
			if (NetcdfUtils.isPartOfEnsemble(header))
			{
				final int ensembleMemberIndex = header.getEnsembleMemberIndex();
				if (ensembleMemberIndex >= 0)
				{
					final String varName = getVarname(header);
					if (!(map.containsKey(varName)))
					{
						map.put(varName, new ArrayList<>());
					}
					final List<Integer> list = map.get(varName);
					if (!(list.contains(ensembleMemberIndex)))
					{
						list.add(ensembleMemberIndex);
					}
				}
			}
		}

		List<Integer> ensembleIndicesList = new ArrayList<>();
		if (!map.isEmpty())
		{
			map.values().forEach(Collections::sort);
			//Take first example
			ensembleIndicesList = map.values().iterator().next();

			//Compare all ensemble indices with the first and check if they are all the same.
			for (List<Integer> value : map.values())
			{
				if (!(value.equals(ensembleIndicesList)))
				{
					throw new Exception("Not all ensemble member indices are the same. For a netcdf-export it is required that all ensembles have exactly the same ensemble member indices.");
				}
			}
		}
		return ensembleIndicesList;
	}

	@Override
	public void setProperties(Properties properties)
	{
		this.properties = properties;
		this.timeSeriesPropertyAttributes = NetcdfUtils.getTimeSeriesExportPropertyAttributes(properties);
	}

	void addGlobalNetcdfGlobalAttributes(Properties timeSeriesProperties)
	{
		// Nothing is written when the properties are NONE or no mapping is left.
		if(timeSeriesProperties.isNone() || timeSeriesPropertyAttributes.isEmpty()) return;

		final Iterator<Map.Entry<String, String>> iterator = timeSeriesPropertyAttributes.entrySet().iterator();

		while (iterator.hasNext())
		{
			Map.Entry<String, String> entry = iterator.next();
			// Each mapping whose property is present writes one global attribute and is then
			// removed, so every attribute is written at most once, with the first value found.
			String propertyValue = timeSeriesProperties.getString(entry.getKey(), null);
			if (propertyValue == null) continue;

			final String attributeName = entry.getValue();
			writerBuilder.addAttribute(new Attribute(attributeName, propertyValue));
			iterator.remove();
		}
	}

	void addGlobalAttributesFromTimeSeriesProperties(TimeSeriesContent content)
	{
		if (timeSeriesPropertyAttributes.isEmpty()) return;
		//Set the time series property data

		for (int tIndex = 0; tIndex <content.getTimeSeriesCount();tIndex++)
		{
			content.setTimeSeriesIndex(tIndex);
			for (int ctIndex = 0; ctIndex < content.getContentTimeCount(); ctIndex++)
			{
				content.setContentTimeIndex(ctIndex);
				addGlobalNetcdfGlobalAttributes(content.getProperties());
				if (timeSeriesPropertyAttributes.isEmpty()) return;
			}
		}
	}

	static
	{
		// The NetCDF-4 library is initialized once, when the class loads, unless ignoreNetcdfLibs
		// is exactly "true".
		boolean availableLibrary = "true".equals(System.getProperty("ignoreNetcdfLibs")) ? false : true;
		if (availableLibrary) NetcdfUtils.initNc4Lib();
	}
}
