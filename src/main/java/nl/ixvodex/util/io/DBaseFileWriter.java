package nl.ixvodex.util.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Writes a dBase III table (.dbf) of numeric columns, as used beside a shapefile. Order of calls: setRows and
 * addNumericColumn, writeHeader, then per row the set methods and writeRow, finally writeEndOfFileMark.
 * Numbers are right-aligned text; a number too wide for its column loses decimals, and still too wide it is written
 * as asterisks; NaN and missing values are left blank.
 */
public final class DBaseFileWriter implements AutoCloseable {
	private final OutputStream out;
	private final Charset charset;
	private final TimeZone timeZone;
	private final List<DBaseColumn> columns = new ArrayList<>();
	private int rows = 0;
	private int recordLength = 1;
	private byte[] record = null;

	/** The time zone gives the date of last update in the header. */
	public DBaseFileWriter(File file, Charset charset, TimeZone timeZone) throws IOException {
		this.out = new BufferedOutputStream(new FileOutputStream(file), 65536);
		this.charset = charset;
		this.timeZone = timeZone;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	/** A numeric column; the name is cut at 10 characters. */
	public DBaseColumn addNumericColumn(String name, int length, int decimals) {
		DBaseColumn res = new DBaseColumn(name, length, decimals, recordLength);
		columns.add(res);
		recordLength += length;
		return res;
	}

	public void writeHeader() throws IOException {
		int headerLength = 32 + 32 * columns.size() + 1;
		ByteBuffer b = ByteBuffer.allocate(headerLength).order(ByteOrder.LITTLE_ENDIAN);
		Calendar now = Calendar.getInstance(timeZone);
		b.put((byte) 3).put((byte) (now.get(Calendar.YEAR) - 1900)).put((byte) (now.get(Calendar.MONTH) + 1)).put((byte) now.get(Calendar.DAY_OF_MONTH));
		b.putInt(rows).putShort((short) headerLength).putShort((short) recordLength).position(32);
		for (DBaseColumn column : columns) {
			byte[] name = column.name.getBytes(charset);
			int start = b.position();
			b.put(name, 0, Math.min(10, name.length)).position(start + 11);
			b.put((byte) 'N').position(start + 16);
			b.put((byte) column.length).put((byte) column.decimals).position(start + 32);
		}
		b.put((byte) 0x0D);
		out.write(b.array());
		record = new byte[recordLength];
		Arrays.fill(record, (byte) ' ');
	}

	public void setDouble(DBaseColumn column, double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) return;
		for (int decimals = column.decimals; decimals >= 0; decimals--) {
			String text = BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
			if (text.length() <= column.length) {
				set(column, text);
				return;
			}
		}
		set(column, "*".repeat(column.length));
	}

	/** A value equal to missingValue is left blank. */
	public void setInteger(DBaseColumn column, int value, int missingValue) {
		if (value == missingValue) return;
		String text = Integer.toString(value);
		set(column, text.length() <= column.length ? text : "*".repeat(column.length));
	}

	private void set(DBaseColumn column, String text) {
		Arrays.fill(record, column.offset, column.offset + column.length, (byte) ' ');
		byte[] bytes = text.getBytes(charset);
		System.arraycopy(bytes, 0, record, column.offset + column.length - bytes.length, bytes.length);
	}

	/** Writes the row set so far, marked as not deleted, and blanks it for the next one. */
	public void writeRow() throws IOException {
		record[0] = ' ';
		out.write(record);
		Arrays.fill(record, (byte) ' ');
	}

	public void writeEndOfFileMark() throws IOException {
		out.write(0x1A);
	}

	@Override
	public void close() throws IOException {
		out.close();
	}
}
