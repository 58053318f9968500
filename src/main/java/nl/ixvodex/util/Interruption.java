package nl.ixvodex.util;

/**
 * Thrown when the current thread has been interrupted, so the work in progress stops.
 */
public class Interruption extends RuntimeException {

	public Interruption() {
		super("Interrupted");
	}
}
