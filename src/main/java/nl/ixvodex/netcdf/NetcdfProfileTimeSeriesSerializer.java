/*
 * Writes time series whose locations carry profile geometries to a NetCDF file laid out as a
 * network of nodes and connecting elements. write first gathers the unique locations, parameters
 * and forecast times. It then numbers every distinct node label of the ProfileGeometry locations
 * from 1 upwards in nodeMap and keeps each profile in profileGeometries. All dimensions and
 * variables are declared on the inherited writerBuilder before the writer is built; only then are
 * node coordinates, names, connections and one float array per parameter written. A node's
 * position in the node dimension is its number minus one, so nodeMap is the shared index that ties
 * coordinates, connections and data values together.
 */
package nl.ixvodex.netcdf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.GeometryUtils;
import nl.ixvodex.util.coverage.ProfileGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.ArrayChar;
import ucar.ma2.ArrayDouble;
import ucar.ma2.ArrayFloat;
import ucar.ma2.ArrayInt;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.Variable;
import ucar.nc2.write.NetcdfFormatWriter;

/**
 * Class for NetCDF file for node/profiles according CF standard
 */
public class NetcdfProfileTimeSeriesSerializer extends NetcdfTimeSeriesAbstractSerializer
{

	private static final Logger log = LogManager.getLogger();

    /**
     * Dimension and variable names used in the file; NODENAMES_LEN caps each stored node name at
     * 40 characters, and NODESPERELEM_LEN gives each element one left and one right node.
     */
    private static final String NODENAMES_DIM           = "nonodes";
    private static final String NODENAMES_NAME          = "nodenames";
    private static final String NODENAMES_LEN_NAME      = "nchar";
    private static final String CONNECTIONS_DIM         = "noelements";
    private static final String CONNECTIONS_NAME        = "connections";
    private static final String NODESPERELEM_LEN_NAME   = "nodesperelement";
    private static final int    NODENAMES_LEN           = 40;
    private static final int    NODESPERELEM_LEN        = 2;

	/**
	 * Profile geometry per location id, filled in write and read by every later step; as a HashMap
	 * its iteration order, used by writeConnections and findPointFromGeometries, is not the
	 * insertion order.
	 */
	private HashMap<String, ProfileGeometry> profileGeometries;
    /**
     * Maps node number to node label; numbers are handed out as 1, 2, 3 ... in the order labels
     * are first met, so with the ascending comparator, iteration visits nodes in that order.
     */
    private TreeMap<Integer, String> nodeMap;
     
    {
        this.profileGeometries = new HashMap<>();
        this.nodeMap = new TreeMap<Integer, String>(new NodeComp() );
    }

    /**
     * Orders node numbers ascending; both arguments are cast to Integer, so only Integer keys may
     * go into nodeMap.
     */
    final static class NodeComp implements Comparator 
	{
		public int compare(Object o1, Object o2) 
        {
            return ((Integer) o1).compareTo((Integer) o2 );
		}
	}

    /**
     * Keeps the first header seen for each location id and for each parameter id, in first-seen
     * order; later headers with the same id are ignored, so per-parameter unit, forecast time and
     * ensemble details come from that first header.
     */
    private LinkedHashMap<String, TimeSeriesHeader> locationMap;
	private LinkedHashMap<String, TimeSeriesHeader> parameterMap;
     
    {
		locationMap = new LinkedHashMap<>();
		parameterMap = new LinkedHashMap<>();
	}

