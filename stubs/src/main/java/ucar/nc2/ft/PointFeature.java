// Stand-in for netCDF-Java 5's ucar.nc2.ft.PointFeature: own code written from how this module calls it.
package ucar.nc2.ft;

import java.io.IOException;

import ucar.ma2.StructureData;
import ucar.nc2.time.CalendarDate;

/**
 * One observation: its time and the values of the observation variables at it (one scalar member per variable,
 * named by the variable's full name).
 */
public interface PointFeature {
	CalendarDate getObservationTimeAsCalendarDate();

	StructureData getFeatureData() throws IOException;
}
