// Plain stand-in for the host application's list of configured time series sets
// (nl.ixvodex.fews.system.data.config.region.TimeSeriesSets): own code written from how this module calls it.
package nl.ixvodex.fews.system.data.config.region;

import java.util.Set;

/** The stand-in keeps none of the sets, as nothing here reads them. */
public class TimeSeriesSets {
	public TimeSeriesSets(Set<TimeSeriesSet> sets) {
	}
}
