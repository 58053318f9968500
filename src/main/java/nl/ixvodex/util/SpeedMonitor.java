package nl.ixvodex.util;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Counts the bytes read and logs the speed at most once per interval.
 */
public final class SpeedMonitor {
	private static final Logger log = LogManager.getLogger();
	private final long intervalMillis;
	private final AtomicLong bytes = new AtomicLong();
	private long startTime = System.currentTimeMillis();
}
