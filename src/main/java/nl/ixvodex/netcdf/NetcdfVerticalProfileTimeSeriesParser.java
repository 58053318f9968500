/*
 * Imports vertical profiles from NetCDF data variables that have three dimensions, or four when
 * one of them is a length-1 CONSTIT dimension. For each such variable, resolveDimensions finds the
 * location-id variable, a z-coordinate variable and the time variable, and stores them and their
 * dimension indices in fields that parseVariable then reads; these fields are overwritten for
 * every variable. For each accepted location and each time inside the period, parseVariable reads
 * one column of z values and one column of parameter values. It drops layers where either value is
 * NaN and hands the rest to the content handler as domain axis values plus values. The period and
 * the identification method are read during parse, so set them first.
 */
package nl.ixvodex.netcdf;

import java.util.HashSet;
import java.util.List;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.IntArrayBuilder;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;
import ucar.nc2.Variable;
import ucar.nc2.dataset.CoordinateAxis;

/**
 * Reads NETCDF files with 3 dimensions: location id, z-coordinate and time where a fourth dimension CONSTIT is possible
 * as well.
 *
 */
public final class NetcdfVerticalProfileTimeSeriesParser extends NetcdfTimeSeriesAbstractParser {
    private static final Logger log = LogManager.getLogger();
    /**
     * Only a dimension with exactly this short name and a length of 1 is treated as the optional
     * extra dimension.
     */
    private static final String CONSTIT = "CONSTIT";

    /**
     * A single header object is mutated with each location id in createHeaderAliases before being
     * passed to the content handler.
     */
    private final DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
    /**
     * Stored in parse so that createHeaderAliases, which takes no handler argument, can register
     * aliases on it.
     */
    private TimeSeriesContentHandler contentHandler = null;
    private int variableIdentificationMethod = 0;

    /**
     * These four fields are filled by resolveDimensions for the variable being parsed; a failed
     * resolve can leave values from a partial attempt.
     */
    private Variable locationIdVariable = null;
    private Variable zCoordinateVariable = null;
    private Variable timeVariable = null;
    private Dimension layerDimension = null;

    /**
     * Positions within the data variable's dimension list; a CONSTIT index of -1 means the
     * variable has no CONSTIT dimension.
     */
    private int locationIdDimensionIndex = -1;
    private int layerDimensionIndex = -1;
    private int timeDimensionIndex = -1;
    private int CONSTITDimensionIndex= -1;

    private Period period = Period.ANY_TIME;
    /**
     * Becomes true as soon as one variable resolves, even if no values end up being written for
     * it.
     */
    private boolean anyVerticalProfileFound = false;

    @Override
    public void setProperties(Properties properties) {
        variableIdentificationMethod = NetcdfUtils.getVariableIdentificationMethod(properties);
    }

    @Override
    @SuppressWarnings({"NullableProblems"})
    public void setPeriod(Period period) {
        this.period = period;
    }

    @Override
    void parse(TimeSeriesContentHandler contentHandler) throws Exception {
        // use this.contentHandler as we need this outside of the normal contentHandler scope
        this.contentHandler = contentHandler;
        List<Variable> variableList = netcdfFile.getVariables();
        for (int i = 0, variableListSize = variableList.size(); i < variableListSize; i++) {
            // Parse netcdf file vertical profile variable
            Variable variable = variableList.get(i);
            parseVariable(this.contentHandler, variable);
        }
    }

