package nl.ixvodex.util.output;

/**
 * Out parameter: a method hands a second result back to its caller through it.
 */
@FunctionalInterface
public interface Output<T> {

	void set(T value);
}
