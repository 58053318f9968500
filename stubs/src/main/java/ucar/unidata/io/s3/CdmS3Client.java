// Stand-in for netCDF-Java 5's ucar.unidata.io.s3.CdmS3Client: own code written from how this module calls it.
// Builds (and keeps, one per endpoint) an AWS SDK v2 S3Client: endpoint https://host with path-style access for
// cdms3://host/..., region from the system settings or the AWS profile or us-east-1, credentials from the environment,
// system properties or the AWS profile, or anonymous when none is found. The instance metadata service is not asked.
package ucar.unidata.io.s3;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.auth.credentials.AnonymousCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProviderChain;
import software.amazon.awssdk.auth.credentials.EnvironmentVariableCredentialsProvider;
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.auth.credentials.SystemPropertyCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.providers.AwsProfileRegionProvider;
import software.amazon.awssdk.regions.providers.AwsRegionProviderChain;
import software.amazon.awssdk.regions.providers.SystemSettingsRegionProvider;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;

public final class CdmS3Client {
	private static final Logger log = LogManager.getLogger();

	private static final Map<String, S3Client> CLIENTS = new ConcurrentHashMap<>();

	private CdmS3Client() {
	}

	public static S3Client acquire(CdmS3Uri uri) throws IOException {
		String endpoint = uri.getEndpoint().map(Object::toString).orElse("");
		try {
			return CLIENTS.computeIfAbsent(endpoint, e -> build(uri));
		} catch (RuntimeException e) {
			throw new IOException("Can not create an S3 client for " + uri + ": " + e.getMessage(), e);
		}
	}

	private static S3Client build(CdmS3Uri uri) {
		Region region;
		try {
			region = new AwsRegionProviderChain(new SystemSettingsRegionProvider(), new AwsProfileRegionProvider()).getRegion();
		} catch (RuntimeException e) {
			region = Region.US_EAST_1;
		}
		AwsCredentialsProvider credentials = AwsCredentialsProviderChain.of(EnvironmentVariableCredentialsProvider.create(), SystemPropertyCredentialsProvider.create(), ProfileCredentialsProvider.create());
		try {
			credentials.resolveCredentials();
		} catch (RuntimeException e) {
			log.debug("No AWS credentials found, accessing {} anonymously", uri);
			credentials = AnonymousCredentialsProvider.create();
		}
		S3ClientBuilder builder = S3Client.builder().region(region).credentialsProvider(credentials);
		uri.getEndpoint().ifPresent(endpoint -> builder.endpointOverride(endpoint).forcePathStyle(true));
		return builder.build();
	}
}
