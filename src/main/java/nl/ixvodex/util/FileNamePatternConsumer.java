/*
 * Interface with one method, through which an implementer receives a WildcardPattern.
 */
package nl.ixvodex.util;

public interface FileNamePatternConsumer {
	void setFileNamePattern(WildcardPattern pattern);
}
