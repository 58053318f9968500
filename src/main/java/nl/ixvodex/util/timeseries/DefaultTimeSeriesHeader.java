/*
 * Holds the identity and description of one time series in mutable fields that an importer fills
 * through setters and the host reads through the TimeSeriesHeader getters. Array parts
 * (qualifiers, domain parameters, enumeration, thresholds) live in arrays whose lengths serve as
 * the counts, and the indexed getters read those arrays directly. The copy constructor snapshots
 * any TimeSeriesHeader field by field, taking the two values the interface cannot report only from
 * another DefaultTimeSeriesHeader.
 */
package nl.ixvodex.util.timeseries;

import java.util.Objects;

import nl.ixvodex.util.coverage.Geometry;

/**
 * A {@link TimeSeriesHeader} that an importer fills with its setters. Without a value set: ensemble "main", no
 * ensemble member (index -1), no forecast time (Long.MIN_VALUE), irregular time step, height NaN, and no
 * qualifiers, domain parameters, enumeration or thresholds.
 */
public class DefaultTimeSeriesHeader implements TimeSeriesHeader {
	/**
	 * Shared zero-length defaults: an empty array has no element to change, so every instance can
	 * point at the same one.
	 */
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
	/**
	 * -1 marks a series that is no ensemble member; getEnsembleMemberId and toString both test for
	 * it.
	 */
	private int ensembleMemberIndex = -1;
	private long forecastTime = Long.MIN_VALUE;
	private TimeStep timeStep = IrregularTimeStep.INSTANCE;
	private Geometry geometry;
	private double height = Double.NaN;
	/**
	 * No TimeSeriesHeader getter reports this value, so only the copy constructor of this class
	 * passes it on.
	 */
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
		// Reads only through the interface getters, so any implementation can be the source.
		locationId = header.getLocationId();
		locationName = header.getLocationName();
		locationDescription = header.getLocationDescription();
		parameterId = header.getParameterId();
		unit = header.getUnit();
		standardName = header.getStandardName();
		standardNameModifier = header.getStandardNameModifier();
		// Indexed values go into new arrays, so the copy shares no array with the source.
		qualifierIds = new String[header.getQualifierCount()];
		for (int i = 0; i < qualifierIds.length; i++) qualifierIds[i] = header.getQualifierId(i);
		ensembleId = header.getEnsembleId();
		// The getter may build the id from the index: a source with index 3 and no id gives this
		// copy the stored id "3".
		ensembleMemberId = header.getEnsembleMemberId();
		ensembleMemberIndex = header.getEnsembleMemberIndex();
		forecastTime = header.getForecastTime();
		timeStep = header.getTimeStep();
		geometry = header.getGeometry();
		height = header.getHeight();
		// All four domain arrays take the count n, so index i in each refers to the same domain
		// parameter.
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
		// parameterType and layerSigmaCoordinate have no interface getter, so a header of another
		// class leaves them at null and NaN.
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

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	@Override
	public boolean locationIdEquals(String locationId) {
		// Objects.equals makes null match null, so a header without location id equals a null
		// argument.
		return Objects.equals(this.locationId, locationId);
	}

	@Override
	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	@Override
	public String getLocationDescription() {
		return locationDescription;
	}

	@Override
	public String getParameterId() {
		return parameterId;
	}

	public void setParameterId(String parameterId) {
		this.parameterId = parameterId;
	}

	@Override
	public boolean parameterIdEquals(String parameterId) {
		return Objects.equals(this.parameterId, parameterId);
	}

	public void setParameterType(ParameterType parameterType) {
		this.parameterType = parameterType;
	}

	@Override
	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	@Override
	public StandardName getStandardName() {
		return standardName;
	}

	public void setStandardName(StandardName standardName) {
		this.standardName = standardName;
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
		// An index outside 0 to getQualifierCount() - 1 throws ArrayIndexOutOfBoundsException; the
		// other indexed getters behave alike.
		return qualifierIds[index];
	}

	public void setQualifierIds(String[] qualifierIds) {
		// Null resets to the empty default; otherwise the array is cloned, so later changes by the
		// caller do not reach this header.
		this.qualifierIds = qualifierIds == null ? NO_STRINGS : qualifierIds.clone();
	}

	@Override
	public String getEnsembleId() {
		return ensembleId;
	}

	public void setEnsembleId(String ensembleId) {
		this.ensembleId = ensembleId;
	}

	/** @return the member id; without one set, the member index as text (null when the series is no ensemble member) */
	@Override
	public String getEnsembleMemberId() {
		// Example: id null and index 2 gives "2"; id null and index -1 gives null; a set id wins
		// over any index.
		return ensembleMemberId != null || ensembleMemberIndex == -1 ? ensembleMemberId : String.valueOf(ensembleMemberIndex);
	}

	public void setEnsembleMemberId(String ensembleMemberId) {
		this.ensembleMemberId = ensembleMemberId;
	}

	@Override
	public int getEnsembleMemberIndex() {
		return ensembleMemberIndex;
	}

	public void setEnsembleMemberIndex(int ensembleMemberIndex) {
		this.ensembleMemberIndex = ensembleMemberIndex;
	}

	@Override
	public long getForecastTime() {
		return forecastTime;
	}

	public void setForecastTime(long forecastTime) {
		this.forecastTime = forecastTime;
	}

	@Override
	public TimeStep getTimeStep() {
		return timeStep;
	}

	public void setTimeStep(TimeStep timeStep) {
		this.timeStep = timeStep;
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

	/** The sigma coordinate (fraction of the water depth) of the layer of the series, NaN for none. */
	public void setLayerSigmaCoordinate(double layerSigmaCoordinate) {
		this.layerSigmaCoordinate = layerSigmaCoordinate;
	}

	@Override
	public int getDomainParameterCount() {
		return domainParameterIds.length;
	}

	@Override
	public String getDomainParameterId(int index) {
		return domainParameterIds[index];
	}

	/** Sets the domain parameters; their units, standard names and modifiers become unknown (null). */
	public void setDomainParameterIds(String[] domainParameterIds) {
		// Unlike setQualifierIds, null is not accepted: clone throws NullPointerException.
		this.domainParameterIds = domainParameterIds.clone();
		// Fresh null-filled companion arrays of the new length keep all four domain arrays equally
		// long, so no indexed getter runs past one of them.
		domainUnits = new String[domainParameterIds.length];
		domainStandardNames = new StandardName[domainParameterIds.length];
		domainStandardModifiers = new String[domainParameterIds.length];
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
		// enumerationMeanings always has this same length, as only the copy constructor sets both
		// arrays, so this count serves both indexed getters.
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
		// Example: location A, parameter H, qualifiers q1 and q2, ensemble main, member index 3
		// and no id give "location=A parameter=H qualifiers=q1,q2 ensemble=main/3"; the ensemble
		// part is left out only while the index is -1 and the id is null.
		return "location=" + locationId + " parameter=" + parameterId + (qualifierIds.length == 0 ? "" : " qualifiers=" + String.join(",", qualifierIds))
				+ (ensembleMemberIndex == -1 && ensembleMemberId == null ? "" : " ensemble=" + ensembleId + '/' + (ensembleMemberId != null ? ensembleMemberId : ensembleMemberIndex));
	}
}
