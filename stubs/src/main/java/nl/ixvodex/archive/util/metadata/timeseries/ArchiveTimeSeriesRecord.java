// Plain stand-in for the host application's archive catalogue record of a time series
// (nl.ixvodex.archive.util.metadata.timeseries.ArchiveTimeSeriesRecord): own code written from how this module calls it.
package nl.ixvodex.archive.util.metadata.timeseries;

import java.util.List;

/**
 * What the archive knows of a stored series: the parameter id in the archive, the location ids in the order they are
 * stored, and the period held.
 */
public class ArchiveTimeSeriesRecord {
	private final String archiveParameterId;
	private final List<String> locationIds;
	private final long startTime;
	private final long endTime;

	public ArchiveTimeSeriesRecord(String archiveParameterId, List<String> locationIds, long startTime, long endTime) {
		this.archiveParameterId = archiveParameterId;
		this.locationIds = List.copyOf(locationIds);
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public String getArchiveParameterId() {
		return archiveParameterId;
	}

	public List<String> getLocationId() {
		return locationIds;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}
}
