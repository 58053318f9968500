// Part of the netCDF-Java 5 stand-in with no counterpart of its own: own code, written from the public
// netCDF classic format specification, that reads and writes CDF-1, the 64-bit-offset CDF-2 and (for the
// 64-bit integer and unsigned types) the 64-bit-data CDF-5 through a ucar.unidata.io.RandomAccessFile.
package ucar.nc2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.unidata.io.RandomAccessFile;

/**
 * File layout: magic "CDF" + version byte, numrecs, the dimension, global attribute and variable
 * lists, then the data: the fixed-size variables one after the other, then the records, each record
 * holding one slab of every record variable. Big-endian; every header item and every variable's
 * slab padded to 4 bytes (except the records of a lone record variable).
 */
public final class ClassicFormat {
	private static final int TAG_DIMENSION = 10;
	private static final int TAG_VARIABLE = 11;
	private static final int TAG_ATTRIBUTE = 12;
	private static final DataType[] NC_TYPES = {null, DataType.BYTE, DataType.CHAR, DataType.SHORT, DataType.INT, DataType.FLOAT, DataType.DOUBLE,
			DataType.UBYTE, DataType.USHORT, DataType.UINT, DataType.LONG, DataType.ULONG};

	private final RandomAccessFile raf;
	private final NetcdfFile ncfile;
	private int version;
	private long numrecs;
	private long recordSize;
	private boolean fill;
	private boolean writing;
	/** Per variable: {begin, bytes of one slab (a record's part for a record variable) unpadded}. */
	private final Map<Variable, long[]> layout = new IdentityHashMap<>();

	private ClassicFormat(RandomAccessFile raf, String location) {
		this.raf = raf;
		this.ncfile = new NetcdfFile(location, "NetCDF");
		ncfile.classic = this;
	}

	public NetcdfFile getNetcdfFile() {
		return ncfile;
	}

	public long getNumRecords() {
		return numrecs;
	}

	// ---------------------------------------------------------------- reading

	/** Reads the header of a classic file; data is read on demand. */
	public static NetcdfFile open(RandomAccessFile raf, String location) throws IOException {
		ClassicFormat f = new ClassicFormat(raf, location);
		In in = new In(raf);
		byte[] magic = in.bytes(4);
		if (magic[0] != 'C' || magic[1] != 'D' || magic[2] != 'F' || magic[3] != 1 && magic[3] != 2 && magic[3] != 5)
			throw new IOException(location + " is not a netCDF classic file");
		f.version = in.wide = magic[3];
		long numrecs = in.count();
		boolean streaming = numrecs == (f.version == 5 ? -1L : 0xFFFFFFFFL);
		List<Dimension> dims = new ArrayList<>();
		long n = in.listCount(TAG_DIMENSION);
		for (long i = 0; i < n; i++) {
			String name = in.name();
			long length = in.count();
			dims.add(length == 0 ? new Dimension(name, 0, true, true, false) : new Dimension(name, (int) length));
		}
		f.ncfile.globalAttributes.addAll(readAttributes(in));
		n = in.listCount(TAG_VARIABLE);
		long recordSlabs = 0;
		List<Variable> recordVariables = new ArrayList<>();
		for (long i = 0; i < n; i++) {
			String name = in.name();
			long rank = in.count();
			List<Dimension> vdims = new ArrayList<>();
			for (long j = 0; j < rank; j++) vdims.add(dims.get((int) in.count()));
			List<Attribute> atts = readAttributes(in);
			DataType type = dataType(in.i4());
			in.count(); // vsize: recomputed below, it may not hold the size of a large variable
			long begin = f.version == 1 ? in.i4() & 0xFFFFFFFFL : in.i8();
			Variable v = new Variable(f.ncfile, name, type, vdims, atts);
			long slab = slabSize(v);
			f.layout.put(v, new long[] {begin, slab});
			f.ncfile.variables.add(v);
			if (v.isUnlimited()) {
				recordVariables.add(v);
				recordSlabs += pad4(slab);
			}
		}
		f.recordSize = recordVariables.size() == 1 ? f.layout.get(recordVariables.get(0))[1] : recordSlabs;
		if (streaming) {
			long recordStart = recordVariables.isEmpty() ? 0 : f.layout.get(recordVariables.get(0))[0];
			numrecs = f.recordSize == 0 ? 0 : (raf.length() - recordStart) / f.recordSize;
		}
		f.numrecs = numrecs;
		for (Dimension d : dims) f.ncfile.dimensions.add(d.isUnlimited() ? new Dimension(d.getShortName(), (int) numrecs, true, true, false) : d);
		// the variables must hold the same dimension objects as the file
		for (int i = 0; i < f.ncfile.variables.size(); i++) {
			Variable old = f.ncfile.variables.get(i);
			List<Dimension> vdims = new ArrayList<>();
			for (Dimension d : old.getDimensions()) vdims.add(f.ncfile.findDimension(d.getShortName()));
			Variable v = new Variable(f.ncfile, old.getShortName(), old.getDataType(), vdims, old.attributes());
			f.layout.put(v, f.layout.remove(old));
			f.ncfile.variables.set(i, v);
		}
		return f.ncfile;
	}

