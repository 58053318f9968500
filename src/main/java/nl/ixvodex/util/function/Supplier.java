package nl.ixvodex.util.function;

/**
 * A {@link java.util.function.Supplier} that may throw the checked exception E.
 */
@FunctionalInterface
public interface Supplier<T, E extends Throwable> {

	T get() throws E;
}
