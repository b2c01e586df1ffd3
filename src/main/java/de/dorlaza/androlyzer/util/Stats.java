package de.dorlaza.androlyzer.util;

import com.carrotsearch.hppc.ObjectIntOpenHashMap;
import com.carrotsearch.hppc.ObjectLongOpenHashMap;
import com.carrotsearch.hppc.cursors.ObjectIntCursor;
import com.carrotsearch.hppc.cursors.ObjectLongCursor;

import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * A helper class to collect stats. This is static to avoid the complexity of
 * passing the stats object to every stats relevant method but due to this it
 * collects stats independent from thread and package. Don't use it in a
 * multithreaded or parallel code environment!
 *
 */
public final class Stats {

    /**
     * 2^10
     */
    private static final long KILO = 1024;
    /**
     * 10^3
     */
    private static final long MICRO = 1000;

    private static final Logger log = Logger.getLogger(Stats.class);

    /**
     * Shared by all threads with no synchronization; concurrent start and finish calls corrupt the
     * maps.
     */
    private static Stats instance = null;

    /**
     * <b>ATTENTION:</b> do only enable for debugging, slows down execution times even when the stats are not output
     */
    private static boolean enableCallStats = false;
    
    /**
     * <b>ATTENTION:</b> do only enable for debugging, slows down execution times even when the stats are not output
     */
    private static boolean enableMemStats = false;

    /**
     * Stack frames are [0] getStackTrace, [1] getCaller, [2] the method calling getCaller, and [3]
     * its caller. When Foo.bar calls Stats.start, the tag is "Foo.bar". Android puts one extra
     * frame on top.
     */
    private static int STACK_INDEX;

    public static void enableMemoryStats(boolean enable) {
        enableMemStats = enable;
    }

    public static void enableCallStats(boolean enable) {
    	enableCallStats = enable;
    }

    public static boolean isCallStatsEnabled() {
    	return enableCallStats;
    }
    
    /*
     * initialize right stack index
     */
    static {
    	// Runs during class initialisation, before any tag is recorded.
    	if (isAndroid())
    		//if we are on Android, we have to go one stack frame deeper
    		STACK_INDEX = 4;
    	else
    		STACK_INDEX = 3;
    }

    /**
     * Resets the stats and creates a new instance.
     */
    public static void reset() {
        // Discards all counters, timings and pending start times.
        Stats.instance = new Stats();
    }

    private static Stats getInstance() {
        if (instance == null) {
            reset();
        }
        return instance;
    }
    
    ObjectIntOpenHashMap<String> counters = new ObjectIntOpenHashMap<String>();
    ObjectLongOpenHashMap<String> timings = new ObjectLongOpenHashMap<String>();
    ObjectLongOpenHashMap<String> pending = new ObjectLongOpenHashMap<String>();

    private Stats() {
    }

    /**
     * Only one pending start is kept per tag. A second start of the same tag before finish
     * replaces the start time. The count grows on each start, so it counts starts, not completed
     * spans.
     */
    private void internalStart(String tag) {
        pending.put(tag, System.nanoTime());
        if (!timings.containsKey(tag)) {
            timings.put(tag, 0);
        }
        if (counters.containsKey(tag)) {
            int c = counters.get(tag);
            counters.put(tag, c + 1);
        } else {
            counters.put(tag, 1);
        }
    }

    /**
     * The pending start is left in place, so a later finish without a new start measures from the
     * same start time.
     */
    private void internalFinish(String tag) {
        Long delta = System.nanoTime() - pending.get(tag);
        Long abs = timings.get(tag);
        timings.put(tag, abs + delta);
    }

    public static void log() {
        getInstance().logTimings();
    }

    /**
     * The tag is the calling method, so start and finish must be called directly from the same
     * method for their tags to match.
     */
    public static void start() {
    	if (enableCallStats) {
    		getInstance().internalStart(getCaller());
    	}
    }

    public static void finish() {
    	if (enableCallStats) {
    		getInstance().internalFinish(getCaller());
    	}
    }

    public static SortedMap<String, Long> getTiming() {
        SortedMap<String, Long> t = new TreeMap<String, Long>();
        for (ObjectLongCursor<String> i : getInstance().timings) {
            t.put(i.key, i.value);
        }
        return t;
    }

    public static SortedMap<String, Integer> getCounts() {
        SortedMap<String, Integer> c = new TreeMap<String, Integer>();
        for (ObjectIntCursor<String> i : getInstance().counters) {
            c.put(i.key, i.value);
        }
        return c;
    }

    /**
     * The average uses integer nanosecond division. Every timed tag has a count of at least 1,
     * because start creates both entries.
     */
    private void logTimings() {
        for (String key : getTiming().keySet()) {
            log.debug(key + " " + smartTimeFormat(timings.get(key)) + " on " + counters.get(key)
                    + " invocations (avg. " + smartTimeFormat(timings.get(key) / counters.get(key))
                    + ")");
        }
    }

    public static String getCaller() {
        StackTraceElement e = Thread.currentThread().getStackTrace()[STACK_INDEX];
        return e.getClassName() + "." + e.getMethodName();
    }

    /**
     * Gets the time in hours, minutes, seconds or nanoseconds depending on the
     * amount.
     *
     * @param nanoseconds time in ns that should be formatted
     * @return formatted time string
     */
    public static String smartTimeFormat(long nanoseconds) {
        // Each bound is inclusive. 1000 gives "1000 ns", 1500 gives "2 µs", 2500000000 gives "2.5
        // s", and 3723000000000 gives "01h02m03s".
        long milli = 1000 * MICRO;
        long second = 1000 * milli;
        String s;
        if (nanoseconds <= MICRO) {
            s = nanoseconds + " ns";
        } else if (nanoseconds <= milli) {
            s = Math.round(nanoseconds / (double) MICRO) + " \u00B5s";
        } else if (nanoseconds <= second) {
            s = Math.round(nanoseconds / (double) milli) + " ms";
        } else if (nanoseconds <= 60 * second) {
            // Locale.ENGLISH keeps a dot as the decimal separator whatever the default locale.
            s = String.format(Locale.ENGLISH, "%.1f s", nanoseconds / (double) second);
        } else {
            long hours = TimeUnit.NANOSECONDS.toHours(nanoseconds);
            long minutes = TimeUnit.NANOSECONDS.toMinutes(nanoseconds)
                    - TimeUnit.HOURS.toMinutes(hours);
            long seconds = TimeUnit.NANOSECONDS.toSeconds(nanoseconds)
                    - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);
            s = String.format("%02dh%02dm%02ds", hours, minutes, seconds);
        }
        return s;
    }

    public static void logMemStats() {
        if (enableMemStats) {
        	Runtime rt = Runtime.getRuntime();
        	// Heap in use. Columns are tab-separated: timestamp, max heap, total heap, used heap.
        	long alloc = rt.totalMemory() - rt.freeMemory();
        	log.debug(String.format("MEMSTATS:\t%d\t%d\t%d\t%d", System.currentTimeMillis(), rt.maxMemory(), rt.totalMemory(), alloc));
        }
    }
    
    public static boolean isAndroid() {
    	StackTraceElement[] stack = java.lang.Thread.currentThread().getStackTrace();
    	return ! stack[0].getClassName().equals("java.lang.Thread");
    }

}
