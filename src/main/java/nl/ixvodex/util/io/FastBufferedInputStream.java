/*
 * Counts the bytes the buffered stream hands out, skipped ones included. It reads DataInput-format
 * values through a DataInputStream that wraps this same stream, so those typed reads pass through
 * the counting read methods and show up in getBytesRead.
 */
package nl.ixvodex.util.io;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import nl.ixvodex.util.http.AutoCloseableHttpURLConnection;

/**
 * Buffered input stream that counts the bytes read and reads big-endian values in the format of
 * {@link java.io.DataInput}.
 */
public class FastBufferedInputStream extends BufferedInputStream {
	/**
	 * Wraps this, not the underlying stream, so typed reads share this buffer and its byte count.
	 */
	private final DataInputStream data = new DataInputStream(this);
	private long bytesRead = 0;

	public FastBufferedInputStream(InputStream in, int bufferSize) {
		super(in, bufferSize);
	}

	/**
	 * Stream of the body of the response.
	 */
	public static FastBufferedInputStream create(AutoCloseableHttpURLConnection connection) throws IOException {
		return new FastBufferedInputStream(connection.getInputStream(), 64 * 1024);
	}

	@Override
	public synchronized int read() throws IOException {
		int res = super.read();
		if (res != -1) bytesRead++;
		return res;
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		int res = super.read(b, off, len);
		// Only positive results are added, so a read of length 0 and the -1 at end of stream leave
		// the count unchanged.
		if (res > 0) bytesRead += res;
		return res;
	}

	@Override
	public synchronized long skip(long n) throws IOException {
		long res = super.skip(n);
		// Skipped bytes count as read, so getBytesRead stays the position from the start of the
		// stream.
		bytesRead += res;
		return res;
	}

	public long getBytesRead() {
		return bytesRead;
	}

	public boolean readBoolean() throws IOException {
		return data.readBoolean();
	}

	public byte readByte() throws IOException {
		return data.readByte();
	}

	public short readShort() throws IOException {
		return data.readShort();
	}

	public int readInt() throws IOException {
		return data.readInt();
	}

	public float readFloat() throws IOException {
		return data.readFloat();
	}

	public String readUTF() throws IOException {
		return data.readUTF();
	}
}
