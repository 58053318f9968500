/*
 * Tests of NetcdfTimeSeriesParser and a related parser on station series. Each test writes a file
 * with ncgen or, for the large case, with NetcdfFormatWriter, parses it through ImportedText or a
 * handler it builds itself, and compares the rendered text. DENSE is a format string whose one %s
 * is the time units, so several tests reuse the same data with a different origin or file name.
 * The tests cover realizations with flags, comment ids and typed properties, the station-first
 * layout, sparse and non-equidistant series, STF lead times, chunked reading of a large file, time
 * units without an origin, the case-sensitive .nc check and an unknown type.
 */
package nl.ixvodex.netcdf;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.stream.IntStream;

import nl.ixvodex.fews.system.data.timeseries.TimeSeriesImportContent;
import nl.ixvodex.fews.system.data.timeseries.TimeSeriesImportContentHandler;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.write.NetcdfFormatWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CF station series (dense, sparse, non-equidistant) and STF through NetcdfTimeSeriesParser and the host's
 * content handler, and the rules the file imports rest on: wanted headers, time units, the .nc extension, the type.
 */
class ScalarImportTest {
	@TempDir
	Path dir;

	/** Two stations, two members, flags, comments and an int property (named &lt;variable&gt;_&lt;key&gt;_&lt;type&gt;_property as the exporters do) as ancillary variables; times in +02:00. */
	private static final String DENSE = "netcdf ts {\ndimensions: time = 3 ; stations = 2 ; len = 4 ; realization = 2 ; ncomments = 2 ; clen = 5 ;\nvariables:\n"
			+ " double time(time) ; time:units = \"%s\" ; time:standard_name = \"time\" ;\n"
			+ " char station_id(stations, len) ; station_id:cf_role = \"timeseries_id\" ;\n int realization(realization) ;\n char comments(ncomments, clen) ;\n"
			+ " float q(time, realization, stations) ; q:units = \"m3/s\" ; q:_FillValue = -9999.f ; q:scale_factor = 2.f ; q:add_offset = 1.f ;"
			+ " q:ancillary_variables = \"q_status_flag q_comment_id q_source_int_property\" ;\n"
			+ " byte q_status_flag(time, realization, stations) ;\n short q_comment_id(time, realization, stations) ;\n"
			+ " int q_source_int_property(time, realization, stations) ; q_source_int_property:property_type = \"int\" ; q_source_int_property:property_key = \"source\" ;\n"
			+ "data:\n time = 0, 60, 120 ;\n station_id = \"st_a\", \"st_b\" ;\n realization = 0, 1 ;\n comments = \"\", \"bad\" ;\n"
			+ " q = 1, 2, 3, 4, 5, -9999, 7, 8, 9, 10, 11, 12 ;\n q_status_flag = 0, 0, 0, 0, 0, 1, 0, 0, 2, 0, 0, 0 ;\n"
			+ " q_comment_id = 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0 ;\n q_source_int_property = -999, -999, -999, -999, -999, -999, -999, -999, -999, -999, -999, 7 ;\n}\n";

