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

	public LineWriter(File file, Charset charset, Transaction transaction) throws IOException {
		writer = new OutputStreamWriter(FileUtils.newOutputStream(file, transaction), charset);
	}

	/**
	 * Writes the values separated by separator and a line end. A value that holds the separator, a
	 * quote or a line break is quoted, with its quotes doubled; null is written as an empty value.
	 */
	public void writeLine(String[] values, char separator) throws IOException {
		for (int i = 0; i < values.length; i++) {
			if (i > 0) writer.write(separator);
			String value = values[i] == null ? "" : values[i];
			if (value.indexOf(separator) == -1 && value.indexOf('"') == -1 && value.indexOf('\n') == -1 && value.indexOf('\r') == -1) writer.write(value);
			else writer.write('"' + value.replace("\"", "\"\"") + '"');
		}
		writer.write(System.lineSeparator());
	}

	@Override
	public void close() throws IOException {
		writer.close();
	}
}
