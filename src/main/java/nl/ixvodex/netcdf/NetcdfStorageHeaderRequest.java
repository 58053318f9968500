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

	public String getParameterId() {
		return parameterId;
	}

	public String getEnsembleId() {
		return ensembleId;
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