    /**
     * The time and location entries of each origin change per iteration, while the layer origin
     * stays 0 so that each read covers the whole column.
     */
    private void parseVariable(TimeSeriesContentHandler contentHandler, Variable variable) throws Exception {
        // two possible structures:
        // dim 1=time, dim 2=z-coordinate, dim3=location-id (zcoordinate and/or location-id may have more
        // than 1 dimensions)
        // dim 1=time, dim 2=zcoordinate, dim 3=CONSTIT, dim 4=location_id
        // extract the dimensions for each of the components of the file
        if (!resolveDimensions(variable))
            return;

        if (!timeSeriesPropertyAttributes.isEmpty())
            contentHandler.setProperties(getTimeSeriesProperties());

        anyVerticalProfileFound = true;
        String[] wantedLocationIds = NetcdfUtils.read2DCharVariable(locationIdVariable);
        // With a header factory, the alias array stays empty because the factory builds a header
        // per location inside the loop.
        int[] aliasIndices = timeSeriesHeaderFactory == null ? createHeaderAliases(variable,
                locationIdVariable, zCoordinateVariable) : Clasz.ints.emptyArray();

        final int timeUsedAxis;
        final int locationIdUsedAxis;
        final int layerUsedAxis;
        // The z variable lacks CONSTIT, so its axes after CONSTIT shift down by one. Example:
        // value dimensions (time, z, CONSTIT, station) with CONSTIT at 2 give time 0, layer 1 and
        // location 2.
        if (CONSTITDimensionIndex > -1) {
            timeUsedAxis = timeDimensionIndex > CONSTITDimensionIndex ? timeDimensionIndex - 1 : timeDimensionIndex;
            locationIdUsedAxis = locationIdDimensionIndex > CONSTITDimensionIndex ? locationIdDimensionIndex - 1
                    : locationIdDimensionIndex;
            layerUsedAxis =
                    layerDimensionIndex > CONSTITDimensionIndex ? layerDimensionIndex - 1 : layerDimensionIndex;
        } else {
            timeUsedAxis = timeDimensionIndex;
            locationIdUsedAxis = locationIdDimensionIndex;
            layerUsedAxis = layerDimensionIndex;
        }

        // Z VARIABLE DATA
        final int[] zSize = new int[3];
        // The z read covers one time, one location and all layers; the shape has rank 3, so the z
        // variable is read as three-dimensional.
        zSize[timeUsedAxis] = 1;
        zSize[locationIdUsedAxis] = 1;
        zSize[layerUsedAxis] = layerDimension.getLength();

        // VARIABLE DATA
        int[] valueSize;
        if (CONSTITDimensionIndex == -1) {
            // The same shape is shared because, without CONSTIT, the data variable and the z
            // variable have identical axes.
            valueSize = zSize;
        } else {
            valueSize = new int[4];
            valueSize[timeDimensionIndex] = 1;
            valueSize[layerDimensionIndex] = layerDimension.getLength();
            valueSize[locationIdDimensionIndex] = 1;
            // CONSTIT has length 1, so its origin stays 0 and the read still yields one value per
            // layer.
            valueSize[CONSTITDimensionIndex] = 1;
        }

        // Z VARIABLE ORIGIN
        int[] zOrigin = new int[3];
        int[] valueOrigin;
        if (CONSTITDimensionIndex == -1) {
            valueOrigin = new int[3];
        } else {
            valueOrigin = new int[4];
        }

        // Time stamps
        long[] availableTimes = NetcdfUtils.readTimes(timeVariable);

        // now loop through the parsed data from the netcdf file
        HashSet<String> problems = new HashSet<String>();
        for (int locationIndex = 0; locationIndex < wantedLocationIds.length; locationIndex++) {
            // Skips locations whose alias was rejected for all times in createHeaderAliases.
            if (timeSeriesHeaderFactory == null && !IntArrayUtils.contains(aliasIndices, locationIndex))
                continue; // skip this location

            if (timeSeriesHeaderFactory == null)
                contentHandler.setTimeSeriesHeader(locationIndex);
            else {
                String locationId = wantedLocationIds[locationIndex];
                // A null result means that no header could be made; the reason lands in problems,
                // which is logged once after the loop.
                if (timeSeriesHeaderFactory.setNewTimeSeriesHeaderInContentHandler(contentHandler,
                                netcdfFile.getGlobalAttributes(), variable, timeVariable,
                                locationIndex, -1, Long.MIN_VALUE, variable.getFullName(), locationId, problems) == null) // problems are logged
                    continue; // skip this location
            }

            // for all times, get the Z ARRAY
            // we want to iterate by period if not all relevant
            final int timeLength = availableTimes.length;
            for (int i = 0; i < timeLength; i++) {
                long time = availableTimes[i];
                if (!period.contains(time))
                    continue;

                // for current time set all current headers active or inactive
                contentHandler.setTime(time);
                // Rejection is checked after setTime because it depends on the current time.
                if (contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected())
                    continue;

                // get the relevant data from the Z and value file part
                zOrigin[timeUsedAxis] = i;
                zOrigin[locationIdUsedAxis] = locationIndex;
                // Both reads return layer-length arrays in layer order, so index k of each belongs
                // to the same layer.
                float[] allLayerValues = (float[]) zCoordinateVariable.read(zOrigin, zSize).get1DJavaArray(
                        DataType.FLOAT);

                valueOrigin[timeDimensionIndex] = i;
                valueOrigin[locationIdDimensionIndex] = locationIndex;
                float[] allParameterValues = (float[]) variable.read(valueOrigin, valueSize)
                        .get1DJavaArray(DataType.FLOAT);
    
                //if values (Z or parameter) are missing (probably different NaN values)
                //we delete all of them
                //otherwise no meaningful profiles can be imported
                int newSize = removeNaN(allLayerValues, allParameterValues);
                // When every layer has a NaN in either z or the value, nothing is written for this
                // time.
                if (newSize == 0) {
                    continue;
                }
                
                float[][] domainAxesFloats = new float[1][];
                // Only the compacted prefix is kept, for example newSize 2 keeps the first two
                // slots after removeNaN shifts the valid pairs forward.
                domainAxesFloats[0] = Clasz.floats.resizeArray(allLayerValues, newSize);
                contentHandler.setDomainAxesValues(domainAxesFloats);
                contentHandler.setValues(Clasz.floats.resizeArray(allParameterValues, newSize));
                // Commits the header, time, axis values and values set above as one profile.
                contentHandler.applyCurrentFields();
            }
        }
        // Problems are held in a set, so repeated reasons for different locations are logged only
        // once.
        if (!problems.isEmpty())
            log.warn("Import.Warn: Problems during import of {} in file {} because {}", variable.getFullName(),
                    netcdfFile.getLocation(), TextUtils.join(problems, '&'));
    }

