package nl.ixvodex.util.function;

/**
 * A {@link java.util.function.Consumer} that may throw the checked exception E.
 */
@FunctionalInterface
public interface Consumer<T, E extends Throwable> {

	void accept(T t) throws E;
}
