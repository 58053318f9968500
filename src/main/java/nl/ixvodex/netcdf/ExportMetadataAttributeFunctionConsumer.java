package nl.ixvodex.netcdf;

/**
 * A consumer of ExportMetadataAttributeFunction.
 *
 */
public interface ExportMetadataAttributeFunctionConsumer
{
   /**
    * Sets the export metadata attribute function.
    *
    * @param exportMetadataAttributeFunction the export metadata attribute function.
    *
    * @throws IllegalArgumentException if the exportMetadataAttributeFunction is null.
    */
   void setExportMetadataAttributeFunction( ExportMetadataAttributeFunction exportMetadataAttributeFunction );
}