	@Test
	void denseWithRealizationsFlagsCommentsAndProperties() throws Exception {
		// Minutes since midnight +02:00 turn 0, 60 and 120 into 22:00, 23:00 and 00:00 UTC. q is
		// raw × 2 + 1 in (time, realization, stations) order, at index time × 4 + member × 2 +
		// station, so raw 1 at index 0 (st_a, member 0) gives 3.0 and raw 2 at index 1 (st_b)
		// gives 5.0.
		File file = Ncgen.ncgen(dir, "ts.nc", String.format(DENSE, "minutes since 2024-05-01 00:00:00.0 +0200"));
		// Flag 2 sits at index 8: time 2, member 0, st_a. At index 5 (time 1, member 0, st_b) the
		// fill gives NaN with flag 1, and comment id 1 picks 'bad' from comments; id 0 points at
		// the empty first entry and shows nothing. Property cells of -999 are unset, so only index
		// 11 (time 2, member 1, st_b) carries source=7.
		assertEquals("st_a/q/0: 2024-04-30T22:00:00Z=3.0 2024-04-30T23:00:00Z=11.0 2024-05-01T00:00:00Z=19.0 flag 2\n"
				+ "st_a/q/1: 2024-04-30T22:00:00Z=7.0 2024-04-30T23:00:00Z=15.0 2024-05-01T00:00:00Z=23.0\n"
				+ "st_b/q/0: 2024-04-30T22:00:00Z=5.0 2024-04-30T23:00:00Z=NaN flag 1 'bad' 2024-05-01T00:00:00Z=21.0\n"
				+ "st_b/q/1: 2024-04-30T22:00:00Z=9.0 2024-04-30T23:00:00Z=17.0 2024-05-01T00:00:00Z=25.0 {source=7}\n",
				ImportedText.text(ImportedText.parse(new NetcdfTimeSeriesParser("NETCDF-CF_TIMESERIES"), file)));
	}

	@Test
	void propertiesWithoutKeyOrOutsideTheStringTableAreLeftOut() throws Exception {
		// q_x_int_property has no property_key; string ids index string_property_values, 3 is outside it
		File file = Ncgen.ncgen(dir, "prop.nc", "netcdf prop {\ndimensions: time = 2 ; stations = 2 ; len = 4 ; nstr = 1 ; slen = 3 ;\nvariables:\n"
				+ " double time(time) ; time:units = \"hours since 2024-01-01 00:00:00\" ; time:standard_name = \"time\" ;\n"
				+ " char station_id(stations, len) ; station_id:cf_role = \"timeseries_id\" ;\n char string_property_values(nstr, slen) ;\n"
				+ " float q(time, stations) ; q:ancillary_variables = \"q_note_string_property q_x_int_property\" ;\n"
				+ " int q_note_string_property(time, stations) ; q_note_string_property:property_type = \"string\" ; q_note_string_property:property_key = \"note\" ;\n"
				+ " int q_x_int_property(time, stations) ; q_x_int_property:property_type = \"int\" ;\n"
				+ "data:\n time = 0, 1 ;\n station_id = \"st_a\", \"st_b\" ;\n string_property_values = \"abc\" ;\n q = 1, 2, 3, 4 ;\n"
				+ " q_note_string_property = 0, 3, -999, -999 ;\n q_x_int_property = 5, 6, 7, 8 ;\n}\n");
		// In (time, stations) order, index 0 is st_a at time 0 with string id 0, giving abc. Index
		// 1 (st_b, time 0) has id 3, outside the one-entry table, so it gets no property, and
		// q_x_int_property shows up nowhere for lack of a key.
		assertEquals("st_a/q: 2024-01-01T00:00:00Z=1.0 {note=abc} 2024-01-01T01:00:00Z=3.0\nst_b/q: 2024-01-01T00:00:00Z=2.0 2024-01-01T01:00:00Z=4.0\n",
				ImportedText.text(ImportedText.parse(new NetcdfTimeSeriesParser("NETCDF-CF_TIMESERIES"), file)));
	}

