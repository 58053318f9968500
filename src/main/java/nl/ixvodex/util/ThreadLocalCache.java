package nl.ixvodex.util;

/**
 * Keeps one value per thread, e.g. a reusable buffer. Values of more than 16 MiB are not kept, so
 * idle threads do not hold large buffers.
 */
public final class ThreadLocalCache<T> {
	private static final long MAX_MEMORY_SIZE = 16L * 1024 * 1024;
	private final ThreadLocal<T> value = new ThreadLocal<>();

	/**
	 * The value kept for this thread, null when none.
	 */
	public T get() {
		return value.get();
	}

	public void set(T value, long memorySize) {
		if (memorySize > MAX_MEMORY_SIZE) this.value.remove();
		else this.value.set(value);
	}
}
