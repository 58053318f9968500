/*
 * Tests the NetCDF exporters end to end. Time-series content is either parsed from CDL that Ncgen
 * turns into NetCDF, or built directly through an import content handler. Each serializer writes
 * that content to a file, and the test checks the file's variables and dimensions directly, or
 * parses it back and compares it with the original as sorted text. The imported, export and
 * readBack helpers carry data through that path, and export sets properties and the default
 * missing value before serializing. The UGRID tests instead run HostExample.main with system
 * properties and capture what it prints. Every file goes into the per-test JUnit temporary
 * directory.
 */
package nl.ixvodex.netcdf;

import static nl.ixvodex.netcdf.ImportedText.parse;
import static nl.ixvodex.netcdf.ImportedText.properties;
import static nl.ixvodex.netcdf.ImportedText.sortedText;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nl.ixvodex.fews.example.HostExample;
import nl.ixvodex.fews.system.data.timeseries.TimeSeriesImportContent;
import nl.ixvodex.fews.system.data.timeseries.TimeSeriesImportContentHandler;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.ProfileGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.io.FileSerializer;
import nl.ixvodex.util.timeseries.DefaultMissingValueSupplier;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.Variable;

/**
 * The exports as the host runs them: content made from imported (or directly handed) series, written by
 * the exporter and, where an importer reads the layout, read back through it.
 */
class ExportJobsTest {
	/**
	 * Epoch milliseconds of the instant that every CDL time axis here counts from, so
	 * handler-built series line up with imported ones. The datetime property value 1704067200000
	 * in RICH equals this value.
	 */
	private static final long T0 = Instant.parse("2024-01-01T00:00:00Z").toEpochMilli();
	/**
	 * One hour in milliseconds. The CDL times 0, 60 and 120 minutes match T0, T0 + HOUR and T0 + 2
	 * * HOUR.
	 */
	private static final long HOUR = 3600000L;

	/** Station series with flags, comments and string, int and datetime properties (one datetime absent). */
	private static final String RICH = """
			netcdf rich {
			dimensions: time = 3 ; stations = 2 ; idlen = 8 ; ncomments = 2 ; clen = 10 ; nsp = 2 ;
			variables:
				double time(time) ; time:standard_name = "time" ; time:units = "minutes since 2024-01-01 00:00:00" ;
				char station_id(stations, idlen) ; station_id:cf_role = "timeseries_id" ;
				char comments(ncomments, clen) ;
				char string_property_values(nsp, clen) ;
				float waterlevel(time, stations) ; waterlevel:units = "m" ; waterlevel:_FillValue = -9999.f ;
					waterlevel:ancillary_variables = "waterlevel_status_flag waterlevel_comment_id waterlevel_q_string_index_property waterlevel_t_datetime_property waterlevel_n_int_property" ;
				byte waterlevel_status_flag(time, stations) ;
				short waterlevel_comment_id(time, stations) ;
				int waterlevel_q_string_index_property(time, stations) ; waterlevel_q_string_index_property:property_key = "q" ; waterlevel_q_string_index_property:property_type = "string" ;
				double waterlevel_t_datetime_property(time, stations) ; waterlevel_t_datetime_property:property_key = "t" ; waterlevel_t_datetime_property:property_type = "datetime" ; waterlevel_t_datetime_property:_FillValue = -999. ;
				int waterlevel_n_int_property(time, stations) ; waterlevel_n_int_property:property_key = "n" ; waterlevel_n_int_property:property_type = "int" ;
			data:
				time = 0, 60, 120 ; station_id = "st1", "st2" ; comments = "", "checked" ; string_property_values = "good", "bad" ;
				waterlevel = 1.5, 2.5, -9999, 2.75, 1.25, 3.125 ;
				waterlevel_status_flag = 0, 1, 2, 0, 0, 1 ;
				waterlevel_comment_id = 0, 1, 1, 0, 0, 0 ;
				waterlevel_q_string_index_property = 0, 1, 0, 1, 0, 1 ;
				waterlevel_t_datetime_property = 1704067200000., -999, 1704067200000., 1704067200000., 1704067200000., 1704067200000. ;
				waterlevel_n_int_property = 1, 2, 3, 4, 5, 6 ;
			}
			""";

	/** Two parameters at two stations with integer ids (as STF needs), one value missing. */
	private static final String PLAIN = """
			netcdf plain {
			dimensions: time = 3 ; stations = 2 ; idlen = 8 ;
			variables:
				double time(time) ; time:standard_name = "time" ; time:units = "minutes since 2024-01-01 00:00:00" ;
				char station_id(stations, idlen) ; station_id:cf_role = "timeseries_id" ;
				float waterlevel(time, stations) ; waterlevel:units = "m" ; waterlevel:_FillValue = -9999.f ;
				float discharge(time, stations) ; discharge:units = "m3/s" ; discharge:_FillValue = -9999.f ;
			data:
				time = 0, 60, 120 ; station_id = "101", "102" ;
				waterlevel = 1.5, 2.5, -9999, 2.75, 1.25, 3.125 ;
				discharge = 10, 20, 11, 21, 12, 22 ;
			}
			""";

	/**
	 * Two hourly 3 by 4 grids of precipitation in (time, lat, lon) order. The first grid holds 0
	 * to 11 with cell 11 filled, so its extremes are 0 and 10. The second grid holds 12 to 23.
	 */
	private static final String GRID = """
			netcdf grid {
			dimensions: time = 2 ; lat = 3 ; lon = 4 ;
			variables:
				double time(time) ; time:standard_name = "time" ; time:units = "hours since 2024-01-01 00:00:00" ;
				double lat(lat) ; lat:standard_name = "latitude" ; lat:units = "degrees_north" ; lat:axis = "Y" ;
				double lon(lon) ; lon:standard_name = "longitude" ; lon:units = "degrees_east" ; lon:axis = "X" ;
				float Precip(time, lat, lon) ; Precip:units = "mm" ; Precip:_FillValue = -9999.f ;
			data:
				time = 0, 1 ; lat = 50, 51, 52 ; lon = 4, 5, 6, 7 ;
				Precip = 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, -9999, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23 ;
			}
			""";

	/** A UGRID grid-definition file: mesh Mesh2 of 4 nodes and 2 triangles. */
	private static final String MESH = """
			netcdf mesh {
			dimensions: nMesh2_node = 4 ; nMesh2_face = 2 ; nMaxMesh2_face_nodes = 3 ;
			variables:
				int Mesh2 ; Mesh2:cf_role = "mesh_topology" ; Mesh2:topology_dimension = 2 ; Mesh2:node_coordinates = "Mesh2_node_x Mesh2_node_y" ;
					Mesh2:face_coordinates = "Mesh2_face_x Mesh2_face_y" ; Mesh2:face_node_connectivity = "Mesh2_face_nodes" ;
				double Mesh2_node_x(nMesh2_node) ; Mesh2_node_x:standard_name = "longitude" ; Mesh2_node_x:units = "degrees_east" ;
				double Mesh2_node_y(nMesh2_node) ; Mesh2_node_y:standard_name = "latitude" ; Mesh2_node_y:units = "degrees_north" ;
				double Mesh2_face_x(nMesh2_face) ; Mesh2_face_x:standard_name = "longitude" ; Mesh2_face_x:units = "degrees_east" ;
				double Mesh2_face_y(nMesh2_face) ; Mesh2_face_y:standard_name = "latitude" ; Mesh2_face_y:units = "degrees_north" ;
				int Mesh2_face_nodes(nMesh2_face, nMaxMesh2_face_nodes) ; Mesh2_face_nodes:cf_role = "face_node_connectivity" ; Mesh2_face_nodes:start_index = 0 ;
			data:
				Mesh2 = 0 ; Mesh2_node_x = 4, 5, 5, 4 ; Mesh2_node_y = 52, 52, 53, 53 ; Mesh2_face_x = 4.667, 4.333 ; Mesh2_face_y = 52.333, 52.667 ;
				Mesh2_face_nodes = 0, 1, 2, 0, 2, 3 ;
			}
			""";

