/*
 * Lets an object be handed a Properties set, through one setter.
 */
package nl.ixvodex.util;

public interface PropertiesConsumer {
	void setProperties(Properties properties);
}
