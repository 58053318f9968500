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
}
