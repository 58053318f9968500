/*
 * Static helpers shared by the parsers: mapping requested location ids to indices in the full
 * location list, closing unread response bodies and converting time text to milliseconds.
 */
package nl.ixvodex.netcdf.seamless;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.http.HttpResponse;
import java.util.List;

public final class ScalarParserUtil {
    private ScalarParserUtil(){}


    /**
     * All [A,B,C,D] and requested [C,X,B] give indices [2,-1,1], first 1 and last 2. Missing ids
     * get -1 and do not affect the bounds; if none is found, first stays Integer.MAX_VALUE and
     * last Integer.MIN_VALUE.
     */
    static  EquidistantScalarParser.LocationIndices getLocationIndices(final List<String> allLocationList, final List<String> locationIdsList) {
        int[] indices = new int[locationIdsList.size()];
        int i = 0;
        int maxIndex = Integer.MIN_VALUE;
        int minIndex = Integer.MAX_VALUE;
        for (String s : locationIdsList) {
            int index = allLocationList.indexOf(s);
            indices[i] = index;
            i++;
            if (index == -1) {
                continue;
            }
            if (index > maxIndex) {
                maxIndex = index;
            }
            if (index < minIndex) {
                minIndex = index;
            }
        }
        return new EquidistantScalarParser.LocationIndices(indices, minIndex, maxIndex);
    }


    // Closes the bodies of responses that are not read; null responses are skipped.
    @SafeVarargs
    static void close(HttpResponse<InputStream>... responses) throws IOException {
        for (HttpResponse<InputStream> response : responses) {
            if (response != null) response.body().close();
        }
    }

    // Converts a time value in minutes to milliseconds.
    public static long parseTime(final String time) {
        // NaN text maps to Long.MIN_VALUE. Other text is parsed exactly, then scaled and truncated
        // toward zero, so 1.5 gives 90000.
        if (time.equals("NaN")) {
            return Long.MIN_VALUE;
        }
        return (long) (new BigDecimal(time).doubleValue() * 60_000d);
    }
}
