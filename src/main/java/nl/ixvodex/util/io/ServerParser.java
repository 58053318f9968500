package nl.ixvodex.util.io;

import java.net.URL;

/**
 * Reads from a server and hands what it finds to a consumer. The two strings are usually the user name and password.
 */
public interface ServerParser<T> {
	void parse(URL url, String username, String password, T consumer) throws Exception;
}
