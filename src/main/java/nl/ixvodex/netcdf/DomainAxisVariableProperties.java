/*
 * Holds the dimension, variable name and float values of a domain axis as mutable properties, each
 * null until its setter is called. The dimension and values setters reject null, so once set those
 * two stay non-null; the name setter accepts null and so can clear the name again.
 */
package nl.ixvodex.netcdf;

import ucar.nc2.Dimension;

public final class DomainAxisVariableProperties
{
   private Dimension domainAxisDimension;
   private String domainAxisVariableName;
   private float[] domainAxisValues;

   public DomainAxisVariableProperties()
   {
      domainAxisDimension = null;
      domainAxisVariableName = null;
      domainAxisValues = null;
   }

   public Dimension getDomainAxisDimension()
   {
      return domainAxisDimension;
   }

   public void setDomainAxisDimension( Dimension domainAxisDimension )
   {
      if ( domainAxisDimension == null )
         throw new IllegalArgumentException( "domainAxisDimension is null." );

      this.domainAxisDimension = domainAxisDimension;
   }

   public String getDomainAxisVariableName()
   {
      return domainAxisVariableName;
   }

   public void setDomainAxisVariableName( String domainAxisVariableName )
   {
      this.domainAxisVariableName = domainAxisVariableName;
   }

   public float[] getDomainAxisVariableValues()
   {
      // Returns the very array passed to the setter, not a copy, so writes by either side show
      // through to the other.
      return domainAxisValues;
   }

   public void setDomainAxisVariableValues( float[] domainAxisValues )
   {
      if ( domainAxisValues == null )
         throw new IllegalArgumentException( "domainAxisValues is null." );

      this.domainAxisValues = domainAxisValues;
   }
}
