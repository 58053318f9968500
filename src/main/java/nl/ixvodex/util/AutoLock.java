package nl.ixvodex.util;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Reentrant lock for try-with-resources: {@code try (AutoLock l = lock.lock()) {...}}.
 */
public final class AutoLock implements AutoCloseable {
	private final ReentrantLock lock = new ReentrantLock();
	private final String name;

	public AutoLock(String name) {
		this.name = name;
	}

	/**
	 * Waits for the lock.
	 *
	 * @throws Interruption when the thread is interrupted while waiting
	 */
	public AutoLock lock() {
		try {
			lock.lockInterruptibly();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new Interruption();
		}
		return this;
	}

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
