package nl.ixvodex.util;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SystemUtils {
	private static final Logger log = LogManager.getLogger();
	private static final AtomicLong HANDLES = new AtomicLong();
	/**
	 * Resources between onAutoCloseableOpen and onAutoCloseableClose, by handle.
	 */
	private static final Map<Long, Object> OPEN_AUTO_CLOSEABLES = new ConcurrentHashMap<>();

	private SystemUtils() {
	}

	/**
	 * The environment variable; when it is not set, the variable named in upper case with '.'
	 * replaced by '_' (e.g. http.proxyHost gives HTTP_PROXYHOST).
	 */
	public static String getenv(String name) {
		String res = System.getenv(name);
		return res != null ? res : System.getenv(name.replace('.', '_').toUpperCase(Locale.ROOT));
	}

	/**
	 * True when running inside JUnit.
	 */
	public static boolean isUnitTestRunning() {
		for (StackTraceElement e : new Throwable().getStackTrace()) {
			if (e.getClassName().startsWith("org.junit.")) return true;
		}
		return false;
	}

	/**
	 * Registers an opened resource until {@link #onAutoCloseableClose(long, Object)} so resources
	 * left open can be found; returns the handle, or -1 when track is false.
	 */
	public static long onAutoCloseableOpen(Object autoCloseable, boolean track) {
		if (!track) return -1;
		long handle = HANDLES.incrementAndGet();
		OPEN_AUTO_CLOSEABLES.put(handle, autoCloseable);
		return handle;
	}

	public static void onAutoCloseableClose(long handle, Object autoCloseable) {
		if (handle == -1) return;
		if (OPEN_AUTO_CLOSEABLES.remove(handle) != autoCloseable) log.warn("Closed " + autoCloseable + " was not registered under handle " + handle);
	}
}