	/**
	 * JUnit injects a fresh directory for each test. Every generated input and every export is
	 * written into it, so file names only need to be unique within one test.
	 */
	@TempDir
	Path dir;

	// ---- through NetcdfTimeSeriesSerializer(exportType) ----

	@Test
	void stationSeriesWithAncillariesReadBack() throws Exception {
		// RICH is read as a station file, so the content carries flags, comment ids and the q, t
		// and n properties per cell.
		TimeSeriesContent content = imported("NETCDF-CF_TIMESERIES", "rich.nc", RICH);
		// The three keys turn on the ancillary variables. Without them the read-back text would
		// lack flags, comments and properties, and the comparison on the next line would fail.
		File out = export(new NetcdfTimeSeriesSerializer("NETCDF-CF_TIMESERIES"), content, "timeseries.nc", "includeFlags", "true", "includeComments", "true", "includeTSProperties", "true");
		// A round trip through the same import type must reproduce the content exactly, including
		// the st2 cell whose datetime property holds the -999 fill.
		assertEquals(sortedText(content), readBack("NETCDF-CF_TIMESERIES", out));

		// The Matroos variant gets no properties, so it writes no ancillaries.
		File matroos = export(new NetcdfTimeSeriesSerializer("NETCDF-CF_TIMESERIES_MATROOS"), content, "timeseries_matroos.nc");
		// Checks the Matroos station layout: node_id and nodenames variables, and an unlimited
		// time dimension.
		try (NetcdfFile file = NetcdfFiles.open(matroos.getPath())) {
			assertNotNull(file.findVariable("node_id"));
			assertNotNull(file.findVariable("nodenames"));
			assertTrue(file.findDimension("time").isUnlimited());
		}
		// The Matroos file lacks flags, comments and properties, so both texts are stripped of
		// them before comparing.
		assertEquals(withoutAncillaries(sortedText(content)),
				withoutAncillaries(readBack("NETCDF-CF_TIMESERIES", matroos)));
	}

	@Test
	void gridReadsBackWithExtremesAsReferences() throws Exception {
		// GRID read as a regular grid gives one Precip series with two grids of 12 cells.
		TimeSeriesContent content = imported("NETCDF-CF_GRID", "grid.nc", GRID);
		File out = export(new NetcdfTimeSeriesSerializer("NETCDF-CF_GRID"), content, "grid_out.nc", "includeGridExtremes", "true");
		assertEquals(sortedText(content), readBack("NETCDF-CF_GRID", out));
		// The references importer holds grids by reference, and extremes reads min/max per time of
		// its first series. The test expects 0/10 for the first grid (cell 11 is the fill) and
		// 12/23 for the second.
		assertEquals("[0.0/10.0, 12.0/23.0]", extremes(parse(new NetcdfTimeSeriesParser("NETCDF-CF_GRID_REFERENCES"), out)));

		// The Matroos grid export is expected to lower-case the variable name, as the assertions
		// below show.
		File matroos = export(new NetcdfTimeSeriesSerializer("NETCDF-CF_GRID_MATROOS"), content, "grid_matroos.nc");
		try (NetcdfFile file = NetcdfFiles.open(matroos.getPath())) {
			assertNotNull(file.findVariable("precip"));
			assertTrue(file.findDimension("time").isUnlimited());
		}
		// The expected text is the original with Precip renamed precip, so only the variable name
		// may differ.
		assertEquals(sortedText(content).replace("Precip", "precip"), readBack("NETCDF-CF_GRID", matroos));
	}

	@Test
	void profilesWriteNodesConnectionsAndValues() throws Exception {
		// Three points along 52 N, 1 degree of longitude apart, labelled as chainages along the
		// branch.
		GeoPoint[] points = {GeoDatum.WGS_1984.createXYZ(4, 52, 0), GeoDatum.WGS_1984.createXYZ(5, 52, 0), GeoDatum.WGS_1984.createXYZ(6, 52, 0)};
		ProfileGeometry profile = new ProfileGeometry(points, new String[] {"b_0", "b_100", "b_200"});
		TimeSeriesImportContentHandler handler = new TimeSeriesImportContentHandler();
		DefaultTimeSeriesHeader header = header("branch", "H", profile);
		// Two hourly times for one profile series. Each time gets one coverage value per profile
		// point, and the third value is NaN.
		for (int t = 0; t < 2; t++) {
			handler.setNewTimeSeriesHeader(header);
			handler.setTime(T0 + t * HOUR);
			handler.setGeometry(profile);
			handler.setCoverageValues(new float[] {t, t + 0.5f, Float.NaN});
			handler.applyCurrentFields();
		}
		// Both profile types share this body. Only the name of the value variable differs, H or h.
		for (String type : new String[] {"NETCDF-CF_PROFILE", "NETCDF-CF_PROFILE_MATROOS"}) {
			File out = export(new NetcdfTimeSeriesSerializer(type), new TimeSeriesImportContent(handler), type + ".nc", "includeLatLonCoordinates", "true");
			try (NetcdfFile file = NetcdfFiles.open(out.getPath())) {
				// Node names come from the profile's labels in their given order.
				assertEquals("[b_0, b_100, b_200]", Arrays.toString(NetcdfUtils.read2DCharVariable(file.findVariable("nodenames"))));
				// The test expects the two segments of three consecutive nodes as the pairs (1,2)
				// and (2,3), so the node numbers start at 1.
				assertArrayEquals(new float[] {1, 2, 2, 3}, floats(file, "connections"));
				// x holds the points' longitudes.
				assertArrayEquals(new float[] {4, 5, 6}, floats(file, "x"));
				float fill = NetcdfUtils.getDefaultMissingValue();
				// Values are laid out time by node. The NaN at the third node is written as the
				// default missing value at both times.
				assertArrayEquals(new float[] {0, 0.5f, fill, 1, 1.5f, fill}, floats(file, type.endsWith("MATROOS") ? "h" : "H"));
			}
		}
	}

	@Test
	void seriesAtALocationWithoutAProfileAreLeftOut() throws Exception {
		// A two-point profile. The station below sits at a single point between its nodes.
		ProfileGeometry profile = new ProfileGeometry(new GeoPoint[] {GeoDatum.WGS_1984.createXYZ(4, 52, 0), GeoDatum.WGS_1984.createXYZ(5, 52, 0)}, new String[] {"b_0", "b_100"});
		// Runs once without an ensemble member index (-1) and once with member 0, so the rule
		// holds in both cases.
		for (int member : new int[] {-1, 0}) {
			TimeSeriesImportContentHandler handler = new TimeSeriesImportContentHandler();
			DefaultTimeSeriesHeader branch = header("branch", "H", profile), station = header("station", "H", GeoDatum.WGS_1984.createXYZ(4.5, 52, 0));
			branch.setEnsembleMemberIndex(member);
			station.setEnsembleMemberIndex(member);
			handler.setNewTimeSeriesHeader(branch);
			handler.setTime(T0);
			handler.setCoverageValues(new float[] {1, 2});
			handler.applyCurrentFields();
			put(handler, station, T0, 5);
			// The file must hold only the branch values 1 and 2. The station's value 5 has no
			// profile and must not appear.
			File out = export(new NetcdfTimeSeriesSerializer("NETCDF-CF_PROFILE"), new TimeSeriesImportContent(handler), "member" + member + ".nc");
			try (NetcdfFile file = NetcdfFiles.open(out.getPath())) {
				assertArrayEquals(new float[] {1, 2}, floats(file, "H"));
			}
		}
	}

