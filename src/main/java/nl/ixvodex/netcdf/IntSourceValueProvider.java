/*
 * Exposes a stored int array as float values through a linear scale and offset.
 */
package nl.ixvodex.netcdf;

public final class IntSourceValueProvider implements ValueProvider {
  private int[] values;


  private float offSet;
  private float scaleFactor;


  public IntSourceValueProvider(int[] values, float offSet, float scaleFactor) {
    this.values = values;
    this.offSet = offSet;
    this.scaleFactor = scaleFactor;
  }

  @Override
  public float getValue(int index) {
    // Scale applies before offset: element 10, scale 0.5 and offset 1 give 6.
    return values[index] * scaleFactor + offSet;
  }
}
