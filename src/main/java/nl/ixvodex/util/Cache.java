package nl.ixvodex.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiPredicate;

/**
 * Thread-safe cache that drops the least recently used entries when the memory sizes of the
 * entries add up to more than an eighth of the maximum heap.
 */
public final class Cache<K, V> {
	private final long maxMemorySize = Runtime.getRuntime().maxMemory() / 8;
	private final LinkedHashMap<K, Entry<V>> map = new LinkedHashMap<>(16, 0.75f, true);
	private long memorySize = 0;

	private record Entry<V>(V value, long memorySize) {
	}

	/**
	 * The cached value, null when absent.
	 */
	public synchronized V get(K key) {
		Entry<V> entry = map.get(key);
		return entry == null ? null : entry.value;
	}

	/**
	 * Caches the value, with the bytes of memory the key and value hold, and returns it.
	 */
	public synchronized V cache(K key, V value, long memorySize) {
		Entry<V> old = map.put(key, new Entry<>(value, memorySize));
		if (old != null) this.memorySize -= old.memorySize;
		this.memorySize += memorySize;
		for (Iterator<Entry<V>> it = map.values().iterator(); this.memorySize > maxMemorySize && it.hasNext(); ) {
			Entry<V> eldest = it.next();
			if (eldest.value == value) continue;
			this.memorySize -= eldest.memorySize;
			it.remove();
		}
		return value;
	}

	/**
	 * Removes the entries that match the filter.
	 */
	public synchronized void removeAll(BiPredicate<? super K, ? super V> filter) {
		for (Iterator<Map.Entry<K, Entry<V>>> it = map.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<K, Entry<V>> e = it.next();
			if (!filter.test(e.getKey(), e.getValue().value)) continue;
			memorySize -= e.getValue().memorySize;
			it.remove();
		}
	}
}
