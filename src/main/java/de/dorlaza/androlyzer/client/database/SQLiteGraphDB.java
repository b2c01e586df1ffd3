/*
 * Keeps a directed graph of string labels in an Android SQLite database, giving each label an
 * integer id and storing edges as pairs of those ids. open() must run before any other call: it
 * picks an in-memory database or, when free memory is low, a new temp file in the cache directory,
 * then creates all tables and unlinks the file. Label-based methods resolve labels to ids through
 * getVertex and then delegate to the id-based methods. cleanup() joins registered loopthrough
 * vertices against registered declared-method signatures and deletes the matches; with foreign
 * keys on, their edges go with them. The db handle and the clean flag are the only state the
 * methods share.
 */
package de.dorlaza.androlyzer.client.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.system.Os;
import android.system.OsConstants;
import android.util.Pair;

import com.carrotsearch.hppc.IntArrayList;

import de.dorlaza.androlyzer.client.util.Util;
import de.dorlaza.androlyzer.graphdb.GraphDB;
import de.dorlaza.androlyzer.graphdb.VertexNotFoundException;
import de.dorlaza.androlyzer.util.CoreUtil;
import de.dorlaza.androlyzer.util.IterableBitSet;
import de.dorlaza.androlyzer.util.ProgressNotifier;
import de.dorlaza.androlyzer.util.ScanPhase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

/**
 * Implementation of the graph database interface using an in-memory or on-disk
 * SQL database.
 * 
 */
public class SQLiteGraphDB implements GraphDB<String> {
	/** The logger for objects of this class. */
	private static final Logger LOGGER = Logger
			.getLogger(SQLiteGraphDB.class);
	/**
	 * Fraction of available to total memory below which getDBFileName uses a disk file; 0.10 means
	 * under 10% available.
	 */
	private static final float MEMORY_THRESHOLD = 0.10f;

	private static final String TABLE_NODES = "nodes";
	private static final String TABLE_EDGES = "edges";
	private static final String TABLE_LOOPTHROUGHS = "loopthroughs";
	private static final String TABLE_METHODS = "methods";

	private static final String COL_ID = "id";
	private static final String COL_LPID = "lpid";
	private static final String COL_DST = "dst";
	private static final String COL_SRC = "src";
	private static final String COL_VAL = "value";
	private static final String COL_SIG = "sig";

	private static final String IDX_VAL = "value_index";
	private static final String IDX_SRC = "src_index";
	private static final String IDX_DST = "dst_index";
	private static final String IDX_LP_ID = "lpid_index";
	private static final String IDX_LP_SIG = "lp_sig_index";
	private static final String IDX_METHOD = "method_index";

	/**
	 * The UNIQUE value column allows one row per label, and addVertex looks a label up before
	 * inserting it.
	 */
	private static final String CREATE_NODE_TABLE = "CREATE TABLE " + TABLE_NODES + " (" + COL_ID
			+ " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + COL_VAL
			+ " TEXT NOT NULL UNIQUE)";
	private static final String CREATE_NODE_INDEX = "CREATE INDEX " + IDX_VAL + " ON nodes(value)";

	/**
	 * No uniqueness on (src, dst), so adding the same edge twice stores two rows, and the CASCADE
	 * clauses delete a vertex's edges when that vertex is deleted.
	 */
	private static final String CREATE_EDGE_TABLE = "CREATE TABLE " + TABLE_EDGES + " (" + COL_ID
			+ " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
			+ COL_SRC + " INTEGER NOT NULL, " + COL_DST
			+ " INTEGER NOT NULL, FOREIGN KEY (src) REFERENCES nodes(id) ON DELETE CASCADE, FOREIGN KEY (dst) REFERENCES nodes(id) ON DELETE CASCADE)";
	private static final String CREATE_EDGE_DST_INDEX = "CREATE INDEX " + IDX_DST + " ON edges(dst)";
	private static final String CREATE_EDGE_SRC_INDEX = "CREATE INDEX " + IDX_SRC + " ON edges(src)";

