/*
 * Base for NetCDF time-series readers. It opens a dataset from a local file, from a sequence of
 * OpenDAP URLs or from an S3 bucket listing, stores it in netcdfFile and url, and then calls the
 * subclass's abstract parse(handler) to read it. Setters supply configuration before parsing:
 * requested headers are indexed into wantedHeadersMap and wantedParameters, the period and file
 * name pattern go to the remote sources, and properties choose the variable identification method
 * and which global attributes become time-series properties. In the remote paths, a dataset whose
 * open or parse throws is logged and skipped after ThreadUtils.checkInterrupted runs.
 */
package nl.ixvodex.netcdf;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import nl.ixvodex.netcdf.s3.S3BucketsParser;
import nl.ixvodex.util.CompoundKey;
import nl.ixvodex.util.FileNamePatternConsumer;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.SystemUtils;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.TimeZeroConsumer;
import nl.ixvodex.util.WildcardPattern;
import nl.ixvodex.util.io.FileParser;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasets;
import ucar.nc2.iosp.hdf5.Tiling;
import ucar.unidata.io.RandomAccessFile;


public abstract class NetcdfTimeSeriesAbstractParser
	implements FileParser<TimeSeriesContentHandler>, ServerParser<TimeSeriesContentHandler>, TimeSeriesHeadersConsumer, PeriodConsumer, TimeZeroConsumer, PropertiesConsumer,
		           TimeSeriesHeadersFactoryConsumer, FileNamePatternConsumer
{
	private static final Logger log = LogManager.getLogger();

	/**
	 * Holds the dataset currently being parsed. Each parse path sets it before delegating, and
	 * getTimeSeriesPropertiesBuilder reads it, so it is only meaningful while parse(handler) runs.
	 */
	protected NetcdfDataset netcdfFile = null;
	private TimeSeriesHeader[] headers;

	/**
	 * Keyed by the pair (parameterId, locationId). Insertion order follows the order in which
	 * headers were given, and putIfAbsent keeps the first header when two headers share a pair.
	 */
	protected LinkedHashMap<CompoundKey<String, String>,TimeSeriesHeader> wantedHeadersMap = new LinkedHashMap<>();
	protected HashSet<String> wantedParameters = new HashSet<>();
	protected Period wantedPeriod = Period.ANY_TIME;
	protected long timeZero = System.currentTimeMillis();
	protected Properties properties = Properties.NONE;
	/**
	 * Derived from properties in setProperties; it stays 0 until setProperties is called.
	 */
	protected int variableIdentificationMethod = 0;
	protected Map<String,String> timeSeriesPropertyAttributes = new HashMap<>();
	protected TimeSeriesHeaderFactory timeSeriesHeaderFactory = null;
	private WildcardPattern pattern = null;
	protected boolean fromOpenDAP = false;
	protected boolean fromS3Buckets = false;
	protected String url;

	/**
	 * When set, the local parse opens the file over this random access file instead of opening it
	 * by path.
	 */
	private RandomAccessFile raf;

	public void setRaf(RandomAccessFile raf)
	{
		this.raf = raf;
	}

	public void setTimeSeriesHeaderFactory(final TimeSeriesHeaderFactory timeSeriesHeaderFactory)
	{
		this.timeSeriesHeaderFactory = timeSeriesHeaderFactory;
	}

	/**
	 * Headers are indexed here and again in parse(File); repeating the same headers changes
	 * nothing because of putIfAbsent and set semantics. The map and set are never cleared, so a
	 * second call with other headers adds to the earlier ones rather than replacing them.
	 */
	public void setTimeSeriesHeaders(TimeSeriesHeader[] headers)
	{
		this.headers = headers;
		setHeadersToRead();
	}

	public void setPeriod(final Period wantedPeriod)
	{
		this.wantedPeriod = wantedPeriod;
	}

	public void setTimeZero(long timeZero)
	{
		this.timeZero = timeZero;
	}

	private void setHeadersToRead()
	{
		// With null headers nothing is added and the existing entries stay.
		if (headers != null)
			for (TimeSeriesHeader header : headers)
			{
				final String parameterId = header.getParameterId();
				wantedHeadersMap.putIfAbsent(new CompoundKey<>(parameterId, header.getLocationId()), header);
				wantedParameters.add(parameterId);
			}
	}

	@Override
	public void setProperties(Properties properties)
	{
		this.properties = properties;
		// Both derived values are taken from the new properties, so setProperties must come before
		// parse for them to apply.
		this.variableIdentificationMethod = NetcdfUtils.getVariableIdentificationMethod(this.properties);
		this.timeSeriesPropertyAttributes = NetcdfUtils.getTimeSeriesImportPropertyAttributes(properties);
	}

	@Override
	public void parse(File file,TimeSeriesContentHandler timeSeriesContentHandler) throws Exception
	{
		// Only parseFromOpenDAP sets this flag to true, so a local parse always reports false.
		fromOpenDAP = false;
		try
		{
			// disable assertions in Tiling, they slow down importing
			Tiling.class.getClassLoader().setClassAssertionStatus(Tiling.class.getName(), false);
			// Without raf the file is opened by absolute path as an enhanced dataset. With raf the
			// raw file is opened over raf, using file.getPath() as its location, and then enhanced
			// with the default enhance mode.
			netcdfFile = raf == null
					? (NetcdfDataset)ObjectUtils.ignoreCloseable(NetcdfDatasets.openDataset(file.getAbsolutePath(), true, new NetcdfInterruptedMonitor()))
					: NetcdfDatasets.enhance((NetcdfFile)ObjectUtils.ignoreCloseable(NetcdfFiles.open(raf, file.getPath(), new NetcdfInterruptedMonitor(), null)), NetcdfDataset.getDefaultEnhanceMode(), new NetcdfInterruptedMonitor());
			url = netcdfFile.getLocation();
		}
		catch (Exception e)
		{
			// Any open failure is rethrown as an IOException that names the file and keeps the
			// cause.
			throw new IOException("Problem while opening netcdf file: "+file.getAbsolutePath()+", the error message is "+e.getMessage(), e);
		}

		// The SystemUtils registration is paired with onAutoCloseableClose in the finally block,
		// and close runs even when the subclass parse throws.
		long onAutoCloseableOpen = SystemUtils.onAutoCloseableOpen(netcdfFile, true);
		try
		{
			log.debug("File opened for netcdf import: %s", file);
			setHeadersToRead();
			parse(timeSeriesContentHandler);
		}
		finally
		{
			SystemUtils.onAutoCloseableClose(onAutoCloseableOpen, netcdfFile);
			netcdfFile.close();
		}
	}

	@Override
	public void parse(final URL url, final String username, final String password, final TimeSeriesContentHandler timeSeriesContentHandler) throws Exception
	{
		// fromS3Buckets defaults to false and is changed only through the package-private
		// setFromS3Buckets, so URLs go to OpenDAP unless that setter was called.
		if (fromS3Buckets)
		{
			parseFromS3Buckets(url, timeSeriesContentHandler);
		}
		else
		{
			parseFromOpenDAP(url, username, password, timeSeriesContentHandler);
		}
	}

	private void parseFromOpenDAP(final URL url, final String username, final String password, final TimeSeriesContentHandler timeSeriesContentHandler) throws Exception
	{
		// The OpenDAP source receives the wanted period and file name pattern, and takes its retry
		// count and retry interval from properties.
		NetcdfOpenDap dap = new NetcdfOpenDap(url, username, password, wantedPeriod, pattern, timeSeriesContentHandler);
		dap.setConnectionRetryCount(NetcdfOpenDap.getConnectionRetryCount(properties));
		dap.setConnectionRetryIntervalInMilliseconds(NetcdfOpenDap.getConnectionRetryIntervalInMilliseconds(properties));
		fromOpenDAP = true;

		// Each URL is opened, parsed and closed by try-with-resources before the next one, with
		// url and netcdfFile pointing at the current dataset. A failure on one URL is logged and
		// the loop moves on.
		while(dap.hasNext())
		{
			URL dapUrl = dap.next();
			this.url = dapUrl.toString();
			final long nanoTime = System.nanoTime();
			try (NetcdfDataset dataset = dap.openDataSet(dapUrl))
			{
				// The timer covers only the openDataSet call, because nanoTime is taken just
				// before it and read right after.
				RunTimeStatistics.incrementTimer(System.nanoTime() - nanoTime, RunTimeStatistics.TYPE.OPEN_NETCDF_FILE);
				netcdfFile = dataset;
				final long onAutoCloseableOpen = SystemUtils.onAutoCloseableOpen(dataset, true);
				try
				{
					parse(timeSeriesContentHandler);
				}
				finally
				{
					SystemUtils.onAutoCloseableClose(onAutoCloseableOpen, dataset);
				}
			}
			catch (Exception e)
			{
				ThreadUtils.checkInterrupted();
				log.warn("Exception while parsing NetCDF data from url %s. This url will be skipped. Message was: %s", dapUrl, e.getMessage());
			}
		}
	}

	private void parseFromS3Buckets(final URL url, final TimeSeriesContentHandler timeSeriesContentHandler) throws Exception
	{
		// Follows the OpenDAP path, but works with string URLs, leaves fromOpenDAP unchanged and
		// logs each dataset at info level.
		S3BucketsParser parser = new S3BucketsParser(url, wantedPeriod, pattern, timeSeriesContentHandler);
		parser.setConnectionRetryCount(S3BucketsParser.getConnectionRetryCount(properties));
		parser.setConnectionRetryIntervalInMilliseconds(S3BucketsParser.getConnectionRetryIntervalInMilliseconds(properties));

		while (parser.hasNext())
		{
			String dataSetUrl = parser.next();
			this.url = dataSetUrl;
			final long nanoTime = System.nanoTime();
			try (NetcdfDataset dataset = parser.openDataSet(dataSetUrl))
			{
				RunTimeStatistics.incrementTimer(System.nanoTime() - nanoTime, RunTimeStatistics.TYPE.OPEN_NETCDF_FILE);
				netcdfFile = dataset;
				final long onAutoCloseableOpen = SystemUtils.onAutoCloseableOpen(dataset, true);
				try
				{
					log.info("Parsing data from dataSet url: %s", this.url);
					parse(timeSeriesContentHandler);
				}
				finally
				{
					SystemUtils.onAutoCloseableClose(onAutoCloseableOpen, dataset);
				}
			}
			catch (Exception e)
			{
				ThreadUtils.checkInterrupted();
				log.warn("Exception while parsing NetCDF data from url %s. This url will be skipped. Message was: %s", dataSetUrl, e.getMessage());
			}
		}
	}

	/**
	 * Subclasses read netcdfFile here. A remote parse calls this once per opened dataset, so it
	 * may run many times per call.
	 */
	abstract void parse(final TimeSeriesContentHandler timeSeriesContentHandler) throws Exception;

	protected Properties getTimeSeriesProperties()
	{
		// With no attribute mapping configured this returns Properties.NONE without touching the
		// dataset.
		if (timeSeriesPropertyAttributes.isEmpty()) return Properties.NONE;
		final Properties.Builder b = getTimeSeriesPropertiesBuilder();
		return b.build();
	}

	protected Properties.Builder getTimeSeriesPropertiesBuilder()
	{
		Properties.Builder b = new Properties.Builder();

		// Each key is a global attribute name and each value is a property name. For example, the
		// mapping institution→source on a file whose global attribute institution is "X" yields
		// source=X. Attributes missing from the file are skipped.
		timeSeriesPropertyAttributes.forEach((attributeName, propertyName) -> {
			Attribute attribute = netcdfFile.findGlobalAttribute(attributeName);
			if (attribute==null) return;
			b.addString(propertyName, attribute.getStringValue());
		});

		return b;
	}

	public void setFileNamePattern(final WildcardPattern pattern)
	{
		this.pattern = pattern;
	}

	void setFromS3Buckets(final boolean fromS3Buckets)
	{
		this.fromS3Buckets = fromS3Buckets;
	}
}
