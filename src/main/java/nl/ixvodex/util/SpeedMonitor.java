/*
 * Callers on any thread report byte counts into an atomic total. The first call after the interval
 * has passed logs the total and the rate, then starts a new window.
 */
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

	public SpeedMonitor(long intervalMillis) {
		this.intervalMillis = intervalMillis;
	}

	public void logBytes(long count) {
		long total = bytes.addAndGet(count);
		long now = System.currentTimeMillis();
		long elapsed;
		synchronized (this) {
			elapsed = now - startTime;
			if (elapsed < intervalMillis) return;
			startTime = now;
			// Subtracting total rather than zeroing keeps bytes that other threads added meanwhile
			// for the next window.
			bytes.addAndGet(-total);
		}
		// Math.max keeps the divisor at least 1 ms, e.g. 5,000,000 bytes in 2000 ms gives
		// 2,500,000 bytes per second.
		log.info("Read " + ByteSize.toStringLazy(total) + " in " + elapsed + " ms, " + ByteSize.toStringLazy(total * 1000 / Math.max(1, elapsed)) + "/s");
	}
}
