/*
 * Wraps an HttpURLConnection so it can be used in try-with-resources, where close disconnects the
 * wrapped connection. Each override passes its call unchanged to the wrapped connection. Inherited
 * methods that are not overridden here use the wrapper's own HttpURLConnection fields instead.
 */
package nl.ixvodex.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.List;
import java.util.Map;

/**
 * An http connection for try-with-resources: close disconnects. Hands every call on to the
 * connection it wraps.
 */
public class AutoCloseableHttpURLConnection extends HttpURLConnection implements AutoCloseable {
	private final HttpURLConnection connection;

	/**
	 * Package-private, so wrappers are made inside nl.ixvodex.util.http. Passing the wrapped URL
	 * to super makes getURL on the wrapper report the same address.
	 */
	AutoCloseableHttpURLConnection(HttpURLConnection connection) {
		super(connection.getURL());
		this.connection = connection;
	}

	@Override
	public void close() {
		// close and disconnect make the same call, so closing after an explicit disconnect only
		// disconnects the wrapped connection again.
		connection.disconnect();
	}

	@Override
	public void connect() throws IOException {
		connection.connect();
	}

	@Override
	public void disconnect() {
		connection.disconnect();
	}

	@Override
	public boolean usingProxy() {
		return connection.usingProxy();
	}

	@Override
	public void setConnectTimeout(int timeout) {
		connection.setConnectTimeout(timeout);
	}

	@Override
	public void setReadTimeout(int timeout) {
		connection.setReadTimeout(timeout);
	}

	@Override
	public void setDoInput(boolean doInput) {
		connection.setDoInput(doInput);
	}

	@Override
	public void setRequestMethod(String method) throws ProtocolException {
		connection.setRequestMethod(method);
	}

	@Override
	public void setRequestProperty(String key, String value) {
		connection.setRequestProperty(key, value);
	}

	@Override
	public void setAuthenticator(Authenticator authenticator) {
		connection.setAuthenticator(authenticator);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return connection.getInputStream();
	}

	@Override
	public InputStream getErrorStream() {
		return connection.getErrorStream();
	}

	@Override
	public int getResponseCode() throws IOException {
		// The first response call, such as this one, getInputStream or getHeaderField, sends the
		// request on the wrapped connection. Request settings must therefore be made before it.
		return connection.getResponseCode();
	}

	@Override
	public String getResponseMessage() throws IOException {
		return connection.getResponseMessage();
	}

	@Override
	public String getHeaderField(String name) {
		return connection.getHeaderField(name);
	}

	@Override
	public Map<String, List<String>> getHeaderFields() {
		return connection.getHeaderFields();
	}

	@Override
	public String getContentType() {
		return connection.getContentType();
	}
}
