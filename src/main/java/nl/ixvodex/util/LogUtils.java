package nl.ixvodex.util;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

public final class LogUtils {
}
