// Shared part of the stand-in servers (DataServer, S3Server): own code that serves the HTTP(S) requests on a
// loopback port from the files of one folder.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

abstract class LocalServer {
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private HttpServer server;
	final File dataDir;

	LocalServer(File dataDir) throws IOException {
		this.dataDir = dataDir.getCanonicalFile();
		if (!this.dataDir.isDirectory()) throw new IOException("No data folder " + dataDir);
	}

	static InetSocketAddress loopback(int port) {
		return new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
	}

	/** Starts answering every request with handle. */
	void serve(HttpServer server) {
		this.server = server;
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	abstract void handle(HttpExchange exchange) throws IOException;

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	/** An empty body is sent as none. */
	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length == 0) return;
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
