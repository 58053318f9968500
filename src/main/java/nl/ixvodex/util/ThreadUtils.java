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
}