	@Test
	void domainSeriesReadBackAsSpectra() throws Exception {
		// spec is a frequency spectrum per station, and spec2 a direction-by-frequency spectrum.
		// The last spec cell is the fill value.
		String cdl = """
				netcdf spec {
				dimensions: time = 2 ; nodes = 2 ; frequency = 3 ; direction = 2 ; idlen = 8 ;
				variables:
					double time(time) ; time:standard_name = "time" ; time:units = "minutes since 2024-01-01 00:00:00" ;
					char station_id(nodes, idlen) ; station_id:cf_role = "timeseries_id" ;
					float frequency(frequency) ; frequency:units = "Hz" ;
					float direction(direction) ; direction:units = "degree" ;
					float spec(time, nodes, frequency) ; spec:units = "m2/Hz" ; spec:_FillValue = -9999.f ;
					float spec2(time, nodes, direction, frequency) ; spec2:units = "m2/Hz/degree" ;
				data:
					time = 0, 60 ; station_id = "s1", "s2" ; frequency = 0.1, 0.2, 0.3 ; direction = 0, 180 ;
					spec = 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, -9999 ;
					spec2 = 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24 ;
				}
				""";
		TimeSeriesContent content = imported("NETCDF-CF_SPECTRUM", "spec.nc", cdl);
		// Checked before export, so a partial import cannot lead to a trivially matching round
		// trip.
		assertEquals(4, content.getTimeSeriesCount());
		// The domain export is read back by the spectrum importer and must give the same text.
		File out = export(new NetcdfTimeSeriesSerializer("NETCDF-CF_DOMAIN"), content, "domain.nc");
		assertEquals(sortedText(content), readBack("NETCDF-CF_SPECTRUM", out));

		// The spectrum layout is expected to drop station_id but write spec2 with exactly the
		// values of the domain export.
		File spectrum = export(new NetcdfTimeSeriesSerializer("NETCDF-CF_SPECTRUM"), content, "spectrum.nc");
		try (NetcdfFile file = NetcdfFiles.open(spectrum.getPath()); NetcdfFile domain = NetcdfFiles.open(out.getPath())) {
			assertNull(file.findVariable("station_id"));
			assertArrayEquals(floats(domain, "spec2"), floats(file, "spec2"));
		}
	}

	@Test
	void zLayersGroupImportedStationsByTheirConfiguredPositions() throws Exception {
		// Four imported stations: two positions, each with a top and a bottom layer. temp is
		// stored in (time, stations) order.
		File stations = Ncgen.ncgen(dir, "stations.nc", """
				netcdf stations {
				dimensions: time = 2 ; stations = 4 ; idlen = 8 ;
				variables:
					double time(time) ; time:standard_name = "time" ; time:units = "minutes since 2024-01-01 00:00:00" ;
					char station_id(stations, idlen) ; station_id:cf_role = "timeseries_id" ;
					float temp(time, stations) ; temp:units = "degC" ;
				data:
					time = 0, 60 ; station_id = "A_top", "A_bottom", "B_top", "B_bottom" ; temp = 1, 2, 3, 4, 11, 12, 13, 14 ;
				}
				""");
		// the host's location configuration gives the imported stations their positions
		TimeSeriesImportContentHandler handler = new TimeSeriesImportContentHandler();
		// The handler gets positions keyed by station id before parsing. A and B differ in
		// longitude, top lies at z -1 and bottom at z -5.
		handler.setLocations(Map.of("A_top", GeoDatum.WGS_1984.createXYZ(4.25, 52.5, -1), "A_bottom", GeoDatum.WGS_1984.createXYZ(4.25, 52.5, -5),
				"B_top", GeoDatum.WGS_1984.createXYZ(4.75, 52.5, -1), "B_bottom", GeoDatum.WGS_1984.createXYZ(4.75, 52.5, -5)));
		// The parser writes into this handler, so the configured positions apply to the imported
		// series.
		new NetcdfTimeSeriesParser("NETCDF-CF_TIMESERIES").parse(stations, handler);
		File out = export(new NetcdfTimeSeriesSerializer("NETCDF-CF_ZLAYERS"), new TimeSeriesImportContent(handler), "zlayers.nc");
		// At time 0 the file gives A_top 1, A_bottom 2, B_top 3 and B_bottom 4. Ordered by node
		// and then by ascending z, that becomes 2, 1, 4, 3. The second time follows in the same
		// way with 12, 11, 14, 13.
		try (NetcdfFile file = NetcdfFiles.open(out.getPath())) {
			// The z axis holds each distinct depth once, ascending: -5 before -1.
			assertArrayEquals(new float[] {-5, -1}, floats(file, "z"));
			// One node per distinct horizontal position, in order of longitude.
			assertArrayEquals(new float[] {4.25f, 4.75f}, floats(file, "lon"));
			assertArrayEquals(new float[] {52.5f, 52.5f}, floats(file, "lat"));
			// (time, node, z ascending)
			assertArrayEquals(new float[] {2, 1, 4, 3, 12, 11, 14, 13}, floats(file, "temp"));
		}
	}

	@Test
	void parametersWithOtherZLayersGetTheirOwnZAxis() throws Exception {
		TimeSeriesImportContentHandler handler = new TimeSeriesImportContentHandler();
		// temp and sal are at the same horizontal position but at different depths: -1 and -5 for
		// temp, -2 and -4 for sal.
		put(handler, header("A_top", "temp", GeoDatum.WGS_1984.createXYZ(4.25, 52.5, -1)), T0, 1);
		put(handler, header("A_bottom", "temp", GeoDatum.WGS_1984.createXYZ(4.25, 52.5, -5)), T0, 2);
		put(handler, header("S_top", "sal", GeoDatum.WGS_1984.createXYZ(4.25, 52.5, -2)), T0, 30);
		put(handler, header("S_bottom", "sal", GeoDatum.WGS_1984.createXYZ(4.25, 52.5, -4)), T0, 31);
		File out = export(new NetcdfTimeSeriesSerializer("NETCDF-CF_ZLAYERS"), new TimeSeriesImportContent(handler), "zlayers.nc");
		try (NetcdfFile file = NetcdfFiles.open(out.getPath())) {
			// The third dimension of sal is its z axis. Its name is looked up rather than assumed,
			// since it differs from the z of temp.
			String zOfSal = file.findVariable("sal").getDimensions().get(2).getName();
			// Ascending z puts S_bottom (-4, value 31) before S_top (-2, value 30).
			assertArrayEquals(new float[] {-4, -2}, floats(file, zOfSal));
			assertArrayEquals(new float[] {31, 30}, floats(file, "sal"));
		}
	}

	@Test
	void stfReadsBack() throws Exception {
		// PLAIN uses the integer station ids 101 and 102, which the STF layout accepts.
		TimeSeriesContent content = imported("NETCDF-CF_TIMESERIES", "plain.nc", PLAIN);
		File out = export(new NetcdfTimeSeriesSerializer("NETCDF-STF_TIMESERIES"), content, "stf.nc");
		try (NetcdfFile file = NetcdfFiles.open(out.getPath())) {
			// The convention version attribute is read as a number and printed as a double, so the
			// test expects "1.0".
			assertEquals("1.0", String.valueOf(file.findGlobalAttribute("STF_convention_version").getNumericValue().doubleValue()));
		}
		assertEquals(sortedText(content), readBack("NETCDF-STF_TIMESERIES", out));
	}

