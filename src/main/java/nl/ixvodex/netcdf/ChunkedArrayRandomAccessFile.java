/*
 * Presents an array of equally sized byte chunks in memory as a ucar RandomAccessFile that can be
 * both read and written. The base class's buffer fields always point at the chunk holding the
 * current position, so its own buffered reads and writes land directly in the chunk data. read_
 * and readToByteChannel copy straight from the chunks, and writes that leave the current chunk go
 * through copyToChunks, which adds zero-filled chunks as needed. searchForward briefly swaps in a
 * separate 1024-byte buffer, and close trims the chunks to the exact length so that getChunks
 * returns only the bytes written.
 */
package nl.ixvodex.netcdf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.ObjectUtils;

import ucar.unidata.io.KMPMatch;
import ucar.unidata.io.RandomAccessFile;

/** Chunked array backed RandomAccessFile with fixed chunk size. */
public class ChunkedArrayRandomAccessFile extends RandomAccessFile {

  /**
   * Taken from the first chunk, or 8192 when there are none; all the index arithmetic divides
   * positions by it, so every chunk except the last is taken to have this size.
   */
  private final int chunkSize;
  protected byte[][] chunks;
  /**
   * Logical size in bytes; writes grow it, and close uses it to trim the chunks.
   */
  private long length;
  private byte[] searchBuffer = null;

  public ChunkedArrayRandomAccessFile(final String filename, final byte[][] chunks) {
    // The base buffer size is kept at a minimum because the buffer is replaced by chunk arrays
    // right away.
    super(1);
    Arguments.require.notNull(filename);
    this.chunks = ObjectUtils.unsafe(chunks);
    this.chunkSize = chunks.length == 0 ? 8192 : chunks[0].length;
    this.length = ByteArrayUtils.countElements(chunks);
    location = filename;
    file = null;
    // The buffer is the first chunk itself rather than a copy, so base-class writes within it
    // change the chunk data directly.
    buffer = chunks.length == 0 ? Clasz.bytes.emptyArray() : chunks[0];
    bufferStart = 0;
    dataSize = buffer.length;
    dataEnd = dataSize;
    endOfFile = length == 0;
    filePosition = 0;
  }

  @Override
  public long length() {
    return length;
  }

  /**
   * Ignored: the buffer size is always the size of the chunk being viewed.
   */
  public void setBufferSize(final int bufferSize) {
    // no need to support this method
  }

  @Override
  public void seek(final long pos) throws IOException {
    if (pos < 0) {
      throw new IOException("Negative seek offset");
    }

    // The end-of-file flag and the position are updated before either early return, so both stay
    // current even when the buffer does not move.
    endOfFile = pos >= length;
    filePosition = pos;
    // Already inside the current chunk: the buffer stays as it is.
    if (pos >= bufferStart && pos < dataEnd) {
      return;
    }
    // Past the end there is no chunk to show, so the old buffer is kept and reads return 0 through
    // the end-of-file flag.
    if (pos >= length) {
      return;
    }
    // With chunkSize 8192 and pos 20000: chunk index 2, bufferStart 16384, and dataEnd is 16384
    // plus that chunk's length.
    int chunkIdx = (int) (pos / chunkSize);
    buffer = chunks[chunkIdx];
    bufferStart = pos / chunkSize * chunkSize;
    dataSize = buffer.length;
    dataEnd = bufferStart + dataSize;
  }

  @Override
  protected int read_(final long pos, final byte[] b, final int offset, final int len) {
    if (len == 0) {
      return 0;
    }

    if (endOfFile) {
      return 0;
    }

    // Reads are cut at the logical length. With chunkSize 10, pos 7, len 15 and length 100: 3
    // bytes come from chunk 0 at offset 7, 10 from chunk 1 and the last 2 from chunk 2.
    int availLen = (int) Math.min(len, length - pos);
    final int fstIdx = (int) (pos / chunkSize);
    final int lstIdx = (int) ((pos + availLen - 1) / chunkSize);
    final int os = (int) (pos % chunkSize);

    final int fstLen = Math.min(availLen, chunks[fstIdx].length - os);
    int startPos = offset;
    System.arraycopy(chunks[fstIdx], os, b, startPos, fstLen);
    startPos += fstLen;
    int tl = fstLen;
    // The loop copies only the whole chunks between the first and the last.
    for (int i = fstIdx + 1; i < lstIdx; i++) {
      System.arraycopy(chunks[i], 0, b, startPos, chunkSize);
      startPos += chunkSize;
      tl += chunkSize;
    }

    // When the read spans more than one chunk, the last chunk supplies what is left after the
    // first and middle parts.
    if (fstIdx != lstIdx) {
      System.arraycopy(chunks[lstIdx], 0, b, startPos, availLen - tl);
    }
    return availLen;
  }

