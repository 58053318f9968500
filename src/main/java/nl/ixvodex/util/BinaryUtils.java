package nl.ixvodex.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class BinaryUtils {

	private BinaryUtils() {
	}

	/**
	 * Writes count floats from srcPos as 4 bytes each, in the given byte order, into byteLength
	 * (= count * 4) bytes of dest from destPos.
	 */
	public static void copy(float[] src, int srcPos, int count, byte[] dest, int destPos, int byteLength, ByteOrder byteOrder) {
		if (byteLength != count * 4) throw new IllegalArgumentException("byteLength " + byteLength + " != 4 * " + count);
		ByteBuffer.wrap(dest, destPos, byteLength).order(byteOrder).asFloatBuffer().put(src, srcPos, count);
	}
}
