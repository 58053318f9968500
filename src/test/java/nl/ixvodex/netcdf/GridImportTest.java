/*
 * Checks that NetcdfTimeSeriesParser imports CF grids, either as values or as references into the
 * file, by writing a small NetCDF file from CDL text for each test, parsing it and comparing the
 * text form of the resulting content with expected values. A wanted header, period or properties
 * set on the parser narrow what is read or where it is read from. Before reading geometry, missing
 * flags or min and max, each test selects a series and a time step through setTimeSeriesIndex and
 * setContentTimeIndex.
 */
package nl.ixvodex.netcdf;

import static nl.ixvodex.netcdf.ImportedText.time;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import nl.ixvodex.fews.system.data.timeseries.TimeSeriesImportContent;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.GeometryUtils;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CF grids and grid references through NetcdfTimeSeriesParser and the host's content handler.
 */
class GridImportTest {
	/**
	 * JUnit gives each test its own directory, so the two tests that both write ref.nc never see
	 * each other's file.
	 */
	@TempDir
	Path dir;

	@Test
	void latLonGridWithPeriodAndWantedHeader() throws Exception {
		// times in a +01:00 zone; precip packed with scale, offset and fill; temp is not wanted
		File file = Ncgen.ncgen(dir, "grid.nc", "netcdf grid {\ndimensions: time = UNLIMITED ; lat = 2 ; lon = 3 ;\nvariables:\n"
				+ " double time(time) ; time:units = \"hours since 2024-01-01 00:00:00 +01:00\" ; time:standard_name = \"time\" ;\n"
				+ " float lat(lat) ; lat:units = \"degrees_north\" ;\n float lon(lon) ; lon:units = \"degrees_east\" ;\n"
				+ " short precip(time, lat, lon) ; precip:units = \"mm\" ; precip:scale_factor = 0.5 ; precip:add_offset = 1. ; precip:_FillValue = -1s ;\n"
				+ " float temp(time, lat, lon) ; temp:units = \"degC\" ;\n"
				+ "data:\n time = 0, 6, 12 ;\n lat = 51, 52 ;\n lon = 4, 4.5, 5 ;\n"
				+ " precip = 0, 1, 2, 3, 4, 5, 10, 11, 12, 13, -1, 15, 20, 21, 22, 23, 24, 25 ;\n temp = 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6 ;\n}\n");
		NetcdfTimeSeriesParser parser = new NetcdfTimeSeriesParser("NETCDF-CF_GRID");
		// The times 0, 6 and 12 hours at +01:00 are 23:00 the day before, 05:00 and 11:00 UTC;
		// only 05:00 falls between 04:00 and 09:00, so one time step remains.
		parser.setPeriod(new Period(time("2024-01-01T04:00:00Z"), time("2024-01-01T09:00:00Z")));
		DefaultTimeSeriesHeader wanted = new DefaultTimeSeriesHeader();
		wanted.setParameterId("precip");
		// Asking only for precip leaves temp out of the content.
		TimeSeriesImportContent content = ImportedText.parse(parser, file, wanted);

		// first row is the northern one
		assertEquals("null/precip: 2024-01-01T05:00:00Z=[7.5, NaN, 8.5, 6.0, 6.5, 7.0]\n", ImportedText.text(content));
		// Series and time step are chosen before getGeometry, which reads the grid of that
		// selection.
		content.setTimeSeriesIndex(0);
		content.setContentTimeIndex(0);
		Geometry g = content.getGeometry();
		assertEquals(GeoDatum.WGS_1984, g.getGeoDatum());
		// Cell 0 lies on the northern row, cell 2 is the third column at longitude 5, and cell 5,
		// the last, lies on the southern row at latitude 51.
		assertEquals(52, g.getY(0), 1e-6);
		assertEquals(5, g.getX(2), 1e-6);
		assertEquals(51, g.getY(5), 1e-6);
	}

