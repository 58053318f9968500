package nl.ixvodex.util.timeseries;

public interface DefaultMissingValueSupplier {
	/** @return the value written for a missing value when nothing else is configured */
	float getDefaultMissingValue();
}
