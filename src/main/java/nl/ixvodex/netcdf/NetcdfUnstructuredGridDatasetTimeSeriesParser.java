/*
 * Grid dataset parser that opens files through a fixed GRIB unstructured-grid IOSP class. Building
 * it without a file format throws UnsupportedOperationException.
 */
package nl.ixvodex.netcdf;

public final class NetcdfUnstructuredGridDatasetTimeSeriesParser extends NetcdfGridDatasetTimeSeriesParser {

    public NetcdfUnstructuredGridDatasetTimeSeriesParser() {
        throw new UnsupportedOperationException("Unstructured grib importer no longer supported");
    }
    
    /**
     * The IOSP class name is set after the superclass constructor runs.
     */
    public NetcdfUnstructuredGridDatasetTimeSeriesParser(FileFormat supportedFormat) {
        super(supportedFormat);
        setIospClassName("nl.ixvodex.fews.system.plugin.dataImport.GribUnstructuredGridServiceProvider");
    }

    @Override
    protected void parseGeometryAndData(CurrentParameter currentParameter) throws Exception {
        }
}