	@Test
	void stfStationNamesAreWrittenAndRefusedIdsFailTheExport() throws Exception {
		TimeSeriesImportContentHandler handler = new TimeSeriesImportContentHandler();
		DefaultTimeSeriesHeader header = header("101", "H", GeoDatum.WGS_1984.createXYZ(4, 52, 0));
		// The location name must reach the file as the station name.
		header.setLocationName("Harbour");
		put(handler, header, T0, 1f);
		File out = export(new NetcdfTimeSeriesSerializer("NETCDF-STF_TIMESERIES"), new TimeSeriesImportContent(handler), "stf_names.nc");
		try (NetcdfFile file = NetcdfFiles.open(out.getPath())) {
			assertEquals("[Harbour]", Arrays.toString(NetcdfUtils.read2DCharVariable(file.findVariable("station_name"))));
		}
		// STF station ids must be integers: the exporter's refusal reaches the host
		TimeSeriesContent named = imported("NETCDF-CF_TIMESERIES", "rich.nc", RICH);
		// RICH has station ids st1 and st2, which are not integers. The export is expected to fail
		// with an IOException rather than write a file.
		assertThrows(IOException.class, () -> export(new NetcdfTimeSeriesSerializer("NETCDF-STF_TIMESERIES"), named, "stf_refused.nc"));
	}

	@Test
	void verticalProfilesReadBack() throws Exception {
		TimeSeriesImportContentHandler handler = new TimeSeriesImportContentHandler();
		for (int l = 0; l < 2; l++) {
			// Two locations, p0 and p1, with no geometry. Each carries one domain axis named
			// depth.
			DefaultTimeSeriesHeader header = header("p" + l, "temp", null);
			header.setDomainParameterIds(new String[] {"depth"});
			for (int t = 0; t < 2; t++) {
				handler.setNewTimeSeriesHeader(header);
				handler.setTime(T0 + t * HOUR);
				// The depth axis has three levels. Its deepest level is -3 for p0 and -4 for p1,
				// so the two locations have different z values.
				handler.setDomainAxesValues(new float[][] {{-1, -2, -3 - l}});
				// Values are 10 * l + t, then that plus 0.5, then 7. For example p1 at the second
				// time gives 11, 11.5 and 7.
				handler.setValues(new float[] {10 * l + t, 10 * l + t + 0.5f, 7});
				handler.applyCurrentFields();
			}
		}
		TimeSeriesContent content = new TimeSeriesImportContent(handler);
		File out = export(new NetcdfTimeSeriesSerializer("NETCDF-VERTICAL_PROFILE"), content, "profiles.nc");
		// the importer also reads the z variable itself as a series (parameter "depth")
		String back = readBack("NETCDF-CF VERTICAL PROFILE", out);
		// The pattern deletes each line containing p, one digit and /depth up to its newline. That
		// removes the extra depth series before comparing with the original.
		assertEquals(sortedText(content), back.replaceAll("p\\d/depth[^\n]*\n", ""));

		// the z variable of the data variables' dimensions is imported as a series too: it is written once, as the z variable
		TimeSeriesContent withZSeries = imported("NETCDF-CF VERTICAL PROFILE", "vertical.nc", """
				netcdf vertical {
				dimensions: time = 2 ; layer = 3 ; stations = 2 ; idlen = 8 ;
				variables:
					double time(time) ; time:standard_name = "time" ; time:units = "hours since 2024-08-01 00:00:00" ;
					char station_id(stations, idlen) ; station_id:cf_role = "timeseries_id" ;
					float depth(time, layer, stations) ; depth:units = "m" ; depth:positive = "up" ; depth:_FillValue = -999.f ;
					float temp(time, layer, stations) ; temp:units = "degC" ; temp:_FillValue = -999.f ;
				data:
					time = 0, 12 ; station_id = "V1", "V2" ;
					depth = -1, -1.5, -5, -6, -10, -12, -1, -1.5, -5, -6, -10, -12 ;
					temp = 18, 17, 15, 14.5, 11, 10.25, 19, 18, 16, 15.25, 12, 11 ;
				}
				""");
		// In the CDL, depth and temp are stored as (time, layer, stations). The expected arrays
		// list V1's three layers and then V2's at each time, so layers vary fastest. For example,
		// time 0 of depth gives -1, -5, -10 for V1 and -1.5, -6, -12 for V2.
		try (NetcdfFile file = NetcdfFiles.open(export(new NetcdfTimeSeriesSerializer("NETCDF-VERTICAL_PROFILE"), withZSeries, "profiles_z.nc").getPath())) {
			assertArrayEquals(new float[] {-1, -5, -10, -1.5f, -6, -12, -1, -5, -10, -1.5f, -6, -12}, floats(file, "depth"));
			assertArrayEquals(new float[] {18, 15, 11, 17, 14.5f, 10.25f, 19, 16, 12, 18, 15.25f, 11}, floats(file, "temp"));
		}
	}

	@Test
	void verticalProfileDomainParametersOfOneLengthKeepTheirOwnValuesAndTimes() throws Exception {
		TimeSeriesImportContentHandler handler = new TimeSeriesImportContentHandler();
		// temp uses the depth axis and sal the height axis. Both axes have two levels, so they
		// have the same length.
		String[][] parameters = {{"temp", "depth"}, {"sal", "height"}};
		for (int p = 0; p < 2; p++) {
			DefaultTimeSeriesHeader header = header("p1", parameters[p][0], null);
			header.setDomainParameterIds(new String[] {parameters[p][1]});
			handler.setNewTimeSeriesHeader(header);
			handler.setTime(T0 + p * HOUR); // sal starts an hour later
			// For p = 0 the axis is -1 and -2. For p = 1 it is 10 and 20.
			handler.setDomainAxesValues(new float[][] {{-1 + 11 * p, -2 + 22 * p}});
			handler.setValues(new float[] {p, p});
			handler.applyCurrentFields();
		}
		File out = export(new NetcdfTimeSeriesSerializer("NETCDF-VERTICAL_PROFILE"), new TimeSeriesImportContent(handler), "profiles_domain.nc");
		try (NetcdfFile file = NetcdfFiles.open(out.getPath())) {
			// depth has values only at the first time, and height only at the second. Each domain
			// variable keeps its own values, and the other variable's time is read back as NaN.
			assertArrayEquals(new float[] {-1, -2, Float.NaN, Float.NaN}, floats(file, "depth"));
			assertArrayEquals(new float[] {Float.NaN, Float.NaN, 10, 20}, floats(file, "height"));
		}
	}

	// ---- built directly by the host ----

	@Test
	void sparseReadsBackWithAllAncillaries() throws Exception {
		// an absent property is written as 0 in this layout: every property is present here
		TimeSeriesContent content = imported("NETCDF-CF_TIMESERIES", "rich.nc", RICH.replace("-999, 1704067200000.", "1704067200000., 1704067200000."));
		// The sparse layout is written without properties, so the content's ancillaries must
		// survive through the serializer's own defaults.
		File out = export(new NetcdfScalarSparseTimeSeriesSerializer(), content, "sparse.nc");
		try (NetcdfFile file = NetcdfFiles.open(out.getPath())) {
			// Checks the sparse layout: a per-parameter time variable plus min and time_start
			// summary variables.
			assertNotNull(file.findVariable("time_waterlevel"));
			assertNotNull(file.findVariable("waterlevel_value_min"));
			assertNotNull(file.findVariable("waterlevel_time_start"));
		}
		assertEquals(sortedText(content), readBack("NETCDF-CF_TIMESERIES", out));

		File withoutComments = export(new NetcdfScalarSparseTimeSeriesSerializer(), content, "sparse_no_comments.nc", "includeComments", "false");
		// The pattern removes each space followed by a quoted comment. With comments turned off,
		// the read-back must equal the original minus its comments.
		assertEquals(sortedText(content).replaceAll(" '[^']*'", ""), readBack("NETCDF-CF_TIMESERIES", withoutComments));

		// a station without a series of the parameter has no times
		TimeSeriesImportContentHandler handler = new TimeSeriesImportContentHandler();
		// st1 has only H and st2 only Q.
		put(handler, header("st1", "H", null), T0, 1);
		put(handler, header("st2", "Q", null), T0, 2);
		try (NetcdfFile file = NetcdfFiles.open(export(new NetcdfScalarSparseTimeSeriesSerializer(), new TimeSeriesImportContent(handler), "sparse_q.nc").getPath())) {
			// time_Q has one cell per station. st1 has no Q, so its cell is NaN. st2's time is
			// 28401120, which is T0 divided by 60000, i.e. T0 in whole minutes since the epoch.
			assertArrayEquals(new float[] {Float.NaN, 28401120}, floats(file, "time_Q"));
		}
	}

