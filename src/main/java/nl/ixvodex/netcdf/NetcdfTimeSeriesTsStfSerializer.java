/*
 * Writes a TimeSeriesContent to a netCDF file with station, time, lead_time and ens_member
 * dimensions, in either an ensemble or a single-member layout. write first scans every series to
 * collect the distinct time steps, start times, locations and parameters. It then declares
 * dimensions, variables and global attributes on writerBuilder, builds the writer, and fills in
 * the coordinate, station and data values. locationMap and parameterMap are shared by the helpers,
 * and their insertion order fixes both the station index and the variable order in the declare and
 * write phases. Each data value is found by scanning all series for a matching parameter, location
 * and, for ensembles, member index.
 */
package nl.ixvodex.netcdf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.UniqueList;
import nl.ixvodex.util.coverage.GeometryUtils;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeStep;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.ArrayChar;
import ucar.ma2.ArrayDouble;
import ucar.ma2.ArrayFloat;
import ucar.ma2.ArrayInt;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.Variable;
import ucar.nc2.units.DateUnit;
import ucar.nc2.write.NetcdfFormatWriter;

public final class NetcdfTimeSeriesTsStfSerializer extends NetcdfTimeSeriesAbstractSerializer {
    private static final Logger log = LogManager.getLogger();
    /**
     * Only used to format the start time in the warning logged when the series start at different
     * times.
     */
    private final FastDateFormat dateTimeFormat = FastDateFormat.getInstance("dd-MM-yyyy HH:mm:ss", TimeZoneUtils.GMT, Locale.US, null);


    public static final String LEAD_TIME_VARIABLE_NAME = "lead_time";
    public static final String LEAD_TIME_VARIABLE_STANDARD_NAME = "lead time";
    public static final String LEAD_TIME_VARIABLE_LONGNAME = "forecast lead time";

    public static final String REALIZATION_VARIABLE_NAME = "ens_member";
    public static final String REALIZATION_STANDARD_NAME = "ensemble_member";
    public static final String REALIZATION_LONGNAME = "ensemble member";

    private static final String CHAR_LEN_NAME = "strLen";
    private static final String STATION_NAME_DIM = "station";
    private static final String STATION_NAME_VARNAME = "station_name";
    private static final String STATION_ID_VARNAME = "station_id";
    /**
     * Length of the strLen dimension; station names longer than this are cut to their first 30
     * characters in writeXYandStations.
     */
    private static final int CHARLENGTH_NAME = 30;
    /**
     * Holds the first header seen for each location id, in first-seen order; position i in this
     * map is station index i in every station array and in every data array.
     */
    private final Map< String, TimeSeriesHeader > locationMap = new LinkedHashMap<>();
    /**
     * Holds the first header seen for each parameter id, in first-seen order; each entry becomes
     * one float variable, and that header alone decides its name, units and whether it gets the
     * ensemble shape.
     */
    private final Map< String, TimeSeriesHeader > parameterMap = new LinkedHashMap<>();

