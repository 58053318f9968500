package nl.ixvodex.netcdf;

import java.io.File;
import java.io.IOException;

import ucar.ma2.InvalidRangeException;
import ucar.nc2.write.NetcdfFormatWriter;

/**
 * Function to be used in the inner consumer for pre and post processing of results files.
 */
public interface NetcdfFileWriterPrePostProcessingFunction {

  /**
   * Function which gets called before writing the results file.
   * It modifies the file to return, but using the orginal results file to do it's processing.
   *
   * @param  originalResultsFile to use to do the processing
   * @return preProcessedFile using the original file and processing it.
   */
  File preProcess(File originalResultsFile);

  /**
   * Function which gets called after writing the results file.
   * It modifies the file in-place, but using the results file to do it's processing.
   *
   * @param resultsFile to use to do the processing
   */
  void postProcess(File resultsFile) throws Exception;

  /**
   * Function which gets called after writing the results file,
   * but before closing the writer.
   *
   * @param netcdfWriter to use for the processing
   */
  void postProcessBeforeClose(NetcdfFormatWriter netcdfWriter) throws IOException, InvalidRangeException;

}
