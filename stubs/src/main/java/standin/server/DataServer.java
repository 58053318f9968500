// Stand-in for a THREDDS Data Server (its catalog, OPeNDAP and HTTPServer services) that the ServerParsers read:
// own code answering from the .nc files of one folder, read through the netCDF-Java stand-in.
// Start: DataServer <port> <dataDir> [user password]; in tests: DataServer.start(0, dir, null, null).
// Answers (each also under /thredds/...):
//   /catalog.xml, /catalog/<dir>/catalog.xml   THREDDS InvCatalog 1.0 of the .nc files and subfolders of a folder
//   /dodsC/<path>, /fileServer/<path>          the file's bytes
//   /dodsC/<path>.ascii?v[a:s:b][c:d],w[e]     OPeNDAP DAP2 ASCII of the requested sections
//   Matroos, CMEMS Motu with CAS login, NCSS and WCS GetCoverage subsets: see DownloadServices
package standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.IndexIterator;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Range;
import ucar.ma2.Section;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.Variable;

public final class DataServer extends LocalServer {
	private static final Logger log = LogManager.getLogger();
	private static final Pattern PROJECTION = Pattern.compile("([^\\[]+)((?:\\[[0-9: ]+\\])*)");
	private static final Pattern RANGE = Pattern.compile("\\[\\s*(\\d+)\\s*(?::\\s*(\\d+)\\s*)?(?::\\s*(\\d+)\\s*)?\\]");

	private final String authorization;
	private final DownloadServices downloads;

	/**
	 * @param port 0 takes a free port
	 * @param user null: no authentication; otherwise every request needs HTTP Basic user and password
	 */
	public static DataServer start(int port, File dataDir, String user, String password) throws IOException {
		return new DataServer(port, dataDir, user, password);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2 && args.length != 4) {
			System.err.println("usage: DataServer <port> <dataDir> [user password]");
			System.exit(2);
		}
		DataServer server = start(Integer.parseInt(args[0]), new File(args[1]), args.length == 4 ? args[2] : null, args.length == 4 ? args[3] : null);
		System.out.println("DataServer serving " + server.dataDir + " at http://localhost:" + server.getPort() + "/catalog.xml");
		Thread.currentThread().join();
	}

	/** The one handler: answers any failure with an error status, then closes the exchange. */
	@Override
	void handle(HttpExchange exchange) throws IOException {
		try {
			dispatch(exchange);
		} catch (IllegalArgumentException | InvalidRangeException e) {
			sendUtf8(exchange, 400, "text/plain", "Bad request: " + e.getMessage() + '\n');
		} catch (Exception e) {
			log.error("DataServer failed on " + exchange.getRequestURI(), e);
			sendUtf8(exchange, 500, "text/plain", "Error: " + e + '\n');
		} finally {
			exchange.close();
		}
	}

	/** Checks the credentials, then dispatches on the path (with or without a /thredds prefix). */
	private void dispatch(HttpExchange exchange) throws IOException, InvalidRangeException {
		if (downloads.handle(exchange)) return; // Matroos, CMEMS with CAS, NCSS, WCS: see DownloadServices
		if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"DataServer\"");
			sendUtf8(exchange, 401, "text/plain", "Unauthorized\n");
			return;
		}
		String path = exchange.getRequestURI().getPath();
		String prefix = path.startsWith("/thredds/") ? "/thredds" : "";
		path = path.substring(prefix.length());
		if (path.equals("/catalog.xml") || path.startsWith("/catalog/") && path.endsWith("/catalog.xml")) {
			catalog(exchange, prefix, path.equals("/catalog.xml") ? "" : path.substring(9, path.length() - 11));
		} else if (path.startsWith("/dodsC/") && path.endsWith(".ascii")) {
			ascii(exchange, path.substring(7, path.length() - 6), exchange.getRequestURI().getQuery());
		} else if (path.startsWith("/dodsC/") || path.startsWith("/fileServer/")) {
			file(exchange, path.substring(path.indexOf('/', 1) + 1));
		} else {
			sendUtf8(exchange, 404, "text/plain", "Not found: " + path + '\n');
		}
	}

	private static Section section(Variable variable, String ranges) throws InvalidRangeException {
		List<Range> list = new ArrayList<>();
		Matcher m = RANGE.matcher(ranges);
		while (m.find()) {
			int first = Integer.parseInt(m.group(1));
			int stride = m.group(3) == null ? 1 : Integer.parseInt(m.group(2));
			int last = m.group(3) != null ? Integer.parseInt(m.group(3)) : m.group(2) != null ? Integer.parseInt(m.group(2)) : first;
			list.add(new Range(first, last, stride));
		}
		if (list.size() > variable.getRank()) throw new InvalidRangeException(ranges + " has more ranges than " + variable.getNameAndDimensions());
		for (int i = list.size(); i < variable.getRank(); i++) list.add(new Range(0, variable.getShape(i) - 1));
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).last() >= variable.getShape(i)) throw new InvalidRangeException(ranges + " is outside " + variable.getNameAndDimensions());
		}
		return new Section(list);
	}

	private static String value(DataType type, IndexIterator it) {
		if (type == DataType.FLOAT) return Float.toString(it.getFloatNext());
		if (type == DataType.DOUBLE) return Double.toString(it.getDoubleNext());
		if (type.isIntegral()) return Long.toString(it.getLongNext());
		return "\"" + it.getObjectNext() + '"';
	}
}
