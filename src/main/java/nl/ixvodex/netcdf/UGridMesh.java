/*
 * Represents one UGRID mesh topology variable together with the variables it names through
 * attributes: up to four coordinate sets, up to nine connectivity or shape variables, and an
 * optional boundary node connectivity variable with its ancillary variables. The constructor
 * validates the mesh variable and then resolves each attribute against the file. It throws when a
 * named variable is absent or a coordinate attribute does not list exactly two names.
 * addCopyToNetcdfFile defines a renamed scalar mesh variable and renamed copies of every resolved
 * variable on a writer builder, pointing the mesh attributes at the new names. copyValues later
 * transfers data from a source mesh of the same structure, matching variables by attribute name
 * and ancillaries by position.
 */
package nl.ixvodex.netcdf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.ixvodex.util.TextUtils;

import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.write.NetcdfFormatWriter;

/**
 * Delft-FEWS only support meshes with 2D coordinates.
 */
public final class UGridMesh
{
    /**
     * Attribute names whose value lists coordinate variable names. Each one present becomes a
     * Coordinate2DVariableSet stored under that attribute name.
     */
    private static final String[] COORDINATE_VARIABLES_ATTRIBUTE_NAMES = new String[]{
        "node_coordinates",
        "edge_coordinates",
        "face_coordinates",
        "volume_coordinates"};

    /**
     * Attribute names whose value is the name of exactly one variable; there are nine, looked up
     * in this order.
     */
    private static final String[] SINGLE_VARIABLE_ATTRIBUTE_NAMES = new String[]{
        "edge_node_connectivity",
        "face_node_connectivity",
        "face_edge_connectivity",
        "face_face_connectivity",
        "volume_node_connectivity",
        "volume_edge_connectivity",
        "volume_face_connectivity",
        "volume_volume_connectivity",
        "volume_shape_type" };

    private final Variable meshVariable;
    /**
     * These LinkedHashMaps keep the array order above, which fixes the order used by
     * getAllVariables, addCopyToNetcdfFile and copyValues. An absent attribute leaves no entry.
     */
    private final Map<String,Variable> singleVariableAttributesMap = new LinkedHashMap<String, Variable>();
    private final Map<String, Coordinate2DVariableSet> coordinateVariableAttributesMap = new LinkedHashMap<String, Coordinate2DVariableSet>();

    /**
     * Both stay null when the mesh has no boundary_node_connectivity attribute. Wherever the
     * ancillary list is used, it is first checked for null and emptiness.
     */
    private Variable boundaryNodeConnectivityVariable = null;
    private ArrayList<Variable> boundaryNodeConnectivityAncillaryVariables = null;

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    public UGridMesh( NetcdfFile netcdfFile, Variable meshVariable )
        throws Exception
    {
        if( netcdfFile == null )
            throw new IllegalArgumentException( "netcdfFile == null" );

        if( meshVariable == null )
            throw new IllegalArgumentException( "meshVariable == null" );

        // Validate the mesh variable
        validateMeshVariable( meshVariable, netcdfFile.getLocation() );
        // Set only after validation passes. Each store step that follows may throw, and since the
        // exception leaves the constructor, no partly filled mesh reaches the caller.
        this.meshVariable = meshVariable;

        // Store optional coordinate variables
        storeCoordinateVariables( netcdfFile, meshVariable );

        // Store optional single value variables
        storeSingleVariables( netcdfFile, meshVariable );

        // Store boundary node connectivity variable
        storeBoundaryNodeConnectivityVariable( netcdfFile, meshVariable );
    }

    // -------------------------------------------------------------------------
    // Constructor methods
    // -------------------------------------------------------------------------

