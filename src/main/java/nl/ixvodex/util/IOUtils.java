package nl.ixvodex.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public final class IOUtils {

	private IOUtils() {
	}

	/**
	 * Reads the whole stream into chunks of chunkSize bytes; only the last chunk may be shorter.
	 */
	public static byte[][] readChunks(InputStreamFactory factory, int chunkSize) throws IOException {
		ArrayList<byte[]> chunks = new ArrayList<>();
		try (InputStream in = factory.newInputStream()) {
			while (true) {
				byte[] chunk = in.readNBytes(chunkSize);
				if (chunk.length > 0) chunks.add(chunk);
				if (chunk.length < chunkSize) break;
			}
		}
		return chunks.toArray(new byte[0][]);
	}

	/**
	 * Reads the rest of the stream as UTF-8 text; null when the stream is empty.
	 *
	 * @param name of the stream, for error messages
	 */
	public static String readText(InputStream in, String name) throws IOException {
		try {
			byte[] bytes = in.readAllBytes();
			return bytes.length == 0 ? null : new String(bytes, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IOException("Can not read " + name + ": " + e.getMessage(), e);
		}
	}
}
