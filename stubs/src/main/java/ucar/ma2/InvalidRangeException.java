// Stand-in for netCDF-Java 5's ucar.ma2.InvalidRangeException: own code written from how this module calls it.
package ucar.ma2;

/**
 * Thrown when an origin, shape, stride or index does not fit the array or variable it is applied to.
 */
public class InvalidRangeException extends Exception
{
	public InvalidRangeException(String message)
	{
		super(message);
	}
}