	private static List<Attribute> readAttributes(In in) throws IOException {
		List<Attribute> atts = new ArrayList<>();
		long n = in.listCount(TAG_ATTRIBUTE);
		for (long i = 0; i < n; i++) {
			String name = in.name();
			DataType type = dataType(in.i4());
			int count = (int) in.count();
			byte[] bytes = in.bytes((int) pad4((long) count * type.getSize()));
			if (type == DataType.CHAR) atts.add(new Attribute(name, new String(bytes, 0, count, StandardCharsets.UTF_8).replaceAll("\0+$", "")));
			else atts.add(new Attribute(name, Array.factory(type, new int[] {count}, decode(bytes, type, count))));
		}
		return atts;
	}

	synchronized Array read(Variable v, int[] origin, int[] shape, int[] stride) throws IOException {
		int size = 1;
		for (int s : shape) size *= s;
		byte[] bytes = new byte[size * v.getDataType().getSize()];
		transfer(v, origin, shape, stride, bytes, false);
		return Array.factory(v.getDataType(), shape, decode(bytes, v.getDataType(), size));
	}

	/**
	 * Moves the section's bytes between the file and the array, in runs as long as the section is
	 * contiguous in the file.
	 */
	private void transfer(Variable v, int[] origin, int[] shape, int[] stride, byte[] bytes, boolean write) throws IOException {
		long[] place = layout.get(v);
		if (place == null) throw new IOException("Variable " + v.getShortName() + " is not in " + ncfile.getLocation());
		if (bytes.length == 0) return;
		int rank = shape.length;
		int[] varShape = v.getShape();
		boolean record = v.isUnlimited();
		int first = record ? 1 : 0;
		int elementSize = v.getDataType().getSize();
		long[] step = new long[rank];
		long acc = elementSize;
		for (int i = rank - 1; i >= first; i--) {
			step[i] = acc;
			acc *= varShape[i];
		}
		if (record) step[0] = recordSize;
		int k = rank;
		long run = 1;
		if (rank > first && stride[rank - 1] == 1) {
			k = rank - 1;
			run = shape[k];
			while (k > first && origin[k] == 0 && shape[k] == varShape[k] && stride[k - 1] == 1) run *= shape[--k];
		}
		int runBytes = (int) (run * elementSize);
		int[] index = new int[k];
		for (int pos = 0; pos < bytes.length; pos += runBytes) {
			long offset = place[0];
			for (int i = 0; i < rank; i++) offset += (origin[i] + (i < k ? (long) index[i] * stride[i] : 0)) * step[i];
			raf.seek(offset);
			if (write) raf.writeBytes(bytes, pos, runBytes);
			else raf.readFully(bytes, pos, runBytes);
			for (int i = k - 1; i >= 0 && ++index[i] == shape[i]; i--) index[i] = 0;
		}
	}

	// ---------------------------------------------------------------- writing

