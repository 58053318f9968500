package nl.ixvodex.util;

public final class ExceptionUtils {

	private ExceptionUtils() {
	}

	/**
	 * The message of the exception, its class name when it has none, followed by the messages of
	 * its causes.
	 */
	public static String getMessage(Throwable e) {
		StringBuilder res = new StringBuilder();
		for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
			String message = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
			if (res.indexOf(message) != -1) continue;
			if (res.length() > 0) res.append(", caused by: ");
			res.append(message);
		}
		return res.toString();
	}

	/**
	 * True when the message of the exception or of one of its causes contains text.
	 */
	public static boolean messageContains(Throwable e, String text) {
		for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (t.getMessage() != null && t.getMessage().contains(text)) return true;
		}
		return false;
	}

	/**
	 * @throws IllegalStateException when the condition holds
	 */
	public static void illegalStateWhen(boolean condition) {
		if (condition) throw new IllegalStateException();
	}

	/**
	 * Runs the runnable; a checked exception it throws is rethrown wrapped in a RuntimeException.
	 */
	public static void uncheck(nl.ixvodex.util.function.Runnable<?> runnable) {
		try {
			runnable.run();
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Throwable e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
