package nl.ixvodex.netcdf.s3;

import java.net.URISyntaxException;
import java.net.URL;

import nl.ixvodex.util.None;
import nl.ixvodex.util.NoneConstructor;
import nl.ixvodex.util.ReferencesOtherNones;
import nl.ixvodex.util.TextUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.unidata.io.s3.CdmS3Uri;

final class CdmS3UriInfo implements None {

    private static final Logger log = LogManager.getLogger();

    /**
     * Sentinel for a URL that could not be parsed: all strings and the URI are null and the
     * separator is '/'; isNone tests identity with this instance.
     */
    public static final CdmS3UriInfo NONE = new CdmS3UriInfo();

    private final String host;
    private final String bucket;
    private final String key;
    private final char separator;
    private final CdmS3Uri cdmS3Uri;

    @NoneConstructor(ReferencesOtherNones.NO)
    private CdmS3UriInfo() {
        host = null;
        bucket = null;
        key = null;
        separator = '/';
        cdmS3Uri = null;
    }

    private CdmS3UriInfo(String host, String bucket, String key, char separator, CdmS3Uri cdmS3Uri) {
        this.host = host;
        this.bucket = bucket;
        this.key = key;
        this.separator = separator;
        this.cdmS3Uri = cdmS3Uri;
    }

    @Override
    public boolean isNone() {
        return this == NONE;
    }

    static CdmS3UriInfo createCdmS3UriInfoFromURL(URL _url) {
        final String urlstring = _url.toString();
        if (!urlstring.startsWith("https://")) {
            log.warn("<serverUrl> should start with https://, however the configured url is: %s", urlstring);
            return NONE;
        }

        int separatorCode;
        if (TextUtils.contains(urlstring, "/")) {
            separatorCode = '/';
        } else {
            separatorCode = '\\';
        }

        // Splitting on the separator puts the scheme and the empty part between the two slashes at
        // indices 0 and 1, so the host is at 2, the bucket at 3 and the key starts at 4.
        String[] ss = TextUtils.split(urlstring, (char) separatorCode);

        // Fewer than five parts means there is no key segment after the bucket.
        if (ss.length < 5) {
            log.warn(
                    "<serverUrl> should have host, bucket and key , for example  https://s3.waw3-1.cloudferro.com/mdl-native-14/native/GLOBAL_ANALYSISFORECAST_PHY_001_024,  however configured url is: %s",
                    urlstring);
            return NONE;
        }

        final String host = ss[2];
        final String bucket = ss[3];
        final String key = getKey(ss, (char) (separatorCode));
        if (log.isDebugEnabled()) {
            log.debug("%s  : host=%s  bucket=%s  key=%s", urlstring, host, bucket, key);
        }

        try {
            // The key goes after '?' in the cdms3 URI, with host and bucket in the authority and
            // path.
            final String cdmS3UriString = "cdms3://" + host + "/" + bucket + "?" + key;
            final CdmS3Uri c = new CdmS3Uri(cdmS3UriString);

            return new CdmS3UriInfo(host, bucket, key, (char) separatorCode, c);
        } catch (URISyntaxException e) {
            log.warn("Cannot create CdmS3Uri from %s \n%s", urlstring, e);
            return NONE;
        }
    }

    private static String getKey(String[] ss, char separatorCode) {
        // Joins every part from index 4 with the separator and drops one trailing separator, e.g.
        // parts native, PHY and an empty last part give "native/PHY/", which becomes "native/PHY".
        String k = TextUtils.join(ss, 4, ss.length - 4, String.valueOf(separatorCode));
        if (k.endsWith(String.valueOf(separatorCode))) return k.substring(0, k.length() - 1);

        return k;
    }

    public String getFileName(String keyName) {
        // Takes the text after the last separator, or the whole name if there is none;
        // "dir/data.NC" gives "data.NC" and "dir/readme.txt" gives "" because the extension check
        // ignores case.
        String fn = keyName.substring(keyName.lastIndexOf(separator) + 1);
        if (fn.toUpperCase().endsWith(".NC")) return fn;
        else return "";
    }

    public String getHost() {
        return host;
    }

    public String getBucket() {
        return bucket;
    }

    public String getKey() {
        return key;
    }

    public char getSeparator() {
        return separator;
    }

    public CdmS3Uri getCdmS3Uri() {
        return cdmS3Uri;
    }
}
