/*
 * Declares a CF-1.6 timeSeries NetCDF layout for station data and writes its descriptive values.
 * write gathers the first header per location and parameter, rejects headers with domain
 * parameters, and stops early when NetcdfUtils reports nothing to export. It then declares time,
 * optional realization and station dimensions plus coordinate, station and data variables. Finally
 * it builds the writer and writes realization, x/y/z and station values before beforeClose; write
 * itself writes no data variable values.
 */
package nl.ixvodex.netcdf;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.write.NetcdfFormatWriter;

/**
 * Netcdf file for Station data according CF standard
 */
public final class NetcdfScalarTimeSeriesPlaceholderSerializer extends NetcdfTimeSeriesAbstractSerializer
{

	/**
	 * First header per location id and per parameter id, in first-seen order; the station order in
	 * the file follows locationMap.
	 */
	private LinkedHashMap<String, TimeSeriesHeader> locationMap;
	private LinkedHashMap<String, TimeSeriesHeader> parameterMap;
	
	public NetcdfScalarTimeSeriesPlaceholderSerializer()
    {
		locationMap = new LinkedHashMap<>();
		parameterMap = new LinkedHashMap<>();
    }

	@Override
	protected void write(TimeSeriesContent timeSeriesContent) throws Exception {
		// Read Relevant Header information and store unique parameters and locations
		int timeSeriesCount = timeSeriesContent.getTimeSeriesCount();
		for (int seriesIndex = 0; seriesIndex < timeSeriesCount; seriesIndex++) {
			timeSeriesContent.setTimeSeriesIndex(seriesIndex);
			TimeSeriesHeader tsh = timeSeriesContent.getTimeSeriesHeader();

			// A single series with domain parameters makes the whole export fail before anything
			// is declared.
			if(tsh.getDomainParameterCount() > 0) {
				throw new Exception("Config.Error: No domain parameters supported in placeholder files. Parameter: " + tsh.getParameterId());
			}

			if (!locationMap.containsKey(tsh.getLocationId()))
            {
				locationMap.put(tsh.getLocationId(), tsh);
			}
			if (!parameterMap.containsKey(tsh.getParameterId()))
            {
				parameterMap.put(tsh.getParameterId(), tsh);
			}
		}

		// Nothing is declared or built when containsDataForExport returns false.
		if( !NetcdfUtils.containsDataForExport( fileToWrite.getPath(), locationMap, parameterMap ) )
        {
            return;
        }

		final String unitString = NetcdfUtils.createTimeUnitString( timeSeriesContent.getDefaultTimeZone() );
		final Dimension timeDimension = NetcdfUtils.createTimeVariable( writerBuilder, -1, unitString );

		// An empty forecast reference map is passed, since no forecast reference time variables
		// are created here.
		final Map<Long, ForecastReferenceTimeVariableProperties> forecastReferenceTimeProperies = new HashMap<>();

		boolean isEnsemble = false;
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

		// locationMap.values(), passed to the station and x/y/z writers, iterates in the same
		// first-seen order that sizes this dimension.
		Dimension locationDimension = writerBuilder.addDimension( "stations", locationMap.size() );	
		
		// Assuming there is only one GeoDatum
		final GeoDatum geoDatum = extractGeoDatum();
		
		NetcdfUtils.createCoordinateVariables( writerBuilder, geoDatum, locationDimension, true, true ); // Always write x/y values
		NetcdfUtils.createStationVariables( writerBuilder, locationDimension, "station_id", "station_names" );

		final float missingValue = timeSeriesContent.getDefaultMissingValue();

		NetcdfUtils.createTimeSeriesDataVariables( writerBuilder, parameterMap, timeDimension, realizationDimension, locationDimension,
			forecastReferenceTimeProperies, missingValue );

		// Global attributes
		NetcdfUtils.addGlobalAttributes( writerBuilder, metadata, "CF-1.6", getCoordinateSystem( geoDatum ) );
		writerBuilder.addAttribute( new Attribute( "featureType", "timeSeries" ) );

		// Write whole file at once
		try( NetcdfFormatWriter writer = writerBuilder.build() )
        {
			if( isEnsemble )
            {
				NetcdfUtils.writeRealizationVariableValues( writer, memberIndices );
			}

			NetcdfUtils.writeXYZVariableValues( writer, locationMap.values(), geoDatum );

			NetcdfUtils.writeStationVariableValues( writer, locationMap.values(), "station_id", "station_names" );

			beforeClose( writer );
		}
	}

	/**
	 * Takes the datum of the first location's geometry; with an empty locationMap, keys[0] throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private GeoDatum extractGeoDatum() {
        final String[] keys = locationMap.keySet().toArray( new String[ locationMap.size() ] );
		return locationMap.get( keys[0] ).getGeometry().getGeoDatum();
	}
}