	@Test
	void nonEquidistantReadsBackWithAllAncillaries() throws Exception {
		TimeSeriesContent content = imported("NETCDF-CF_TIMESERIES", "rich.nc", RICH);
		// The non-equidistant layout writes one variable per parameter and station, each with its
		// own ancillaries.
		File out = export(new NetcdfScalarNonEquidistantTimeSeriesSerializer(), content, "nonequidistant.nc");
		try (NetcdfFile file = NetcdfFiles.open(out.getPath())) {
			// One value variable per parameter and station, plus per-station ancillaries such as
			// the t datetime property of st2.
			assertNotNull(file.findVariable("waterlevel_st1"));
			assertNotNull(file.findVariable("waterlevel_st2_t_datetime_property"));
		}
		assertEquals(sortedText(content), readBack("NETCDF-CF_TIMESERIES", out));
	}

	@Test
	void nonEquidistantEnsemblePropertiesAtTheAvailableTimesOfTheirSeries() throws Exception {
		TimeSeriesImportContentHandler handler = new TimeSeriesImportContentHandler();
		for (int member = 0; member < 2; member++) {
			DefaultTimeSeriesHeader header = header("st1", "H", null);
			header.setEnsembleMemberIndex(member);
			for (int t = 0; t < 2; t++) {
				Properties.Builder properties = new Properties.Builder();
				// Property n is 10 * member + t, so each cell of the result can be traced: member
				// 1 at its second time has 11.
				properties.addInt("n", 10 * member + t);
				handler.setProperties(properties.build());
				// Each member has values at T0 and T0 + 2 hours only.
				put(handler, header, T0 + 2 * t * HOUR, t);
			}
		}
		// a content time at which the members at st1 have no value
		put(handler, header("st2", "H", null), T0 + HOUR, 1);
		// The st2 value at T0 + HOUR adds a content time in between.
		File out = export(new NetcdfScalarNonEquidistantTimeSeriesSerializer(), new TimeSeriesImportContent(handler), "nonequidistant_ens.nc");
		try (NetcdfFile file = NetcdfFiles.open(out.getPath())) {
			// Only st1's own two times appear, ordered time by member: 0 and 10 at T0, then 1 and
			// 11 at T0 + 2 hours. The in-between time of st2 gets no entry.
			assertArrayEquals(new float[] {0, 10, 1, 11}, floats(file, "H_st1_n_int_property"));
		}
	}

	@Test
	void placeholdersHaveLayoutWithoutData() throws Exception {
		// Placeholder exports are built from real imported content, so the test can check that the
		// layout is copied while the data is not.
		File scalar = export(new NetcdfScalarTimeSeriesPlaceholderSerializer(), imported("NETCDF-CF_TIMESERIES", "plain.nc", PLAIN), "placeholder_scalar.nc");
		File grid = export(new NetcdfGridTimeSeriesPlaceholderSerializer(), imported("NETCDF-CF_GRID", "grid.nc", GRID), "placeholder_grid.nc");
		try (NetcdfFile file = NetcdfFiles.open(scalar.getPath())) {
			// The time dimension is empty, but station ids and the variable's dimensions are still
			// written.
			assertEquals(0, file.findDimension("time").getLength());
			assertEquals("[101, 102]", Arrays.toString(NetcdfUtils.read2DCharVariable(file.findVariable("station_id"))));
			assertEquals("time stations", file.findVariable("discharge").getDimensionsString());
		}
		try (NetcdfFile file = NetcdfFiles.open(grid.getPath())) {
			assertEquals(0, file.findDimension("time").getLength());
			assertEquals("time lat lon", file.findVariable("Precip").getDimensionsString());
			// The grid placeholder keeps the latitude coordinate values even though it holds no
			// data.
			assertArrayEquals(new float[] {50, 51, 52}, floats(file, "lat"));
		}
	}

	// ---- through the example's -Dugrid: grids on the host's UGRID mesh ----

	@Test
	void gridOnTheConfiguredMeshExportsACopyOfTheMeshAndReadsBack() throws Exception {
		// The mesh file defines Mesh2 with 4 nodes and 2 triangular faces.
		File mesh = Ncgen.ncgen(dir, "mesh.nc", MESH);
		// The data file defines wl on the two faces and refers to Mesh2 through its mesh and
		// location attributes. The values are 0.1 and 0.2 at hour 0, 1.1 and 1.2 at hour 1, and
		// 2.1 and 2.2 at hour 2.
		File data = Ncgen.ncgen(dir, "data.nc", "netcdf data {\ndimensions: time = 3 ; nMesh2_face = 2 ;\nvariables:\n"
				+ " double time(time) ; time:standard_name = \"time\" ; time:units = \"hours since 2024-01-01 00:00:00\" ;\n"
				+ " float wl(time, nMesh2_face) ; wl:units = \"m\" ; wl:mesh = \"Mesh2\" ; wl:location = \"face\" ;\n"
				+ "data:\n time = 0, 1, 2 ;\n wl = 0.1, 0.2, 1.1, 1.2, 2.1, 2.2 ;\n}\n");
		// The ugrid system property is the mesh file path, the mesh variable name and the data
		// location, joined by colons.
		String ugrid = mesh + ":Mesh2:face";
		String imported = example(ugrid, "import", "NETCDF-CF_GRID", data.getPath());
		// Checks only the tail of the printed text, the three grids with their min, max and
		// values. The failure message shows the whole output.
		assertTrue(imported.endsWith("values=[0.1, 0.2]\n  2024-01-01T01:00:00Z grid of 2 min=1.1 max=1.2 values=[1.1, 1.2]\n"
				+ "  2024-01-01T02:00:00Z grid of 2 min=2.1 max=2.2 values=[2.1, 2.2]\n"), imported);
		File out = dir.resolve("mesh_out.nc").toFile();
		// The arguments are the import type, input path, export type and output path.
		example(ugrid, "export", "NETCDF-CF_GRID", data.getPath(), "NETCDF-CF_GRID", out.getPath());
		try (NetcdfFile file = NetcdfFiles.open(out.getPath())) {
			// The export must carry a copy of the mesh topology, its node coordinates and the
			// face-node connectivity unchanged.
			assertEquals("mesh_topology", file.findVariable("Mesh2").findAttribute("cf_role").getStringValue());
			assertArrayEquals(new float[] {4, 5, 5, 4}, floats(file, "Mesh2_node_x"));
			assertArrayEquals(new float[] {0, 1, 2, 0, 2, 3}, floats(file, "Mesh2_face_nodes"));
			assertEquals("time nMesh2_face", file.findVariable("wl").getDimensionsString());
			assertEquals("face", file.findVariable("wl").findAttribute("location").getStringValue());
		}
		// Re-importing the exported file must print exactly what the first import printed.
		assertEquals(imported, example(ugrid, "import", "NETCDF-CF_GRID", out.getPath()));
	}

