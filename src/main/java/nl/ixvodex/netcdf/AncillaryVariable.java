/*
 * Reads one NetCDF variable into memory as a Java array of byte, int, float or double, chosen by
 * its value type, and serves single values looked up by time, station and ensemble index. create
 * picks a reader by value type. Each reader treats dim2Index and dim3Index as axis positions, with
 * -1 meaning absent, and uses them to pick a D1, D2 or D3 layout. It reorders axes by transposing
 * the Array, then copies the data into a three-level array whose last index is the one the getters
 * call timeIndex. Callers must read values through the getter that matches the filled array's
 * type.
 */
package nl.ixvodex.netcdf;

import java.io.IOException;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Variable;

final class AncillaryVariable {

    private final AncillaryVariable.VariableType varType;
    private final AncillaryVariable.ValueType valueType;
    /**
     * Tells the getters how many leading indexes are meaningful: D1 uses [0][0][time], D2 uses
     * [0][station or ensemble][time] and D3 uses [station][ensemble][time].
     */
    private final AncillaryVariable.Dimension dim;
    /**
     * Exactly one of these four arrays is filled, by whichever constructor ran; the others stay
     * null, so calling a getter of another type dereferences null.
     */
    private byte[][][] byteValues = null;
    private int[][][] intValues = null;
    private float[][][] floatValues = null;
    private double[][][] doubleValues = null;

    /**
     * Only stored and returned by getVarType; nothing in this class branches on it.
     */
    enum VariableType {
        FLAG, COMMENT_ID, PROPERTY, VALUE_RANGE, TIME_RANGE
    }

    /**
     * Decides in create which primitive array holds the values: BOOLEAN and BYTE share bytes,
     * INTEGER and STRING share ints, DOUBLE and DATETIME share doubles, and FLOAT alone uses
     * floats.
     */
    enum ValueType {
        BOOLEAN, BYTE, INTEGER, FLOAT, DOUBLE, DATETIME, STRING
    }

    enum Dimension {
        D1, D2, D3
    }

    /**
     * The four constructors differ only in which array they fill, and store the given array
     * reference as is.
     */
    private AncillaryVariable(VariableType varType, ValueType valueType, Dimension dim, byte[][][] values) {
        this.varType = varType;
        this.valueType = valueType;
        this.dim = dim;
        this.byteValues = values;
    }

    private AncillaryVariable(VariableType varType, ValueType valueType, Dimension dim, int[][][] values) {
        this.varType = varType;
        this.valueType = valueType;
        this.dim = dim;
        this.intValues = values;
    }

    private AncillaryVariable(VariableType varType, ValueType valueType, Dimension dim, float[][][] values) {
        this.varType = varType;
        this.valueType = valueType;
        this.dim = dim;
        this.floatValues = values;
    }

    private AncillaryVariable(VariableType varType, ValueType valueType, Dimension dim, double[][][] values) {
        this.varType = varType;
        this.valueType = valueType;
        this.dim = dim;
        this.doubleValues = values;
    }

    /**
     * dim2Index feeds the first stored index (read back as stationIndex) and dim3Index the second
     * (read back as ensembleIndex); -1 marks an absent axis. Only the FLOAT branch passes
     * dim1Index on.
     */
    public static AncillaryVariable create(Variable variable, VariableType varType, ValueType valueType, int dim1Index, int dim2Index, int dim3Index) throws IOException {
        switch (valueType) {
            case BOOLEAN:
                return getByteVariable(variable, varType, valueType, dim2Index, dim3Index);
            case BYTE:
                return getByteVariable(variable, varType, valueType, dim2Index, dim3Index);
            case INTEGER:
                return getIntegerVariable(variable, varType, valueType, dim2Index, dim3Index);
            case FLOAT:
                return getFloatVariable(variable, varType, valueType, dim1Index, dim2Index, dim3Index);
            case DOUBLE:
                return getDoubleVariable(variable, varType, valueType, dim2Index, dim3Index);
            case DATETIME:
                return getDoubleVariable(variable, varType, valueType, dim2Index, dim3Index);
            case STRING:
                return getIntegerVariable(variable, varType, valueType, dim2Index, dim3Index);
            default:
                throw new IllegalStateException("Unknown value type " + valueType);
        }
    }

