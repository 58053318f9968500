package nl.ixvodex.util.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.Transaction;

/**
 * Writes a text file of separated values (e.g. CSV) line by line; the file appears only when the
 * transaction is committed.
 */
public final class LineWriter implements AutoCloseable {
	private final Writer writer;

	@Override
	public void close() throws IOException {
		writer.close();
	}
}
