package nl.ixvodex.netcdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;

import nl.ixvodex.fews.system.data.timeseries.TimeSeriesImportContent;
import nl.ixvodex.fews.system.data.timeseries.TimeSeriesImportContentHandler;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.FileParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J10 (CF point and trajectory features) and J11 (CF grids through GridDataset), through the host's content handler.
 */
class TrackAndGridDatasetImportTest {
	@TempDir
	Path dir;

	private static TimeSeriesImportContent parse(FileParser<TimeSeriesContentHandler> parser, File file) throws Exception {
		TimeSeriesImportContentHandler handler = new TimeSeriesImportContentHandler();
		parser.parse(file, handler);
		return new TimeSeriesImportContent(handler);
	}

	private static long time(String iso) {
		return Instant.parse(iso).toEpochMilli();
	}

	@Test
	void trajectoriesGiveEveryMemberPerTrajectory() throws Exception {
		// multidimensional trajectories; ship_b's unused last element holds the default fill in time
		File file = Ncgen.ncgen(dir, "traj.nc", "netcdf traj {\ndimensions: trajectory = 2 ; obs = 2 ; len = 6 ;\nvariables:\n"
				+ " char trajectory(trajectory, len) ; trajectory:cf_role = \"trajectory_id\" ;\n"
				+ " double time(trajectory, obs) ; time:units = \"minutes since 2024-01-01 00:00:00\" ; time:standard_name = \"time\" ;\n"
				+ " float speed(trajectory, obs) ; speed:units = \"m s-1\" ; speed:_FillValue = -1.f ; speed:coordinates = \"time\" ;\n"
				+ " short wl(trajectory, obs) ; wl:units = \"m\" ; wl:scale_factor = 0.01 ; wl:coordinates = \"time\" ;\n"
				+ " :featureType = \"trajectory\" ;\n"
				+ "data:\n trajectory = \"ship_a\", \"ship_b\" ;\n time = 0, 10, 5, _ ;\n speed = 1, -1, 4, _ ;\n wl = 120, 130, 140, _ ;\n}\n");
		TimeSeriesImportContent content = parse(new NetcdfTrackTimeSeriesParser(), file);

		assertEquals(6, content.getTimeSeriesCount());
		StringBuilder seen = new StringBuilder();
		for (int s = 0; s < 6; s++) {
			content.setTimeSeriesIndex(s);
			TimeSeriesHeader h = content.getTimeSeriesHeader();
			seen.append(h.getLocationId()).append('/').append(h.getParameterId()).append('/').append(h.getUnit()).append(':');
			for (int t = 0; t < content.getContentTimeCount(); t++) {
				content.setContentTimeIndex(t);
				if (content.isTimeAvailable()) seen.append(' ').append(Instant.ofEpochMilli(content.getTime()).toString().substring(11, 16)).append('=').append(content.getValue());
			}
			seen.append('\n');
		}
		assertEquals("ship_a/time/minutes since 2024-01-01 00:00:00: 00:00=0.0 00:10=10.0\n"
				+ "ship_a/speed/m s-1: 00:00=1.0 00:10=NaN\n"
				+ "ship_a/wl/m: 00:00=1.2 00:10=1.3\n"
				+ "ship_b/time/minutes since 2024-01-01 00:00:00: 00:05=5.0\n"
				+ "ship_b/speed/m s-1: 00:05=4.0\n"
				+ "ship_b/wl/m: 00:05=1.4\n", seen.toString());
	}

