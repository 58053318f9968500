// Stand-in for the download services the ServerParsers fetch NetCDF subsets from: own code that answers from the .nc
// files of the DataServer's folder, read and written through the netCDF-Java stand-in. Part of DataServer.
// A dataset is the file <dir>/<name>.nc below the folder, else the first <name>.nc anywhere below it.
//   Matroos  <any>/direct/get_netcdf.php?database=<dir>&source=<name>&...       the whole file
//   Matroos  <any path>?source=<name>[&database=<dir>]&field=a,b[&fieldoutput=x,y]&xmin=..&ymax=..&from=&to=&format=nc
//            (matroos.pl map and spectrum subsets)
//   CMEMS    CAS REST login: POST /cas/v1/tickets (username, password) -> 201 + Location of the ticket-granting ticket;
//            POST <that Location> (service=<url>) -> the service ticket as body
//            <any>?...&service=<dir>&product=<name>&x_lo=..&z_lo=..&variable=..&t_lo=&t_hi=&ticket=<ST> (Motu): the subset
//            as application/x-netcdf; errors as text/html with status 200, as Motu does
//   NCSS     <any>/ncss/[grid/]<path>?var=..&north=..&time_start=..&vertCoord=..&accept=netcdf (THREDDS NetCDF Subset Service)
//   WCS 2.0  <any>?SERVICE=WCS&REQUEST=GetCoverage&COVERAGEID=<name>&SUBSET=x(a,b)&SUBSET=y(c,d)&TIME=..&FORMAT=image/netcdf
//            (e.g. Canada's GeoMet)
// When the server has a user, each but the public NCSS needs HTTP Basic credentials (the CAS login its form fields), Motu
// also a service ticket issued for the very request URL.
package standin.server;

import static standin.server.LocalServer.send;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.Variable;
import ucar.nc2.units.DateUnit;
import ucar.nc2.write.NetcdfFormatWriter;
import ucar.units.UnitException;

/**
 * Picks out subset downloads by path and query and asks for Basic credentials on all but NCSS. It
 * then turns each service's parameters into one Subset, which writes the kept part of the chosen
 * .nc file to a temporary netCDF-3 file; sendNetcdf streams that file back and deletes it. The CAS
 * login keeps its ticket-granting tickets and one-use service tickets in concurrent collections
 * shared by all requests. A subset with nothing left throws NoDataException, and each service
 * turns that into its own error answer.
 */
final class DownloadServices {
	private static final DateTimeFormatter MATROOS_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
	private static final DateTimeFormatter MOTU_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final Pattern WCS_SUBSET = Pattern.compile("(\\w+)\\(([^,]*),([^)]*)\\)");

	private final File dataDir;
	private final String authorization;
	private final Set<String> grantingTickets = ConcurrentHashMap.newKeySet();
	private final Map<String, String> serviceTickets = new ConcurrentHashMap<>();
	private final AtomicLong ticketCount = new AtomicLong();

	/** @param authorization the "Basic ..." header every request needs, null for none */
	DownloadServices(File dataDir, String authorization) {
		this.dataDir = dataDir;
		this.authorization = authorization;
	}

