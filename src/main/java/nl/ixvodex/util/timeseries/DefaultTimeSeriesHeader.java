package nl.ixvodex.util.timeseries;

import java.util.Objects;

import nl.ixvodex.util.coverage.Geometry;

/**
 * A {@link TimeSeriesHeader} that an importer fills with its setters. Without a value set: ensemble "main", no
 * ensemble member (index -1), no forecast time (Long.MIN_VALUE), irregular time step, height NaN, and no
 * qualifiers, domain parameters, enumeration or thresholds.
 */
public class DefaultTimeSeriesHeader implements TimeSeriesHeader {
	private static final String[] NO_STRINGS = {};
	private static final StandardName[] NO_STANDARD_NAMES = {};
	private static final CharSequence[] NO_CHARS = {};
	private static final Threshold[] NO_THRESHOLDS = {};

	private String locationId;
	private String locationName;
	private String locationDescription;
	private String parameterId;
	private ParameterType parameterType;
	private String unit;
	private StandardName standardName;
	private String standardNameModifier;
	private String[] qualifierIds = NO_STRINGS;
	private String ensembleId = "main";
	private String ensembleMemberId;
	private int ensembleMemberIndex = -1;
	private long forecastTime = Long.MIN_VALUE;
	private TimeStep timeStep = IrregularTimeStep.INSTANCE;
	private Geometry geometry;
	private double height = Double.NaN;
	private double layerSigmaCoordinate = Double.NaN;
	private String[] domainParameterIds = NO_STRINGS;
	private String[] domainUnits = NO_STRINGS;
	private StandardName[] domainStandardNames = NO_STANDARD_NAMES;
	private String[] domainStandardModifiers = NO_STRINGS;
	private CharSequence[] enumerationValues = NO_CHARS;
	private CharSequence[] enumerationMeanings = NO_CHARS;
	private Threshold[] highLevelThresholds = NO_THRESHOLDS;

	public DefaultTimeSeriesHeader() {
	}

	/**
	 * Copies everything the given header tells.
	 */
	public DefaultTimeSeriesHeader(TimeSeriesHeader header) {
		locationId = header.getLocationId();
		locationName = header.getLocationName();
		locationDescription = header.getLocationDescription();
		parameterId = header.getParameterId();
		unit = header.getUnit();
		standardName = header.getStandardName();
		standardNameModifier = header.getStandardNameModifier();
		qualifierIds = new String[header.getQualifierCount()];
		for (int i = 0; i < qualifierIds.length; i++) qualifierIds[i] = header.getQualifierId(i);
		ensembleId = header.getEnsembleId();
		ensembleMemberId = header.getEnsembleMemberId();
		ensembleMemberIndex = header.getEnsembleMemberIndex();
		forecastTime = header.getForecastTime();
		timeStep = header.getTimeStep();
		geometry = header.getGeometry();
		height = header.getHeight();
		int n = header.getDomainParameterCount();
		domainParameterIds = new String[n];
		domainUnits = new String[n];
		domainStandardNames = new StandardName[n];
		domainStandardModifiers = new String[n];
		for (int i = 0; i < n; i++) {
			domainParameterIds[i] = header.getDomainParameterId(i);
			domainUnits[i] = header.getDomainUnit(i);
			domainStandardNames[i] = header.getDomainStandardName(i);
			domainStandardModifiers[i] = header.getDomainStandardModifier(i);
		}
		enumerationValues = new CharSequence[header.getEnumerationSize()];
		enumerationMeanings = new CharSequence[enumerationValues.length];
		for (int i = 0; i < enumerationValues.length; i++) {
			enumerationValues[i] = header.getEnumerationValue(i);
			enumerationMeanings[i] = header.getEnumerationMeaning(i);
		}
		highLevelThresholds = new Threshold[header.getHighLevelThresholdCount()];
		for (int i = 0; i < highLevelThresholds.length; i++) highLevelThresholds[i] = header.getHighLevelThreshold(i);
		if (header instanceof DefaultTimeSeriesHeader) {
			DefaultTimeSeriesHeader h = (DefaultTimeSeriesHeader) header;
			parameterType = h.parameterType;
			layerSigmaCoordinate = h.layerSigmaCoordinate;
		}
	}

	@Override
	public String getLocationId() {
		return locationId;
	}

	@Override
	public boolean locationIdEquals(String locationId) {
		return Objects.equals(this.locationId, locationId);
	}

	@Override
	public String getLocationName() {
		return locationName;
	}

	@Override
	public String getLocationDescription() {
		return locationDescription;
	}

	@Override
	public String getParameterId() {
		return parameterId;
	}

	@Override
	public boolean parameterIdEquals(String parameterId) {
		return Objects.equals(this.parameterId, parameterId);
	}

	@Override
	public String getUnit() {
		return unit;
	}

	@Override
	public StandardName getStandardName() {
		return standardName;
	}

	@Override
	public String getStandardNameModifier() {
		return standardNameModifier;
	}

	@Override
	public int getQualifierCount() {
		return qualifierIds.length;
	}

	@Override
	public String getQualifierId(int index) {
		return qualifierIds[index];
	}

	@Override
	public String getEnsembleId() {
		return ensembleId;
	}

	@Override
	public String getEnsembleMemberId() {
		return ensembleMemberId;
	}

	@Override
	public int getEnsembleMemberIndex() {
		return ensembleMemberIndex;
	}

	@Override
	public long getForecastTime() {
		return forecastTime;
	}

	@Override
	public TimeStep getTimeStep() {
		return timeStep;
	}

	@Override
	public Geometry getGeometry() {
		return geometry;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	@Override
	public double getHeight() {
		return height;
	}

	@Override
	public int getDomainParameterCount() {
		return domainParameterIds.length;
	}

	@Override
	public String getDomainParameterId(int index) {
		return domainParameterIds[index];
	}

	@Override
	public String getDomainUnit(int index) {
		return domainUnits[index];
	}

	@Override
	public StandardName getDomainStandardName(int index) {
		return domainStandardNames[index];
	}

	@Override
	public String getDomainStandardModifier(int index) {
		return domainStandardModifiers[index];
	}

	@Override
	public int getEnumerationSize() {
		return enumerationValues.length;
	}

	@Override
	public CharSequence getEnumerationValue(int index) {
		return enumerationValues[index];
	}

	@Override
	public CharSequence getEnumerationMeaning(int index) {
		return enumerationMeanings[index];
	}

	@Override
	public int getHighLevelThresholdCount() {
		return highLevelThresholds.length;
	}

	@Override
	public Threshold getHighLevelThreshold(int index) {
		return highLevelThresholds[index];
	}

	@Override
	public String toString() {
		return "location=" + locationId + " parameter=" + parameterId + (qualifierIds.length == 0 ? "" : " qualifiers=" + String.join(",", qualifierIds))
				+ (ensembleMemberIndex == -1 && ensembleMemberId == null ? "" : " ensemble=" + ensembleId + '/' + (ensembleMemberId != null ? ensembleMemberId : ensembleMemberIndex));
	}
}
