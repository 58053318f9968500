/*
 * Keeps per-thread running totals of time spent in each TYPE category and logs them as seconds and
 * as percentages of the total elapsed time. initLogStatistics puts a fresh instance in a
 * ThreadLocal, which starts the clock. incrementTimer adds to the calling thread's instance. close
 * logs the totals and detaches the instance, so the three calls must be made on the same thread
 * and in that order.
 */
package nl.ixvodex.netcdf;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class RunTimeStatistics {

    private static final Logger log = LogManager.getLogger();

    /**
     * One slot per TYPE, indexed by ordinal.
     */
    private long[] statistics = new long[TYPE.values().length];
    private long startSearchTime = 0;
    /**
     * Turns nanoseconds into seconds for logging; 2_500_000_000 logs as 2.5.
     */
    private final static int DIVIDER = 1_000_000_000;

    public enum TYPE {
        IMPORT_DATA_FROM_OPEN_ARCHIVE, IMPORTING_DATA_FROM_NETCDF_STORAGE, IMPORT_DATA_FROM_ARCHIVE_DATABASE, BUILDING_IMPORT_REQUESTS, GET_OBSERVED_TIMES,
        GET_TIMES_AND_TIMESTEPS, SEARCH_TASKRUNS, SEARCH_FORECAST_TIMES, GET_MODULE_INSTANCE_IDS, GET_ENSEMBLES, TOTAL_TIME_IMPORT_ARCHIVE,
        OPEN_NETCDF_FILE, READ_DATA_BY_REFERENCE, PARSE_GRID
    }

    /**
     * The static helpers only reach the instance installed for the calling thread.
     */
    private static final ThreadLocal<RunTimeStatistics> runTimeStatisticsThreadLocal = new ThreadLocal<>();

    public static void initLogStatistics() {
        runTimeStatisticsThreadLocal.set(new RunTimeStatistics());
    }

    public RunTimeStatistics() {
        this.startSearchTime = System.nanoTime();
    }

    public void increment(long time, TYPE type) {
        int index = type.ordinal();
        long newValue = statistics[index] + time;
        statistics[index] = newValue;
    }

    public static void incrementTimer(long time, TYPE type) {
        RunTimeStatistics runTimeStatistics = runTimeStatisticsThreadLocal.get();
        // Without a prior initLogStatistics on this thread, timings are silently dropped.
        if (runTimeStatistics == null)
            return;
        runTimeStatistics.increment(time, type);
    }

    public static void close() {
        if (runTimeStatisticsThreadLocal.get() == null)
            return;
        runTimeStatisticsThreadLocal.get().logStatistics();
    }

    private void logStatistics() {
        long totalTime = System.nanoTime() - startSearchTime;
        log.info("Total time " + totalTime * 1.0f / RunTimeStatistics.DIVIDER);
        StringBuilder notLoggedStatistics = new StringBuilder();
        logStatisticsForEachType(totalTime, notLoggedStatistics, log, statistics);
        log.info("No time was spend in the following parts:" + notLoggedStatistics);
        // Detaching here makes a second close a no-op, and the next initLogStatistics starts from
        // zero.
        runTimeStatisticsThreadLocal.remove();
    }

    private static void logStatisticsForEachType(long totalTime, StringBuilder notLoggedStatistics, Logger log, long[] statistics) {
        for (TYPE type : TYPE.values()) {
            long statistic = statistics[type.ordinal()];
            // Empty categories are gathered into one trailing line instead of being logged one by
            // one.
            if (statistic == 0)
                notLoggedStatistics.append(type + ", ");
            else {
                // The percentage compares the category total with the nanosecond total since
                // construction, so increments must be in nanoseconds: 500_000_000 out of
                // 2_000_000_000 logs 0.5 and 25.0 %.
                log.info(String.format(type + ": time spend %s percentage %s %%", statistic * 1.0f / RunTimeStatistics.DIVIDER, statistic * 100f /
                        totalTime));
            }
        }
    }


}
