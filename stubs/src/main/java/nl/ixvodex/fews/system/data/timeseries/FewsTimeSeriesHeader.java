// Plain stand-in for the host application's time series header (nl.ixvodex.fews.system.data.timeseries.FewsTimeSeriesHeader):
// own code written from how this module calls it.
package nl.ixvodex.fews.system.data.timeseries;

import nl.ixvodex.fews.system.data.config.region.TimeSeriesSet;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

/**
 * A header the host built from its configuration: it knows the time series set it belongs to.
 */
public interface FewsTimeSeriesHeader extends TimeSeriesHeader {
	TimeSeriesSet getTimeSeriesSet();
}
