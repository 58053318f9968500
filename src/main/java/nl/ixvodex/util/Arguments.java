package nl.ixvodex.util;

import java.util.Objects;

/**
 * Argument checks: {@code Arguments.require.notNull(a).notEquals(b, c)}.
 */
public final class Arguments {

	public static final Require require = new Require();

	public static final class Require {
	}
}