	/**
	 * Writes the header of a new file into raf (and the fill values, or the file's full length).
	 * version 1 or 2; it becomes 2 when an offset needs it and 5 when a variable has a 64-bit or
	 * unsigned integer type.
	 */
	public static ClassicFormat create(RandomAccessFile raf, String location, Group.Builder root, int version, boolean fill) throws IOException {
		ClassicFormat f = new ClassicFormat(raf, location);
		f.fill = fill;
		f.writing = true;
		NetcdfFile nc = f.ncfile;
		nc.globalAttributes.addAll(root.attributes);
		nc.dimensions.addAll(root.dimensions);
		for (Variable.Builder<?> vb : root.variables) {
			for (Dimension d : vb.dimensions) if (nc.findDimension(d.getShortName()) == null) nc.dimensions.add(d);
			if (vb.dataType == null || ncType(vb.dataType) < 0)
				throw new IllegalArgumentException("Variable " + vb.shortName + ": the netCDF classic format has no type " + vb.dataType);
			if (vb.dataType == DataType.LONG || vb.dataType.isUnsigned()) version = 5;
			nc.variables.add(vb.build(nc));
		}
		long unlimited = nc.dimensions.stream().filter(Dimension::isUnlimited).count();
		if (unlimited > 1) throw new IllegalArgumentException("The netCDF classic format allows one unlimited dimension, not " + unlimited);
		f.version = version;
		byte[] header = f.layOut();
		if (f.version == 1 && f.layout.values().stream().anyMatch(p -> p[0] > Integer.MAX_VALUE)) {
			f.version = 2;
			header = f.layOut();
		}
		raf.seek(0);
		raf.writeBytes(header, 0, header.length);
		for (Variable v : nc.variables) {
			long[] place = f.layout.get(v);
			if (!v.isUnlimited() && place[1] > 0) {
				if (fill) f.writeFill(v, place[0], place[1]);
				f.extendTo(place[0] + pad4(place[1]));
			}
		}
		return f;
	}

	/** Assigns every variable its place after a header of this version; returns the header. */
	private byte[] layOut() throws IOException {
		List<Variable> recordVariables = new ArrayList<>();
		for (Variable v : ncfile.variables) {
			layout.put(v, new long[] {0, slabSize(v)});
			if (v.isUnlimited()) recordVariables.add(v);
		}
		long offset = header().length;
		for (Variable v : ncfile.variables) {
			if (v.isUnlimited()) continue;
			long[] place = layout.get(v);
			place[0] = offset;
			offset += pad4(place[1]);
		}
		for (Variable v : recordVariables) {
			long[] place = layout.get(v);
			place[0] = offset;
			offset += pad4(place[1]);
		}
		recordSize = recordVariables.size() == 1 ? layout.get(recordVariables.get(0))[1] : offset - (recordVariables.isEmpty() ? offset : layout.get(recordVariables.get(0))[0]);
		return header();
	}

	private byte[] header() throws IOException {
		Out out = new Out(version);
		out.write(new byte[] {'C', 'D', 'F', (byte) version});
		out.count(numrecs);
		List<Dimension> dims = ncfile.dimensions;
		out.listStart(TAG_DIMENSION, dims.size());
		for (Dimension d : dims) {
			out.name(d.getShortName());
			out.count(d.isUnlimited() ? 0 : d.getLength());
		}
		writeAttributes(out, ncfile.globalAttributes, null);
		out.listStart(TAG_VARIABLE, ncfile.variables.size());
		for (Variable v : ncfile.variables) {
			out.name(v.getShortName());
			out.count(v.getRank());
			for (Dimension d : v.getDimensions()) out.count(dims.indexOf(ncfile.findDimension(d.getShortName())));
			writeAttributes(out, v.attributes(), v.getDataType());
			out.i4(ncType(v.getDataType()));
			long[] place = layout.get(v);
			long vsize = pad4(place[1]);
			out.count(version != 5 && vsize > 0xFFFFFFFFL ? 0xFFFFFFFFL : vsize);
			if (version == 1) out.i4((int) place[0]);
			else out.i8(place[0]);
		}
		return out.toByteArray();
	}

	/** A numeric _FillValue is written in the variable's type, as the format requires. */
	private void writeAttributes(Out out, Iterable<Attribute> attributes, DataType variableType) throws IOException {
		List<Attribute> atts = new ArrayList<>();
		attributes.forEach(atts::add);
		out.listStart(TAG_ATTRIBUTE, atts.size());
		for (Attribute a : atts) {
			out.name(a.getShortName());
			DataType type = a.getDataType();
			byte[] bytes;
			int count;
			if (type == DataType.STRING) {
				// several strings have no classic form: they are joined with commas
				List<String> values = new ArrayList<>();
				for (int i = 0; i < a.getLength(); i++) values.add(String.valueOf(a.getValue(i)));
				bytes = String.join(",", values).getBytes(StandardCharsets.UTF_8);
				count = bytes.length;
				type = DataType.CHAR;
			} else {
				if (variableType != null && variableType != DataType.CHAR && a.getShortName().equals("_FillValue")) type = variableType;
				else if (version != 5 && (type == DataType.LONG || type.isUnsigned()))
					type = type == DataType.UBYTE ? DataType.SHORT : type == DataType.USHORT ? DataType.INT : DataType.DOUBLE;
				count = a.getLength();
				bytes = encode(a.getValues().get1DJavaArray(type), type, count);
			}
			out.i4(ncType(type));
			out.count(count);
			out.write(bytes);
			out.write(new byte[(int) (pad4(bytes.length) - bytes.length)]);
		}
	}

