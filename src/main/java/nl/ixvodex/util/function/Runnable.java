package nl.ixvodex.util.function;

/**
 * A {@link java.lang.Runnable} that may throw the checked exception E.
 */
@FunctionalInterface
public interface Runnable<E extends Throwable> {

	void run() throws E;

	/**
	 * A runnable that does nothing.
	 */
	static Runnable<Error> none() {
		return () -> {};
	}
}
