package nl.ixvodex.netcdf;

import ucar.nc2.write.NetcdfFormatWriter;

/**
 * Provides the way of adding metadata to a netCDF file.
 *
 */
public interface ExportMetadataAttributeFunction
{
   /**
    * Adds attributes through the builder, so it must run before the writer is built.
    */
   void addMetadata( NetcdfFormatWriter.Builder<?> netcdfFormatWriterBuilder )
      throws Exception;
}
