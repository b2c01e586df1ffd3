package de.dorlaza.androlyzer.client.database;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import de.dorlaza.androlyzer.graphdb.GraphDB;
import de.dorlaza.androlyzer.graphdb.GraphDBFactory;
import de.dorlaza.androlyzer.graphdb.HPPCGraph;

import org.apache.log4j.Logger;

/**
 * Factory that builds Android persistent and in-memory graph databases <br/>
 * TODO: extend this class to support other DB implementations
 * 
 * 
 */
public class AndroidGraphDBFactory implements GraphDBFactory {
	private static final Logger LOGGER = Logger.getLogger(AndroidGraphDBFactory.class);
	private static final double HEAP_ALERT_RATIO = 0.85;

	public static final long KILOBYTE = 1024L;
	public static final long MEGABYTE = 1048576L;

	private final Context ctx;

	/**
	 * memoryClass is read in MB here and converted to bytes before isSwapNecessary divides by it.
	 */
	public AndroidGraphDBFactory(Context ctx) {
		this.ctx = ctx;

		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

		// decides heap strategy depending on android api version
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Honeycomb introduced getLargeMemoryClass
			memoryClass = am.getLargeMemoryClass();
		} else {
			// Collect memory information pre-Honeycomb
			memoryClass = am.getMemoryClass();
		}
		LOGGER.debug("Memory class is " + memoryClass + " MB");

		// convert MB to bytes
		memoryClass = (int) (memoryClass * MEGABYTE);
	}

	@Override
	public GraphDB<String> getInMemoryGraphDB() {
		// prefer the native graph, fall back to HPPCGraph if it cannot be created
		GraphDB<String> db;
		try {
			// Any Exception or LinkageError (e.g. missing native library) falls back to HPPCGraph.
			db = new NativeGraph();
		} catch (Exception | LinkageError e) {
			LOGGER.error("Could not create native graph. Using GPPCGraph instead.", e);
			db = new HPPCGraph<String>();
		}
		return db;
	}

	@Override
	public GraphDB<String> getFileGraphDB() {
		// create a GraphDB that swaps to persistent SQLite storage
		SQLiteGraphDB sqLiteGraphDB = new SQLiteGraphDB(ctx);

		// open file database
		sqLiteGraphDB.open("");

		return sqLiteGraphDB;
	}

	private static final float MEMORY_THRESHOLD = 0.1f; // 10%
	private static final float MIN_MEMORY = 50 * MEGABYTE; // 50 MB
	private int memoryClass;

	@Override
	public boolean isSwapNecessary() {
		boolean swap = false;

		Runtime rt = Runtime.getRuntime();
		double dalvikHeapTotal = memoryClass;
		double dalvikHeapUsed = rt.totalMemory() - rt.freeMemory();

		// use swapping if exceeding calculated heap limit minus security
		// threshold (e.g. HEAP_ALERT_RATIO=0.85 for 85%)
		boolean dalvikSwap = (dalvikHeapUsed / dalvikHeapTotal) >= HEAP_ALERT_RATIO;

		// use fallback - check if memory is running out
		boolean lowMemory = SQLiteGraphDB.getAvailableMemoryFreePercentage() < MEMORY_THRESHOLD || SQLiteGraphDB.getAvailableMemory().second < MIN_MEMORY;

		// determine if swap is necessary
		swap = dalvikSwap || lowMemory ? true : false;

		return swap;
	}
}
