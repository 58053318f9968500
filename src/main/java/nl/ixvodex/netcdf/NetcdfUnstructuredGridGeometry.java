package nl.ixvodex.netcdf;

import java.io.IOException;
import java.util.List;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.IdentityKey;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.InputStreamFactory;
import nl.ixvodex.util.Key;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.GeometryType;
import nl.ixvodex.util.coverage.PointsGeometry;
import nl.ixvodex.util.coverage.PolygonsGeometry;
import nl.ixvodex.util.function.BiConsumer;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.EmptyGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;
import nl.ixvodex.util.io.FastBufferedOutputStream;
import nl.ixvodex.util.output.Output;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.Variable;
import ucar.nc2.write.NetcdfFormatWriter;

/**
 * Geometry based on a UGRID mesh topology or location index set in an in-memory NetCDF file.
 *
 */
public final class NetcdfUnstructuredGridGeometry implements Geometry {
    public static final Clasz<NetcdfUnstructuredGridGeometry> clasz = Clasz.get(NetcdfUnstructuredGridGeometry.class);
    private static final Logger log = LogManager.getLogger();
    /**
     * Unique per instance; toKey is built from it.
     */
    private final long identityKey = IdentityKey.next();
    private final InputStreamFactory netcdfFileBytes;
    private final String netcdfFileName;
    private String meshTopologyVariableName = null;    // null if geometry is based on a location index set (connectivity variable)
    private final String spatialSubdomainNumberVariableName;
    private final int visibleSpatialSubdomainNumber;
    private String staggerLocation = null;             // null if geometry is based on a location index set (connectivity variable)
    private String locationIndexSetVariableName = null;  // null if geometry is based on a mesh topology
    private final GeoDatum configuredGeoDatum;
    private final String overrulingZCoordinatesVariableName;
    /**
     * Built once from the bytes in the constructor and never reloaded; every Geometry method
     * delegates to it.
     */
    private final Geometry wrappedGeometry;
    /**
     * Zero means the hash has not been computed yet.
     */
    private int cachedHashCode = 0;

    /**
     * Create an instance of a NetCDF UGRID topology with the specified properties. This will read the UGRID file and decode all of its properties
     * into an appropriate geometry.
     *
     * @param netcdfFileBytes                      the bytes of the in-memory NetCDF file
     * @param meshTopologyVariableName             the name of the mesh topology variable in the NetCDF file
     * @param overrulingZCoordinatesVariableName   the name of the overrule z coordinates variable in the NetCDF file
     * @param spatialSubdomainNumberVariableName   the name of the spatial sub-domain index variable in the NetCDF file
     * @param visibleSpatialSubdomainNumber        the spatial sub-domain index that is visible
     * @param staggerLocation                      the stagger location
     * @param configuredGeoDatum                   the configured geo datum
     * @param netcdfFileName                       the name of the NetCDF file
     */
    public NetcdfUnstructuredGridGeometry(final InputStreamFactory netcdfFileBytes, final String meshTopologyVariableName, final String staggerLocation,
                                          final GeoDatum configuredGeoDatum, final String overrulingZCoordinatesVariableName,
                                          final String spatialSubdomainNumberVariableName, final int visibleSpatialSubdomainNumber, final String netcdfFileName) {
        if (netcdfFileBytes == null) {
            throw new IllegalArgumentException("netcdfFileBytes == null");
        }
        if (meshTopologyVariableName == null) {
            throw new IllegalArgumentException("meshTopologyVariableName == null");
        }
        if (staggerLocation == null) {
            throw new IllegalArgumentException("staggerLocation == null");
        }
        if (netcdfFileName == null) {
            throw new IllegalArgumentException("netcdfFileName == null");
        }
        this.netcdfFileBytes = netcdfFileBytes;
        this.meshTopologyVariableName = meshTopologyVariableName;
        this.spatialSubdomainNumberVariableName = spatialSubdomainNumberVariableName;
        this.visibleSpatialSubdomainNumber = visibleSpatialSubdomainNumber;
        this.staggerLocation = staggerLocation;
        this.configuredGeoDatum = configuredGeoDatum;
        this.overrulingZCoordinatesVariableName = overrulingZCoordinatesVariableName;
        this.netcdfFileName = netcdfFileName;
        // Every field that loadGeometry reads is assigned above, so this call must stay last.
        this.wrappedGeometry = loadGeometry();
    }

