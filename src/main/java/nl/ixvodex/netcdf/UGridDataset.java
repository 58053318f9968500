/*
 * Scans every variable of an opened NetCDF file and groups the UGRID ones by their cf_role
 * attribute. mesh_topology variables become UGridMesh objects and location_index_set variables
 * become UGridLocationIndexSet objects, each keyed by full variable name. Construction fails when
 * the file yields no mesh, even if index sets exist. getAllVariables flattens both groups into one
 * list. The two static helpers instead build a single mesh or index set from one named variable,
 * checking that it exists and has the right cf_role first, so the error names the configured
 * variable.
 */
package nl.ixvodex.netcdf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.ixvodex.util.Arguments;

import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public final class UGridDataset
{
    /**
     * Keyed by full variable name. The LinkedHashMap keeps the order in which getVariables
     * returned the variables, and that order fixes the order of getAllVariables.
     */
    private final Map<String, UGridMesh> meshes = new LinkedHashMap<String, UGridMesh>();
    /**
     * Same keying and ordering as meshes; this map may stay empty.
     */
    private final Map<String, UGridLocationIndexSet> locationIndexSets = new LinkedHashMap<String, UGridLocationIndexSet>();

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    public UGridDataset( NetcdfFile netcdfFile ) throws Exception
    {
        if( netcdfFile == null )
            throw new IllegalArgumentException( "netcdfFile == null" );

        final List<Variable> variables = netcdfFile.getVariables();

        for( Variable variable : variables )
        {
            // Variables without cf_role are skipped. Matching is case-insensitive, so
            // MESH_TOPOLOGY also counts.
            final String cfRole = NetcdfUtils.getAttributeStringValue( variable, "cf_role" );
            if( cfRole == null )
                continue;

            // The two checks are independent ifs, so a variable whose role matches neither is
            // ignored. An exception from either constructor aborts the whole dataset.
            if( "mesh_topology".equalsIgnoreCase( cfRole ) )
                meshes.put( variable.getFullName(), new UGridMesh( netcdfFile, variable ) );

            if( "location_index_set".equalsIgnoreCase( cfRole ) )
                locationIndexSets.put( variable.getFullName(), new UGridLocationIndexSet( netcdfFile, variable ) );
        }

        // Only meshes count here: a file with location index sets but no mesh topology is still
        // rejected.
        if( meshes.isEmpty() )
            throw new Exception( "Config.Error: NetCDF file " + netcdfFile.getLocation() + " contains no valid UGRID mesh topology variables." );
    }

    // -------------------------------------------------------------------------
    // Properties
    // -------------------------------------------------------------------------

    /** Returns a new list with all variables from this dataset */
    public List<Variable> getAllVariables()
    {
        // Mesh variables come first, then index set variables. Nothing is de-duplicated, so a
        // variable reachable from two owners can appear twice.
        final List<Variable> variables = new ArrayList<Variable>();

        for ( UGridMesh uGridMesh : meshes.values() )
            variables.addAll( uGridMesh.getAllVariables() );

        for ( UGridLocationIndexSet uGridLocationIndexSet : locationIndexSets.values() )
            variables.addAll( uGridLocationIndexSet.getAllVariables() );

        return variables;
    }

    public UGridMesh getMesh( String name )
    {
        // The key is the full variable name; an unknown name returns null.
        return meshes.get( name );
    }

    public UGridLocationIndexSet getLocationIndexSet( String name )
    {
        return locationIndexSets.get( name );
    }

    // -------------------------------------------------------------------------
    // Methods
    // -------------------------------------------------------------------------

    static UGridMesh getUGridMesh( NetcdfFile netcdfFile, String meshName )
        throws Exception
    {
        Arguments.require.notNull( netcdfFile ).notNull( meshName );
        // Builds a fresh UGridMesh from the named variable without reading or updating any
        // dataset's map.
        final Variable meshVariable = netcdfFile.findVariable( meshName );
        if( meshVariable == null )
            throw new Exception( "Config.Error: NetCDF file " + netcdfFile.getLocation() + " does not contain UGrid mesh topology variable " + meshName );

        // Check the mesh variable
        final String cfRole = NetcdfUtils.getAttributeStringValue( meshVariable, "cf_role" );
        if( cfRole == null )
            throw new Exception( "Config.Error: NetCDF file " + netcdfFile.getLocation() + " - UGrid mesh topology variable " + meshName + " does not have attribute cf_role" );

        // UGridMesh's own constructor also rejects a wrong cf_role. Checking here first gives a
        // message that names the configured mesh.
        if (!"mesh_topology".equalsIgnoreCase( cfRole ))
            throw new Exception( "Config.Error: mesh with name " + meshName + ", configured in grids.xml config, not found in NetCDF file " + netcdfFile.getLocation() );

        return new UGridMesh( netcdfFile, meshVariable );
    }

    static UGridLocationIndexSet getUGridLocationIndexSet( NetcdfFile netcdfFile, String locationIndexSetName )
        throws Exception
    {
        Arguments.require.notNull( netcdfFile ).notNull( locationIndexSetName );

        final Variable locationIndexSetVariable = netcdfFile.findVariable( locationIndexSetName );
        if( locationIndexSetVariable == null )
            throw new Exception( "Config.Error: NetCDF file " + netcdfFile.getLocation() + " does not contain UGrid location index set variable " + locationIndexSetName );

        // Check the location index set variable
        final String cfRole = NetcdfUtils.getAttributeStringValue( locationIndexSetVariable, "cf_role" );
        if( cfRole == null )
            throw new Exception( "Config.Error: NetCDF file " + netcdfFile.getLocation() + " - UGrid location index set  variable " + locationIndexSetName + " does not have attribute cf_role" );

        // Same pre-check as getUGridMesh, here for the location_index_set role.
        if (!"location_index_set".equalsIgnoreCase( cfRole ))
            throw new Exception( "Config.Error: UGrid location index set with name " + locationIndexSetName + ", configured in grids.xml config, not found in NetCDF file " + netcdfFile.getLocation() );

        return new UGridLocationIndexSet( netcdfFile, locationIndexSetVariable );
    }
}
