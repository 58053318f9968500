package nl.ixvodex.netcdf;

/**
 * Consumer which gets injected a function which gets passed to the inner consumer
 * which uses the given pre and post processing functions to do the processing on a file to be written.
 */
public interface NetcdfFileWriterPrePostProcessingConsumer {

  /**
   * Inject the function which can be used by the inner consumer
   *
   * @param preProcessingFunction  to set
   */
  void setNetcdfFileWriterPrePostProcessingFunction(
      NetcdfFileWriterPrePostProcessingFunction preProcessingFunction);
}
