/*
 * Reads sparse station time series from a netCDF file: each variable with a companion variable
 * named time_ plus its full name is walked station by station, and for each station the leading
 * run of non-NaN times and the matching values are read and printed to standard output.
 */
package nl.ixvodex.netcdf;

import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.Array;
import ucar.nc2.Variable;

public class NetcdfScalarSparseTimeSeriesParser extends NetcdfTimeSeriesAbstractParser {
    private static final Logger log = LogManager.getLogger();
    private static final String[] STATION_IDS = new String[]{"station_id"};
    private static final String[] STATION_NAMES = new String[]{"station_names"};

    @Override
    void parse(TimeSeriesContentHandler handler) throws Exception {
        Variable stationIds = NetcdfUtils.findVariableByName(netcdfFile, STATION_IDS);  // string ids(station, string_len)
        Variable stationNames = NetcdfUtils.findVariableByName(netcdfFile, STATION_NAMES); // string names(station, string_len)
        for (Variable var : netcdfFile.getVariables()) { // e.g. water_level(station, time), air_pressure(station, time), ....
            // Variables without a time_ companion are skipped, which includes the time variables
            // themselves unless a time_time_ variable exists.
            Variable timeVar = getTimeVariable(var); // time_water_level(stations, time)
            if (timeVar==null) continue;
            for (int iStation = 0; iStation < var.getDimension(0).getLength(); iStation++) {
                long lastTimeIndex = getLastTimeIndex(timeVar.read(iStation+",:"));
                if (lastTimeIndex < 0) continue; // station without times
                // The section end is inclusive, so for station 3 with last index 5 the spec 3,0:5
                // reads six time steps.
                String section = iStation+",0:"+lastTimeIndex; // stations,0:last valued time (exclude nans)
                Array timeArray = timeVar.read(section);
                Array valueArray = var.read(section);
                System.out.println(valueArray);
                System.out.println(timeArray);
            }
        }
    }

    /**
     * Returns the index before the first NaN. For example, [0, 60, NaN, 120] gives 1, so anything
     * after a NaN is ignored. A leading NaN gives -1, and no NaN gives size - 1.
     */
    private long getLastTimeIndex(Array timeArray) {
        for (int i=0; i<timeArray.getSize(); i++) {
            if (Double.isNaN(timeArray.getDouble(i))) return i-1;
        }
        return timeArray.getSize()-1;
    }

    private Variable getTimeVariable(Variable var) {
        return NetcdfUtils.findVariableByName(netcdfFile, new String[]{"time_" + var.getFullName()});
    }

}