    private static void validateMeshVariable( Variable meshVariable, String netCdfLocation )
        throws Exception
    {
        // Check cf_role
        final String cfRole = NetcdfUtils.getAttributeStringValue( meshVariable, "cf_role" );
        // A missing cf_role gives null, which equalsIgnoreCase treats as not equal, so it fails
        // here as well.
        if( !"mesh_topology".equalsIgnoreCase( cfRole ) )
            throw new Exception( "Config.Error: Variable with name " + meshVariable.getFullName() + " is not a valid mesh variable (it does not have attribute cf_role with value mesh_topology) in NetCDF file " + netCdfLocation );

        // Check topology dimension
        final int topologyDimensionAttributeValue = NetcdfUtils.getAttributeIntegerValue( meshVariable, "topology_dimension" );
        // Integer.MIN_VALUE is treated as the marker for a missing or unreadable value. Any other
        // integer, such as 2 or 7, passes, since the range is not checked.
        if( topologyDimensionAttributeValue == Integer.MIN_VALUE )
        {
            throw new Exception( "Invalid NetCDF file: Mesh variable with name " + meshVariable.getFullName() +
                " has no valid value for attribute topology_dimension in NetCDF file " + netCdfLocation );
        }
    }

    private void storeCoordinateVariables( NetcdfFile netcdfFile, Variable meshVariable )
        throws Exception
    {
        // Each of the four attributes is handled on its own: absent ones are skipped, and a
        // malformed one aborts the constructor.
        for( String coordinateVariablesAttributeName : COORDINATE_VARIABLES_ATTRIBUTE_NAMES )
            storeCoordinateVariables( netcdfFile, meshVariable, coordinateVariablesAttributeName );
    }

    private void storeCoordinateVariables( NetcdfFile netcdfFile, Variable meshVariable, String coordinateVariablesAttributeName )
        throws Exception
    {
        final String coordinatesAttributeValue = NetcdfUtils.getAttributeStringValue( meshVariable, coordinateVariablesAttributeName );
        if( coordinatesAttributeValue == null )
            return;

        // For example node_coordinates="node_x node_y" splits into two names and is accepted. A
        // single name such as "node_x" gives length 1 and is reported as 1D.
        final String[] coordNames = TextUtils.split( coordinatesAttributeValue, ' ' );

        if( coordNames.length != 2 )
        {
            throw new Exception( "Config.Error: Delft-FEWS only supports meshes with 2D coordinates. Attribute " + coordinateVariablesAttributeName + "='" +
                coordinatesAttributeValue + "' of mesh variable " + meshVariable.getFullName() + " contains " +
                coordNames.length + "D coordinates in NetCDF file " + netcdfFile.getLocation() );
        }
        // Keyed by the attribute name so that copyValues and getCoordinateVariableSet can find the
        // set again and pair it with a source mesh.
        coordinateVariableAttributesMap.put( coordinateVariablesAttributeName, new Coordinate2DVariableSet( netcdfFile, coordNames ) );
    }

    private void storeSingleVariables( NetcdfFile netcdfFile, Variable meshVariable )
        throws Exception
    {
        for ( String singleVariableAttributeName : SINGLE_VARIABLE_ATTRIBUTE_NAMES )
        {
            final String singleVariableAttributeValue = NetcdfUtils.getAttributeStringValue( meshVariable, singleVariableAttributeName );
            if ( singleVariableAttributeValue == null )
                continue;

            // The attribute value is used directly as the variable's full name. A present
            // attribute that names nothing in the file is an error, not skipped.
            final Variable variable = netcdfFile.findVariable( singleVariableAttributeValue );

            if( variable == null )
                throw new Exception( "Invalid NetCDF file: attribute " + singleVariableAttributeName +
                    " of mesh variable " + meshVariable.getFullName() + " in NetCDF file " + netcdfFile.getLocation() +
                    " refers to variable with name '" + singleVariableAttributeValue + "' but this variable was not found in the NetCDF file."
                );

            singleVariableAttributesMap.put( singleVariableAttributeName, variable );
        }
    }

