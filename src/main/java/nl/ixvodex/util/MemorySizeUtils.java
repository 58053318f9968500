package nl.ixvodex.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Estimates of the memory held by objects. One top-level {@link #sizeOf(Object)} call counts an
 * object that is reached more than once only once (see {@link #isAlreadyCounted(Object)}).
 */
public final class MemorySizeUtils {
	/**
	 * Objects counted so far by the sizeOf call in progress on this thread, null outside one.
	 */
	private static final ThreadLocal<Set<Object>> COUNTED = new ThreadLocal<>();
}
