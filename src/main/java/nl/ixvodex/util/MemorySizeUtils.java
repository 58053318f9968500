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

	private MemorySizeUtils() {
	}

	/**
	 * True when the object has already been counted by the sizeOf call in progress on this thread;
	 * otherwise marks it as counted.
	 */
	public static boolean isAlreadyCounted(Object object) {
		Set<Object> counted = COUNTED.get();
		return counted != null && !counted.add(object);
	}

	/**
	 * Estimated bytes of the object and what it holds: arrays, strings and ucar arrays by their
	 * length, {@link MemorySizeProvider}s by themselves, tuples by their parts, other objects by
	 * their shallow size.
	 */
	public static long sizeOf(Object object) {
		if (object == null) return 0;
		if (COUNTED.get() != null) return sizeOfCounted(object);
		COUNTED.set(Collections.newSetFromMap(new IdentityHashMap<>()));
		try {
			return sizeOfCounted(object);
		} finally {
			COUNTED.remove();
		}
	}

	private static long sizeOfCounted(Object object) {
		if (object instanceof MemorySizeProvider) return ((MemorySizeProvider) object).getMemorySize();
		if (isAlreadyCounted(object)) return 0;
		if (object instanceof String) return align(24) + align(16 + ((String) object).length());
		if (object instanceof ucar.ma2.Array) return 64 + align(16 + ((ucar.ma2.Array) object).getSizeBytes());
		if (object instanceof TripleBox) {
			TripleBox<?, ?, ?> box = (TripleBox<?, ?, ?>) object;
			return 24 + sizeOfCounted(box.value0()) + sizeOfCounted(box.value1()) + sizeOfCounted(box.value2());
		}
		Class<?> type = object.getClass();
		if (!type.isArray()) return Clasz.get(type).getShallowMemorySize();
		int length = java.lang.reflect.Array.getLength(object);
		Class<?> c = type.getComponentType();
		int elementSize = c == long.class || c == double.class ? 8 : c == byte.class || c == boolean.class ? 1 : c == short.class || c == char.class ? 2 : 4;
		return align(16 + (long) length * elementSize);
	}

	private static long align(long size) {
		return (size + 7) / 8 * 8;
	}
}
