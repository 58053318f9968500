/*
 * Scalar serializer variant that changes parent hooks: getTimeCount returns -1, variable names are
 * lower-cased, and the RIJKS_DRIEHOEKSTELSEL datum is reported as "RD", with other datums handled
 * by the parent.
 */
package nl.ixvodex.netcdf;

import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

public final class NetcdfMatroosScalarTimeSeriesSerializer extends NetcdfScalarTimeSeriesSerializer
{
	private final static String NODES_NAME_VARNAME = "nodenames";
	private final static String NODE_ID_VARNAME = "node_id";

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

	/**
	 * Station names and ids are written under "nodenames" and "node_id" instead of the parent's
	 * variable names.
	 */
	@Override
	protected String getStationNameVarName() {
		return NODES_NAME_VARNAME;
	}

	@Override
	protected String getStationIdVarName() {
		return NODE_ID_VARNAME;
	}
}