    /**
     * Compacts both arrays in place, keeping the order of the pairs where both entries are
     * non-NaN, and returns their count. Example: z [1, NaN, 3] and values [5, 6, NaN] keep only
     * index 0 and return 1. It loops over the parameter length, so both arrays must have at least
     * that length.
     */
    private static int removeNaN(float[] allLayerValues, float[] allParameterValues) {
        int nonNaN = 0;
        for (int i = 0; i < allParameterValues.length; i++) {
            if (Float.isNaN(allParameterValues[i]) || Float.isNaN(allLayerValues[i])) {
                continue;
            }
            if (nonNaN != i) {
                allParameterValues[nonNaN] = allParameterValues[i];
                allLayerValues[nonNaN] = allLayerValues[i];
            }
            nonNaN++;
        }
        return nonNaN;
    }

    /**
     * Returns false for coordinate axes, coordinate variables, unsupported dimension counts, or
     * when no location-id, z or time variable can be found; only a true result guarantees that all
     * fields are set for this variable.
     */
    private boolean resolveDimensions(Variable variable) {
        // skip coordinate axes
        if (variable instanceof CoordinateAxis)
            return false;
        // skip coordinates
        if (variable.isCoordinateVariable())
            return false;

        // list of dimensions for current parameter-variable
        final List<Dimension> variableDimensions = variable.getDimensions();
        if (!isDimensionSizeCorrect(variableDimensions))
            return false;

        // location-id variable
        locationIdVariable = NetcdfUtils.getDimensionVariableByAttributeValue(netcdfFile, variable,
                "cf_role", "timeseries_id");
        if (locationIdVariable == null)
            return false;

        // zcoordinate variable
        zCoordinateVariable = getZCoordinateVariable(variableDimensions);
        if (zCoordinateVariable == null)
            return false;

        // time variable
        timeVariable = NetcdfUtils.getTimeVariableForVariable(variable, netcdfFile);
        if (timeVariable == null)
            return false;

        // RESOLVE THE DIMENSIONS
        // the first dimension of the location-id variable is the location dimension
        locationIdDimensionIndex = variable.findDimensionIndex(locationIdVariable.getDimension(0).getShortName());
        // The asserts only run with assertions enabled; otherwise a -1 index would fail later when
        // the origin arrays are indexed.
        assert locationIdDimensionIndex != -1;

        // The layer dimension is taken from the variable's dimensions excluding the first
        // dimension of the time variable and the first dimension of the location-id variable.
        layerDimension = NetcdfUtils.findDimensionNotEquals(true, variableDimensions,
                timeVariable.getDimension(0), locationIdVariable.getDimension(0));
        assert layerDimension != null;
        layerDimensionIndex = variable.findDimensionIndex(layerDimension.getShortName());

        // the first dimension of the time variable is the time dimension
        timeDimensionIndex = variable.findDimensionIndex(timeVariable.getDimension(0).getShortName());
        assert timeDimensionIndex != -1;
        return true;
    }

