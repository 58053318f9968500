/*
 * Contract for parsers that fetch archived series and pass them to a handler in one call.
 */
package nl.ixvodex.netcdf.seamless;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public interface SeamlessScalarParser {

    void retrieveDataFromArchive() throws ExecutionException, InterruptedException, IOException;

}
