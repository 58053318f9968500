package nl.ixvodex.netcdf;

/**
 * A value provider that obtains list of values of type double.
 *
 */
public final class DoubleSourceValueProvider implements ValueProvider
{
   private double[] value;
   private float offSet;
   private float scaleFactor;

   DoubleSourceValueProvider( double[] value, float addOffset, float scaleFactor)
   {
      this.value = value;
      this.offSet = addOffset;
      this.scaleFactor = scaleFactor;
   }

   @Override
   public float getValue( int index )
   {
      // Unpacks as value * scaleFactor + offset in double and then narrows to float; for example
      // 10.0 * 0.5 + 2 gives 7.0.
      return (float)((value[index] * scaleFactor) + offSet);
   }
}
