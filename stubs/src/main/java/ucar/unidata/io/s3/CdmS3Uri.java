// Stand-in for netCDF-Java 5's ucar.unidata.io.s3.CdmS3Uri: own code written from how this module calls it.
// Forms: cdms3://host/bucket?key (an S3-compatible endpoint https://host) and cdms3:bucket?key (AWS).
package ucar.unidata.io.s3;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

public final class CdmS3Uri {
	public static final String SCHEME_CDM_S3 = "cdms3";

	private final String uri;
	private final String host;
	private final String bucket;
	private final String key;

	public String getBucket() {
		return bucket;
	}

	public Optional<String> getKey() {
		return Optional.ofNullable(key);
	}

	public Optional<String> getHost() {
		return Optional.ofNullable(host);
	}

	@Override public boolean equals(Object o) {
		return o instanceof CdmS3Uri && ((CdmS3Uri) o).uri.equals(uri);
	}

	@Override public int hashCode() {
		return uri.hashCode();
	}

	@Override public String toString() {
		return uri;
	}
}
