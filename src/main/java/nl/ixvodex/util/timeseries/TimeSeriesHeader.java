package nl.ixvodex.util.timeseries;

import nl.ixvodex.util.coverage.Geometry;

/**
 * What identifies a time series and describes its values: location, parameter, qualifiers, ensemble member,
 * forecast time, time step, unit, geometry and more.
 */
public interface TimeSeriesHeader {
	String getLocationId();

	String getLocationName();

	String getLocationDescription();

	boolean locationIdEquals(String locationId);

	String getParameterId();

	boolean parameterIdEquals(String parameterId);

	String getUnit();

	StandardName getStandardName();

	String getStandardNameModifier();

	int getQualifierCount();

	String getQualifierId(int index);

	String getEnsembleId();

	String getEnsembleMemberId();

	/** @return the index of the ensemble member, -1 when the series is no ensemble member */
	int getEnsembleMemberIndex();

	/** @return the forecast time, Long.MIN_VALUE when the series is no forecast */
	long getForecastTime();

	TimeStep getTimeStep();

	Geometry getGeometry();

	/** @return the height (z) of the series, NaN when unknown */
	double getHeight();

	/** The parameters of the domain axes (e.g. frequency or depth) of a series with a value per domain point. */
	int getDomainParameterCount();

	String getDomainParameterId(int index);

	String getDomainUnit(int index);

	StandardName getDomainStandardName(int index);

	String getDomainStandardModifier(int index);

	/** The values a parameter of enumeration type can have, each with its meaning. */
	int getEnumerationSize();

	CharSequence getEnumerationValue(int index);

	CharSequence getEnumerationMeaning(int index);

	int getHighLevelThresholdCount();

	Threshold getHighLevelThreshold(int index);

	final class Threshold {
		private final String id;
		private final float value;

		public Threshold(String id, float value) {
			this.id = id;
			this.value = value;
		}

		public String getId() {
			return id;
		}

		public float getValue() {
			return value;
		}

		@Override
		public String toString() {
			return id + '=' + value;
		}
	}
}
