// Stand-in for netCDF-Java 5's ucar.ma2.Index: own code written from how this module calls it.
package ucar.ma2;

/**
 * Maps n-dimensional positions of an {@link Array} to positions in its one-dimensional backing Java
 * array: element = offset + sum(counter[k] * stride[k]). A freshly made array has row-major strides
 * and offset 0; sections, slices and transposes only change shape, stride and offset.
 * An Index from {@link Array#getIndex()} also holds a current position, set with {@link #set(int...)}.
 */
public class Index
{
	final int[] shape;
	final int[] stride;
	final int offset;
	final long size;
	/** True when flat position i is at offset + i, i.e. the strides are row-major. */
	final boolean contiguous;
	private final int[] current;

	Index(int[] shape)
	{
		this(shape, rowMajorStrides(shape), 0);
	}

	Index(int[] shape, int[] stride, int offset)
	{
		this.shape = shape.clone();
		this.stride = stride;
		this.offset = offset;
		this.current = new int[shape.length];
		long n = 1;
		boolean rowMajor = true;
		for (int k = shape.length - 1; k >= 0; k--)
		{
			if (shape[k] < 0) throw new IllegalArgumentException("negative length " + shape[k] + " in dimension " + k);
			if (shape[k] != 1 && stride[k] != n) rowMajor = false;
			n *= shape[k];
		}
		this.size = n;
		this.contiguous = rowMajor || n == 0;
	}

	private static int[] rowMajorStrides(int[] shape)
	{
		int[] result = new int[shape.length];
		long n = 1;
		for (int k = shape.length - 1; k >= 0; k--)
		{
			result[k] = (int) n;
			n *= shape[k];
			if (n > Integer.MAX_VALUE) throw new IllegalArgumentException("array of " + n + " or more elements is too large");
		}
		return result;
	}

	public int getRank()
	{
		return shape.length;
	}

	public int[] getShape()
	{
		return shape.clone();
	}

	public long getSize()
	{
		return size;
	}

	/**
	 * Sets the current position; set(i, j) on a rank-2 index points at row i, column j.
	 */
	public Index set(int... counter)
	{
		if (counter.length != current.length) throw new IllegalArgumentException("rank " + counter.length + " != index rank " + current.length);
		System.arraycopy(counter, 0, current, 0, counter.length);
		return this;
	}

	/**
	 * Position of the current element in the backing Java array.
	 */
	public int currentElement()
	{
		return element(current);
	}

	/**
	 * Position in the backing Java array of the element at the given n-dimensional counter.
	 */
	int element(int... counter)
	{
		if (counter.length != shape.length) throw new IllegalArgumentException("rank " + counter.length + " != array rank " + shape.length);
		int p = offset;
		for (int k = 0; k < counter.length; k++)
		{
			if (counter[k] < 0 || counter[k] >= shape[k]) throw new ArrayIndexOutOfBoundsException("index " + counter[k] + " out of bounds for length " + shape[k] + " in dimension " + k);
			p += counter[k] * stride[k];
		}
		return p;
	}

	/**
	 * Position in the backing Java array of element number i in row-major order.
	 */
	int elementAt(int i)
	{
		if (i < 0 || i >= size) throw new ArrayIndexOutOfBoundsException("index " + i + " out of bounds for size " + size);
		if (contiguous) return offset + i;
		int p = offset;
		for (int k = shape.length - 1; k >= 0; k--)
		{
			p += (i % shape[k]) * stride[k];
			i /= shape[k];
		}
		return p;
	}

	/**
	 * Index over a strided part of this one; the result keeps all dimensions.
	 */
	Index section(int[] origin, int[] sectionShape, int[] sectionStride) throws InvalidRangeException
	{
		if (origin.length != shape.length || sectionShape.length != shape.length || sectionStride.length != shape.length)
			throw new InvalidRangeException("section rank does not match array rank " + shape.length);
		int[] newStride = new int[shape.length];
		int newOffset = offset;
		for (int k = 0; k < shape.length; k++)
		{
			if (origin[k] < 0 || sectionShape[k] < 0 || sectionStride[k] < 1) throw new InvalidRangeException("invalid range in dimension " + k);
			if (sectionShape[k] > 0 && origin[k] + (long) (sectionShape[k] - 1) * sectionStride[k] >= shape[k])
				throw new InvalidRangeException("range in dimension " + k + " exceeds length " + shape[k]);
			newOffset += origin[k] * stride[k];
			newStride[k] = stride[k] * sectionStride[k];
		}
		return new Index(sectionShape, newStride, newOffset);
	}

	/**
	 * Index without the given dimension, fixed at the given value.
	 */
	Index slice(int dimension, int value)
	{
		if (dimension < 0 || dimension >= shape.length) throw new IllegalArgumentException("dimension " + dimension + " not in rank " + shape.length);
		if (value < 0 || value >= shape[dimension]) throw new IllegalArgumentException("index " + value + " out of bounds for length " + shape[dimension]);
		return drop(dimension, offset + value * stride[dimension]);
	}

	/**
	 * Index without the dimensions of length 1.
	 */
	Index reduce()
	{
		Index result = this;
		for (int k = shape.length - 1; k >= 0; k--)
		{
			if (shape[k] == 1) result = result.drop(k, result.offset);
		}
		return result;
	}

	private Index drop(int dimension, int newOffset)
	{
		int[] newShape = new int[shape.length - 1];
		int[] newStride = new int[shape.length - 1];
		for (int k = 0, j = 0; k < shape.length; k++)
		{
			if (k == dimension) continue;
			newShape[j] = shape[k];
			newStride[j++] = stride[k];
		}
		return new Index(newShape, newStride, newOffset);
	}

	Index transpose(int dim1, int dim2)
	{
		int[] newShape = shape.clone();
		int[] newStride = stride.clone();
		newShape[dim1] = shape[dim2];
		newShape[dim2] = shape[dim1];
		newStride[dim1] = stride[dim2];
		newStride[dim2] = stride[dim1];
		return new Index(newShape, newStride, offset);
	}
}
