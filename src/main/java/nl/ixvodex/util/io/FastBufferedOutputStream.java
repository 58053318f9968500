/*
 * Writes DataOutput-format big-endian values through a DataOutputStream that wraps this same
 * stream. Every value therefore goes into the 8192-byte buffer and reaches the wrapped stream on
 * flush, on close or when the buffer is full.
 */
package nl.ixvodex.util.io;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffered output stream that writes big-endian values in the format of
 * {@link java.io.DataOutput}.
 */
public class FastBufferedOutputStream extends BufferedOutputStream {
	/**
	 * Wraps this, so typed writes and plain write calls keep their order in one buffer.
	 */
	private final DataOutputStream data = new DataOutputStream(this);

	public FastBufferedOutputStream(OutputStream out) {
		super(out, 8192);
	}

	public void writeBoolean(boolean value) throws IOException {
		data.writeBoolean(value);
	}

	public void writeByte(int value) throws IOException {
		data.writeByte(value);
	}

	public void writeShort(int value) throws IOException {
		data.writeShort(value);
	}

	public void writeInt(int value) throws IOException {
		data.writeInt(value);
	}

	public void writeFloat(float value) throws IOException {
		data.writeFloat(value);
	}

	public void writeUTF(String value) throws IOException {
		data.writeUTF(value);
	}
}
