package nl.ixvodex.util.coverage;

import java.util.Arrays;

import nl.ixvodex.util.geodatum.GeoPoint;

/**
 * The nodes of a profile (cross section), in order along it, each with a label (its node id).
 */
public final class ProfileGeometry extends PointsGeometry {
	private final String[] labels;

	public ProfileGeometry(GeoPoint[] nodes, String[] labels) {
		super(nodes);
		if (labels.length != nodes.length) throw new IllegalArgumentException("labels.length != nodes.length");
		this.labels = labels;
	}

	@Override
	public GeometryType getType() {
		return GeometryType.PROFILE;
	}

	@Override
	public String getLabel(int index) {
		return labels[index];
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && Arrays.equals(labels, ((ProfileGeometry) o).labels);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