    /**
     * Create an instance of a NetCDF UGRID topology with the specified properties. This will read the UGRID file and decode all of its properties
     * into an appropriate geometry.
     *
     * @param netcdfFileBytes                      the bytes of the in-memory NetCDF file
     * @param locationIndexSetVariableName         the name of the location index set variable in the NetCDF file
     * @param overrulingZCoordinatesVariableName   the name of the overrule z coordinates variable in the NetCDF file
     * @param configuredGeoDatum                   the configured geo datum
     * @param netcdfFileName                       the name of the NetCDF file
     */
    public NetcdfUnstructuredGridGeometry(final InputStreamFactory netcdfFileBytes, final String locationIndexSetVariableName,
                                          final GeoDatum configuredGeoDatum, final String overrulingZCoordinatesVariableName, final String netcdfFileName) {
        if (netcdfFileBytes == null) {
            throw new IllegalArgumentException("netcdfFileBytes == null");
        }
        if (locationIndexSetVariableName == null) {
            throw new IllegalArgumentException("locationIndexSetVariableName == null");
        }
        if (netcdfFileName == null) {
            throw new IllegalArgumentException("netcdfFileName == null");
        }
        this.netcdfFileBytes = netcdfFileBytes;
        this.locationIndexSetVariableName = locationIndexSetVariableName;
        this.configuredGeoDatum = configuredGeoDatum;
        this.overrulingZCoordinatesVariableName = overrulingZCoordinatesVariableName;
        this.netcdfFileName = netcdfFileName;
        // loadGeometry runs before the two fields below are assigned. It therefore sees
        // spatialSubdomainNumberVariableName as its default null, so getSubdomainNumbers returns
        // null and no element is hidden for a location index set.
        this.wrappedGeometry = loadGeometry();       // location index sets do not support spatial sub-domains
        this.spatialSubdomainNumberVariableName = null;
        this.visibleSpatialSubdomainNumber = -1;
    }

    /**
     * Returns true when this geometry is based on a UGRID location index set.
     */
    public boolean hasLocationIndexSet() {
        return this.locationIndexSetVariableName != null;
    }

    /**
     * Returns stagger location for this NetCDF coordinate geometry.
     * @return stagger location for this NetCDF coordinate geometry
     */
    public String getStaggerLocation() {
        return this.staggerLocation;
    }

    /*
     * Create a geometry instance from a UGrid mesh.
     */
    private static Geometry createGeometry(final UGridMesh mesh, final String meshTopologyVariableName, final String staggerLocation,
                                           final GeoDatum configuredGeoDatum, final int[] spatialSubDomainIndexes, final double[] overrulingZCoordinates,
                                           final int visibleSpatialSubdomainNumber, final String netcdfFileName) throws Exception {
        // The stagger location selects which coordinate set of the mesh is used. A mesh without
        // coordinates for it is a configuration error.
        final Coordinate2DVariableSet set = mesh.getCoordinateVariableSet(staggerLocation);
        if (set == null) {
            throw new Exception("Config.Error: Mesh with name " + meshTopologyVariableName + " in NetCDF file "
                    + netcdfFileName + " does not contain coordinates for stagger location " + staggerLocation + " configured in grids.xml config.");
        }
        return tryConvertToSmallGeometry(createGeometry(set, configuredGeoDatum, spatialSubDomainIndexes, visibleSpatialSubdomainNumber, overrulingZCoordinates, netcdfFileName));
    }

