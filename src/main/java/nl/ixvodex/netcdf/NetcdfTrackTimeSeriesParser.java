/*
 * Reads NetCDF point and trajectory feature data, either from one local file or from a series of
 * OPeNDAP URLs, and feeds every scalar member of each observation to a TimeSeriesContentHandler as
 * one value per parameter. Both public entry points open a NetcdfDataset, wrap it as a point
 * feature dataset, and pass it down one private chain of parse overloads. That chain first
 * collects each variable's standard name and value resolution, then walks the features. For each
 * feature it sets the handler time and pushes each member through header setup, a rejection check
 * and applyCurrentFields. The file-name pattern and properties only affect the URL path.
 */
package nl.ixvodex.netcdf;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.ixvodex.util.FileNamePatternConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.WildcardPattern;
import nl.ixvodex.util.io.FileParser;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.StandardName;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.StructureData;
import ucar.ma2.StructureMembers;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.constants.FeatureType;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasets;
import ucar.nc2.ft.DsgFeatureCollection;
import ucar.nc2.ft.FeatureDataset;
import ucar.nc2.ft.FeatureDatasetFactoryManager;
import ucar.nc2.ft.FeatureDatasetPoint;
import ucar.nc2.ft.PointFeature;
import ucar.nc2.ft.PointFeatureCollection;
import ucar.nc2.ft.TrajectoryFeature;
import ucar.nc2.ft.TrajectoryFeatureCollection;

public final class NetcdfTrackTimeSeriesParser implements FileParser<TimeSeriesContentHandler>, ServerParser<TimeSeriesContentHandler>, FileNamePatternConsumer, PropertiesConsumer {
    private static final Logger log = LogManager.getLogger();

    public static final String NETCDF_TRAJECTORY_IMPORT_TYPE = "NETCDF-CF_TRAJECTORY";
    /**
     * Stays null until setFileNamePattern is called; only the URL parse passes it on, to
     * NetcdfOpenDap.
     */
    private WildcardPattern pattern = null;
    /**
     * Defaults to Properties.NONE so the URL parse can read retry settings even when setProperties
     * was never called.
     */
    private Properties properties = Properties.NONE;


    @Override
    public void setFileNamePattern(final WildcardPattern pattern) {
        this.pattern = pattern;
    }

    @Override
    public void setProperties(final Properties properties) {
        this.properties = properties;
    }

    @Override
    public void parse(final File file, final TimeSeriesContentHandler handler) throws IOException {
        // try-with-resources closes the dataset whether parsing succeeds or throws.
        try (NetcdfDataset netcdfDataset = NetcdfDatasets.openDataset(file.getAbsolutePath(), true, new NetcdfInterruptedMonitor())) {
            parse(netcdfDataset, handler);
        } catch (Exception e) {
            ThreadUtils.checkInterrupted();
            final String message = "Exception while parsing netcdf file: " + file.getAbsolutePath() + " Message was: " + e.getMessage();
            throw new IOException(message, e);
        }
    }

    @Override
    public void parse(final URL url, final String user, final String password, final TimeSeriesContentHandler handler) throws Exception {
        final NetcdfOpenDap netcdfOpenDap = new NetcdfOpenDap(url, user, password, pattern, handler);
        netcdfOpenDap.setConnectionRetryCount(NetcdfOpenDap.getConnectionRetryCount(properties));
        netcdfOpenDap.setConnectionRetryIntervalInMilliseconds(NetcdfOpenDap.getConnectionRetryIntervalInMilliseconds(properties));
        // Each URL is parsed on its own; unlike the file path, a failure here only logs a warning
        // and moves on to the next URL.
        while (netcdfOpenDap.hasNext()) {
            final URL newUrl = netcdfOpenDap.next();
            try (NetcdfDataset dataset = netcdfOpenDap.openDataSet(newUrl)) {
                parse(dataset, handler);
            } catch (Exception e) {
                ThreadUtils.checkInterrupted();
                log.warn("Exception while parsing netcdf data from url {}. This url will be skipped. Message was: {}", newUrl, e);
            }
        }
    }

    private static void parse(NetcdfDataset netcdfDataset, TimeSeriesContentHandler handler) throws IOException {
        final Formatter errorMessages = new Formatter();
        // A null result means the library could not recognise a point-type feature dataset; the
        // reasons collected in errorMessages become the IOException message.
        try (FeatureDataset featureDataset = FeatureDatasetFactoryManager.wrap(FeatureType.ANY_POINT, netcdfDataset, null, errorMessages)) {
            if (featureDataset == null) {
                throw new IOException(errorMessages.toString());
            }
            parse(featureDataset, handler);
        }
    }

    private static void parse(FeatureDataset featureDataset, TimeSeriesContentHandler handler) throws IOException {

        if (log.isDebugEnabled()) {
            log.debug("File opened for netcdf import: " + featureDataset.getLocation());
        }
        // Fresh maps per dataset, so metadata from one URL's dataset never leaks into the next.
        parse(featureDataset, handler, new HashMap<>(), new HashMap<>(), featureDataset.getNetcdfFile());
    }

