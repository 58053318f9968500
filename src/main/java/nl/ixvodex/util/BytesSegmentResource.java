package nl.ixvodex.util;

import java.io.IOException;

/**
 * Store of byte segments, each addressed by its position and length.
 */
public interface BytesSegmentResource {

	/**
	 * How two segments are stored relative to each other.
	 */
	enum CompareStorage {
		/** Both are read from the same stored segment. */
		SAME_SEGMENT,
		/** Both are stored in the same file, in different segments. */
		SAME_FILE,
		/** Both are stored in files, not the same one. */
		DIFFERENT_FILE,
		/** Nothing is shared. */
		DIFFERENT
	}

	/**
	 * Waits until the segment is available.
	 */
	BytesSegment getSegment(int pos, int length) throws IOException;

	/**
	 * The segment without waiting; null or {@link BytesSegment#NONE} when it is not available now.
	 */
	BytesSegment getSegmentNonBlocking(int pos, int length);

	/**
	 * True when the segment has to be loaded before it can be read without waiting.
	 */
	boolean isLoadRequired(int pos, int length);

	/**
	 * Makes the segment available, waiting until it is.
	 */
	void load(int pos, int length) throws IOException;

	/**
	 * Starts making the segment available without waiting; returns the estimated bytes of memory
	 * that takes.
	 */
	long loadInBackground(int pos, int length, int priority);

	/**
	 * Bytes the segment takes on disk.
	 */
	long getDiskspace(int pos, int length);

	/**
	 * Bytes of memory this resource holds.
	 */
	long getMemorySize();

	/**
	 * True when the segments are stored inside the resource itself rather than elsewhere.
	 */
	boolean isInlined();

	boolean contentEquals(int pos, int length, BytesSegmentResource other, int otherPos, int otherLength) throws IOException;

	CompareStorage compareStorage(int pos, int length, BytesSegmentResource other, int otherPos, int otherLength) throws IOException;
}
