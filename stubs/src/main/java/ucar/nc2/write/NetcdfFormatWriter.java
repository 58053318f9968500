// Stand-in for netCDF-Java 5's ucar.nc2.write.NetcdfFormatWriter: own code written from how this module calls
// it. Writes the netCDF classic format (see ucar.nc2.ClassicFormat); a netCDF-4 request is written in it too.
package ucar.nc2.write;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.ClassicFormat;
import ucar.nc2.Dimension;
import ucar.nc2.Group;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.unidata.io.RandomAccessFile;

/**
 * A file being written: define it with a {@link Builder}, {@link Builder#build()} writes the header
 * (and the fill values), then write the data and close.
 */
public class NetcdfFormatWriter implements Closeable {
	private static final Logger log = LogManager.getLogger();
	private static final AtomicBoolean netcdf4Logged = new AtomicBoolean();

	private final ClassicFormat classic;

	private NetcdfFormatWriter(ClassicFormat classic) {
		this.classic = classic;
	}

	public static Builder<?> builder() {
		return new Builder2();
	}

	public static Builder<?> createNewNetcdf3(String location) {
		return builder().setLocation(location);
	}

	public static Builder<?> createNewNetcdf4(NetcdfFileFormat format, String location, Nc4Chunking chunker) {
		return builder().setFormat(format).setLocation(location).setChunker(chunker);
	}

	/** The file as written so far; its variables read what has been written. */
	public NetcdfFile getOutputFile() {
		return classic.getNetcdfFile();
	}

	public Variable findVariable(String fullName) {
		return classic.getNetcdfFile().findVariable(fullName);
	}

	public void write(String variableName, Array values) throws IOException, InvalidRangeException {
		write(variable(variableName), new int[values.getRank()], values);
	}

	public void write(String variableName, int[] origin, Array values) throws IOException, InvalidRangeException {
		write(variable(variableName), origin, values);
	}

	/** Writes the values at origin; along the unlimited dimension records are added as needed. */
	public void write(Variable variable, int[] origin, Array values) throws IOException, InvalidRangeException {
		classic.write(variable, origin, values);
	}

	/**
	 * Writes strings into a char variable whose last dimension is the string length: values has the
	 * shape of the other dimensions; each string is cut or padded with NULs to that length.
	 */
	public void writeStringDataToChar(Variable variable, Array values) throws IOException, InvalidRangeException {
		int[] shape = variable.getShape();
		if (variable.getDataType() != DataType.CHAR || shape.length != values.getRank() + 1)
			throw new InvalidRangeException("Variable " + variable.getNameAndDimensions() + " is no char variable for strings of rank " + values.getRank());
		int length = shape[shape.length - 1];
		int count = (int) values.getSize();
		char[] chars = new char[count * length];
		for (int i = 0; i < count; i++) {
			Object value = values.getObject(i);
			String s = value == null ? "" : value.toString();
			s.getChars(0, Math.min(s.length(), length), chars, i * length);
		}
		int[] charShape = shape.clone();
		System.arraycopy(values.getShape(), 0, charShape, 0, values.getRank());
		write(variable, new int[shape.length], Array.factory(DataType.CHAR, charShape, chars));
	}

	private Variable variable(String name) throws IOException {
		Variable v = findVariable(name);
		if (v == null) throw new IOException("No variable " + name + " in " + classic.getNetcdfFile().getLocation());
		return v;
	}

	/** Writes the number of records into the header and closes the file. */
	@Override
	public void close() throws IOException {
		classic.close();
	}

	/** Collects the definition of the file to write. */
	public abstract static class Builder<T extends Builder<T>> {
		private final Group.Builder root = new Group.Builder();
		private String location;
		private NetcdfFileFormat format = NetcdfFileFormat.NETCDF3;
		private boolean fill = true;
		private RandomAccessFile raf;

		protected abstract T self();

		public T setLocation(String location) {
			this.location = location;
			return self();
		}

		public T setFormat(NetcdfFileFormat format) {
			this.format = format;
			return self();
		}

		public NetcdfFileFormat getFormat() {
			return format;
		}

		/** Whether data not written reads as the fill value (default) or is left as zeros. */
		public T setFill(boolean fill) {
			this.fill = fill;
			return self();
		}

		/** Kept for the netCDF-4 formats only; the classic format has no chunking. */
		public T setChunker(Nc4Chunking chunker) {
			return self();
		}

		/** Writes into this file instead of the location (null: the location). */
		public void setRaf(RandomAccessFile raf) {
			this.raf = raf;
		}

		public Group.Builder getRootGroup() {
			return root;
		}

		public Dimension addDimension(Dimension dimension) {
			return root.addDimension(dimension);
		}

		public Dimension addDimension(String name, int length) {
			return root.addDimension(new Dimension(name, length));
		}

		public Dimension addUnlimitedDimension(String name) {
			return root.addDimension(new Dimension(name, 0, true, true, false));
		}

		public Attribute addAttribute(Attribute attribute) {
			return root.addAttribute(attribute);
		}

		public Variable.Builder<?> addVariable(String shortName, DataType dataType, List<Dimension> dimensions) {
			return root.addVariable(Variable.builder().setName(shortName).setDataType(dataType).setDimensions(dimensions));
		}

		/** Creates the file and writes its header; an existing file at the location is replaced. */
		public NetcdfFormatWriter build() throws IOException {
			if ((format == NetcdfFileFormat.NETCDF4 || format == NetcdfFileFormat.NETCDF4_CLASSIC) && netcdf4Logged.compareAndSet(false, true))
				log.info("netCDF-4 was asked for: the netCDF-Java stand-in writes the netCDF classic format instead (netCDF-4 writing needs a native library)");
			RandomAccessFile out = raf;
			if (out == null) {
				if (location == null) throw new IOException("No location to write to");
				File file = new File(location);
				if (file.exists() && !file.delete()) throw new IOException("Cannot replace " + location);
				out = new RandomAccessFile(location, "rw");
			}
			try {
				return new NetcdfFormatWriter(ClassicFormat.create(out, location, root, format == NetcdfFileFormat.NETCDF3_64BIT_OFFSET ? 2 : 1, fill));
			} catch (IOException | RuntimeException e) {
				out.close();
				throw e;
			}
		}
	}

	private static final class Builder2 extends Builder<Builder2> {
		@Override
		protected Builder2 self() {
			return this;
		}
	}
}
