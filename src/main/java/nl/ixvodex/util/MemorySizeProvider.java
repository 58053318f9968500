package nl.ixvodex.util;

/**
 * An object that can estimate the bytes of memory it holds.
 */
public interface MemorySizeProvider {

	long getMemorySize();
}