    /**
     * Refuses content without time values, and needs every series to share a single TimeStep. The
     * forecast origin is the first-seen start time minus one maximum step. For example, a start of
     * 7,200,000 ms with an hourly step gives an origin of 3,600,000 ms and the unit "hours since
     * <origin>", so the first time value becomes 1. The whole definition must be finished on
     * writerBuilder before build, after which only values are written.
     */
    @Override
    protected void write( TimeSeriesContent content ) throws Exception {
        if ( content.getContentTimeCount() == 0 ) throw new IOException( "All series are empty !" );

        UniqueList< TimeStep > timeSteps = TimeStep.clasz.newUniqueList();
        UniqueList< Long > startTimes = Clasz.boxedLongs.newUniqueList();
        Map< String, TimeSeriesHeader > uniqueLocations = new HashMap<>();

        int numberOfTimeseries = content.getTimeSeriesCount();
        for( int indexTimeSeries = 0; indexTimeSeries < numberOfTimeseries; indexTimeSeries++ ) {
            // Moving to time index 0 makes getTime return the start time of this series.
            content.setTimeSeriesIndex( indexTimeSeries );
            content.setContentTimeIndex( 0 );
            TimeSeriesHeader tsh = content.getTimeSeriesHeader();
            TimeStep timeStep = tsh.getTimeStep();
            if ( !timeSteps.contains( timeStep ) ) timeSteps.add( timeStep );
            final long time = content.getTime();
            if ( !startTimes.contains( time ) ) startTimes.add( time );
            if ( !locationMap.containsKey( tsh.getLocationId() ) ) locationMap.put( tsh.getLocationId(), tsh );
            if ( !parameterMap.containsKey( tsh.getParameterId() ) ) parameterMap.put( tsh.getParameterId(), tsh );
        }
        if ( startTimes.size() < 1 )
            throw new IOException( "All series are empty !" );
        if ( timeSteps.size() > 1 )
            throw new IOException( "All series should have the same timeStep !" );
        long[] startTime = new long[1];
        startTime[0] = startTimes.get( 0 );
        // Only the first-seen start time is used as the reference; the other start times just
        // trigger this warning.
        if ( startTimes.size() > 1 )
            log.warn( "TimeSeries do not have the same start time. The following time will be written in the 'time' variable:" + dateTimeFormat.format( startTime[0] ) );
        // Returns without building the writer, so no netCDF content is produced.
        if ( locationMap.isEmpty() || parameterMap.isEmpty() ) {
            log.error( "No locations and/or parameters to export, export to netcdf will be aborted" );
            return;
        }
        if ( log.isDebugEnabled() ) log.debug( " Number of Locations " + locationMap.size() + " ; " + locationMap.keySet() );
        if ( log.isDebugEnabled() ) log.debug( " Number of Parameters " + parameterMap.size() + " ; " + parameterMap.keySet() );
        final int timeCount = getTimeCount( content );
        final List< Integer > ensembleIndicesList = createEnsembleIndicesList( content );
        // Ensemble mode is chosen only when createEnsembleIndicesList returns at least one index.
        boolean isEnsemble = !ensembleIndicesList.isEmpty();

        FastDateFormat fdf = FastDateFormat.getInstance( "yyyy-MM-dd HH:mm:ss Z", TimeZoneUtils.GMT, Locale.US, null );
        // The pattern is fixed with GMT and then switched to the content's default zone, so the
        // origin in the units string is written in that zone together with its offset.
        fdf.setTimeZone( content.getDefaultTimeZone() );
        final long originMillis = startTime[0] - timeSteps.get( 0 ).getMaximumStepMillis();
        String forecastOriginString = fdf.format( originMillis );
        String timeUnit = "hours since";
        // A step shorter than one hour switches the unit to minutes; for example, a 15-minute step
        // of 900,000 ms is below 3,600,000 ms.
        if ( timeSteps.get( 0 ).getMaximumStepMillis() < 3600 * 1000 ) timeUnit = "minutes since";

        Dimension leadTimeDimension = null;
        Dimension realizationDimension = null;
        Dimension valueDimension;
        // In ensemble mode "time" has length 1 and holds the origin, while lead_time carries one
        // entry per time step. Otherwise "time" carries the time steps, and lead_time is a
        // length-1 dimension with no variable of its own.
        if ( isEnsemble ) {
            leadTimeDimension = createTimeVariable( writerBuilder, 1, timeUnit + " " + forecastOriginString, content.getDefaultTimeZone() );
            valueDimension = createLeadTimeVariable( writerBuilder, timeCount, timeUnit + " time of forecast" );
        } else {
            valueDimension = createTimeVariable( writerBuilder, timeCount, timeUnit + " " + forecastOriginString, content.getDefaultTimeZone() );
            writerBuilder.addDimension( LEAD_TIME_VARIABLE_NAME, 1 );
        }
        if ( isEnsemble ) {
            realizationDimension = createRealizationVariable( writerBuilder, ensembleIndicesList.size() );
        } else {
            writerBuilder.addDimension( REALIZATION_VARIABLE_NAME, 1 );
        }

        Dimension stationDimension = writerBuilder.addDimension( STATION_NAME_DIM, locationMap.size() );
        Dimension stringLengthDimension = writerBuilder.addDimension( CHAR_LEN_NAME, CHARLENGTH_NAME );

        String[] locationArray = locationMap.keySet().toArray( new String[locationMap.size()] );
        // The geometry datum of the first location sets the coordinate system for the whole file.
        TimeSeriesHeader h0 = locationMap.get( locationArray[0] );
        createDimensionForStation( stationDimension, stringLengthDimension );

        float missingValue = content.getDefaultMissingValue();
        // valueDimension is passed as the time axis, so for ensembles the data variables run along
        // lead_time.
        createTimeSeriesDataVariables( leadTimeDimension, realizationDimension, stationDimension, valueDimension, missingValue );

        final GeoDatum geoDatum = h0.getGeometry().getGeoDatum();
        writerBuilder.addAttribute( new Attribute( "STF_convention_version", 1.0 ) );
        writerBuilder.addAttribute( new Attribute( "STF_nc_spec", "https://wiki.csiro.au/display/wirada/NetCDF+for+SWIFT" ) );
        NetcdfUtils.addGlobalAttributes( writerBuilder, metadata, null, getCoordinateSystem( geoDatum ) );
        addGlobalAttributesFromTimeSeriesProperties( content );


        // The built writer is stored in the inherited writer field because writeXYandStations and
        // writeData write through that field and not through a parameter.
        try( NetcdfFormatWriter netcdfFormatWriter = writerBuilder.build() ) {
            writer = netcdfFormatWriter;
            //write variables that are not part of the TimeSeriesContent.
            if ( leadTimeDimension != null )
                writeLeadTimeVariableValues( netcdfFormatWriter, leadTimeDimension.getName(), timeUnit + " " + forecastOriginString, originMillis );
            // Writes each content time, as whole units since the origin, into the variable named
            // after valueDimension: "time" normally, or "lead_time" for ensembles.
            writeTimeVariableValues( netcdfFormatWriter, valueDimension.getName(), content, timeUnit + " " + forecastOriginString );
            if ( isEnsemble ) writeRealizationVariableValues( netcdfFormatWriter, ensembleIndicesList );

            writeXYandStations( stationDimension, stringLengthDimension );
            // Data must come last: it relies on the station order already written by
            // writeXYandStations and on the ensemble indices written just before.
            writeData( content, stationDimension, ensembleIndicesList, missingValue );
            beforeClose( netcdfFormatWriter );
        }
    }


