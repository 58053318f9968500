package nl.ixvodex.util.coverage;

/**
 * Reorders the values of a grid stored row by row.
 */
public final class GridUtils {
	private GridUtils() {
	}

	/** Turns the grid upside down: row r swaps with row rows - 1 - r. */
	public static void reverseOrderRows(float[] values, int rows, int cols) {
		float[] row = new float[cols];
		for (int r = 0, s = rows - 1; r < s; r++, s--) {
			System.arraycopy(values, r * cols, row, 0, cols);
			System.arraycopy(values, s * cols, values, r * cols, cols);
			System.arraycopy(row, 0, values, s * cols, cols);
		}
	}

	public static void reverseOrderRows(float[] values, Geometry geometry) {
		reverseOrderRows(values, geometry.getRows(), geometry.getCols());
	}

	/** Mirrors the grid west to east: every row is reversed. */
	public static void reverseOrderCols(float[] values, int rows, int cols) {
		for (int r = 0; r < rows; r++) {
			for (int i = r * cols, j = i + cols - 1; i < j; i++, j--) {
				float v = values[i];
				values[i] = values[j];
				values[j] = v;
			}
		}
	}
}
