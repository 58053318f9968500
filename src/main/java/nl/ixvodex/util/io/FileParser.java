package nl.ixvodex.util.io;

import java.io.File;

/**
 * Reads a file and hands what it finds to a consumer, e.g. a time series content handler.
 */
public interface FileParser<T> {
	void parse(File file, T consumer) throws Exception;
}
