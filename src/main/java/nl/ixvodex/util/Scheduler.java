package nl.ixvodex.util;

/**
 * Runs a task at most once per interval, for loops that poll.
 */
public final class Scheduler {
	private final long intervalMillis;
	private long dueTime;

	/**
	 * The first run is due after delayMillis, later ones intervalMillis after the previous run.
	 */
	public Scheduler(long delayMillis, long intervalMillis) {
		this.intervalMillis = intervalMillis;
		this.dueTime = System.currentTimeMillis() + delayMillis;
	}

	/**
	 * Runs the task when it is due.
	 */
	public synchronized void runIfDue(Runnable task) {
		long now = System.currentTimeMillis();
		if (now < dueTime) return;
		dueTime = now + intervalMillis;
		task.run();
	}
}