    private void storeBoundaryNodeConnectivityVariable( NetcdfFile netcdfFile, Variable meshVariable )
        throws Exception
    {
        final String boundaryNodeConnectivityAttributeValue = NetcdfUtils.getAttributeStringValue( meshVariable, "boundary_node_connectivity" );
        if ( boundaryNodeConnectivityAttributeValue == null )
            return;

        // Looked up by full name like the single variables; ancillaries are collected only once
        // the boundary variable is found.
        boundaryNodeConnectivityVariable = netcdfFile.findVariable( boundaryNodeConnectivityAttributeValue );
        if( boundaryNodeConnectivityVariable == null )
            throw new Exception( "Invalid NetCDF file: attribute boundary_node_connectivity" +
                " of variable " + meshVariable.getFullName() + " in NetCDF file " + netcdfFile.getLocation() +
                " refers to variable with name '" + boundaryNodeConnectivityAttributeValue + "' but this variable was not found in the NetCDF file."
            );

        // The ancillary variables are gathered at construction so that they can be copied
        // alongside the boundary variable and paired by position in copyValues.
        boundaryNodeConnectivityAncillaryVariables = NetcdfUtils.getAncillaryVariablesForVariable( netcdfFile, boundaryNodeConnectivityVariable );
    }

    // -------------------------------------------------------------------------
    // Accessor methods
    // -------------------------------------------------------------------------

    /** Returns a new list with all variables from this mesh */
    public List<Variable> getAllVariables()
    {
        final List<Variable> variables = new ArrayList<Variable>();
        // Order: the mesh variable, then coordinate variables in attribute order, then single
        // variables in attribute order, then the boundary variable and its ancillaries.
        variables.add( meshVariable );

        for ( Coordinate2DVariableSet coordinateVariableSet : coordinateVariableAttributesMap.values() )
            variables.addAll( coordinateVariableSet.getAllVariables() );

        variables.addAll( singleVariableAttributesMap.values() );

        if ( boundaryNodeConnectivityVariable != null )
        {
            variables.add( boundaryNodeConnectivityVariable );
            if ( boundaryNodeConnectivityAncillaryVariables != null )
                variables.addAll( boundaryNodeConnectivityAncillaryVariables );
        }
        return variables;
    }