    /**
     * Collects headers, builds the node numbering, declares the file layout, then builds the
     * writer and writes all values; it returns without building a writer when there are no
     * locations, parameters, nodes or profiles.
     */
    @Override
	protected void write( TimeSeriesContent timeSeriesContent ) throws Exception
    {
        // Read Relevant Header information and store unique parameters and locations
		final Set<Long> forecastTimes = new LinkedHashSet<Long>();
		int timeSeriesCount = timeSeriesContent.getTimeSeriesCount();
		for( int seriesIndex = 0; seriesIndex < timeSeriesCount; seriesIndex++ )
        {
			timeSeriesContent.setTimeSeriesIndex( seriesIndex );
			TimeSeriesHeader tsh = timeSeriesContent.getTimeSeriesHeader();
			if( ! locationMap.containsKey( tsh.getLocationId() ) )
            {
				locationMap.put( tsh.getLocationId(), tsh );
			}
			if( ! parameterMap.containsKey( tsh.getParameterId() ) )
            {
                parameterMap.put( tsh.getParameterId(), tsh );
			}
			// The LinkedHashSet keeps each distinct forecast time once, in first-seen order, for
			// the forecast reference time variables.
			forecastTimes.add( tsh.getForecastTime() );
		}

        if( locationMap.isEmpty() || parameterMap.isEmpty() )
        {
            log.error( "No locations and/or parameters to export, export to netcdf will be aborted" );
            return;
        }

        if( log.isDebugEnabled() ) log.debug( " Number of Locations " + locationMap.size() + " ; " + locationMap.keySet() );
        if( log.isDebugEnabled() ) log.debug( " Number of Parameters " + parameterMap.size() + " ; " + parameterMap.keySet() );

        // Count how many nodes we have for all profiles together and use this for dimension
        final String[] keys = locationMap.keySet().toArray( new String[ locationMap.size() ] );       
        // nodeCount is pre-incremented before use, so the first node gets number 1.
        Integer nodeCount = 0;
        int connectionCount = 0;

        for( int location = 0; location < locationMap.size(); location++ )
        {
            final TimeSeriesHeader tsh = locationMap.get( keys[location] );
            final Geometry geom = tsh.getGeometry();

            // Only ProfileGeometry locations are kept; any other location gets no nodes, no
            // connections and no data columns.
            if( geom instanceof ProfileGeometry && !profileGeometries.containsKey( tsh.getLocationId()) )
            {
                profileGeometries.put( tsh.getLocationId(), (ProfileGeometry)geom );

                // A profile of n nodes has n - 1 elements between neighbours, e.g. 4 nodes give 3
                // connections; the sum over all profiles sizes the connections dimension.
                connectionCount += geom.size() - 1;

                for( int node = 0; node < geom.size(); node++ )
                {
                    final String nodeName = geom.getLabel( node );
                    // A label shared by several profiles gets a single node number, so profiles
                    // A-B-C and C-D give A=1, B=2, C=3, D=4; containsValue scans the whole map
                    // each time.
                    if( ! nodeMap.containsValue( nodeName ) )
                    {
                        nodeMap.put( ++nodeCount, nodeName );
                    }
                }
            }
        }

        if( nodeMap.isEmpty() || profileGeometries.isEmpty() )
        {
            log.error( "No nodes and profiles found for export to netcdf, export will be aborted" );
            return;
        }

        // define dimensions
 		final int timeCount = getTimeCount( timeSeriesContent );
        final String timeUnitString = NetcdfUtils.createTimeUnitString( timeSeriesContent.getDefaultTimeZone() );

		// Every data variable declared later takes this time dimension as its first dimension.
		final Dimension timeDimension = NetcdfUtils.createTimeVariable( writerBuilder, timeCount, timeUnitString );

        // store forecast time values for each forecast reference variable name(on creation of dimension)
		final long[] forecastTimeMillis = LongArrayUtils.unbox(forecastTimes.toArray(new Long[forecastTimes.size()]));
		// One forecast reference time variable is created per distinct forecast time; the returned
		// map lets createProfileDataVariables find the variable for each header's forecast time.
		final Map<Long, ForecastReferenceTimeVariableProperties> forecastReferenceTimeProperies
                = NetcdfUtils.createForecastReferenceTimeVariables( writerBuilder, forecastTimeMillis, timeUnitString );

		boolean isEnsemble = false;
		// A non-empty member index list marks the export as an ensemble, which adds a realization
		// dimension sized to the member count.
		final List<Integer> memberIndices = createEnsembleIndicesList( timeSeriesContent );
		if( !memberIndices.isEmpty() )
        {
            isEnsemble = true;
        }

		Dimension realizationDimension = null;

		if( isEnsemble )
        {
			realizationDimension = NetcdfUtils.createRealizationVariable( writerBuilder, memberIndices.size() );
		}

        // The node dimension length is the number of distinct node labels, and the connections
        // dimension length is the summed element count.
        Dimension nodeDimension = writerBuilder.addDimension( NODENAMES_DIM, nodeMap.size() );
        Dimension nodenameLengthDim = writerBuilder.addDimension( NODENAMES_LEN_NAME, NODENAMES_LEN );
        Dimension connectionDimension = writerBuilder.addDimension( CONNECTIONS_DIM, connectionCount );
        Dimension nodesperElementDim = writerBuilder.addDimension( NODESPERELEM_LEN_NAME, NODESPERELEM_LEN );
		
		// Assuming ther is only one GeoDatum

        final GeoDatum geoDatum = locationMap.get( keys[0] ).getGeometry().getGeoDatum();
        
        // Lat/lon variables are declared, and later filled, only when this property is true.
        final boolean includeLatLonCoordinates = properties.getBool( "includeLatLonCoordinates", false );

		// Coordinate variables are laid on the node dimension, so each node gets one x/y pair.
		NetcdfUtils.createCoordinateVariables( writerBuilder, geoDatum, nodeDimension,
            includeLatLonCoordinates, false ); // Ignore Z coords

        createDimensionForNodenames( nodeDimension, nodenameLengthDim );
        createDimensionConnections( connectionDimension, nodesperElementDim );

        final float missingValue = timeSeriesContent.getDefaultMissingValue();

        // All declarations must precede writerBuilder.build below; each parameter gets one float
        // variable here.
        createProfileDataVariables( timeDimension, realizationDimension, nodeDimension, forecastReferenceTimeProperies, missingValue );
  
		// Global attributes
		NetcdfUtils.addGlobalAttributes( writerBuilder, metadata, "CF-1.4", getCoordinateSystem( geoDatum ) );
		addGlobalAttributesFromTimeSeriesProperties( timeSeriesContent );
	
		// Write whole file at once

		try( NetcdfFormatWriter writer = writerBuilder.build() ) 
        {
			// The helper methods below write through the inherited writer field, so it must be set
			// before any of them runs.
			this.writer = writer;
		
			NetcdfUtils.writeTimeVariableValues( writer, timeSeriesContent, timeUnitString );
			NetcdfUtils.writeForecastReferenceTimeVariableValues( writer, forecastReferenceTimeProperies, timeUnitString );

			if( isEnsemble )
            {
				NetcdfUtils.writeRealizationVariableValues( writer, memberIndices );
			}

            // Coordinates and names are written in ascending node number, the same numbering the
            // connections and data columns use.
            writeCoordinateVariablesAndNodes( nodeDimension, nodenameLengthDim, includeLatLonCoordinates );
            writeConnections( connectionDimension, nodesperElementDim );

			writeData( timeSeriesContent, nodeDimension, memberIndices, missingValue );

			beforeClose( writer );
		}
	}