    /**
     * Declares station_id as one int per station and station_name as a station by strLen char
     * matrix; the values are filled later by writeXYandStations.
     */
    private void createDimensionForStation( Dimension stationDimension, Dimension stringLengthDimension ) {
        // Array 1D: Station Id
        List< Dimension > dimension1D = new ArrayList< Dimension >();
        dimension1D.add( stationDimension );
        Variable.Builder builder1D = writerBuilder.addVariable( STATION_ID_VARNAME, DataType.INT, dimension1D );
        builder1D.addAttribute( new Attribute( "long_name", "station identification code" ) );
        // Array 2D: Station Name
        List< Dimension > dimension2D = new ArrayList< Dimension >();
        dimension2D.add( stationDimension );
        dimension2D.add( stringLengthDimension );
        Variable.Builder builder = writerBuilder.addVariable( STATION_NAME_VARNAME, DataType.CHAR, dimension2D );
        builder.addAttribute( new Attribute( "long_name", "station name" ) );
    }


    /**
     * Declares one float variable per parameter, in parameterMap order, whose shape must match the
     * arrays built in writeData. Ensemble parameters get (first dimension, member, station, time),
     * where the first dimension is the length-1 "time" dimension from write. All other parameters
     * get (time, station).
     */
    private void createTimeSeriesDataVariables( Dimension leadTimeDimension, Dimension realizationDimension, Dimension stationDimension, Dimension timeDimension, float missingValue ) {
        final String[] parameterArray = parameterMap.keySet().toArray( new String[parameterMap.size()] );
        for ( int i = 0; i < parameterArray.length; i++ ) {
            TimeSeriesHeader h = parameterMap.get( parameterArray[i] );
            List< Dimension > dimensions = new ArrayList<>();

            // Only the first header stored for the parameter is checked, so all locations of a
            // parameter share this shape.
            if ( NetcdfUtils.isPartOfEnsemble( h ) ) {
                dimensions.add( leadTimeDimension );
                // Reached when a header is flagged as part of an ensemble but write found no
                // ensemble indices and so created no realization dimension.
                if ( realizationDimension == null )
                    throw new IllegalStateException( "realizationDimension not initialized." );
                dimensions.add( realizationDimension );

                dimensions.add( stationDimension );
                dimensions.add( timeDimension );

            } else {
                dimensions.add( timeDimension );
                dimensions.add( stationDimension );
            }

            String standardName = null;
            String varName = getVarname( h );
            Variable.Builder builder = writerBuilder.addVariable( varName, DataType.FLOAT, dimensions );
            standardName = NetcdfUtils.getStandardNameString( h.getStandardName(), h.getStandardNameModifier() );
            if ( standardName != null && !standardName.isEmpty() )
                builder.addAttribute( new Attribute( "standard_name", standardName ) );
            builder.addAttribute( new Attribute( "long_name", varName ) );
            builder.addAttribute( new Attribute( "units", h.getUnit() ) );
            // The same missingValue also replaces NaN values and fills absent station/member
            // slices in writeData.
            builder.addAttribute( new Attribute( "_FillValue", missingValue ) );
            builder.addAttribute( new Attribute( "type", 2.0 ) );
            builder.addAttribute( new Attribute( "type_description", "type_description unknown" ) );
            builder.addAttribute( new Attribute( "Location_type", "Area" ) );
        }
    }


