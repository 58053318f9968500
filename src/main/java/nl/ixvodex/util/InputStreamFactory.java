package nl.ixvodex.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Source that can be read more than once: every call opens a new stream from the start.
 */
@FunctionalInterface
public interface InputStreamFactory {

	InputStream newInputStream() throws IOException;
}
