package nl.ixvodex.util;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

public final class LogUtils {

	private LogUtils() {
	}

	/**
	 * Sets the level of the logger named after the class.
	 */
	public static void setLevel(Class<?> clazz, Level level) {
		Configurator.setLevel(clazz.getName(), level);
	}
}