	/** Writes the values at origin; writing past the last record adds records. */
	public synchronized void write(Variable v, int[] origin, Array values) throws IOException, InvalidRangeException {
		int[] shape = values.getShape();
		int[] varShape = v.getShape();
		if (origin.length != varShape.length || shape.length != varShape.length)
			throw new InvalidRangeException("Rank of data " + Arrays.toString(shape) + " at " + Arrays.toString(origin) + " does not match " + v.getNameAndDimensions());
		for (int i = 0; i < shape.length; i++) {
			if (origin[i] < 0 || (!v.isUnlimited() || i > 0) && origin[i] + shape[i] > varShape[i])
				throw new InvalidRangeException("Data " + Arrays.toString(shape) + " at " + Arrays.toString(origin) + " does not fit in " + v.getNameAndDimensions() + Arrays.toString(varShape));
		}
		if (v.isUnlimited() && origin[0] + shape[0] > numrecs) addRecords(origin[0] + shape[0]);
		int[] stride = new int[shape.length];
		Arrays.fill(stride, 1);
		transfer(v, origin, shape, stride, encode(values.get1DJavaArray(v.getDataType()), v.getDataType(), (int) values.getSize()), true);
	}

	private void addRecords(long newNumrecs) throws IOException {
		long oldNumrecs = numrecs;
		numrecs = newNumrecs;
		for (Variable v : ncfile.variables) {
			long[] place = layout.get(v);
			if (!v.isUnlimited() || place[1] == 0) continue;
			for (long r = oldNumrecs; fill && r < newNumrecs; r++) writeFill(v, place[0] + r * recordSize, place[1]);
			extendTo(place[0] + (newNumrecs - 1) * recordSize + pad4(place[1]));
		}
	}

	private void writeFill(Variable v, long offset, long size) throws IOException {
		byte[] one = encode(fillValue(v).get1DJavaArray(v.getDataType()), v.getDataType(), 1);
		byte[] block = new byte[(int) Math.min(size, 1 << 16) / one.length * one.length];
		for (int i = 0; i < block.length; i++) block[i] = one[i % one.length];
		raf.seek(offset);
		for (long done = 0; done < size; done += block.length) raf.writeBytes(block, 0, (int) Math.min(block.length, size - done));
	}

	/** Makes the file at least end long (without fill, unwritten data reads as zeros). */
	private void extendTo(long end) throws IOException {
		if (raf.length() >= end) return;
		raf.seek(end - 1);
		raf.write(0);
	}

	/** The _FillValue of the variable, else the format's default for its type. */
	public static Array fillValue(Variable v) {
		Array fill = Array.factory(v.getDataType(), new int[] {1});
		Attribute a = v.findAttribute("_FillValue");
		Number value = a == null ? null : a.getNumericValue();
		if (value != null && v.getDataType().isFloatingPoint()) fill.setDouble(0, value.doubleValue());
		else if (value != null) fill.setLong(0, value.longValue());
		else {
			switch (v.getDataType()) {
				case BYTE: fill.setLong(0, -127); break;
				case SHORT: fill.setLong(0, -32767); break;
				case INT: fill.setLong(0, -2147483647); break;
				case LONG: fill.setLong(0, -9223372036854775806L); break;
				case UBYTE: fill.setLong(0, 255); break;
				case USHORT: fill.setLong(0, 65535); break;
				case UINT: fill.setLong(0, 4294967295L); break;
				case ULONG: fill.setLong(0, -2); break;
				case FLOAT:
				case DOUBLE: fill.setDouble(0, 9.9692099683868690e+36); break;
				default: break; // CHAR: 0
			}
		}
		return fill;
	}

	/** Writes numrecs into the header and closes the file. */
	public synchronized void close() throws IOException {
		if (writing) {
			Out out = new Out(version);
			out.count(numrecs);
			raf.seek(4);
			byte[] bytes = out.toByteArray();
			raf.writeBytes(bytes, 0, bytes.length);
			raf.flush();
			writing = false;
		}
		raf.close();
	}

	// ---------------------------------------------------------------- types and bytes

