package nl.ixvodex.netcdf;

/**
 * Implemented by classes that can optionally export thresholds.
 */
public interface ThresholdExportConsumer {

    /**
     * Passing true asks the implementation to include thresholds in its export.
     */
    void setExportThresholds(boolean exportThresholds);
}