	@Test
	void ensembleAncillariesInStationTimeRealizationOrder() throws Exception {
		// flags, comments and properties of a (stations, time, realization) variable go to the station, member and time of its values; a time without property has none
		File file = Ncgen.ncgen(dir, "str.nc", "netcdf str {\ndimensions: stations = 2 ; len = 4 ; time = 2 ; realization = 2 ; ncomments = 2 ; clen = 1 ;\nvariables:\n"
				+ " double time(time) ; time:units = \"hours since 2024-01-01 00:00:00\" ; time:standard_name = \"time\" ;\n"
				+ " char station_id(stations, len) ; station_id:cf_role = \"timeseries_id\" ;\n int realization(realization) ;\n char comments(ncomments, clen) ;\n"
				+ " float q(stations, time, realization) ; q:ancillary_variables = \"q_status_flag q_comment_id q_src_int_property q_lvl_double_property\" ;\n"
				+ " byte q_status_flag(stations, time, realization) ;\n short q_comment_id(stations, time, realization) ;\n"
				+ " int q_src_int_property(stations, time, realization) ; q_src_int_property:property_type = \"int\" ; q_src_int_property:property_key = \"src\" ;\n"
				+ " double q_lvl_double_property(stations, time, realization) ; q_lvl_double_property:property_type = \"double\" ; q_lvl_double_property:property_key = \"lvl\" ;\n"
				+ "data:\n station_id = \"st_a\", \"st_b\" ;\n time = 0, 1 ;\n realization = 0, 1 ;\n comments = \"\", \"x\" ;\n q = 1, 2, 3, 4, 5, 6, 7, 8 ;\n"
				+ " q_status_flag = 0, 1, 2, 3, 4, 5, 6, 7 ;\n q_comment_id = 0, 0, 1, 0, 0, 0, 0, 0 ;\n q_src_int_property = -999, -999, -999, 7, -999, -999, 9, -999 ;\n"
				+ " q_lvl_double_property = NaN, 2.5, NaN, NaN, NaN, NaN, NaN, NaN ;\n}\n");
		// The index is station × 4 + time × 2 + realization. Flag index 2 is st_a, time 1, member
		// 0, with flag 2 and comment id 1, giving 'x'. src 7 at index 3 is st_a, time 1, member 1;
		// src 9 at index 6 is st_b, time 1, member 0; lvl 2.5 at index 1 is st_a, time 0, member
		// 1. Flag 0 at index 0 shows nothing.
		assertEquals("st_a/q/0: 2024-01-01T00:00:00Z=1.0 2024-01-01T01:00:00Z=3.0 flag 2 'x'\n"
				+ "st_a/q/1: 2024-01-01T00:00:00Z=2.0 flag 1 {lvl=2.5} 2024-01-01T01:00:00Z=4.0 flag 3 {src=7}\n"
				+ "st_b/q/0: 2024-01-01T00:00:00Z=5.0 flag 4 2024-01-01T01:00:00Z=7.0 flag 6 {src=9}\n"
				+ "st_b/q/1: 2024-01-01T00:00:00Z=6.0 flag 5 2024-01-01T01:00:00Z=8.0 flag 7\n",
				ImportedText.text(ImportedText.parse(new NetcdfTimeSeriesParser("NETCDF-CF_TIMESERIES"), file)));
	}

