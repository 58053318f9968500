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

/**
 * Serves the .nc files of one folder over HTTP in the manner of a THREDDS server. handle first
 * offers each request to DownloadServices, then checks the Basic credentials, strips an optional
 * /thredds prefix, and answers with a catalog, a whole file or an OPeNDAP ASCII section. Any
 * failure is caught in handle and becomes a 400 or 500 plain-text answer.
 */
public final class DataServer extends LocalServer {
	private static final Logger log = LogManager.getLogger();
	private static final Pattern PROJECTION = Pattern.compile("([^\\[]+)((?:\\[[0-9: ]+\\])*)");
	private static final Pattern RANGE = Pattern.compile("\\[\\s*(\\d+)\\s*(?::\\s*(\\d+)\\s*)?(?::\\s*(\\d+)\\s*)?\\]");

	private final String authorization;
	private final DownloadServices downloads;

	private DataServer(int port, File dataDir, String user, String password) throws IOException {
		super(dataDir);
		authorization = user == null ? null : "Basic " + Base64.getEncoder().encodeToString((user + ':' + password).getBytes(StandardCharsets.UTF_8));
		downloads = new DownloadServices(this.dataDir, authorization);
		serve(HttpServer.create(loopback(port), 0));
	}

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
			// Unlike an OPeNDAP server, this stub answers a bare /dodsC/ path with the file's
			// whole bytes, just as it does for /fileServer/. A .dds, .das or .dods path looks for
			// a file of that very name, so it gets 404 unless such a file exists.
			file(exchange, path.substring(path.indexOf('/', 1) + 1));
		} else {
			sendUtf8(exchange, 404, "text/plain", "Not found: " + path + '\n');
		}
	}

	/** @return the file or folder at path below the data folder, null when it is not there or outside the folder */
	private File resolve(String path) throws IOException {
		File file = new File(dataDir, path).getCanonicalFile();
		return file.exists() && file.toPath().startsWith(dataDir.toPath()) ? file : null;
	}

	/** THREDDS catalog of folder dir (relative, "" or ending with '/'): its .nc files as datasets, its subfolders as catalogRefs. */
	private void catalog(HttpExchange exchange, String prefix, String dir) throws IOException {
		File folder = resolve(dir);
		if (folder == null || !folder.isDirectory()) {
			sendUtf8(exchange, 404, "text/plain", "No folder " + dir + '\n');
			return;
		}
		String name = dir.isEmpty() ? "DataServer" : dir.substring(0, dir.length() - 1);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<catalog xmlns=\"http://www.unidata.ucar.edu/namespaces/thredds/InvCatalog/v1.0\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" name=\"").append(xml(name)).append("\" version=\"1.0.1\">\n");
		xml.append(" <service name=\"all\" serviceType=\"Compound\" base=\"\">\n");
		// Only the OPENDAP and HTTPServer services are listed here, although DownloadServices also
		// answers NCSS requests; a THREDDS catalog lists every service its datasets offer.
		xml.append("  <service name=\"odap\" serviceType=\"OPENDAP\" base=\"").append(prefix).append("/dodsC/\"/>\n");
		xml.append("  <service name=\"http\" serviceType=\"HTTPServer\" base=\"").append(prefix).append("/fileServer/\"/>\n");
		xml.append(" </service>\n");
		xml.append(" <dataset name=\"").append(xml(name)).append("\" ID=\"").append(xml(name)).append("\">\n");
		xml.append("  <metadata inherited=\"true\"><serviceName>all</serviceName></metadata>\n");
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			String path = xml(dir + file.getName());
			if (file.isDirectory()) {
				xml.append("  <catalogRef xlink:href=\"").append(prefix).append("/catalog/").append(path).append("/catalog.xml\" xlink:title=\"").append(xml(file.getName())).append("\" ID=\"").append(path).append("\" name=\"\"/>\n");
			} else if (file.getName().endsWith(".nc")) {
				xml.append("  <dataset name=\"").append(xml(file.getName())).append("\" ID=\"").append(path).append("\" urlPath=\"").append(path).append("\"><dataSize units=\"bytes\">").append(file.length()).append("</dataSize></dataset>\n");
			}
		}
		xml.append(" </dataset>\n</catalog>\n");
		sendUtf8(exchange, 200, "application/xml", xml.toString());
	}

	/** The bytes of a data file. */
	private void file(HttpExchange exchange, String path) throws IOException {
		File file = resolve(path);
		if (file == null || !file.isFile()) {
			sendUtf8(exchange, 404, "text/plain", "No dataset " + path + '\n');
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/x-netcdf");
		exchange.sendResponseHeaders(200, file.length());
		Files.copy(file.toPath(), exchange.getResponseBody());
	}

	/** DAP2 ASCII of each projection "var[start:stride:stop]..." (missing trailing ranges: the whole dimension). */
	private void ascii(HttpExchange exchange, String path, String query) throws IOException, InvalidRangeException {
		File file = resolve(path);
		if (file == null || !file.isFile()) {
			sendUtf8(exchange, 404, "text/plain", "No dataset " + path + '\n');
			return;
		}
		if (query == null || query.isBlank()) throw new IllegalArgumentException("no variables asked for");
		StringBuilder declarations = new StringBuilder("Dataset {\n");
		StringBuilder data = new StringBuilder();
		try (NetcdfFile netcdf = NetcdfFiles.open(file.getPath())) {
			for (String projection : query.split(",")) {
				Matcher m = PROJECTION.matcher(projection.trim());
				if (!m.matches()) throw new IllegalArgumentException("bad projection " + projection);
				Variable variable = netcdf.findVariable(m.group(1));
				if (variable == null) {
					sendUtf8(exchange, 404, "text/plain", "No variable " + m.group(1) + " in " + path + '\n');
					return;
				}
				Section section = section(variable, m.group(2));
				Array array = variable.read(section);
				declarations.append("    ").append(dapType(variable.getDataType())).append(' ').append(variable.getShortName());
				for (int i = 0; i < section.getRank(); i++) declarations.append('[').append(variable.getDimension(i).getShortName()).append(" = ").append(section.getShape(i)).append(']');
				declarations.append(";\n");
				values(data, variable, array, section.getShape());
			}
		}
		declarations.append("} ").append(path).append(";\n---------------------------------------------\n");
		sendUtf8(exchange, 200, "text/plain", declarations.append(data).toString());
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

	/** "var[n][m]" then one row "[i], v, v, ..." per index of all but the last dimension; rank 1: "v, v, ...". */
	private static void values(StringBuilder out, Variable variable, Array array, int[] shape) {
		out.append(variable.getShortName());
		for (int n : shape) out.append('[').append(n).append(']');
		if (shape.length == 0) out.append(", ").append(value(variable.getDataType(), array.getIndexIterator()));
		int rowLength = shape.length == 0 ? 0 : shape[shape.length - 1];
		int[] index = new int[Math.max(shape.length - 1, 0)];
		IndexIterator it = array.getIndexIterator();
		for (long row = 0, rows = rowLength == 0 ? 0 : array.getSize() / rowLength; row < rows; row++) {
			out.append('\n');
			for (int i : index) out.append('[').append(i).append(']');
			for (int j = 0; j < rowLength; j++) out.append(j == 0 && index.length == 0 ? "" : ", ").append(value(variable.getDataType(), it));
			for (int d = index.length - 1; d >= 0 && ++index[d] == shape[d]; d--) index[d] = 0;
		}
		out.append("\n\n");
	}

	private static String value(DataType type, IndexIterator it) {
		if (type == DataType.FLOAT) return Float.toString(it.getFloatNext());
		if (type == DataType.DOUBLE) return Double.toString(it.getDoubleNext());
		if (type.isIntegral()) return Long.toString(it.getLongNext());
		return "\"" + it.getObjectNext() + '"';
	}

	private static String dapType(DataType type) {
		switch (type) {
			case BYTE: case UBYTE: return "Byte";
			case SHORT: return "Int16";
			case USHORT: return "UInt16";
			case INT: return "Int32";
			case UINT: return "UInt32";
			case FLOAT: return "Float32";
			case DOUBLE: return "Float64";
			default: return "String";
		}
	}

	private static void sendUtf8(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		send(exchange, status, contentType + "; charset=UTF-8", body);
	}
}