    /*
     * Create a geometry instance from a coordinate variable set. If datum is null, WGS 1984 is used.
     */
    private static Geometry createGeometry(final Coordinate2DVariableSet set, final GeoDatum datum, final int[] spatialSubDomainIndexes, final int visibleSpatialSubdomainNumber,
                                           final double[] overrulingZCoordinates, final String netcdfFileName) throws Exception {
        // if no geo datum is configured, resort to the default
        final GeoDatum geoDatum;
        // Latitude/longitude coordinates always use WGS 1984, even when another datum is
        // configured.
        if (set.isLatitudeLongitude()) {
            geoDatum = GeoDatum.WGS_1984;
        } else if (datum == null) {
            geoDatum = GeoDatum.WGS_1984;         // TODO: handle the case when there is no coordinate system info at all
        } else {
            geoDatum = datum;
        }

        double[] xCoordinates = set.getXCoordinates();
        double[] yCoordinates = set.getYCoordinates();
        // Projected coordinates usually lie far outside the degree range, so an x above 361 or a y
        // below -361 means a datum should have been configured. This is only logged, and the
        // coordinates are still treated as WGS 1984.
        if (datum == null && !set.isLatitudeLongitude() && (DoubleArrayUtils.maxSkipNaN(xCoordinates) > 361.0 || DoubleArrayUtils.minSkipNaN(yCoordinates) < -361.0)) {
            log.error("Config.Error: Geo datum should be configured for %s in grids.xml when the coordinates are not lat long", netcdfFileName);
        }
        // Expects one y for each x and at least one element.
        assert xCoordinates.length == yCoordinates.length && xCoordinates.length > 0;
        double[] boundsXCoordinates = set.getBoundsXCoordinates();
        double[] boundsYCoordinates = set.getBoundsYCoordinates();
        // Missing bound values become NaN before conversion and before the smallest delta is
        // computed.
        DoubleArrayUtils.replace(boundsXCoordinates, set.getBoundsXMissingValue(), Double.NaN);
        DoubleArrayUtils.replace(boundsYCoordinates, set.getBoundsYMissingValue(), Double.NaN);
        // maxBounds is 0 when either bounds array is absent, which selects a points geometry
        // below.
        int maxBounds = boundsXCoordinates == null || boundsYCoordinates == null ? 0 : set.getMaxBounds();

        // 1. convert all coordinates to Wgs84, the rounding is corrected below (step 3 and 4)
        // 2. find a rounding precision from the delta's between adjacent coordinates
        // 3. round x and y coordinates to nearest multiple of the smallest delta times 0.1
        // 4. round bound x and y coordinates to nearest multiple of the smallest delta times 0.1
        convertToLatLong(geoDatum, xCoordinates, yCoordinates, boundsXCoordinates, boundsYCoordinates, maxBounds);
        // After conversion the bounds hold exactly maxBounds values per element.
        assert boundsXCoordinates == null || boundsYCoordinates == null ||
                boundsXCoordinates.length == xCoordinates.length * maxBounds && boundsYCoordinates.length == yCoordinates.length * maxBounds;

        if (overrulingZCoordinates != null && overrulingZCoordinates.length != xCoordinates.length) {
            throw new Exception("Config.Error: The number of overruling z coordinates (" + overrulingZCoordinates.length + ") must be the same as the number of x coordinates (" + xCoordinates.length + ").");
        }

        final Geometry geometry;
        // With no bounds (maxBounds 0) or at most two bounds per element, no polygon can be
        // formed, so the elements become points. Hiding elements of other spatial sub-domains only
        // happens in the polygon branch below.
        if (maxBounds <= 2) {
            geometry = overrulingZCoordinates != null ? new PointsGeometry(GeoDatum.WGS_1984, xCoordinates, yCoordinates, overrulingZCoordinates) : new PointsGeometry(GeoDatum.WGS_1984, xCoordinates, yCoordinates, 0.0);
        } else {
            final int length = xCoordinates.length;
            final GeoMultiPoint[] polygons = new GeoMultiPoint[length];
            for (int i = 0; i < length; ++i) {
                // Elements of another sub-domain keep their index but get an empty polygon and a
                // NaN centre, so size and index positions still match the NetCDF data.
                // spatialSubDomainIndexes must hold at least as many entries as there are
                // coordinates.
                if (spatialSubDomainIndexes != null && spatialSubDomainIndexes[i] != visibleSpatialSubdomainNumber) {
                    polygons[i] = EmptyGeoMultiPoint.WGS_1984;
                    xCoordinates[i] = Double.NaN;
                    yCoordinates[i] = Double.NaN;
                } else if (boundsXCoordinates != null && boundsYCoordinates != null) {
                    // Bounds are stored flat, maxBounds values per element. With maxBounds 4,
                    // element 3 starts at entry 12 and may use entries 12 to 15.
                    final int corners = UnstructuredGridGeometryUtils.getCornerCount(boundsXCoordinates, boundsYCoordinates, i * maxBounds, maxBounds);
                    polygons[i] = GeoPointUtils.createGeoMultiPoint(GeoDatum.WGS_1984, boundsXCoordinates, boundsYCoordinates, i * maxBounds, corners);
                }
            }
            // The datum is always WGS 1984 here because convertToLatLong has already converted the
            // coordinate arrays in place. overrulingZCoordinates may be null.
            geometry = new PolygonsGeometry(polygons, GeoDatum.WGS_1984, xCoordinates, yCoordinates, overrulingZCoordinates, 0.0, null, null);
        }

        return geometry;
    }

    /**
     * Only logs; loading continues. Variables with exactly one dimension are skipped, and every
     * other variable for which a time variable is found is reported in its own log entry.
     */
    private void ensureNoDataVariables(final NetcdfFile file) {
        file.getVariables().forEach(variable -> {
            // get all variables with more than 1 dimension
            if (variable.getDimensions().size() == 1) {
                return;
            }

            // this variable should have a time dimension
            if (NetcdfUtils.getTimeVariableForVariable(variable, file) == null) {
                return;
            }

            log.error("Config.Error: Time series variables are not allowed%n%s%n%s", variable.getNameAndDimensions(), netcdfFileName);
        });
    }

