/*
 * Wraps one UGRID location index set variable. On construction it checks that the cf_role is
 * location_index_set, then reads the name of the mesh it refers to, its stagger location and, when
 * present, a pair of coordinate variables. The constructor runs these steps in that order, and any
 * failure aborts it with an exception. addCopyToNetcdfFile defines a renamed copy of the index
 * variable, with its dimension and coordinates, on a NetCDF writer builder. copyValues later moves
 * the data of a structurally matching source set through a built writer, so definitions come
 * before values.
 */
package nl.ixvodex.netcdf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.ixvodex.util.TextUtils;

import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.write.NetcdfFormatWriter;

public final class UGridLocationIndexSet
{
    private final Variable locationIndexSetVariable;
    private final String meshTopologyVariableName;
    /**
     * One of node, edge, face or volume. It is matched case-insensitively but stored with the
     * file's own casing.
     */
    private final String staggerLocation;
    /**
     * Stays null when the variable has no coordinates attribute. getAllVariables,
     * addCopyToNetcdfFile and copyValues each check for that.
     */
    private Coordinate2DVariableSet coordinateVariableSet = null;

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    public UGridLocationIndexSet( NetcdfFile netcdfFile, Variable locationIndexSetVariable ) throws Exception
    {
        if( netcdfFile == null )
            throw new IllegalArgumentException( "netcdfFile == null" );

        if( locationIndexSetVariable == null )
            throw new IllegalArgumentException( "locationIndexSetVariable == null" );

        // Validate the Location index set variable
        validateLocationIndexSetVariable( netcdfFile, locationIndexSetVariable );
        // Assigned only after validation has passed. The mesh name, stagger location and
        // coordinates are read afterwards, so a variable with the wrong role fails with the
        // cf_role message rather than a missing-attribute message.
        this.locationIndexSetVariable = locationIndexSetVariable;

        // Read the mesh topology variable name
        this.meshTopologyVariableName = getMeshTopologyVariableName(netcdfFile, locationIndexSetVariable);

        // Read the stagger location
        this.staggerLocation = getStaggerLocation( netcdfFile, locationIndexSetVariable );

        // Store optional coordinate variables
        storeCoordinateVariables( netcdfFile, locationIndexSetVariable );
    }

    // -------------------------------------------------------------------------
    // Static utility methods
    // -------------------------------------------------------------------------

    private static void validateLocationIndexSetVariable( NetcdfFile netcdfFile, Variable locationIndexSetVariable )
        throws Exception
    {
        final String cfRole = NetcdfUtils.getAttributeStringValue( locationIndexSetVariable, "cf_role" );
        // equalsIgnoreCase on a null cf_role returns false, so a missing attribute is rejected the
        // same way as a wrong value.
        if (!"location_index_set".equalsIgnoreCase( cfRole ) )
            throw new Exception( "Config.Error: Variable with name " + locationIndexSetVariable.getFullName() + " is not a valid location index set variable (it does not have attribute cf_role with value location_index_set) in NetCDF file " + netcdfFile.getLocation() );
    }

    private static String getMeshTopologyVariableName( NetcdfFile netcdfFile, Variable locationIndexSetVariable )
        throws Exception
    {
        final String meshVariableName = NetcdfUtils.getAttributeStringValue( locationIndexSetVariable, "mesh");
        // Only the attribute's presence is checked; the named mesh variable is not looked up in
        // the file here.
        if( meshVariableName == null )
            throw new Exception( "Invalid NetCDF file: location index set variable " + locationIndexSetVariable.getFullName() + " does not have a valid value for attribute mesh in NetCDF file " + netcdfFile.getLocation() );

        return meshVariableName;
    }

    private static String getStaggerLocation( NetcdfFile netcdfFile, Variable locationIndexSetVariable ) throws Exception
    {
        final String location = NetcdfUtils.getAttributeStringValue(locationIndexSetVariable, "location" );
        // A null location fails all four comparisons and is rejected too. For example
        // location="Face" passes and is kept as Face.
        if (!"node".equalsIgnoreCase( location ) && !"edge".equalsIgnoreCase( location ) && !"face".equalsIgnoreCase( location ) && !"volume".equalsIgnoreCase( location ))
            throw new Exception( "Invalid NetCDF file: location index set variable " + locationIndexSetVariable.getFullName() + " does not have a valid value for attribute location in NetCDF file " + netcdfFile.getLocation() );

        return location;
    }