    /**
     * Declares one FLOAT data variable per distinct parameter, shaped time x node, or time x
     * realization x node when the parameter's first header belongs to an ensemble.
     */
    private void createProfileDataVariables( 
        final Dimension timeDimension,
		final Dimension realizationDimension,
        final Dimension nodeDimension,
		final Map<Long, ForecastReferenceTimeVariableProperties> forecastReferenceTimeProperies,
	    final float missingValue )
	{

        final String[] keys = parameterMap.keySet().toArray( new String[ parameterMap.size() ] ); 
		for( int parameter = 0; parameter < keys.length; parameter++ )
        {
            final TimeSeriesHeader tsh = parameterMap.get( keys[ parameter ] );
			final List<Dimension> dims = new ArrayList<>();
			dims.add( timeDimension );

            final boolean isEnsemble = NetcdfUtils.isPartOfEnsemble( tsh );
			if( isEnsemble )
            {
				// An ensemble header without a realization dimension means write found no member
				// indices, so the variable cannot be shaped and declaration fails.
				if( realizationDimension == null )
                {
					throw new IllegalStateException( "realizationDimension not initialized.");
				}
				dims.add( realizationDimension );
			}

			// Add simple node dimension. No x/y/z dim.
			dims.add( nodeDimension );

			// Long name stuff

			final String varname = getVarname( tsh );
			// writeData looks the variable up by the same getVarname result from the same first
			// header, so both names match.
			final Variable.Builder data = writerBuilder.addVariable( varname, DataType.FLOAT, dims );
			String standardName = NetcdfUtils.getStandardNameString( tsh.getStandardName(), tsh.getStandardNameModifier() );
			if( standardName != null && ! standardName.isEmpty() )
            {
                data.addAttribute( new Attribute( "standard_name", standardName ) );
            }
			data.addAttribute( new Attribute( "long_name", varname ) );  // Let it be the short ID instead description 
            data.addAttribute( new Attribute( "units", tsh.getUnit() ) );
            // writeData replaces NaN readings with this same missing value, so they show up as
            // fill values in the file.
            data.addAttribute( new Attribute( "_FillValue", missingValue ) );
            
            ForecastReferenceTimeVariableProperties fc_properties;
			
            // The coordinates attribute links the variable to the forecast reference time variable
            // of its header's forecast time and is left out when no such variable exists.
            if( (fc_properties = forecastReferenceTimeProperies.get( tsh.getForecastTime() ) ) != null )
            {
				String forecastReferenceTimeVariableName = fc_properties.getForecastReferenceTimeVariableName();
                data.addAttribute( new Attribute( "coordinates", forecastReferenceTimeVariableName ) );
			}
						
            String cellMethod = NetcdfUtils.getCellMethod( tsh );
			if( cellMethod != null && ! cellMethod.isEmpty() )
            {
                // The CF "time: " prefix is prepended, e.g. a cell method "mean" becomes "time:
                // mean".
                data.addAttribute( new Attribute( "cell_methods", "time: " + cellMethod ) );
            }

			if( isEnsemble )
            {
				data.addAttribute( new Attribute( "ensemble", tsh.getEnsembleId() ) );
			}
		}
		return;
	}

