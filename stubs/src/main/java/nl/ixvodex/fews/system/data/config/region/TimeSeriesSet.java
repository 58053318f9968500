// Plain stand-in for the host application's configured time series set
// (nl.ixvodex.fews.system.data.config.region.TimeSeriesSet): own code written from how this module calls it.
package nl.ixvodex.fews.system.data.config.region;

import nl.ixvodex.util.RelativePeriod;

/**
 * A configured set of time series; the stand-in keeps only the period (relative to time zero) the host shows of it.
 */
public class TimeSeriesSet {
	private final RelativePeriod relativeViewPeriod;
}
