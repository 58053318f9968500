// Stand-in for an S3-compatible object store (AWS S3 REST API, path-style buckets, over HTTPS) that the
// NETCDF-CF_GRID_S3 import reads through the AWS SDK: own code answering from one folder whose subfolders are the
// buckets and whose files (below them, at any depth) are the objects, keyed by their relative path with '/'.
// Start: S3Server <port> <dataDir> <keystore.p12> [storePassword]; the keystore (PKCS12) is made with a self-signed
// certificate for localhost (JDK keytool) when it does not exist yet. Clients trust it with
// -Djavax.net.ssl.trustStore=<keystore.p12> -Djavax.net.ssl.trustStorePassword=<storePassword> -Djavax.net.ssl.trustStoreType=PKCS12.
// In tests: S3Server.createKeyStore(file, password), then S3Server.start(0, dir, file, password).
// Answers (any or no request signature is accepted):
//   GET  /<bucket>?list-type=2[&prefix=p]   ListObjectsV2: ListBucketResult with Contents (Key, LastModified, Size), one page
//   HEAD /<bucket>/<key>                    HeadObject: Content-Length, Last-Modified
//   GET  /<bucket>/<key> [Range: bytes=a-b]  GetObject: 200 the whole object, or 206 with Content-Range for a range
package standin.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class S3Server extends LocalServer {
	private static final Logger log = LogManager.getLogger();
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);


	private S3Server(int port, File dataDir, File keyStore, String password) throws IOException, GeneralSecurityException {
		super(dataDir);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(loopback(port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		serve(server);
	}

	/**
	 * @param port 0 takes a free port
	 * @param keyStore PKCS12 keystore holding the server's key and certificate, e.g. made by {@link #createKeyStore}
	 */
	public static S3Server start(int port, File dataDir, File keyStore, String password) throws IOException, GeneralSecurityException {
		return new S3Server(port, dataDir, keyStore, password);
	}

	/** Makes a PKCS12 keystore with a new self-signed certificate for localhost (and 127.0.0.1) with the JDK's keytool. */
	public static void createKeyStore(File keyStore, String password) throws IOException, InterruptedException {
		String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "s3server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
				"-storepass", password, "-keypass", password).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3 && args.length != 4) {
			System.err.println("usage: S3Server <port> <dataDir> <keystore.p12> [storePassword]  (the keystore is made when missing)");
			System.exit(2);
		}
		File keyStore = new File(args[2]);
		String password = args.length == 4 ? args[3] : "changeit";
		if (!keyStore.exists()) createKeyStore(keyStore, password);
		S3Server server = start(Integer.parseInt(args[0]), new File(args[1]), keyStore, password);
		System.out.println("S3Server serving the buckets in " + server.dataDir + " at https://localhost:" + server.getPort() + "/<bucket>/<key>");
		System.out.println("trust it with -Djavax.net.ssl.trustStore=" + keyStore.getAbsolutePath() + " -Djavax.net.ssl.trustStorePassword=" + password
				+ " -Djavax.net.ssl.trustStoreType=PKCS12");
		Thread.currentThread().join();
	}

	/** The one handler: answers any failure with an S3 error document, then closes the exchange. */
	@Override
	void handle(HttpExchange exchange) throws IOException {
		try {
			dispatch(exchange);
		} catch (IllegalArgumentException e) {
			error(exchange, 400, "InvalidArgument", e.getMessage());
		} catch (Exception e) {
			log.error("S3Server failed on " + exchange.getRequestURI(), e);
			error(exchange, 500, "InternalError", e.toString());
		} finally {
			exchange.close();
		}
	}

	/** Path-style: /bucket is the bucket (listing), /bucket/key an object. */
	private void dispatch(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		int slash = path.indexOf('/', 1);
		String bucketName = slash == -1 ? path.substring(1) : path.substring(1, slash);
		String key = slash == -1 ? "" : path.substring(slash + 1);
		File bucket = bucketName.isEmpty() || bucketName.contains("..") ? null : new File(dataDir, bucketName);
		if (bucket == null || !bucket.isDirectory()) {
			error(exchange, 404, "NoSuchBucket", "The specified bucket does not exist: " + bucketName);
		} else if (!method.equals("GET") && !method.equals("HEAD")) {
			error(exchange, 405, "MethodNotAllowed", "The stand-in answers only GET and HEAD, not " + method);
		} else if (key.isEmpty()) {
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			if (!"2".equals(query.get("list-type"))) throw new IllegalArgumentException("only ListObjectsV2 (list-type=2) is answered");
			list(exchange, bucketName, bucket, query.getOrDefault("prefix", ""));
		} else {
			File file = new File(bucket, key).getCanonicalFile();
			if (!file.isFile() || !file.toPath().startsWith(bucket.getCanonicalFile().toPath())) {
				error(exchange, 404, "NoSuchKey", "The specified key does not exist: " + key);
			} else {
				object(exchange, file, method.equals("HEAD"));
			}
		}
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> map = new HashMap<>();
		if (rawQuery == null) return map;
		for (String part : rawQuery.split("&")) {
			int eq = part.indexOf('=');
			String name = URLDecoder.decode(eq == -1 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
			map.put(name, eq == -1 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	/** ListObjectsV2 of all files below the bucket folder whose key starts with prefix, in key order, in one page. */
	private static void list(HttpExchange exchange, String bucketName, File bucket, String prefix) throws IOException {
		Path root = bucket.toPath();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(root)) {
			files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		List<String[]> contents = new ArrayList<>();
		for (Path file : files) {
			String key = root.relativize(file).toString().replace(File.separatorChar, '/');
			if (!key.startsWith(prefix)) continue;
			contents.add(new String[] {key, ISO.format(Files.getLastModifiedTime(file).toInstant()), Long.toString(Files.size(file))});
		}
		contents.sort((a, b) -> a[0].compareTo(b[0]));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">");
		xml.append("<Name>").append(xml(bucketName)).append("</Name><Prefix>").append(xml(prefix)).append("</Prefix>");
		xml.append("<KeyCount>").append(contents.size()).append("</KeyCount><MaxKeys>").append(Math.max(1000, contents.size())).append("</MaxKeys>");
		xml.append("<IsTruncated>false</IsTruncated>");
		for (String[] c : contents) {
			xml.append("<Contents><Key>").append(xml(c[0])).append("</Key><LastModified>").append(c[1]).append("</LastModified><Size>").append(c[2])
					.append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
		}
		xml.append("</ListBucketResult>\n");
		send(exchange, 200, "application/xml", xml.toString());
	}

	/** HeadObject or GetObject; a single byte range (bytes=a-b, a-, -n) gives 206 with Content-Range. */
	private static void object(HttpExchange exchange, File file, boolean head) throws IOException {
		long size = file.length();
		exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC)));
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		String range = head ? null : exchange.getRequestHeaders().getFirst("Range");
		long start = 0;
		long end = size - 1;
		int status = 200;
		if (range != null) {
			Matcher m = RANGE.matcher(range.trim());
			if (!m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty()) throw new IllegalArgumentException("unsupported Range " + range);
			if (m.group(1).isEmpty()) {
				start = Math.max(0, size - Long.parseLong(m.group(2)));
			} else {
				start = Long.parseLong(m.group(1));
				if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
			}
			if (start >= size || start > end) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
				error(exchange, 416, "InvalidRange", "The requested range is not satisfiable: " + range);
				return;
			}
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + '-' + end + '/' + size);
			status = 206;
		}
		if (head) {
			exchange.getResponseHeaders().set("Content-Length", Long.toString(size));
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		byte[] bytes = new byte[(int) (end - start + 1)];
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			raf.seek(start);
			raf.readFully(bytes);
		}
		send(exchange, status, "application/octet-stream", bytes);
	}

	private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + xml(message) + "</Message></Error>\n";
		send(exchange, status, "application/xml", exchange.getRequestMethod().equals("HEAD") ? "" : xml);
	}
}
