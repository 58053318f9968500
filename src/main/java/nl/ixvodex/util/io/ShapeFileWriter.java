package nl.ixvodex.util.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;

/**
 * Writes an ESRI shapefile main file (.shp) or, with index set, its index file (.shx), as in the ESRI Shapefile
 * Technical Description: a 100-byte header (file code, length and record headers big-endian, the rest little-endian),
 * then one record per multi point. A polygon record holds one ring, closed and clockwise; a multi point with fewer than
 * 3 vertices or a NaN coordinate becomes a null shape, so record k still belongs to multi point k.
 */
public final class ShapeFileWriter implements AutoCloseable {
	private static final int NULL_SHAPE = 0;
	private final FileOutputStream file;
	private final BufferedOutputStream out;
	private final ShapeFileType type;
	private final boolean index;
	private final boolean sync;
	private ByteBuffer buffer;

	/**
	 * @param index  true to write the .shx index instead of the .shp records
	 * @param sync   true to force the bytes to the storage device on close
	 * @param buffer record buffer to reuse; a larger one is made when it is too small
	 */
	public ShapeFileWriter(File file, ShapeFileType type, boolean index, boolean sync, byte[] buffer) throws IOException {
		this.file = new FileOutputStream(file);
		this.out = new BufferedOutputStream(this.file, 65536);
		this.type = type;
		this.index = index;
		this.sync = sync;
		this.buffer = ByteBuffer.wrap(buffer);
	}

	/** Writes the whole file: the header and a record for every multi point. */
	public void write(GeoMultiPoints multiPoints) throws IOException {
		int n = multiPoints.size();
		double[][] rings = new double[n][];
		double[] box = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
		long shpWords = 50;
		for (int i = 0; i < n; i++) {
			rings[i] = ring(multiPoints.get(i));
			if (rings[i] != null) extend(box, rings[i]);
			shpWords += 4 + contentLength(rings[i]) / 2;
		}
		if (box[0] > box[2]) box = new double[4];
		header(index ? 50 + 4L * n : shpWords, box);
		int offset = 50;
		for (int i = 0; i < n; i++) {
			int length = contentLength(rings[i]);
			ByteBuffer b = buffer(index ? 8 : 8 + length);
			if (index) {
				b.putInt(offset).putInt(length / 2);
			} else {
				b.putInt(i + 1).putInt(length / 2).order(ByteOrder.LITTLE_ENDIAN);
				if (rings[i] == null) {
					b.putInt(NULL_SHAPE);
				} else {
					double[] ring = rings[i];
					double[] bounds = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
					extend(bounds, ring);
					b.putInt(type.code);
					for (double v : bounds) b.putDouble(v);
					b.putInt(1).putInt(ring.length / 2).putInt(0);
					for (double v : ring) b.putDouble(v);
				}
			}
			out.write(b.array(), 0, b.position());
			offset += 4 + length / 2;
		}
	}

	/** x, y pairs of the closed clockwise ring, or null for a null shape. */
	private static double[] ring(GeoMultiPoint p) {
		int n = p == null ? 0 : p.size();
		double area2 = 0;
		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			if (Double.isNaN(p.getX(i) + p.getY(i))) return null;
			area2 += p.getX(i) * p.getY(j) - p.getX(j) * p.getY(i);
		}
		int m = n > 0 && p.getX(0) == p.getX(n - 1) && p.getY(0) == p.getY(n - 1) ? n - 1 : n;
		if (m < 3) return null;
		double[] res = new double[2 * m + 2];
		for (int k = 0; k <= m; k++) {
			// a positive area means counter-clockwise (y up): walk the vertices backwards
			int i = (area2 > 0 ? m - k : k) % m;
			res[2 * k] = p.getX(i);
			res[2 * k + 1] = p.getY(i);
		}
		return res;
	}

	private static int contentLength(double[] ring) {
		return ring == null ? 4 : 48 + 8 * ring.length;
	}

	private static void extend(double[] box, double[] ring) {
		for (int i = 0; i < ring.length; i += 2) {
			box[0] = Math.min(box[0], ring[i]);
			box[1] = Math.min(box[1], ring[i + 1]);
			box[2] = Math.max(box[2], ring[i]);
			box[3] = Math.max(box[3], ring[i + 1]);
		}
	}

	private void header(long words, double[] box) throws IOException {
		if (words > Integer.MAX_VALUE) throw new IOException("Shapefile larger than 4 GB");
		ByteBuffer b = buffer(100);
		b.putInt(9994).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt((int) words);
		b.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(type.code);
		for (double v : box) b.putDouble(v);
		b.put(new byte[32]);
		out.write(b.array(), 0, b.position());
	}

	private ByteBuffer buffer(int size) {
		if (buffer.capacity() < size) buffer = ByteBuffer.allocate(Math.max(size, 2 * buffer.capacity()));
		buffer.clear();
		return buffer.order(ByteOrder.BIG_ENDIAN);
	}

	@Override
	public void close() throws IOException {
		try {
			out.flush();
			if (sync) file.getFD().sync();
		} finally {
			file.close();
		}
	}
}