    /**
     * Defines the copy on a builder only, without values. The mesh variable becomes a scalar with
     * an empty dimension list under the caller's name, its attributes are copied, and the loops
     * below add attributes naming the renamed copies.
     */
    public void addCopyToNetcdfFile( NetcdfFormatWriter.Builder netcdfBuilder, String meshTopologyVariableName )
    {
        // Clone meshVariable in netcdfFile
        final Variable.Builder newMeshVariableBuilder = netcdfBuilder.addVariable( meshTopologyVariableName, meshVariable.getDataType(), new ArrayList<Dimension>() );

        // Copy the attributes
        NetcdfUtils.copyAttributes( meshVariable, newMeshVariableBuilder, netcdfBuilder.getFormat() );

        // Copy the coordinate attributes
        for( Map.Entry<String, Coordinate2DVariableSet> coordinateVariableSetEntry : coordinateVariableAttributesMap.entrySet() )
        {
            final String coordinateVariablesAttributeName = coordinateVariableSetEntry.getKey();
            final Coordinate2DVariableSet coordinateVariableSet = coordinateVariableSetEntry.getValue();

            // Dimension names come from the attribute name and the new mesh name. Exactly one is
            // expected, but this is checked only by an assert that is inactive unless assertions
            // are enabled, and only the first name is used.
            final String[] dimensionNames = UnstructuredGridGeometryUtils.getDimensionNamesForVariable( coordinateVariablesAttributeName, meshTopologyVariableName );
            assert( dimensionNames.length == 1 );
            // Its length is the number of coordinates in the source set, so the copied coordinate
            // variables share this dimension.
            final Dimension coordinateVariablesDimension = NetcdfUtils.getNewDimension( netcdfBuilder, dimensionNames[0], coordinateVariableSet.getCoordinateCount() );

            final String meshCoordinateVariablesName = UnstructuredGridGeometryUtils.getNameForVariable( coordinateVariablesAttributeName, meshTopologyVariableName );
            final String coordinateVariablesNameSpace = coordinateVariableSet.addCopyToNetcdfFile( netcdfBuilder, meshCoordinateVariablesName, coordinateVariablesDimension );
            // The attribute on the copy is set to the string returned by the coordinate set's own
            // copy.
            newMeshVariableBuilder.addAttribute( new Attribute( coordinateVariablesAttributeName, coordinateVariablesNameSpace ) );
        }

        // Copy the single values variables
        for ( Map.Entry<String, Variable> singleVariableAttributeEntry : singleVariableAttributesMap.entrySet() )
        {
            final String singleVariableAttributeName = singleVariableAttributeEntry.getKey();
            final Variable singleVariable = singleVariableAttributeEntry.getValue();

            // Create the new variable dimensions
            final String[] dimensionNames = UnstructuredGridGeometryUtils.getDimensionNamesForVariable( singleVariableAttributeName, meshTopologyVariableName );
            // One new dimension is made per returned name. Dimension i takes its length from
            // dimension i of the source variable, so the source needs at least as many dimensions
            // as there are names.
            final Dimension[] newDimensions = new Dimension[ dimensionNames.length ];
            for( int i = 0; i < newDimensions.length; i++ )
            {
                newDimensions[i] = NetcdfUtils.getNewDimension( netcdfBuilder, dimensionNames[i], singleVariable.getDimension( i ).getLength() );
            }

            final String meshSingleVariableName = UnstructuredGridGeometryUtils.getNameForVariable( singleVariableAttributeName, meshTopologyVariableName );
            // The copy keeps the source's data type and attributes but gets a name derived from
            // the attribute and the new mesh name, and that name is then stored in the mesh
            // attribute.
            final Variable.Builder meshSingleVariableBuilder = netcdfBuilder.addVariable( meshSingleVariableName, singleVariable.getDataType(), Arrays.asList( newDimensions ) );
            NetcdfUtils.copyAttributes( singleVariable, meshSingleVariableBuilder, netcdfBuilder.getFormat() );
            newMeshVariableBuilder.addAttribute( new Attribute( singleVariableAttributeName, meshSingleVariableName ) );
        }

        // Copy the boundary node connectivity variable
        if( boundaryNodeConnectivityVariable != null )
        {
            final String[] dimensionNames = UnstructuredGridGeometryUtils.getDimensionNamesForVariable( "boundary_node_connectivity", meshTopologyVariableName );
            // Two dimension names are expected, again only asserted. The first one sizes both the
            // boundary variable and each ancillary copy.
            assert( dimensionNames.length == 2 );

            final Dimension boundaryNodeConnectivityVariableDimension1 = NetcdfUtils.getNewDimension( netcdfBuilder, dimensionNames[0], boundaryNodeConnectivityVariable.getDimension( 0 ).getLength() );
            // Lengths come from the first two dimensions of the source boundary variable.
            final Dimension boundaryNodeConnectivityVariableDimension2 = NetcdfUtils.getNewDimension( netcdfBuilder, dimensionNames[1], boundaryNodeConnectivityVariable.getDimension( 1 ).getLength() );

            final String meshBoundaryNodeConnectivityVariableName = UnstructuredGridGeometryUtils.getNameForVariable( "boundary_node_connectivity", meshTopologyVariableName );
            final Variable.Builder meshBoundaryNodeConnectivityVariableBuilder = netcdfBuilder.addVariable( meshBoundaryNodeConnectivityVariableName, boundaryNodeConnectivityVariable.getDataType(), Arrays.asList( boundaryNodeConnectivityVariableDimension1, boundaryNodeConnectivityVariableDimension2 ) );
            NetcdfUtils.copyAttributes( boundaryNodeConnectivityVariable, meshBoundaryNodeConnectivityVariableBuilder, netcdfBuilder.getFormat() );

            newMeshVariableBuilder.addAttribute( new Attribute( "boundary_node_connectivity", meshBoundaryNodeConnectivityVariableName ) );

            if( boundaryNodeConnectivityAncillaryVariables != null && !boundaryNodeConnectivityAncillaryVariables.isEmpty() )
            {
                final ArrayList<String> ancillaryVariableNames = new ArrayList<String>();
                for( int i = 0; i < boundaryNodeConnectivityAncillaryVariables.size(); i++ )
                {
                    final Variable ancillaryVariable = boundaryNodeConnectivityAncillaryVariables.get( i );
                    // Ancillaries are renamed by position, numbered from 1. For example, with
                    // boundary name B and two ancillaries, the copies are B_ancillary_1 and
                    // B_ancillary_2.
                    final String ancillaryVariableName = meshBoundaryNodeConnectivityVariableName + "_ancillary_" + (i+1);
                    // Each ancillary copy is one-dimensional over the boundary's first dimension,
                    // whatever the source ancillary's shape.
                    final Variable.Builder meshAncillaryVariableBuilder = netcdfBuilder.addVariable( ancillaryVariableName, ancillaryVariable.getDataType(), Collections.singletonList( boundaryNodeConnectivityVariableDimension1 ) );
                    NetcdfUtils.copyAttributes( ancillaryVariable, meshAncillaryVariableBuilder, netcdfBuilder.getFormat() );
                    ancillaryVariableNames.add( ancillaryVariableName );
                }
                // Names are joined with spaces, e.g. "B_ancillary_1 B_ancillary_2", and stored as
                // the copied boundary variable's ancillary_variables attribute.
                final String ancillaryVariables = TextUtils.join( ancillaryVariableNames, ' ' );
                meshBoundaryNodeConnectivityVariableBuilder.addAttribute( new Attribute( "ancillary_variables", ancillaryVariables ) );
            }
        }

    }