	/**
	 * lpid is UNIQUE, so a second registration for the same vertex is rejected by insert, which
	 * returns -1 rather than throwing.
	 */
	private static final String CREATE_LOOPTHROUGH_TABLE = "CREATE TABLE " + TABLE_LOOPTHROUGHS + " (" + COL_ID
			+ " INTEGER NOT NULL PRIMARY KEY, " + COL_SIG
			+ " TEXT NOT NULL, " + COL_LPID + " INTEGER NOT NULL UNIQUE)";
	private static final String CREATE_LOOPTHROUGH_ID_INDEX = "CREATE INDEX " + IDX_LP_ID + " ON " + TABLE_LOOPTHROUGHS + " (" + COL_LPID + ")";
	private static final String CREATE_LOOPTHROUGH_SIG_INDEX = "CREATE INDEX " + IDX_LP_SIG + " ON " + TABLE_LOOPTHROUGHS + " (" + COL_SIG + ")";

	/**
	 * A signature registered twice is rejected by the UNIQUE constraint without an exception.
	 */
	private static final String CREATE_METHOD_TABLE = "CREATE TABLE " + TABLE_METHODS + " (" + COL_ID
			+ " INTEGER NOT NULL PRIMARY KEY, " + COL_SIG
			+ " TEXT NOT NULL UNIQUE)";
	private static final String CREATE_METHOD_INDEX = "CREATE INDEX " + IDX_METHOD + " ON " + TABLE_METHODS + " (" + COL_SIG + ")";

	/**
	 * Yields the vertex id of each loopthrough whose signature is also registered as a declared
	 * method; since both lpid and methods.sig are unique, each id appears at most once.
	 */
	private static final String JOIN_DECLARED_METHODS = "SELECT "
			+ TABLE_LOOPTHROUGHS + "." + COL_LPID + " FROM " + TABLE_LOOPTHROUGHS
			+ " INNER JOIN " + TABLE_METHODS + " ON " + TABLE_LOOPTHROUGHS + "." + COL_SIG + "=" + TABLE_METHODS + "."
			+ COL_SIG;

	/**
	 * Set to true by cleanup() and read by isCleanedUp(); nothing sets it back to false.
	 */
	private boolean clean;
	/**
	 * Null until open() runs, so every query method depends on open() having been called.
	 */
	private SQLiteDatabase db;
	private Context ctx;

	private static final String[] FIELDS_NODE = { COL_ID, COL_VAL };
	private static final String[] FIELDS_EDGE = { COL_ID, COL_SRC, COL_DST };