  @Override
  public long readToByteChannel(
      final WritableByteChannel dest, final long offset, final long nbytes) throws IOException {
    if (nbytes == 0) {
      return 0;
    }
    // Same split as read_, without the cut at the length: offset 25, 20 bytes and chunkSize 10
    // write 5 bytes of chunk 2, all of chunk 3 and 5 bytes of chunk 4, and return the count
    // requested.
    final int fstIdx = (int) (offset / chunkSize);
    final int lstIdx = (int) ((offset + nbytes - 1) / chunkSize);
    final int os = (int) (offset % chunkSize);

    dest.write(ByteBuffer.wrap(chunks[fstIdx], os, Math.min((int) nbytes, chunks[fstIdx].length - os)));
    for (int i = fstIdx + 1; i < lstIdx; i++) {
      dest.write(ByteBuffer.wrap(chunks[i]));
    }
    if (fstIdx != lstIdx) {
      dest.write(ByteBuffer.wrap(chunks[lstIdx], 0, (int) (offset + nbytes - (long) lstIdx * chunkSize)));
    }
    return nbytes;
  }

  @Override
  public boolean searchForward(final KMPMatch match, final int maxBytes) throws IOException {
    // The search buffer is allocated once, on first use, and kept for later searches.
    if (searchBuffer == null) {
      searchBuffer = new byte[1024];
    }

    // The base class search fills the buffer through readBuffer, so the search buffer stands in
    // for the chunk buffer while it runs.
    buffer = searchBuffer;
    try {
      readBuffer(filePosition);
      return super.searchForward(match, maxBytes);
    } finally {
      // dataEnd 0 makes seek skip its "already in buffer" return and point the buffer back at the
      // chunk for the position where the search stopped.
      dataEnd = 0;
      buffer = Clasz.bytes.emptyArray();
      seek(filePosition);
    }
  }

  @Override
  protected void readBuffer(final long pos) throws IOException {
    // readBuffer should only be reached during searchForward; every other read is served from the
    // chunks.
    assert buffer == searchBuffer;
    super.readBuffer(pos);
  }

  @Override
  public void write(final int b) throws IOException {
    // Within the current chunk the byte goes straight into it, because the buffer is that chunk.
    if (filePosition < dataEnd) {
      buffer[(int) (filePosition - bufferStart)] = (byte) b;
      filePosition++;
      length = Math.max(length, filePosition);
      return;
    }

    // Outside the current chunk the byte goes through copyToChunks, which may add chunks, and the
    // seek then moves the buffer to the new position.
    copyToChunks(filePosition, new byte[]{(byte) b}, 0, 1);
    seek(filePosition + 1);
  }

  @Override
  public void writeBytes(final byte[] b, final int offset, final int len) throws IOException {
    // Only a write that ends before dataEnd goes into the current chunk; one ending exactly at its
    // end also takes the copyToChunks path.
    if (filePosition + len < dataEnd) {
      final int startPos = (int) (filePosition - bufferStart);
      System.arraycopy(b, offset, buffer, startPos, len);
      filePosition += len;
      length = Math.max(length, filePosition);
      return;
    }

    copyToChunks(filePosition, b, offset, len);
    seek(filePosition + len);
  }

  private void copyToChunks(final long pos, final byte[] b, final int offset, final int len) {
    if (len == 0) {
      return;
    }
    final int fstIdx = (int) (pos / chunkSize);
    final int lstIdx = (int) ((pos + len - 1) / chunkSize);

    // Chunks in use, rounded up: length 20000 with chunkSize 8192 gives 3.
    int chunkLen = (int) (length / chunkSize);
    if (length % chunkSize != 0) {
      chunkLen++;
    }

    // Chunks added past the last one in use are zero-filled and full-sized, so skipped gaps read
    // back as zeros.
    if (lstIdx >= chunkLen) {
      chunks = Clasz.byteArrays.ensureCapacity(chunks, chunkLen, lstIdx + 1);
      for (int i = chunkLen; i <= lstIdx; i++) {
        chunks[i] = new byte[chunkSize];
      }
    }

    final int os = (int) (pos % chunkSize);

    int fstLen = Math.min(len, chunks[fstIdx].length - os);
    System.arraycopy(b, offset, chunks[fstIdx], os, fstLen);
    for (int i = fstIdx + 1; i < lstIdx; i++) {
      System.arraycopy(b, offset + fstLen, chunks[i], 0, chunkSize);
      fstLen += chunkSize;
    }
    System.arraycopy(b, offset + fstLen, chunks[lstIdx], 0, len - fstLen);

    // A write that ends before the current length leaves the length unchanged.
    length = Math.max(length, pos + len);
  }

  @Override
  public void close() throws IOException {
    // Trims the array to the chunks in use and the last chunk to its used bytes: length 20000 with
    // chunkSize 8192 leaves 3 chunks, the last one 3616 bytes long.
    int chunkLen = (int) (length / chunkSize);
    int chunkLenOs = (int) (length % chunkSize);
    if (chunkLenOs != 0) {
      chunkLen++;
    }
    chunks =
        Clasz.byteArrays.copyOfArrayRange(
            chunks, 0, chunkLen);
    if (chunkLenOs != 0) {
      chunks[chunkLen - 1] = Clasz.bytes
          .copyOfArrayRange(chunks[chunkLen - 1], 0, chunkLenOs);
    }
  }

  @Override
  public void flush() throws IOException {
    // Only clears the modified flag, because all written bytes already sit in the chunks.
    bufferModified = false;
  }

  /**
   * Returns the chunk array in use; after close, its chunks together hold exactly length bytes.
   */
  public byte[][] getChunks() {
    return ObjectUtils.unsafe(chunks);
  }
}
