/*
 * Lets an object be handed the Period it should use, through one setter.
 */
package nl.ixvodex.util;

public interface PeriodConsumer {
	void setPeriod(Period period);
}