	@Test
	void flagsOfAFileAboveTheReadLimitInTheLaterChunk() throws Exception {
		// 2000 stations x 25,000 times of a byte variable (100 MB as floats) is read in two chunks of 12,500 times;
		// station s0 has value and flag t % 7 at time index t (written with the project's writer: ncgen fills slowly)
		File file = dir.resolve("large.nc").toFile();
		// setFill(false) skips writing fill values first, so the 1,999 stations that are never
		// written are not filled before station 0's rows go in.
		NetcdfFormatWriter.Builder<?> builder = NetcdfFormatWriter.createNewNetcdf3(file.getPath());
		// The list is (stations, time); subList(1, 2) gives the time dimension alone for the time
		// variable.
		List<Dimension> dimensions = List.of(builder.addDimension("stations", 2000), builder.addDimension("time", 25000));
		// The time variable holds 0 to 24,999 minutes from 2024-01-01 and has no standard_name.
		builder.addVariable("time", DataType.INT, dimensions.subList(1, 2)).addAttribute(new Attribute("units", "minutes since 2024-01-01"));
		// Five chars per id are enough for the longest name, s1999.
		builder.addVariable("station_id", DataType.CHAR, List.of(dimensions.get(0), builder.addDimension("len", 5))).addAttribute(new Attribute("cf_role", "timeseries_id"));
		builder.addVariable("q", DataType.BYTE, dimensions).addAttribute(new Attribute("ancillary_variables", "q_status_flag"));
		builder.addVariable("q_status_flag", DataType.BYTE, dimensions);
		byte[] row = new byte[25000];
		for (int t = 0; t < row.length; t++) row[t] = (byte) (t % 7);
		try (NetcdfFormatWriter writer = builder.setFill(false).build()) {
			writer.write("time", Array.factory(DataType.INT, new int[] {25000}, IntStream.range(0, 25000).toArray()));
			writer.writeStringDataToChar(writer.findVariable("station_id"), Array.factory(DataType.STRING, new int[] {2000}, IntStream.range(0, 2000).mapToObj(i -> "s" + i).toArray(String[]::new)));
			// Shape {1, 25000} written at the default origin fills only the first station's row,
			// so s0 is the only station with data.
			writer.write("q", Array.factory(DataType.BYTE, new int[] {1, 25000}, row));
			writer.write("q_status_flag", Array.factory(DataType.BYTE, new int[] {1, 25000}, row));
		}
		DefaultTimeSeriesHeader wanted = new DefaultTimeSeriesHeader();
		wanted.setParameterId("q");
		wanted.setLocationId("s0");
		NetcdfTimeSeriesParser parser = new NetcdfTimeSeriesParser("NETCDF-CF_TIMESERIES");
		// Both the parser and the handler get the wanted header, as ImportedText.parse does for
		// files; the handler is built here so that a period can be set on it.
		parser.setTimeSeriesHeaders(new TimeSeriesHeader[] {wanted});
		TimeSeriesImportContentHandler handler = new TimeSeriesImportContentHandler();
		handler.setWantedHeaders(wanted);
		// 16:18 on 9 January is 8 × 1440 + 16 × 60 + 18 = 12,498 minutes from the origin. The
		// period therefore covers indices 12498 to 12501, whose values t % 7 are 3, 4, 5 and 6.
		handler.setPeriod(new Period(ImportedText.time("2024-01-09T16:18:00Z"), ImportedText.time("2024-01-09T16:21:00Z")));
		parser.parse(file, handler);

		// time indices 12498 to 12501: the second chunk starts at 16:20
		assertEquals("s0/q: 2024-01-09T16:18:00Z=3.0 flag 3 2024-01-09T16:19:00Z=4.0 flag 4 2024-01-09T16:20:00Z=5.0 flag 5 2024-01-09T16:21:00Z=6.0 flag 6\n",
				ImportedText.text(new TimeSeriesImportContent(handler)));
	}

