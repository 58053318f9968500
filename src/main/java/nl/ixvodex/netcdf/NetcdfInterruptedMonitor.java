package nl.ixvodex.netcdf;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.nc2.util.CancelTask;

/**
 * The cancel task handed to the netCDF open calls: a long open or read stops when the thread that started it is
 * interrupted (the host interrupts import threads to cancel them).
 */
public final class NetcdfInterruptedMonitor implements CancelTask {
	private static final Logger log = LogManager.getLogger();

	private final Thread thread = Thread.currentThread();

	@Override
	public boolean isCancel() {
		return thread.isInterrupted();
	}

	@Override
	public void setError(String message) {
		log.debug(message);
	}

	@Override
	public void setProgress(String message, int progress) {
		log.debug("%s %d", message, progress);
	}
}
