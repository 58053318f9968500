/*
 * Buffers a byte array with a buffer of its length, clamped to 1..8192, since BufferedInputStream
 * rejects size 0.
 */
package nl.ixvodex.util.io;

import java.io.ByteArrayInputStream;

/**
 * {@link FastBufferedInputStream} over a byte array.
 */
public class FastByteArrayInputStream extends FastBufferedInputStream {

	public FastByteArrayInputStream(byte[] bytes) {
		super(new ByteArrayInputStream(bytes), Math.max(1, Math.min(bytes.length, 8192)));
	}
}