    private static void convertToLatLong(final GeoDatum datum, final double[] xCoordinates, final double[] yCoordinates, final double[] boundsXCoordinates, final double[] boundsYCoordinates, final int maxBounds) {
        // Coordinates already in WGS 1984 are neither converted nor rounded; rounding only follows
        // a conversion.
        if (datum == GeoDatum.WGS_1984) {
            return;
        }

        UnstructuredGridGeometryUtils.convertToLatLong(datum, xCoordinates, yCoordinates);
        if (boundsXCoordinates != null && boundsYCoordinates != null) {
            UnstructuredGridGeometryUtils.convertToLatLong(datum, boundsXCoordinates, boundsYCoordinates);
        }

        // round all coordinates to a tenth of the smallest delta between bound coordinates
        final double smallestDelta = 0.1 * Math.min(UnstructuredGridGeometryUtils.getSmallestDelta(boundsXCoordinates, maxBounds), UnstructuredGridGeometryUtils.getSmallestDelta(boundsYCoordinates, maxBounds));

        // Centres and bounds are rounded to the same resolution, and all four arrays are changed
        // in place, so the caller's arrays hold the converted values afterwards.
        UnstructuredGridGeometryUtils.roundToResolution(xCoordinates, smallestDelta);
        UnstructuredGridGeometryUtils.roundToResolution(yCoordinates, smallestDelta);

        UnstructuredGridGeometryUtils.roundToResolution(boundsXCoordinates, smallestDelta);
        UnstructuredGridGeometryUtils.roundToResolution(boundsYCoordinates, smallestDelta);
    }

    /*
     * Create a geometry instance from a UGrid location index set / connectivity variable set.
     */
    private static Geometry createGeometry(final UGridLocationIndexSet locationIndexSet, final GeoDatum configuredGeoDatum,
                                           final double[] overrulingZCoordinates, final String netcdfFileName) throws Exception {
        final Coordinate2DVariableSet cvs = locationIndexSet.getCoordinateVariableSet();
        if (cvs == null) {
            // Thrown unchecked; loadGeometry wraps it like the other failures.
            throw new UnsupportedOperationException("Creating a grid geometry from a location index set variable without coordinates in a UGRID NetCDF file is not supported.");
        }

        // Location index sets pass no sub-domain numbers, so every element stays visible.
        return tryConvertToSmallGeometry(createGeometry(cvs, configuredGeoDatum, null, -1, overrulingZCoordinates, netcdfFileName));
    }

    /**
     * Only polygon and point geometries are offered for conversion; other types are returned
     * unchanged.
     */
    private static Geometry tryConvertToSmallGeometry(final Geometry geometry) {
        if (geometry instanceof PolygonsGeometry) {
            return ((PolygonsGeometry) geometry).tryConvertToSmallPolygonsGeometry();
        } else if (geometry instanceof PointsGeometry) {
            return ((PointsGeometry) geometry).tryConvertToSmallPointsGeometry();
        } else {
            return geometry;
        }
    }

    /*
     * Load the geometry from the NetCDF bytes.
     */
    private Geometry loadGeometry() {
        try {
            // The bytes are read from the factory again on every open and held in 65536-byte
            // chunks. No NetcdfFile stays open once the constructor has returned.
            final NetcdfFile netcdfFile = NetcdfFiles.open(new ChunkedArrayRandomAccessFile(netcdfFileName, IOUtils.readChunks(netcdfFileBytes, 65536)), netcdfFileName, null, null);
            try {
                ensureNoDataVariables(netcdfFile);

                // Null when no z variable is configured; otherwise one value per element.
                final double[] overrulingZCoordinates = getOverrulingZCoordinates(netcdfFile);
                // Null when no sub-domain variable is configured, and then every element stays
                // visible.
                final int[] spatialSubDomainIndexes = getSubdomainNumbers(netcdfFile);

                //TODO: spatialSubDomainIndexes and visibleSpatialSubdomainNumber can be set indendently, seems weird
                UnstructuredGridGeometryUtils.checkTimeDependentVariablesInGridDefinitionFile(netcdfFile);

                // Each constructor sets exactly one of meshTopologyVariableName and
                // locationIndexSetVariableName, and that choice decides the path taken here.
                if (meshTopologyVariableName != null) {
                    assert this.staggerLocation != null;
                    // TODO: read coordinates in already-projected datum := geo datum
                    final UGridMesh mesh = UGridDataset.getUGridMesh(netcdfFile, meshTopologyVariableName);
                    return createGeometry(mesh, meshTopologyVariableName, staggerLocation, configuredGeoDatum, spatialSubDomainIndexes, overrulingZCoordinates, visibleSpatialSubdomainNumber, netcdfFileName);
                } else {
                    assert this.locationIndexSetVariableName != null;
                    // TODO: read coordinates in already-projected datum := geo datum
                    final UGridLocationIndexSet locationIndexSet = UGridDataset.getUGridLocationIndexSet(netcdfFile, locationIndexSetVariableName);
                    return createGeometry(locationIndexSet, configuredGeoDatum, overrulingZCoordinates, netcdfFileName);
                }
            } finally {
                // Close failures are only logged, so they never replace the returned geometry or
                // the exception from the try block.
                try {
                    netcdfFile.close();
                } catch (final Exception e) {
                    log.error("Exception while trying to close in-memory UGRID NetCDF file %s. Message was %s", netcdfFileName, e);
                }
            }
        } catch (final Exception e) {
            // Every failure, including the Config.Error exceptions, reaches the constructors as an
            // unchecked RuntimeException naming the file.
            throw new RuntimeException("Exception while parsing in-memory UGRID NetCDF file " + netcdfFileName + ". Message was " + e.getMessage(), e);
        }
    }

