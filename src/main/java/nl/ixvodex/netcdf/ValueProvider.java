package nl.ixvodex.netcdf;

/**
 * Provides the next value for a given timeseries definition.
 */
public interface ValueProvider {
    /**
     * Gets the next value for a given timeseries definition.
     *
     * @param timeSeriesIndex The index of the timeseries definition for the value to return.
     * @return The next value.
     */
    float getValue(int timeSeriesIndex);
}