	private static long slabSize(Variable v) {
		long size = v.getDataType().getSize();
		for (int i = v.isUnlimited() ? 1 : 0; i < v.getRank(); i++) size *= v.getDimension(i).getLength();
		return size;
	}

	private static long pad4(long n) {
		return (n + 3) & ~3L;
	}

	private static DataType dataType(int ncType) throws IOException {
		if (ncType < 1 || ncType >= NC_TYPES.length) throw new IOException("Unknown netCDF type " + ncType);
		return NC_TYPES[ncType];
	}

	private static int ncType(DataType type) {
		return Arrays.asList(NC_TYPES).indexOf(type);
	}

	static Object decode(byte[] b, DataType type, int n) {
		ByteBuffer bb = ByteBuffer.wrap(b);
		switch (type) {
			case BYTE:
			case UBYTE:
				return Arrays.copyOf(b, n);
			case CHAR:
				char[] c = new char[n];
				for (int i = 0; i < n; i++) c[i] = (char) (b[i] & 0xff);
				return c;
			case SHORT:
			case USHORT:
				short[] s = new short[n];
				bb.asShortBuffer().get(s);
				return s;
			case INT:
			case UINT:
				int[] in = new int[n];
				bb.asIntBuffer().get(in);
				return in;
			case LONG:
			case ULONG:
				long[] l = new long[n];
				bb.asLongBuffer().get(l);
				return l;
			case FLOAT:
				float[] f = new float[n];
				bb.asFloatBuffer().get(f);
				return f;
			default:
				double[] d = new double[n];
				bb.asDoubleBuffer().get(d);
				return d;
		}
	}

	static byte[] encode(Object data, DataType type, int n) {
		ByteBuffer bb = ByteBuffer.allocate(n * type.getSize());
		switch (type) {
			case BYTE:
			case UBYTE:
				bb.put((byte[]) data, 0, n);
				break;
			case CHAR:
				for (int i = 0; i < n; i++) bb.put((byte) ((char[]) data)[i]);
				break;
			case SHORT:
			case USHORT:
				bb.asShortBuffer().put((short[]) data, 0, n);
				break;
			case INT:
			case UINT:
				bb.asIntBuffer().put((int[]) data, 0, n);
				break;
			case LONG:
			case ULONG:
				bb.asLongBuffer().put((long[]) data, 0, n);
				break;
			case FLOAT:
				bb.asFloatBuffer().put((float[]) data, 0, n);
				break;
			default:
				bb.asDoubleBuffer().put((double[]) data, 0, n);
		}
		return bb.array();
	}

	/** Sequential header reading; counts are 8 bytes wide in CDF-5. */
	private static final class In {
		private final RandomAccessFile raf;
		private long pos;
		int wide;

		In(RandomAccessFile raf) {
			this.raf = raf;
		}

		byte[] bytes(int n) throws IOException {
			byte[] b = new byte[n];
			raf.seek(pos);
			raf.readFully(b);
			pos += n;
			return b;
		}

		int i4() throws IOException {
			return ByteBuffer.wrap(bytes(4)).getInt();
		}

		long i8() throws IOException {
			return ByteBuffer.wrap(bytes(8)).getLong();
		}

		long count() throws IOException {
			return wide == 5 ? i8() : i4() & 0xFFFFFFFFL;
		}

		/** Number of items of a list with this tag (0 for an absent list). */
		long listCount(int tag) throws IOException {
			int t = i4();
			long n = count();
			if (t != tag && (t != 0 || n != 0)) throw new IOException("Bad netCDF header: list tag " + t + " where " + tag + " expected");
			return n;
		}

		String name() throws IOException {
			int n = (int) count();
			byte[] b = bytes((int) pad4(n));
			return new String(b, 0, n, StandardCharsets.UTF_8);
		}
	}

	private static final class Out extends ByteArrayOutputStream {
		private final int version;

		Out(int version) {
			this.version = version;
		}

		void i4(int v) {
			write(v >>> 24);
			write(v >>> 16);
			write(v >>> 8);
			write(v);
		}

		void i8(long v) {
			i4((int) (v >>> 32));
			i4((int) v);
		}

		void count(long n) {
			if (version == 5) i8(n);
			else i4((int) n);
		}

		void listStart(int tag, int n) {
			i4(n == 0 ? 0 : tag);
			count(n);
		}

		void name(String name) throws IOException {
			byte[] b = name.getBytes(StandardCharsets.UTF_8);
			count(b.length);
			write(b);
			write(new byte[(int) (pad4(b.length) - b.length)]);
		}
	}
}
