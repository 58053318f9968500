/*
 * Turns a stored reference to a rectangular window of a NetCDF variable into a flat row-major
 * float grid. Data is read from a local downloaded copy when one exists, otherwise from the given
 * URL or path, and loaded sections are kept in a shared memory cache. A grid may be split into a
 * left and a right section whose columns are merged row by row. One time step and one ensemble
 * member are sliced out before scale, offset, missing-value and unit conversion are applied.
 * Opened datasets are parked in a 20-slot pool keyed by URL and variable, reused by later reads
 * and closed by a background thread after ten idle seconds. References are immutable: the copy
 * methods return new instances, and marshall and read convert them to and from a versioned byte
 * layout.
 */
package nl.ixvodex.netcdf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;

import nl.ixvodex.util.AutoLock;
import nl.ixvodex.util.ByteSize;
import nl.ixvodex.util.BytesSegment;
import nl.ixvodex.util.BytesSegmentResource;
import nl.ixvodex.util.Cache;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CompoundKey;
import nl.ixvodex.util.ElapsedTime;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.ExtendedThread;
import nl.ixvodex.util.ExtendedThreadGroup;
import nl.ixvodex.util.ExternalFloatsReference;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.IntUnmodifiableList;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.QuadBox;
import nl.ixvodex.util.Scheduler;
import nl.ixvodex.util.SpeedMonitor;
import nl.ixvodex.util.SystemUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.Transaction;
import nl.ixvodex.util.TripleBox;
import nl.ixvodex.util.coverage.GridUtils;
import nl.ixvodex.util.http.AutoCloseableHttpURLConnection;
import nl.ixvodex.util.http.HttpUtils;
import nl.ixvodex.util.io.ChunkedByteArrayOutputStream;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;
import nl.ixvodex.util.io.FastByteArrayInputStream;
import nl.ixvodex.util.io.MonitorOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.IndexIterator;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Range;
import ucar.ma2.Section;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasets;
import ucar.nc2.iosp.hdf5.H5header;

/**
 * Instances hold only coordinates into a file. All file handles, caches, locks and download state
 * are static and shared by every instance.
 */
public final class NetcdfVariableSectionReference implements ExternalFloatsReference
{
    private static final Logger log = LogManager.getLogger();
    /**
     * Names of coordinate variables that the HDF5 header filter in open always keeps, next to the
     * requested variable and any odd dimension names.
     */
    private static final Set<String> REGULAR_DIMENSION_NAMES = Set.of("x", "y", "z", "lat", "lon", "latitude", "longitude", "time", "node");

    /**
     * Loaded sections keyed by URL, variable name and section. The DELETED value marks a file that
     * was not found, so later reads fail without trying to open it again.
     */
    private static final Cache<TripleBox<String, String, Section>, DecoratedArray> CACHE = new Cache<>();

    public static final ExtendedThreadGroup THREAD_GROUP = new ExtendedThreadGroup(ExtendedThreadGroup.SYSTEM, "_NetcdfVariableSectionReference");
    /**
     * Receives the byte size of every array that readArray reads from a file.
     */
    public static final SpeedMonitor SPEED_MONITOR = new SpeedMonitor(10_000);

    private static final LinkedBlockingQueue<Runnable> READ_SECTION_QUEUE = new LinkedBlockingQueue<>();
    /**
     * The queue is unbounded, so by standard ThreadPoolExecutor rules the pool never grows past
     * its single core thread. Background loads and background opens therefore run one at a time,
     * in the order they were submitted.
     */
    private static final ThreadPoolExecutor READ_SECTION_IN_BACKGROUND_EXECUTOR_SERVICE = new ThreadPoolExecutor(
            1, 3, 0, TimeUnit.MILLISECONDS, READ_SECTION_QUEUE, ThreadUtils.newExecutorThreadFactory(THREAD_GROUP, 4, "_NetcdfVariableSectionReference"));

    /**
     * Pool of idle open datasets. Each slot holds URL, variable name, last-use time in
     * milliseconds and the dataset, or null. A dataset in use is taken out of its slot and is put
     * back by close.
     */
    private static final AtomicReferenceArray<QuadBox<String, String, Long, NetcdfDataset>> OPEN_NETCDF_FILES = new AtomicReferenceArray<>(20);
    /**
     * Runs closeFilesNotUsedForTenSecondsRunnable for the life of the class. It is started in the
     * static initializer below.
     */
    private static final Thread CLOSE_FILES_THREAD = ThreadUtils.newThread(THREAD_GROUP, NetcdfVariableSectionReference::closeFilesNotUsedForTenSecondsRunnable, "_close_netcdf_files_not_used_for_ten_seconds");


    /**
     * One lock per cache key, so concurrent loads of the same section read the file only once. The
     * whole map is emptied once it holds more than 1000 locks.
     */
    private static final ConcurrentHashMap<TripleBox<String, String, Section>, AutoLock> LOCKS = new ConcurrentHashMap<>();
    /**
     * Keys with a pending background load. cacheInBackground adds a key, and getDecoratedArray
     * removes it when the load ends, whether the load succeeded or failed.
     */
    private static final ConcurrentHashMap<TripleBox<String, String, Section>, Boolean> SCHEDULED = new ConcurrentHashMap<>();
    /**
     * Shared Section instances keyed by the contents of their origin and shape arrays, so equal
     * windows give equal cache keys.
     */
    private static final ConcurrentHashMap<CompoundKey<IntUnmodifiableList, IntUnmodifiableList>, Section> SECTION_CACHE = new ConcurrentHashMap<>();

    /**
     * Download URLs in their /fileServer/ form mapped to their last-use time. The Date objects are
     * changed in place with setTime rather than replaced.
     */
    private static final ConcurrentHashMap<String, Date> DOWNLOADED_FILES = new ConcurrentHashMap<>();
    /**
     * Null until setDownloadDir is called. While it is null, no local copies are used or made.
     */
    private static final AtomicReference<File> DOWNLOAD_DIR = new AtomicReference<>();
    /**
     * Number of file loads running in getDecoratedArray; it is read by isReading.
     */
    private static final AtomicInteger LOAD_COUNTER = new AtomicInteger();

    private final String netCdfUrl;
    private final String variableFullName;
    /**
     * Extra variable names that the header filter must keep when the file is opened. When the
     * array is empty, marshall writes layout version 1, which leaves them out.
     */
    private final String[] oddDimensionNames;

    /**
     * Grid rows. The flat value array holds rows * (leftCols + rightCols) floats in row-major
     * order.
     */
    private final int rows;

    //left section may be the entire grid
    //right section may be null
    private final int leftCols;
    /**
     * Zero means the left section alone covers the grid. In that case marshall does not write the
     * right origin and size, and read sets them to null.
     */
    private final int rightCols;

    //other dimensions are supposed to have length 1
    private final int[] leftOrigin;
    /**
     * Origin and shape per file dimension, as passed to the NetCDF Section constructor. For
     * single-cell reads, getSection adds the column and row offsets to these origins.
     */
    private final int[] leftSize;
    private final int[] rightOrigin;
    private final int[] rightSize;

    /**
     * Positions of these dimensions in the variable's shape, or -1 when the variable lacks the
     * dimension. xDimensionIndex > yDimensionIndex selects straight row-major copying in
     * readValues.
     */
    private final short timeDimensionIndex;
    private final short ensembleMemberDimensionIndex;
    private final short xDimensionIndex;
    private final short yDimensionIndex;

