// Stand-in for netCDF-Java 5's ucar.unidata.io.s3.S3RandomAccessFile: own code written from how this module calls it.
// Reads an S3 object (cdms3://host/bucket?key) in ranges through GetObject with a Range header.
package ucar.unidata.io.s3;

import java.io.IOException;
import java.net.URISyntaxException;

import software.amazon.awssdk.core.ResponseBytes;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import ucar.unidata.io.RandomAccessFile;
import ucar.unidata.io.spi.RandomAccessFileProvider;

public class S3RandomAccessFile extends RandomAccessFile {
	private static final int DEFAULT_BUFFER_SIZE = 1 << 20;

	private final CdmS3Uri uri;
	private final S3Client client;
	private final long length;

	public S3RandomAccessFile(String location, int bufferSize) throws IOException {
		super(bufferSize);
		this.location = location;
		try {
			this.uri = new CdmS3Uri(location);
		} catch (URISyntaxException e) {
			throw new IOException("Invalid S3 location " + location, e);
		}
		if (uri.getKey().isEmpty()) throw new IOException("S3 location " + location + " names no object key");
		this.client = CdmS3Client.acquire(uri);
		// the total size comes from the Content-Range of a one-byte range (a server ignoring ranges sends the whole object)
		ResponseBytes<GetObjectResponse> first = get("bytes=0-0");
		String contentRange = first.response().contentRange();
		int slash = contentRange == null ? -1 : contentRange.lastIndexOf('/');
		this.length = slash == -1 ? first.asByteArray().length : Long.parseLong(contentRange.substring(slash + 1).trim());
	}

	private ResponseBytes<GetObjectResponse> get(String range) throws IOException {
		try {
			return client.getObjectAsBytes(GetObjectRequest.builder().bucket(uri.getBucket()).key(uri.getKey().get()).range(range).build());
		} catch (SdkException e) {
			throw new IOException("Reading " + range + " of " + location + " failed: " + e.getMessage(), e);
		}
	}

	@Override
	public long length() {
		return length;
	}

	@Override
	protected int read_(long pos, byte[] b, int offset, int len) throws IOException {
		int n = (int) Math.min(len, length - pos);
		if (n <= 0) return 0;
		byte[] data = get("bytes=" + pos + '-' + (pos + n - 1)).asByteArray();
		int copied = Math.min(n, data.length);
		System.arraycopy(data, 0, b, offset, copied);
		return copied;
	}

	/** Opens cdms3:... locations for NetcdfFiles once registered with NetcdfFiles.registerRandomAccessFileProvider. */
	public static class Provider implements RandomAccessFileProvider {
		@Override
		public boolean isOwnerOf(String location) {
			return CdmS3Uri.isCdmS3Uri(location);
		}

		@Override
		public RandomAccessFile open(String location) throws IOException {
			return new S3RandomAccessFile(location, DEFAULT_BUFFER_SIZE);
		}
	}
}
