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

	public CdmS3Uri(String uri) throws URISyntaxException {
		this.uri = uri;
		if (uri == null || !uri.regionMatches(true, 0, SCHEME_CDM_S3 + ':', 0, 6)) throw new URISyntaxException(String.valueOf(uri), "not a cdms3 URI");
		String rest = uri.substring(6);
		int fragment = rest.indexOf('#');
		// The fragment is dropped here, so this stub offers no options from it, unlike
		// netCDF-Java's CdmS3Uri, which reads settings such as the key delimiter from the
		// fragment.
		if (fragment != -1) rest = rest.substring(0, fragment);
		int query = rest.indexOf('?');
		String path = query == -1 ? rest : rest.substring(0, query);
		this.key = query == -1 || query == rest.length() - 1 ? null : rest.substring(query + 1);
		if (path.startsWith("//")) {
			int slash = path.indexOf('/', 2);
			if (slash == -1) throw new URISyntaxException(uri, "no bucket after the host");
			// A profile@ prefix stays part of the host here and so ends up in the endpoint;
			// netCDF-Java's CdmS3Uri takes it as the AWS profile name instead.
			this.host = path.substring(2, slash);
			path = path.substring(slash + 1);
		} else {
			this.host = null;
		}
		if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
		if (path.isEmpty() || (host != null && host.isEmpty())) throw new URISyntaxException(uri, "no host or bucket");
		this.bucket = path;
	}

	public String getBucket() {
		return bucket;
	}

	public Optional<String> getKey() {
		return Optional.ofNullable(key);
	}

	/** @return https://host for an S3-compatible endpoint, empty for AWS */
	public Optional<URI> getEndpoint() {
		return host == null ? Optional.empty() : Optional.of(URI.create("https://" + host));
	}

	public static boolean isCdmS3Uri(String location) {
		return location != null && location.regionMatches(true, 0, SCHEME_CDM_S3 + ':', 0, 6);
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