	public SQLiteGraphDB(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Determines the current amount of available memory.
	 * 
	 * @return {@link Pair} containing first the total amount of device memory
	 *         and second the available amount of memory (in bytes, each)
	 */
	public static Pair<Long, Long> getAvailableMemory() {
		// Starts at -1 so that a missing MemTotal line makes the ratio in
		// getAvailableMemoryFreePercentage zero or negative, which falls under the threshold.
		long memTotal = -1;
		long memFree = 0;
		long memActiveFile = 0;
		long memInactiveFile = 0;
		long memSReclaimable = 0;
		long lowValue = 0;

		try {
			File meminfo = new File("/proc/meminfo");
			FileReader fr = new FileReader(meminfo);
			BufferedReader br = new BufferedReader(fr);

			String line;
			// Lines look like "MemFree:  123456 kB"; getMemoryValue turns each matched value into
			// bytes.
			while ((line = br.readLine()) != null) {
				if (line.startsWith("MemTotal:")) {
					memTotal = getMemoryValue(line);
				} else if (line.startsWith("MemFree:")) {
					memFree = getMemoryValue(line);
				} else if (line.startsWith("Active(file):")) {
					memActiveFile = getMemoryValue(line);
				} else if (line.startsWith("Inactive(file):")) {
					memInactiveFile = getMemoryValue(line);
				} else if (line.startsWith("SReclaimable:")) {
					memSReclaimable = getMemoryValue(line);
				}
			}

			br.close();
			fr.close();
		} catch (IOException e) {
			LOGGER.error("Could not read " + "/proc/meminfo", e);
		}

		try {
			File zoneinfo = new File("/proc/zoneinfo");
			FileReader fr = new FileReader(zoneinfo);
			BufferedReader br = new BufferedReader(fr);

			String line;
			while ((line = br.readLine()) != null) {
				// Each zone reports a "low" watermark in pages; these are summed over all zones
				// and converted to bytes, using 4096 below API 21 because android.system.Os exists
				// only from API 21.
				if (line.trim().startsWith("low ")) {
					String[] values = Util.splitNonEmpty(line.trim(), " ");
					lowValue += Long.parseLong(values[1]) * (Util.isSDKBelow(21) ? 4096 : Os.sysconf(OsConstants._SC_PAGESIZE));
				}
			}

			br.close();
			fr.close();
		} catch (IOException e) {
			LOGGER.error("Could not read " + "/proc/zoneinfo", e);
		}

		// Example: free 500 MB, low 50 MB, page cache 200 MB, reclaimable 40 MB gives 450, plus
		// 200 - min(100, 50) = 150, plus 40 - min(20, 50) = 20, for 620 MB.
		long memAvailable = memFree - lowValue;
		long pagecache = memActiveFile + memInactiveFile;
		pagecache -= Math.min(pagecache / 2, lowValue);
		memAvailable += pagecache;
		memAvailable += memSReclaimable
				- Math.min(memSReclaimable / 2, lowValue);

		// Watermarks larger than free memory could push the estimate below zero, so it is clamped.
		if (memAvailable < 0) {
			memAvailable = 0L;
		}

		return new Pair<Long, Long>(memTotal, memAvailable);
	}

	/**
	 * Retrieves a memory value from the specified line in /proc/meminfo
	 * 
	 * @param line
	 *            the line containing a memory value
	 * @return numerical value
	 */
	private static long getMemoryValue(String line) {
		// The second token is the number and an optional third token the unit, so "MemTotal: 2048
		// kB" yields 2048 * 1024 = 2097152 bytes.
		String[] chunks = Util.splitNonEmpty(line, " ");

		long memValue = Long.parseLong(chunks[1]);

		if (chunks.length > 2) {
			if (chunks[2].equalsIgnoreCase("kB")) {
				memValue *= 1024;
			} else if (chunks[2].equalsIgnoreCase("MB")) {
				// These int products fit in an int, and the multiplication with memValue is done
				// in long.
				memValue *= 1024 * 1024;
			} else if (chunks[2].equalsIgnoreCase("GB")) {
				memValue *= 1024 * 1024 * 1024;
			}
		}

		return memValue;
	}

	/**
	 * Returns the current percentage of free memory (including cached files).
	 * 
	 * @return percentage of free memory
	 */
	public static float getAvailableMemoryFreePercentage() {
		Pair<Long, Long> meminfo = getAvailableMemory();

		// Example: 1.5 GB available of 4 GB total gives 0.375; a memTotal left at -1 gives zero or
		// less.
		return (float) meminfo.second / (float) meminfo.first;
	}

	@Override
	public void addEdge(String source, String target) {
		// Both endpoints are created if missing, so adding an edge by label needs no prior
		// addVertex.
		int srcId = addVertex(source);
		int dstId = addVertex(target);

		addEdge(srcId, dstId);
	}

	@Override
	public int addVertex(String vertex) {
		// The lookup runs first, so an existing label returns its id and only a new label reaches
		// the insert.
		int vertexId;
		try {
			vertexId = getVertex(vertex);
		} catch (VertexNotFoundException e) {
			ContentValues values = new ContentValues();
			values.put(COL_VAL, vertex);

			// The returned row id comes from the AUTOINCREMENT column and is narrowed to int.
			vertexId = (int) db.insert(TABLE_NODES, null, values);
		}

		return vertexId;
	}

	@Override
	public void cleanup() {
		// fetch loopthrough vertices whose signature is a declared method
		IntArrayList removalCandidates = new IntArrayList();

		// All ids are gathered and the cursor closed before any delete, so the deletions never
		// alter rows the join cursor is still reading.
		Cursor c = db.rawQuery(JOIN_DECLARED_METHODS,
				null);

		while (c.moveToNext()) {
			removalCandidates.add((int) c.getLong(0));
		}
		c.close();

		// remove them
		int[] buffer = removalCandidates.buffer;
		// The hppc buffer may be longer than the list, so iteration stops at size() rather than
		// buffer.length.
		int size = removalCandidates.size();
		for (int i = 0; i < size; i++) {
			// Each delete cascades to the edges of that vertex through the foreign keys enabled in
			// open().
			removeVertex(buffer[i]);
		}

		clean = true;
	}

	@Override
	public boolean close() {
		db.close();
		return false;
	}

	@Override
	public boolean containsVertex(int id) {
		boolean result = false;

		// The "1" limit stops the query after the first matching row, since only existence
		// matters.
		Cursor c = db.query(TABLE_NODES, FIELDS_NODE, COL_ID + " = ?", new String[] { Integer.toString(id) },
				null, null, null, "1");

		if (c.moveToFirst()) {
			result = true;
		}
		c.close();

		return result;
	}

	@Override
	public boolean containsVertex(String vertex) {
		boolean result = false;

		Cursor c = db.query(TABLE_NODES, FIELDS_NODE, COL_VAL + " = ?", new String[] { vertex },
				null, null, null, "1");

		if (c.moveToFirst()) {
			result = true;
		}
		c.close();

		return result;
	}

	@Override
	public int edgeCount() {
		return getCount(TABLE_EDGES);
	}

	@Override
	public Iterator<int[]> edgeIterator() {
		// The cursor opens at once and is closed only when hasNext() sees the end, so an iteration
		// stopped early leaves it open; an empty table is after-last from the start and yields
		// nothing.
		final Cursor c = db.query(TABLE_EDGES, FIELDS_EDGE,
				null, null, null, null, null);

		return new Iterator<int[]>() {

			@Override
			public boolean hasNext() {
				boolean more = true;

				if (c.isAfterLast()) {
					c.close();

					more = false;
				}

				return more;
			}

			@Override
			public int[] next() {
				if (c.isAfterLast()) {
					throw new NoSuchElementException();
				}

				// A new cursor sits before the first row, so the first next() moves onto it before
				// reading.
				if (c.isBeforeFirst()) {
					c.moveToFirst();
				}

				int[] e = new int[2];
				// Only src and dst are returned; the edge row id is dropped.
				e[0] = (int) c.getLong(c.getColumnIndex(COL_SRC));
				e[1] = (int) c.getLong(c.getColumnIndex(COL_DST));

				// Moving forward after reading lets the following hasNext() detect the end and
				// close the cursor.
				c.moveToNext();

				return e;
			}

			@Override
			public void remove() {
				LOGGER.error("Remove not implemented");
			}
		};
	}

	@Override
	public void ensureCapacity(int desiredCapacity) {
		// no need for this
	}

	private int getCount(String table) {
		// The table name is concatenated into the SQL, and only the class's table constants are
		// passed here.
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
		c.moveToFirst();

		int result = c.getInt(0);
		c.close();

		return result;
	}

	@Override
	public int getNumberOfLoopthroughs() {
		return getCount(TABLE_LOOPTHROUGHS);
	}

	@Override
	public String getVertex(int id) {
		String result = null;

		Cursor c = db.query(TABLE_NODES, FIELDS_NODE, COL_ID + " = ?", new String[] { Integer.toString(id) },
				null, null, null, "1");

		if (c.moveToFirst()) {
			result = c.getString(c.getColumnIndex(COL_VAL));
		}
		c.close();

		return result;
	}

	@Override
	public int getVertex(String vertex) throws VertexNotFoundException {
		// AUTOINCREMENT ids start at 1, so -1 cannot be a real id and marks "not found".
		int result = -1;

		Cursor c = db.query(TABLE_NODES, FIELDS_NODE, COL_VAL + " = ?", new String[] { vertex },
				null, null, null, "1");

		if (c.moveToFirst()) {
			result = (int) c.getLong(c.getColumnIndex(COL_ID));
		}
		c.close();

		if (result == -1) {
			throw new VertexNotFoundException();
		}

		return result;
	}

	@Override
	public boolean isCleanedUp() {
		return clean;
	}

	@Override
	public boolean isReachable(String src, String dst) {
		// An unknown label makes getVertex throw out of this method instead of returning false.
		int srcID = getVertex(src);
		int dstID = getVertex(dst);
		IterableBitSet successors = new IterableBitSet();

		if (srcID == dstID) {
			return true;
		}

		// Breadth-first search by levels: cursors is the current frontier, newCursors the next
		// one, and visited keeps each vertex from being queued twice. Example with edges 1→2 and
		// 2→3, from 1 to 3: frontier {1} yields 2, frontier {2} yields 3, so true.
		IterableBitSet visited = new IterableBitSet();

		IterableBitSet cursors = new IterableBitSet();
		IterableBitSet newCursors = new IterableBitSet();

		cursors.set(srcID);

		while (!cursors.isEmpty()) {
			for (int cursor : cursors) {
				// The same successors set is reused for every call, and successorListOf clears it
				// first.
				successors = successorListOf(cursor, successors);

				for (int succ : successors) {
					if (succ == dstID) {
						return true;
					} else if (!visited.get(succ)) {
						visited.set(succ);
						newCursors.set(succ);
					}
				}
			}

			// The next level replaces the current one; when a level finds no unvisited vertex the
			// frontier empties and false is returned.
			cursors.clear();
			cursors.or(newCursors);

			newCursors.clear();
		}

		return false;
	}

	@Override
	public boolean containsEdge(int sourceID, int destinationID) {
		boolean result = false;

		Cursor c = db.query(TABLE_EDGES, FIELDS_EDGE, COL_SRC
				+ " = ? AND " + COL_DST + " = ?", new String[] {
				Integer.toString(sourceID), Integer.toString(destinationID) },
				null, null, null, "1");

		if (c.moveToFirst()) {
			result = true;
		}
		c.close();

		return result;
	}

	@Override
	public boolean containsEdge(String source, String destination) {
		// An unknown label is logged and answered with false instead of being thrown.
		try {
			int src = getVertex(source);
			int dst = getVertex(destination);

			return containsEdge(src, dst);
		} catch (VertexNotFoundException e) {
			LOGGER.warn("Vertex has not been found.", e);
			return false;
		}
	}

	@Override
	public void safeRemove(IterableBitSet nodes) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean open(String ignore) {
		String filename = getDBFileName();
		LOGGER.debug("Using database file: " + filename);

		db = SQLiteDatabase.openOrCreateDatabase(filename, null);

		db.execSQL("PRAGMA foreign_keys = ON;");
		// temp_store = 2 keeps temporary data in memory; the tables below live in the main
		// database chosen by getDBFileName.
		db.execSQL("PRAGMA temp_store = 2;");
		// SQLite then does not wait for writes to reach storage before continuing.
		db.execSQL("PRAGMA synchronous = OFF;");
		// The file is unlinked below, and SQLite refuses writes that need a journal file beside
		// an unlinked database, so the journal is kept in memory.
		final Cursor journal = db.rawQuery("PRAGMA journal_mode = MEMORY;", null);
		journal.moveToFirst();
		journal.close();

		// create tables
		db.execSQL(CREATE_NODE_TABLE);

		// The CREATE statements need a database without these tables; getDBFileName yields either
		// ":memory:" or a newly created temp file each time.
		db.execSQL(CREATE_NODE_INDEX);

		db.execSQL(CREATE_EDGE_TABLE);

		db.execSQL(CREATE_EDGE_DST_INDEX);

		db.execSQL(CREATE_EDGE_SRC_INDEX);

		db.execSQL(CREATE_LOOPTHROUGH_TABLE);
		db.execSQL(CREATE_LOOPTHROUGH_ID_INDEX);
		db.execSQL(CREATE_LOOPTHROUGH_SIG_INDEX);

		db.execSQL(CREATE_METHOD_TABLE);
		db.execSQL(CREATE_METHOD_INDEX);

		// delete the file to clean up
		File f = new File(filename);

		// this has to work on inode systems even if the db file is in use.
		if (!f.delete()) {
			LOGGER.error("Could not delete DB file in "
					+ f.getAbsolutePath());
		}

		return false;
	}

	private String getDBFileName() {
		String filename;

		filename = ":memory:";
		// The database stays in memory unless available memory is below the threshold; if creating
		// the temp file fails, it also stays in memory.
		boolean lowOnMemory = getAvailableMemoryFreePercentage() < MEMORY_THRESHOLD;

		if (lowOnMemory) {
			try {
				File tempfile = File
						.createTempFile("sqlgraph", "db", ctx.getCacheDir());

				filename = tempfile.getAbsolutePath();
			} catch (IOException e) {
				LOGGER.error("Could not create temporary database on disk",
						e);
			}
		}

		return filename;
	}

	@Override
	public void registerDeclaredMethod(String signature) {
		ContentValues values = new ContentValues();
		values.put(COL_SIG, signature);

		// A duplicate signature is rejected by the UNIQUE constraint and insert returns -1 instead
		// of throwing.
		db.insert(TABLE_METHODS, null, values);
	}

	@Override
	public void registerLoopthrough(String signature, String lpId) {
		try {
			// The loopthrough is stored by vertex id, so lpId must already be a vertex; otherwise
			// nothing is stored.
			int id = getVertex(lpId);

			ContentValues values = new ContentValues();
			values.put(COL_SIG, signature);
			values.put(COL_LPID, id);

			db.insert(TABLE_LOOPTHROUGHS, null, values);
		} catch (VertexNotFoundException e) {
			// should probably not happen...
		}
	}

	@Override
	public boolean removeVertex(int id) {
		// The delete cascades to all edges touching the vertex; true is returned even when no row
		// matched the id.
		db.delete(TABLE_NODES, COL_ID + " = ?", new String[] { Integer.toString(id)});

		// all exsiting edges should be removed accordingly...
		return true;
	}

	@Override
	public boolean removeVertex(String vertex) {
		boolean removed = false;

		try {
			// Returns false only when the label is unknown.
			int id = getVertex(vertex);
			removed = removeVertex(id);
		} catch (VertexNotFoundException e) {
			removed = false;
		}

		return removed;
	}

	@Override
	public IterableBitSet successorListOf(int id, IterableBitSet result) {
		// Clearing first makes the caller's reusable set hold only this vertex's successors;
		// duplicate edges collapse into one bit.
		result.clear();

		Cursor c = db.query(TABLE_EDGES, FIELDS_EDGE, COL_SRC + " = ?", new String[] { Integer.toString(id)},
				null, null, null);

		int destIndex = c.getColumnIndex(COL_DST);
		while (c.moveToNext()) {
			result.set((int) c.getLong(destIndex));
		}
		c.close();

		return result;
	}

	@Override
	public IterableBitSet successorListOf(String vertex, IterableBitSet succ) {
		try {
			int id = getVertex(vertex);

			successorListOf(id, succ);
		} catch (VertexNotFoundException e) {
			succ.clear();
		}

		return succ;
	}

	@Override
	public IterableBitSet predecessorListOf(int id, IterableBitSet pre) {
		pre.clear();

		Cursor c = db.query(TABLE_EDGES, FIELDS_EDGE, COL_DST + " = ?", new String[] { Integer.toString(id) },
				null, null, null);

		// Despite its name, this holds the src column index, so the set collects predecessors.
		int destIndex = c.getColumnIndex(COL_SRC);
		while (c.moveToNext()) {
			pre.set((int) c.getLong(destIndex));
		}
		c.close();

		return pre;
	}

	@Override
	public IterableBitSet predecessorListOf(String vertex, IterableBitSet pre) {
		try {
			int id = getVertex(vertex);

			predecessorListOf(id, pre);
		} catch (VertexNotFoundException e) {
			pre.clear();
		}

		return pre;
	}

	@Override
	public boolean removeAllVertices(Collection<? extends String> vertices) {
		// remove vertices with existing edges from graph
		boolean result;
		// Stops at the first unknown label and returns false, and the vertices removed before it
		// stay removed.
		for (String vertice : vertices) {
			if (!containsVertex(vertice)) {
				result = false;
				return result;
			}
			removeVertex(vertice);
		}

		result = true;
		return result;
	}

	@Override
	public int vertexCount() {
		return getCount(TABLE_NODES);
	}

	@Override
	public Iterator<String> vertexIterator() {
		// Uses the same cursor protocol as edgeIterator: lazy move to the first row, and close
		// once hasNext() sees the end.
		final Cursor c = db.query(TABLE_NODES, FIELDS_NODE, null, null, null,
				null, null);

		return new Iterator<String>() {

			@Override
			public boolean hasNext() {
				boolean more = true;

				if (c.isAfterLast()) {
					c.close();

					more = false;
				}

				return more;
			}

			@Override
			public String next() {
				if (c.isAfterLast()) {
					throw new NoSuchElementException();
				}

				if (c.isBeforeFirst()) {
					c.moveToFirst();
				}

				String vertex = c.getString(c.getColumnIndex(COL_VAL));

				c.moveToNext();

				return vertex;
			}

			@Override
			public void remove() {
				LOGGER.error("Remove not implemented");
			}
		};
	}

	@Override
	public void importGraph(GraphDB<String> source, ProgressNotifier.ProgressDelegate progress) {
		// Progress is reported about every 1% of edges; with 250 edges step is 2, and with fewer
		// than 100 the division gives 0, which is raised to 1.
		int numEdges = source.edgeCount();
		int i = 0;
		int step = numEdges / 100;
		if (step == 0) {
			step = 1; // fixes division by zero
		}

		Iterator<int[]> edges = source.edgeIterator();
		while (edges.hasNext()) {
			CoreUtil.checkInterrupted();

			int[] e = edges.next();

			// Source ids are turned back into labels, so this database assigns its own ids;
			// vertices without edges in the source are not copied.
			addEdge(source.getVertex(e[0]), source.getVertex(e[1]));

			i++;

			if (progress != null && i % step == 0) {
				progress.notifyProgress(ScanPhase.SWAP, i, numEdges);
			}
		}

	}

	@Override
	public void addEdge(int srcId, int dstId) {
		ContentValues values = new ContentValues();
		// Neither id is checked here; with foreign keys on, an id missing from nodes makes the
		// insert fail and return -1.
		values.put(COL_SRC, srcId);
		values.put(COL_DST, dstId);

		db.insert(TABLE_EDGES, null, values);
	}

	@Override
	public void removeEdge(String source, String target) {
		try {
			// An unknown label leaves the edges unchanged, without an error.
			int src = getVertex(source);
			int dst = getVertex(target);

			removeEdge(src, dst);
		} catch (VertexNotFoundException e) {
			// shouldn't happen
		}
	}

	@Override
	public void removeEdge(int sourceID, int targetID) throws VertexNotFoundException   {
		// Every row matching the pair is deleted, so duplicate edges all go at once; a pair with
		// no edge changes nothing.
		db.delete(TABLE_EDGES, COL_SRC + " = ? AND " + COL_DST + " = ?",
				new String[] { Integer.toString(sourceID),
						Integer.toString(targetID) });
	}
}