    /**
     * Builds and writes the station id and name arrays in locationMap order, reading the first
     * point of each location geometry along the way.
     */
    private void writeXYandStations( Dimension stationDimension, Dimension stringLengthDimension ) throws IOException {
        ArrayDouble.D1 lats = new ArrayDouble.D1( stationDimension.getLength() );
        ArrayDouble.D1 lons = new ArrayDouble.D1( stationDimension.getLength() );
        ArrayDouble.D1 ys = new ArrayDouble.D1( stationDimension.getLength() );
        ArrayDouble.D1 xs = new ArrayDouble.D1( stationDimension.getLength() );
        ArrayInt.D1 stationId = new ArrayInt.D1( stationDimension.getLength(), false );
        ArrayChar.D2 stringArray = new ArrayChar.D2( stationDimension.getLength(), stringLengthDimension.getLength() );

        final String[] locationArray = locationMap.keySet().toArray( new String[locationMap.size()] );
        for ( int i = 0; i < stationDimension.getLength(); i++ ) {
            TimeSeriesHeader h = locationMap.get( locationArray[i] );
            String id = h.getLocationId();

            GeoPoint p = GeometryUtils.getPoint( h.getGeometry(), 0 );
            lats.set( i, p.getLatitude() );
            lons.set( i, p.getLongitude() );
            ys.set( i, p.getY() );
            xs.set( i, p.getX() );
            try {
                // Every location id must parse as an int; an id such as "12A" stops the export
                // with an IOException that names the station index.
                stationId.setInt( i, Integer.parseInt( id ) );
            } catch ( NumberFormatException nfe ) {
                throw new IOException( "All station ids should be integers stationId[" + i + "]=" + id );
            }
            // A null name leaves that row as zero chars; a 45-character name is cut to its first
            // 30 characters.
            if ( h.getLocationName() != null ) {
                final String substring = h.getLocationName().substring( 0, Math.min( h.getLocationName().length(), stringLengthDimension.getLength() ) );
                stringArray.setString( i, substring );
            }

        }

        try {
            writer.write( STATION_NAME_VARNAME, stringArray );
            writer.write( STATION_ID_VARNAME, stationId );
        } catch ( InvalidRangeException e ) {
            log.error( "Invalid Range for XY/station variable" );
            throw new RuntimeException( e );
        }
    }