	@Test
	void pointsAndFileWithoutFeatureType() throws Exception {
		String cdl = "netcdf point {\ndimensions: obs = 2 ;\nvariables:\n"
				+ " int time(obs) ; time:units = \"hours since 2024-01-01 00:00:00\" ; time:axis = \"T\" ;\n"
				+ " double temp(obs) ; temp:units = \"degC\" ;\n"
				+ " %s\ndata:\n time = 1, 2 ;\n temp = 10.5, 11 ;\n}\n";
		TimeSeriesImportContent content = parse(new NetcdfTrackTimeSeriesParser(), Ncgen.ncgen(dir, "p.nc", String.format(cdl, ":featureType = \"point\" ;")));
		assertEquals(2, content.getTimeSeriesCount());
		content.setTimeSeriesIndex(1);
		assertEquals("temp", content.getTimeSeriesHeader().getParameterId());
		assertNull(content.getTimeSeriesHeader().getLocationId());
		content.setContentTimeIndex(1);
		assertEquals(time("2024-01-01T02:00:00Z"), content.getTime());
		assertEquals(11f, content.getValue());

		File plain = Ncgen.ncgen(dir, "plain.nc", String.format(cdl, ":title = \"no featureType\" ;"));
		IOException e = assertThrows(IOException.class, () -> parse(new NetcdfTrackTimeSeriesParser(), plain));
		assertTrue(e.getMessage().contains("featureType is missing"), e.getMessage());
	}

	@Test
	void cfGridGivesCoverages() throws Exception {
		File file = Ncgen.ncgen(dir, "grid.nc", "netcdf grid {\ndimensions: time = UNLIMITED ; lat = 2 ; lon = 3 ;\nvariables:\n"
				+ " double time(time) ; time:units = \"hours since 2024-01-01 00:00:00\" ; time:standard_name = \"time\" ;\n"
				+ " float lat(lat) ; lat:units = \"degrees_north\" ;\n float lon(lon) ; lon:units = \"degrees_east\" ;\n"
				+ " short precip(time, lat, lon) ; precip:units = \"mm\" ; precip:scale_factor = 0.5 ; precip:add_offset = 1. ; precip:_FillValue = -1s ;\n"
				+ "data:\n time = 0, 6 ;\n lat = 51, 52 ;\n lon = 4, 4.5, 5 ;\n precip = 0, 1, 2, 3, 4, -1, 10, 11, 12, 13, 14, 15 ;\n}\n");
		TimeSeriesImportContent content = parse(new NetcdfGridDatasetTimeSeriesParser(), file);

		assertEquals(1, content.getTimeSeriesCount());
		content.setTimeSeriesIndex(0);
		TimeSeriesHeader h = content.getTimeSeriesHeader();
		assertEquals("precip", h.getParameterId());
		assertEquals("mm", h.getUnit());
		assertEquals(time("2024-01-01T00:00:00Z"), h.getForecastTime());
		assertEquals(2, content.getContentTimeCount());
		content.setContentTimeIndex(1);
		assertEquals(time("2024-01-01T06:00:00Z"), content.getTime());
		Geometry g = content.getGeometry();
		assertEquals(2, g.getRows());
		assertEquals(3, g.getCols());
		// first row is the northern one
		assertEquals(52, g.getY(0), 1e-6);
		assertEquals(5, g.getX(2), 1e-6);
		float[] values = new float[6];
		content.setContentTimeIndex(0);
		content.readCoverageValues(values);
		assertArrayEquals(new float[] {2.5f, 3f, Float.NaN, 1f, 1.5f, 2f}, values);
	}

	@Test
	void gribFailsWithTheStandInsIOException() throws Exception {
		Path grib = dir.resolve("forecast.grb2");
		Files.write(grib, "GRIB\0\0\0\2 rest of a message".getBytes(StandardCharsets.ISO_8859_1));
		NetcdfGridDatasetTimeSeriesParser parser = new NetcdfGridDatasetTimeSeriesParser(NetcdfGridDatasetTimeSeriesParser.FileFormat.grib2);
		IOException e = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(IOException.class, () -> parse(parser, grib.toFile())));
		assertTrue(e.getMessage().contains("is a GRIB file: the netCDF-Java stand-in reads only the netCDF classic format"), e.getMessage());
	}
}