    /**
     * Step and member picked out of a loaded section by slicing. The public constructor sets both
     * to -1.
     */
    private final int timeIndex;
    private final int ensembleMemberIndex;

    /**
     * When set, column or row order is reversed after a grid is read. getSection mirrors the cell
     * position when it locates a single value.
     */
    private final boolean flipXAxis;
    private final boolean flipYAxis;

    /**
     * Applied after scale and offset as value * multiplier + incrementer. The pair 1 and 0 means
     * no conversion, and applyUnitConversion requires that pair before it replaces it.
     */
    private final float unitConversionMultiplier;
    private final float unitConversionIncrementer;

    static
    {
        // Starting the idle-file closer here ties it to class loading, so parked datasets are
        // closed even though no caller manages the thread.
        CLOSE_FILES_THREAD.start();
    }

    /**
     * True while any file load counted in getDecoratedArray is running. Cache hits are not
     * counted.
     */
    public static boolean isReading()
    {
        return LOAD_COUNTER.get() > 0;
    }

    /**
     * Builds a reference with no time step or ensemble member selected (-1), no axis flips and the
     * identity unit conversion. The slice, flip and applyUnitConversion methods derive configured
     * copies from it.
     */
    public NetcdfVariableSectionReference(
            String netCdfUrl,
            String variableFullName,
            String[] oddDimensionNames,
            int rows,
            int leftCols,
            int rightCols,
            int[] leftOrigin,
            int[] leftSize,
            int[] rightOrigin,
            int[] rightSize,
            short timeDimensionIndex,
            short ensembleMemberDimensionIndex,
            short xDimensionIndex,
            short yDimensionIndex)
    {
        this(netCdfUrl, variableFullName, oddDimensionNames, rows, leftCols, rightCols, leftOrigin, leftSize, rightOrigin, rightSize,timeDimensionIndex, ensembleMemberDimensionIndex, xDimensionIndex, yDimensionIndex, - 1, -1, false, false, 1f, 0f);
    }

    /**
     * Stores the arrays as given, without copying them. Every copy method shares them with the new
     * instance, so they must not be changed after construction.
     */
    private NetcdfVariableSectionReference(
            String netCdfUrl,
            String variableFullName,
            String[] oddDimensionNames,
            int rows,
            int leftCols,
            int rightCols,
            int[] leftOrigin,
            int[] leftSize,
            int[] rightOrigin,
            int[] rightSize,
            short timeDimensionIndex,
            short ensembleMemberDimensionIndex,
            short xDimensionIndex,
            short yDimensionIndex,
            int timeIndex,
            int ensembleMemberIndex,
            boolean flipXAxis,
            boolean flipYAxis,
            float unitConversionMultiplier,
            float unitConversionIncrementer)
    {
        this.netCdfUrl = netCdfUrl;
        this.variableFullName = variableFullName;
        this.oddDimensionNames = oddDimensionNames;
        this.rows = rows;
        this.leftCols = leftCols;
        this.rightCols = rightCols;
        this.leftOrigin = leftOrigin;
        this.leftSize = leftSize;
        this.rightOrigin = rightOrigin;
        this.rightSize = rightSize;
        this.timeDimensionIndex = timeDimensionIndex;
        this.ensembleMemberDimensionIndex = ensembleMemberDimensionIndex;
        this.timeIndex = timeIndex;
        this.ensembleMemberIndex = ensembleMemberIndex;
        this.xDimensionIndex = xDimensionIndex;
        this.yDimensionIndex = yDimensionIndex;
        this.flipXAxis = flipXAxis;
        this.flipYAxis = flipYAxis;
        this.unitConversionMultiplier = unitConversionMultiplier;
        this.unitConversionIncrementer = unitConversionIncrementer;
    }

    /**
     * Returns a shared Section for the origin and shape, looked up by the int contents so that
     * equal arrays give the same instance. Because the instances are shared, code that changes a
     * section copies it first, as readArray does. The cache is cleared outright once it passes
     * 1000 entries. An invalid range becomes an IllegalStateException with no message.
     */
    private static Section createSection(int[] origin, int[] shape)
    {
        CompoundKey<IntUnmodifiableList, IntUnmodifiableList> key = new CompoundKey<>(Clasz.ints.list(origin), Clasz.ints.list(shape));
        Section section = SECTION_CACHE.get(key);
        if (section != null) return section;
        try
        {
            section = new Section(origin, shape);
            if (SECTION_CACHE.size() > 1000) SECTION_CACHE.clear();
            SECTION_CACHE.put(key, section);
        }
        catch (InvalidRangeException e)
        {
            throw new IllegalStateException();
        }
        return section;
    }

    /**
     * True only if the left section and, when present, the right section are both in the cache. It
     * is a pure lookup with cacheOnly set and never opens a file.
     */
    boolean isCached() throws IOException
    {
        return getDecoratedArray(true, false,  createSection(leftOrigin, leftSize), true) != null
                && (rightCols == 0 || getDecoratedArray(true, false,  createSection(rightOrigin, rightSize), true) != null);
    }

    /**
     * Schedules loads and returns an estimate of the memory they use. With an index, only the
     * single-cell column through all time steps is concerned; with -1, the whole grid is.
     */
    long cacheInBackground(int index)
    {
        //return array memory size
        if (index != -1)
        {
            // Single-cell section over all time steps; it uses the same key that readValue looks
            // up.
            Section section = getSection(index, -1);
            DecoratedArray array = CACHE.get(new TripleBox<>(netCdfUrl, variableFullName, section));
            // A DELETED marker has a null array and counts as zero bytes.
            if (array != null) return array.array == null ? 0 : array.array.getSizeBytes();
            cacheInBackground(section);
            // Not loaded yet, so a fixed 1073741824-byte estimate is returned in place of the
            // unknown real size.
            return 1073741824L;
        }
        Section section = createSection(leftOrigin, leftSize);
        cacheInBackground(section);
        // Each element counts four bytes; for example, a 100 by 50 left section gives 20000.
        if (rightCols == 0) return section.getSize() * 4L;
        Section section2 = createSection(rightOrigin, rightSize);
        cacheInBackground(section2);
        return (section2.getSize() + section.getSize()) * 4L;
    }

    /**
     * Queues a load of one section on the background executor unless it is already cached or
     * already queued. Load errors are only logged at debug level.
     */
    private void cacheInBackground(Section section)
    {
        if (CACHE.get(new TripleBox<>(netCdfUrl, variableFullName, section)) != null) return;
        // put returns null only for the first caller per key, so a section that is already queued
        // is not queued again.
        if (SCHEDULED.put(new TripleBox<>(netCdfUrl, variableFullName, section), Boolean.TRUE) == null)
        {
            READ_SECTION_IN_BACKGROUND_EXECUTOR_SERVICE.execute(() ->
            {
                // The cast relies on the executor's thread factory creating ExtendedThread
                // instances. register and unregister bracket the work.
                ExtendedThread thread = (ExtendedThread) Thread.currentThread();
                thread.register();
                try
                {
                    getDecoratedArray(false, false, section, true);
                }
                catch (IOException e)
                {
                    log.debug(e);
                }
                finally
                {
                    thread.unregister();
                }
            });
            // Refreshing the last-use times of parked datasets keeps the idle closer from closing
            // a file that the queued load is about to reuse.
            touchFileUsedTimes();
        }
    }

