package nl.ixvodex.util;

import java.util.HashMap;

/**
 * Map from keys to int values.
 */
public final class IntValueMap<K> {
	private final HashMap<K, Integer> map = new HashMap<>();

	/**
	 * Stores the value unless the key is present; returns the value that was present, or missing
	 * when there was none.
	 */
	public int putIfAbsent(K key, int value, int missing) {
		Integer res = map.putIfAbsent(key, value);
		return res == null ? missing : res;
	}

	/**
	 * Returns the value of the key, or missing when the key is absent.
	 */
	public int get(K key, int missing) {
		Integer res = map.get(key);
		return res == null ? missing : res;
	}
}