	@Test
	void gridDefinitionWithoutTheMeshIsRefused() throws Exception {
		// The file contains the mesh under the name Other, while Mesh2 is requested.
		File other = Ncgen.ncgen(dir, "other.nc", MESH.replace("Mesh2", "Other"));
		// The RuntimeException propagates out of example, whose finally block restores System.out
		// and clears the properties.
		Exception e = assertThrows(RuntimeException.class, () -> example(other + ":Mesh2:face", "import", "NETCDF-CF_GRID", other.getPath()));
		assertTrue(e.getMessage().contains("does not contain UGrid mesh topology variable Mesh2"), e.getMessage());
	}

	@Test
	void zOfAnotherLengthThanTheMeshIsRefused() throws Exception {
		// the host's z variable over the 4 nodes for the 2 faces of a mesh without bounds
		File mesh = Ncgen.ncgen(dir, "mesh.nc", MESH.replace("variables:", "variables:\n\tdouble z(nMesh2_node) ;").replace("data:", "data:\n\tz = 1, 2, 3, 4 ;"));
		// z has one value per node (4), but the face location has 2 coordinates. The geometry
		// constructor must refuse this mismatch.
		Exception e = assertThrows(RuntimeException.class, () -> new NetcdfUnstructuredGridGeometry(() -> new FileInputStream(mesh), "Mesh2", "face", null, "z", null, -1, mesh.getName()));
		assertTrue(e.getMessage().contains("The number of overruling z coordinates (4) must be the same as the number of x coordinates (2)"), e.getMessage());
	}

	@Test
	void dPhaseWritesMembersStationsAndValues() throws Exception {
		// PLAIN's two stations are exported in the D-Phase layout.
		File out = export(new NetcdfMapDPhaseSerializer(), imported("NETCDF-CF_TIMESERIES", "plain.nc", PLAIN), "dphase.nc");
		try (NetcdfFile file = NetcdfFiles.open(out.getPath())) {
			assertEquals("[101, 102]", Arrays.toString(NetcdfUtils.read2DCharVariable(file.findVariable("station_number"))));
			assertArrayEquals(new float[] {0, 1, 2}, floats(file, "time"));
			// Values are laid out time by simulation by station.
			assertEquals("time simulation station", file.findVariable("waterlevel").getDimensionsString());
			// PLAIN's missing waterlevel cell at st1's second time is expected back as -9999.
			assertArrayEquals(new float[] {1.5f, 2.5f, -9999, 2.75f, 1.25f, 3.125f}, floats(file, "waterlevel"));
		}
	}

	@Test
	void tidalExtremesReadBack() throws Exception {
		// analysis_time is 28401120 minutes since the epoch, which equals T0. HW_time counts from
		// the same origin, so its first entry is one hour after T0. Station t2 has only two high
		// waters, and its third cell holds fills.
		String cdl = """
				netcdf tidal {
				dimensions: stations = 2 ; hwlwno = 3 ; idlen = 8 ; namelen = 16 ;
				variables:
					double analysis_time ; analysis_time:standard_name = "forecast_reference_time" ; analysis_time:units = "minutes since 1970-01-01 00:00:00.0 +0000" ;
					char station_id(stations, idlen) ; station_id:cf_role = "timeseries_id" ;
					char station_names(stations, namelen) ;
					double HW(stations, hwlwno) ; HW:units = "m" ; HW:_FillValue = 9.96921e+36 ;
					double HW_time(stations, hwlwno) ; HW_time:units = "minutes since 1970-01-01 00:00:00.0 +0000" ; HW_time:standard_name = "time" ; HW_time:_FillValue = 9.96921e+36 ;
					int HW_wave(stations, hwlwno) ; HW_wave:_FillValue = -2147483647 ;
				data:
					analysis_time = 28401120 ; station_id = "t1", "t2" ; station_names = "Tide one", "Tide two" ;
					HW = 1.5, 1.25, 1.75, 2.5, 2.25, 9.96921e+36 ;
					HW_time = 28401180, 28401925, 28402670, 28401190, 28401935, 9.96921e+36 ;
					HW_wave = 100, 101, 102, 200, 201, -2147483647 ;
				}
				""";
		// Read as alternating keys and values, like the keysAndValues of export: variables is HW,
		// and HW has the companions HW_time and HW_wave.
		String[] properties = {"variables", "HW", "HW", "HW_time,HW_wave"};
		NetCdfTidalTimeSeriesParser parser = new NetCdfTidalTimeSeriesParser();
		// The same properties configure the parser here and the serializer below.
		parser.setProperties(properties(properties));
		TimeSeriesContent content = parse(parser, Ncgen.ncgen(dir, "tidal.nc", cdl));
		File out = export(new NetcdfTidalTimeSeriesSerializer(), content, "tidal_out.nc", properties);
		// Checked before comparing, so the comparison cannot pass on empty content.
		assertEquals(4, content.getTimeSeriesCount());
		// The export is parsed by the same configured parser, and its text must match the original
		// import.
		assertEquals(sortedText(content), sortedText(parse(parser, out)));
		try (NetcdfFile file = NetcdfFiles.open(out.getPath())) {
			assertNotNull(file.findDimension("hwlwno"));
			// t2 has two waves: its third cell holds the fill value, not a wave number
			assertArrayEquals(new float[] {100, 101, 102, 200, 201, -2147483647}, floats(file, "HW_wave"));
		}
	}

	@Test
	void tidalWaveNumbersLongerThanTheValuesAreWritten() throws Exception {
		TimeSeriesImportContentHandler handler = new TimeSeriesImportContentHandler();
		// HW has one value, but its wave series HW_wave has two.
		put(handler, header("t1", "HW", null), T0, 1.5f);
		put(handler, header("t1", "HW_wave", null), T0, 100);
		put(handler, header("t1", "HW_wave", null), T0 + HOUR, 101);
		File out = export(new NetcdfTidalTimeSeriesSerializer(), new TimeSeriesImportContent(handler), "tidal_waves.nc", "variables", "HW", "HW", "HW_time,HW_wave");
		try (NetcdfFile file = NetcdfFiles.open(out.getPath())) {
			// Both wave numbers are written, so the wave variable is sized by the longer series
			// and not by HW.
			assertArrayEquals(new float[] {100, 101}, floats(file, "HW_wave"));
		}
	}

	// ---- the rules the exports rest on ----

	@Test
	void compactingPacksIntoIntegersThatReadBackWithinTheResolution() throws Exception {
		TimeSeriesImportContentHandler handler = new TimeSeriesImportContentHandler();
		float[] values = {1.5f, 2.25f, Float.NaN, 3.25f};
		for (int t = 0; t < values.length; t++) {
			// The resolution is set before each put, so H gets 0.25 and Q gets 0.5.
			handler.setValueResolution(0.25f);
			put(handler, header("st1", "H", null), T0 + t * HOUR, values[t]);
			handler.setValueResolution(0.5f);
			// Q values are 0, 1000, 2000 and 3000.
			put(handler, header("st1", "Q", null), T0 + t * HOUR, 1000 * t);
		}
		File out = export(new NetcdfTimeSeriesSerializer("NETCDF-CF_TIMESERIES"), new TimeSeriesImportContent(handler), "packed.nc", "tryCompactingNetCDFData", "true");
		try (NetcdfFile file = NetcdfFiles.open(out.getPath())) {
			// H in steps of 0.25 spans 6 to 13, which fits a byte. Q in steps of 0.5 reaches 6000,
			// which needs a short.
			assertEquals(DataType.BYTE, file.findVariable("H").getDataType());
			assertEquals(DataType.SHORT, file.findVariable("Q").getDataType());
			assertEquals(0.25f, file.findVariable("H").findAttribute("scale_factor").getNumericValue().floatValue());
		}
		// The packed file must read back to the same text, since every value is an exact multiple
		// of its resolution.
		assertEquals(sortedText(new TimeSeriesImportContent(handler)), readBack("NETCDF-CF_TIMESERIES", out));
	}

