package nl.ixvodex.netcdf;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import nl.ixvodex.util.ConfigFile;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.http.AutoCloseableHttpURLConnection;
import nl.ixvodex.util.http.HttpUtils;
import nl.ixvodex.util.io.MonitorOutputStream;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Hycom Netcdf TimeSeriesServer parser.
 */
public final class HycomNetcdfTimeSeriesServerParser implements ServerParser<TimeSeriesContentHandler>, TimeSeriesHeadersConsumer, PeriodConsumer, PropertiesConsumer
{
   private static final Logger log = LogManager.getLogger();
   /**
    * Property keys read in setProperties; the defaults used there match the field initializers
    * below.
    */
   private static final String DISABLE_PROJ_SUBSET = "disable_Project_Subset";
   private static final String HORIZ_STRIDE = "horizontal_Stride";
   private static final String TIME_STRIDE = "time_Stride";
   private static final String ADD_LAT_LON = "add_latitude_longitude";
   private static final String ALL_LAYERS = "import_all_layers";

   /**
    * Always GMT, since the quoted 'Z' marks the formatted times as UTC.
    */
   private final FastDateFormat simpleDateFormat = FastDateFormat.getInstance( "yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZoneUtils.GMT, Locale.US, null );

   private TimeSeriesHeader[] headers = null;
   private Period period = null;

   private boolean disableProjSubset = true;
   private boolean addLatLon = true;
   private boolean importAllLayers = false;

   private int horizStride = 1;
   private int timeStride = 1;

   public HycomNetcdfTimeSeriesServerParser()
   {
   }

   /**
    * Sets the time series headers.
    * <p/>
    * @param timeSeriesHeaders the time series headers.
    * <p/>
    * @throws IllegalArgumentException if the time series headers is null.
    * @throws IllegalArgumentException if the time series headers length is 0.
    */
   @Override
   public void setTimeSeriesHeaders( TimeSeriesHeader[] timeSeriesHeaders )
   {
      if ( timeSeriesHeaders == null )
         throw new IllegalArgumentException( "timeSeriesHeaders == null" );
      if ( timeSeriesHeaders.length== 0 )
         throw new IllegalArgumentException( "Config error: No time series headers are available for " + "Hycom" + " import." );
      // Stored by reference. The first header alone supplies the area and the height for every
      // request.
      headers = ObjectUtils.unsafe( timeSeriesHeaders );
   }

   /**
    * Sets the period.
    * This is used for filtering prior to reading data. The consumer must make sure
    * that the stored data exactly matches the period
    * <p/>
    * @param period the period.
    * <p/>
    */
   @Override
   public void setPeriod( Period period )
   {
      this.period = period;
   }

   /**
    * @param properties consumer properties (see {@link nl.ixvodex.util.timeseries.TimeSeriesContentHandler})
    * @throws IllegalArgumentException if properties is null
    */
   public void setProperties( Properties properties )
   {
      if ( properties == null )
         throw new IllegalArgumentException( "properties == null" );
      disableProjSubset = properties.getBool( DISABLE_PROJ_SUBSET, true );
      addLatLon = properties.getBool( ADD_LAT_LON, true );
      horizStride = properties.getInt( HORIZ_STRIDE, 1 );
      timeStride = properties.getInt( TIME_STRIDE, 1 );
      importAllLayers = properties.getBool( ALL_LAYERS, false );
   }

   /**
    * Parses url to get data via http.
    * If url is requested, writes data onto disk and parses it.
    *
    * @param url Url of the data source
    * @param businessId Business id of the import item
    * @param displayName Business display name of the import item
    * @param contentHandler netCdf content handler
    */
   @Override
   public void parse( URL url, String businessId, String displayName, TimeSeriesContentHandler contentHandler ) throws Exception
   {
      // A period without a fixed start and end is rejected because the request needs explicit
      // start and end times.
      if ( ( period == null ) || ( period == Period.ANY_TIME ) )
         throw new IllegalStateException( "period is not set, or period == Period.ANY_TIME" );

      // 1. set time period
      // Colons are percent-encoded because the value goes straight into the query string; for
      // example "12:00:00" becomes "12%3A00%3A00".
      String timeStart = simpleDateFormat.format( period.getStartDate() ).replace( ":", "%3A" );
      String timeEnd = simpleDateFormat.format( period.getEndDate() ).replace( ":", "%3A" );

      // 2. include all defined ids in the request
      Set<String> processedIds = Arrays.stream( headers ).map( TimeSeriesHeader::getParameterId ).collect( Collectors.toSet() );

      // 3. get four boundaries of the geometry of the first header
      if ( headers[0].getGeometry() == null )
         throw ConfigFile.NONE.error( "Cannot import Hycom data. No grid available for location %s", headers[0].getLocationId() );

      // 4. Vertical coordinate: absolute height of the first header
      Double verticalAxisValue = Double.isNaN( headers[0].getHeight()) ? Double.NaN : Math.abs( headers[0].getHeight() );

      // 5. address request
      String addr =
         url + "?var=" + String.join( "&var=", processedIds ) +
            "&north=" + headers[0].getGeometry().getNorthWest().getY() +
            "&west=" + headers[0].getGeometry().getNorthWest().getX() +
            "&east=" + headers[0].getGeometry().getSouthEast().getX() +
            "&south=" + headers[0].getGeometry().getSouthEast().getY() +
            "&disableProjSubset=" + ( disableProjSubset ? "on" : "off" ) +
            "&horizStride=" + horizStride +
            "&time_start=" + timeStart +
            "&time_end=" + timeEnd +
            "&timeStride=" + timeStride +
            "&vertCoord=" + (importAllLayers || Double.isNaN(verticalAxisValue) ? "" : verticalAxisValue )+
            "&addLatLon=" + ( addLatLon ? "true" : "false" ) +
            "&accept=netcdf";

      // Parameter ids come from a set, so an id shared by several headers is requested once.
      // vertCoord is left empty when all layers are imported or the height is NaN; otherwise it is
      // the absolute height, so -5.0 becomes 5.0.
      URL u = new URL( addr );
      if ( log.isDebugEnabled() )
         log.debug( u.toExternalForm() );

      // 6. download data from server
      File netcdfTempFile = File.createTempFile( "HycomTemp", ".nc" );
      // Created before the try so the finally block always removes it, including when the download
      // or parse throws.
      try
      {
         try ( AutoCloseableHttpURLConnection connection = HttpUtils.openConnection( u ))
         {
            // Allows 10 s to connect and up to 10 min to read.
            connection.setConnectTimeout( 10000 );
            connection.setReadTimeout( 600000 );

            // Only status 200 writes the file. Any other status leaves it empty, so parsing is
            // skipped below and the method returns without throwing.
            int statusCode = connection.getResponseCode();
            if ( statusCode == 200 ) /*HttpStatusCodes.SC_OK*/
            {
               try ( InputStream inputStream = connection.getInputStream();
                     MonitorOutputStream out = FileUtils.newOutputStream( netcdfTempFile ) )
               {
                  log.info( "Starting Hycom download: %s", addr );
                  inputStream.transferTo( out );
                  log.info( "Hycom download completed" );
               }
            }
            else if ( statusCode >= 400 ) /*HttpStatusCodes.SC_CLIENT_ERROR*/
            {
               // get reason
               try ( BufferedReader br = new BufferedReader( new InputStreamReader( connection.getErrorStream() ) ))
               {
                  // At most five lines of the error body are kept for the log.
                  String responseMessage = br.lines().limit( 5 ).collect( Collectors.joining( "\n" ) );
                  // A known prefix in the error body is replaced by a short "does not exist"
                  // message.
                  if( responseMessage.startsWith( "GLBv0.08/expt_93.0/data/forecasts/runs/FMRC_RUN_" ) )
                  {
                     responseMessage = "Requested data set does not exist.";
                  }
                  log.warn( "Failed to import hycom file from %s. Reason: %s", addr, responseMessage );
               }
            } else
            {
               log.warn( "Failed to access data at %s. Reason: %s", addr, connection.getResponseMessage() );
            }
         }
         // 7. parse data
         NetcdfGridTimeSeriesParser parser = new NetcdfGridTimeSeriesParser();
         // An empty file means nothing was downloaded, so no parse is attempted.
         if ( netcdfTempFile.length() != 0 )
            parser.parse( netcdfTempFile, contentHandler );
      }
      // 8. free disk space
      finally
      {
         // Remove the temp netcdf file after use
         if ( !netcdfTempFile.delete() && netcdfTempFile.exists() )
         {
            log.warn( "Can not delete temp file " + netcdfTempFile );
            // If the delete fails and the file still exists, deletion is retried when the JVM
            // exits.
            netcdfTempFile.deleteOnExit();
         }
      }
   }
}