    /**
     * Picks the layout from which indexes are -1: both absent gives D1, one absent gives D2 built
     * around the other axis, none absent gives D3. Example: dim2Index 1 and dim3Index -1 on a
     * [time, station] variable takes the third branch, and getByteValues2D(..., 1) returns
     * [station][time].
     */
    private static AncillaryVariable getByteVariable(Variable variable, VariableType varType, ValueType valueType,
                                                     int dim2Index, int dim3Index) throws IOException {
        if (dim2Index == -1 && dim3Index == -1) {
            // The whole variable is flattened whatever its rank, so getByteValue then indexes it
            // by timeIndex alone.
            final byte[] byteArray = (byte[]) variable.read().get1DJavaArray(DataType.BYTE);
            return new AncillaryVariable(varType, valueType, Dimension.D1, new byte[][][]{{byteArray}});
        } else if (dim2Index == -1) {
            final byte[][] values2D = getByteValues2D(variable.read(), dim3Index);
            return new AncillaryVariable(varType, valueType, Dimension.D2, new byte[][][]{values2D});
        } else if (dim3Index == -1) {
            final byte[][] values2D = getByteValues2D(variable.read(), dim2Index);
            return new AncillaryVariable(varType, valueType, Dimension.D2, new byte[][][]{values2D});
        } else {
            final byte[][][] values3D = getByteValues3D(variable.read(), dim2Index, dim3Index);
            return new AncillaryVariable(varType, valueType, Dimension.D3, values3D);
        }
    }

    /**
     * Same layout choice as getByteVariable, building int arrays with getIntValues2D and
     * getIntValues3D.
     */
    private static AncillaryVariable getIntegerVariable(Variable variable, VariableType varType, ValueType valueType,
                                                        int dim2Index, int dim3Index) throws IOException {
        if (dim2Index == -1 && dim3Index == -1) {
            final int[] integerArray = (int[]) variable.read().get1DJavaArray(DataType.INT);
            return new AncillaryVariable(varType, valueType, Dimension.D1, new int[][][]{{integerArray}});
        } else if (dim2Index == -1) {
            final int[][] values2D = getIntValues2D(variable.read(), dim3Index);
            return new AncillaryVariable(varType, valueType, Dimension.D2, new int[][][]{values2D});
        } else if (dim3Index == -1) {
            final int[][] values2D = getIntValues2D(variable.read(), dim2Index);
            return new AncillaryVariable(varType, valueType, Dimension.D2, new int[][][]{values2D});
        } else {
            final int[][][] values3D = getIntValues3D(variable.read(), dim2Index, dim3Index);
            return new AncillaryVariable(varType, valueType, Dimension.D3, values3D);
        }
    }

    /**
     * Unlike the other readers, the 2D cases also pass dim1Index to the NetcdfUtils helpers, while
     * the 3D case does not use it.
     */
    private static AncillaryVariable getFloatVariable(Variable variable, VariableType varType, ValueType valueType,
                                                      int dim1Index, int dim2Index, int dim3Index) throws IOException {
        if (dim2Index == -1 && dim3Index == -1) {
            final float[] floatArray = (float[]) variable.read().get1DJavaArray(DataType.FLOAT);
            return new AncillaryVariable(varType, valueType, Dimension.D1, new float[][][]{{floatArray}});
        } else if (dim2Index == -1) {
            final float[][] values2D = NetcdfUtils.getFloatValues2D(variable.read(), dim1Index, dim3Index);
            return new AncillaryVariable(varType, valueType, Dimension.D2, new float[][][]{values2D});
        } else if (dim3Index == -1) {
            final float[][] values2D = NetcdfUtils.getFloatValues2D(variable.read(), dim1Index, dim2Index);
            return new AncillaryVariable(varType, valueType, Dimension.D2, new float[][][]{values2D});
        } else {
            final float[][][] values3D = NetcdfUtils.getFloatValues3D(variable.read(), dim2Index, dim3Index);
            return new AncillaryVariable(varType, valueType, Dimension.D3, values3D);
        }
    }

