/*
 * Interface with one method that receives a time-zero value as a long.
 */
package nl.ixvodex.util;

public interface TimeZeroConsumer {
	void setTimeZero(long timeZero);
}