    /**
     * Warms the pool for this file so that a later read finds an open dataset. Nothing is done
     * when two or more are already parked, or when fewer than two slots are free or reclaimable.
     */
    void openFileInBackground()
    {
        int opened = touchFileUsedTimes();
        if (opened >= 2) return;
        if (countFreeFileSlots() < 2) return;
        // With none parked, one open is requested; with one parked, a second. The runnable checks
        // the count again because the queue may delay it.
        if (opened == 0) READ_SECTION_IN_BACKGROUND_EXECUTOR_SERVICE.execute(() -> openFileRunnable(1));
        if (opened == 1) READ_SECTION_IN_BACKGROUND_EXECUTOR_SERVICE.execute(() -> openFileRunnable(2));
    }

    /**
     * Opens a dataset and at once hands it to close, which parks it in the pool instead of closing
     * it. Errors are ignored.
     */
    private void openFileRunnable(int minOpened)
    {
        ExtendedThread thread = (ExtendedThread) Thread.currentThread();
        thread.register();
        try
        {
            if (touchFileUsedTimes() >= minOpened) return;
            if (countFreeFileSlots() < 2) return;
            // Prefers the local download path so that the parked entry matches the key a later
            // read will look up.
            String url = TextUtils.defaultIfNull(getDownloadedUrlAndTouchFileUsedTime(netCdfUrl), netCdfUrl);
            NetcdfDataset dataset = open(url, variableFullName, oddDimensionNames, true);
            close(url, variableFullName, dataset, true);
        }
        catch (IOException e)
        {
            // opening ahead of time is best effort only
        }
        finally
        {
            thread.unregister();
        }
    }

    /**
     * Loads both sections into the cache as a foreground request. readAllTimeSteps makes
     * getDecoratedArray drop all queued background loads first. Failures, including a missing
     * file, are logged and not thrown.
     */
    public void cache()
    {
        try
        {
            if (getDecoratedArray(false, true, createSection(leftOrigin, leftSize), true) == null) return;
            if (rightCols == 0) return;
            getDecoratedArray(false, true, createSection(rightOrigin, rightSize), true);
        }
        catch (Exception e)
        {
            log.info(e.getMessage(), e);
        }
    }

    /**
     * With cache true, only cached sections are used, and false is returned when either half is
     * missing. With cache false, both halves are loaded from the file when needed. A DELETED
     * marker becomes a FileNotFoundException. values must hold at least getValueCount floats.
     */
    public boolean readValues(float[] values, boolean cache) throws IOException
    {
        DecoratedArray leftArray = getDecoratedArray(cache, false, createSection(leftOrigin, leftSize), true);
        if (leftArray == null) return false;
        if (leftArray == DecoratedArray.DELETED) throw new FileNotFoundException(netCdfUrl + " is deleted");
        if (rightCols == 0)
        {
            readValues(leftArray, leftCols, values);
            return true;
        }
        DecoratedArray rightArray = getDecoratedArray(cache, false, createSection(rightOrigin, rightSize), true);
        if (rightArray == null) return false;
        if (rightArray == DecoratedArray.DELETED) throw new FileNotFoundException(netCdfUrl + " is deleted");
        readValues(leftArray, rightArray, values);
        return true;
    }

    /**
     * Reads the cell at a row-major index over the whole grid. It first tries the full section
     * from the cache, where positive infinity means not cached. Next it tries a cached single-cell
     * section spanning all time steps. If that is also missing, cache true loads the full grid
     * section, while cache false reads only the single-cell section from the file.
     */
    public float readValue(int index, boolean cache) throws IOException
    {
        float value = readValueFromGrid(index, true);
        if (value != Float.POSITIVE_INFINITY) return value;
        DecoratedArray decoratedArray = getDecoratedArray(true, false, getSection(index, -1), false);
        if (decoratedArray == null && cache) return readValueFromGrid(index, false);
        if (decoratedArray == null) decoratedArray = getDecoratedArray(false, false, getSection(index, -1), false);
        assert decoratedArray != null;
        if (decoratedArray == DecoratedArray.DELETED) throw new FileNotFoundException(netCdfUrl + " is deleted");
        Array array = decoratedArray.array;
        assert array != null;
        // The single-cell section starts at time 0 and covers every step, so the step is found at
        // the left origin's time offset plus timeIndex.
        if (timeDimensionIndex != -1) array = array.slice(timeDimensionIndex, leftOrigin[timeDimensionIndex] + this.timeIndex);
        if (ensembleMemberDimensionIndex != -1) array = array.slice(ensembleMemberDimensionIndex, this.ensembleMemberIndex);
        return convertValue(decoratedArray, array.getIndexIterator().getFloatNext());
    }

