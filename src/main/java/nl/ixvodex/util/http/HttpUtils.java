package nl.ixvodex.util.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import nl.ixvodex.util.function.Consumer;

public final class HttpUtils {

	private HttpUtils() {
	}

	/**
	 * Opens an http(s) connection; nothing is sent before the first request for the response.
	 */
	public static AutoCloseableHttpURLConnection openConnection(URL url) throws IOException {
		return openConnection(url, connection -> {});
	}

	/**
	 * As {@link #openConnection(URL)}; configurer sets up the request (method, headers,
	 * timeouts, body) before the connection is returned.
	 */
	public static AutoCloseableHttpURLConnection openConnection(URL url, Consumer<URLConnection, IOException> configurer) throws IOException {
		URLConnection connection = url.openConnection();
		if (!(connection instanceof HttpURLConnection)) throw new IOException("Not an http(s) url: " + url);
		AutoCloseableHttpURLConnection res = new AutoCloseableHttpURLConnection((HttpURLConnection) connection);
		try {
			configurer.accept(connection);
		} catch (IOException | RuntimeException e) {
			res.close();
			throw e;
		}
		return res;
	}
}
