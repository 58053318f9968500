package nl.ixvodex.netcdf;

/**
 * When a location identifier can not be derived from unique locations this location attribute function can
 * add key value properties to a station to identify it.
 */
public interface LocationAttributeFunctionConsumer {

  /**
   * Sets the location attribute function.
   *
   * @param locationAttributeFunction the location attribute function
   */
  public void setLocationAttributeFunction(LocationAttributeFunction locationAttributeFunction);
}