    /**
     * Returns one converted value from the full left or right section, or positive infinity when
     * that section is not available under the cache rule.
     */
    private float readValueFromGrid(int index, boolean cache) throws IOException
    {
        // The index modulo the total column count picks the half. For example, with 3 left and 2
        // right columns, index 13 is column 3, so the right section is used.
        DecoratedArray decoratedArray = getDecoratedArray(cache, false, (index % (leftCols + rightCols)) < leftCols ? createSection(leftOrigin, leftSize) : createSection(rightOrigin, rightSize), true);
        if (decoratedArray == null) return Float.POSITIVE_INFINITY;
        if (decoratedArray == DecoratedArray.DELETED) throw new FileNotFoundException(netCdfUrl + " is deleted");
        assert decoratedArray.array != null;
        // Cell window at the selected time step; its origin and shape are applied to the loaded
        // array.
        Section section = getSection(index, timeIndex);
        try
        {
            return convertValue(decoratedArray, decoratedArray.array.section(section.getOrigin(), section.getShape()).getIndexIterator().getFloatNext());
        }
        catch (InvalidRangeException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Missing values become NaN; any other value becomes (value * scale + offset) * multiplier +
     * incrementer. For example, 10 with scale 0.5, offset 1, multiplier 2 and increment 3 gives
     * 15.
     */
    private float convertValue(DecoratedArray decoratedArray, float value)
    {
        return value == decoratedArray.missingValue ? Float.NaN : ((value * decoratedArray.scaleFactor + decoratedArray.offSet) * unitConversionMultiplier + unitConversionIncrementer);
    }


    /**
     * Maps a row-major grid index to a one-cell section of the file. With 3 left and 2 right
     * columns, index 12 is row 2, column 2, taken from the left origin. Index 13 is row 2, column
     * 3, which becomes column 0 of the right origin. A timeIndex of -1 asks for every time step.
     */
    private Section getSection(int index, int timeIndex)
    {
        int colIndex = index % (leftCols + rightCols);
        int[] origin = Clasz.ints.copyOfArray(colIndex < leftCols ? leftOrigin : rightOrigin);
        int[] size = Clasz.ints.copyOfArray(colIndex < leftCols ? leftSize : rightSize);

        // The half is picked from the unflipped column. The mirroring and the subtraction of
        // leftCols below then work on the mirrored column.
        if (flipXAxis) colIndex = leftCols + rightCols - 1 - colIndex;
        int rowIndex = index / (leftCols + rightCols);
        if (flipYAxis) rowIndex = rows - 1 - rowIndex;
        if (colIndex >= leftCols) colIndex -= leftCols;

        //set time step
        if (this.timeDimensionIndex != -1) origin[this.timeDimensionIndex] = timeIndex == -1 ? 0 : timeIndex;
        // An Integer.MAX_VALUE size marks all time steps; readArray replaces it with the
        // variable's real length.
        if (this.timeDimensionIndex != -1) size[this.timeDimensionIndex] = timeIndex == -1 ? Integer.MAX_VALUE : 1;

        //set grid index
        if (this.xDimensionIndex != -1) origin[this.xDimensionIndex] += colIndex;
        if (this.xDimensionIndex != -1) size[this.xDimensionIndex] = 1;
        // Column and row offsets are added to the section's own origin, so the cell is addressed
        // in file coordinates.
        if (this.yDimensionIndex != -1) origin[this.yDimensionIndex] += rowIndex;
        if (this.yDimensionIndex != -1) size[this.yDimensionIndex] = 1;

        return createSection(origin, size);
    }

    /**
     * Reads each half into its own buffer and then interleaves them row by row into values.
     */
    public void readValues(
            DecoratedArray leftArray,
            DecoratedArray rightArray,
            float[] values) throws IOException
    {
        //read left columns
        float[] leftValues = new float[rows * leftCols];
        readValues(leftArray, leftCols, leftValues);

        //read right columns
        float[] rightValues = new float[rows * rightCols];
        readValues(rightArray, rightCols, rightValues);

        //merge left columns and right columns
        int cols = this.leftCols + this.rightCols;
        // With 2 rows, 3 left and 2 right columns, row 1 of the left buffer goes to values[5..7]
        // and row 1 of the right buffer to values[8..9].
        for (int r=0; r<rows; r++)
        {
            FloatArrayUtils.arraycopy(leftValues, r * this.leftCols, values, r * cols, this.leftCols);
            FloatArrayUtils.arraycopy(rightValues, r * this.rightCols, values, r * cols + this.leftCols, this.rightCols);
        }
    }

    /**
     * Reads with a dataset the caller already holds, skipping the shared cache and the file pool.
     * Each side keeps a one-entry memo in the given reference. The memo is reused when URL,
     * variable and section match, so successive references into the same window read the file
     * once.
     */
    public void readValues(
            NetcdfDataset dataset,
            float[] values,
            AtomicReference<QuadBox<String, String, Section, DecoratedArray>> cachedLeftArrayRef,
            AtomicReference<QuadBox<String, String, Section, DecoratedArray>> cachedRightArrayRef) throws IOException
    {
        //read left columns
        DecoratedArray leftArray = getDecoratedArray(dataset, createSection(leftOrigin, leftSize), cachedLeftArrayRef);
        if (rightCols == 0)
        {
            readValues(leftArray, leftCols + rightCols, values);
        }
        else
        {
            //read right columns
            DecoratedArray rightArray = getDecoratedArray(dataset, createSection(rightOrigin, rightSize), cachedRightArrayRef);
            readValues(leftArray, rightArray, values);
        }
    }

    /**
     * Copies one section into values as a rows by cols block, then flips it and converts it in
     * place. It throws IOException when the element count does not match the grid.
     */
    private void readValues(DecoratedArray decoratedArray, int cols, float[] values) throws IOException
    {
        touchFileUsedTimes();

        Array array = decoratedArray.array;
        assert array != null;
        // Slicing off the time dimension and then the ensemble dimension leaves a two-dimensional
        // array.
        if (timeDimensionIndex != -1) array = array.slice(timeDimensionIndex, timeIndex);
        if (ensembleMemberDimensionIndex != -1) array = array.slice(ensembleMemberDimensionIndex, ensembleMemberIndex);
        int index = 0;
        // When x comes after y, the iterator already walks row by row. Otherwise it walks column
        // by column and each value is transposed. For example, with 2 rows and 3 columns,
        // iteration index 1 goes to 1 % 2 * 3 + 1 / 2 = 3 and index 2 goes to 1.
        if (xDimensionIndex > yDimensionIndex)
        {
            IndexIterator it = array.getIndexIterator();
            while (it.hasNext()) values[index++] = it.getFloatNext();
        }
        else
        {
            IndexIterator it = array.getIndexIterator();
            while (it.hasNext())
            {
                values[index % rows * cols + (index++ / rows)] = it.getFloatNext();
            }
        }
        // An element count other than rows * cols means the file's grid differs from the
        // configured one.
        if (index != rows * cols)
        {
            throw new IOException("The grid definition found in the file is different than that defined in the overruling geometry in the grid configuration." +
                    " Please check that these are the same.");
        }
        if (flipXAxis) GridUtils.reverseOrderCols(values, rows, cols);
        if (flipYAxis) GridUtils.reverseOrderRows(values, rows, cols);

        // Missing value, scale factor and offset come from the variable attributes captured in
        // DecoratedArray. Unit conversion then works on the already scaled values.
        NetcdfUtils.convertFloatValuesFromNetcdf(values, rows * cols, decoratedArray.missingValue, decoratedArray.scaleFactor, decoratedArray.offSet);
        FloatArrayUtils.applyUnitConversion(values, 0, rows * cols, unitConversionMultiplier, unitConversionIncrementer);
    }

    /**
     * Returns the cached array for a section, or reads it from the file. cacheOnly makes it a pure
     * lookup that returns null on a miss. fileServerCopy selects the /fileServer/ form of an http
     * URL when opening.
     */
    private DecoratedArray getDecoratedArray(boolean cacheOnly, boolean readAllTimeSteps, Section section, boolean fileServerCopy) throws IOException
    {
        TripleBox<String, String, Section> key = new TripleBox<>(netCdfUrl, this.variableFullName, section);
        DecoratedArray decoratedArray = CACHE.get(key);
        if (decoratedArray != null) return decoratedArray;
        if (cacheOnly) return null;
        if (readAllTimeSteps)
        {
            // A foreground request for all steps drops every queued background load and forgets
            // their scheduled keys, so it is not stuck behind them.
            READ_SECTION_QUEUE.clear();
            SCHEDULED.clear();
        }
        LOAD_COUNTER.incrementAndGet();
        long startTime = System.nanoTime();

        try
        {
            NetcdfDataset dataset = null;
            // A local download is tried first. If opening it fails, the failure is logged and the
            // original URL is used.
            String downloadedUrl = getDownloadedUrlAndTouchFileUsedTime(netCdfUrl);
            if (downloadedUrl != null)
            {
                try
                {
                    dataset = open(downloadedUrl, variableFullName, oddDimensionNames, fileServerCopy);
                }
                catch (IOException e)
                {
                    log.debug(e);
                }
            }
            if (dataset == null)
            {
                try
                {
                    dataset = open(netCdfUrl, variableFullName, oddDimensionNames, fileServerCopy);
                }
                catch (IOException e)
                {
                    // Only an http URL opened as a file server copy gets a second try with the URL
                    // as given. All other failures propagate.
                    if (!netCdfUrl.startsWith("http") || !fileServerCopy) throw e;
                    dataset = open(netCdfUrl, variableFullName, oddDimensionNames, false);
                }
            }
            if (LOCKS.size() > 1000) LOCKS.clear();
            // The lock is per key and is taken only after opening. The cache is checked again
            // under the lock, so threads racing on the same section read it once.
            AutoLock lock = LOCKS.computeIfAbsent(key, k -> new AutoLock(netCdfUrl));
            try (AutoLock ignored = lock.lock())
            {
                decoratedArray = CACHE.get(key);
                if (decoratedArray != null) return decoratedArray;
                decoratedArray = readArray(dataset, section);
                return CACHE.cache(key, decoratedArray, MemorySizeUtils.sizeOf(key) + decoratedArray.getMemorySize());
            }
            finally
            {
                // Hands the dataset back to the pool rather than closing it, whether or not the
                // read succeeded.
                close(netCdfUrl, variableFullName, dataset, fileServerCopy);
                RunTimeStatistics.incrementTimer(System.nanoTime() - startTime, RunTimeStatistics.TYPE.READ_DATA_BY_REFERENCE);
            }
        }
        catch (FileNotFoundException e)
        {
            // Marking the key DELETED makes later lookups fail fast until the idle thread purges
            // DELETED entries.
            CACHE.cache(key, DecoratedArray.DELETED, MemorySizeUtils.sizeOf(key));
            throw e;
        }
        catch (IOException e)
        {
            // Only an error whose message mentions an invalid URL is treated like a missing file.
            if (!ExceptionUtils.messageContains(e, "not a valid URL")) throw e;
            CACHE.cache(key, DecoratedArray.DELETED, MemorySizeUtils.sizeOf(key));
            throw new FileNotFoundException(netCdfUrl);
        }
        finally
        {
            LOAD_COUNTER.decrementAndGet();
            // Clearing the scheduled flag lets a failed or evicted section be queued again.
            SCHEDULED.remove(key);
        }
    }

    /**
     * One-entry memo lookup keyed by URL, variable name and section. On a miss, the section is
     * read from the given dataset and replaces the memo.
     */
    private DecoratedArray getDecoratedArray(
            NetcdfDataset dataset,
            Section section,
            AtomicReference<QuadBox<String, String, Section, DecoratedArray>> cached) throws IOException
    {
        QuadBox<String, String, Section, DecoratedArray> cachedValue = cached.get();
        if (cachedValue != null && cachedValue.getValue0().equals(netCdfUrl) && cachedValue.getValue1().equals(variableFullName) && cachedValue.getValue2().equals(section))
        {
            return cachedValue.getValue3();
        }
        DecoratedArray decoratedArray = readArray(dataset, section);
        cached.set(null);
        cached.set(new QuadBox<>(netCdfUrl, variableFullName, section, decoratedArray));
        return decoratedArray;
    }

    /**
     * Reads one section of the variable into a DecoratedArray. It throws IOException when the
     * variable is absent or the range is invalid.
     */
    private DecoratedArray readArray(NetcdfDataset dataset, Section section) throws IOException
    {
        ThreadUtils.checkInterrupted();
        // A dataset that wraps another file reads through the referenced file when there is one.
        NetcdfFile file = ObjectUtils.ignoreCloseableNullable(ObjectUtils.firstNonNull(dataset.getReferencedFile(), dataset));
        Variable variable = file.findVariable(variableFullName);
        if (variable == null) throw new IOException(String.format("Variable %s not found in %s", variableFullName, netCdfUrl));
        try
        {
            // The all-steps marker from getSection is resolved to the range 0 through the
            // variable's last time index. This is done on a copy, so the shared section stays
            // unchanged.
            if (timeDimensionIndex != -1 && section.getShape(timeDimensionIndex) == Integer.MAX_VALUE)
            {
                section = new Section(section);
                section.setRange(timeDimensionIndex, new Range(0, variable.getShape(timeDimensionIndex) - 1));
            }
            Array array = variable.read(section);
            SPEED_MONITOR.logBytes(array.getSizeBytes());
            return new DecoratedArray(variable, array);
        }
        catch (IOException e)
        {
            // Checks interruption again so that an interrupt which broke the read is handled by
            // ThreadUtils before the IOException is rethrown.
            ThreadUtils.checkInterrupted();
            throw e;
        }
        catch (InvalidRangeException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Writes the layout that read parses. The byte stream is a type tag, a version, URL and
     * variable name, the odd names for version 2, grid sizes, length-prefixed origin and size
     * arrays (right ones only when rightCols > 0), four dimension indexes, step and member, two
     * flip flags and the two conversion floats.
     */
    public byte[] marshall()
    {
        try
        {
            ChunkedByteArrayOutputStream buffer = new ChunkedByteArrayOutputStream();
            // The leading byte 2 is the type tag that read checks at segment.pos. The next byte is
            // the layout version.
            buffer.writeByte(2);
            buffer.writeByte(oddDimensionNames.length == 0 ? 1 : 2);
            buffer.writeUTF(netCdfUrl);
            buffer.writeUTF(variableFullName);
            if (oddDimensionNames.length > 0) writeArray(buffer, oddDimensionNames);

            buffer.writeInt(rows);
            buffer.writeInt(leftCols);
            buffer.writeInt(rightCols);
            writeArray(buffer, leftOrigin);
            writeArray(buffer, leftSize);
            if (rightCols > 0) writeArray(buffer, rightOrigin);
            if (rightCols > 0) writeArray(buffer, rightSize);
            buffer.writeShort(timeDimensionIndex);
            buffer.writeShort(ensembleMemberDimensionIndex);
            buffer.writeShort(xDimensionIndex);
            buffer.writeShort(yDimensionIndex);
            buffer.writeInt(timeIndex);
            buffer.writeInt(ensembleMemberIndex);
            buffer.writeBoolean(flipXAxis);
            buffer.writeBoolean(flipYAxis);
            buffer.writeFloat(unitConversionMultiplier);
            buffer.writeFloat(unitConversionIncrementer);
            return buffer.toByteArray();
        }
        catch (IOException e)
        {
            throw new RuntimeException("impossible for byte array output stream");
        }
    }

    public int getValueCount()
    {
        // Total cells of the merged grid; for example, 4 rows with 3 left and 2 right columns
        // gives 20.
        return rows * (leftCols + rightCols);
    }

    @Override
    public NetcdfVariableSectionReference applyUnitConversion(float multiplier, float increment)
    {
        if (this.unitConversionMultiplier != 1) throw new IllegalStateException("Unit conversion already applied");
        if (this.unitConversionIncrementer != 0) throw new IllegalStateException("Unit conversion already applied");

        return new NetcdfVariableSectionReference(
                netCdfUrl,
                variableFullName,
                oddDimensionNames,
                rows,
                leftCols,
                rightCols,
                leftOrigin,
                leftSize,
                rightOrigin,
                rightSize,
                timeDimensionIndex,
                ensembleMemberDimensionIndex,
                xDimensionIndex,
                yDimensionIndex,
                timeIndex,
                ensembleMemberIndex,
                flipXAxis,
                flipYAxis,
                multiplier,
                increment);
    }

    public BytesSegmentResource toResource(byte[] now)
    {
        return new NetcdfBytesSegmentResource(now);
    }

    public String getNetCdfUrl()
    {
        return netCdfUrl;
    }

    /**
     * Same reference pointing at another file path or URL. Every other setting, including
     * conversion and flips, is kept.
     */
    public ExternalFloatsReference relocate(String newNetcdfFilePath)
    {
        return new NetcdfVariableSectionReference(
                newNetcdfFilePath,
                variableFullName,
                oddDimensionNames,
                rows,
                leftCols,
                rightCols,
                leftOrigin,
                leftSize,
                rightOrigin,
                rightSize,
                timeDimensionIndex,
                ensembleMemberDimensionIndex,
                xDimensionIndex,
                yDimensionIndex,
                timeIndex,
                ensembleMemberIndex,
                flipXAxis,
                flipYAxis,
                unitConversionMultiplier,
                unitConversionIncrementer);
    }

    /**
     * Sets the flag rather than toggling it, so calling it twice still gives a single flip.
     */
    NetcdfVariableSectionReference flipXAxis()
    {
        return new NetcdfVariableSectionReference(
                netCdfUrl,
                variableFullName,
                oddDimensionNames,
                rows,
                leftCols,
                rightCols,
                leftOrigin,
                leftSize,
                rightOrigin,
                rightSize,
                timeDimensionIndex,
                ensembleMemberDimensionIndex,
                xDimensionIndex,
                yDimensionIndex,
                timeIndex,
                ensembleMemberIndex,
                true,
                flipYAxis,
                unitConversionMultiplier,
                unitConversionIncrementer);
    }

    /**
     * Sets the row flip flag; like flipXAxis, it does not toggle it.
     */
    NetcdfVariableSectionReference flipYAxis()
    {
        return new NetcdfVariableSectionReference(
                netCdfUrl,
                variableFullName,
                oddDimensionNames,
                rows,
                leftCols,
                rightCols,
                leftOrigin,
                leftSize,
                rightOrigin,
                rightSize,
                timeDimensionIndex,
                ensembleMemberDimensionIndex,
                xDimensionIndex,
                yDimensionIndex,
                timeIndex,
                ensembleMemberIndex,
                flipXAxis,
                true,
                unitConversionMultiplier,
                unitConversionIncrementer);
    }

    /**
     * Selects a member index within the ensemble dimension. The section windows stay the same, so
     * sections already cached are reused.
     */
    public NetcdfVariableSectionReference sliceEnsembleMember(int ensembleMemberIndex)
    {
        return new NetcdfVariableSectionReference(
                netCdfUrl,
                variableFullName,
                oddDimensionNames,
                rows,
                leftCols,
                rightCols,
                leftOrigin,
                leftSize,
                rightOrigin,
                rightSize,
                timeDimensionIndex,
                ensembleMemberDimensionIndex,
                xDimensionIndex,
                yDimensionIndex,
                timeIndex,
                ensembleMemberIndex,
                flipXAxis,
                flipYAxis,
                unitConversionMultiplier,
                unitConversionIncrementer);
    }
    
    /**
     * Selects a step within the loaded time range. The section windows stay the same, so sections
     * already cached are reused.
     */
    public NetcdfVariableSectionReference sliceTimeStep(int timeIndex)
    {
        return new NetcdfVariableSectionReference(
                netCdfUrl,
                variableFullName,
                oddDimensionNames,
                rows,
                leftCols,
                rightCols,
                leftOrigin,
                leftSize,
                rightOrigin,
                rightSize,
                timeDimensionIndex,
                ensembleMemberDimensionIndex,
                xDimensionIndex,
                yDimensionIndex,
                timeIndex,
                ensembleMemberIndex,
                flipXAxis,
                flipYAxis,
                unitConversionMultiplier,
                unitConversionIncrementer);
    }

    /**
     * Writes an int array as its length followed by each element; readArray is the inverse.
     */
    private static void writeArray(FastBufferedOutputStream buffer, int[] value) throws IOException
    {
        buffer.writeInt(value.length);
        for (int i : value) buffer.writeInt(i);
    }

    /**
     * Writes a string array as its length followed by each element in modified UTF-8;
     * readStringArray is the inverse.
     */
    private static void writeArray(FastBufferedOutputStream buffer, String[] value) throws IOException
    {
        buffer.writeInt(value.length);
        for (String i : value) buffer.writeUTF(i);
    }

    private static int[] readArray(FastBufferedInputStream buffer) throws IOException
    {
        int[] value = new int[buffer.readInt()];
        for (int i = 0; i < value.length; i++) value[i] = buffer.readInt();
        return value;
    }


    private static String[] readStringArray(FastBufferedInputStream buffer) throws IOException
    {
        String[] value = new String[buffer.readInt()];
        for (int i = 0; i < value.length; i++) value[i] = buffer.readUTF();
        return value;
    }

    /**
     * True when both references use the same file, variable and section windows, so their data
     * comes from the same cached arrays. Time step, member, flips and conversion are not compared.
     * Arrays.equals treats two null right windows as equal.
     */
    public boolean isStoredInSameChunk(NetcdfVariableSectionReference rhs)
    {
        if (!TextUtils.equals(this.netCdfUrl, rhs.netCdfUrl)) return false;
        if (!TextUtils.equals(variableFullName, rhs.variableFullName)) return false;
        if (!Arrays.equals(leftOrigin, rhs.leftOrigin)) return false;
        if (!Arrays.equals(rightOrigin, rhs.rightOrigin)) return false;
        if (!Arrays.equals(leftSize, rhs.leftSize)) return false;
        return Arrays.equals(rightSize, rhs.rightSize);
    }

    public boolean isStoredInSameFile(NetcdfVariableSectionReference rhs)
    {
        return TextUtils.equals(this.netCdfUrl, rhs.netCdfUrl);
    }

    /**
     * Parses marshall's layout starting at segment.pos. A leading byte other than 2, or a version
     * other than 1 or 2, is rejected with IOException. Version 1 has no odd dimension names and
     * yields an empty array. The right origin and size are read only when rightCols is nonzero.
     */
    public static NetcdfVariableSectionReference read(BytesSegment segment) throws IOException
    {
        if (segment.bytes[segment.pos] != 2) throw new IOException("Not a netcdf variable section reference");
        try (FastByteArrayInputStream buffer = new FastByteArrayInputStream(segment.bytes))
        {
            // Skips the bytes before this record plus its type tag.
            buffer.skipNBytes(segment.pos + 1);
            byte version = buffer.readByte();
            if (version != 1 && version != 2) throw new IOException("Unknown version " + version);
            String netCdfUrl = buffer.readUTF();
            String variableFullName = buffer.readUTF();
            String[] oddDimensionNames = version == 1 ? Clasz.strings.emptyArray() : readStringArray(buffer);
            int rows = buffer.readInt();
            int leftCols = buffer.readInt();
            int rightCols = buffer.readInt();
            int[] leftOrigin = readArray(buffer);
            int[] leftSize = readArray(buffer);
            int[] rightOrigin = rightCols == 0 ? null : readArray(buffer);
            int[] rightSize = rightCols == 0 ? null : readArray(buffer);
            short timeDimensionIndex = buffer.readShort();
            short ensembleMemberDimensionIndex = buffer.readShort();
            short xDimension = buffer.readShort();
            short yDimension = buffer.readShort();
            int timeIndex = buffer.readInt();
            int ensembleMemberIndex = buffer.readInt();
            boolean flipXAxis = buffer.readBoolean();
            boolean flipYAxis = buffer.readBoolean();
            float unitConversionMultiplier = buffer.readFloat();
            float unitConversionIncrementer = buffer.readFloat();
            return new NetcdfVariableSectionReference(
                    netCdfUrl,
                    variableFullName,
                    oddDimensionNames,
                    rows,
                    leftCols,
                    rightCols,
                    leftOrigin,
                    leftSize,
                    rightOrigin,
                    rightSize,
                    timeDimensionIndex,
                    ensembleMemberDimensionIndex,
                    xDimension,
                    yDimension,
                    timeIndex,
                    ensembleMemberIndex,
                    flipXAxis,
                    flipYAxis,
                    unitConversionMultiplier,
                    unitConversionIncrementer);
        }
    }

    /**
     * Returns a parked dataset for the same URL and variable when one is available; otherwise it
     * opens a new one. The caller owns the result until it passes it to close.
     */
    private static NetcdfDataset open(String url, String variableFullName, String[] oddDimensionNames, boolean fileServerCopy) throws IOException
    {
        // Uses the same rewritten URL as close, so the lookup below matches the entries close
        // parked.
        if (fileServerCopy && url.startsWith("http")) url = url.replace("/dodsC/", "/fileServer/");
        int n = OPEN_NETCDF_FILES.length();
        for (int i=0; i<n; i++)
        {
            QuadBox<String, String, Long, NetcdfDataset> box = OPEN_NETCDF_FILES.get(i);
            if (box != null && TextUtils.equals(box.getValue0(), url) && TextUtils.equals(box.getValue1(), variableFullName))
            {
                // Winning the compareAndSet takes the dataset out of the pool, so no other thread
                // can use it at the same time.
                if (OPEN_NETCDF_FILES.compareAndSet(i, box, null))
                {
                    return box.getValue3();
                }
            }
        }
        log.debug("open %s", url);
        // The filter limits the variables the HDF5 header loads to the requested one, the regular
        // dimension names and the odd ones. It is removed in the finally block so that later opens
        // are not filtered by it.
        H5header.VARIABLE_NAME_FILTER.set(name ->
        {
            if (REGULAR_DIMENSION_NAMES.contains(name)) return true;
            if (ObjectArrayUtils.contains(oddDimensionNames, name)) return true;
            return TextUtils.equals(name, variableFullName);
         });
        try
        {
            ElapsedTime time = ElapsedTime.start();
            // The buffer size is 256 KiB for http and 32 KiB otherwise, and the monitor is passed
            // as the cancel task.
            NetcdfDataset dataset = NetcdfDatasets.openDataset(url, false, (int) (url.startsWith("http") ? 256L * 1024 : 32L * 1024), new NetcdfInterruptedMonitor(), null);
            log.info("Opening %s took %d ms", url, time.toMillis());
            return dataset;
        }
        finally
        {
            H5header.VARIABLE_NAME_FILTER.remove();
        }
    }

    /**
     * Returns the absolute path of the local copy of an http URL and marks it used. It returns
     * null when no download directory is set, the URL is not http, or the file was not downloaded.
     */
    private static String getDownloadedUrlAndTouchFileUsedTime(String url)
    {
        if (DOWNLOAD_DIR.get() == null) return null;
        if (!url.startsWith("http")) return null;
        String key = url.replace("/dodsC/", "/fileServer/");
        Date lastUsed = DOWNLOADED_FILES.get(key);
        if (lastUsed == null) return null;
        // The Date is shared with DOWNLOADED_FILES, so setTime updates the last-use time that
        // deleteDownloadedFilesNotUsedSince checks.
        lastUsed.setTime(System.currentTimeMillis());
        return toDownloadFile(key).getAbsolutePath();
    }

    /**
     * Parks a dataset in the pool with the current time. If no slot is free, it evicts idle
     * datasets step by step, and closes the dataset only when it still cannot be parked.
     */
    private static void close(String url, String variableFullName, NetcdfDataset dataset, boolean fileServerCopy)
    {
        if (fileServerCopy && url.startsWith("http")) url = url.replace("/dodsC/", "/fileServer/");
        QuadBox<String, String, Long, NetcdfDataset> box = new QuadBox<>(url, variableFullName, System.currentTimeMillis(), dataset);
        if (putFile(box)) return;
        // Frees slots idle for 9 s, then 8 s, down to 0 s, retrying after each pass so the least
        // recently used files go first. The 0 s pass closes every parked dataset.
        for (int i=9; i>=0; i--)
        {
            closeNotUsedFor(i * 1000L);
            if (putFile(box)) return;
        }
        try
        {
            log.debug("close %s", url);
            dataset.close();
        }
        catch (IOException e)
        {
            log.info(e.getMessage());
        }
    }

    /**
     * Claims the first empty slot by compareAndSet; returns false when all 20 slots are taken.
     */
    private static boolean putFile(QuadBox<String, String, Long, NetcdfDataset> value)
    {
        int n = OPEN_NETCDF_FILES.length();
        for (int i=0; i<n; i++)
        {
            if (OPEN_NETCDF_FILES.compareAndSet(i, null, value)) return true;
        }
        return false;
    }

    /**
     * Every 10 seconds, closes datasets that have been parked for at least 10 seconds. It runs
     * until its thread is interrupted.
     */
    private static void closeFilesNotUsedForTenSecondsRunnable()
    {
        Scheduler scheduler = new Scheduler(60_000, 60_000);
        while (!Thread.currentThread().isInterrupted())
        {
            ThreadUtils.sleep(10_000);
            closeNotUsedFor(10_000);
            // DELETED markers are purged whenever the scheduler is due, so a file that reappears
            // can be loaded again.
            scheduler.runIfDue(() -> CACHE.removeAll((box, array) -> array == DecoratedArray.DELETED));
        }
    }

    /**
     * Downloads a /fileServer/ URL into the download directory, or only refreshes its last-use
     * time if it is already there. It throws IllegalStateException when no download directory is
     * set.
     */
    public static void downloadFileOrMarkUsedWhenAlreadyDownloaded(String url)
    {
        ExceptionUtils.illegalStateWhen(DOWNLOAD_DIR.get() == null);
        if (url.startsWith("http")) url = url.replace("/dodsC/", "/fileServer/");
        // Only URLs that are in the /fileServer/ form after the rewrite are downloaded; other URLs
        // return silently.
        if (!url.contains("/fileServer/")) return;
        Date lastUsed = DOWNLOADED_FILES.get(url);
        if (lastUsed != null)
        {
            lastUsed.setTime(System.currentTimeMillis());
            return;
        }
        File file = toDownloadFile(url);
        ElapsedTime elapsedTime = ElapsedTime.start();
        try (AutoCloseableHttpURLConnection connection = HttpUtils.openConnection(new URL(url)))
        {
            // Connecting may take up to 10 seconds, and reading may stall for up to 600 seconds.
            connection.setConnectTimeout(1000 * 10);
            connection.setReadTimeout(1000 * 600);
            long bytes;
            // The output file is written within a transaction that is committed only after the
            // whole body has been transferred.
            try (Transaction transaction = new Transaction();
                 FastBufferedInputStream input = FastBufferedInputStream.create(connection);
                 MonitorOutputStream output = FileUtils.newOutputStream(file, transaction))
            {
                input.transferTo(output);
                transaction.commit();
                bytes = input.getBytesRead();
            }
            // The .url sidecar records the source URL, so setDownloadDir can rebuild
            // DOWNLOADED_FILES after a restart.
            FileUtils.writeText(new File(file + ".url"), StandardCharsets.UTF_8, url);
            DOWNLOADED_FILES.put(url, new Date(System.currentTimeMillis()));
            log.info("%s downloaded in %s, %s, %s/s", url, elapsedTime,
                    ByteSize.toStringLazy(bytes),
                    ByteSize.toStringLazy(bytes / elapsedTime.toSeconds()));
        }
        catch (Exception e)
        {
            // Any failure is logged as a warning and the URL stays unregistered, so a later call
            // tries the download again.
            log.warn(e.getMessage());
        }
    }

    /**
     * The file name is the hex form of a 64-bit hash of the URL plus .nc, so the same URL always
     * maps to the same file.
     */
    private static File toDownloadFile(String url)
    {
        return new File(DOWNLOAD_DIR.get(), Long.toHexString(TextUtils.hash64(url)) + ".nc");
    }

    /**
     * Sets the download directory once; a second call throws IllegalStateException except while
     * unit tests run. The known-files map is rebuilt from the .nc files and their sidecars.
     */
    public static void setDownloadDir(File dir) throws IOException
    {
        ExceptionUtils.illegalStateWhen(DOWNLOAD_DIR.get() != null && !SystemUtils.isUnitTestRunning());
        FileUtils.ensureDirExists(dir);
        // Creating and deleting a temporary file checks that the directory is writable before it
        // is used.
        FileUtils.delete(File.createTempFile("test", "test", dir));
        try
        {
            FileUtils.walkFileTree(dir, 1, (f, a) -> "nc".equalsIgnoreCase(FileUtils.getFileExt(f)), f ->
            {
                String url = FileUtils.readText(new File(f + ".url"), StandardCharsets.UTF_8);
                // Restored entries get time 0, so they count as unused for any cutoff until a read
                // touches them.
                DOWNLOADED_FILES.put(url, new Date(0));
            });
            // Files with the extension .new in the directory are deleted.
            FileUtils.walkFileTree(dir, 1, (f, a) -> "new".equalsIgnoreCase(FileUtils.getFileExt(f)), FileUtils::delete);
        }
        catch (IOException e)
        {
            // A failed scan is logged, and the directory is still set.
            log.error(ExceptionUtils.getMessage(e));
        }
        DOWNLOAD_DIR.set(dir);
    }

    /**
     * Deletes local copies, with their .url sidecars, whose last use is earlier than since, given
     * in epoch milliseconds.
     */
    public static void deleteDownloadedFilesNotUsedSince(long since)
    {
        Iterator<Map.Entry<String, Date>> it = DOWNLOADED_FILES.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, Date> entry = it.next();
            if (entry.getValue().getTime() >= since) continue;
            File file = toDownloadFile(entry.getKey());
            // A file still parked in the pool is skipped. Downloaded copies are parked under their
            // absolute path, which is the value compared here.
            if (isOpen(file.getAbsolutePath())) continue;
            try
            {
                FileUtils.delete(file);
                FileUtils.delete(file + ".url");
                it.remove();
                log.info("%s deleted", file);
            }
            catch (IOException e)
            {
                // When a delete fails, the entry is kept so that a later call tries again.
                log.debug(e.getMessage());
            }
        }
    }

    /**
     * Matches parked entries by path only; datasets that a running read has taken out of the pool
     * are not seen.
     */
    private static boolean isOpen(String path)
    {
        int n = OPEN_NETCDF_FILES.length();
        for (int i=0; i<n; i++)
        {
            QuadBox<String, String, Long, NetcdfDataset> box = OPEN_NETCDF_FILES.get(i);
            if (box != null && TextUtils.equals(box.getValue0(), path)) return true;
        }
        return false;
    }

    /**
     * Closes parked datasets whose last use was at least time milliseconds ago. Claiming each slot
     * by compareAndSet first keeps open from handing out a dataset that is being closed.
     */
    private static void closeNotUsedFor(long time)
    {
        long now = System.currentTimeMillis();
        int n = OPEN_NETCDF_FILES.length();
        for (int i=0; i<n; i++)
        {
            QuadBox<String, String, Long, NetcdfDataset> box = OPEN_NETCDF_FILES.get(i);
            if (box != null && now - box.getValue2() >= time)
            {
                if (OPEN_NETCDF_FILES.compareAndSet(i, box, null))
                {
                    try
                    {
                        log.debug("close not %s used for %d ms", box.getValue0(), time);
                        box.getValue3().close();
                    }
                    catch (IOException e)
                    {
                        log.info(e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Closes every parked dataset. Datasets in use are not in the pool, and close parks them again
     * later.
     */
    public static void closeOpenNetCdfFiles()
    {
        int n = OPEN_NETCDF_FILES.length();
        for (int i=0; i<n; i++)
        {
            QuadBox<String, String, Long, NetcdfDataset> box = OPEN_NETCDF_FILES.get(i);
            // An empty slot also passes compareAndSet, which is why box is checked for null before
            // closing.
            if (OPEN_NETCDF_FILES.compareAndSet(i, box, null))
            {
                try
                {
                    if (box != null) box.getValue3().close();
                }
                catch (IOException e)
                {
                    log.info(e.getMessage());
                }
            }
        }
    }

    /**
     * Stamps every parked dataset of this file with the current time and returns how many were
     * found; the download path is used as the key when a copy exists. Entries are matched by URL
     * only, so datasets opened for other variables of the same file count too. A slot is counted
     * even when its compareAndSet is lost.
     */
    private int touchFileUsedTimes()
    {
        long now = System.currentTimeMillis();
        int opened = 0;
        String url = TextUtils.defaultIfNull(getDownloadedUrlAndTouchFileUsedTime(netCdfUrl), netCdfUrl);
        int n = OPEN_NETCDF_FILES.length();
        for (int i=0; i<n; i++)
        {
            QuadBox<String, String, Long, NetcdfDataset> box = OPEN_NETCDF_FILES.get(i);
            if (box != null && TextUtils.equals(box.getValue0(), url))
            {
                OPEN_NETCDF_FILES.compareAndSet(i, box, new QuadBox<>(box.getValue0(), box.getValue1(), now, box.getValue3()));
                opened++;
            }
        }
        return opened;
    }

    /**
     * Counts slots that are empty or hold a dataset idle for at least 5 seconds, since close can
     * reclaim those.
     */
    private static int countFreeFileSlots()
    {
        long now = System.currentTimeMillis();
        int free = 0;
        int n = OPEN_NETCDF_FILES.length();
        for (int i=0; i<n; i++)
        {
            QuadBox<String, String, Long, NetcdfDataset> box = OPEN_NETCDF_FILES.get(i);
            if (box != null && now - box.getValue2() < 5000) continue;
            free++;
        }
        return free;
    }

    /**
     * Tells whether a name is one that the header filter in open always keeps.
     */
    public static boolean isRegularDimensionName(String dimensionName)
    {
        return REGULAR_DIMENSION_NAMES.contains(dimensionName);
    }

    /**
     * Pairs a read array with the variable's missing value, scale factor and offset captured at
     * read time, so cached data can be converted without the dataset.
     */
    private final static class DecoratedArray implements MemorySizeProvider
    {
        private static final Clasz<DecoratedArray> clasz = Clasz.get(DecoratedArray.class);
        /**
         * Marker for a file that was not found. Its array is null and its attributes are NaN, and
         * callers compare it by identity.
         */
        private static final DecoratedArray DELETED = new DecoratedArray();
        private final Array array;
        private final float missingValue;
        private final float scaleFactor;
        private final float offSet;

        private DecoratedArray()
        {
            this.array = null;
            this.missingValue = Float.NaN;
            this.scaleFactor = Float.NaN;
            this.offSet = Float.NaN;
        }

        private DecoratedArray(Variable variable, Array array)
        {
            this.array = array;
            this.missingValue = NetcdfUtils.getMissingValueFloat(variable);
            this.scaleFactor = NetcdfUtils.getScaleFactor(variable);
            this.offSet = NetcdfUtils.getOffSet(variable);
        }

        @Override
        public long getMemorySize()
        {
            // Returns 0 when MemorySizeUtils reports this instance as already counted; otherwise
            // it returns the shallow size plus the array.
            if (MemorySizeUtils.isAlreadyCounted(this)) return 0;
            return clasz.getShallowMemorySize() + MemorySizeUtils.sizeOf(array);
        }

        @Override
        public String toString()
        {
            if (this == DELETED) return "deleted";
            return "size=" + array.getSize();
        }
    }
}
