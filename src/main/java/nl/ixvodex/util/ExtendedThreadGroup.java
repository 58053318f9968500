package nl.ixvodex.util;

/**
 * Thread group of {@link ExtendedThread}s; SYSTEM is the root for background threads of the
 * libraries.
 */
public class ExtendedThreadGroup extends ThreadGroup {

	public static final ExtendedThreadGroup SYSTEM = new ExtendedThreadGroup("system");

	private ExtendedThreadGroup(String name) {
		super(name);
	}

	public ExtendedThreadGroup(ExtendedThreadGroup parent, String name) {
		super(parent, name);
	}
}
