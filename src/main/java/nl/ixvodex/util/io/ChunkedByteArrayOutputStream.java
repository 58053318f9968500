package nl.ixvodex.util.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * {@link FastBufferedOutputStream} into memory.
 */
public class ChunkedByteArrayOutputStream extends FastBufferedOutputStream {

	public ChunkedByteArrayOutputStream() {
		super(new ByteArrayOutputStream());
	}

	/**
	 * All bytes written so far.
	 */
	public byte[] toByteArray() throws IOException {
		flush();
		return ((ByteArrayOutputStream) out).toByteArray();
	}
}
