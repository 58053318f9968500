package nl.ixvodex.util.io;

import java.net.URL;

/**
 * Receives the urls to try when the configured server does not answer.
 */
public interface BackupServerUrlConsumer {
	void setBackupServerUrls(URL[] backupServerUrls);
}