    /**
     * Fills and writes one in-memory array per parameter covering every content time and node. For
     * each location it finds the matching series, reads its coverage values per time step and
     * scatters them into the node columns given by nodeMap.
     */
    private void writeData( final TimeSeriesContent tsContent, final Dimension nodeDimension, final List<Integer> memberIndices,
        final float missingValue ) throws IOException
    {
        final String[] parIds = parameterMap.keySet().toArray( new String[ parameterMap.size() ] ); 
        final String[] locIds = locationMap.keySet().toArray( new String[ locationMap.size() ] ); 

        // For all parameters
        for( int parameter = 0; parameter < parIds.length; parameter++ )
        {
            final TimeSeriesHeader tsh = parameterMap.get( parIds[ parameter ] );
            final String parId = tsh.getParameterId();

            // Obtain ensemble indication for parameter
            boolean isEnsemble = false;
            if( NetcdfUtils.isPartOfEnsemble( tsh ) )
            {
                isEnsemble = true;
            }
            
            Array array;
            // Ensemble parameters get a time x member x node array, where member is the position
            // in memberIndices, not the member index value itself.
            if( isEnsemble )
            {
                // 3d: time, realization, node
                array = new ArrayFloat.D3( tsContent.getContentTimeCount(), memberIndices.size(), nodeDimension.getLength() );
                
                // For all locations, i.e. profiles
                for( int location = 0; location < locationMap.size(); location++ )
                {
                    final String locId = locationMap.get( locIds[ location ] ).getLocationId();

                    // For all members
                    for( int member = 0; member < memberIndices.size(); member++ )
                    {
                        int ensId = memberIndices.get( member );

                        // Search for all occurrences of parameter in location for each member and set them all in array            
                        boolean foundTS = false;
                        // The loop leaves the content positioned on the first series matching
                        // parameter, location and member; the break keeps that series selected for
                        // the readCoverageValues calls below.
                        int seriesCount = tsContent.getTimeSeriesCount();
                        for (   int j = 0; j < seriesCount; j++ )
                        {
                            tsContent.setTimeSeriesIndex( j );
                            final TimeSeriesHeader tsh2 = tsContent.getTimeSeriesHeader();

                            if( tsh2.parameterIdEquals( parId ) && tsh2.locationIdEquals( locId ) && tsh2.getEnsembleMemberIndex() == ensId )
                            {
                                foundTS = true;
                                break;
                            }
                        }

                        // Skipped when no series matches or the location is not a profile, leaving
                        // those node cells untouched.
                        if( foundTS && profileGeometries.containsKey( locId ) )
                        {
                            // Read the data for found time series and put them on the right place in the array
                            final ProfileGeometry pgeom = profileGeometries.get( locId );
                            final int timeCount = tsContent.getContentTimeCount();
                            for( int time = 0; time < timeCount; time++ ) 
                            {
                                tsContent.setContentTimeIndex( time );

                                // One value per profile node, in the profile's own label order.
                                float[] values = new float[ pgeom.size() ];

                                try { tsContent.readCoverageValues( values ); }
                                catch( IOException e )
                                {
                                    log.error(  "Error while reading values for parameter:" + tsContent.getTimeSeriesHeader().getParameterId() );
                                    // A read failure is logged with the selected series' parameter
                                    // and rethrown unchecked, which aborts the whole export.
                                    throw new RuntimeException( e );
                                }

                                for( int node = 0; node < pgeom.size(); node++ ) 
                                {
                                    float value = values[node];
                                    if( Float.isNaN( value ) ) { value = missingValue; }

                                    // Node numbers start at 1, so column i-1 is used; -1 means an
                                    // unknown label and the value is dropped. A node shared by two
                                    // profiles keeps the value of the later location in
                                    // locationMap order.
                                    final Integer i = findNodeFromNodeMap( pgeom.getLabel( node ) );
                                    if( i > 0 )
                                    {
                                        ((ArrayFloat.D3) array ).set( time, member, i-1, value );
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // 2d: time, node
                array = new ArrayFloat.D2( tsContent.getContentTimeCount(), nodeDimension.getLength() );

                // For all profiles
                for( int location = 0; location < locationMap.size(); location++ )
                {
                    final String locId = locationMap.get( locIds[ location ] ).getLocationId();

                    // Find time series
                    boolean foundTS = false;
                    final int seriesCount = tsContent.getTimeSeriesCount();
                    for(   int j = 0; j < seriesCount; j++ )
                    {
                        tsContent.setTimeSeriesIndex( j );
                        final TimeSeriesHeader tsh2 = tsContent.getTimeSeriesHeader();

                        // Without a member check, the first series for this parameter and location
                        // is the one read.
                        if( tsh2.parameterIdEquals( parId ) && tsh2.locationIdEquals( locId ) ) { foundTS = true; break; }
                    }

                    if( foundTS && profileGeometries.containsKey( locId ) )
                    {
                        // Read the data for found location and put them on the right place in the array
                        final ProfileGeometry pgeom = profileGeometries.get( locId );

                        final int timeCount = tsContent.getContentTimeCount();
                        for( int time = 0; time < timeCount; time++ )
                        {
                            tsContent.setContentTimeIndex( time );
                            float[] values = new float[ pgeom.size() ];
                            try { tsContent.readCoverageValues( values );}
                            catch( IOException e )
                            {
                                log.error( "Error while reading values for parameter:" + tsContent.getTimeSeriesHeader().getParameterId() );
                                throw new RuntimeException( e );
                            }

                            // Write it to array
                            for( int node = 0; node < pgeom.size(); node++ )
                            {
                                float value = values[node];
                                if( Float.isNaN( value ) ) { value = missingValue; }

                                // Same column mapping as the ensemble branch: a label numbered 2
                                // lands in column 1.
                                final Integer i = findNodeFromNodeMap( pgeom.getLabel( node ) );
                                if( i > 0 )
                                {
                                    ((ArrayFloat.D2) array ).set( time, i-1, value );
                                }
                            }
                        }
                    }
                }                
            }    
            
            // Same first header as in createProfileDataVariables, so the name matches the declared
            // variable.
            final String varname = getVarname( tsh );
            
            // Write the data for the parameter of all times and locations
            try { writer.write( varname, array ); }
            catch( java.lang.IllegalArgumentException e )
            {
                // An IllegalArgumentException from write is logged as a bad name and rethrown as
                // IOException; an InvalidRangeException becomes unchecked.
                log.error( "Invalid variable name based on CF-conventions: " + varname );
                throw new IOException( e );
            }
            catch( InvalidRangeException e )
            {
                log.error( "Invalid Range for variable with id:" + varname );
                throw new RuntimeException( e );
            }
        }
    }

    /**
     * Builds x, y, optional lat/lon and the fixed-width name array for all nodes in ascending node
     * number, then writes them to the variables declared earlier.
     */
    private void writeCoordinateVariablesAndNodes( final Dimension nodeDim, final Dimension lenDim, boolean writeLatLon ) throws IOException
    {
        ArrayDouble.D1 xArray = new ArrayDouble.D1( nodeDim.getLength() );
        ArrayDouble.D1 yArray = new ArrayDouble.D1( nodeDim.getLength() );
        // When lat/lon is off, zero-length arrays are created and never written.
        ArrayDouble.D1 latArray = writeLatLon ? new ArrayDouble.D1( nodeDim.getLength() ) : new ArrayDouble.D1( 0 );
        ArrayDouble.D1 lonArray = writeLatLon ? new ArrayDouble.D1( nodeDim.getLength() ) : new ArrayDouble.D1( 0 );
        Array nodesArray = new ArrayChar.D2( nodeDim.getLength(), lenDim.getLength() );
        Iterator<Map.Entry<Integer,String>> it = nodeMap.entrySet().iterator();

        Index ix = xArray.getIndex();
        Index ix2 = yArray.getIndex();
        Index ix3 = writeLatLon ? latArray.getIndex() : null;
        Index ix4 = writeLatLon ? lonArray.getIndex() : null;
        Index ix5 = nodesArray.getIndex();
              
        // i counts filled rows and advances only when a point is found, so it equals node number
        // minus one as long as every label resolves to a point.
        int i = 0;       
        while( it.hasNext() )
        {
            Map.Entry<Integer,String> tuple = it.next();
            final String nodeId = tuple.getValue();
                
            // The point comes from the first profile containing the label; a shared node takes its
            // coordinates from whichever profile the HashMap visits first.
            final GeoPoint pt = findPointFromGeometries( nodeId );  
            if( pt != null )
            {
                xArray.setDouble( ix.set( i ), pt.getX() );
                yArray.setDouble( ix2.set( i ), pt.getY() );
                if( writeLatLon )
                {
                    latArray.set( ix3.set( i ), pt.getLatitude() );
                    lonArray.set( ix4.set( i ), pt.getLongitude() );
                }

                // Write along last dim, cut to the fixed name width
                for( int j = 0; j < Math.min( nodeId.length(), lenDim.getLength() ); j++ )
                {
                    // A 45-character label keeps only its first 40 characters; the rest of a
                    // shorter name's row is left unset.
                    char id = nodeId.charAt(j);
               
                    ((ArrayChar.D2) nodesArray).setChar( ix5.set( i, j ), id );
                }
                i++;
            }
        }
    
        try 
        {
            // Each array is written by name, so these names must match those declared on
            // writerBuilder.
            writer.write( NODENAMES_NAME, nodesArray );
            writer.write( "y", yArray );
            writer.write( "x", xArray );
            if( writeLatLon )
            {
                writer.write( "lat", latArray );
                writer.write( "lon", lonArray );
            }
        }
        catch( InvalidRangeException e )
        {
            log.error( "Invalid Range for XY/node variable" );
            throw new RuntimeException( e );
        }
    }

    /**
     * Declares the CHAR node-name variable of shape node x name length, filled by
     * writeCoordinateVariablesAndNodes.
     */
    private void createDimensionForNodenames( final Dimension nodeDim, final Dimension lenDim  )
    {
		final List<Dimension> dims = new ArrayList<>();
        dims.add( nodeDim );
        dims.add( lenDim );

        final Variable.Builder variable = writerBuilder.addVariable( NODENAMES_NAME, DataType.CHAR, dims );            
        variable.addAttribute( new Attribute( "long_name", "name of the node <branch>_<offset>") );   
	}

    /**
     * write passes the connections dimension first and the two-wide element dimension second,
     * giving one left/right INT row per element.
     */
    private void createDimensionConnections( final Dimension nodeDim, final Dimension elemDim  )
    {
		final List<Dimension> dims = new ArrayList<>();
        dims.add( nodeDim );
        dims.add( elemDim );

        final Variable.Builder variable = writerBuilder.addVariable( CONNECTIONS_NAME, DataType.INT, dims );            
        variable.addAttribute( new Attribute( "long_name", "Left and right node for each element") );   
        variable.addAttribute( new Attribute( "_FillValue", -999 ) );   
	}

    /**
     * Writes every profile's element rows into one shared array, each profile starting after the
     * previous one's rows; profiles of 3 and 4 nodes fill rows 0-1 and 2-4.
     */
    private void writeConnections( final Dimension nodeDim, final Dimension elemDim ) throws Exception
    {
        Array connArray = new ArrayInt.D2( nodeDim.getLength(), elemDim.getLength(), false );

        int i = 0;       
        Iterator<String> it = profileGeometries.keySet().iterator();
        while(it.hasNext()) 
        {
            final String id = it.next();
			final ProfileGeometry geom = profileGeometries.get( id );
            writedataConnections( geom, (ArrayInt) connArray, i );   
            // The offset grows by size - 1 however many rows writedataConnections filled, matching
            // the count used for the connections dimension.
            i += geom.size()-1;
        }
        
        writer.write( CONNECTIONS_NAME, connArray );
    }

    /**
     * Writes one row per neighbouring pair of known nodes, starting at row i, each holding the
     * 1-based node numbers of left and right node; labels numbered 1, 2, 3 give rows (1, 2) and
     * (2, 3).
     */
    private void writedataConnections( final ProfileGeometry geom, final ArrayInt data, int i )
    {
        // Write along last dim.
        Index ix = data.getIndex();
              
        boolean first = true;
        int left = -1;
        int right = -1;
        for( int j = 0; j < geom.size(); j++ )
        {
            final String nodeId = geom.getLabel( j );
						
			// A label missing from nodeMap yields -1 and is skipped, so the pair is formed with
			// the next known label.
			final Integer ln = findNodeFromNodeMap( nodeId );
			if( ln > 0 )
            {
				if( first == true )
                {
					left = ln;
					first = false;
				}
				else
                {
					right = ln;
				}
				if( left > 0 && right > 0 )
                {
					data.setInt( ix.set( i, 0 ), left );
					data.setInt( ix.set( i, 1 ), right );
					// The right node becomes the next element's left node, chaining the profile's
					// nodes.
					left = right;
					// i is a local copy, so advancing it here does not move the caller's offset.
					i++;
				}				
			}
		}
    }

    /**
     * Reverse lookup by label with a linear scan over nodeMap, returning the 1-based node number
     * or -1 when absent; writeData calls it once per node per time step.
     */
    private Integer findNodeFromNodeMap( String nodeId )
    {
		Integer out = -1;
		
		Iterator it = nodeMap.entrySet().iterator();
		while( it.hasNext() )
        {
			Map.Entry tuple = (Map.Entry)it.next();
			
			if( ((String)tuple.getValue()).equals( nodeId ) )
            {
				out = (Integer)tuple.getKey();
				break;
			}
		}
		return out;		
    }

    /**
     * Searches profiles in HashMap order for the first one containing the label and returns the
     * GeometryUtils point at that position, or null when none matches.
     */
    private GeoPoint findPointFromGeometries( String nodeId )
    {
        Iterator<String> it = profileGeometries.keySet().iterator();
        while(it.hasNext()) 
        {
            final String id = it.next();
			final ProfileGeometry geom = profileGeometries.get( id );

			for( int i = 0; i <geom.size(); i++ )
            {
				final String gid = geom.getLabel( i );
				if( nodeId.equals( gid ) )
                {
					return GeometryUtils.getPoint( geom, i );
				}
			} 
		}
        
        return null;
	}
}
