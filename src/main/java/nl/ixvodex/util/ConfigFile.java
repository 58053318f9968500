package nl.ixvodex.util;

/**
 * A configuration file, to report errors in it; NONE stands for configuration without a file.
 */
public final class ConfigFile {

	public static final ConfigFile NONE = new ConfigFile();

	private ConfigFile() {
	}

	/**
	 * Creates (does not throw) the exception for an error in this configuration; the message is
	 * formatted with {@link String#format}.
	 */
	public ConfigException error(String format, Object... args) {
		return new ConfigException(String.format(format, args), null);
	}
}