	@Test
	void flagsCommentsAndThresholdsAreAncillaryVariablesOnlyWhenAsked() throws Exception {
		TimeSeriesImportContentHandler handler = new TimeSeriesImportContentHandler();
		// The header has one high-level threshold, alarm at 3.5.
		DefaultTimeSeriesHeader header = withAlarm("st1");
		// Flag and comment are set on the handler before the put below, which applies them to its
		// value.
		handler.setFlag(6);
		handler.setComment("estimated");
		put(handler, header, T0, 1f);
		TimeSeriesContent content = new TimeSeriesImportContent(handler);

		// With no properties and no thresholds requested, the export writes neither an
		// ancillary_variables attribute nor a flag variable.
		try (NetcdfFile file = NetcdfFiles.open(export(new NetcdfTimeSeriesSerializer("NETCDF-CF_TIMESERIES"), content, "none.nc").getPath())) {
			assertNull(file.findVariable("H").findAttribute("ancillary_variables"));
			assertNull(file.findVariable("H_status_flag"));
		}
		NetcdfTimeSeriesSerializer serializer = new NetcdfTimeSeriesSerializer("NETCDF-CF_TIMESERIES");
		// Thresholds are switched on by a setter, not by a property key.
		serializer.setExportThresholds(true);
		File out = export(serializer, content, "all.nc", "includeFlags", "true", "includeComments", "true");
		try (NetcdfFile file = NetcdfFiles.open(out.getPath())) {
			// The ancillaries are listed in this order: flags, comment ids, thresholds.
			assertEquals("H_status_flag H_comment_id H_thresholds", file.findVariable("H").findAttribute("ancillary_variables").getStringValue());
			assertArrayEquals(new float[] {3.5f}, floats(file, "H_thresholds"));
			assertEquals("[alarm]", Arrays.toString(NetcdfUtils.read2DCharVariable(file.findVariable("threshold_ids"))));
		}
	}

	@Test
	void missingValuesAndAbsentSeriesAreWrittenAsFillValues() throws Exception {
		TimeSeriesImportContentHandler handler = new TimeSeriesImportContentHandler();
		// st1's H has NaN at T0 and 2 at T0 + HOUR. st2 has only a Q value, at T0.
		put(handler, header("st1", "H", null), T0, Float.NaN);
		put(handler, header("st1", "H", null), T0 + HOUR, 2f);
		put(handler, header("st2", "Q", null), T0, 5f);
		File out = export(new NetcdfTimeSeriesSerializer("NETCDF-CF_TIMESERIES"), new TimeSeriesImportContent(handler), "missing.nc");
		try (NetcdfFile file = NetcdfFiles.open(out.getPath())) {
			float fill = NetcdfUtils.getDefaultMissingValue();
			// The fill attribute is the default missing value, the same value export hands to the
			// content.
			assertEquals(fill, file.findVariable("H").findAttribute("_FillValue").getNumericValue().floatValue());
			// (time, stations): st2 has no H, st1 no Q, Q has no value at the second time
			assertArrayEquals(new float[] {fill, fill, 2, fill}, floats(file, "H"));
			// NaN and absent series alike are written as the fill value.
			assertArrayEquals(new float[] {fill, 5, fill, fill}, floats(file, "Q"));
		}
	}

	@Test
	void stationCoordinatesAreConvertedToTheOutputDatum() throws Exception {
		TimeSeriesImportContentHandler handler = new TimeSeriesImportContentHandler();
		put(handler, header("st1", "H", GeoDatum.WGS_1984.createXYZ(5.3872062, 52.1551744, 0)), T0, 1f);
		NetcdfTimeSeriesSerializer serializer = new NetcdfTimeSeriesSerializer("NETCDF-CF_TIMESERIES");
		// The datum applies to the projected x and y. lat is still written in WGS 1984, as the
		// test expects.
		serializer.setGeoDatum(GeoDatum.RIJKS_DRIEHOEKSTELSEL);
		try (NetcdfFile file = NetcdfFiles.open(export(serializer, new TimeSeriesImportContent(handler), "rd.nc").getPath())) {
			// the origin of the Dutch grid (Amersfoort) is at x 155000 m, y 463000 m
			assertEquals(155000, floats(file, "x")[0], 1);
			// The tolerance is 1 metre on both axes.
			assertEquals(463000, floats(file, "y")[0], 1);
			assertEquals(52.1551744, floats(file, "lat")[0], 1e-6);
			assertEquals("m", file.findVariable("x").findAttribute("units").getStringValue());
		}
	}

	@Test
	void ensembleMembersWithAPropertyAbsentAtATime() throws Exception {
		TimeSeriesImportContentHandler handler = new TimeSeriesImportContentHandler();
		for (int member = 0; member < 2; member++) {
			DefaultTimeSeriesHeader header = header("st1", "H", null);
			header.setEnsembleId("ens");
			header.setEnsembleMemberIndex(member);
			for (int t = 0; t < 2; t++) {
				Properties.Builder properties = new Properties.Builder();
				// The property checked is present only at the first time of each member.
				if (t == 0) properties.addDateTime("checked", T0);
				handler.setProperties(properties.build());
				// Values are member + t / 2, giving 0 and 0.5 for member 0 and 1 and 1.5 for
				// member 1.
				put(handler, header, T0 + t * HOUR, member + t / 2f);
			}
		}
		TimeSeriesContent content = new TimeSeriesImportContent(handler);
		File out = export(new NetcdfTimeSeriesSerializer("NETCDF-CF_TIMESERIES"), content, "ens.nc", "includeTSProperties", "true");
		try (NetcdfFile file = NetcdfFiles.open(out.getPath())) {
			assertEquals("time realization stations", file.findVariable("H_checked_datetime_property").getDimensionsString());
			// Time 0 holds T0 for both members, and time 1 holds the -999 fill for both. T0 is
			// compared as a float on both sides, so the rounding of this large value cancels out.
			assertArrayEquals(new float[] {T0, T0, -999, -999}, floats(file, "H_checked_datetime_property"));
		}
		// The read-back must also show the property as absent at the second time.
		assertEquals(sortedText(content), readBack("NETCDF-CF_TIMESERIES", out));
	}

	@Test
	void ensembleMemberWithoutASeriesAtAStationKeepsItsThresholdsAndMissesItsProperties() throws Exception {
		TimeSeriesImportContentHandler handler = new TimeSeriesImportContentHandler();
		// st1 has member 0 only, st2 members 0 and 1
		for (String[] series : new String[][] {{"st1", "0"}, {"st2", "0"}, {"st2", "1"}}) {
			DefaultTimeSeriesHeader header = withAlarm(series[0]);
			header.setEnsembleMemberIndex(Integer.parseInt(series[1]));
			Properties.Builder properties = new Properties.Builder();
			properties.addString("q", "good");
			handler.setProperties(properties.build());
			put(handler, header, T0, 1f);
		}
		NetcdfTimeSeriesSerializer serializer = new NetcdfTimeSeriesSerializer("NETCDF-CF_TIMESERIES");
		serializer.setExportThresholds(true);
		File out = export(serializer, new TimeSeriesImportContent(handler), "ens_missing.nc", "includeTSProperties", "true");
		try (NetcdfFile file = NetcdfFiles.open(out.getPath())) {
			// H_thresholds holds 3.5 twice. In the property array, 0 is the index of good. Only
			// member 1 at st1 has no series, so only that cell is the -999 fill.
			assertArrayEquals(new float[] {3.5f, 3.5f}, floats(file, "H_thresholds"));
			// (time, realization, stations)
			assertArrayEquals(new float[] {0, 0, -999, 0}, floats(file, "H_q_string_index_property"));
		}
	}

