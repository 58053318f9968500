// Stand-in for netCDF-Java's ucar.nc2.units.TimeUnit: own code written from how this module calls it
// (DateUnit.getTimeUnit().getValueInSeconds(value)). Lengths of the units as UDUNITS defines them.
package ucar.nc2.units;

import java.util.Locale;

import ucar.units.UnitException;

/** A unit of time such as "hours" or "days". */
public class TimeUnit {
	private final String unitString;
	private final double seconds;

	@Override
	public String toString() {
		return unitString;
	}
}
