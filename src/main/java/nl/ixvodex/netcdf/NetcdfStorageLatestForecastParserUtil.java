package nl.ixvodex.netcdf;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TimeZoneUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper for importing the latest NetCDF forecast. The catalog xml of a dataset directory is read and the dataset
 * with the newest time stamp in its file name is used to compose the import url.
 */
public final class NetcdfStorageLatestForecastParserUtil {
    private static final Logger log = LogManager.getLogger();

    private NetcdfStorageLatestForecastParserUtil() {
    }

    /**
     * Get the url which can be used for importing. The catalog url is created using the archive url and the
     * directory pattern formatted with the current time. All the datasets in that catalog are considered and the
     * newest one is selected using the file pattern.
     */
    static URL getImportUrl(URL archiveUrl, String directoryPattern, String filePattern, String thredds) throws IOException {
        // Composes the thredds dataset url.
        String relativePath = getRelativePath(directoryPattern, System.currentTimeMillis());

        // Collect the dataset url paths from the catalog.
        Set<String> catalog = getContent(archiveUrl, relativePath);

        // Find the name of the file with the highest time stamp.
        FastDateFormat dateTimeParserForFileName = FastDateFormat.getInstance(filePattern, TimeZoneUtils.GMT, Locale.US,null);
        // Null when the catalog is empty or when no dataset name can be parsed with the file
        // pattern.
        String latestDataset = getLatestByFilePattern(catalog, dateTimeParserForFileName);
        if (latestDataset == null)
            throw new FileNotFoundException("No dataset in the catalog of " + archiveUrl + "/catalog/" + relativePath + " matches the file pattern " + filePattern);

        // The import url is now known, return
        return new URL(thredds + "/" + latestDataset);
    }

    /**
     * Construct the relative path using the pattern.
     */
    static String getRelativePath(String directoryPattern, long millis) {
        // The pattern is formatted in GMT with the US locale, so the directory does not depend on
        // the host's time zone or language.
        FastDateFormat dateTimeFormatterForDirectory = FastDateFormat.getInstance(directoryPattern, TimeZoneUtils.GMT, Locale.US,null);
        String formattedRelativePath = dateTimeFormatterForDirectory.format(millis);
        return formattedRelativePath;
    }

    /**
     * Selects the file which matches filePattern and has the newest name.
     */
    static String getLatestByFilePattern(Set<String> addedUrls, FastDateFormat fdf) {
        String latestFileName = null;
        // Starting at Long.MIN_VALUE lets any parsed time win, including times before 1970.
        long latestDate = Long.MIN_VALUE;
        for (String s : addedUrls) {
            try {
                // The extension is stripped before parsing, so the file pattern must match the
                // whole name without its extension. Names are ranked by parsed time, not by text.
                long currentDate = fdf.parseToMillis(FileUtils.getNameWithoutExt(s));
                // Strictly greater, so on equal times the first name seen wins, and the iteration
                // order of a HashSet is unspecified.
                if (currentDate > latestDate) {
                    latestFileName = s;
                    latestDate = currentDate;
                }
            } catch (ParseException e) {
                // An unparseable name is logged and skipped. It does not abort the selection.
                var message = String.format("An error was thrown when trying to get the date time from file %s", s);
                log.error(message);
                log.error(e);
            }
        }
        return latestFileName;
    }


    /**
     * Get the content of the catalog specified by urlPrefix and the pathPart.
     */
    public static Set<String> getContent(URL urlPrefix, String pathPart) {
        try {
            XMLInputFactory xif = XMLInputFactory.newDefaultFactory();
            // The catalog comes from a remote server, so external entities and DTDs are not
            // resolved while it is parsed.
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false); // This disables DTDs entirely for that factory

            String catalogPath = urlPrefix + "/catalog/" + pathPart + "/catalog.xml";
            URL url = new URL(catalogPath);
            try (InputStream in = url.openStream()) {
                XMLStreamReader sr = xif.createXMLStreamReader(in);
                Set<String> result = new HashSet<>();
                while (sr.hasNext()) {
                    if (sr.next() == XMLStreamConstants.START_ELEMENT) {
                        // Every start element is checked, so nested dataset elements count as well.
                        // Datasets without a urlPath attribute are ignored, and the set drops
                        // duplicate paths.
                        if (sr.getLocalName().equals("dataset")) {
                            String urlPath = getValue("urlPath", sr);
                            if (urlPath != null) {
                                result.add(urlPath);
                            }
                        }
                    }
                }
                sr.close();
                return result;
            }
        } catch (Exception e) {
            // Any failure, whether a bad url, a network error or invalid xml, yields an empty set
            // instead of an exception.
            var message = String.format("An error was thrown when trying to get the content of %s", urlPrefix);
            log.error(message);
            log.error(e);
            return Collections.emptySet();
        }
    }

    /**
     * Matches on the local name only, so a namespace prefix is ignored. Returns the first match,
     * or null when the attribute is absent.
     */
    private static String getValue(String id, XMLStreamReader r) {
        for (int i = 0; i < r.getAttributeCount(); i++) {
            if (r.getAttributeName(i).getLocalPart().equals(id)) {
                return r.getAttributeValue(i);
            }
        }
        return null;
    }
}
