package nl.ixvodex.util;

public final class ExceptionUtils {
}
