/*
 * Turns the signed byte at an index into a float by multiplying by the scale factor and adding the
 * offset; for example, byte -2 with scale 0.5 and offset 10 gives 9.
 */
package nl.ixvodex.netcdf;

public final class ByteSourceValueProvider implements ValueProvider {
  private byte[] data;
  private float offSet;
  private float scaleFactor;

  public ByteSourceValueProvider(byte[] data, float offSet,
      float scaleFactor) {
    this.data = data;
    this.offSet = offSet;
    this.scaleFactor = scaleFactor;
  }

  @Override
  public float getValue(int index) {
    return (data[index] * scaleFactor) + offSet;
  }
}
