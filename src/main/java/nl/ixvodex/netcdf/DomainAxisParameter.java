package nl.ixvodex.netcdf;

/**
 * One domain axis of a parameter (e.g. frequency or direction of a spectrum) as its time series header describes it.
 */
final class DomainAxisParameter {
	final String id;
	final String standardName;
	final String unit;

	DomainAxisParameter(String id, String standardName, String unit) {
		this.id = id;
		this.standardName = standardName;
		this.unit = unit;
	}
}