    private boolean isDimensionSizeCorrect(List<Dimension> variableDimensions) {
        // Reset on every call so that a CONSTIT index from a previous variable cannot leak into a
        // three-dimensional one.
        CONSTITDimensionIndex = -1;
        if (variableDimensions.size() == 3) {
            return true;
        } else if (variableDimensions.size() == 4) {
            for (int i = 0; i < variableDimensions.size(); i++) {
                if (variableDimensions.get(i).getLength() == 1
                        && CONSTIT.equals(variableDimensions.get(i).getShortName())) {
                    CONSTITDimensionIndex = i;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Registers one header alias per location index, using the location id plus the
     * time-independent parameter, unit, standard name, z parameter and forecast time. It returns
     * the indices whose header is not rejected for all times, which parseVariable uses as its
     * filter.
     */
    private int[] createHeaderAliases(Variable variable,
                                      Variable locationIdVariable,
                                      Variable zCoordinateVariable) throws Exception {
        IntArrayBuilder headerIndicesBuilder = Clasz.ints.newArrayBuilder();
        String[] wantedLocationIds = NetcdfUtils.read2DCharVariable(locationIdVariable);

        // set the time indepdent data on header
        header.setParameterId(NetcdfUtils.getExternalParameterId(variable, variableIdentificationMethod));
        header.setUnit(variable.getUnitsString());
        header.setStandardName(NetcdfUtils.getStandardName(variable));
        header.setDomainParameterIds(new String[]{NetcdfUtils.getExternalParameterId(zCoordinateVariable,
                variableIdentificationMethod)});

        // One forecast time, read from the variable, applies to every location of this variable.
        header.setForecastTime(NetcdfUtils.getForecastReferenceTime(variable, netcdfFile));
        for (int l = 0; l < wantedLocationIds.length; l++) {
            String wantedLocationId = wantedLocationIds[l];
            header.setLocationId(wantedLocationId);
            contentHandler.createTimeSeriesHeaderAlias(l, header);
            // The header is made current so the all-times rejection check below applies to this
            // location.
            contentHandler.setTimeSeriesHeader(l);
            if (!contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected())
                headerIndicesBuilder.add(l);
        }
        return headerIndicesBuilder.build();
    }

    /**
     * Returns the first variable, in file order, whose dimensions match the data variable's and
     * whose "positive" attribute is "up" or "down" regardless of case, or null if none qualifies.
     */
    private Variable getZCoordinateVariable(List<Dimension> zVariableDimensions) {
        List<Variable> variableList = netcdfFile.getVariables();

        for (int k = 0, variableListSize = variableList.size(); k < variableListSize; k++) {
            Variable variable = variableList.get(k);
            // all other dimensions should be common
            // zCoordinate is likely to have more than 1 dim:
            // Location Variable: StringLength, stationid, numRecords
            // T variable: stationid, numRecords
            // Z variable: stationid, numRecords (or vertical depth layers?)
            if (!checkForMatchingDimensions(zVariableDimensions,
                    variable.getDimensions()))
                continue;

            String positive = NetcdfUtils.getAttributeStringValue(variable, "positive");
            if (positive != null &&
                    (positive.equalsIgnoreCase("up") || positive.equalsIgnoreCase("down")))
                return variable;
        }
        return null;
    }

    /**
     * Lists of equal size must be equal. Otherwise the first list must have exactly one more
     * dimension, a length-1 CONSTIT, and the others must match in order. Example: (time, z,
     * CONSTIT, station) against (time, z, station) compares index 3 with the other list's index 2.
     */
    private static boolean checkForMatchingDimensions(List<Dimension> dimensions,
                                                      List<Dimension> otherDimensions) {
        if (dimensions.size() == otherDimensions.size()) {
            return dimensions.equals(otherDimensions);
        }

        if (dimensions.size() != otherDimensions.size() + 1)
            return false;

        // Find CONSTIT index
        int CONSTITIndex = -1;
        for (int i = 0; i < dimensions.size(); i++) {
            if (dimensions.get(i).getLength() == 1 && CONSTIT.equals(dimensions.get(i).getShortName())) {
                // If several dimensions qualify, the last one wins because the loop does not stop.
                CONSTITIndex = i;
            }
        }

        if (CONSTITIndex == -1) {
            return false;
        }

        for (int i = 0; i < dimensions.size(); i++) {
            if (i == CONSTITIndex)
                continue;
            Dimension thisDim = dimensions.get(i);
            Dimension otherDim;
            if (i < CONSTITIndex) {
                otherDim = otherDimensions.get(i);
            } else {
                otherDim = otherDimensions.get(i - 1);
            }

            if (!thisDim.equals(otherDim))
                return false;
        }
        return true;
    }

    /**
     * Lets callers tell whether any variable in the file had the vertical profile structure.
     */
    public boolean isAnyVerticalProfileFound() {
        return anyVerticalProfileFound;
    }
}
