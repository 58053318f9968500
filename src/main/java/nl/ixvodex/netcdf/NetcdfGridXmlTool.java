/*
 * For every file ending in ".nc" in an input directory, reads its quadrilateral grid geometry and
 * writes a polygon shapefile set (.shp, .shx, .dbf) into a subdirectory named after that file
 * under the output directory. main checks the two arguments and both directories, then per file
 * builds three parallel lists of cell polygons, centre points and grid indices, and writes the
 * three outputs from those lists. getQuadrilateralGridGeometry opens the NetCDF file, delegates to
 * NetcdfUtils and closes the file before returning.
 */
package nl.ixvodex.netcdf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.GeometryUtils;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.io.DBaseColumn;
import nl.ixvodex.util.io.DBaseFileWriter;
import nl.ixvodex.util.io.ShapeFileType;
import nl.ixvodex.util.io.ShapeFileWriter;

import ucar.nc2.NetcdfFile;
import ucar.nc2.dataset.NetcdfDatasets;

public class NetcdfGridXmlTool {

	private NetcdfGridXmlTool() {
	}

	public static void main(String[] args) throws Exception {
		ThreadUtils.registerThread();
		if (args.length != 2) {
			System.out.println("Incorrect number of arguments, this tools needs two arguments (input dir, output dir)");
			return;
		}
		String inputDir = args[0];
		// listFiles gives null when the path is not a readable directory; that check is made only
		// after the output directory check.
		File[] files = new File(inputDir).listFiles();
		String outputDir = args[1];
		File outputDirFile = new File(outputDir);
		if (!outputDirFile.exists()) {
			System.out.println("Output directory " + outputDir + " does not exist");
			return;
		}
		if (files == null) {
			System.out.println("Input directory " + inputDir + " does not exist");
			return;
		}
		for (int index = 0; index < files.length; index++) {
			File file = files[index];
			String name = file.getName();
			if (!name.endsWith(".nc"))
				continue;
			File outputSubDir = new File(outputDir + "/" + name);
			// An existing subdirectory is reused; if it cannot be created the whole run stops,
			// leaving any remaining input files unprocessed.
			if (!outputSubDir.exists() && !outputSubDir.mkdir()) {
				System.out.println("Cannot create directory " + name);
				return;
			}
			Geometry geometry = getQuadrilateralGridGeometry(file);
			// Collect cell polygons, centre points and their grid indices, skipping points without coordinates
			ArrayList polygons = new ArrayList();
			ArrayList gridPoints = new ArrayList();
			// Holds the original geometry index j, so labels stay grid indices even after skipped
			// cells: if cell 1 has NaN coordinates, dbf row 1 gets label 2.
			ArrayList indices = new ArrayList();
			EditableGeoMultiPoint polygonBuffer = new EditableGeoMultiPoint(4);
			int size = geometry.size();
			for (int j = 0; j < size; j++) {
				GeoPoint gridPoint = GeometryUtils.getPoint(geometry, j);
				double x = gridPoint.getX();
				double y = gridPoint.getY();
				if (Double.isNaN(x) || Double.isNaN(y))
					continue;
				GeoMultiPoint polygon = geometry.getPolygon(j, polygonBuffer);
				// the buffer is reused, so keep an immutable copy
				if (polygon == polygonBuffer)
					polygon = polygonBuffer.toImmutable();
				polygons.add(polygon);
				gridPoints.add(gridPoint);
				indices.add(Integer.valueOf(j));
			}
			// The polygon array keeps list order, so shape record k matches dbf row k built from
			// gridPoints and indices.
			GeoMultiPoints points = new GeoMultiPoints(geometry.getGeoDatum(), (GeoMultiPoint[]) GeoMultiPoint.clasz.newArrayFrom(polygons));
			// Write shape file
			File shpFile = new File(outputSubDir, "esriGridShapeFile.shp");
			File shxFile = new File(outputSubDir, "esriGridShapeFile.shx");
			File dbfFile = new File(outputSubDir, "esriGridShapeFile.dbf");
			try (ShapeFileWriter shapeFileWriter = new ShapeFileWriter(shpFile, ShapeFileType.POLYGON, false, false, Clasz.bytes.emptyArray())) {
				shapeFileWriter.write(points);
			}
			// Writes the same polygons to the .shx file, differing only in the third constructor
			// argument being true.
			try (ShapeFileWriter shapeFileWriter = new ShapeFileWriter(shxFile, ShapeFileType.POLYGON, true, false, Clasz.bytes.emptyArray())) {
				shapeFileWriter.write(points);
			}
			try (DBaseFileWriter dBaseFileWriter = new DBaseFileWriter(dbfFile, StandardCharsets.ISO_8859_1, TimeZoneUtils.GMT)) {
				// The row count is set before columns and header; it equals gridPoints.size(),
				// since all three lists grow together.
				dBaseFileWriter.setRows(polygons.size());
				// Each coordinate column is 8 characters wide with 4 decimals; label is 7 wide
				// with no decimals.
				DBaseColumn xColumn = dBaseFileWriter.addNumericColumn("X", 8, 4);
				DBaseColumn yColumn = dBaseFileWriter.addNumericColumn("Y", 8, 4);
				DBaseColumn latitudeColumn = dBaseFileWriter.addNumericColumn("Latitude", 8, 4);
				DBaseColumn longitudeColumn = dBaseFileWriter.addNumericColumn("Longitude", 8, 4);
				DBaseColumn zColumn = dBaseFileWriter.addNumericColumn("Z", 8, 4);
				DBaseColumn labelColumn = dBaseFileWriter.addNumericColumn("label", 7, 0);
				dBaseFileWriter.writeHeader();
				for (int j = 0, count = gridPoints.size(); j < count; j++) {
					GeoPoint gridPoint = (GeoPoint) gridPoints.get(j);
					dBaseFileWriter.setDouble(xColumn, gridPoint.getX());
					dBaseFileWriter.setDouble(yColumn, gridPoint.getY());
					dBaseFileWriter.setDouble(latitudeColumn, gridPoint.getLatitude());
					dBaseFileWriter.setDouble(longitudeColumn, gridPoint.getLongitude());
					// Z is written as 0.0 for every row.
					dBaseFileWriter.setDouble(zColumn, 0.0);
					dBaseFileWriter.setInteger(labelColumn, ((Integer) indices.get(j)).intValue(), Integer.MIN_VALUE);
					dBaseFileWriter.writeRow();
				}
				// Written once, after all rows.
				dBaseFileWriter.writeEndOfFileMark();
			}
		}
	}

	public static Geometry getQuadrilateralGridGeometry(File inputFile) throws IOException {
		// The file is closed by try-with-resources after the geometry has been built; no
		// enhancement options are passed (null).
		try (NetcdfFile netcdfFile = NetcdfDatasets.openFile(inputFile.getAbsolutePath(), null)) {
			return NetcdfUtils.getQuadrilateralGridGeometry(netcdfFile);
		}
	}
}
