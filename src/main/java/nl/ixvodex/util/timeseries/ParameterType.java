package nl.ixvodex.util.timeseries;

/**
 * How the values of a parameter relate to time.
 */
public enum ParameterType {
	INSTANTANEOUS
}
