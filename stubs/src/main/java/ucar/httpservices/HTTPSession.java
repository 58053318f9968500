// Stand-in for netCDF-Java 5's ucar.httpservices.HTTPSession: own code written from how this module calls it.
// Keeps the global credentials provider and opens plain java.net HTTP GET requests with it (Basic authentication).
package ucar.httpservices;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;

public final class HTTPSession {
	private static volatile CredentialsProvider globalCredentialsProvider = null;

	private HTTPSession() {
	}

	/** The provider is used for every request made after this call. */
	public static void setGlobalCredentialsProvider(CredentialsProvider provider) {
		globalCredentialsProvider = provider;
	}

	/**
	 * Starts a GET of url, sending Basic credentials for its host and port when the global provider has them.
	 * @return the response body
	 * @throws IOException when the server answers with an error status
	 */
	public static InputStream get(String url) throws IOException {
		URL u = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) u.openConnection();
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(600000);
		CredentialsProvider provider = globalCredentialsProvider;
		if (provider != null) {
			int port = u.getPort() != -1 ? u.getPort() : u.getDefaultPort();
			Credentials credentials = provider.getCredentials(new AuthScope(u.getHost(), port));
			if (credentials != null && credentials.getUserPrincipal() != null) {
				String token = credentials.getUserPrincipal().getName() + ':' + (credentials.getPassword() == null ? "" : credentials.getPassword());
				connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
			}
		}
		int status = connection.getResponseCode();
		if (status >= 400) {
			connection.disconnect();
			throw new IOException("HTTP " + status + ' ' + connection.getResponseMessage() + " for " + url);
		}
		return connection.getInputStream();
	}
}
