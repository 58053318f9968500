package nl.ixvodex.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Key that stands for one object instance, by a number unique within this JVM.
 */
public record IdentityKey(long id) implements Key {

	private static final AtomicLong COUNTER = new AtomicLong();

	/**
	 * Returns a number that no earlier call returned.
	 */
	public static long next() {
		return COUNTER.incrementAndGet();
	}
}
