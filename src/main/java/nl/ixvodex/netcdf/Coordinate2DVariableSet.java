package nl.ixvodex.netcdf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.write.NetcdfFormatWriter;

/**
 * 2D coordinate variables.
 *
 * <p>The coordinate variables x and y are canonical coordinates variables or,
 * for geographic coordinate system, longitude and latitude.
 *
 * <p>The coordinate bounds variables x_bounds and y_bounds are guaranteed to be non-null
 * if both exist, and are null if both don't exist. The coordinate bounds
 * variables are 2D: the first axis employs spatial ordering, and the second
 * axis holds the bounds of the individual corners.
 *
 */
public final class Coordinate2DVariableSet
{
   private final Variable xCoordinatesVariable;
   private final Variable yCoordinatesVariable;
   private final boolean latitudeLongitude;
   private Variable boundsXCoordinatesVariable = null;
   private Variable boundsYCoordinatesVariable = null;

   /**
    * Creates a new coordinate variable set.
    * <p/>
    * @param netcdfFile the Netcdf file.
    * <p/>
    * @param coordinateVariableNames the names that identify the x and y coordinate variables.
    *
    * @throws IllegalArgumentException if the netcdfFile is null.
    * @throws IllegalArgumentException if the coordinateVariableNames is null.
    * @throws Exception if invalid netCDF network common data form file.
    */
   public Coordinate2DVariableSet( NetcdfFile netcdfFile,
                                   String[] coordinateVariableNames )
      throws Exception
   {
      if ( netcdfFile == null )
         throw new IllegalArgumentException( "netcdfFile == null" );
      if ( coordinateVariableNames == null )
         throw new IllegalArgumentException( "coordinateVariableNames == null" );

      // Latitude and longitude take precedence: the set is geographic only when both are found;
      // otherwise both x and y variables are required.
      final Variable latitudeVariable = NetcdfUtils.getLatitudeCoordinateVariable( netcdfFile, coordinateVariableNames );
      final Variable longitudeCoordinateVariable = NetcdfUtils.getLongitudeCoordinateVariable( netcdfFile, coordinateVariableNames );

      if ( ( latitudeVariable != null ) && ( longitudeCoordinateVariable != null ) )
      {
         xCoordinatesVariable = longitudeCoordinateVariable;
         yCoordinatesVariable = latitudeVariable;
         latitudeLongitude = true;
      }
      else
      {
         // These locals shadow the final fields so both can be checked before either field is
         // assigned; if either is missing the constructor throws rather than leaving a half-filled
         // set.
         final Variable xCoordinatesVariable = NetcdfUtils.getXCoordinateVariable( netcdfFile, coordinateVariableNames );
         final Variable yCoordinatesVariable = NetcdfUtils.getYCoordinateVariable( netcdfFile, coordinateVariableNames );
         if ( ( xCoordinatesVariable == null ) || ( yCoordinatesVariable == null ) )
            throw new Exception( "Invalid NetCDF file: Cannot find valid coordinate variables with names " + Arrays.asList( coordinateVariableNames ) + " in NetCDF file " + netcdfFile.getLocation() );
         this.xCoordinatesVariable = xCoordinatesVariable;
         this.yCoordinatesVariable = yCoordinatesVariable;
         latitudeLongitude = false;
      }

      // Bounds are looked up for whichever pair was chosen above, so in the geographic case these
      // are the longitude and latitude bounds.
      final Variable boundsXCoordinatesVariable = NetcdfUtils.getBoundsVariableForVariable( netcdfFile, xCoordinatesVariable );
      final Variable boundsYCoordinatesVariable = NetcdfUtils.getBoundsVariableForVariable( netcdfFile, yCoordinatesVariable );

      // Bounds are kept only as a pair and a single one is rejected. So both bounds fields are
      // either null or non-null together, which the asserts in the other methods rely on.
      if ( ( boundsXCoordinatesVariable != null ) && ( boundsYCoordinatesVariable != null ) )
      {
         this.boundsXCoordinatesVariable = boundsXCoordinatesVariable;
         this.boundsYCoordinatesVariable = boundsYCoordinatesVariable;
      }
      else
      {
         if ( boundsXCoordinatesVariable != null )
            throw new Exception( "Invalid NetCDF file: for coordinate variables " + xCoordinatesVariable.getFullName() + " and " + yCoordinatesVariable.getFullName() + " found x bounds coordinates variable but no y bounds coordinates variable in NetCDF file " + netcdfFile.getLocation() );
         if ( boundsYCoordinatesVariable != null )
            throw new Exception( "Invalid NetCDF file: for coordinate variables " + xCoordinatesVariable.getFullName() + " and " + yCoordinatesVariable.getFullName() + " found y bounds coordinates variable but no x bounds coordinates variable in NetCDF file " + netcdfFile.getLocation() );
      }
   }

