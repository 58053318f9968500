package nl.ixvodex.netcdf;

import java.util.List;

import nl.ixvodex.util.timeseries.TimeSeriesHeader;

/**
 * Provides a variable decorator functions.
 */
public interface VariableDecoratorFunction {
    /**
     * Augments the {@link ArchiveVariableAttributes} implementation with the parameter information derived from the time series header.
     *
     * @param timeSeriesHeader The {@link TimeSeriesHeader} instance to create the definition for.
     * @param timeSeriesHeaders All the timeseries headers for the serializer
     * @param relatedTileArrayIndices contains the indices of related timeseries headers, e.g. {u,v,magnitude, dir} => {0,1,2,3}
     * @return The {@link ArchiveVariableAttributes} implementation for the parameter.
     */
    ArchiveVariableAttributes createXmlFromTimeSeriesHeader(
        TimeSeriesHeader timeSeriesHeader
        , TimeSeriesHeader[] timeSeriesHeaders
        , List<Integer> relatedTileArrayIndices
    ) throws Exception;
}