	/** @return false when the request is for none of these services */
	boolean handle(HttpExchange exchange) throws IOException, InvalidRangeException {
		URI uri = exchange.getRequestURI();
		// a path starting with "//" (the Matroos get_netcdf.php URL) parses as an authority: take it back, slashes collapsed
		String path = ((uri.getRawAuthority() == null ? "" : "/" + uri.getRawAuthority()) + uri.getPath()).replaceAll("/+", "/");
		Map<String, List<String>> query = query(uri.getRawQuery());
		if (path.startsWith("/cas/v1/tickets")) {
			cas(exchange, path.substring(15));
			return true;
		}
		boolean matroos = path.endsWith("/direct/get_netcdf.php") || query.containsKey("source") && query.containsKey("field");
		boolean motu = query.containsKey("product") && query.containsKey("service");
		boolean ncss = path.contains("/ncss/");
		boolean wcs = "GetCoverage".equalsIgnoreCase(first(query, "request", ""));
		if (!matroos && !motu && !ncss && !wcs) return false;
		if (authorization != null && !ncss && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"DataServer\"");
			send(exchange, 401, "text/plain", "Unauthorized\n");
		} else if (matroos) {
			matroos(exchange, path, query);
		} else if (motu) {
			motu(exchange, query);
		} else if (ncss) {
			ncss(exchange, path.substring(path.indexOf("/ncss/") + 6), query);
		} else {
			wcs(exchange, query);
		}
		return true;
	}

	/** CAS REST: "" takes user name and password and grants a ticket, "/TGT-..." gives a service ticket for a service. */
	private void cas(HttpExchange exchange, String ticket) throws IOException {
		if (!exchange.getRequestMethod().equals("POST")) {
			send(exchange, 405, "text/plain", "POST only\n");
			return;
		}
		Map<String, List<String>> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		if (ticket.isEmpty()) {
			String credentials = first(form, "username", "") + ':' + first(form, "password", "");
			if (authorization != null && !authorization.equals("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))) {
				send(exchange, 401, "text/plain", "error.authentication.credentials.bad\n");
				return;
			}
			// CAS expires ticket-granting tickets. This stub never removes one from
			// grantingTickets, so a ticket stays valid for as long as the server runs.
			String tgt = "TGT-" + ticketCount.incrementAndGet() + '-' + UUID.randomUUID();
			grantingTickets.add(tgt);
			exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/cas/v1/tickets/" + tgt);
			send(exchange, 201, "text/plain", tgt + " created\n");
		} else if (grantingTickets.contains(ticket.substring(1)) && form.containsKey("service")) {
			String st = "ST-" + ticketCount.incrementAndGet() + '-' + UUID.randomUUID();
			serviceTickets.put(st, first(form, "service", ""));
			send(exchange, 200, "text/plain", st);
		} else {
			send(exchange, 404, "text/plain", "No ticket-granting ticket " + ticket.substring(1) + " or no service\n");
		}
	}

	/** Matroos get_netcdf.php (the whole file) and matroos.pl (a subset of fields, extent and period). */
	private void matroos(HttpExchange exchange, String path, Map<String, List<String>> query) throws IOException, InvalidRangeException {
		String database = first(query, "database", "");
		String source = first(query, "source", "");
		File file = dataset(database + '/' + source + ".nc");
		if (file == null) {
			send(exchange, 404, "text/plain", "Unknown source '" + source + "' in database '" + database + "'\n");
			return;
		}
		Subset subset = new Subset();
		if (!path.endsWith("/direct/get_netcdf.php")) {
			if (!first(query, "format", "").equals("nc")) throw new IllegalArgumentException("format=nc expected");
			subset.variables = Arrays.asList(first(query, "field", "").split(","));
			if (query.containsKey("fieldoutput")) subset.outputNames = Arrays.asList(first(query, "fieldoutput", "").split(","));
			subset.west = number(query, "xmin", Double.NEGATIVE_INFINITY);
			subset.east = number(query, "xmax", Double.POSITIVE_INFINITY);
			subset.south = number(query, "ymin", Double.NEGATIVE_INFINITY);
			subset.north = number(query, "ymax", Double.POSITIVE_INFINITY);
			subset.from = time(query, "from", MATROOS_TIME, Long.MIN_VALUE);
			subset.to = time(query, "to", MATROOS_TIME, Long.MAX_VALUE);
		}
		try {
			sendNetcdf(exchange, file, subset);
		} catch (NoDataException e) {
			send(exchange, 404, "text/plain", e.getMessage() + '\n');
		}
	}

	/** Motu productdownload behind CAS: a subset of variables, box, depths and period. */
	private void motu(HttpExchange exchange, Map<String, List<String>> query) throws IOException, InvalidRangeException {
		if (authorization != null) {
			String ticket = first(query, "ticket", "");
			String service = serviceTickets.remove(ticket);
			String uri = exchange.getRequestURI().getRawPath() + '?' + exchange.getRequestURI().getRawQuery().replace("&ticket=" + ticket, "");
			// The ticket counts when the URL it was issued for ends with this raw path and query,
			// with the ticket parameter taken out, so any scheme and host pass. CAS compares the
			// whole service URL instead. The ticket is removed before the check, so it can be used
			// only once even when the check fails.
			if (service == null || !service.endsWith(uri)) {
				send(exchange, 403, "text/plain", "No valid CAS service ticket for " + uri + '\n');
				return;
			}
		}
		String service = first(query, "service", "");
		String product = first(query, "product", "");
		File file = dataset(service + '/' + product + ".nc");
		if (file == null) {
			send(exchange, 200, "text/html", "<html><body><p>010-4 : Unknown product: " + product + " of service " + service + "</p></body></html>\n");
			return;
		}
		Subset subset = new Subset();
		subset.variables = query.get("variable");
		subset.west = number(query, "x_lo", Double.NEGATIVE_INFINITY);
		subset.east = number(query, "x_hi", Double.POSITIVE_INFINITY);
		subset.south = number(query, "y_lo", Double.NEGATIVE_INFINITY);
		subset.north = number(query, "y_hi", Double.POSITIVE_INFINITY);
		subset.zLow = number(query, "z_lo", Double.NaN);
		subset.zHigh = number(query, "z_hi", Double.NaN);
		subset.from = time(query, "t_lo", MOTU_TIME, Long.MIN_VALUE);
		subset.to = time(query, "t_hi", MOTU_TIME, Long.MAX_VALUE);
		try {
			sendNetcdf(exchange, file, subset);
		} catch (NoDataException e) {
			String message = e.time ? "010-6 : Invalid date range: [" + first(query, "t_lo", "") + ',' + first(query, "t_hi", "") + "] is outside the time coverage of " + product : "010-7 : " + e.getMessage();
			send(exchange, 200, "text/html", "<html><body>\n<p>" + message + "\n</p></body></html>\n");
		}
	}

	/** NetCDF Subset Service: variables, lat/lon box, period, one vertical level, strides. */
	private void ncss(HttpExchange exchange, String path, Map<String, List<String>> query) throws IOException, InvalidRangeException {
		if (path.startsWith("grid/")) path = path.substring(5);
		File file = dataset(path.endsWith(".nc") ? path : path + ".nc");
		if (file == null) {
			send(exchange, 404, "text/plain", path + ": dataset not found\n");
			return;
		}
		// An accept of netcdf4 also passes this check, but Subset.write always produces a netCDF-3
		// file, so the caller gets netCDF-3 where an NCSS server would send netCDF-4.
		if (!first(query, "accept", "netcdf").startsWith("netcdf")) throw new IllegalArgumentException("only accept=netcdf is served");
		if (!query.containsKey("var")) throw new IllegalArgumentException("no var given");
		Subset subset = new Subset();
		subset.variables = query.get("var");
		subset.north = number(query, "north", Double.POSITIVE_INFINITY);
		subset.south = number(query, "south", Double.NEGATIVE_INFINITY);
		subset.east = number(query, "east", Double.POSITIVE_INFINITY);
		subset.west = number(query, "west", Double.NEGATIVE_INFINITY);
		subset.zNearest = number(query, "vertcoord", Double.NaN);
		subset.horizontalStride = (int) number(query, "horizstride", 1);
		subset.timeStride = (int) number(query, "timestride", 1);
		subset.from = time(query, "time_start", null, Long.MIN_VALUE);
		subset.to = time(query, "time_end", null, Long.MAX_VALUE);
		try {
			sendNetcdf(exchange, file, subset);
		} catch (NoDataException e) {
			send(exchange, 400, "text/plain", e.getMessage() + '\n');
		}
	}

	/** WCS 2.0 GetCoverage of one time as NetCDF: the coverage's variables (or RANGESUBSET), SUBSET x/y or lon/lat. */
	private void wcs(HttpExchange exchange, Map<String, List<String>> query) throws IOException, InvalidRangeException {
		String coverage = first(query, "coverageid", "");
		File file = dataset(coverage + ".nc");
		if (file == null || !first(query, "format", "").equals("image/netcdf")) {
			send(exchange, file == null ? 404 : 400, "application/xml", exceptionReport(file == null ? "NoSuchCoverage" : "InvalidParameterValue",
					file == null ? "No coverage " + coverage : "Only FORMAT=image/netcdf is served"));
			return;
		}
		Subset subset = new Subset();
		if (query.containsKey("rangesubset")) subset.variables = Arrays.asList(first(query, "rangesubset", "").split(","));
		for (String axis : query.getOrDefault("subset", List.of())) {
			Matcher m = WCS_SUBSET.matcher(axis);
			if (!m.matches()) throw new IllegalArgumentException("bad SUBSET " + axis);
			double low = Double.parseDouble(m.group(2).trim());
			double high = Double.parseDouble(m.group(3).trim());
			// Any axis label other than x or one starting with lon is taken as the latitude axis.
			// So a WCS 2.0 SUBSET on time, which the standard allows, fails to parse as a number
			// and gets a plain-text 400 from DataServer rather than an ExceptionReport. This stub
			// reads the time only from the separate TIME parameter, which it uses as both ends of
			// the period.
			if (m.group(1).equalsIgnoreCase("x") || m.group(1).toLowerCase().startsWith("lon")) {
				subset.west = low;
				subset.east = high;
			} else {
				subset.south = low;
				subset.north = high;
			}
		}
		subset.from = time(query, "time", null, Long.MIN_VALUE);
		subset.to = time(query, "time", null, Long.MAX_VALUE);
		try {
			sendNetcdf(exchange, file, subset);
		} catch (NoDataException e) {
			send(exchange, 404, "application/xml", exceptionReport(e.time ? "InvalidSubsetting" : "NoSuchField", e.getMessage()));
		}
	}

	private static String exceptionReport(String code, String text) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ows:ExceptionReport xmlns:ows=\"http://www.opengis.net/ows/2.0\" version=\"2.0.0\">\n"
				+ "  <ows:Exception exceptionCode=\"" + code + "\"><ows:ExceptionText>" + text.replace("&", "&amp;").replace("<", "&lt;")
				+ "</ows:ExceptionText></ows:Exception>\n</ows:ExceptionReport>\n";
	}

	/** @return the file at path below the data folder, else the first file there of the same name, null for none */
	private File dataset(String path) throws IOException {
		File file = new File(dataDir, path).getCanonicalFile();
		if (file.isFile() && file.toPath().startsWith(dataDir.toPath())) return file;
		String name = file.getName();
		try (Stream<Path> files = Files.walk(dataDir.toPath())) {
			return files.filter(p -> p.getFileName().toString().equals(name) && Files.isRegularFile(p)).sorted().map(Path::toFile).findFirst().orElse(null);
		}
	}

	private static void sendNetcdf(HttpExchange exchange, File file, Subset subset) throws IOException, InvalidRangeException, NoDataException {
		File answer = File.createTempFile("DataServer", ".nc");
		try {
			subset.write(file, answer);
			exchange.getResponseHeaders().set("Content-Type", "application/x-netcdf");
			exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getName() + '"');
			exchange.sendResponseHeaders(200, answer.length());
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(answer.toPath(), out);
			}
		} finally {
			Files.deleteIfExists(answer.toPath());
		}
	}

	/** The parameters of a query or form, keys in lower case, values decoded, in order. */
	private static Map<String, List<String>> query(String query) {
		Map<String, List<String>> map = new LinkedHashMap<>();
		if (query == null) return map;
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) continue;
			int i = pair.indexOf('=');
			String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8).toLowerCase();
			map.computeIfAbsent(key, k -> new ArrayList<>()).add(i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private static String first(Map<String, List<String>> query, String key, String defaultValue) {
		List<String> values = query.get(key);
		return values == null ? defaultValue : values.get(0);
	}

	private static double number(Map<String, List<String>> query, String key, double defaultValue) {
		String value = first(query, key, "").trim();
		return value.isEmpty() ? defaultValue : Double.parseDouble(value);
	}

	/** @return the time (UTC in the format, ISO-8601 for null) of the parameter, absent when it is not there */
	private static long time(Map<String, List<String>> query, String key, DateTimeFormatter format, long absent) {
		String text = first(query, key, "");
		try {
			return text.isEmpty() ? absent : format == null ? Instant.parse(text).toEpochMilli() : LocalDateTime.parse(text, format).toInstant(ZoneOffset.UTC).toEpochMilli();
		} catch (DateTimeParseException e) {
			throw new IllegalArgumentException("bad " + key + ' ' + text, e);
		}
	}

	/** No data in the asked subset; time: because no time of the file lies in the asked period. */
	private static final class NoDataException extends Exception {
		private final boolean time;

		NoDataException(String message, boolean time) {
			super(message);
			this.time = time;
		}
	}

	/**
	 * What to keep of a file. Along each dimension with a 1D time, latitude, longitude or vertical variable the indices
	 * whose values lie in the period (inclusive), box, depth range or nearest the level; strides thin the kept indices.
	 * Variables: the asked ones (by name or standard_name; null for all) with their axes, ancillary variables and
	 * every variable that does not vary in time.
	 */
	private static final class Subset {
		List<String> variables;
		List<String> outputNames;
		long from = Long.MIN_VALUE;
		long to = Long.MAX_VALUE;
		double west = Double.NEGATIVE_INFINITY;
		double east = Double.POSITIVE_INFINITY;
		double south = Double.NEGATIVE_INFINITY;
		double north = Double.POSITIVE_INFINITY;
		double zLow = Double.NaN;
		double zHigh = Double.NaN;
		double zNearest = Double.NaN;
		int horizontalStride = 1;
		int timeStride = 1;

		void write(File source, File target) throws IOException, InvalidRangeException, NoDataException {
			try (NetcdfFile in = NetcdfFiles.open(source.getPath())) {
				Map<String, boolean[]> masks = new LinkedHashMap<>();
				Map<String, Integer> strides = new HashMap<>();
				List<String> timeDimensions = new ArrayList<>();
				List<Variable> axes = new ArrayList<>();
				for (Variable v : in.getVariables()) {
					String kind = v.getRank() == 1 && v.getDataType().isNumeric() ? axisKind(v) : null;
					if (kind == null) continue;
					axes.add(v);
					String dimension = v.getDimension(0).getShortName();
					if (kind.equals("T")) timeDimensions.add(dimension);
					double[] values = (double[]) v.read().get1DJavaArray(DataType.DOUBLE);
					boolean[] keep = masks.computeIfAbsent(dimension, d -> filled(values.length));
					DateUnit unit = kind.equals("T") ? dateUnit(v) : null;
					int nearest = 0;
					for (int i = 0; i < values.length; i++) {
						double value = values[i];
						if (kind.equals("T")) {
							long time = unit.makeDate(value).getTime();
							keep[i] &= time >= from && time <= to;
						} else if (kind.equals("X")) {
							keep[i] &= value >= west && value <= east;
						} else if (kind.equals("Y")) {
							keep[i] &= value >= south && value <= north;
						} else {
							keep[i] &= Double.isNaN(zLow) || Math.abs(value) >= zLow && Math.abs(value) <= zHigh;
							if (Math.abs(Math.abs(value) - zNearest) < Math.abs(Math.abs(values[nearest]) - zNearest)) nearest = i;
						}
					}
					if (kind.equals("Z") && !Double.isNaN(zNearest)) {
						for (int i = 0; i < keep.length; i++) keep[i] &= i == nearest;
					}
					strides.put(dimension, kind.equals("T") ? timeStride : kind.equals("Z") ? 1 : horizontalStride);
				}
				Map<String, int[]> kept = new HashMap<>();
				for (Map.Entry<String, boolean[]> e : masks.entrySet()) {
					boolean[] keep = e.getValue();
					int[] indices = new int[keep.length];
					int n = 0;
					for (int i = 0, m = 0; i < keep.length; i++) {
						if (keep[i] && m++ % strides.get(e.getKey()) == 0) indices[n++] = i;
					}
					boolean time = timeDimensions.contains(e.getKey());
					if (n == 0) throw new NoDataException("No data of " + source.getName() + " within the asked " + (time ? "period" : "area or levels") + " (dimension " + e.getKey() + ')', time);
					kept.put(e.getKey(), Arrays.copyOf(indices, n));
				}

				Map<String, String> names = new HashMap<>();
				List<Variable> wanted = new ArrayList<>();
				for (int i = 0; variables != null && i < variables.size(); i++) {
					Variable v = find(in, variables.get(i));
					if (v == null) throw new NoDataException("No variable " + variables.get(i) + " in " + source.getName(), false);
					wanted.add(v);
					if (outputNames != null && i < outputNames.size()) names.put(v.getShortName(), outputNames.get(i));
				}
				List<Variable> keep = new ArrayList<>();
				for (Variable v : in.getVariables()) {
					boolean timeVarying = v.getDimensions().stream().anyMatch(d -> timeDimensions.contains(d.getShortName()));
					if (variables == null || wanted.contains(v) || axes.contains(v) || !timeVarying || isAncillary(v, wanted)) keep.add(v);
				}

				NetcdfFormatWriter.Builder<?> builder = NetcdfFormatWriter.createNewNetcdf3(target.getPath());
				for (Attribute a : in.getGlobalAttributes()) builder.addAttribute(a);
				Map<String, Dimension> dimensions = new LinkedHashMap<>();
				for (Variable v : keep) {
					List<Dimension> list = new ArrayList<>();
					for (Dimension d : v.getDimensions()) {
						list.add(dimensions.computeIfAbsent(d.getShortName(), name -> builder.addDimension(names.getOrDefault(name, name), indices(kept, d).length)));
					}
					Variable.Builder<?> variable = builder.addVariable(names.getOrDefault(v.getShortName(), v.getShortName()), v.getDataType(), list);
					for (Attribute a : v.attributes()) variable.addAttribute(a);
				}
				try (NetcdfFormatWriter writer = builder.build()) {
					for (Variable v : keep) writer.write(names.getOrDefault(v.getShortName(), v.getShortName()), select(v, kept));
				}
			}
		}

		private static boolean[] filled(int length) {
			boolean[] b = new boolean[length];
			Arrays.fill(b, true);
			return b;
		}

		private static DateUnit dateUnit(Variable v) throws IOException {
			try {
				return new DateUnit(v.getUnitsString());
			} catch (UnitException e) {
				throw new IOException(e.getMessage(), e);
			}
		}

		/** @return T, X, Y or Z for a time, longitude, latitude or vertical axis variable, null for other variables */
		private static String axisKind(Variable v) {
			String units = v.getUnitsString() == null ? "" : v.getUnitsString().toLowerCase();
			String standardName = attribute(v, "standard_name");
			String axis = attribute(v, "axis");
			if (units.contains(" since ")) return "T";
			if (standardName.equals("longitude") || units.matches("degrees?_?e(ast)?")) return "X";
			if (standardName.equals("latitude") || units.matches("degrees?_?n(orth)?")) return "Y";
			boolean vertical = axis.equalsIgnoreCase("Z") || standardName.equals("depth") || standardName.equals("height") || v.findAttribute("positive") != null;
			return vertical && v.isCoordinateVariable() ? "Z" : null;
		}

		private static String attribute(Variable v, String name) {
			Attribute a = v.findAttribute(name);
			return a == null || !a.isString() ? "" : a.getStringValue();
		}

		private static Variable find(NetcdfFile in, String name) {
			Variable v = in.findVariable(name);
			if (v != null) return v;
			for (Variable candidate : in.getVariables()) if (attribute(candidate, "standard_name").equals(name)) return candidate;
			return null;
		}

		private static boolean isAncillary(Variable v, List<Variable> wanted) {
			for (Variable w : wanted) {
				if (Arrays.asList(attribute(w, "ancillary_variables").split("\\s+")).contains(v.getShortName())) return true;
			}
			return false;
		}

		private static int[] indices(Map<String, int[]> kept, Dimension d) {
			int[] indices = kept.get(d.getShortName());
			if (indices != null) return indices;
			indices = new int[d.getLength()];
			for (int i = 0; i < indices.length; i++) indices[i] = i;
			return indices;
		}

		/** @return the values of v at the kept indices of its dimensions */
		private static Array select(Variable v, Map<String, int[]> kept) throws IOException {
			Array source = v.read();
			int rank = v.getRank();
			int[][] indices = new int[rank][];
			int[] shape = new int[rank];
			for (int i = 0; i < rank; i++) {
				indices[i] = indices(kept, v.getDimension(i));
				shape[i] = indices[i].length;
			}
			Array target = Array.factory(v.getDataType(), shape);
			Index from = source.getIndex();
			Index to = target.getIndex();
			int[] counter = new int[rank];
			int[] at = new int[rank];
			for (long n = target.getSize(); n > 0; n--) {
				for (int i = 0; i < rank; i++) at[i] = indices[i][counter[i]];
				target.setObject(to.set(counter), source.getObject(from.set(at)));
				for (int i = rank - 1; i >= 0 && ++counter[i] == shape[i]; i--) counter[i] = 0;
			}
			return target;
		}
	}
}