	@Test
	void importedEnsembleMembersAreAllExported() throws Exception {
		// the importer sets member indices only: the series keep the default ensemble id
		TimeSeriesContent content = imported("NETCDF-CF_TIMESERIES", "ens.nc", "netcdf ens {\ndimensions: time = 2 ; realization = 2 ; stations = 2 ; len = 4 ;\nvariables:\n"
				+ " double time(time) ; time:standard_name = \"time\" ; time:units = \"minutes since 2024-01-01 00:00:00\" ;\n"
				+ " int realization(realization) ; realization:standard_name = \"realization\" ;\n"
				+ " char station_id(stations, len) ; station_id:cf_role = \"timeseries_id\" ;\n"
				+ " float Q(time, realization, stations) ; Q:_FillValue = -999.f ;\n float H(time, realization, stations) ; H:_FillValue = -999.f ;\n"
				+ "data:\n time = 0, 60 ; realization = 0, 1 ; station_id = \"1001\", \"1002\" ;\n Q = 1, 2, 3, 4, 5, 6, 7, 8 ;\n H = 11, 12, 13, 14, 15, 16, 17, 18 ;\n}\n");
		// Two parameters by two members by two stations give 8 series.
		assertEquals(8, content.getTimeSeriesCount());
		File out = export(new NetcdfTimeSeriesSerializer("NETCDF-CF_TIMESERIES"), content, "ens_out.nc");
		try (NetcdfFile file = NetcdfFiles.open(out.getPath())) {
			assertEquals("time realization stations", file.findVariable("Q").getDimensionsString());
		}
		assertEquals(sortedText(content), readBack("NETCDF-CF_TIMESERIES", out));
		// The station ids 1001 and 1002 are integers, so the STF export succeeds. Reading it back
		// must give all 8 series.
		assertEquals(8, parse(new NetcdfTimeSeriesParser("NETCDF-STF_TIMESERIES"), export(new NetcdfTimeSeriesSerializer("NETCDF-STF_TIMESERIES"), content, "ens_stf.nc")).getTimeSeriesCount());
		// The sparse layout must also keep every member.
		assertEquals(sortedText(content), readBack("NETCDF-CF_TIMESERIES", export(new NetcdfScalarSparseTimeSeriesSerializer(), content, "ens_sparse.nc")));
	}

	@Test
	void unknownExportTypeWritesNothing() throws Exception {
		// An unknown export type must not throw.
		File out = export(new NetcdfTimeSeriesSerializer("NETCDF-UNKNOWN"), imported("NETCDF-CF_TIMESERIES", "plain.nc", PLAIN), "unknown.nc");
		// Not even an empty file is created.
		assertFalse(out.exists());
	}

	// ---- the host's part ----

	/** The content the host would give an exporter after importing the CDL as a file of the import type. */
	private TimeSeriesContent imported(String importType, String name, String cdl) throws Exception {
		// Ncgen writes the CDL as a NetCDF file in the temp directory, and the parser of the given
		// import type then reads that file.
		return parse(new NetcdfTimeSeriesParser(importType), Ncgen.ncgen(dir, name, cdl));
	}

	private File export(FileSerializer<TimeSeriesContent> serializer, TimeSeriesContent content, String name, String... keysAndValues) throws Exception {
		File file = dir.resolve(name).toFile();
		// Properties are applied only to serializers that consume them. With no keys the set is
		// empty, which keeps each option at its default.
		if (serializer instanceof PropertiesConsumer) ((PropertiesConsumer) serializer).setProperties(properties(keysAndValues));
		// The serializer's default missing value is handed to the content before serializing. This
		// requires the content to be a TimeSeriesImportContent, or the cast throws
		// ClassCastException.
		if (serializer instanceof DefaultMissingValueSupplier) ((TimeSeriesImportContent) content).setDefaultMissingValue(((DefaultMissingValueSupplier) serializer).getDefaultMissingValue());
		serializer.serialize(content, file);
		return file;
	}

	/** The example run with -Dheaders=wl -Dugrid=&lt;ugrid&gt;: what it printed. */
	private static String example(String ugrid, String... args) throws Exception {
		// The real System.out is kept, so that it can be restored whatever main does.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush makes sure every printed line reaches the buffer before it is read.
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		System.setProperty("headers", "wl");
		System.setProperty("ugrid", ugrid);
		// The finally block restores the stream and clears both properties even when main throws,
		// so a refused import does not affect later tests.
		try {
			HostExample.main(args);
		} finally {
			System.setOut(out);
			System.clearProperty("headers");
			System.clearProperty("ugrid");
		}
		return buffer.toString(StandardCharsets.UTF_8);
	}

	/** The file read back by the importer of the type, as {@link ImportedText#sortedText}. */
	private static String readBack(String importType, File file) throws Exception {
		// Parses the file with the given import type and returns the sorted text, the form every
		// round-trip comparison uses.
		return sortedText(parse(new NetcdfTimeSeriesParser(importType), file));
	}

	/** Without flags, comments and properties. */
	private static String withoutAncillaries(String text) {
		// Three alternatives are removed: a space followed by flag and digits, a space followed by
		// a quoted comment, and a space followed by a brace block of properties.
		return text.replaceAll(" flag \\d+| '[^']*'| \\{[^}]*}", "");
	}

	private static DefaultTimeSeriesHeader header(String location, String parameter, Geometry geometry) {
		// Each header gets unit m. The geometry may be null where the location has no position.
		DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
		header.setLocationId(location);
		header.setParameterId(parameter);
		header.setUnit("m");
		header.setGeometry(geometry);
		return header;
	}

	/** Parameter H at the location with one high-level threshold, "alarm" at 3.5. */
	private static DefaultTimeSeriesHeader withAlarm(String location) {
		// An anonymous subclass reports one high-level threshold and returns alarm at 3.5 for any
		// index. No unit is set.
		DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader() {
			@Override
			public int getHighLevelThresholdCount() {
				return 1;
			}

			@Override
			public Threshold getHighLevelThreshold(int index) {
				return new Threshold("alarm", 3.5f);
			}
		};
		header.setLocationId(location);
		header.setParameterId("H");
		return header;
	}

	private static void put(TimeSeriesImportContentHandler handler, TimeSeriesHeader header, long time, float value) {
		// Each call applies exactly one value at one time. Callers set flags, comments, properties
		// or resolution on the handler just before calling it.
		handler.setNewTimeSeriesHeader(header);
		handler.setTime(time);
		handler.setValue(value);
		handler.applyCurrentFields();
	}

	/** min/max per time of the first series (grids held by reference). */
	private static String extremes(TimeSeriesContent content) {
		// Only the first series is read. Each content time then gives one min/max pair, and the
		// list prints as "[a/b, c/d]".
		content.setTimeSeriesIndex(0);
		List<String> result = new ArrayList<>();
		for (int t = 0; t < content.getContentTimeCount(); t++) {
			content.setContentTimeIndex(t);
			result.add(content.getMinValue() + "/" + content.getMaxValue());
		}
		return result.toString();
	}

	private static float[] floats(NetcdfFile file, String name) throws IOException {
		Variable variable = file.findVariable(name);
		// A missing variable fails the test with its name as the message.
		assertNotNull(variable, name);
		// Values come back as stored in the file. Packed values are not unpacked, fill values stay
		// as written and NaN stays NaN.
		Array array = variable.read();
		float[] values = new float[(int) array.getSize()];
		// Each value is read as a double and narrowed to float, so integer, byte and double
		// variables can all be compared as floats.
		for (int i = 0; i < values.length; i++) values[i] = (float) array.getDouble(i);
		return values;
	}
}
