/*
 * Reads UGRID NetCDF grid files to check them or to turn them into WGS84 geometries, and derives
 * UGRID variable and dimension names from cf_role strings. To check a file, it is loaded into
 * memory, a UGridDataset is built from it, and any time-dependent variables are logged. The
 * contour path reads flat x/y arrays with a fixed number of corner slots per face and turns fill
 * values into NaN padding. It then converts the points to WGS84 in place, snaps them to the
 * smallest corner spacing, and builds one polygon plus centroid per face. The flow-link path
 * converts link points to WGS84 without rounding.
 */
package nl.ixvodex.netcdf;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.InputStreamFactory;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.PointsGeometry;
import nl.ixvodex.util.coverage.PolygonsGeometry;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.DataType;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDatasets;

public final class UnstructuredGridGeometryUtils {
    /**
     * The logger.
     */
    private static final Logger log = LogManager.getLogger();

    /**
     * Disable constructor.
     */
    private UnstructuredGridGeometryUtils() {
    }

    /**
     * Validates a UGRID NetCDF file.
     * <p/>
     * Opens it as a UGRID dataset and checks that it contains no time dependent variables.
     *
     * @param factory  The input stream factory for the NetCDF file.
     * @param fileName The name of the NetCDF file.
     * @throws Exception If an error occurred.
     */
    public static void validateUGridTopologyDefinitionNetcdfFile(final InputStreamFactory factory, final String fileName) throws Exception {
        NetcdfFile netcdfFile = null;
        try {
            // The whole stream is read into memory in 65536-byte chunks and wrapped as a random
            // access file, so NetcdfFiles can open it without a file on disk; fileName serves only
            // as the location.
            netcdfFile = NetcdfFiles.open(new ChunkedArrayRandomAccessFile(fileName, IOUtils.readChunks(factory, 65536)), fileName, null, null);
            validateUGridTopologyDefinitionNetcdfFile(netcdfFile);
        }
        finally {
            // The null check covers an open that threw before assignment; a failure to close is
            // logged, not rethrown, so it cannot replace an exception raised by validation.
            if (netcdfFile != null) {
                try {
                    netcdfFile.close();
                }
                catch (Exception e) {
                    log.error("Exception while trying to close in-memory UGRID NetCDF file {}. Message was {}", fileName, e);
                }
            }
        }
    }

    private static void validateUGridTopologyDefinitionNetcdfFile(final NetcdfFile netcdfFile) throws Exception {
        // Building the dataset is itself the structural check: the object is discarded and any
        // exception from its constructor reaches the caller.
        ObjectUtils.ignoreResult(new UGridDataset(netcdfFile));
        checkTimeDependentVariablesInGridDefinitionFile(netcdfFile);
    }

    /**
     * Only logs the offending variables and never throws, so a file with time-dependent variables
     * still passes validation.
     */
    static void checkTimeDependentVariablesInGridDefinitionFile(final NetcdfFile netcdfFile) {
        final List<String> timeDependentVariables = new ArrayList<>();
        for (final Variable variable : netcdfFile.getVariables()) {
            // A variable counts as time dependent when NetcdfUtils resolves a time variable for
            // it.
            final Variable timeVariable = NetcdfUtils.getTimeVariableForVariable(variable, netcdfFile);
            if (null != timeVariable) {
                timeDependentVariables.add(variable.getFullName());
            }
        }
        if (!timeDependentVariables.isEmpty()) {
            log.error("Config.Error: grid definition NetCDF file " + netcdfFile.getLocation() + " contains the following variables " +
                    "that depend on time (i.e. data variables that are not part of a UGRID mesh topology definition or UGRID location index set): " + timeDependentVariables + ". " +
                    "Please remove these variables from the grid definition NetCDF file.");
        }
    }

    /**
     * Counts the real corners in one face slot by finding the first NaN padding value in the
     * window. The index is treated as absolute, so offset is subtracted; with no NaN the full size
     * counts. Example: offset 8, size 4, values 1,2,NaN,NaN gives index 10, returns 2.
     */
    static int getCornerCount(final double[] xValues, final double[] yValues, final int offset, final int size) {
        int xCornerCount = DoubleArrayUtils.indexOf(xValues, offset, size, Double.NaN);
        if (xCornerCount == -1) {
            xCornerCount = offset + size;
        }

        int yCornerCount = DoubleArrayUtils.indexOf(yValues, offset, size, Double.NaN);
        if (yCornerCount == -1) {
            yCornerCount = offset + size;
        }
        assert xCornerCount == yCornerCount : "xCornerCount != yCornerCount";
        assert xCornerCount > 0 : "xCornerCount <= 0";
        return xCornerCount - offset;
    }