    /** Copies the values of the fields from another UGridMesh
     * @param writer The netcdf writer that will be used to write the values
     * @param sourceMesh The resource to copy the values from
     * @throws Exception In case of an error
     */
    public void copyValues( NetcdfFormatWriter writer, UGridMesh sourceMesh )
        throws Exception
    {
        // This method takes a built writer while addCopyToNetcdfFile takes a builder, so the
        // variables are defined before any values are copied. Each call pairs one variable of this
        // mesh with its counterpart in sourceMesh.
        NetcdfUtils.copyValues( writer, meshVariable, sourceMesh.meshVariable );

        for( Map.Entry<String, Coordinate2DVariableSet> coordinateVariableSetEntry : coordinateVariableAttributesMap.entrySet() )
        {
            final String coordinateVariablesAttributeName = coordinateVariableSetEntry.getKey();
            final Coordinate2DVariableSet coordinateVariableSet = coordinateVariableSetEntry.getValue();
            // Counterparts are found by attribute name, so sourceMesh is expected to have the same
            // coordinate attributes as this mesh.
            final Coordinate2DVariableSet sourceCoordinateVariableSet = sourceMesh.coordinateVariableAttributesMap.get( coordinateVariablesAttributeName );

            coordinateVariableSet.copyValues( writer, sourceCoordinateVariableSet );
        }

        for ( Map.Entry<String, Variable> singleVariableAttributeEntry : singleVariableAttributesMap.entrySet() )
        {
            final String singleVariableAttributeName = singleVariableAttributeEntry.getKey();
            final Variable singleVariable = singleVariableAttributeEntry.getValue();

            // Same lookup by attribute name, here for the single variables.
            final Variable sourceSingleVariable = sourceMesh.singleVariableAttributesMap.get( singleVariableAttributeName );
            NetcdfUtils.copyValues( writer, singleVariable, sourceSingleVariable );
        }

        // Copy the boundary node connectivity variable
        if( boundaryNodeConnectivityVariable != null )
        {
            NetcdfUtils.copyValues( writer, boundaryNodeConnectivityVariable, sourceMesh.boundaryNodeConnectivityVariable );
            if( boundaryNodeConnectivityAncillaryVariables != null && !boundaryNodeConnectivityAncillaryVariables.isEmpty() )
            {
                for( int i = 0; i < boundaryNodeConnectivityAncillaryVariables.size(); i++ )
                {
                    // Ancillaries are paired by list position, so sourceMesh needs at least as
                    // many ancillaries, in matching order.
                    NetcdfUtils.copyValues( writer, boundaryNodeConnectivityAncillaryVariables.get( i ), sourceMesh.boundaryNodeConnectivityAncillaryVariables.get( i ) );
                }
            }
        }
    }

    public Coordinate2DVariableSet getCoordinateVariableSet( String variableLocation )
    {
        // Maps a location to its coordinate attribute name and looks that up; the result is null
        // when this mesh had no such attribute.
        return coordinateVariableAttributesMap.get( UnstructuredGridGeometryUtils.getCoordinatesAttributeName( variableLocation ) );
    }
}
