// Plain stand-in for the host application's list of configured time series sets
// (nl.ixvodex.fews.system.data.config.region.TimeSeriesSets): own code written from how this module calls it.
package nl.ixvodex.fews.system.data.config.region;

import java.util.List;
import java.util.Set;

public class TimeSeriesSets {
	private final List<TimeSeriesSet> sets;
}
