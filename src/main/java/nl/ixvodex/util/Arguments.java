package nl.ixvodex.util;

import java.util.Objects;

/**
 * Argument checks: {@code Arguments.require.notNull(a).notEquals(b, c)}.
 */
public final class Arguments {

	public static final Require require = new Require();

	private Arguments() {
	}

	public static final class Require {

		private Require() {
		}

		/**
		 * @throws IllegalArgumentException when the argument is null
		 */
		public Require notNull(Object argument) {
			if (argument == null) throw new IllegalArgumentException("Argument is null");
			return this;
		}

		/**
		 * @throws IllegalArgumentException when the two are equal
		 */
		public Require notEquals(Object a, Object b) {
			if (Objects.equals(a, b)) throw new IllegalArgumentException("Argument equals " + a);
			return this;
		}
	}
}
