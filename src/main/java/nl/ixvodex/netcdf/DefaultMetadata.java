package nl.ixvodex.netcdf;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import nl.ixvodex.util.FastDateFormat;

/**
 * Default metadata attributes.
 *
 */
public class DefaultMetadata implements Metadata
{
   /**
    * Required NetCDF global attribute.
    * Short description of data contents.
    */
   private final String title;

   /**
    * Required NetCDF global attribute.
    * Institution providing data.
    */
   private final String institution;

   /**
    * Required NetCDF global attribute.
    * Method of data collection.
    */
   private final String source;

   /**
    * Recommended NetCDF global attribute.
    * List of relevant history information from data processing.
    */
   private final String history;

   /**
    * Recommended NetCDF global attribute.
    * List of related documents.
    */
   private final String references;

   /**
    * Recommended NetCDF global attribute.
    * Summary of data contents.
    */
   private final String summary;

   /**
    * Required by Delft-FEWS.
    * Date when file was created in the export time zone.
    */
   private final String dateCreated;

   /**
    * Creates a new metadata.
    *
    * @param exportType the export type or import source.
    * Example: Delft-Cores, netCDF etc.
    *
    * @param exportTimeZone the export time zone.
    *
    * @throws IllegalArgumentException if the exportType is null.
    * @throws IllegalArgumentException if the exportTimeZone is null.
    */
   public DefaultMetadata( String exportType,
                           TimeZone exportTimeZone )
   {
      if ( exportType == null )
         throw new IllegalArgumentException( "exportType is null." );
      if ( exportTimeZone == null )
         throw new IllegalArgumentException( "exportTimeZone is null." );

      // Taken once at construction and shared by history and dateCreated, so both carry the same
      // instant. The US locale fixes digits and the zone name regardless of the default locale.
      final String dateStamp = FastDateFormat.getInstance( "yyyy-MM-dd HH:mm:ss z", exportTimeZone, Locale.US, null ).
         format( System.currentTimeMillis() );

      // These are fixed values; only source and history depend on the constructor arguments and
      // the construction time.
      title = "Data";
      institution = "Example Institute";
      // exportType is inserted verbatim; for example "netCDF" gives a source beginning "Export
      // netCDF".
      source = "Export " + exportType + " from Delft-FEWS";
      history = dateStamp + ": exported from Delft-FEWS";
      references = "http://www.vendor.example";
      summary = "Data exported from Delft-FEWS";
      dateCreated = dateStamp;
   }

   /**
    * Required NetCDF global attribute.
    * Short description of data contents.
    */
   @Override
   public String getTitle()
   {
      return title;
   }

   /**
    * Required NetCDF global attribute.
    * Institution providing data.
    */
   @Override
   public String getInstitution()
   {
      return institution;
   }

   /**
    * Required NetCDF global attribute.
    * Method of data collection.
    */
   @Override
   public String getSource()
   {
      return source;
   }

   /**
    * Optional NetCDF global attribute.
    * Source id of the data.
    * Returns null if not available.
    */
   @Override
   public String getSourceId()
   {
      // This default supplies no optional ids, so callers must handle null.
      return null;
   }

   /**
    * Optional NetCDF global attribute.
    * Area id of the data.
    * Returns null if not available.
    */
   @Override
   public String getAreaId()
   {
      return null;
   }

   /**
    * Recommended NetCDF global attribute.
    * List of relevant history information from data processing.
    */
   @Override
   public String getHistory()
   {
      return history;
   }

   /**
    * Recommended NetCDF global attribute.
    * List of related documents.
    */
   @Override
   public String getReferences()
   {
      return references;
   }

   /**
    * Recommended NetCDF global attribute.
    * Comment describing data.
    * Returns null if not available.
    */
   @Override
   public String /*nullable*/ getComment()
   {
      return null;
   }

   /**
    * Recommended NetCDF global attribute.
    * Summary of data contents.
    */
   @Override
   public String getSummary()
   {
      return summary;
   }

   /**
    * Recommended NetCDF global attribute.
    * Keywords describing data.
    * Returns null or empty collection if not available.
    */
   @Override
   public List<String> getKeywords()
   {
      // Returns null rather than an empty list, which the contract allows.
      return null;
   }

   /**
    * Required by Delft-FEWS.
    * Date when file was created in the export time zone.
    */
   @Override
   public String getDateCreated()
   {
      return dateCreated;
   }

   /**
    * Returns the custom String metadata.
    * Returns null or empty map if not available.
    */
   @Override
   public Map<String, String> getCustomStringAttributes()
   {
      // This default supplies no custom attributes of any type.
      return null;
   }

   /**
    * Returns the custom Integer metadata.
    * Returns null or empty map if not available.
    */
   @Override
   public Map<String, Integer> getCustomIntegerAttributes()
   {
      return null;
   }

   /**
    * Returns the custom Float metadata.
    * Returns null or empty map if not available.
    */
   @Override
   public Map<String, Float> getCustomFloatAttributes()
   {
      return null;
   }

   /**
    * Returns the custom Boolean metadata.
    * Returns null or empty map if not available.
    */
   @Override
   public Map<String, Boolean> getCustomBooleanAttributes()
   {
      return null;
   }
}
