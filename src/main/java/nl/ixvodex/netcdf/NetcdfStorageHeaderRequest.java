package nl.ixvodex.netcdf;

import java.util.List;

import nl.ixvodex.util.Period;

/**
 * What the host asks from a NetCDF storage (archive) for one parameter: the variable and its layout in the
 * storage files (sparse, non-equidistant or equidistant over the times given), the locations (with their ids in
 * the archive when they differ), the ensemble members, the period and the packing of the stored values.
 */
public final class NetcdfStorageHeaderRequest {
	private final String parameterId;
	private final String variableName;
	private final List<String> locationIds;
	private final List<String> archiveLocationIds;
	private final List<String> ensembleMembers;
	private final String ensembleId;
	private final long externalForecastTime;
	private final Period period;
	private final long[] times;
	private final boolean sparse;
	private final boolean nonEquidistant;
	private final float scaleFactor;
	private final float offSet;

	/**
	 * @param archiveLocationIds empty when the archive uses the location ids
	 * @param ensembleMembers member indexes, empty when not an ensemble
	 * @param externalForecastTime Long.MIN_VALUE when none
	 * @param times the times of the time dimension of an equidistant storage file, empty otherwise
	 * @param scaleFactor stored value * scaleFactor + offSet is the value
	 */
	public NetcdfStorageHeaderRequest(String parameterId, String variableName, List<String> locationIds, List<String> archiveLocationIds,
			List<String> ensembleMembers, String ensembleId, long externalForecastTime, Period period, long[] times,
			boolean sparse, boolean nonEquidistant, float scaleFactor, float offSet) {
		this.parameterId = parameterId;
		this.variableName = variableName;
		this.locationIds = List.copyOf(locationIds);
		this.archiveLocationIds = List.copyOf(archiveLocationIds);
		this.ensembleMembers = List.copyOf(ensembleMembers);
		this.ensembleId = ensembleId;
		this.externalForecastTime = externalForecastTime;
		this.period = period;
		this.times = times.clone();
		this.sparse = sparse;
		this.nonEquidistant = nonEquidistant;
		this.scaleFactor = scaleFactor;
		this.offSet = offSet;
	}

	public String getParameterId() {
		return parameterId;
	}

	public String getVariableName() {
		return variableName;
	}

	public List<String> getLocationIds() {
		return locationIds;
	}

	public List<String> getArchiveLocationIds() {
		return archiveLocationIds;
	}

	public List<String> getEnsembleMembers() {
		return ensembleMembers;
	}

	public String getEnsembleId() {
		return ensembleId;
	}

	public long getExternalForecastTime() {
		return externalForecastTime;
	}

	public Period getPeriod() {
		return period;
	}

	public long[] getTimes() {
		return times;
	}

	public boolean isSparse() {
		return sparse;
	}

	public boolean isNonEquidistant() {
		return nonEquidistant;
	}

	public float getScaleFactor() {
		return scaleFactor;
	}

	public float getOffSet() {
		return offSet;
	}
}
