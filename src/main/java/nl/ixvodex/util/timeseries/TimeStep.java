package nl.ixvodex.util.timeseries;

import nl.ixvodex.util.Clasz;

/**
 * The times at which a time series has values.
 */
public interface TimeStep {
	Clasz<TimeStep> clasz = Clasz.get(TimeStep.class);

	/** @return true when the times follow a fixed pattern, so nextTime and previousTime work */
	boolean isRegular();

	/** @return the fixed length of a step, 0 when the steps have no fixed length */
	long getStepMillis();

	/** @return the longest a step can last, 0 when unknown */
	long getMaximumStepMillis();

	/** @return the first time of this step after the given time */
	long nextTime(long time);

	/** @return the last time of this step before the given time */
	long previousTime(long time);
}
