/*
 * Setter contract through which a component is handed its TimeSeriesHeaderFactory.
 */
package nl.ixvodex.netcdf;

public interface TimeSeriesHeadersFactoryConsumer
{
    void setTimeSeriesHeaderFactory( TimeSeriesHeaderFactory timeSeriesHeaderFactory );
}