    private double[] getOverrulingZCoordinates(final NetcdfFile netcdfFile) throws Exception {
        if (overrulingZCoordinatesVariableName == null) {
            return null;
        }

        final Variable v = netcdfFile.findVariable(overrulingZCoordinatesVariableName);
        if (v == null) {
            throw new Exception("Config.Error: Overruling z coordinates variable with name " + overrulingZCoordinatesVariableName
                    + " configured in grid definition was not found in NetCDF file " + netcdfFileName);
        }
        final List<Dimension> dims = v.getDimensions();
        // A scalar or multi-dimensional variable is rejected, because one z value per node, edge
        // or face is expected.
        if (dims == null || dims.size() != 1) {
            throw new Exception("Config.Error: Overruling z coordinates variable " + overrulingZCoordinatesVariableName + " in NetCDF file " + netcdfFileName
                    + " has zero or multiple dimensions. A z variable should have a single dimension (e.g. nodes, edges or faces).");
        }
        // get1DJavaArray with DataType.DOUBLE converts from the stored type, so the variable does
        // not have to be stored as double.
        return (double[]) v.read().get1DJavaArray(DataType.DOUBLE);
    }

    private int[] getSubdomainNumbers(final NetcdfFile netcdfFile) throws Exception {
        if (spatialSubdomainNumberVariableName == null) {
            return null;
        }

        final Variable v = netcdfFile.findVariable(spatialSubdomainNumberVariableName);
        if (v == null) {
            throw new Exception("Config.Error: Spatial subdomain variable with name " + spatialSubdomainNumberVariableName
                    + " configured in grid definition was not found in NetCDF file " + netcdfFileName);
        }
        final List<Dimension> dims = v.getDimensions();
        if (dims == null || dims.size() != 1) {
            throw new Exception("Config.Error: Spatial subdomain variable  " + spatialSubdomainNumberVariableName + " in NetCDF file " + netcdfFileName
                    + " has zero or multiple dimensions. A spatial sub domain index should have a single dimension (e.g. nodes, edges or faces).");
        }
        // Values are converted to int whatever the stored type is, then compared per element to
        // visibleSpatialSubdomainNumber.
        return (int[]) v.read().get1DJavaArray(DataType.INT);
    }