    private static void parse(final FeatureDataset featureDataset, final TimeSeriesContentHandler handler, final Map<String, StandardName> variablesNames,
                              final Map<String, Float> valueResolution, NetcdfFile netcdfFile)
            throws IOException {

        //read variable names
        for (Variable variable : netcdfFile.getVariables()) {
            // Keys are full variable names, but lookups below use structure member names, so the
            // two must match; a member without an entry gets a null standard name and then fails
            // the resolution check.
            final String variableName = variable.getFullName();
            variablesNames.put(variableName, NetcdfUtils.getStandardName(variable));
            valueResolution.put(variableName, NetcdfUtils.getValueResolution(variable, netcdfFile));
        }

        // One header object is reused for every row, and its fields are overwritten per member.
        // The location id is only set per trajectory, so point-collection rows keep whatever
        // location id the header already holds.
        final DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        boolean rowFound = false;
        // single-element array so the callee can report back that something was imported
        final boolean[] importOccured = {false};
        // Collections that are neither point nor trajectory collections are skipped without a
        // message.
        for (DsgFeatureCollection dsgFeatureCollection : ((FeatureDatasetPoint) featureDataset).getPointFeatureCollectionList()) {
            if (dsgFeatureCollection instanceof PointFeatureCollection) {
                for (Iterator iterator = ((PointFeatureCollection) dsgFeatureCollection).iterator(); iterator.hasNext(); ) {
                    final PointFeature feature = (PointFeature) iterator.next();
                    rowFound = true;
                    // Time is set before the members are imported, so every value of this feature
                    // shares its observation time in epoch milliseconds.
                    handler.setTime(feature.getObservationTimeAsCalendarDate().getMillis());
                    importDataForSingleTrackPoint(feature.getFeatureData(), handler, header, importOccured, variablesNames, valueResolution);
                }
            } else if (dsgFeatureCollection instanceof TrajectoryFeatureCollection) {
                for (Iterator iterator = ((TrajectoryFeatureCollection) dsgFeatureCollection).iterator(); iterator.hasNext(); ) {
                    final TrajectoryFeature trajectoryFeature = (TrajectoryFeature) iterator.next();
                    // Every point of a trajectory is filed under the trajectory's name as location
                    // id.
                    header.setLocationId(trajectoryFeature.getName());
                    for (Iterator iterator2 = trajectoryFeature.iterator(); iterator2.hasNext(); ) {
                        final PointFeature feature = (PointFeature) iterator2.next();
                        rowFound = true;
                        handler.setTime(feature.getObservationTimeAsCalendarDate().getMillis());
                        importDataForSingleTrackPoint(feature.getFeatureData(), handler, header, importOccured, variablesNames, valueResolution);
                    }
                }
            }
        }

        if (log.isInfoEnabled()) {
            // rowFound is true once any feature was seen, even if every member was rejected;
            // importOccured tells those two cases apart in the status log.
            if (!rowFound) {
                log.info("NetCDF file " + netcdfFile.getLocation() + " contains no data that can be imported. Please check that the data in the NetCDF file depends on time and is valid according to the CF-1.6 conventions for featureType 'trajectory' or 'point'.");
            } else {
                NetcdfUtils.logImportStatus(true, importOccured[0], featureDataset);
            }
        }
    }

    private static void importDataForSingleTrackPoint(final StructureData data, final TimeSeriesContentHandler handler, final DefaultTimeSeriesHeader header, final boolean[] atLeastOneColumnImported, final Map<String, StandardName> variablesNames, final Map<String, Float> valueResolution) {

        for (final StructureMembers.Member member : data.getMembers()) {
            final String memberName = member.getName();
            header.setParameterId(memberName);
            header.setUnit(member.getUnitsString());
            header.setStandardName(variablesNames.get(memberName));
            handler.setNewTimeSeriesHeader(header);
            // A rejected header gets no value; the shared flag flips only when at least one member
            // is accepted.
            if (!handler.isCurrentTimeSeriesHeaderForCurrentTimeRejected()) {
                atLeastOneColumnImported[0] = true;
                handler.setValue(getFloatValue(data, member));
                final Float resolution = valueResolution.get(memberName);
                // This exception is not caught here. The file parse turns it into an IOException,
                // while the URL parse logs it and skips that URL.
                if (resolution == null) {
                    throw new IllegalStateException("Value resolution not set for variable " + memberName);
                }
                handler.setValueResolution(resolution);
                // Commits the value only after both the value and the resolution are set on the
                // handler.
                handler.applyCurrentFields();
            }
        }
    }

    /**
     * Widens or narrows each scalar to float, so large LONG, INT and DOUBLE values lose precision.
     * For example, the int 16777217 becomes 16777216.0f. Any other data type throws, which aborts
     * the whole dataset.
     */
    private static float getFloatValue(final StructureData structureData, final StructureMembers.Member member) {
        switch (member.getDataType()) {
            case BYTE:
                return structureData.getScalarByte(member);
            case SHORT:
                return structureData.getScalarShort(member);
            case INT:
                return structureData.getScalarInt(member);
            case LONG:
                return structureData.getScalarLong(member);
            case FLOAT:
                return structureData.getScalarFloat(member);
            case DOUBLE:
                return (float) structureData.getScalarDouble(member);
            default:
                throw new UnsupportedOperationException("Variable " + member.getName() + " in NetCDF file has unsupported data type " + member.getDataType());
        }
    }

}