    /**
     * Same layout choice as getByteVariable, building double arrays with getDoubleValues2D and
     * getDoubleValues3D.
     */
    private static AncillaryVariable getDoubleVariable(Variable variable, VariableType varType, ValueType valueType,
                                                       int dim2Index, int dim3Index) throws IOException {
        if (dim2Index == -1 && dim3Index == -1) {
            final double[] doubleArray = (double[]) variable.read().get1DJavaArray(DataType.DOUBLE);
            return new AncillaryVariable(varType, valueType, Dimension.D1, new double[][][]{{doubleArray}});
        } else if (dim2Index == -1) {
            final double[][] values2D = getDoubleValues2D(variable.read(), dim3Index);
            return new AncillaryVariable(varType, valueType, Dimension.D2, new double[][][]{values2D});
        } else if (dim3Index == -1) {
            final double[][] values2D = getDoubleValues2D(variable.read(), dim2Index);
            return new AncillaryVariable(varType, valueType, Dimension.D2, new double[][][]{values2D});
        } else {
            final double[][][] values3D = getDoubleValues3D(variable.read(), dim2Index, dim3Index);
            return new AncillaryVariable(varType, valueType, Dimension.D3, values3D);
        }
    }

    /**
     * dim0 is the position of the non-time axis in a rank-2 Array; when it is 0 the two axes are
     * swapped so that axis ends at position 1. The flat copy is read as row-major [dim2][dim1] and
     * rebuilt as [dim1][dim2]. Example: shape [3, 2] with dim0 1 gives dim1 2, dim2 3, and
     * result[1][2] = flat[2*2+1] = flat[5].
     */
    private static byte[][] getByteValues2D(Array values, int dim0) {
        int dim1;
        if (values.getShape().length == 2) {
            if (dim0 != 1) {
                values = values.transpose(0, 1);
            }
            dim1 = values.getShape()[1];
        } else {
            // A rank-1 Array skips the transpose and becomes one row, giving a result of shape
            // [1][length].
            dim1 = 1;
        }
        // The index arithmetic below assumes this copy follows the row-major order of the
        // transposed shape, so it must be taken after the transpose.
        final byte[] byteArray = (byte[]) values.get1DJavaArray(DataType.BYTE);
        final int dim2 = values.getShape()[0];

        final byte[][] valuesInt = new byte[dim1][dim2];
        for (int index1 = 0; index1 < dim1; index1++) {
            for (int index2 = 0; index2 < dim2; index2++) {
                valuesInt[index1][index2] = byteArray[index2 * dim1 + index1];
            }
        }
        return valuesInt;
    }

    /**
     * Moves axis dim0 to position 2 and axis dim1 to position 1, leaving the remaining axis at 0,
     * then rebuilds the row-major copy as [dim0 axis][dim1 axis][remaining axis]. Example: dim0 1
     * and dim1 0: the first swap gives axis order (0, 2, 1) and the second swaps positions 0 and
     * 1, giving (2, 0, 1).
     */
    private static byte[][][] getByteValues3D(Array values, int dim0, int dim1) {
        if (dim0 != 2) {
            values = values.transpose(dim0, 2);
        }
        // An axis dim1 at 2 was moved to dim0 by the first swap: already at 1 when dim0 is 1,
        // else swapped from 0.
        if (dim1 != 1 && !(dim0 == 1 && dim1 == 2)) {
            // Example: dim0 0 and dim1 2: the first swap moved axis 2 to position 0, so positions
            // 0 and 1 are swapped here.
            values = values.transpose(dim1 == 2 ? dim0 : dim1, 1);
        }
        final int[] shape = values.getShape();
        final byte[] byteArray = (byte[]) values.get1DJavaArray(DataType.BYTE);

        // Sizes at positions 2, 1 and 0, that is of axis dim0, axis dim1 and the remaining axis.
        final int dim2 = shape[2];
        final int dim3 = shape[1];
        final int dim4 = shape[0];

        final byte[][][] valuesInt = new byte[dim2][dim3][dim4];
        for (int index3 = 0; index3 < dim3; index3++) {
            for (int index2 = 0; index2 < dim2; index2++) {
                for (int index4 = 0; index4 < dim4; index4++) {
                    // Row-major offset in the reordered view: index4 strides dim3*dim2 and index3
                    // strides dim2. Example: dim4 4, dim3 3 and dim2 2 fill [1][2][3] from
                    // flat[3*6 + 2*2 + 1] = flat[23], the last element.
                    valuesInt[index2][index3][index4] = byteArray[index4 * dim3 * dim2 + index3 * dim2 + index2];
                }
            }
        }
        return valuesInt;
    }

