// Stand-in for netCDF-Java 5's ucar.unidata.io.RandomAccessFile: own code written from how this module calls it
// (ChunkedArrayRandomAccessFile extends it and works on its protected buffer state).
package ucar.unidata.io;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * Buffered random access to a file. The buffer holds the bytes [bufferStart, dataEnd) of the file;
 * reads are served from it; a position outside it is brought in by {@link #readBuffer(long)}, or by
 * a subclass's {@link #seek(long)} that moves its own window.
 * Writes go straight to the file. Subclasses that keep the data elsewhere override seek, read_,
 * length and the write methods.
 */
public class RandomAccessFile implements AutoCloseable {
	public static final int BUFFER_SIZE = 8192;

	protected String location;
	protected java.io.RandomAccessFile file;
	protected byte[] buffer;
	protected long bufferStart;
	protected long dataEnd;
	protected int dataSize;
	protected boolean endOfFile;
	protected long filePosition;
	protected boolean bufferModified;
	protected boolean readonly = true;

	protected RandomAccessFile(int bufferSize) {
		buffer = new byte[Math.max(bufferSize, 1)];
	}

	public RandomAccessFile(String location, String mode) throws IOException {
		this(location, mode, BUFFER_SIZE);
	}

	/** mode "r" reads, "rw" reads and writes. */
	public RandomAccessFile(String location, String mode, int bufferSize) throws IOException {
		this(bufferSize);
		this.location = location;
		this.readonly = !mode.contains("w");
		this.file = new java.io.RandomAccessFile(new File(location), mode);
	}

	public String getLocation() {
		return location;
	}

	public long length() throws IOException {
		return file.length();
	}

	public void seek(long pos) throws IOException {
		if (pos < 0) throw new IOException("Negative seek offset");
		filePosition = pos;
		endOfFile = false;
	}

	/** Brings the current position into the buffer (a subclass's seek may move its own window); false at the end. */
	private boolean fill() throws IOException {
		if (filePosition >= bufferStart && filePosition < dataEnd) return true;
		seek(filePosition);
		if ((filePosition < bufferStart || filePosition >= dataEnd) && !endOfFile) readBuffer(filePosition);
		return filePosition >= bufferStart && filePosition < dataEnd;
	}

	/** Fills the buffer with the bytes from pos on. */
	protected void readBuffer(long pos) throws IOException {
		if (bufferModified) flush();
		bufferStart = pos;
		int n = read_(pos, buffer, 0, buffer.length);
		dataSize = Math.max(n, 0);
		dataEnd = pos + dataSize;
		endOfFile = dataSize < buffer.length;
	}

	/** Reads up to len bytes at pos from the underlying storage, without the buffer. */
	protected int read_(long pos, byte[] b, int offset, int len) throws IOException {
		file.seek(pos);
		int total = 0;
		while (total < len) {
			int n = file.read(b, offset + total, len - total);
			if (n < 0) break;
			total += n;
		}
		return total;
	}

	public int read() throws IOException {
		if (!fill()) return -1;
		return buffer[(int) (filePosition++ - bufferStart)] & 0xff;
	}

	/** Reads up to len bytes; returns the number read, -1 at the end of the file. */
	public int read(byte[] b, int off, int len) throws IOException {
		int total = 0;
		while (total < len) {
			if (!fill()) break;
			int n = (int) Math.min(len - total, dataEnd - filePosition);
			System.arraycopy(buffer, (int) (filePosition - bufferStart), b, off + total, n);
			filePosition += n;
			total += n;
		}
		return total == 0 && len > 0 ? -1 : total;
	}

	public void readFully(byte[] b) throws IOException {
		readFully(b, 0, b.length);
	}

	public void readFully(byte[] b, int off, int len) throws IOException {
		int n = read(b, off, len);
		if (n < len) throw new EOFException("Reading " + location + " at " + (filePosition - Math.max(n, 0)) + ": end of file after " + Math.max(n, 0) + " of " + len + " bytes");
	}

	/** Copies nbytes from offset to dest; returns the number of bytes copied. */
	public long readToByteChannel(WritableByteChannel dest, long offset, long nbytes) throws IOException {
		byte[] b = new byte[(int) Math.min(nbytes, 1 << 16)];
		long done = 0;
		seek(offset);
		while (done < nbytes) {
			int n = read(b, 0, (int) Math.min(b.length, nbytes - done));
			if (n <= 0) break;
			dest.write(ByteBuffer.wrap(b, 0, n));
			done += n;
		}
		return done;
	}

	/**
	 * Looks for the pattern from the current position on, at most maxBytes far (-1: to the end).
	 * Found: the position is at the start of the match. Not found: the position is at the end of
	 * the searched part.
	 */
	public boolean searchForward(KMPMatch match, int maxBytes) throws IOException {
		long end = maxBytes < 0 ? length() : Math.min(length(), filePosition + maxBytes);
		int m = match.getMatchLength();
		byte[] window = new byte[Math.max(BUFFER_SIZE, 2 * m)];
		long pos = filePosition;
		while (pos + m <= end) {
			int want = (int) Math.min(window.length, end - pos);
			seek(pos);
			int n = Math.max(read(window, 0, want), 0);
			int idx = match.indexOf(window, 0, n);
			if (idx >= 0) {
				seek(pos + idx);
				return true;
			}
			if (n < want || pos + n >= end) break;
			pos += n - m + 1;
		}
		seek(end);
		return false;
	}

	public void write(int b) throws IOException {
		writeBytes(new byte[] {(byte) b}, 0, 1);
	}

	public void writeBytes(byte[] b, int offset, int len) throws IOException {
		if (readonly) throw new IOException("File " + location + " is opened read-only");
		file.seek(filePosition);
		file.write(b, offset, len);
		if (filePosition < dataEnd && filePosition + len > bufferStart) dataEnd = bufferStart = dataSize = 0;
		filePosition += len;
	}

	public void flush() throws IOException {
		bufferModified = false;
	}

	@Override
	public void close() throws IOException {
		flush();
		if (file != null) file.close();
		file = null;
	}

	@Override
	public String toString() {
		return location;
	}
}
