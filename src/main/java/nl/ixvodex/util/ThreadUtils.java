package nl.ixvodex.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadUtils {

	/**
	 * Threads that said they are doing work, see {@link #registerThread()}.
	 */
	static final Set<Thread> REGISTERED_THREADS = ConcurrentHashMap.newKeySet();

	private ThreadUtils() {
	}

	/**
	 * @throws Interruption when the current thread has been interrupted; the interrupt flag stays
	 * set
	 */
	public static void checkInterrupted() {
		if (Thread.currentThread().isInterrupted()) throw new Interruption();
	}

	/**
	 * Sleeps the given ms.
	 *
	 * @throws Interruption when the thread is interrupted while sleeping; the interrupt flag is set
	 * again
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new Interruption();
		}
	}

	/**
	 * Registers the current thread as a working thread of the application, e.g. the main thread
	 * of a command-line tool.
	 */
	public static void registerThread() {
		REGISTERED_THREADS.add(Thread.currentThread());
	}

	/**
	 * Factory of daemon {@link ExtendedThread}s in the group with the given priority, named
	 * name + "_" + a sequence number.
	 */
	public static ThreadFactory newExecutorThreadFactory(ExtendedThreadGroup group, int priority, String name) {
		AtomicInteger count = new AtomicInteger();
		return runnable -> {
			Thread res = newThread(group, runnable, name + "_" + count.incrementAndGet());
			res.setPriority(priority);
			return res;
		};
	}

	/**
	 * New, not yet started, daemon {@link ExtendedThread}.
	 */
	public static Thread newThread(ExtendedThreadGroup group, Runnable runnable, String name) {
		Thread res = new ExtendedThread(group, runnable, name);
		res.setDaemon(true);
		return res;
	}
}