	@Test
	void projectedGridWithGridMapping() throws Exception {
		File file = Ncgen.ncgen(dir, "proj.nc", "netcdf proj {\ndimensions: time = 2 ; y = 2 ; x = 2 ;\nvariables:\n"
				+ " int time(time) ; time:units = \"minutes since 2024-03-01T00:00:00Z\" ; time:standard_name = \"time\" ;\n"
				+ " double y(y) ; y:units = \"m\" ; y:standard_name = \"projection_y_coordinate\" ; y:axis = \"Y\" ;\n"
				+ " double x(x) ; x:units = \"m\" ; x:standard_name = \"projection_x_coordinate\" ; x:axis = \"X\" ;\n"
				+ " int crs ; crs:grid_mapping_name = \"transverse_mercator\" ; crs:longitude_of_central_meridian = 3. ; crs:latitude_of_projection_origin = 0. ;"
				+ " crs:scale_factor_at_central_meridian = 0.9996 ; crs:false_easting = 0. ; crs:false_northing = 0. ;\n"
				+ " float h(time, y, x) ; h:units = \"m\" ; h:grid_mapping = \"crs\" ;\n"
				+ "data:\n time = 0, 30 ;\n y = 5700000, 5701000 ;\n x = 100000, 101000 ;\n h = 1, 2, 3, 4, 5, 6, 7, 8 ;\n}\n");
		TimeSeriesImportContent content = ImportedText.parse(new NetcdfTimeSeriesParser("NETCDF-CF_GRID"), file);

		// The second y value, 5701000, is the northern row, so its values 3 and 4 come first; the
		// second step is 30 minutes after the first.
		assertEquals("null/h: 2024-03-01T00:00:00Z=[3.0, 4.0, 1.0, 2.0] 2024-03-01T00:30:00Z=[7.0, 8.0, 5.0, 6.0]\n", ImportedText.text(content));
		content.setTimeSeriesIndex(0);
		content.setContentTimeIndex(0);
		Geometry g = content.getGeometry();
		// The crs variable, named by h:grid_mapping, gives a transverse mercator datum instead of
		// WGS 1984, while x and y stay in metres.
		assertNotEquals(GeoDatum.WGS_1984, g.getGeoDatum());
		assertEquals(100000, g.getX(0), 1e-6);
		assertEquals(5701000, g.getY(0), 1e-6);
		// 100 km east of the central meridian (3 degrees east), at about 51.3 degrees north
		assertEquals(4.44, GeometryUtils.getPoint(g, 0).getLongitude(), 0.01);
	}

	@Test
	void configuredGridIsPartOfTheFileGridOrRefused() throws Exception {
		File file = Ncgen.ncgen(dir, "part.nc", "netcdf part {\ndimensions: time = 1 ; lat = 2 ; lon = 2 ;\nvariables:\n"
				+ " double time(time) ; time:units = \"hours since 2024-01-01\" ; time:standard_name = \"time\" ;\n"
				+ " double lat(lat) ; lat:units = \"degrees_north\" ;\n double lon(lon) ; lon:units = \"degrees_east\" ;\n float wl(time, lat, lon) ;\n"
				+ "data:\n time = 0 ;\n lat = 52, 53 ;\n lon = 4, 5 ;\n wl = 1, 2, 3, 4 ;\n}\n");
		DefaultTimeSeriesHeader wanted = new DefaultTimeSeriesHeader();
		wanted.setParameterId("wl");
		// the south-east cell
		wanted.setGeometry(GeometryUtils.createRegularGrid(GeoDatum.WGS_1984, 1, 1, 5, 52, 1, 1));
		// The single configured cell lies at longitude 5, latitude 52, where the file holds the
		// value 2.
		assertEquals("null/wl: 2024-01-01T00:00:00Z=[2.0]\n", ImportedText.text(ImportedText.parse(new NetcdfTimeSeriesParser("NETCDF-CF_GRID"), file, wanted)));
		// 4x4 cells of which the file holds only 2x2: no value may land in a wrong cell
		wanted.setGeometry(GeometryUtils.createRegularGrid(GeoDatum.WGS_1984, 4, 4, 4, 55, 1, 1));
		// The refusal must come as an exception whose message names the grid mismatch; the lambda
		// reuses the same header with its new geometry.
		Exception e = assertThrows(Exception.class, () -> ImportedText.parse(new NetcdfTimeSeriesParser("NETCDF-CF_GRID"), file, wanted));
		assertTrue(e.getMessage().contains("The grid definition found in the file is different than that defined in the overruling geometry"), e.getMessage());
	}

