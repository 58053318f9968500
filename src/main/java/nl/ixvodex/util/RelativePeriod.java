package nl.ixvodex.util;

/**
 * A period relative to a time zero: start and end are offsets in milliseconds, inclusive.
 */
public final class RelativePeriod {
	/** The empty relative period: it contains no time. */
	public static final RelativePeriod NEVER = new RelativePeriod(Long.MAX_VALUE, Long.MIN_VALUE);

	private final long startOffset;
	private final long endOffset;

	public RelativePeriod(long startOffset, long endOffset) {
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	@Override
	public String toString() {
		return this == NEVER ? "NEVER" : startOffset + " - " + endOffset;
	}
}
