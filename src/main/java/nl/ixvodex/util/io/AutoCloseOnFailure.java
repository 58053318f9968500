package nl.ixvodex.util.io;

/**
 * Closes a resource when the block that opened it ends without
 * {@link #markSuccessful()}, e.g. by an exception:
 * {@code try (AutoCloseOnFailure g = new AutoCloseOnFailure(open())) { ...; return g.markSuccessful(); }}.
 */
public final class AutoCloseOnFailure implements AutoCloseable {
	private final AutoCloseable resource;
	private boolean successful = false;

	public AutoCloseOnFailure(AutoCloseable resource) {
		this.resource = resource;
	}

	/**
	 * Keeps the resource open and returns it.
	 */
	public AutoCloseable markSuccessful() {
		successful = true;
		return resource;
	}

	@Override
	public void close() throws Exception {
		if (!successful && resource != null) resource.close();
	}
}
