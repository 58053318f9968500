// Stand-in for the UDUNITS Java package's ucar.units.UnitException (used by netCDF-Java 5): own code. Thrown
// by ucar.nc2.units.DateUnit for a units string it cannot read.
package ucar.units;

public class UnitException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnitException(String message) {
		super(message);
	}
}
