package nl.ixvodex.netcdf;

/**
 * A value provider that obtains list of values of type float.
 *
 */
public final class FloatSourceValueProvider implements ValueProvider
{
   private float[] value;
   private float offSet;
   private float scaleFactor;

   FloatSourceValueProvider( float[] value, float addOffset, float scaleFactor)
   {
      this.value = value;
      this.offSet = addOffset;
      this.scaleFactor = scaleFactor;
   }

   @Override
   public float getValue( int index )
   {
      // Same unpacking, done in float arithmetic; for example 100 * 0.01 + 273.15 gives about
      // 274.15.
      return (value[index] * scaleFactor) + offSet;
   }
}
