package nl.ixvodex.util;

import java.util.Arrays;

/**
 * length bytes from pos of a byte array, without copying. NONE (compared by identity) means the
 * segment is not available yet.
 */
public final class BytesSegment {

	public static final Clasz<BytesSegment> clasz = Clasz.get(BytesSegment.class);
	public static final BytesSegment NONE = new BytesSegment(new byte[0]);

	public final byte[] bytes;
	public final int pos;
	public final int length;

	public BytesSegment(byte[] bytes) {
		this(bytes, 0, bytes.length);
	}

	public BytesSegment(byte[] bytes, int pos, int length) {
		if (pos < 0 || length < 0 || pos + length > bytes.length) throw new IllegalArgumentException("pos " + pos + " length " + length + " outside " + bytes.length + " bytes");
		this.bytes = bytes;
		this.pos = pos;
		this.length = length;
	}

	/**
	 * True when the other segment holds the same bytes; false for null.
	 */
	public boolean contentEquals(BytesSegment other) {
		return other != null && Arrays.equals(bytes, pos, pos + length, other.bytes, other.pos, other.pos + other.length);
	}
}