	@Test
	void curvilinearGridOnTheConfiguredGridIsUnpackedOnce() throws Exception {
		// cell centres that are no regular grid: the values are placed cell by cell onto the configured grid
		File file = Ncgen.ncgen(dir, "curvi.nc", "netcdf curvi {\ndimensions: time = 1 ; y = 2 ; x = 2 ;\nvariables:\n"
				+ " double time(time) ; time:units = \"hours since 2024-01-01\" ; time:standard_name = \"time\" ;\n"
				+ " double lat(y, x) ; lat:units = \"degrees_north\" ;\n double lon(y, x) ; lon:units = \"degrees_east\" ;\n"
				+ " short wl(time, y, x) ; wl:coordinates = \"lat lon\" ; wl:scale_factor = 0.5 ; wl:add_offset = 1. ; wl:_FillValue = -1s ;\n"
				+ "data:\n time = 0 ;\n lat = 52, 52.001, 53, 53.001 ;\n lon = 4, 5, 4.001, 5.001 ;\n wl = 2, -1, 4, 6 ;\n}\n");
		DefaultTimeSeriesHeader wanted = new DefaultTimeSeriesHeader();
		wanted.setParameterId("wl");
		wanted.setGeometry(GeometryUtils.createRegularGrid(GeoDatum.WGS_1984, 2, 2, 4, 53, 1, 1));
		// Unpacked as raw*0.5+1, the cells give 2 at (52, 4), NaN for the fill at (52.001, 5), 3
		// at (53, 4.001) and 4 at (53.001, 5.001); the configured rows start at latitude 53,
		// giving 3, 4, 2, NaN. Unpacking twice would turn 3 into 2.5 and 4 into 3.0, so the
		// expected text shows one unpack.
		assertEquals("null/wl: 2024-01-01T00:00:00Z=[3.0, 4.0, 2.0, NaN]\n", ImportedText.text(ImportedText.parse(new NetcdfTimeSeriesParser("NETCDF-CF_GRID"), file, wanted)));
	}

	@Test
	void gridReferencesReadBackThroughTheReference() throws Exception {
		File file = Ncgen.ncgen(dir, "ref.nc", "netcdf ref {\ndimensions: time = 2 ; lat = 2 ; lon = 2 ;\nvariables:\n"
				+ " double time(time) ; time:units = \"days since 2024-01-01\" ; time:standard_name = \"time\" ;\n"
				+ " float lat(lat) ; lat:units = \"degrees_north\" ;\n float lon(lon) ; lon:units = \"degrees_east\" ;\n"
				+ " short t(time, lat, lon) ; t:units = \"K\" ; t:scale_factor = 0.1 ; t:_FillValue = -999s ;\n float t_min(time) ; float t_max(time) ;\n"
				+ "data:\n time = 0, 1 ;\n lat = 10, 20 ;\n lon = 30, 40 ;\n t = 10, 20, 30, -999, 50, 60, 70, 80 ;\n t_min = 1, 5 ; t_max = 3, 8 ;\n}\n");
		// t unpacks as raw*0.1 with -999 as fill: day one gives 1, 2 on latitude 10 and 3, NaN on
		// latitude 20, day two gives 5, 6 and 7, 8, each listed northern row first.
		TimeSeriesImportContent content = ImportedText.parse(new NetcdfTimeSeriesParser("NETCDF-CF_GRID_REFERENCES"), file);

		// the values stay in the file: the content reads them through the NetcdfVariableSectionReference it received
		assertEquals("null/t: 2024-01-01T00:00:00Z=[3.0, NaN, 1.0, 2.0] 2024-01-02T00:00:00Z=[7.0, 8.0, 5.0, 6.0]\n", ImportedText.text(content));
		content.setTimeSeriesIndex(0);
		// Time index 1 is the second day, where t_min holds 5 and t_max holds 8.
		content.setContentTimeIndex(1);
		// min and max come from t_min and t_max, not from the values
		assertEquals(5f, content.getMinValue());
		assertEquals(8f, content.getMaxValue());
	}