    /**
     * Add the UGRID mesh definition or location index set (connectivity) definition that was used to create this geometry to the netcdf file.
     *
     * @param builder                        the NetCDF builder
     * @param outputMeshName                 the name of the mesh that will be created
     * @param outputLocationIndexSetName     the name of the location index set (connectivity) that will be created or null if this geometry was instantiated from a mesh definition
     *
     * @throws Exception                     thrown when an error occurs during copying the NetCDF variables.
     */
    public void addCopyToNetcdfFile(final NetcdfFormatWriter.Builder builder, final String outputMeshName, final String outputLocationIndexSetName) throws Exception {
        // Opens its own view of the in-memory bytes. Only definitions are added to the builder
        // here; values are written by writeValuesToNetcdfFile.
        try {
            NetcdfFile netcdfFile = null;
            try {
                netcdfFile = NetcdfFiles.open(new ChunkedArrayRandomAccessFile(netcdfFileName, IOUtils.readChunks(netcdfFileBytes, 65536)), netcdfFileName, null, null);

                final UGridDataset ugrid = new UGridDataset(netcdfFile);
                if (meshTopologyVariableName != null) {
                    final UGridMesh mesh = ugrid.getMesh(meshTopologyVariableName);
                    if (mesh == null) {
                        throw new Exception("Config.Error: Mesh with name " + meshTopologyVariableName + ", configured in grids.xml config, not found in NetCDF file " + netcdfFileName);
                    }
                    mesh.addCopyToNetcdfFile(builder, outputMeshName);
                } else {
                    assert this.locationIndexSetVariableName != null;
                    final UGridLocationIndexSet locationIndexSet = ugrid.getLocationIndexSet(locationIndexSetVariableName);
                    if (locationIndexSet == null) {
                        throw new Exception("Config.Error: Location index set with name " + locationIndexSetVariableName + ", configured in grids.xml config, not found in NetCDF file " + netcdfFileName);
                    }

                    final UGridMesh mesh = ugrid.getMesh(locationIndexSet.getMeshTopologyVariableName());
                    if (mesh == null) {
                        throw new Exception("Config.Error: Mesh with name " + locationIndexSet.getMeshTopologyVariableName() + ", referenced in location index set with name " + locationIndexSetVariableName + ", not found in NetCDF file " + netcdfFileName);
                    }

                    // The mesh is added first under outputMeshName, and the location index set
                    // copy is given that same name as its mesh reference, so the output set points
                    // at the copied mesh.
                    mesh.addCopyToNetcdfFile(builder, outputMeshName);
                    locationIndexSet.addCopyToNetcdfFile(builder, outputLocationIndexSetName, outputMeshName);
                }
            } finally {
                if (netcdfFile != null) {
                    try {
                        netcdfFile.close();
                    } catch (final Exception e) {
                        log.error("Exception while trying to close in-memory UGRID NetCDF file %s. Message was %s", netcdfFileName, e);
                    }
                }
            }
        } catch (final Exception e) {
            // Wraps every failure, including the Config.Error ones, and keeps the cause.
            throw new Exception("Exception while copying UGRID mesh definition variables from NetCDF file " + netcdfFileName + ". Message was " + e.getMessage(), e);
        }
    }

    /**
     * Write all definition variables values of the UGRID mesh or location index set definition that are already present to the specified NetCDF writer.
     *
     * @param writer                         the NetCDF writer the values will be written to
     * @param outputMeshName                 the name of the mesh the values are written to; only used if this geometry was instantiated from a mesh definition
     * @param outputLocationIndexSetName     the name of the location index set (connectivity) the values are written to or null if this geometry was instantiated from a mesh definition
     *
     * @throws Exception                     thrown when an error occurs during copying the NetCDF variables.
     */
    public void writeValuesToNetcdfFile(final NetcdfFormatWriter writer, final String outputMeshName, final String outputLocationIndexSetName) throws Exception {
        // Expects the variables added by addCopyToNetcdfFile to exist in the output file. A
        // missing destination mesh or set throws IllegalStateException, which the outer catch then
        // wraps.
        try {
            NetcdfFile netcdfFile = null;
            try {
                netcdfFile = NetcdfFiles.open(new ChunkedArrayRandomAccessFile(netcdfFileName, IOUtils.readChunks(netcdfFileBytes, 65536)), netcdfFileName, null, null);
                final UGridDataset ugrid = new UGridDataset(netcdfFile);
                final UGridDataset outputUgrid = new UGridDataset(writer.getOutputFile());

                if (meshTopologyVariableName != null) {
                    final UGridMesh mesh = ugrid.getMesh(meshTopologyVariableName);
                    if (mesh == null) {
                        throw new Exception("Config.Error: Mesh with name " + meshTopologyVariableName + ", configured in grids.xml config, not found in NetCDF file " + netcdfFileName);
                    }

                    final UGridMesh destMesh = outputUgrid.getMesh(outputMeshName);
                    if (destMesh == null) {
                        throw new IllegalStateException("Mesh with name " + outputMeshName + " not found in NetCDF file " + writer.getOutputFile().getLocation());
                    }

                    destMesh.copyValues(writer, mesh);
                } else {
                    assert this.locationIndexSetVariableName != null;
                    final UGridLocationIndexSet locationIndexSet = ugrid.getLocationIndexSet(locationIndexSetVariableName);
                    if (locationIndexSet == null) {
                        throw new Exception("Config.Error: Location index set with name " + locationIndexSetVariableName + ", configured in grids.xml config, not found in NetCDF file " + netcdfFileName);
                    }

                    final UGridLocationIndexSet destLocationIndexSet = outputUgrid.getLocationIndexSet(outputLocationIndexSetName);
                    if (destLocationIndexSet == null) {
                        throw new IllegalStateException("Location index set with name " + outputLocationIndexSetName + " not found in NetCDF file " + writer.getOutputFile().getLocation());
                    }

                    destLocationIndexSet.copyValues(writer, locationIndexSet);

                    final UGridMesh mesh = ugrid.getMesh(locationIndexSet.getMeshTopologyVariableName());
                    if (mesh == null) {
                        throw new Exception("Config.Error: Mesh with name " + locationIndexSet.getMeshTopologyVariableName() + ", referenced in location index set with name " + locationIndexSetVariableName + ", not found in NetCDF file " + netcdfFileName);
                    }

                    // The destination mesh is found through the mesh reference of the destination
                    // set, not through outputMeshName, which this path does not use.
                    final UGridMesh destMesh = outputUgrid.getMesh(destLocationIndexSet.getMeshTopologyVariableName());
                    if (destMesh == null) {
                        throw new IllegalStateException("Mesh with name " + destLocationIndexSet.getMeshTopologyVariableName() + ", referenced in location index set with name " + outputLocationIndexSetName + " not found in NetCDF file " + writer.getOutputFile().getLocation());
                    }

                    destMesh.copyValues(writer, mesh);
                }
            } finally {
                if (netcdfFile != null) {
                    try {
                        netcdfFile.close();
                    } catch (final Exception e) {
                        log.error("Exception while trying to close in-memory UGRID NetCDF file %s. Message was %s", netcdfFileName, e);
                    }
                }
            }
        } catch (final Exception e) {
            throw new Exception("Exception while copying UGRID mesh definition values from NetCDF file " + netcdfFileName + " to NetCDF file " + writer.getOutputFile().getLocation() + ". Message was " + e.getMessage(), e);
        }
    }

