package nl.ixvodex.util.timeseries;

/**
 * A CF standard name of a parameter, e.g. "sea_surface_height".
 */
public final class StandardName {
	private final String id;

	public StandardName(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return id;
	}
}