	@Test
	void sparseAndNonEquidistantLayouts() throws Exception {
		// sparse: one NaN padded time row per station; non-equidistant: one variable with its own time per location
		File sparse = Ncgen.ncgen(dir, "sparse.nc", "netcdf sparse {\ndimensions: stations = 2 ; len = 4 ; time_q = 3 ;\nvariables:\n"
				+ " char station_id(stations, len) ; station_id:cf_role = \"timeseries_id\" ;\n"
				+ " double time_q(stations, time_q) ; time_q:units = \"hours since 2024-01-01 00:00:00\" ; time_q:axis = \"T\" ; time_q:_FillValue = NaN ;\n"
				+ " float q(stations, time_q) ; q:units = \"m\" ; q:_FillValue = NaNf ; q:non_equidistant = \"true\" ; q:parameter_id = \"q\" ;\n"
				+ " :sparse_data = \"true\" ;\ndata:\n station_id = \"st_a\", \"st_b\" ;\n time_q = 0, 1, 2, 5, _, _ ;\n q = 1, 2, 3, 4, _, _ ;\n}\n");
		// st_a has three times. st_b's time row holds hour 5 and then two fills, so its series
		// holds only that hour.
		assertEquals("st_a/q: 2024-01-01T00:00:00Z=1.0 2024-01-01T01:00:00Z=2.0 2024-01-01T02:00:00Z=3.0\nst_b/q: 2024-01-01T05:00:00Z=4.0\n",
				ImportedText.text(ImportedText.parse(new NetcdfTimeSeriesParser("NETCDF-CF_TIMESERIES"), sparse)));

		// The non-equidistant file is built per station from a format string: time_a with q_st_a
		// and time_b with q_st_b. Each variable is tagged with parameter_id q and its own
		// location_id, so the two variables become one parameter at two locations.
		StringBuilder cdl = new StringBuilder("netcdf noneq {\ndimensions: stations = 2 ; len = 4 ; time_a = 2 ; time_b = 1 ;\nvariables:\n"
				+ " char station_id(stations, len) ; station_id:cf_role = \"timeseries_id\" ;\n");
		for (String s : new String[] {"a", "b"}) {
			cdl.append(String.format(" double time_%1$s(time_%1$s) ; time_%1$s:standard_name = \"time\" ; time_%1$s:units = \"hours since 2024-01-01 00:00:00\" ;\n"
					+ " float q_st_%1$s(time_%1$s) ; q_st_%1$s:non_equidistant = \"true\" ; q_st_%1$s:parameter_id = \"q\" ; q_st_%1$s:location_id = \"st_%1$s\" ;\n", s));
		}
		File nonEquidistant = Ncgen.ncgen(dir, "noneq.nc", cdl + "data:\n station_id = \"st_a\", \"st_b\" ;\n time_a = 0, 3 ; q_st_a = 1, 2 ;\n time_b = 7 ; q_st_b = 9 ;\n}\n");
		// st_a has hours 0 and 3 with values 1 and 2; st_b has hour 7 with value 9.
		assertEquals("st_a/q: 2024-01-01T00:00:00Z=1.0 2024-01-01T03:00:00Z=2.0\nst_b/q: 2024-01-01T07:00:00Z=9.0\n",
				ImportedText.text(ImportedText.parse(new NetcdfTimeSeriesParser("NETCDF-CF_TIMESERIES"), nonEquidistant)));
	}

	@Test
	void sparsePrototypeSkipsAStationWithoutTimes() throws Exception {
		// NetcdfScalarSparseTimeSeriesParser (built by class name) reads each station's times up to the first NaN
		File file = Ncgen.ncgen(dir, "sparse.nc", "netcdf sparse {\ndimensions: stations = 2 ; len = 4 ; time_q = 2 ;\nvariables:\n"
				+ " char station_id(stations, len) ; station_id:cf_role = \"timeseries_id\" ;\n"
				+ " double time_q(stations, time_q) ; time_q:units = \"hours since 2024-01-01 00:00:00\" ; time_q:_FillValue = NaN ;\n"
				+ " float q(stations, time_q) ; q:_FillValue = NaNf ;\n :sparse_data = \"true\" ;\n"
				+ "data:\n station_id = \"st_a\", \"st_b\" ;\n time_q = _, _, 5, _ ;\n q = _, _, 4, _ ;\n}\n");
		// This parser is built with its no-argument constructor, while NetcdfTimeSeriesParser
		// takes a type name.
		assertDoesNotThrow(() -> ImportedText.parse(new NetcdfScalarSparseTimeSeriesParser(), file));
	}

