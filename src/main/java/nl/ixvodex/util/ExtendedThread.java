package nl.ixvodex.util;

/**
 * Thread of an {@link ExtendedThreadGroup} that registers itself while it does work, see
 * {@link ThreadUtils#registerThread()}.
 */
public class ExtendedThread extends Thread {

	public ExtendedThread(ExtendedThreadGroup group, Runnable runnable, String name) {
		super(group, runnable, name);
	}

	/**
	 * Call before a task starts; pair with {@link #unregister()}.
	 */
	public void register() {
		ThreadUtils.REGISTERED_THREADS.add(this);
	}

	public void unregister() {
		ThreadUtils.REGISTERED_THREADS.remove(this);
	}
}
