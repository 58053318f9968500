/*
 * Grid serializer variant that changes three parent hooks: getTimeCount returns -1, variable names
 * are lower-cased, and the RIJKS_DRIEHOEKSTELSEL datum is reported as "RD", with other datums
 * handled by the parent.
 */
package nl.ixvodex.netcdf;

import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

public final class NetcdfMatroosGridTimeSeriesSerializer extends NetcdfGridTimeSeriesSerializer
{
	@Override
	protected int getTimeCount(TimeSeriesContent content) {
		return -1;
	}

	@Override
	protected String getVarname(TimeSeriesHeader header) {
		return super.getVarname(header).toLowerCase();
	}

	@Override
	protected String getCoordinateSystem(GeoDatum datum) {
		if (datum == GeoDatum.RIJKS_DRIEHOEKSTELSEL) return "RD";
		return super.getCoordinateSystem(datum);
	}

}
