package nl.ixvodex.util;

import java.util.Map;

import nl.ixvodex.util.function.BiConsumer;
import nl.ixvodex.util.function.Consumer;

public final class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * Adds a new entry to the map.
	 *
	 * @throws IllegalArgumentException when the map already holds the key
	 */
	public static <K, V> void extend(Map<K, V> map, K key, V value) {
		if (map.putIfAbsent(key, value) != null) throw new IllegalArgumentException("Duplicate key " + key);
	}

	/**
	 * As {@link Iterable#forEach} for a consumer that may throw a checked exception.
	 */
	public static <T, E extends Throwable> void forEach(Iterable<T> iterable, Consumer<? super T, E> consumer) throws E {
		for (T t : iterable) consumer.accept(t);
	}

	/**
	 * As {@link Map#forEach} for a consumer that may throw a checked exception.
	 */
	public static <K, V, E extends Throwable> void forEach(Map<K, V> map, BiConsumer<? super K, ? super V, E> consumer) throws E {
		for (Map.Entry<K, V> entry : map.entrySet()) consumer.accept(entry.getKey(), entry.getValue());
	}
}