    /**
     * For each parameter it fills one array covering every station (and every member for
     * ensembles), then writes it under the variable name returned by getVarname. Each slice is
     * found by a linear scan of all series, which leaves the content positioned on the matched
     * series before its values are read. Missing series become runs of missingValue. The array
     * time length is taken from content.getContentTimeCount.
     */
    private void writeData( TimeSeriesContent content, Dimension stationDimension, List< Integer > uniqueEnsembleIndices, float missingValue ) throws IOException {
        final String[] parameterArray = parameterMap.keySet().toArray( new String[parameterMap.size()] );
        final String[] locationArray = locationMap.keySet().toArray( new String[locationMap.size()] );
        for ( int i = 0; i < parameterArray.length; i++ ) {
            TimeSeriesHeader h = parameterMap.get( parameterArray[i] );
            final String parameterID = h.getParameterId();
            final Array dataArray;
            boolean isPartOfEnsemble = false;
            if ( NetcdfUtils.isPartOfEnsemble( h ) ) isPartOfEnsemble = true;

            if ( isPartOfEnsemble ) {
                //create 4D array to write data
                ArrayFloat.D4 data = new ArrayFloat.D4( 1, uniqueEnsembleIndices.size(), stationDimension.getLength(), content.getContentTimeCount() );
                //Populate the data array


                for ( int iStation = 0; iStation < stationDimension.getLength(); iStation++ ) {
                    String locationId = locationMap.get( locationArray[iStation] ).getLocationId();  //This should be consistent with the locations the indexes of the station

                    for ( int rel = 0; rel < uniqueEnsembleIndices.size(); rel++ ) {
                        // rel is the position in the list written to ens_member, so row rel in the
                        // data lines up with member value ensembleIndex.
                        int ensembleIndex = uniqueEnsembleIndices.get( rel );
                        boolean timeSeriesFound = false;

                        //search where the data should be
                        int seriesCount = content.getTimeSeriesCount();
                        for ( int ts = 0; ts < seriesCount; ts++ ) {
                            content.setTimeSeriesIndex( ts );
                            TimeSeriesHeader currentTSLHeader = content.getTimeSeriesHeader();

                            //todo: make this a bit safer by checking the exact header also here.
                            if ( currentTSLHeader.parameterIdEquals( parameterID ) && currentTSLHeader.locationIdEquals( locationId ) && currentTSLHeader.getEnsembleMemberIndex() == ensembleIndex ) {
                                timeSeriesFound = true;
                                break;
                            }
                        }

                        if ( !timeSeriesFound ) {
                            int contentTimeCount = content.getContentTimeCount();
                            for ( int j = 0; j < contentTimeCount; j++ )
                                data.set( 0, rel, iStation, j, missingValue );
                        } else {
                            int contentTimeCount = content.getContentTimeCount();
                            for ( int j = 0; j < contentTimeCount; j++ ) {  //This is for the time dimension
                                content.setContentTimeIndex( j );
                                float value = content.getValue();
                                // NaN values are stored as the fill value so readers see them
                                // through _FillValue.
                                if ( Float.isNaN( value ) )
                                    value = missingValue;
                                data.set( 0, rel, iStation, j, value );
                            }
                        }

                    }
                }
                dataArray = data;
            } else {
                // The order is time by station, which matches the (time, station) dimensions
                // declared for non-ensemble variables.
                ArrayFloat.D2 data = new ArrayFloat.D2( content.getContentTimeCount(), stationDimension.getLength() );

                for ( int iStation = 0; iStation < stationDimension.getLength(); iStation++ ) {
                    String locationId = locationMap.get( locationArray[iStation] ).getLocationId();  //This should be consistent with the locations the indexes of the station
                    boolean timeSeriesFound = false;

                    //search where the data should be
                    int seriesCount = content.getTimeSeriesCount();
                    for ( int ts = 0; ts < seriesCount; ts++ ) {
                        content.setTimeSeriesIndex( ts );
                        TimeSeriesHeader currentTSLHeader = content.getTimeSeriesHeader();

                        //todo: make this a bit safer by checking the exact header also here.
                        if ( currentTSLHeader.parameterIdEquals( parameterID ) && currentTSLHeader.locationIdEquals( locationId ) ) {
                            timeSeriesFound = true;
                            break;
                        }
                    }
                    if ( !timeSeriesFound ) {
                        int contentTimeCount = content.getContentTimeCount();
                        for ( int j = 0; j < contentTimeCount; j++ )
                            data.set( j, iStation, missingValue );
                    } else {
                        int contentTimeCount = content.getContentTimeCount();
                        for ( int j = 0; j < contentTimeCount; j++ ) {  //This is for the time dimension
                            content.setContentTimeIndex( j );
                            float value = content.getValue();
                            if ( Float.isNaN( value ) ) value = missingValue;
                            data.set( j, iStation, value );
                        }
                    }
                }
                dataArray = data;
            }
            try {
                String varname = getVarname( h );
                writer.write( varname, dataArray );
            } catch ( InvalidRangeException e ) {
                log.error( "Invalid Range for variable with id:" + getVarname( h ) );
                throw new RuntimeException( e );
            } catch ( IllegalArgumentException iae ) {
                log.error( "Invalid variable name based on CF-conventions: " + getVarname( h ) );
                throw new IOException( iae );
            }
        }
    }


    /**
     * Declares the "time" dimension and its double variable with the given units. A GMT zone is
     * labelled "UTC" in time_standard, and any other zone by its ID.
     */
    private static Dimension createTimeVariable( NetcdfFormatWriter.Builder ncw, int nTimes, String timeUnit, TimeZone timeZone ) {
        final Dimension dimension = ncw.addDimension( "time", nTimes );
        List< Dimension > nameDims = new ArrayList<>();
        nameDims.add( dimension );
        String timeZoneId = timeZone.getID();
        if ( timeZone.equals( TimeZoneUtils.GMT ) ) timeZoneId = "UTC";
        ncw.addVariable( "time", DataType.DOUBLE, nameDims )//
                .addAttribute( new Attribute( "standard_name", "time" ) )//
                .addAttribute( new Attribute( "long_name", "time" ) )//
                .addAttribute( new Attribute( "time_standard", timeZoneId ) )//
                .addAttribute( new Attribute( "axis", "t" ) )//
                .addAttribute( new Attribute( "units", timeUnit ) );
        return dimension;
    }