	@Test
	void gridReferencesOfMembersWithOneBoundMissing() throws Exception {
		File file = Ncgen.ncgen(dir, "ens.nc", "netcdf ens {\ndimensions: time = 1 ; realization = 2 ; lat = 1 ; lon = 2 ;\nvariables:\n"
				+ " double time(time) ; time:units = \"days since 2024-01-01\" ; time:standard_name = \"time\" ;\n int realization(realization) ;\n"
				+ " float lat(lat) ; lat:units = \"degrees_north\" ;\n float lon(lon) ; lon:units = \"degrees_east\" ;\n"
				+ " float t(time, realization, lat, lon) ;\n float t_min(realization, time) ; float t_max(realization, time) ;\n"
				+ "data:\n time = 0 ;\n realization = 0, 1 ;\n lat = 10 ;\n lon = 30, 40 ;\n t = 1, 2, 3, 4 ;\n t_min = NaNf, 3 ; t_max = 2, NaNf ;\n}\n");
		DefaultTimeSeriesHeader wanted = new DefaultTimeSeriesHeader();
		wanted.setParameterId("t");
		// Only t is wanted; each realization becomes its own series.
		TimeSeriesImportContent content = ImportedText.parse(new NetcdfTimeSeriesParser("NETCDF-CF_GRID_REFERENCES"), file, wanted);

		// a missing bound is widened, so the coverage is not taken for all missing
		content.setTimeSeriesIndex(0);
		content.setContentTimeIndex(0);
		// Realization 0 has t_min NaN and t_max 2; the missing minimum becomes negative infinity,
		// so the range still counts as present.
		assertFalse(content.isValueMissing());
		assertEquals(Float.NEGATIVE_INFINITY, content.getMinValue());
		// Realization 1 has t_min 3 and t_max NaN, so its maximum widens to positive infinity.
		content.setTimeSeriesIndex(1);
		content.setContentTimeIndex(0);
		assertEquals(Float.POSITIVE_INFINITY, content.getMaxValue());
	}

	@Test
	void gridReferencesWithFutureFolderReadTheCopyThere() throws Exception {
		String cdl = "netcdf ref {\ndimensions: time = 1 ; lat = 1 ; lon = 2 ;\nvariables:\n double time(time) ; time:units = \"days since 2024-01-01\" ;\n"
				+ " float lat(lat) ; lat:units = \"degrees_north\" ;\n float lon(lon) ; lon:units = \"degrees_east\" ;\n float t(time, lat, lon) ;\n"
				+ "data:\n time = 0 ;\n lat = 10 ;\n lon = 30, 40 ;\n t = %s ;\n}\n";
		// The same CDL, differing only in its values, is written under the same file name in the
		// main and the future folder.
		File file = Ncgen.ncgen(dir, "ref.nc", String.format(cdl, "1, 2"));
		Path future = Files.createDirectory(dir.resolve("future"));
		Ncgen.ncgen(future, "ref.nc", String.format(cdl, "101, 102"));
		NetcdfTimeSeriesParser parser = new NetcdfTimeSeriesParser("NETCDF-CF_GRID_REFERENCES");
		// The futureFolderUrl property points the references at the copy holding 101 and 102
		// instead of 1 and 2.
		parser.setProperties(ImportedText.properties("futureFolderUrl", future.toString()));

		// the references read the copy the host will hold in the future folder
		assertEquals("null/t: 2024-01-01T00:00:00Z=[101.0, 102.0]\n", ImportedText.text(ImportedText.parse(parser, file)));
	}
}
