package nl.ixvodex.util.io;

import java.io.File;

/**
 * Writes the given content to a file.
 */
public interface FileSerializer<T> {
	void serialize(T content, File file) throws Exception;
}
