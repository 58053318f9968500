// Stand-in for netCDF-Java 5's ucar.unidata.geoloc.Earth: own code written from how this module calls it.
package ucar.unidata.geoloc;

/**
 * The shape of the earth: a sphere or an ellipsoid of revolution, radii in metres.
 */
public class Earth {
	/** Radius of the spherical earth netCDF projections use when none is given, in metres. */
	public static final double RADIUS = 6371229.0;

	private final double equatorRadius;
	private final double poleRadius;
	private final double eccentricity;

	public Earth() {
		this(RADIUS, RADIUS, 0);
	}

	/**
	 * @param reciprocalFlattening when not 0 it defines the pole radius from the equator radius
	 */
	public Earth(double equatorRadius, double poleRadius, double reciprocalFlattening) {
		this.equatorRadius = equatorRadius;
		this.poleRadius = reciprocalFlattening != 0 ? equatorRadius * (1 - 1 / reciprocalFlattening) : poleRadius;
		double f = (equatorRadius - this.poleRadius) / equatorRadius;
		this.eccentricity = Math.sqrt(2 * f - f * f);
	}

	public double getMajor() {
		return equatorRadius;
	}

	public double getMinor() {
		return poleRadius;
	}

	public double getEccentricity() {
		return eccentricity;
	}
}
