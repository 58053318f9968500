/*
 * Decides per request whether an Apache HttpClient connection goes through a proxy, using
 * scheme-prefixed settings read from system properties with a fallback to SystemUtils.getenv.
 * determineRoute and determineProxy first test the target host against that scheme's nonProxyHosts
 * list, whose entries are regular expressions; a match yields a direct connection. Otherwise the
 * proxy host and port for the target's scheme are looked up, and a Basic scheme for that proxy is
 * put in the context's auth cache so the client can authenticate to the proxy preemptively. Static
 * helpers report which proxy system properties are set.
 */
package nl.ixvodex.netcdf;

import java.net.ProxySelector;

import nl.ixvodex.util.SystemUtils;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AUTH;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.SchemePortResolver;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extension of SystemDefaultRoutePlanner in order to :<ul>
 * <li>configure properties {http|https}.nonProxyHosts that act as RegExp.</li>
 * <li>directly use the proxy for basic authentication (leave NTLM and Kerberos authentications).</li>
 * </ul>
 */
public class UcarProxyRoutePlanner extends SystemDefaultRoutePlanner {
    private static final Logger log = LogManager.getLogger();

    public UcarProxyRoutePlanner(SchemePortResolver schemePortResolver, ProxySelector proxySelector) {
        super(schemePortResolver, proxySelector);
    }

    public UcarProxyRoutePlanner(ProxySelector proxySelector) {
        super(proxySelector);
    }

    /**
     * Returns null unless both host and port are found and the port parses to at least 1, e.g.
     * "8080" gives host:8080 while "abc" or "0" disables the proxy.
     */
    private static HttpHost getProxy(String scheme) {
        log.debug("get proxy for scheme %s", scheme);

        String host, key;
        {
            key = scheme + ".proxyHost";
            host = System.getProperty(key);
            // The system property wins; the SystemUtils.getenv lookup with the same key is only
            // consulted when the property is absent.
            if (host == null)
                host = SystemUtils.getenv(key);
            if (host == null)
                return null;
        }
        {
            key = scheme + ".proxyPort";
            String s = System.getProperty(key);
            if (s == null)
                s = SystemUtils.getenv(key);
            if (s == null)
                return null;

            int port = -1;
            try {
                port = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                log.warn("invalid %s : %s proxy will be ignored", key, s);
                return null;
            }

            if (port < 1)
                return null;

            log.debug("set %s proxy '%s:%s'", scheme, host, port);
            return new HttpHost(host, port);
        }
    }

    private static String[] getNonProxyHosts(String scheme) {
        String key = scheme + ".nonProxyHosts";
        String s = System.getProperty(key);
        if (s == null)
            s = SystemUtils.getenv(key);
        if (s == null)
            return null;
        // The split is on a literal '|', so "localhost|.*\.lan" yields the two patterns
        // "localhost" and ".*\.lan".
        return s.split("\\|");
    }

    private static boolean doesTargetMatchNonProxy(HttpHost target) {
        String hostname = target.getHostName();
        String scheme = target.getSchemeName();
        String[] nonProxyHosts = getNonProxyHosts(scheme);
        int n = nonProxyHosts != null ? nonProxyHosts.length : 0;
        if (nonProxyHosts != null && n >= 1) {
            for (String nonProxyHost : nonProxyHosts) {
                if (hostname.matches(nonProxyHost)) {
                    log.debug("scheme:'%s', host:'%s' matches nonProxyHost '%s' : NO PROXY", scheme, hostname, nonProxyHost);
                    return true;
                }
            }

            log.debug("scheme:'%s', host:'%s' : (no match of %s non proxy host)", scheme, hostname, n);
            return false;
        }

        log.debug("scheme:'%s', host:'%s' : (0 non proxy host)", scheme, hostname);
        return false;
    }

    @Override
    protected HttpHost determineProxy(HttpHost target, HttpRequest request, HttpContext context) throws HttpException {
        if (doesTargetMatchNonProxy(target)) {
            return null;
        }

        // Feeding a synthetic proxy challenge puts the scheme into a state where it can produce a
        // Basic header before any real challenge arrives from the proxy.
        BasicScheme basicScheme = new BasicScheme();
        Header basicHeader = new BasicHeader(AUTH.PROXY_AUTH, "BASIC realm=default");
        basicScheme.processChallenge(basicHeader);

        BasicAuthCache cache = new BasicAuthCache();
        // Looked up by the target's scheme, so an https target uses https.proxyHost and
        // https.proxyPort.
        HttpHost proxy = getProxy(target.getSchemeName());
        // no proxy configured for this scheme: connect directly
        if (proxy == null) {
            return null;
        }
        // The cache is keyed by the proxy host, so the Basic scheme is applied to requests sent to
        // that proxy.
        cache.put(proxy, basicScheme);

        // Only an HttpClientContext carries an auth cache; with another context type the proxy is
        // still returned but no Basic scheme is registered.
        if (context instanceof HttpClientContext) {
            HttpClientContext httpClientContext = (HttpClientContext) context;
            httpClientContext.setAuthCache(cache);
        }
        return proxy;
    }

    @Override
    public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context) throws HttpException {
        // This pre-check reads system properties only, while the match itself can also use
        // SystemUtils.getenv values; when neither property is set, routing is left entirely to the
        // parent planner.
        String s = System.getProperty("http.nonProxyHosts");
        if (s == null) {
            // no http nonProxyHosts defined : fall back to https.nonProxyHosts
            s = System.getProperty("https.nonProxyHosts");
        }
        if (s == null || !doesTargetMatchNonProxy(target)) {
            return super.determineRoute(target, request, context);
        }
        // A direct route bypasses determineProxy; it is flagged secure for an https target,
        // compared case-insensitively.
        boolean secure = target.getSchemeName().equalsIgnoreCase("https");
        HttpRoute route = new HttpRoute(target, null, secure);
        return route;
    }

    /**
     * Verify if HTTP proxy parameters and credentials are set.
     */
    public static boolean isHttpProxyAuthenticationRequired() {
        // All four properties must be present; only system properties are read here, not
        // SystemUtils.getenv values.
        return System.getProperty("http.proxyHost") != null && System.getProperty("http.proxyPort") != null &&
            System.getProperty("http.proxyUser") != null && System.getProperty("http.proxyPassword") != null;
    }

    /**
     * Verify if HTTPS proxy parameters and credentials are set.
     */
    public static boolean isHttpsProxyAuthenticationRequired() {
        return System.getProperty("https.proxyHost") != null && System.getProperty("https.proxyPort") != null &&
            System.getProperty("https.proxyUser") != null && System.getProperty("https.proxyPassword") != null;
    }

    /**
     * Checks if any proxy parameter and credentials are set which is not yet supported or used.
     */
    public static boolean isUnsupportedProxyFlagSet() {
        // Any one of these eight properties makes this true; http.proxyHost and http.proxyPort are
        // not in the list, so a plain HTTP proxy without credentials returns false.
        return System.getProperty("https.proxyHost") != null || System.getProperty("https.proxyPort") != null || System.getProperty("http.nonProxyHosts") != null
            || System.getProperty("http.proxyUser") != null || System.getProperty("http.proxyPassword") != null || System.getProperty("https.nonProxyHosts") != null
            || System.getProperty("https.proxyUser") != null || System.getProperty("https.proxyPassword") != null;
    }

}