    /**
     * Returns the coordinates attribute name for the given stagger or mapping symbol.
     *
     * @param symbolicName The stagger or mapping symbol.
     * @return The coordinates attribute name.
     */
    public static String getCoordinatesAttributeName(final String symbolicName) {
        // Matching ignores case, e.g. "Face" gives "face_coordinates"; any other symbol throws
        // IllegalArgumentException.
        if ("node".equalsIgnoreCase(symbolicName)) {
            return "node_coordinates";
        }
        if ("edge".equalsIgnoreCase(symbolicName)) {
            return "edge_coordinates";
        }
        if ("face".equalsIgnoreCase(symbolicName)) {
            return "face_coordinates";
        }
        if ("volume".equalsIgnoreCase(symbolicName)) {
            return "volume_coordinates";
        }
        throw new IllegalArgumentException("Unknown stagger location " + symbolicName);
    }

    /**
     * Gets the variable name for a given CF role
     *
     * @param cfRole   The CF role.
     * @param meshName The name of the mesh topology.
     * @return The variable name
     */
    public static String getNameForVariable(final String cfRole, final String meshName) {
        // The suffix tests run in order, coordinates first. With mesh "mesh2d": "node_coordinates"
        // gives "mesh2d_node", "face_node_connectivity" gives "mesh2d_face_nodes" and "face_type"
        // gives "mesh2d_face_types". A wrong term count throws IllegalStateException.
        final String[] terms = TextUtils.split(cfRole, '_');
        if (cfRole.endsWith("coordinates")) {
            if (terms.length != 2) {
                throw new IllegalStateException("parts.length != 2");
            }
            return meshName + '_' + terms[0];
        }
        if (cfRole.endsWith("connectivity")) {
            if (terms.length != 3) {
                throw new IllegalStateException("parts.length != 3");
            }
            return meshName + '_' + terms[0] + '_' + terms[1] + 's';
        }
        if (cfRole.endsWith("type")) {
            return meshName + '_' + cfRole + 's';
        }

        throw new IllegalArgumentException("Unknown cf_role " + cfRole);
    }

    /**
     * Gets the variable dimension names for a given CF role
     *
     * @param cfRole   The CF role.
     * @param meshName The name of the mesh topology.
     * @return The dimension names for the variable.
     */
    public static String[] getDimensionNamesForVariable(final String cfRole, final String meshName) {
        final String[] terms = TextUtils.split(cfRole, '_');
        if (cfRole.endsWith("coordinates")) {
            if (terms.length != 2) {
                throw new IllegalStateException("parts.length != 2");
            }
            // The first term names the location dimension, e.g. "face_coordinates" with mesh
            // "mesh2d" gives "nmesh2d_face".
            final String nMeshLocations = "n" + meshName + '_' + terms[0];
            return new String[]{nMeshLocations};
        }
        if (cfRole.endsWith("connectivity")) {
            if (terms.length != 3) {
                throw new IllegalStateException("parts.length != 3");
            }
            final String nMeshLocations = "n" + meshName + '_' + terms[0];
            final String nMaxFromLocationsToLocations;
            // A location linked to its own kind uses a "_links" suffix, e.g.
            // "face_face_connectivity" gives "nMaxmesh2d_face_links". Otherwise
            // "edge_node_connectivity" gives "nMaxmesh2d_edge_nodes".
            if (terms[1].equalsIgnoreCase(terms[0])) {
                nMaxFromLocationsToLocations = "nMax" + meshName + '_' + terms[0] + "_links";
            }
            else {
                nMaxFromLocationsToLocations = "nMax" + meshName + '_' + terms[0] + '_' + terms[1] + 's';
            }

            return new String[]{nMeshLocations, nMaxFromLocationsToLocations};
        }
        if (cfRole.endsWith("type")) {
            // A type role has two terms ("face_type") or three ("volume_shape_type").
            if (terms.length != 2 && terms.length != 3) {
                throw new IllegalStateException("parts.length != 2 && parts.length != 3");
            }
            final String nMeshLocations = "n" + meshName + '_' + terms[0];
            return new String[]{nMeshLocations};
        }

        throw new IllegalArgumentException("Unknown cf_role " + cfRole);
    }

