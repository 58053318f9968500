// Stand-in for netCDF-Java 5's ucar.nc2.Dimension: own code written from how this module calls it.
package ucar.nc2;

import java.util.Objects;

/** A named dimension; the unlimited (record) dimension has the number of records as its length. */
public class Dimension {
	private final String name;
	private final int length;
	private final boolean unlimited;

	public Dimension(String name, int length) {
		this(name, length, true, false, false);
	}

	public Dimension(String name, int length, boolean isShared, boolean isUnlimited, boolean isVariableLength) {
		this.name = Objects.requireNonNull(name, "name");
		this.length = length;
		this.unlimited = isUnlimited;
	}

	public String getShortName() {
		return name;
	}

	public String getName() {
		return name;
	}

	public String getFullName() {
		return name;
	}

	public int getLength() {
		return length;
	}

	public boolean isUnlimited() {
		return unlimited;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Dimension)) return false;
		Dimension d = (Dimension) o;
		return name.equals(d.name) && length == d.length && unlimited == d.unlimited;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, length, unlimited);
	}

	/** CDL form, e.g. "time = UNLIMITED ; // (3 currently)" or "lat = 5 ;". */
	@Override
	public String toString() {
		return unlimited ? name + " = UNLIMITED ; // (" + length + " currently)" : name + " = " + length + " ;";
	}
}
