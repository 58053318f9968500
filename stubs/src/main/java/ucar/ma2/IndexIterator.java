// Stand-in for netCDF-Java 5's ucar.ma2.IndexIterator: own code written from how this module calls it.
package ucar.ma2;

/**
 * Walks the elements of an {@link Array} once in row-major order; each get/set call moves to the
 * next element.
 */
public interface IndexIterator
{
	boolean hasNext();

	double getDoubleNext();

	float getFloatNext();

	long getLongNext();

	Object getObjectNext();
}