    /**
     * Indices follow the element order of the NetCDF coordinate variables, and hidden sub-domain
     * elements keep their positions.
     */
    @Override
    public GeometryType getType() {
        return wrappedGeometry.getType();
    }

    @Override
    public int size() {
        return wrappedGeometry.size();
    }

    @Override
    public IndexMap getMask() {
        return wrappedGeometry.getMask();
    }

    @Override
    public GeoPoint getPoint(final int index) {
        return wrappedGeometry.getPoint(index);
    }

    @Override
    public double getX(final int index) {
        return wrappedGeometry.getX(index);
    }

    @Override
    public double getY(final int index) {
        return wrappedGeometry.getY(index);
    }

    @Override
    public double getZ(final int index) {
        return wrappedGeometry.getZ(index);
    }

    @Override
    public double getBottomZ(final int index) {
        return wrappedGeometry.getBottomZ(index);
    }

    @Override
    public double getTopZ(final int index) {
        return wrappedGeometry.getTopZ(index);
    }

    @Override
    public GeoMultiPoint getPolygon(final int index, final EditableGeoMultiPoint preferredGeoMultiPoint) {
        return wrappedGeometry.getPolygon(index, preferredGeoMultiPoint);
    }

    @Override
    public void forEachPolygon(final BiConsumer<int[], GeoMultiPoint[], Error> consumer) {
        wrappedGeometry.forEachPolygon(consumer);
    }

    @Override
    public GeoMultiPoint getRowSeparator(final int index, final EditableGeoMultiPoint preferredGeoMultiPoint) {
        return wrappedGeometry.getRowSeparator(index, preferredGeoMultiPoint);
    }

    @Override
    public GeoMultiPoint getColumnSeparator(final int index, final EditableGeoMultiPoint preferredGeoMultiPoint) {
        return wrappedGeometry.getColumnSeparator(index, preferredGeoMultiPoint);
    }

    @Override
    public GeoMultiPoint getLine(final int index) {
        return wrappedGeometry.getLine(index);
    }

    @Override
    public double getArea(final int index) {
        return wrappedGeometry.getArea(index);
    }

    @Override
    public double getChainage(final int index) {
        return wrappedGeometry.getChainage(index);
    }

    @Override
    public String getLabel(final int index) {
        return wrappedGeometry.getLabel(index);
    }

    @Override
    public int indexOfLabel(final String label) {
        return wrappedGeometry.indexOfLabel(label);
    }

    @Override
    public int indexOfClosestPoint(final GeoPoint point) {
        return wrappedGeometry.indexOfClosestPoint(point);
    }

    @Override
    public GeoDatum getGeoDatum() {
        return wrappedGeometry.getGeoDatum();
    }

    @Override
    public GeoPoint getNorthWest() {
        return wrappedGeometry.getNorthWest();
    }

    @Override
    public GeoPoint getSouthEast() {
        return wrappedGeometry.getSouthEast();
    }

    @Override
    public double getCellWidth() {
        return wrappedGeometry.getCellWidth();
    }

