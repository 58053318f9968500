/*
 * Copies chosen variables of a netCDF file into a CSV file, one column per variable and one row
 * per element. exportToCsv reads each variable fully into memory, checks that the sizes agree, and
 * writes a header row followed by the data rows.
 */
package nl.ixvodex.netcdf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import nl.ixvodex.util.Transaction;
import nl.ixvodex.util.io.LineWriter;

import ucar.ma2.Array;
import ucar.ma2.ArrayChar;
import ucar.ma2.DataType;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDatasets;

/**
 * Converts *.nc file to .csv.
 */
public final class NetcdfToCsvUtils {

    private NetcdfToCsvUtils() {
    }


    /**
     * The variables must exist and all have the same row count, or an IllegalArgumentException is
     * thrown. CHAR variables are read as one string per row. The transaction is committed only
     * after the last row. With no names given, size stays -1 and only an empty header line is
     * written.
     */
    public static void exportToCsv( File ncFile, File csvFile, String... vars ) throws IOException {
        if ( ncFile == null ) throw new IllegalArgumentException( "ncFile == null" );
        if ( csvFile == null ) throw new IllegalArgumentException( "csvFile == null" );

        NetcdfFile netcdfFile = NetcdfDatasets.openFile( ncFile.getAbsolutePath(), null );
        try {
            int size = -1;

            Variable[] variables = new Variable[vars.length];
            Array[] arrs = new Array[vars.length];
            ArrayChar[] arrAsStrings = new ArrayChar[vars.length];
            for ( int i = 0; i < variables.length; i++ ) {
                String varName = vars[i];
                Variable var = netcdfFile.findVariable( varName );
                if ( var == null ) throw new IllegalArgumentException( "Can not find variable " + varName );
                variables[i] = var;
                if ( size == -1 ) size = getSize( var );
                else if ( size != getSize( var ) )
                    throw new IllegalArgumentException( "All variables should have the same number of elements" );

                arrs[i] = variables[i].read();
                // Char data is remembered separately so that a whole row can be read as one string
                // instead of one character.
                arrAsStrings[i] = arrs[i] instanceof ArrayChar ? (ArrayChar) arrs[i] : null;
            }

            try (
                    Transaction t = new Transaction();
                    LineWriter writer = new LineWriter( csvFile, Charset.defaultCharset(), t )
            ) {
                writer.writeLine( vars, ',' );

                String[] strs = new String[vars.length];
                for ( int ir = 0; ir < size; ir++ ) {
                    for ( int iv = 0; iv < arrs.length; iv++ ) {
                        if ( arrAsStrings[iv] != null ) strs[iv] = arrAsStrings[iv].getString( ir );
                        else strs[iv] = arrs[iv].getObject( ir ).toString();
                    }
                    writer.writeLine( strs, ',' );
                }
                t.commit();
            }
        } finally {
            // The source file is closed even when validation or writing fails.
            netcdfFile.close();
        }
    }


    /**
     * A CHAR variable counts rows along its first dimension: a (10, 30) char variable gives 10
     * rows, not 300.
     */
    private static int getSize( Variable var ) {
        if ( var.getDataType() == DataType.CHAR ) return var.getDimension( 0 ).getLength();
        else return (int) var.getSize();
    }


}
