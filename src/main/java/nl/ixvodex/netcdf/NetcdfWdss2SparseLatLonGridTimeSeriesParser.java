package nl.ixvodex.netcdf;

import java.io.IOException;
import java.util.Arrays;

import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public final class NetcdfWdss2SparseLatLonGridTimeSeriesParser extends NetcdfTimeSeriesAbstractParser {
    private static final Logger log = LogManager.getLogger();

    // variable names
    private static final String PIXEL_X_INDEX_VARIABLE_NAME = "pixel_x";
    private static final String PIXEL_Y_INDEX_VARIABLE_NAME = "pixel_y";
    private static final String PIXEL_COUNT_VARIABLE_NAME = "pixel_count";
    // global attributes
    private static final String GLOBAL_TIME_ATTRIBUTE_NAME = "Time";
    private static final String GLOBAL_MISSING_DATA_ATTRIBUTE_NAME = "MissingData";

    @Override
    protected void parse(TimeSeriesContentHandler contentHandler) throws Exception {
        //Reading global netcdf variables
        Attribute timeAttribute = netcdfFile.findGlobalAttributeIgnoreCase(GLOBAL_TIME_ATTRIBUTE_NAME);
        if (timeAttribute == null) {
            log.warn("Invalid netcdf file " + netcdfFile.getLocation() +
                    " contains no global attribute '" + GLOBAL_TIME_ATTRIBUTE_NAME + "'. This file will be skipped.");
            // Stop parsing this file
            return;
        }
        // The Time attribute is taken as seconds and converted to milliseconds, then shifted by
        // the default zone's raw offset, which ignores daylight saving. For example, 3600 s in a
        // zone at +1 h gives 3600000 - 3600000 = 0.
        long time = timeAttribute.getNumericValue().longValue() * 1000L - contentHandler.getDefaultTimeZone().getRawOffset();
        float missingValue = Float.NaN;
        Attribute missingDataAttribute = netcdfFile.findGlobalAttributeIgnoreCase(GLOBAL_MISSING_DATA_ATTRIBUTE_NAME);
        if (missingDataAttribute != null)
            missingValue = missingDataAttribute.getNumericValue().floatValue();
        else
            if(log.isDebugEnabled()) log.debug("Netcdf file " + netcdfFile.getLocation() + " contains no global attribute '" + GLOBAL_MISSING_DATA_ATTRIBUTE_NAME + "'. " +
                    "NaN will be used as missing value.");

        boolean anyGridImported = false;

        // Loop through all time series headers of which the netcdf file contains a variable
        // with matching parameterId.
        for (TimeSeriesHeader header : wantedHeadersMap.values()) {
            String parameterId = header.getParameterId();
            // Try to find a valid variable in the netcdf file with matching parameterId
            Variable variable = NetcdfUtils.findVariableByExternalParameterId(netcdfFile, parameterId, variableIdentificationMethod);
            // If a 1 dimensional variable is found, proceed
            if (variable == null || variable.isCoordinateVariable() || variable.getDimensions().size() != 1)
                continue;
            // Set time series header
            contentHandler.setNewTimeSeriesHeader(header);

            // Possibly headers or times are rejected
            if (contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected())
                continue; // skip header
            // For the time series header active for this import, possibly times are rejected
            contentHandler.setTime(time);

            if (contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected())
                continue; // skip this time

            // For this variable and the time there will be a grid to import.
            // Put a flag to be able to log after checking all variables
            anyGridImported = true;

            // Set properties
            if (!timeSeriesPropertyAttributes.isEmpty())
                contentHandler.setProperties(getTimeSeriesProperties());
            // Reading netcdf variables

            // Read pixel x coordinates netcdf variable
            Variable pixelXVariable =
                    NetcdfUtils.findVariable1DByDimensionAndVariableNameForVariable(variable, netcdfFile, PIXEL_X_INDEX_VARIABLE_NAME);

            if (pixelXVariable == null) {
                log.error("Invalid netcdf file " + netcdfFile.getLocation() +
                        " contains no 1D variable called '" + PIXEL_X_INDEX_VARIABLE_NAME + "' with pixel x coordinates for variable '" +
                        variable.getFullName() + "'. This variable will be skipped.");
                // Skip this variable
                continue;
            }

            // Read pixel y coordinates netcdf variable
            Variable pixelYVariable =
                    NetcdfUtils.findVariable1DByDimensionAndVariableNameForVariable(variable, netcdfFile, PIXEL_Y_INDEX_VARIABLE_NAME);

            if (pixelYVariable == null) {
                log.error("Invalid netcdf file " + netcdfFile.getLocation() +
                        " contains no 1D variable called '" + PIXEL_Y_INDEX_VARIABLE_NAME + "' with pixel y coordinates for variable '" +
                        variable.getFullName() + "'. This variable will be skipped.");
                // Skip this variable
                continue;
            }

            // Read pixel counts netcdf variable
            Variable pixelCountVariable = NetcdfUtils.findVariable1DByDimensionAndVariableNameForVariable(variable,
                    netcdfFile, PIXEL_COUNT_VARIABLE_NAME);

            if (pixelCountVariable == null) {
                log.error("Invalid netcdf file " + netcdfFile.getLocation() +
                        " contains no 1D variable called '" + PIXEL_COUNT_VARIABLE_NAME + "' with pixel counts for variable '" +
                        variable.getFullName() + "'. This variable will be skipped.");
                // Skip this variable
                continue;
            }
            
            Geometry geometry = contentHandler.getOverrulingGeometry();
            if(geometry == null){
            	log.error("Config error: no grid geometry defined in grids.xml config file for " + header);
            	// This is return, not continue, so a missing geometry stops all remaining headers
            	// of the file and the import status below is never logged.
            	return;
            }

            importGridData(variable, pixelXVariable, pixelYVariable, pixelCountVariable, geometry, contentHandler, missingValue, netcdfFile);
        }

        NetcdfUtils.logImportStatus(true, anyGridImported, netcdfFile);
    }

    private void importGridData(Variable variable, Variable pixelXVariable, Variable pixelYVariable, Variable pixelCountVariable,
    			Geometry geometry, TimeSeriesContentHandler contentHandler, float missingValue, NetcdfFile netcdfFile) throws IOException {

        if(log.isDebugEnabled()) log.debug("Started import of variable " + variable.getFullName());

        // Reading netcdf variables
        Array valuesArray = variable.read();
        Array pixelXCoordinatesArray = pixelXVariable.read();
        Array pixelYCoordinatesArray = pixelYVariable.read();
        Array pixelCountsArray = pixelCountVariable.read();

        if(valuesArray == null || pixelXCoordinatesArray == null || pixelYCoordinatesArray == null || pixelCountsArray == null)
        	return;

        float[] values = (float[]) valuesArray.get1DJavaArray(DataType.FLOAT);  
        // pixel_x is the row index, pixel_y is the column index
        int[] rows = (int[]) pixelXCoordinatesArray.get1DJavaArray(DataType.INT);
        int[] cols = (int[]) pixelYCoordinatesArray.get1DJavaArray(DataType.INT);
        int[] pixelCounts = (int[]) pixelCountsArray.get1DJavaArray(DataType.INT);

        // Sizes are assumed to be equal, otherwise netcdf file is corrupt
        assert rows.length == values.length;
        assert cols.length == values.length;
        assert pixelCounts.length == values.length;

        // Check total pixel count
        int totalPixelCount = IntArrayUtils.sum(pixelCounts);
        // The whole variable is skipped when the summed runs exceed the grid size, even if every
        // individual pixel would fit.
        if (totalPixelCount > geometry.size()) {
            log.warn("Total pixel count (" + totalPixelCount + ") for variable '" + variable.getFullName() +
                    "' is greater than the number of grid cells (" + geometry.size() + ") of the configured grid geometry " + geometry + ". " +
                    "This variable will be skipped.");
            // Skip this variable
            return;
        }

        // Transform into one-dimensional grid array using geometry
        float[] gridValues = new float[geometry.size()];
        // Initialize gridValues
        Arrays.fill(gridValues, Float.NaN);
        int geometryRows = geometry.getRows(); // upper bound check for rows
        int geometryCols = geometry.getCols(); // upper bound check for cols

        // All four arrays are indexed by i up to values.length, so each must be at least that
        // long.
        for (int i = 0; i < values.length; i++) {
            int row = rows[i];
            int col = cols[i];

            // Check if row and col are inside overall geometry
            if (row < 0 || row >= geometryRows || col < 0 || col >= geometryCols) {
                log.warn("Pixel with coordinates [pixel_x, pixel_y] = [" + row + ", " + col + "] in netcdf file " +
                        netcdfFile.getLocation() + " is outside the extent of the configured grid geometry " + geometry + ". " +
                        "This pixel will be skipped.");
                // Skip this value
                continue;
            }

            // Transform row and col to grid index
            int gridIndex = geometry.indexOfColRow(col, row);
            assert gridIndex >= 0 && gridIndex < gridValues.length;

            // Get the value from variable and consider missing values
            float value = values[i];

            // Any value below -90000 is treated as missing here, before and independent of the
            // MissingData attribute.
            if (value < -90000f) {
                value = Float.NaN;
            }

            int size = pixelCounts[i];

            // Put this value at gridIndex-th position of gridValues array and the following pixels of the run
            int counter = gridIndex;
            for (int j = 0; j < size; j++) {
                // A run that passes the end of the grid is cut off, and the cells already written
                // for it are kept.
                if (counter >= gridValues.length) {
                    log.warn("Run for pixel with coordinates [pixel_x, pixel_y] = [" + row + ", " + col + "] and pixel count " +
                            size + " in netcdf file " + netcdfFile.getLocation() + " is partly outside the extent of " +
                            "the configured grid geometry " + geometry + ". " +
                            "This run will be skipped.");
                    // Stop further processing of pixel run
                    break;
                }

                gridValues[counter++] = value;
            }
        }

        writeGridDataToFewsForSingleTimeStep(variable, gridValues, geometry, contentHandler, missingValue);

        if(log.isDebugEnabled()) log.debug("Import of variable " + variable.getFullName() + " finished.");
    }

    private void writeGridDataToFewsForSingleTimeStep(Variable variable, float[] gridValues, Geometry geometry,
                                                      TimeSeriesContentHandler contentHandler, float missingValue) {

        float scaleFactor = NetcdfUtils.getScaleFactor(variable);
        float offSet = NetcdfUtils.getOffSet(variable);

        contentHandler.setValueResolution(NetcdfUtils.getValueResolution(variable, netcdfFile));

        // This conversion uses the variable's scale factor and offset and the file-level missing
        // value, which defaults to NaN when the attribute is absent.
        NetcdfUtils.convertFloatValuesFromNetcdf(gridValues, missingValue, scaleFactor, offSet);

        // set the coordinate system on the content handler
        contentHandler.setGeometry(geometry);

        contentHandler.setCoverageValues(gridValues);
        contentHandler.applyCurrentFields();
    }

}
