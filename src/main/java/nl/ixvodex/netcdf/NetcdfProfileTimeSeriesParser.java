/*
 * Imports profile time series from a NetCDF file in which each value belongs to a node named in
 * the cf_role=timeseries_id variable. It first maps every node name to its position in that
 * variable. Then, for each wanted header, it finds the data variable and its time variable and
 * reads one slice per time step. It uses the map to pick one value for each label of the header's
 * ProfileGeometry, applying scale, offset and missing value. Each time step's values go to the
 * content handler through setTime, setGeometry, setCoverageValues and applyCurrentFields, in that
 * order.
 */
package nl.ixvodex.netcdf;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.ProfileGeometry;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public final class NetcdfProfileTimeSeriesParser extends NetcdfTimeSeriesAbstractParser
{
    private static final Logger log = LogManager.getLogger();

    @Override
    void parse(TimeSeriesContentHandler contentHandler) throws Exception
    {

        // Filled once per file and shared by all headers; a TreeMap keeps the names sorted.
        final TreeMap<String, Integer> nodeNamesMap = new TreeMap<String, Integer>();
        //read the node names variable
         readAndStoreNodeNamesMap(netcdfFile, nodeNamesMap);
        boolean importStarted = false;
        // Stays true until some header passes the all-times rejection check, and is passed negated
        // to logImportStatus.
        boolean geometriesRejected = true;
        for (final nl.ixvodex.util.timeseries.TimeSeriesHeader wantedHeader : wantedHeadersMap.values()) {
            final DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader(wantedHeader);
            // find the netcdf variable for the parameterId
            final String parameterId = header.getParameterId();
            final Variable variable = NetcdfUtils.findVariableByExternalParameterId(netcdfFile, parameterId, variableIdentificationMethod);
            if (variable == null) continue; //cannot find a variable for the parameter id in the request
            // Coordinate variables hold axis values, not parameter data, so they are never
            // imported.
            if (variable.isCoordinateVariable()) continue;

            //find the time coordinate variable
            final Variable timeVariable = NetcdfUtils.getTimeVariableForVariable(variable, netcdfFile);
            // if the variable has no time reference do nothing
            if (timeVariable == null) continue;
            // Set before the rejection check, so a file whose headers are all rejected still
            // counts as started.
            importStarted = true;
            if (!timeSeriesPropertyAttributes.isEmpty()) {
                contentHandler.setProperties( getTimeSeriesProperties());
            }

            //add forecast reference time from variable attributes to header
            final long forecastReferenceTime = NetcdfUtils.getForecastReferenceTime(variable, netcdfFile);
            // Long.MIN_VALUE means no forecast reference time was found, and the header keeps its
            // own.
            if (forecastReferenceTime != Long.MIN_VALUE) header.setForecastTime(forecastReferenceTime);

            //check on rejectGeometry
            contentHandler.setNewTimeSeriesHeader(header);
            // The header must be set before this check, because the handler answers for the
            // current header.
            if (contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) continue;
            geometriesRejected = false;
             // actual import
            if (log.isDebugEnabled()) log.debug("Started import of " + variable.getFullName());
            final long[] timeValues = NetcdfUtils.readTimes(timeVariable);
            final int[] shape = variable.getShape();
            final int timeDimensionIndex = variable.findDimensionIndex(timeVariable.getFullName());
            if (timeDimensionIndex < 0) continue;
            // timeDimension has to be read here, before the loop:
            // readVariableDataForSingleTimeStep sets this entry of shape to 1 on each call.
            final int timeDimension = shape[timeDimensionIndex];

            final Geometry thisgeom = header.getGeometry();
            // Headers without a ProfileGeometry are skipped, since values are placed by node
            // label.
            if (thisgeom == null || !(thisgeom instanceof ProfileGeometry)) continue;
            final ProfileGeometry geo = (ProfileGeometry) thisgeom;

            /*
            * do not need to check if value is inside a particular grid cell
            * it is completely independent of it
            */
            final float missingTreholdValue = NetcdfUtils.getMissingValueFloat(variable);
            final float scalefactor = NetcdfUtils.getScaleFactor(variable);
            final float offset = NetcdfUtils.getOffSet(variable);
            // do not need the min or max values for this coverage
            contentHandler.setValueResolution(NetcdfUtils.getValueResolution(variable, netcdfFile));


            for (int timeIndex = 0; timeIndex < timeDimension; timeIndex++) {
                //loop over time
                log.debug("Start import for timeindex:%d", timeIndex);
				// Assumes readTimes gives one time per index along the time dimension of the
				// variable.
				contentHandler.setTime(timeValues[timeIndex]);
                // A rejected time step is never read from the file.
                if (contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected()) continue;
                float[] data = readVariableDataForSingleTimeStep(variable, shape, timeIndex, timeDimensionIndex);
                if (data == null) continue;//skip unreadable timesteps or grids

                // Turns the raw slice, indexed by node position, into one value per geometry
                // label.
                data = getValuesfromProfileGeometry(geo, data, nodeNamesMap, missingTreholdValue, scalefactor, offset);
                contentHandler.setGeometry(geo);
				contentHandler.setCoverageValues(data);
				contentHandler.applyCurrentFields();
            }
            if (log.isDebugEnabled()) log.debug("Import " + variable.getFullName() + " finished");
        }
        NetcdfUtils.logImportStatus(importStarted, !geometriesRejected, netcdfFile);
    }

    /**
     * Reads one time step with every other dimension in full. For example a shape of [24, 50] with
     * time at index 0 and timeIndex 5 reads origin [5, 0] and shape [1, 50], and flattens it to 50
     * floats.
     */
    private static float[] readVariableDataForSingleTimeStep(Variable valueVariable,
        int[] dimensionshape,
        int timeIndex,
        int timeDimensionIndex) throws IOException
    {
        final int[] origin = NetcdfUtils.createOrigin(valueVariable);
        if (timeDimensionIndex < 0) return null;
        origin[timeDimensionIndex] = timeIndex;
        // This writes into the caller's shape array, so after the first call its time entry stays
        // 1.
        dimensionshape[timeDimensionIndex] = 1;
        Array dataArray;
        try {
            dataArray = valueVariable.read(origin, dimensionshape);
        } catch (InvalidRangeException ex) {
            throw new IOException("Error while reading data for variable:" +
                valueVariable.getFullName() +
                " from netcdf file");
        }
        // An empty or null read gives null, and the caller skips that time step.
        if (dataArray == null || dataArray.getSize() == 0) return null;
        return (float[]) dataArray.get1DJavaArray(DataType.FLOAT);
    }

    /**
     * For each geometry label, looks up the node position and scales the raw value. For example,
     * label "A" at position 3 with values[3] = 2.0, scale 0.5 and offset 1 gives 2.0. Labels
     * missing from the map keep the array's default of 0. With a null geometry, null is returned.
     */
    private static float[] getValuesfromProfileGeometry(ProfileGeometry nodes,
        float[] values,
        Map<String, Integer> nodeNames,
        float missingThreshold,
        float scalefactor,
        float offset)
    {
        float[] ret = null;
        if (nodes != null) {
            ret = new float[nodes.size()];
            for (int index = 0; index < nodes.size(); index++) {
                Integer ind = nodeNames.get(nodes.getLabel(index));
                if (ind != null) {
                    if (ind.intValue() >= 0) {
                        float v = values[ind.intValue()];
                        // The missing value is compared with the raw value, before scaling, and
                        // must match exactly to become NaN.
                        if (v != missingThreshold) {
                            ret[index] = v * scalefactor + offset;
                        } else {
                            ret[index] = Float.NaN;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Fills nodeNames with name to position. It throws if the file has no timeseries_id variable,
     * if that variable cannot be read, or if a name occurs twice.
     */
    private static void readAndStoreNodeNamesMap(NetcdfFile ncFile,
               Map<String, Integer> nodeNames) throws Exception
    {
        final Variable nodeNamesVariable = NetcdfUtils.getTimeSeriesIdVariable(ncFile);
        if (nodeNamesVariable == null)
            throw new Exception("No node names variable with attribute cf_role=timeseries_id found in netcdf file " + ncFile.getLocation());
        String[] nodenames;
        try {
            nodenames = NetcdfUtils.readStationIds(ncFile, nodeNamesVariable);
        } catch (IOException e) {
            throw new Exception("Error while reading node names variable " + nodeNamesVariable.getShortName() + " from netcdf file " + ncFile.getLocation()+ " Message was: " + ExceptionUtils.getMessage(e));
        }
        for (int index = 0; index < nodenames.length; index++) {
            final  String nodeName =  nodenames[index];
            // put returns the earlier position when the name is already present, so a duplicate
            // name fails the whole parse.
            final Integer integer = nodeNames.put(nodeName, index);
            if (integer != null) throw new Exception("Multiple nodes with name '" + nodeName + "' found in netcdf file " + ncFile.getLocation());
        }
    }

 }
