package nl.ixvodex.util;

/**
 * Thrown when a configuration (e.g. the properties of an importer) is invalid or incomplete.
 */
public class ConfigException extends Exception {
	public ConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
