/*
 * Unpacks stored short values to floats as offset plus scale factor times the raw value; raw 100
 * with scale 0.5 and offset 10 gives 60.
 */
package nl.ixvodex.netcdf;

public final class ShortValueSourceProvider implements ValueProvider {
    private short[] values;
    private float offSet;
    private float scaleFactor;

    public ShortValueSourceProvider(short[] values, float offSet, float scaleFactor) {
        this.values = values;
        this.offSet = offSet;
        this.scaleFactor = scaleFactor;
    }

    @Override
    public float getValue(int i) {
        return offSet + scaleFactor * values[i];
    }
}
