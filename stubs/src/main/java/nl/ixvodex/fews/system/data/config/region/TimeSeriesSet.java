// Plain stand-in for the host application's configured time series set
// (nl.ixvodex.fews.system.data.config.region.TimeSeriesSet): own code written from how this module calls it.
package nl.ixvodex.fews.system.data.config.region;

import nl.ixvodex.util.RelativePeriod;

/**
 * A configured set of time series; the stand-in keeps none of its settings, as nothing here reads them.
 */
public class TimeSeriesSet {
	public TimeSeriesSet(RelativePeriod relativeViewPeriod) {
	}

	/** @return a copy of this set with the given view period */
	public TimeSeriesSet createForRelativeViewPeriod(RelativePeriod relativeViewPeriod) {
		return new TimeSeriesSet(relativeViewPeriod);
	}
}