    public static Geometry toContourGeometry(final File file, final GeoDatum geoDatum) throws IOException {
        // Opened from disk and always closed in the finally block, including when null is
        // returned.
        final NetcdfFile netcdfFile = NetcdfDatasets.openFile(file.getAbsolutePath(), null);
        try {
            // Each axis is looked up separately, trying the FlowElemContour name before the
            // Mesh2DContour name.
            Variable xVariable = netcdfFile.findVariable("FlowElemContour_x");
            if (xVariable == null) {
                xVariable = netcdfFile.findVariable("Mesh2DContour_x");
            }
            Variable yVariable = netcdfFile.findVariable("FlowElemContour_y");
            if (yVariable == null) {
                yVariable = netcdfFile.findVariable("Mesh2DContour_y");
            }
            if (xVariable == null || yVariable == null) {
                log.error("Conversion failed. NetcdfFile does not contain needed variables FlowElemContour_x or FlowElemContour_y");
                // A missing variable yields null rather than an exception, unlike
                // toFlowLinkPointsGeometry.
                return null;
            }
            final double[] xs = (double[]) xVariable.read().get1DJavaArray(DataType.DOUBLE);
            final double[] ys = (double[]) yVariable.read().get1DJavaArray(DataType.DOUBLE);
            assert xs != null;
            assert ys != null;
            // Fill values, defaulting to the NetCDF double fill 9.969209968386869E36, become NaN.
            // This lets getCornerCount find the padding, and lets conversion and rounding skip it.
            DoubleArrayUtils.replace(xs, NetcdfUtils.getMissingValueDouble(xVariable, 9.969209968386869E36), Double.NaN);
            DoubleArrayUtils.replace(ys, NetcdfUtils.getMissingValueDouble(yVariable, 9.969209968386869E36), Double.NaN);
            // The second dimension holds the corner slots per face, so the flat length divided by
            // it is the face count, e.g. 12 values of shape 3x4 give 3 faces.
            final int maxSizeOfFace = xVariable.getShape(1);

            final int numFaces = xs.length / maxSizeOfFace;

            // Conversion runs before the delta search, so the smallest delta and the rounding act
            // on degrees.
            convertToLatLong(geoDatum, xs, ys);
            // The finer of the two axis spacings is used for both axes, e.g. x 0.002 and y 0.0005
            // gives 0.0005.
            final double smallestDelta = Math.min(getSmallestDelta(xs, numFaces), getSmallestDelta(ys, numFaces));
            roundToResolution(xs, smallestDelta);
            roundToResolution(ys, smallestDelta);

            assert xs.length == ys.length : "xCoordinates.length != yCoordinates.length";
            assert xs.length > 0 : "xCoordinates.length <= 0";

            final GeoMultiPoint[] polygons = new GeoMultiPoint[numFaces];
            final double[] xFaceCoordinates = new double[numFaces];
            final double[] yFaceCoordinates = new double[numFaces];

            for (int i = 0; i < numFaces; i++) {
                int sizeOfFace = getCornerCount(xs, ys, i * maxSizeOfFace, maxSizeOfFace);
                // Each polygon takes only the real corners of its slot, starting at i times
                // maxSizeOfFace.
                polygons[i] = GeoPointUtils.createGeoMultiPoint(GeoDatum.WGS_1984, xs, ys, i * maxSizeOfFace, sizeOfFace);
                //coordinates have been converted to WGS84 above
                GeoPoint centroid = GeoPointUtils.getCentroid(xs, ys, i * maxSizeOfFace, sizeOfFace, 0, GeoDatum.WGS_1984);
                xFaceCoordinates[i] = centroid.getX();
                yFaceCoordinates[i] = centroid.getY();
            }

            // Face centroids become the face coordinates of the geometry.
            return new PolygonsGeometry(polygons, GeoDatum.WGS_1984, xFaceCoordinates, yFaceCoordinates, null, 0, null, null).tryConvertToSmallPolygonsGeometry();
        }
        finally {
            netcdfFile.close();
        }
    }

    /**
     * One editable point is reused for every row; WGS84 input is left unchanged.
     */
    static void convertToLatLong(final GeoDatum geoDatum, final double[][] xValues, final double[][] yValues) {
        if (geoDatum == GeoDatum.WGS_1984) {
            return;
        }
        EditableGeoPoint ePoint = geoDatum.createEditablePoint();
        for (int i = 0; i < xValues.length; i++) {
            convertToLatLong(ePoint, xValues[i], yValues[i]);
        }
    }

    static void convertToLatLong(final GeoDatum geoDatum, final double[] xValues, final double[] yValues) {
        if (geoDatum == GeoDatum.WGS_1984) {
            return;
        }
        convertToLatLong(geoDatum.createEditablePoint(), xValues, yValues);

    }

