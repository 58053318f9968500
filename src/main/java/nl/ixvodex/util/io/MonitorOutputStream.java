package nl.ixvodex.util.io;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import nl.ixvodex.util.ThreadUtils;

/**
 * Buffered output stream that stops with {@link nl.ixvodex.util.Interruption} when the writing
 * thread is interrupted, so a long download or export can be cancelled.
 */
public class MonitorOutputStream extends BufferedOutputStream {

	public MonitorOutputStream(OutputStream out) {
		super(out, 64 * 1024);
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		ThreadUtils.checkInterrupted();
		super.write(b, off, len);
	}
}
