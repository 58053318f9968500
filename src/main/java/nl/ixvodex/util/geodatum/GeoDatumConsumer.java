package nl.ixvodex.util.geodatum;

/**
 * Takes the datum in which to write coordinates.
 */
public interface GeoDatumConsumer {
	void setGeoDatum(GeoDatum geoDatum);
}
