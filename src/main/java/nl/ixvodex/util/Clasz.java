package nl.ixvodex.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;

/**
 * A class together with typed array helpers for it, so callers get typed empty arrays, copies and
 * collections without passing the class around.
 */
public class Clasz<T> {

	public static final Clasz<String> strings = get(String.class);
	public static final Clasz<URL> urls = get(URL.class);
	public static final Clasz<Long> boxedLongs = get(Long.class);
	public static final Clasz<Double> boxedDoubles = get(Double.class);
	public static final Clasz<byte[]> byteArrays = get(byte[].class);
	public static final Clasz<char[]> charArrays = get(char[].class);
	public static final Clasz<long[]> longArrays = get(long[].class);
	public static final Bytes bytes = new Bytes();
	public static final Ints ints = new Ints();
	public static final Longs longs = new Longs();
	public static final Floats floats = new Floats();
	public static final Doubles doubles = new Doubles();

	private final Class<T> type;
	private final T[] emptyArray;
	private long shallowMemorySize = -1;

	@SuppressWarnings("unchecked")
	Clasz(Class<T> type) {
		this.type = type;
		this.emptyArray = (T[]) Array.newInstance(type, 0);
	}

	public static <T> Clasz<T> get(Class<T> type) {
		return new Clasz<>(type);
	}

	/**
	 * For AutoValue classes: the value class and its builder class.
	 */
	public static <T, B> AutoValue<T, B> get(Class<T> type, Class<B> builderType) {
		return new AutoValue<>(type);
	}

	/**
	 * This clasz typed as a subtype, for generic types whose class literal is raw.
	 */
	@SuppressWarnings("unchecked")
	public <C extends T> Clasz<C> clasz() {
		return (Clasz<C>) this;
	}

	public T[] emptyArray() {
		return emptyArray;
	}

	public T[] copyOfArray(T[] array) {
		return array.length == 0 ? emptyArray : array.clone();
	}

	public T[] copyOfArrayRange(T[] array, int pos, int length) {
		return length == 0 ? emptyArray : Arrays.copyOfRange(array, pos, pos + length);
	}

	/**
	 * Returns the array itself when it holds at least minCapacity elements, otherwise a larger copy
	 * of which the first length elements are taken from the array.
	 */
	public T[] ensureCapacity(T[] array, int length, int minCapacity) {
		if (array.length >= minCapacity) return array;
		@SuppressWarnings("unchecked")
		T[] res = (T[]) Array.newInstance(type, Math.max(minCapacity, array.length * 2));
		System.arraycopy(array, 0, res, 0, length);
		return res;
	}

	public T[] newArrayFrom(Collection<? extends T> collection) {
		return collection.toArray(emptyArray);
	}

	public UniqueList<T> newUniqueList() {
		return new UniqueList<>();
	}

	@SafeVarargs
	public final UnmodifiableList<T> list(T... elements) {
		return new UnmodifiableList<>(elements.clone());
	}

	/**
	 * Estimated bytes of one instance without what its fields refer to: a 12-byte object header
	 * plus the fields (references count 4 bytes), rounded up to a multiple of 8.
	 */
	public long getShallowMemorySize() {
		if (shallowMemorySize != -1) return shallowMemorySize;
		if (type.isArray()) return shallowMemorySize = 16;
		long size = 12;
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers())) continue;
				Class<?> t = field.getType();
				size += t == long.class || t == double.class ? 8 : t == int.class || t == float.class || !t.isPrimitive() ? 4 : t == short.class || t == char.class ? 2 : 1;
			}
		}
		return shallowMemorySize = (size + 7) / 8 * 8;
	}

	/**
	 * Clasz of an AutoValue class that also knows the builder class.
	 */
	public static final class AutoValue<T, B> extends Clasz<T> {
		AutoValue(Class<T> type) {
			super(type);
		}
	}

	public static final class Bytes {
		private static final byte[] EMPTY = new byte[0];

		public byte[] emptyArray() {
			return EMPTY;
		}

		public byte[] copyOfArrayRange(byte[] array, int pos, int length) {
			return length == 0 ? EMPTY : Arrays.copyOfRange(array, pos, pos + length);
		}
	}

	public static final class Ints {
		private static final int[] EMPTY = new int[0];

		public int[] emptyArray() {
			return EMPTY;
		}

		public int[] copyOfArray(int[] array) {
			return array.length == 0 ? EMPTY : array.clone();
		}

		public IntUnmodifiableList list(int... elements) {
			return new IntUnmodifiableList(elements.clone());
		}

		public IntArrayBuilder newArrayBuilder() {
			return new IntArrayBuilder();
		}
	}

	public static final class Longs {
		private static final long[] EMPTY = new long[0];

		public long[] emptyArray() {
			return EMPTY;
		}

		public long[] copyOfArrayRange(long[] array, int pos, int length) {
			return length == 0 ? EMPTY : Arrays.copyOfRange(array, pos, pos + length);
		}
	}

	public static final class Floats {
		private static final float[] EMPTY = new float[0];

		public float[] emptyArray() {
			return EMPTY;
		}

		/**
		 * Copy of the array cut off or padded with zeros to the new length.
		 */
		public float[] resizeArray(float[] array, int length) {
			return length == 0 ? EMPTY : Arrays.copyOf(array, length);
		}
	}

	public static final class Doubles {
		public DoubleUnmodifiableList list(double... elements) {
			return new DoubleUnmodifiableList(elements.clone());
		}
	}
}
