/*
 * Serves byte segments from either a wrapped resource or an in-memory byte array, and expands any
 * segment whose first byte is 2 into the float values that segment references. Such a segment is
 * parsed as a NetcdfVariableSectionReference and its values are read into a per-thread float
 * buffer. They are then packed into a per-thread byte buffer with a two-byte header followed by
 * big-endian floats; segments with any other first byte pass through unchanged. Caching,
 * background loading and storage comparison go to the reference when one can be read, and
 * otherwise to the wrapped resource. Every method checks the in-memory segment first and only then
 * uses wrappedResource.
 */
package nl.ixvodex.netcdf;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteOrder;

import javax.annotation.Nullable;

import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.BytesSegment;
import nl.ixvodex.util.BytesSegmentResource;
import nl.ixvodex.util.BytesSegmentResourceWrapper;
import nl.ixvodex.util.BytesSegmentsOutput;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ThreadLocalCache;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class NetcdfBytesSegmentResource implements BytesSegmentResource {

    public static final Clasz<NetcdfBytesSegmentResource> clasz = Clasz.get(NetcdfBytesSegmentResource.class);
    private final static Logger log = LogManager.getLogger();
    /**
     * Per-thread buffers that are reused across calls, so a segment returned by getSegment may be
     * overwritten by a later getSegment on the same thread.
     */
    private static final ThreadLocalCache<float[]> FLOAT_BUFFER_THREAD_LOCAL_CACHE = new ThreadLocalCache<>();
    private static final ThreadLocalCache<byte []> BYTE_BUFFER_THREAD_LOCAL_CACHE = new ThreadLocalCache<>();

    @Nullable private final BytesSegmentResource wrappedResource;
    @Nullable private final BytesSegment unsavedNetcdfVariableSectionReference;
    /**
     * Run when reading a referenced file throws FileNotFoundException; the byte-array constructor
     * sets it to Runnable.none().
     */
    private final nl.ixvodex.util.function.Runnable<Error> clearArchiveIntegrationGridsRunnable;

    public NetcdfBytesSegmentResource(
        BytesSegmentResource wrappedResource,
        nl.ixvodex.util.function.Runnable<Error> clearArchiveIntegrationGridsRunnable) {
        this.wrappedResource = wrappedResource;
        this.clearArchiveIntegrationGridsRunnable = clearArchiveIntegrationGridsRunnable;
        this.unsavedNetcdfVariableSectionReference = null;
    }

    /**
     * The whole array acts as the segment for every pos and length passed later, because
     * getWrappedSegment ignores them in this case.
     */
    public NetcdfBytesSegmentResource(byte[] bytes) {
        this.wrappedResource = null;
        this.unsavedNetcdfVariableSectionReference = new BytesSegment(bytes);
        this.clearArchiveIntegrationGridsRunnable = nl.ixvodex.util.function.Runnable.none();
    }

    @Override
    public BytesSegment getSegment(int pos, int length) throws IOException {
        return getSegment(pos, length, false);
    }

    /**
     * Returns null both when the wrapped resource has nothing ready yet and when reading throws an
     * IOException.
     */
    @Override
    public BytesSegment getSegmentNonBlocking(int pos, int length) {
        try {
            return getSegment(pos, length, true);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * varId and varSize are passed as pos and length to the wrapped lookup. An unavailable
     * segment, NONE, or a segment that is not a reference each yield Float.POSITIVE_INFINITY;
     * otherwise the single value at cellIndex is read from the reference.
     */
    public float getCellValue(int varId, int varSize, int cellIndex, boolean nonBlocking) throws IOException {

        var wrappedSegment = getWrappedSegment(varId, varSize, nonBlocking);
        if (wrappedSegment == null)
            return Float.POSITIVE_INFINITY;
        if (wrappedSegment == BytesSegment.NONE)
            return Float.POSITIVE_INFINITY;
        // type byte 2 marks a netcdf variable section reference
        if (wrappedSegment.bytes[0] != 2)
            return Float.POSITIVE_INFINITY;

        return NetcdfVariableSectionReference.read(wrappedSegment).readValue(cellIndex, nonBlocking);
    }

    /**
     * null means unavailable, either not ready in non-blocking mode or a missing file; NONE means
     * the reference could not supply its values. For example, a reference with 3 values becomes a
     * 14-byte segment: 2 header bytes plus 3 times 4.
     */
    @Nullable
    private BytesSegment getSegment(int pos, int length, boolean nonBlocking) throws IOException {
        BytesSegment wrappedSegment = getWrappedSegment(pos, length, nonBlocking);
        if (wrappedSegment == null)
            return null;
        if (wrappedSegment == BytesSegment.NONE)
            return BytesSegment.NONE;
        if (wrappedSegment.bytes[0] != 2)
            return wrappedSegment;

        final NetcdfVariableSectionReference reference = NetcdfVariableSectionReference.read(wrappedSegment);
        final int valueCount = reference.getValueCount();
        // The buffer may be longer than valueCount; toSegment uses only the first valueCount
        // entries.
        float[] floatBuffer = getFloatBuffer(valueCount);
        try {
            if (!reference.readValues(floatBuffer, nonBlocking))
                return BytesSegment.NONE;
        } catch (FileNotFoundException e) {
            // A missing file is not rethrown; the runnable is run and the caller gets null, as for
            // a segment that is not ready.
            clearArchiveIntegrationGridsRunnable.run();
            log.debug("File not found " + e.getMessage());
            return null;
        }
        return toSegment(floatBuffer, valueCount);
    }

    private static float[] getFloatBuffer(int valueCount) {
        float[] buffer = FLOAT_BUFFER_THREAD_LOCAL_CACHE.get();
        // A cached buffer is reused only when it is strictly longer than requested, so one of
        // exactly valueCount length is replaced by a fresh array.
        if (buffer != null && buffer.length > valueCount)
            return buffer;

        buffer = new float[valueCount];
        FLOAT_BUFFER_THREAD_LOCAL_CACHE.set(buffer, MemorySizeUtils.sizeOf(buffer));
        return buffer;
    }

    private static byte[] getByteBuffer(int size) {
        byte[] buffer = BYTE_BUFFER_THREAD_LOCAL_CACHE.get();
        if (buffer != null && buffer.length > size)
            return buffer;

        buffer = new byte[size];
        BYTE_BUFFER_THREAD_LOCAL_CACHE.set(buffer, MemorySizeUtils.sizeOf(buffer));
        return buffer;
    }

    @Nullable
    private BytesSegment getWrappedSegment(int pos, int length, boolean nonBlocking) throws IOException {

        // The field is copied to a local before the null check so that the check and the return
        // use the same value.
        BytesSegment unsavedNetcdfVariableSectionReference = this.unsavedNetcdfVariableSectionReference;
        if (unsavedNetcdfVariableSectionReference != null)
            return unsavedNetcdfVariableSectionReference;

        assert wrappedResource != null;

        if (nonBlocking)
            return wrappedResource.getSegmentNonBlocking(pos, length);

        return wrappedResource.getSegment(pos, length);
    }

    /**
     * Takes the floats from the thread-local float buffer and returns a view over the thread-local
     * byte buffer, so the result shares storage with later calls.
     */
    private static BytesSegment toSegment(float[] floatBuffer, int size) {
        int byteBufferSize = 2 + size * 4;
        var byteBuffer = getByteBuffer(byteBufferSize);

        int pos = 0;
        // The first byte is 0 rather than 2, so the expanded segment is never mistaken for a
        // reference by the type check in getSegment.
        byteBuffer[pos++] = 0;
        byteBuffer[pos++] = 4; // 4 bytes for the floats/ints

        // Writes size floats as size*4 bytes starting at offset 2, after the header.
        BinaryUtils.copy(floatBuffer, 0, size, byteBuffer, pos, size * 4, ByteOrder.BIG_ENDIAN);
        return new BytesSegment(byteBuffer, 0, byteBufferSize);
    }

    /**
     * In-memory data never needs loading. Lengths over 102400 bytes are handed straight to the
     * wrapped resource, because smaller ones may be references. Otherwise a non-blocking peek
     * decides: NONE or an IOException means a load is needed, while null or a non-reference means
     * it is not. A reference needs loading only when it is not cached.
     */
    @Override
    public boolean isLoadRequired(int pos, int length) {
        if (unsavedNetcdfVariableSectionReference != null)
            return false;

        assert wrappedResource != null;
        if (length > 100L * 1024L)
            return wrappedResource.isLoadRequired(pos, length);

        try {
            BytesSegment wrappedSegment = getWrappedSegment(pos, length, true);
            if (wrappedSegment == BytesSegment.NONE)
                return true;
            if (wrappedSegment == null)
                return false;
            if (wrappedSegment.bytes[0] != 2)
                return false;

            final NetcdfVariableSectionReference reference = NetcdfVariableSectionReference.read(wrappedSegment);
            return !reference.isCached();
        } catch (IOException e) {
            return true;
        }
    }

    @Override
    public long getDiskspace(int pos, int length) {
        // For in-memory data the requested length itself is reported as disk space.
        if (unsavedNetcdfVariableSectionReference != null)
            return length;

        assert wrappedResource != null;
        return wrappedResource.getDiskspace(pos, length);
    }

    @Override
    public long getMemorySize() {
        // Returns 0 when this object was already counted, so shared instances are not summed
        // twice.
        if (MemorySizeUtils.isAlreadyCounted(this))
            return 0;

        // Shallow sizes of this object and of its BytesSegment, plus the byte array.
        if (unsavedNetcdfVariableSectionReference != null)
            return clasz.getShallowMemorySize() + BytesSegment.clasz.getShallowMemorySize() + MemorySizeUtils.sizeOf(unsavedNetcdfVariableSectionReference.bytes);

        assert wrappedResource != null;
        return wrappedResource.getMemorySize();
    }

    @Override
    public boolean isInlined() {
        if (wrappedResource == null)
            return false;

        return wrappedResource.isInlined();
    }

    /**
     * Unwraps one BytesSegmentResourceWrapper level, then gives false for any type other than this
     * class. The assert makes that case fail when assertions are enabled. All comparisons use raw
     * reference bytes, never the expanded values.
     */
    @Override
    public boolean contentEquals(int pos, int length, BytesSegmentResource other, int otherPos, int otherLength) throws IOException {
        if (other instanceof BytesSegmentResourceWrapper) {
            other = ((BytesSegmentResourceWrapper) other).getResource();
        }
        if (!(other instanceof NetcdfBytesSegmentResource)) {
            assert false;
            return false;
        }
        final NetcdfBytesSegmentResource o = (NetcdfBytesSegmentResource) other;

        if (unsavedNetcdfVariableSectionReference != null && o.unsavedNetcdfVariableSectionReference != null)
            return unsavedNetcdfVariableSectionReference.contentEquals(o.unsavedNetcdfVariableSectionReference);

        // In the mixed cases the in-memory bytes are compared with the other side's raw segment
        // fetched with blocking reads.
        if (unsavedNetcdfVariableSectionReference != null) {
            assert o.wrappedResource != null;
            return unsavedNetcdfVariableSectionReference.contentEquals(o.wrappedResource.getSegment(otherPos, otherLength));
        }

        if (o.unsavedNetcdfVariableSectionReference != null) {
            assert wrappedResource != null;
            return o.unsavedNetcdfVariableSectionReference.contentEquals(wrappedResource.getSegment(pos, length));
        }

        assert wrappedResource != null;
        return wrappedResource.contentEquals(pos, length, o.wrappedResource, otherPos, otherLength);
    }

    @Override
    public CompareStorage compareStorage(int pos, int length, BytesSegmentResource other, int otherPos, int otherLength) throws IOException {
        // When both lengths are below 1024, references from non-blocking lookups are compared by
        // chunk, then by file. If either side is not a reference, or not this class, the wrapped
        // resources decide instead.
        if (length < 1024 && otherLength < 1024) {
            final NetcdfVariableSectionReference reference = getNetcdfVariableSectionReference(pos, length, true);
            final NetcdfVariableSectionReference otherReference = other instanceof NetcdfBytesSegmentResource ?
                ((NetcdfBytesSegmentResource) other).getNetcdfVariableSectionReference(otherPos, otherLength, true) : null;
            if (reference != null && otherReference != null) {
                if (reference.isStoredInSameChunk(otherReference))
                    return CompareStorage.SAME_SEGMENT;

                if (reference.isStoredInSameFile(otherReference))
                    return CompareStorage.SAME_FILE;

                return CompareStorage.DIFFERENT_FILE;
            }
        }

        // An in-memory resource that is not a reference on both sides always compares as
        // DIFFERENT.
        if (wrappedResource == null)
            return CompareStorage.DIFFERENT;

        // Unwraps the other side so that the wrapped resources compare like with like; an
        // in-memory other passes null.
        if (other instanceof NetcdfBytesSegmentResource)
            other = ((NetcdfBytesSegmentResource) other).wrappedResource;

        return wrappedResource.compareStorage(pos, length, other, otherPos, otherLength);
    }

    /**
     * Returns null for any IOException, an unavailable or NONE segment, or a first byte other than
     * 2. In-memory bytes are parsed without the type-byte check.
     */
    @Nullable
    public NetcdfVariableSectionReference getNetcdfVariableSectionReference(int pos, int length, boolean nonBlocking) {
        try {
            if (unsavedNetcdfVariableSectionReference != null)
                return NetcdfVariableSectionReference.read(unsavedNetcdfVariableSectionReference);

            BytesSegmentResource wrappedResource = this.wrappedResource;
            if (wrappedResource == null)
                return null;

            // Segments longer than 2048 bytes are assumed not to be references and are never
            // fetched here.
            if (length > 2048)
                return null;

            BytesSegment segment = nonBlocking ? wrappedResource.getSegmentNonBlocking(pos, length) : wrappedResource.getSegment(pos, length);
            if (segment == null)
                return null;
            if (segment == BytesSegment.NONE)
                return null;
            if (segment.bytes[0] != 2)
                return null;

            return NetcdfVariableSectionReference.read(segment);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes the raw wrapped bytes, not expanded values, with a blocking read; returns false only
     * when no segment is available.
     */
    public boolean writeSegment(int pos, int length, BytesSegmentsOutput out) throws IOException {
        BytesSegment wrappedSegment = getWrappedSegment(pos, length, false);
        if (wrappedSegment == null)
            return false;

        out.write(wrappedSegment.bytes, wrappedSegment.pos, wrappedSegment.length);
        return true;
    }

    /**
     * A readable reference caches its data itself; otherwise the wrapped resource loads, and 0 is
     * returned when there is none.
     */
    @Override
    public long loadInBackground(int pos, int length, int priority) {
        final NetcdfVariableSectionReference reference = getNetcdfVariableSectionReference(pos, length, true);
        if (reference!= null)
            return reference.cacheInBackground(priority);

        if (wrappedResource == null)
            return 0L;

        return wrappedResource.loadInBackground(pos, length, priority);
    }

    public void openFileInBackground(int pos, int length) throws IOException {
        final NetcdfVariableSectionReference reference = getNetcdfVariableSectionReference(pos, length, true);
        if (reference == null)
            return;

        reference.openFileInBackground();
    }

    /**
     * The reference lookup blocks here, so only a missing wrapped resource, a non-reference or a
     * length over 2048 falls through to the wrapped load.
     */
    @Override
    public void load(int pos, int length) throws IOException {
        final NetcdfVariableSectionReference reference = getNetcdfVariableSectionReference(pos, length, false);
        if (reference != null) {
            reference.cache();
            return;
        }

        if (wrappedResource == null)
            return;

        wrappedResource.load(pos, length);
    }

}