    /**
     * Declares the lead_time dimension and an int variable of the same name; its values are
     * written by writeTimeVariableValues in ensemble mode.
     */
    private static Dimension createLeadTimeVariable( NetcdfFormatWriter.Builder ncw, int nTimes, String timeUnit ) {
        final Dimension dimension = ncw.addDimension( LEAD_TIME_VARIABLE_NAME, nTimes );
        List< Dimension > nameDims = new ArrayList<>();
        nameDims.add( dimension );

        ncw.addVariable( LEAD_TIME_VARIABLE_NAME, DataType.INT, nameDims )//
                .addAttribute( new Attribute( "standard_name", LEAD_TIME_VARIABLE_STANDARD_NAME ) )//
                .addAttribute( new Attribute( "long_name", LEAD_TIME_VARIABLE_LONGNAME ) )//
                .addAttribute( new Attribute( "axis", "v" ) )//
                .addAttribute( new Attribute( "units", timeUnit ) );
        return dimension;
    }

    /**
     * Declares the ens_member dimension, one entry per distinct ensemble index, with an int
     * variable of the same name.
     */
    private static Dimension createRealizationVariable( NetcdfFormatWriter.Builder ncw, int memberCount ) {
        final Dimension dimension = ncw.addDimension( REALIZATION_VARIABLE_NAME, memberCount );
        List< Dimension > nameDims = new ArrayList<>();
        nameDims.add( dimension );
        ncw.addVariable( REALIZATION_VARIABLE_NAME, DataType.INT, nameDims )
                .addAttribute( new Attribute( "standard_name", REALIZATION_STANDARD_NAME ) )
                .addAttribute( new Attribute( "long_name", REALIZATION_LONGNAME ) )
                .addAttribute( new Attribute( "units", "member id" ) )//
                .addAttribute( new Attribute( "axis", "u" ) );
        return dimension;
    }

    /**
     * Writes the member indices in list order, so position i matches the rel index used in
     * writeData.
     */
    private static void writeRealizationVariableValues( NetcdfFormatWriter writer, List< Integer > uniqueEnsembleIndices ) throws Exception {
        final ArrayInt.D1 data = new ArrayInt.D1( uniqueEnsembleIndices.size(), false );
        for ( int i = 0; i < uniqueEnsembleIndices.size(); i++ ) data.set( i, uniqueEnsembleIndices.get( i ) );
        writer.write( REALIZATION_VARIABLE_NAME, data );
    }


    /**
     * DateUnit parses the "<unit> since <date>" string, and makeValue returns the elapsed amount
     * in that unit. The cast to int truncates, so 90 minutes after the origin in hours is stored
     * as 1. The variable written is the one named timeDimensionName.
     */
    private static void writeTimeVariableValues( NetcdfFormatWriter writer, String timeDimensionName, TimeSeriesContent content, String timeUnitString ) throws Exception {
        final DateUnit dateUnit = new DateUnit( timeUnitString );
        final ArrayInt.D1 times = new ArrayInt.D1( content.getContentTimeCount(), false );
        int nTimes = content.getContentTimeCount();
        for ( int i = 0; i < nTimes; i++ ) {
            content.setContentTimeIndex( i );
            times.set( i, (int) dateUnit.makeValue( new Date( content.getTime() ) ) );
        }
        writer.write( timeDimensionName, times );
    }

    /**
     * Writes a single value, the origin measured against the same units string; because the units
     * are relative to the origin itself, the stored value is 0.
     */
    private static void writeLeadTimeVariableValues( NetcdfFormatWriter writer, String leadTimeDimensionName, String timeUnitString, long startTime ) throws Exception {
        final DateUnit dateUnit = new DateUnit( timeUnitString );
        final ArrayInt.D1 times = new ArrayInt.D1( 1, false );
        times.set( 0, (int) dateUnit.makeValue( new Date( startTime ) ) );
        writer.write( leadTimeDimensionName, times );
    }
}