    /**
     * Same axis reordering and copy as getByteValues3D, over ints.
     */
    private static int[][][] getIntValues3D(Array values, int dim0, int dim1) {
        if (dim0 != 2) {
            values = values.transpose(dim0, 2);
        }
        if (dim1 != 1 && !(dim0 == 1 && dim1 == 2)) {
            values = values.transpose(dim1 == 2 ? dim0 : dim1, 1);
        }
        final int[] shape = values.getShape();
        final int[] fieldValuesInt = (int[]) values.get1DJavaArray(DataType.INT);

        final int dim2 = shape[2];
        final int dim3 = shape[1];
        final int dim4 = shape[0];

        final int[][][] valuesInt = new int[dim2][dim3][dim4];
        for (int index3 = 0; index3 < dim3; index3++) {
            for (int index2 = 0; index2 < dim2; index2++) {
                for (int index4 = 0; index4 < dim4; index4++) {
                    valuesInt[index2][index3][index4] = fieldValuesInt[index4 * dim3 * dim2 + index3 * dim2 + index2];
                }
            }
        }
        return valuesInt;
    }

    /**
     * Same axis reordering and copy as getByteValues3D, over doubles.
     */
    private static double[][][] getDoubleValues3D(Array values, int dim0, int dim1) {
        if (dim0 != 2) {
            values = values.transpose(dim0, 2);
        }
        if (dim1 != 1 && !(dim0 == 1 && dim1 == 2)) {
            values = values.transpose(dim1 == 2 ? dim0 : dim1, 1);
        }
        final int[] shape = values.getShape();
        final double[] doubleArray = (double[]) values.get1DJavaArray(DataType.DOUBLE);

        final int dim2 = shape[2];
        final int dim3 = shape[1];
        final int dim4 = shape[0];

        final double[][][] valuesInt = new double[dim2][dim3][dim4];
        for (int index3 = 0; index3 < dim3; index3++) {
            for (int index2 = 0; index2 < dim2; index2++) {
                for (int index4 = 0; index4 < dim4; index4++) {
                    valuesInt[index2][index3][index4] = doubleArray[index4 * dim3 * dim2 + index3 * dim2 + index2];
                }
            }
        }
        return valuesInt;
    }

    /**
     * Same transpose and row-to-column rebuild as getByteValues2D, over ints.
     */
    private static int[][] getIntValues2D(Array values, int dim0) {
        int dim1;
        if (values.getShape().length == 2) {
            if (dim0 != 1) {
                values = values.transpose(0, 1);
            }
            dim1 = values.getShape()[1];
        } else {
            dim1 = 1;
        }
        final int[] fieldValuesInt = (int[]) values.get1DJavaArray(DataType.INT);
        final int dim2 = values.getShape()[0];

        final int[][] valuesInt = new int[dim1][dim2];
        for (int index1 = 0; index1 < dim1; index1++) {
            for (int index2 = 0; index2 < dim2; index2++) {
                valuesInt[index1][index2] = fieldValuesInt[index2 * dim1 + index1];
            }
        }
        return valuesInt;
    }

    /**
     * Same transpose and row-to-column rebuild as getByteValues2D, over doubles.
     */
    private static double[][] getDoubleValues2D(Array values, int dim0) {
        int dim1;
        if (values.getShape().length == 2) {
            if (dim0 != 1) {
                values = values.transpose(0, 1);
            }
            dim1 = values.getShape()[1];
        } else {
            dim1 = 1;
        }
        final double[] doubleArray = (double[]) values.get1DJavaArray(DataType.DOUBLE);
        final int dim2 = values.getShape()[0];

        final double[][] valuesInt = new double[dim1][dim2];
        for (int index1 = 0; index1 < dim1; index1++) {
            for (int index2 = 0; index2 < dim2; index2++) {
                valuesInt[index1][index2] = doubleArray[index2 * dim1 + index1];
            }
        }
        return valuesInt;
    }