    private void storeCoordinateVariables( NetcdfFile netcdfFile, Variable locationIndexSetVariable )
        throws Exception
    {
        final String coordinatesAttributeValue = NetcdfUtils.getAttributeStringValue( locationIndexSetVariable, "coordinates" );
        // Coordinates are optional: without the attribute, coordinateVariableSet remains null.
        if( coordinatesAttributeValue == null )
            return;

        final String[] coordNames = TextUtils.split( coordinatesAttributeValue, ' ' );
        // Names are split on single spaces. For example "lon lat" gives two names and passes,
        // while "x y z" gives three and is reported as 3D coordinates.
        if( coordNames.length != 2 )
        {
            throw new Exception( "Config.Error: Delft-FEWS only supports meshes with 2D coordinates. Attribute coordinates='" +
                coordinatesAttributeValue + "' of location index set variable " + locationIndexSetVariable.getFullName() + " contains " +
                coordNames.length + "D coordinates in NetCDF file " + netcdfFile.getLocation() );
        }

        this.coordinateVariableSet = new Coordinate2DVariableSet( netcdfFile, coordNames );
    }

    // -------------------------------------------------------------------------
    // Properties
    // -------------------------------------------------------------------------

    public String getMeshTopologyVariableName()
    {
        return meshTopologyVariableName;
    }

    public String getStaggerLocation()
    {
        return staggerLocation;
    }

    public Coordinate2DVariableSet getCoordinateVariableSet()
    {
        return coordinateVariableSet;
    }

    /** Returns a new list with all variables from this location index set */
    public List<Variable> getAllVariables()
    {
        final List<Variable> variables = new ArrayList<Variable>();
        // The index variable always comes first, followed by any coordinate variables.
        variables.add( locationIndexSetVariable );

        if ( coordinateVariableSet != null )
            variables.addAll( coordinateVariableSet.getAllVariables() );
        return variables;
    }


    public void addCopyToNetcdfFile( NetcdfFormatWriter.Builder netcdfBuilder, String locationIndexSetName, String meshTopologyVariableName )
    {
        // The new dimension is named by putting n before the new name, so stations gives
        // nstations. Its length comes from the source variable's first dimension, so the copy is
        // always one-dimensional.
        final Dimension dimension = NetcdfUtils.getNewDimension( netcdfBuilder, "n" + locationIndexSetName, locationIndexSetVariable.getDimension( 0 ).getLength() );

        final Variable.Builder newVariableBuilder = netcdfBuilder.addVariable( locationIndexSetName, locationIndexSetVariable.getDataType(), Collections.singletonList( dimension ) );

        NetcdfUtils.copyAttributes( locationIndexSetVariable, newVariableBuilder, netcdfBuilder.getFormat() );
        // Added after the copied attributes so that the copy refers to the mesh under the name
        // chosen by the caller.
        newVariableBuilder.addAttribute( new Attribute( "mesh", meshTopologyVariableName ) );
        if( coordinateVariableSet != null )
        {
            // Coordinate copies share the index set's dimension, and the returned string becomes
            // the copy's coordinates attribute.
            final String coordinateVariablesNameSpace = coordinateVariableSet.addCopyToNetcdfFile( netcdfBuilder, locationIndexSetName, dimension );
            newVariableBuilder.addAttribute( new Attribute( "coordinates", coordinateVariablesNameSpace ) );
        }
    }

    public void copyValues( NetcdfFormatWriter writer, UGridLocationIndexSet sourceLocationIndexSet )
        throws Exception
    {
        // The source is expected to match this set's structure: whenever this set has coordinates,
        // the source's coordinate set is passed along as well.
        NetcdfUtils.copyValues( writer, locationIndexSetVariable, sourceLocationIndexSet.locationIndexSetVariable );

        if( coordinateVariableSet != null )
            coordinateVariableSet.copyValues( writer, sourceLocationIndexSet.coordinateVariableSet );
    }

}
