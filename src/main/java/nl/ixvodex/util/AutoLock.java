package nl.ixvodex.util;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Reentrant lock for try-with-resources: {@code try (AutoLock l = lock.lock()) {...}}.
 */
public final class AutoLock implements AutoCloseable {
	private final ReentrantLock lock = new ReentrantLock();
	private final String name;

	/**
	 * Releases the lock.
	 */
	@Override
	public void close() {
		lock.unlock();
	}

	@Override
	public String toString() {
		return name;
	}
}
