// Stand-in for netCDF-Java's ucar.nc2.units.TimeUnit: own code written from how this module calls it
// (DateUnit.getTimeUnit().getValueInSeconds(value)). Lengths of the units as UDUNITS defines them.
package ucar.nc2.units;

import java.util.Locale;

import ucar.units.UnitException;

/** A unit of time such as "hours" or "days". */
public class TimeUnit {
	private final String unitString;
	private final double seconds;

	public TimeUnit(String unitString) throws UnitException {
		this.unitString = unitString.trim();
		this.seconds = secondsOf(this.unitString);
	}

	private static double secondsOf(String unit) throws UnitException {
		String u = unit.toLowerCase(Locale.ROOT);
		if (u.length() > 3 && u.endsWith("s")) u = u.substring(0, u.length() - 1);
		switch (u) {
			case "ms": case "msec": case "millisecond": return 0.001;
			case "s": case "sec": case "second": return 1;
			case "min": case "minute": return 60;
			case "h": case "hr": case "hrs": case "hour": return 3600;
			case "d": case "day": return 86400;
			case "week": return 7 * 86400;
			case "mon": case "month": return 3.15569259747e7 / 12;
			case "yr": case "yrs": case "year": return 3.15569259747e7;
			default: throw new UnitException("Not a unit of time: '" + unit + "'");
		}
	}

	public String getUnitString() {
		return unitString;
	}

	/** value of this unit in seconds, e.g. 2 hours gives 7200. */
	public double getValueInSeconds(double value) {
		return value * seconds;
	}

	@Override
	public String toString() {
		return unitString;
	}
}
