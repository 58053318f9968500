package nl.ixvodex.util.function;

/**
 * A {@link java.util.function.BiConsumer} that may throw the checked exception E.
 */
@FunctionalInterface
public interface BiConsumer<T, U, E extends Throwable> {

	void accept(T t, U u) throws E;
}