   /**
    * Returns a list with all coordinate variables.
    * The list will contain the x and y variables. If x_bounds and y_bounds
    * also exist, they will also be included. Never null.
    */
   public List<Variable> getAllVariables()
   {
      // The order is fixed: x, y, then x bounds and y bounds when present.
      final List<Variable> variablesList = new ArrayList<>();
      variablesList.add( xCoordinatesVariable );
      variablesList.add( yCoordinatesVariable );
      if ( boundsXCoordinatesVariable != null )
      {
         assert boundsYCoordinatesVariable != null;
         variablesList.add( boundsXCoordinatesVariable );
         variablesList.add( boundsYCoordinatesVariable );
      }
      return variablesList;
   }

   /**
    * Adds a copy of the coordinate variables to the netCDF file builder.
    *
    * @param netcdfFormatWriterBuilder the netCDF file builder.
    * @param prefix the prefix of the new coordinate variable names.
    * @param coordinatesDimension the dimension used the coordinate variables.
    * @return the names of the new variables with a space as separator.
    */
   public String addCopyToNetcdfFile( NetcdfFormatWriter.Builder<?> netcdfFormatWriterBuilder,
                                      String prefix,
                                      Dimension coordinatesDimension )
   {
      // Example: prefix "grid" gives "grid_x" and "grid_y", and the method returns "grid_x
      // grid_y".
      final String newXCoordinateVariableName = prefix + "_x";
      final String newYCoordinateVariableName = prefix + "_y";

      final StringBuilder variableNames = new StringBuilder();
      variableNames.append( newXCoordinateVariableName );
      variableNames.append( " " );
      variableNames.append( newYCoordinateVariableName );

      // The new variable is 1D over the supplied dimension, whatever the rank of the source
      // variable.
      final Variable.Builder xCoordinateVariableBuilder = netcdfFormatWriterBuilder.addVariable(
         newXCoordinateVariableName,
         xCoordinatesVariable.getDataType(),
         Collections.singletonList( coordinatesDimension ) );
      NetcdfUtils.copyAttributes( xCoordinatesVariable, xCoordinateVariableBuilder, netcdfFormatWriterBuilder.getFormat() );

      final Variable.Builder yCoordinateVariableBuilder = netcdfFormatWriterBuilder.addVariable(
         newYCoordinateVariableName,
         yCoordinatesVariable.getDataType(),
         Collections.singletonList( coordinatesDimension ) );
      NetcdfUtils.copyAttributes( yCoordinatesVariable, yCoordinateVariableBuilder, netcdfFormatWriterBuilder.getFormat() );

      if ( boundsXCoordinatesVariable != null )
      {
         assert boundsYCoordinatesVariable != null;

         // One vertex dimension is shared by both bounds copies and sized from the second axis of
         // the x bounds, so the y bounds must have the same vertex count. Example: prefix "grid"
         // gives "nMaxgrid_bounds".
         final String maxPolygonVertexDimensionName = "nMax" + prefix + "_bounds";
         final Dimension maxPolygonVertexDimension = NetcdfUtils.getNewDimension( netcdfFormatWriterBuilder, maxPolygonVertexDimensionName, boundsXCoordinatesVariable.getDimension( 1 ).getLength() );

         final String newXBoundsCoordinateVariableName = prefix + "_bounds_x";
         final Variable.Builder boundsXVariableBuilder = netcdfFormatWriterBuilder.addVariable(
            newXBoundsCoordinateVariableName,
            boundsXCoordinatesVariable.getDataType(),
            Arrays.asList( coordinatesDimension, maxPolygonVertexDimension ) );
         NetcdfUtils.copyAttributes( boundsXCoordinatesVariable, boundsXVariableBuilder, netcdfFormatWriterBuilder.getFormat() );
         // Links the new x variable by name to its new bounds variable.
         xCoordinateVariableBuilder.addAttribute( new Attribute( "bounds", boundsXVariableBuilder.getFullName() ) );

         final String newYBoundsCoordinateVariableName = prefix + "_bounds_y";
         final Variable.Builder boundsYVariableBuilder = netcdfFormatWriterBuilder.addVariable(
            newYBoundsCoordinateVariableName,
            boundsYCoordinatesVariable.getDataType(),
            Arrays.asList( coordinatesDimension, maxPolygonVertexDimension ) );
         NetcdfUtils.copyAttributes( boundsYCoordinatesVariable, boundsYVariableBuilder, netcdfFormatWriterBuilder.getFormat() );
         yCoordinateVariableBuilder.addAttribute( new Attribute( "bounds", boundsYVariableBuilder.getFullName() ) );
      }

      return variableNames.toString();
   }

