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

		private static DateUnit dateUnit(Variable v) throws IOException {
			try {
				return new DateUnit(v.getUnitsString());
			} catch (UnitException e) {
				throw new IOException(e.getMessage(), e);
			}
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
