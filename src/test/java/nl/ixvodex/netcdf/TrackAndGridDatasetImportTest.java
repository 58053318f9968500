/*
 * Checks two importers on CDL files generated by Ncgen. NetcdfTrackTimeSeriesParser is tested on
 * CF trajectory and point features. NetcdfGridDatasetTimeSeriesParser is tested on CF grids, with
 * an ensemble dimension, with scalar coordinates, and on GRIB2 input it cannot read. Each test
 * parses into the host's TimeSeriesImportContent through ImportedText and compares the rendered
 * text, mostly sorted with sortedText. One test also filters by a wanted header, and one inspects
 * the grid geometry of the content.
 */
package nl.ixvodex.netcdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import nl.ixvodex.fews.system.data.timeseries.TimeSeriesImportContent;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CF point and trajectory features and CF grids through GridDataset, through the host's content handler.
 */
class TrackAndGridDatasetImportTest {
	/**
	 * JUnit fills this with a temporary directory for the test, where Ncgen writes its .nc files.
	 */
	@TempDir
	Path dir;

	/**
	 * ship_a has times 0 and 10 minutes, and its speed -1 equals _FillValue, so it shows as NaN.
	 * ship_b's second slot is dropped, leaving it one time at 00:05Z. wl is scaled by 0.01, so 120
	 * → 1.2, 130 → 1.3 and 140 → 1.4.
	 */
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
		// every member is a parameter, the time too
		assertEquals("ship_a/speed (m s-1): 2024-01-01T00:00:00Z=1.0 2024-01-01T00:10:00Z=NaN\n"
				+ "ship_a/time (minutes since 2024-01-01 00:00:00): 2024-01-01T00:00:00Z=0.0 2024-01-01T00:10:00Z=10.0\n"
				+ "ship_a/wl (m): 2024-01-01T00:00:00Z=1.2 2024-01-01T00:10:00Z=1.3\n"
				+ "ship_b/speed (m s-1): 2024-01-01T00:05:00Z=4.0\n"
				+ "ship_b/time (minutes since 2024-01-01 00:00:00): 2024-01-01T00:05:00Z=5.0\n"
				+ "ship_b/wl (m): 2024-01-01T00:05:00Z=1.4\n", ImportedText.sortedText(ImportedText.parse(new NetcdfTrackTimeSeriesParser(), file)));
		// a configured series: the host rejects the other series for all times, so for each time too
		DefaultTimeSeriesHeader wanted = new DefaultTimeSeriesHeader();
		// Only parameter and location are set on the wanted header, which selects ship_b's wl.
		wanted.setParameterId("wl");
		wanted.setLocationId("ship_b");
		// With this wanted header a single series is expected: ship_b's wl at its one valid time,
		// 1.4.
		assertEquals("ship_b/wl: 2024-01-01T00:05:00Z=1.4\n", ImportedText.text(ImportedText.parse(new NetcdfTrackTimeSeriesParser(), file, wanted)));
	}

	@Test
	void pointsAndFileWithoutFeatureType() throws Exception {
		// One CDL template with a %s slot for a global attribute, so the two files differ only in
		// whether featureType is set. Here time is marked by axis T rather than standard_name.
		String cdl = "netcdf point {\ndimensions: obs = 2 ;\nvariables:\n"
				+ " int time(obs) ; time:units = \"hours since 2024-01-01 00:00:00\" ; time:axis = \"T\" ;\n"
				+ " double temp(obs) ; temp:units = \"degC\" ;\n"
				+ " %s\ndata:\n time = 1, 2 ;\n temp = 10.5, 11 ;\n}\n";
		File point = Ncgen.ncgen(dir, "p.nc", String.format(cdl, ":featureType = \"point\" ;"));
		// With no station or trajectory variable the location renders as null. Hours 1 and 2 give
		// 01:00Z and 02:00Z, and time is again a series of its own.
		assertEquals("null/time: 2024-01-01T01:00:00Z=1.0 2024-01-01T02:00:00Z=2.0\nnull/temp: 2024-01-01T01:00:00Z=10.5 2024-01-01T02:00:00Z=11.0\n",
				ImportedText.text(ImportedText.parse(new NetcdfTrackTimeSeriesParser(), point)));

		File plain = Ncgen.ncgen(dir, "plain.nc", String.format(cdl, ":title = \"no featureType\" ;"));
		// Without a featureType attribute the track parser is expected to throw IOException rather
		// than return content.
		assertThrows(IOException.class, () -> ImportedText.parse(new NetcdfTrackTimeSeriesParser(), plain));
	}

	@Test
	void cfGridGivesCoverages() throws Exception {
		// precip holds raw shorts multiplied by 0.5 and then increased by 1, and the raw -1 is the
		// fill. The time dimension is UNLIMITED and holds two records, 0 and 6 hours.
		File file = Ncgen.ncgen(dir, "grid.nc", "netcdf grid {\ndimensions: time = UNLIMITED ; lat = 2 ; lon = 3 ;\nvariables:\n"
				+ " double time(time) ; time:units = \"hours since 2024-01-01 00:00:00\" ; time:standard_name = \"time\" ;\n"
				+ " float lat(lat) ; lat:units = \"degrees_north\" ;\n float lon(lon) ; lon:units = \"degrees_east\" ;\n"
				+ " short precip(time, lat, lon) ; precip:units = \"mm\" ; precip:scale_factor = 0.5 ; precip:add_offset = 1. ; precip:_FillValue = -1s ;\n"
				+ "data:\n time = 0, 6 ;\n lat = 51, 52 ;\n lon = 4, 4.5, 5 ;\n precip = 0, 1, 2, 3, 4, -1, 10, 11, 12, 13, 14, 15 ;\n}\n");
		// At time 0 the raw rows are 0, 1, 2 (lat 51) and 3, 4, -1 (lat 52). With the north row
		// first this gives 2.5, 3.0, NaN, then 1.0, 1.5, 2.0. Time 6 h gives 13..15 → 7.5..8.5 and
		// 10..12 → 6.0..7.0.
		TimeSeriesImportContent content = ImportedText.parse(new NetcdfGridDatasetTimeSeriesParser(), file);

		// member 0 without an ensemble dimension; first row is the northern one
		assertEquals("null/precip (mm)/0 fc=2024-01-01T00:00:00Z: 2024-01-01T00:00:00Z=[2.5, 3.0, NaN, 1.0, 1.5, 2.0] 2024-01-01T06:00:00Z=[7.5, 8.0, 8.5, 6.0, 6.5, 7.0]\n",
				ImportedText.sortedText(content));
		// Series and time index must be set before getGeometry. Here they select the only series
		// at its first time.
		content.setTimeSeriesIndex(0);
		content.setContentTimeIndex(0);
		Geometry g = content.getGeometry();
		assertEquals(2, g.getRows());
		assertEquals(3, g.getCols());
		// Row 0 is at latitude 52, the northern row. Column 2 is at longitude 5, the last of 4,
		// 4.5, 5.
		assertEquals(52, g.getY(0), 1e-6);
		assertEquals(5, g.getX(2), 1e-6);
	}

	@Test
	void membersAndTimesKeepTheirPlaceInTheFile() throws Exception {
		// members stored as 3, 1, 2 and a time without value: each member and time keeps its own grid
		File file = Ncgen.ncgen(dir, "ens.nc", "netcdf ens {\ndimensions: time = 3 ; realization = 3 ; lat = 1 ; lon = 2 ;\nvariables:\n"
				+ " double time(time) ; time:units = \"hours since 2024-01-01 00:00:00\" ; time:standard_name = \"time\" ; time:_FillValue = -1. ;\n"
				+ " int realization(realization) ; realization:standard_name = \"realization\" ;\n"
				+ " float lat(lat) ; lat:units = \"degrees_north\" ;\n float lon(lon) ; lon:units = \"degrees_east\" ;\n float t(time, realization, lat, lon) ; t:units = \"K\" ;\n"
				+ "data:\n time = 0, _, 12 ;\n realization = 3, 1, 2 ;\n lat = 51 ;\n lon = 4, 5 ;\n t = 3, 3, 1, 1, 2, 2, 13, 13, 11, 11, 12, 12, 23, 23, 21, 21, 22, 22 ;\n}\n");
		// At time 0 the stored order 3, 3, 1, 1, 2, 2 maps member 3 to [3.0, 3.0], member 1 to
		// [1.0, 1.0] and member 2 to [2.0, 2.0]. The middle time's 13, 11, 12 vanish with that
		// time, and 12 h gives 23, 21, 22. The realization values, not their positions, name the
		// members.
		assertEquals("null/t (K)/1 fc=2024-01-01T00:00:00Z: 2024-01-01T00:00:00Z=[1.0, 1.0] 2024-01-01T12:00:00Z=[21.0, 21.0]\n"
				+ "null/t (K)/2 fc=2024-01-01T00:00:00Z: 2024-01-01T00:00:00Z=[2.0, 2.0] 2024-01-01T12:00:00Z=[22.0, 22.0]\n"
				+ "null/t (K)/3 fc=2024-01-01T00:00:00Z: 2024-01-01T00:00:00Z=[3.0, 3.0] 2024-01-01T12:00:00Z=[23.0, 23.0]\n",
				ImportedText.sortedText(ImportedText.parse(new NetcdfGridDatasetTimeSeriesParser(), file)));
	}

	@Test
	void gridWithScalarCoordinates() throws Exception {
		// CF scalar coordinates (rank 0) name no dimension of the grid: its time, x and y axes are found as usual
		File file = Ncgen.ncgen(dir, "scalar.nc", "netcdf scalar {\ndimensions: time = 2 ; lat = 2 ; lon = 2 ;\nvariables:\n"
				+ " double time(time) ; time:units = \"hours since 2024-01-01 00:00:00\" ; time:standard_name = \"time\" ;\n"
				+ " double forecast_reference_time ; forecast_reference_time:units = \"hours since 2024-01-01 00:00:00\" ; forecast_reference_time:standard_name = \"forecast_reference_time\" ;\n"
				+ " double height ; height:units = \"m\" ; height:standard_name = \"height\" ; height:axis = \"Z\" ;\n"
				+ " float lat(lat) ; lat:units = \"degrees_north\" ;\n float lon(lon) ; lon:units = \"degrees_east\" ;\n"
				+ " float t2m(time, lat, lon) ; t2m:units = \"K\" ; t2m:coordinates = \"forecast_reference_time height\" ;\n"
				+ "data:\n time = 0, 6 ;\n forecast_reference_time = 0 ;\n height = 2 ;\n lat = 51, 52 ;\n lon = 4, 5 ;\n t2m = 1, 2, 3, 4, 5, 6, 7, 8 ;\n}\n");
		// t2m rows lat 51 (1, 2) and lat 52 (3, 4) come out north first as [3, 4, 1, 2], and time
		// 6 h as [7, 8, 5, 6]. fc 00:00Z agrees with both forecast_reference_time 0 and the first
		// time.
		assertEquals("null/t2m (K)/0 fc=2024-01-01T00:00:00Z: 2024-01-01T00:00:00Z=[3.0, 4.0, 1.0, 2.0] 2024-01-01T06:00:00Z=[7.0, 8.0, 5.0, 6.0]\n",
				ImportedText.sortedText(ImportedText.parse(new NetcdfGridDatasetTimeSeriesParser(), file)));
	}

	@Test
	void gribInputFailsInsteadOfImportingNothing() throws Exception {
		Path grib = dir.resolve("forecast.grb2");
		// The bytes start like a GRIB message but hold no complete one.
		Files.write(grib, "GRIB\0\0\0\2 rest of a message".getBytes(StandardCharsets.ISO_8859_1));
		// The GRIB2 format is chosen explicitly through the FileFormat constructor.
		NetcdfGridDatasetTimeSeriesParser parser = new NetcdfGridDatasetTimeSeriesParser(NetcdfGridDatasetTimeSeriesParser.FileFormat.grib2);
		// assertTimeoutPreemptively runs the parse in another thread and fails after 30 seconds,
		// so a parser that hangs on the broken message fails the test. Only an IOException passes,
		// so empty content fails as well.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(IOException.class, () -> ImportedText.parse(parser, grib.toFile())));
	}
}