	@Test
	void stfLeadTimesFromTheForecastTime() throws Exception {
		// The time 6 hours after 2024-07-01 gives the forecast time 06:00, and lead times of 1 and
		// 3 hours from it give 07:00 and 09:00. q runs (time, ens_member, station, lead_time), so
		// the index is member × 4 + station × 2 + lead. Station 202, member 1, holds 4 and then
		// the fill, giving NaN. The int station ids and member values become location and member
		// ids.
		File file = Ncgen.ncgen(dir, "stf.nc", "netcdf stf {\ndimensions: time = 1 ; lead_time = 2 ; station = 2 ; ens_member = 2 ;\nvariables:\n"
				+ " int time(time) ; time:standard_name = \"time\" ; time:units = \"hours since 2024-07-01 00:00:00\" ;\n"
				+ " int lead_time(lead_time) ; lead_time:standard_name = \"lead time\" ; lead_time:units = \"hours since time\" ;\n"
				+ " int station_id(station) ; station_id:cf_role = \"timeseries_id\" ;\n int ens_member(ens_member) ; ens_member:standard_name = \"ens_member\" ;\n"
				+ " float q(time, ens_member, station, lead_time) ; q:units = \"m3/s\" ; q:_FillValue = -9999.f ;\n"
				+ "data:\n time = 6 ; lead_time = 1, 3 ; station_id = 101, 202 ; ens_member = 1, 2 ;\n q = 1, 2, 4, -9999, 7, 8, 10, 11 ;\n}\n");
		assertEquals("101/q/1 fc=2024-07-01T06:00:00Z: 2024-07-01T07:00:00Z=1.0 2024-07-01T09:00:00Z=2.0\n"
				+ "101/q/2 fc=2024-07-01T06:00:00Z: 2024-07-01T07:00:00Z=7.0 2024-07-01T09:00:00Z=8.0\n"
				+ "202/q/1 fc=2024-07-01T06:00:00Z: 2024-07-01T07:00:00Z=4.0 2024-07-01T09:00:00Z=NaN\n"
				+ "202/q/2 fc=2024-07-01T06:00:00Z: 2024-07-01T07:00:00Z=10.0 2024-07-01T09:00:00Z=11.0\n",
				ImportedText.text(ImportedText.parse(new NetcdfTimeSeriesParser("NETCDF-STF_TIMESERIES"), file)));
	}

	@Test
	void wantedLocationAndTimesWithoutOriginFromTimeZero() throws Exception {
		// "hours" without an origin counts from time zero floored to the hour
		File file = Ncgen.ncgen(dir, "ts.nc", String.format(DENSE, "hours"));
		NetcdfTimeSeriesParser parser = new NetcdfTimeSeriesParser("NETCDF-CF_TIMESERIES");
		parser.setTimeZero(Instant.parse("2024-03-03T10:20:00Z").toEpochMilli());
		DefaultTimeSeriesHeader wanted = new DefaultTimeSeriesHeader();
		wanted.setParameterId("q");
		// Only the wanted location st_b is imported, with both of its members.
		wanted.setLocationId("st_b");
		// Time zero 10:20 floors to the origin 10:00, so 0, 60 and 120 hours give Mar 3 10:00, Mar
		// 5 22:00 and Mar 8 10:00. The values, flags, comment and property are those of st_b in
		// the dense test.
		assertEquals("st_b/q/0: 2024-03-03T10:00:00Z=5.0 2024-03-05T22:00:00Z=NaN flag 1 'bad' 2024-03-08T10:00:00Z=21.0\n"
				+ "st_b/q/1: 2024-03-03T10:00:00Z=9.0 2024-03-05T22:00:00Z=17.0 2024-03-08T10:00:00Z=25.0 {source=7}\n",
				ImportedText.text(ImportedText.parse(parser, file, wanted)));
	}

	@Test
	void extensionCheckAndUnknownType() throws Exception {
		// the extension check is case sensitive: .NC is skipped without an error
		File file = Ncgen.ncgen(dir, "ts.NC", String.format(DENSE, "hours since 2024-01-01"));
		// The parse returns normally with empty content, which renders as the empty string.
		assertEquals("", ImportedText.text(ImportedText.parse(new NetcdfTimeSeriesParser("NETCDF-CF_TIMESERIES"), file)));
		// x.nc is never written; only the type name differs from the calls that work.
		assertThrows(IllegalArgumentException.class, () -> ImportedText.parse(new NetcdfTimeSeriesParser("NETCDF-CF_UNKNOWN"), new File(dir.toFile(), "x.nc")));
	}
}
