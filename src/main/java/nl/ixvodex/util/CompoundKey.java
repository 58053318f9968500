package nl.ixvodex.util;

/**
 * Map key made of two parts.
 */
@SuppressWarnings("rawtypes")
public record CompoundKey<T, U>(T key0, U key1) implements Key {

	public static final Clasz<CompoundKey> clasz = Clasz.get(CompoundKey.class);

	public T getKey0() {
		return key0;
	}

	public U getKey1() {
		return key1;
	}
}
