/*
 * Immutable holder for a number type together with a float scale factor and add offset, exposed
 * through getters and set only in the constructor.
 */
package nl.ixvodex.netcdf;

import nl.ixvodex.util.NumberType;

public final class CompactingConstants {

    private final NumberType numberType;
    private final float scaleFactor;
    private final float addOffset;

    public CompactingConstants(NumberType numberType, float scaleFactor, float addOffset) {
        this.numberType = numberType;
        this.scaleFactor = scaleFactor;
        this.addOffset = addOffset;
    }

    public NumberType getNumberType() {
        return numberType;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public float getAddOffset() {
        return addOffset;
    }
}
