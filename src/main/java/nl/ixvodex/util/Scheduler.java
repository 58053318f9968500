package nl.ixvodex.util;

/**
 * Runs a task at most once per interval, for loops that poll.
 */
public final class Scheduler {
	private final long intervalMillis;
	private long dueTime;
}