   /**
    * Copies values pairwise from the source set into this set's variables. The source must have
    * bounds whenever this set has bounds.
    */
   public void copyValues( NetcdfFormatWriter netcdfFormatWriter,
                           Coordinate2DVariableSet sourceCoordinateVariables )
      throws Exception
   {
      NetcdfUtils.copyValues( netcdfFormatWriter, this.xCoordinatesVariable, sourceCoordinateVariables.xCoordinatesVariable );
      NetcdfUtils.copyValues( netcdfFormatWriter, this.yCoordinatesVariable, sourceCoordinateVariables.yCoordinatesVariable );
      if ( boundsXCoordinatesVariable != null )
      {
         assert boundsYCoordinatesVariable != null;
         NetcdfUtils.copyValues( netcdfFormatWriter, this.boundsXCoordinatesVariable, sourceCoordinateVariables.boundsXCoordinatesVariable );
         NetcdfUtils.copyValues( netcdfFormatWriter, this.boundsYCoordinatesVariable, sourceCoordinateVariables.boundsYCoordinatesVariable );
      }
   }

   /**
    * Checks if the coordinate variables are in a latitude/longitude geographic
    * coordinates system. If true, the x coordinates are longitudes and the y
    * coordinates are latitudes; otherwise, the x and y coordinates are canonical.
    */
   public boolean isLatitudeLongitude()
   {
      return latitudeLongitude;
   }

   /**
    * Returns the number of coordinates in each coordinate variable.
    * The coordinate count matches the length of the first dimension of the
    * x coordinates variable.
    */
   public int getCoordinateCount()
   {
      // Taken from the first dimension of x only; y is not checked.
      return xCoordinatesVariable.getDimension( 0 ).getLength();
   }

   /**
    * Loads the x coordinates values.
    * Never null, might have length 0.
    */
   public double[] getXCoordinates()
      throws IOException
   {
      // Reads the whole variable and flattens it in row-major order.
      return ( double[] ) xCoordinatesVariable.read().get1DJavaArray( DataType.DOUBLE );
   }

   /**
    * Loads the y coordinates values.
    * Never null, might have length 0.
    */
   public double[] getYCoordinates()
      throws IOException
   {
      return ( double[] ) yCoordinatesVariable.read().get1DJavaArray( DataType.DOUBLE );
   }

   /**
    * Loads and returns the bounds of the x coordinate values.
    * Returns null if the x_bounds variable does not exist.
    */
   public double[] getBoundsXCoordinates()
      throws IOException
   {
      // Flattened row-major: for N cells with M vertexes, cell i occupies i*M to i*M+M-1. Example:
      // N=3 and M=4 give 12 values, with cell 1 at 4..7.
      return ( boundsXCoordinatesVariable == null ? null : ( double[] ) boundsXCoordinatesVariable.read().get1DJavaArray( DataType.DOUBLE ) );
   }

   /**
    * Loads and returns the bounds of the y coordinate values.
    * Returns null if the y_bounds variable does not exist.
    */
   public double[] getBoundsYCoordinates()
      throws IOException
   {
      return ( boundsYCoordinatesVariable == null ? null : ( double[] ) boundsYCoordinatesVariable.read().get1DJavaArray( DataType.DOUBLE ) );
   }

   /**
    * Returns the number of vertexes per cell.
    * Requires the x_bounds coordinates variable to exist.
    */
   public int getMaxBounds()
   {
      // Throws NullPointerException when there are no bounds.
      return boundsXCoordinatesVariable.getShape( 1 );
   }

   /**
    * Returns the missing value of the logical x bounds coordinates variable.
    * Returns NaN if the x_bounds coordinates variable does not exist.
    */
   public double getBoundsXMissingValue()
   {
      // Here NaN means there are no bounds; it is not a missing value read from the file.
      return ( boundsXCoordinatesVariable == null ? Double.NaN : NetcdfUtils.getMissingValueDouble( boundsXCoordinatesVariable ) );
   }

   /**
    * Returns the missing value of the logical y bounds coordinates variable.
    * Returns NaN if the y_bounds coordinates variable does not exist.
    */
   public double getBoundsYMissingValue()
   {
      return ( boundsYCoordinatesVariable == null ? Double.NaN : NetcdfUtils.getMissingValueDouble( boundsYCoordinatesVariable ) );
   }
}
