/*
 * Contract for choosing which NetCDF variables, given a time variable, are read as time series,
 * and for putting a new series header into a content handler, which yields a TimeStep.
 */
package nl.ixvodex.netcdf;

import java.util.HashSet;
import java.util.List;

import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeStep;

import ucar.nc2.Attribute;
import ucar.nc2.Variable;

public interface TimeSeriesHeaderFactory
{
    boolean isVariableWanted(Variable variable, Variable timeVariable);

    TimeStep setNewTimeSeriesHeaderInContentHandler(
        TimeSeriesContentHandler contentHandler, List<Attribute> attributes, Variable variable, Variable timeVariable,
        int t, int l, long forecastTime, String parameterId, String locationId, HashSet<String> problems ) throws Exception;
}