    /**
     * Assumes equal-size slots per face; numFaces must be positive, since zero raises
     * ArithmeticException in the integer division. A null array returns infinity, so
     * roundToResolution does nothing.
     */
    static double getSmallestDelta(final double[] xValues, final int numFaces) {
        if (xValues == null) {
            return Double.POSITIVE_INFINITY;
        }
        double smallestDelta = Double.POSITIVE_INFINITY;
        int sizeOfFace = xValues.length / numFaces;
        for (int i = 0; i < numFaces; i++) {
            final double faceMinimal = getSmallestDelta(xValues, i * sizeOfFace, sizeOfFace);
            smallestDelta = Math.min(smallestDelta, faceMinimal);
        }
        return smallestDelta;
    }

    /**
     * lastVal starts as NaN, so the first difference is NaN and fails the comparison; NaN padding
     * is skipped the same way. Differences at or below 0.0000009 are ignored, so repeated or
     * near-identical points do not set the resolution.
     */
    private static double getSmallestDelta(final double[] coordValues, final int offset, final int length) {
        if (coordValues == null) {
            return Double.POSITIVE_INFINITY;
        }
        double smallestDelta = Double.POSITIVE_INFINITY;
        double lastVal = Double.NaN;
        final double onePercentOfKm = 0.000009 / 10;
        final int max = offset + length;
        for (int i = offset; i < max; i++) {
            final double currentVal = coordValues[i];
            final double absDelta = Math.abs(currentVal - lastVal);
            lastVal = currentVal;
            if (absDelta > onePercentOfKm && absDelta < smallestDelta) {
                smallestDelta = absDelta;
            }
        }
        return smallestDelta;
    }

    /**
     * Only x is tested for NaN, since padding is NaN in both arrays. Results overwrite the inputs
     * in place, with longitude in x and latitude in y.
     */
    private static void convertToLatLong(EditableGeoPoint ePoint, double[] xValues, double[] yValues) {
        if (xValues == null) {
            return;
        }
        if (yValues == null) {
            return;
        }
        for (int i = 0; i < xValues.length; i++) {
            final double xval = xValues[i];
            if (Double.isNaN(xval)) {
                continue;
            }
            final double yval = yValues[i];
            ePoint.setXYZ(xval, yval, 0);
            xValues[i] = ePoint.getLongitude();
            yValues[i] = ePoint.getLatitude();
        }
    }

    static void roundToResolution(final double[][] values, final double resolution) {
        if (values == null) {
            return;
        }
        for (double[] value : values) {
            roundToResolution(value, resolution);
        }
    }

    /**
     * Infinity means no usable delta was found, so values stay as they are. Otherwise each value
     * is divided by the resolution, rounded with MathUtils.round and scaled back, e.g. 4.1234 at
     * 0.01 becomes about 4.12.
     */
    static void roundToResolution(final double[] values, final double resolution) {
        if (resolution == Double.POSITIVE_INFINITY) {
            return;
        }
        if (values == null) {
            return;
        }
        for (int i = 0; i < values.length; i++) {
            final double value = values[i];
            if (Double.isNaN(value)) {
                continue;
            }
            values[i] = MathUtils.round(value / resolution) * resolution;
        }
    }

    /**
     * Missing variables throw IOException here. The cast requires one-dimensional double
     * variables; any other shape or type raises ClassCastException.
     */
    public static Geometry toFlowLinkPointsGeometry(final File file, final GeoDatum geoDatum) throws IOException {
        final NetcdfFile netcdfFile = NetcdfDatasets.openFile(file.getAbsolutePath(), null);
        try {
            Variable xVariable = netcdfFile.findVariable("FlowLink_xu");
            Variable yVariable = netcdfFile.findVariable("FlowLink_yu");
            if (xVariable == null || yVariable == null) {
                throw new IOException("NetcdfFile " + file + " does not contain needed variables FlowLink_xu or FlowLink_yu");
            }
            final double[] xs = (double[]) xVariable.read().copyToNDJavaArray();
            final double[] ys = (double[]) yVariable.read().copyToNDJavaArray();
            assert xs.length == ys.length : "xs.length != ys.length";
            assert xs.length > 0 : "xs.length <= 0";

            convertToLatLong(geoDatum, xs, ys);
            // The datum is always WGS84, because the coordinates were converted in place just
            // above.
            return new PointsGeometry(GeoDatum.WGS_1984, xs, ys, 0).tryConvertToSmallPointsGeometry();
        }
        finally {
            netcdfFile.close();
        }
    }
}
