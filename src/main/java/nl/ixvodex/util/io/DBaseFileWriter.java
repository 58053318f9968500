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

	private void set(DBaseColumn column, String text) {
		Arrays.fill(record, column.offset, column.offset + column.length, (byte) ' ');
		byte[] bytes = text.getBytes(charset);
		System.arraycopy(bytes, 0, record, column.offset + column.length - bytes.length, bytes.length);
	}

	@Override
	public void close() throws IOException {
		out.close();
	}
}