    @Override
    public double getCellHeight() {
        return wrappedGeometry.getCellHeight();
    }

    @Override
    public double getColumnWidth(final int col) {
        return wrappedGeometry.getColumnWidth(col);
    }

    @Override
    public double getRowHeight(final int row) {
        return wrappedGeometry.getRowHeight(row);
    }

    @Override
    public int getRows() {
        return wrappedGeometry.getRows();
    }

    @Override
    public int getCols() {
        return wrappedGeometry.getCols();
    }

    @Override
    public int indexOfColRow(final int col, final int row) {
        return wrappedGeometry.indexOfColRow(col, row);
    }

    @Override
    public double getRow(final double y) {
        return wrappedGeometry.getRow(y);
    }

    @Override
    public double getCol(final double x) {
        return wrappedGeometry.getCol(x);
    }

    @Override
    public void marshal(final FastBufferedOutputStream stream)  throws IOException {
        wrappedGeometry.marshal(stream);
    }

    /**
     * Returns the name of the NetCDF file in which the UGRID mesh definition is stored.
     */
    public String getNetcdfFileName() {
        return netcdfFileName;
    }

    /**
     * Returns the name of the NetCDF integer variable that denotes the index of the sub-domain of each node in the UGRID mesh definition.
     */
    public String getSpatialSubdomainNumberVariableName() {
        return spatialSubdomainNumberVariableName;
    }

    /**
     * Returns the name of the UGRID location index set / connectivity variable on which this geometry is based.
     * It will return null if this geometry isn't based on a location index set definition, but a mesh topology instead.
     */
    public String getLocationIndexSetVariableName() {
        return locationIndexSetVariableName;
    }

    /**
     * Returns the name of the NetCDF variable that denotes the z value of each node in the UGRID mesh definition.
     */
    public String getOverrulingZCoordinatesVariableName() {
        return overrulingZCoordinatesVariableName;
    }

    /**
     * Returns the name of the UGRID mesh topology variable on which this geometry is based.
     * It will return null if this geometry isn't based on a mesh topology definition, but a location index set instead.
     */
    public String getMeshTopologyVariableName() {
        return meshTopologyVariableName;
    }

    @Override
    public short[] createNeighbourMatrix(final Output<int[][]> offsets) {
        return wrappedGeometry.createNeighbourMatrix(offsets);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final NetcdfUnstructuredGridGeometry geometry = (NetcdfUnstructuredGridGeometry) o;

        // Equality covers the bytes factory, the mesh or set name and the stagger location. The
        // datum, z variable and sub-domain settings are not compared.
        if (!ObjectUtils.equals(this.netcdfFileBytes, geometry.netcdfFileBytes)) {
            return false;
        }
        if (!ObjectUtils.equals(this.meshTopologyVariableName, geometry.meshTopologyVariableName)) {
            return false;
        }
        if (!ObjectUtils.equals(this.staggerLocation, geometry.staggerLocation)) {
            return false;
        }
        return ObjectUtils.equals(this.locationIndexSetVariableName, geometry.locationIndexSetVariableName);
    }

    @Override
    public int hashCode() {
        // Zero means not yet computed; a hash that is itself 0 is simply recomputed on each call.
        if (cachedHashCode != 0) {
            return cachedHashCode;
        }

        // netcdfFileBytes is left out of the hash. This stays consistent with equals, because
        // every field hashed here is also compared there.
        int result = meshTopologyVariableName != null ? meshTopologyVariableName.hashCode() : 0;
        result = 31 * result + (staggerLocation != null ? staggerLocation.hashCode() : 0);
        result = 31 * result + (locationIndexSetVariableName != null ? locationIndexSetVariableName.hashCode() : 0);
        cachedHashCode = result;

        return result;
    }

    public long getMemorySize() {
        // An instance that was already counted contributes 0, so a shared geometry is not counted
        // twice.
        if (MemorySizeUtils.isAlreadyCounted(this)) {
            return 0;
        }
        return NetcdfUnstructuredGridGeometry.clasz.getShallowMemorySize()
                + MemorySizeUtils.sizeOf(netcdfFileName)
                + MemorySizeUtils.sizeOf(meshTopologyVariableName)
                + MemorySizeUtils.sizeOf(staggerLocation)
                + MemorySizeUtils.sizeOf(locationIndexSetVariableName)
                + MemorySizeUtils.sizeOf(wrappedGeometry);
    }

    @Override
    public String toString() {
        return "NetCDF " + wrappedGeometry;
    }

    public Key toKey() {
        // The key is unique per instance, unlike equals: two equal geometries give different keys.
        return new IdentityKey(identityKey);
    }
}