    /**
     * Valid only for BOOLEAN or BYTE instances. D1 ignores stationIndex and ensembleIndex. In D2,
     * an ensembleIndex of -1 selects the row by stationIndex; otherwise stationIndex must be -1
     * and ensembleIndex selects it. Any other pairing reaches the IllegalStateException.
     */
    byte getByteValue(int timeIndex, int stationIndex, int ensembleIndex) {
        if (dim == Dimension.D1) {
            return byteValues[0][0][timeIndex];
        } else if (dim == Dimension.D2) {
            if (ensembleIndex == -1) {
                return byteValues[0][stationIndex][timeIndex];
            } else if (stationIndex == -1) {
                return byteValues[0][ensembleIndex][timeIndex];
            }
        } else if (dim == Dimension.D3) {
            // Station comes first, matching the axis order getByteValues3D builds from dim2Index
            // and dim3Index.
            return byteValues[stationIndex][ensembleIndex][timeIndex];
        }
        throw new IllegalStateException("Invalid combination of dimension " + dim + " and station index " + stationIndex + " and ensemble index " + ensembleIndex);
    }

    /**
     * Same lookup as getByteValue over the int array, for INTEGER and STRING instances. D3 is
     * checked before D2, which changes nothing because the cases exclude each other.
     */
    public int getIntValue(int timeIndex, int stationIndex, int ensembleIndex) {
        if (dim == Dimension.D1) {
            return intValues[0][0][timeIndex];
        } else if (dim == Dimension.D3) {
            return intValues[stationIndex][ensembleIndex][timeIndex];
        } else if (dim == Dimension.D2) {
            if (ensembleIndex == -1) {
                return intValues[0][stationIndex][timeIndex];
            } else if (stationIndex == -1) {
                return intValues[0][ensembleIndex][timeIndex];
            }
        }
        throw new IllegalStateException("Invalid combination of dimension " + dim + " and station index " + stationIndex + " and ensemble index " + ensembleIndex);
    }

    /**
     * Same lookup as getByteValue over the float array, for FLOAT instances.
     */
    float getFloatValue(int timeIndex, int stationIndex, int ensembleIndex) {
        if (dim == Dimension.D1) {
            return floatValues[0][0][timeIndex];
        } else if (dim == Dimension.D3) {
            return floatValues[stationIndex][ensembleIndex][timeIndex];
        } else if (dim == Dimension.D2) {
            if (ensembleIndex == -1) {
                return floatValues[0][stationIndex][timeIndex];
            } else if (stationIndex == -1) {
                return floatValues[0][ensembleIndex][timeIndex];
            }
        }
        throw new IllegalStateException("Invalid combination of dimension " + dim + " and station index " + stationIndex + " and ensemble index " + ensembleIndex);
    }

    /**
     * Same lookup as getByteValue over the double array, for DOUBLE and DATETIME instances.
     */
    double getDoubleValue(int timeIndex, int stationIndex, int ensembleIndex) {
        if (dim == Dimension.D1) {
            return doubleValues[0][0][timeIndex];
        } else if (dim == Dimension.D3) {
            return doubleValues[stationIndex][ensembleIndex][timeIndex];
        } else if (dim == Dimension.D2) {
            if (ensembleIndex == -1) {
                return doubleValues[0][stationIndex][timeIndex];
            } else if (stationIndex == -1) {
                return doubleValues[0][ensembleIndex][timeIndex];
            }
        }
        throw new IllegalStateException("Invalid combination of dimension " + dim + " and station index " + stationIndex + " and ensemble index " + ensembleIndex);
    }

    public VariableType getVarType() {
        return varType;
    }

    public ValueType getValueType() {
        return valueType;
    }

    public Dimension getDim() {
        return dim;
    }
}
