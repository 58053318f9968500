package nl.ixvodex.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes byte segments one after the other to a stream.
 */
public class BytesSegmentsOutput {
	private final OutputStream out;

	public BytesSegmentsOutput(OutputStream out) {
		this.out = out;
	}

	/**
	 * Writes length bytes from pos of the array.
	 */
	public void write(byte[] bytes, int pos, int length) throws IOException {
		out.write(bytes, pos, length);
	}
}
