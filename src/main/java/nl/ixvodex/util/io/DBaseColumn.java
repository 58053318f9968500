package nl.ixvodex.util.io;

/**
 * A numeric column of a dBase file: its name, width in characters, decimals and place in the record.
 */
public final class DBaseColumn {
	final String name;
	final int length;
	final int decimals;
	final int offset;

	DBaseColumn(String name, int length, int decimals, int offset) {
		this.name = name;
		this.length = length;
		this.decimals = decimals;
		this.offset = offset;
	}
}
