package nl.ixvodex.netcdf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line tool writes per .nc file a polygon shapefile of its grid cells.
 */
class NetcdfGridXmlToolTest {
	@TempDir
	Path dir;

	/** The rings of the .shp records as "x y, x y, ..." after checking that the .shx points at each record. */
	private static List<String> polygons(Path shp, Path shx) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(shp));
		ByteBuffer index = ByteBuffer.wrap(Files.readAllBytes(shx));
		// The shapefile header starts with the big-endian file code 9994 and holds the file length
		// in 16-bit words at byte 24, so twice that value must equal the byte count.
		assertEquals(9994, b.getInt(0));
		assertEquals(b.capacity(), 2 * b.getInt(24));
		// The shape type at byte 32 is little-endian, and 5 is the polygon type; order() changes
		// the buffer's state, so every later read must set the order it needs.
		assertEquals(5, b.order(ByteOrder.LITTLE_ENDIAN).getInt(32));
		List<String> result = new ArrayList<>();
		// Records start after the 100-byte header. Each has an 8-byte big-endian header whose
		// second int is the content length in 16-bit words, so the next record starts 8 + 2 ×
		// length bytes on; the update resets the order to big-endian before reading that length.
		for (int offset = 100; offset < b.capacity(); offset += 8 + 2 * b.order(ByteOrder.BIG_ENDIAN).getInt(offset + 4)) {
			// The .shx also has a 100-byte header, followed by one 8-byte entry per record whose
			// first int is the record's offset in words.
			assertEquals(offset, 2 * index.getInt(100 + 8 * result.size()));
			b.order(ByteOrder.LITTLE_ENDIAN);
			// Within the content come the shape type, a 32-byte bounding box, the part count at
			// +36 and the point count at +40. Reading points from +48 holds for a single part,
			// whose start index fills +44; each point is two little-endian doubles, x then y.
			int points = b.getInt(offset + 8 + 40);
			StringBuilder ring = new StringBuilder();
			for (int p = 0; p < points; p++) {
				int at = offset + 8 + 48 + 16 * p;
				ring.append(p == 0 ? "" : ", ").append(b.getDouble(at)).append(' ').append(b.getDouble(at + 8));
			}
			result.add(ring.toString());
		}
		// The .shx has no extra entries: its length matches exactly one entry per record read.
		assertEquals(index.capacity(), 100 + 8 * result.size());
		return result;
	}

	/** The dBase rows as their field texts joined by '|'. */
	private static List<String> rows(Path dbf) throws Exception {
		// dBase header fields are little-endian: record count at byte 4, header length at 8 and
		// record length at 10; the file is the header, the rows and one end byte.
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(dbf)).order(ByteOrder.LITTLE_ENDIAN);
		int count = b.getInt(4);
		int headerLength = b.getShort(8);
		int rowLength = b.getShort(10);
		assertEquals(headerLength + count * rowLength + 1, b.capacity());
		List<Integer> widths = new ArrayList<>();
		StringBuilder names = new StringBuilder();
		// Field descriptors are 32 bytes each from byte 32 until the 0x0d terminator; the name is
		// the first 11 bytes, NUL padded, and the width is the unsigned byte at +16.
		for (int f = 32; b.get(f) != 0x0d; f += 32) {
			widths.add(b.get(f + 16) & 0xff);
			names.append(f == 32 ? "" : "|").append(new String(b.array(), f, 11, StandardCharsets.ISO_8859_1).replace("\0", ""));
		}
		assertEquals("X|Y|Latitude|Longitude|Z|label", names.toString());
		List<String> result = new ArrayList<>();
		for (int r = 0; r < count; r++) {
			StringBuilder row = new StringBuilder();
			// Each row starts with a one-byte deletion flag, hence the +1; the fields follow at
			// their widths, and each field's text is trimmed of padding.
			for (int f = 0, at = headerLength + r * rowLength + 1; f < widths.size(); at += widths.get(f++))
				row.append(f == 0 ? "" : "|").append(new String(b.array(), at, widths.get(f), StandardCharsets.ISO_8859_1).trim());
			result.add(row.toString());
		}
		return result;
	}

	/**
	 * Swaps System.out for a buffer around main so the tool's printed messages can be compared;
	 * the finally block restores the stream even when main throws.
	 */
	private static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		try {
			NetcdfGridXmlTool.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString(StandardCharsets.UTF_8).trim();
	}

	@Test
	void writesAShapefilePerGridFile() throws Exception {
		Path in = Files.createDirectory(dir.resolve("in"));
		Path out = Files.createDirectory(dir.resolve("out"));
		Ncgen.ncgen(in, "regular.nc", "netcdf regular {\ndimensions: lat = 2 ; lon = 2 ;\nvariables:\n"
				+ " float lat(lat) ; lat:units = \"degrees_north\" ;\n float lon(lon) ; lon:units = \"degrees_east\" ;\n"
				+ "data:\n lat = 51, 52 ;\n lon = 4, 5 ;\n}\n");
		Ncgen.ncgen(in, "curvilinear.nc", "netcdf curvilinear {\ndimensions: y = 2 ; x = 2 ;\nvariables:\n"
				+ " double lat(y, x) ; lat:units = \"degrees_north\" ; lat:_FillValue = -999. ;\n"
				+ " double lon(y, x) ; lon:units = \"degrees_east\" ; lon:_FillValue = -999. ;\n"
				+ "data:\n lat = 50, -999, 51, 51 ;\n lon = 3, -999, 3, 4 ;\n}\n");

		// The tool prints nothing when both directories exist.
		assertEquals("", run(in.toString(), out.toString()));

		Path regular = out.resolve("regular.nc");
		// In the regular 2×2 lat/lon grid each cell ring is its centre ±0.5 degree, walked from
		// the north-west corner and closed on itself. Cell 0 is lat 52, lon 4, so the northern row
		// comes first even though the latitude axis ascends.
		assertEquals(List.of("3.5 52.5, 4.5 52.5, 4.5 51.5, 3.5 51.5, 3.5 52.5", "4.5 52.5, 5.5 52.5, 5.5 51.5, 4.5 51.5, 4.5 52.5",
				"3.5 51.5, 4.5 51.5, 4.5 50.5, 3.5 50.5, 3.5 51.5", "4.5 51.5, 5.5 51.5, 5.5 50.5, 4.5 50.5, 4.5 51.5"),
				polygons(regular.resolve("esriGridShapeFile.shp"), regular.resolve("esriGridShapeFile.shx")));
		// The columns are X|Y|Latitude|Longitude|Z|label: centre coordinates at four decimals, Z
		// as 0 and the cell index as the label.
		assertEquals(List.of("4.0000|52.0000|52.0000|4.0000|0.0000|0", "5.0000|52.0000|52.0000|5.0000|0.0000|1",
				"4.0000|51.0000|51.0000|4.0000|0.0000|2", "5.0000|51.0000|51.0000|5.0000|0.0000|3"), rows(regular.resolve("esriGridShapeFile.dbf")));

		// the cell without coordinates (index 1) is left out; the others keep their index as label
		Path curvilinear = out.resolve("curvilinear.nc");
		assertEquals(3, polygons(curvilinear.resolve("esriGridShapeFile.shp"), curvilinear.resolve("esriGridShapeFile.shx")).size());
		// Here the labels follow the (y, x) file order, with index 0 at lat 50. The regular grid
		// above instead gives label 0 to its northern row.
		assertEquals(List.of("3.0000|50.0000|50.0000|3.0000|0.0000|0", "3.0000|51.0000|51.0000|3.0000|0.0000|2", "4.0000|51.0000|51.0000|4.0000|0.0000|3"),
				rows(curvilinear.resolve("esriGridShapeFile.dbf")));
	}

	@Test
	void tellsWhichDirectoryIsMissing() throws Exception {
		String missing = dir.resolve("missing").toString();
		// The message names whichever directory is absent; each call checks one of the two
		// argument positions.
		assertEquals("Input directory " + missing + " does not exist", run(missing, dir.toString()));
		assertEquals("Output directory " + missing + " does not exist", run(dir.toString(), missing));
	}
}
