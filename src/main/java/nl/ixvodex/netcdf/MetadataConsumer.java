/*
 * Callback through which a component receives a Metadata instance.
 */
package nl.ixvodex.netcdf;

public interface MetadataConsumer {

    void setMetadata(Metadata metadata);
}
