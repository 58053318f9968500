/*
 * Holds one mutable forecast reference time variable name, null until set; the setter accepts any
 * value including null, so callers must check for null before use.
 */
package nl.ixvodex.netcdf;

public final class ForecastReferenceTimeVariableProperties
{
   private String forecastReferenceTimeVariableName;

   public ForecastReferenceTimeVariableProperties()
   {
      forecastReferenceTimeVariableName = null;
   }

   public String getForecastReferenceTimeVariableName()
   {
      return forecastReferenceTimeVariableName;
   }

   public void setForecastReferenceTimeVariableName( String forecastReferenceTimeVariableName )
   {
      this.forecastReferenceTimeVariableName = forecastReferenceTimeVariableName;
   }
}
