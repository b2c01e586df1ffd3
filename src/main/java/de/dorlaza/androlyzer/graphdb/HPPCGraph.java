/*
 * Keeps a directed graph of objects in memory, mapping each object to an int id through an
 * HIntLookup and storing every edge twice: once as a successor in directed and once as a
 * predecessor in reversed, so both directions can be read without a scan. Edges are added and
 * removed through internal helpers that keep the two maps and edgeCount in step. safeRemove
 * deletes a set of vertices while keeping reachability among the remaining ones. It chooses, by
 * the share of vertices being removed, between a breadth-first re-linking pass and bridging each
 * removed vertex's predecessors to its successors. Loopthrough vertices registered per signature
 * are removed by cleanup for each signature that is also registered as a declared method.
 */
package de.dorlaza.androlyzer.graphdb;

import com.carrotsearch.hppc.IntObjectOpenHashMap;
import com.carrotsearch.hppc.IntOpenHashSet;
import com.carrotsearch.hppc.cursors.IntCursor;
import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.carrotsearch.hppc.cursors.ObjectIntCursor;

import de.dorlaza.androlyzer.util.BitSetPool;
import de.dorlaza.androlyzer.util.CoreUtil;
import de.dorlaza.androlyzer.util.IterableBitSet;
import de.dorlaza.androlyzer.util.ProgressNotifier;
import de.dorlaza.androlyzer.util.ScanPhase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

/**
 * Simple graph implementation using HPPC maps and sets
 */
public class HPPCGraph<V> implements GraphDB<V> {

	/**
	 * getVertex(V) reads this id as "no such vertex", so a lookup result of 0 is never handed out
	 * there as a valid id.
	 */
	private static final int NULL                       = 0;
	private static final Logger LOGGER                     = Logger.getLogger(HPPCGraph.class);
	/** share of vertices to remove above which the dense removal strategy is used, depends on target platform */
	private static float SAFE_REMOVE_DENSITY_THRESHOLD = 0.0f;

	static {
		// The threshold is fixed once at class load. With 100 vertices, the dense strategy starts
		// at 21 removed nodes on Android (0.2) and at 71 elsewhere (0.7).
		if (CoreUtil.isAndroid())
			SAFE_REMOVE_DENSITY_THRESHOLD = 0.2f;
		else
			SAFE_REMOVE_DENSITY_THRESHOLD = 0.7f;
		LOGGER.debug("Using density threshold of: " + SAFE_REMOVE_DENSITY_THRESHOLD);
	}

	// e.g., for each vertex, hold a set of vertices it points to
	private IntObjectOpenHashMap<IntOpenHashSet> reversed;
	/**
	 * Outgoing adjacency maps each vertex id to its successor ids. Every edge must also appear in
	 * reversed as a predecessor entry, and addEdgeInternal treats a mismatch between the two as
	 * corruption.
	 */
	private IntObjectOpenHashMap<IntOpenHashSet> directed;
	private HIntLookup<V> vertices;
	/**
	 * Updated on every add and remove rather than recomputed; EdgeIterator relies on it to know
	 * when iteration ends.
	 */
	private int edgeCount;
	// -- custom
	private HashMap<String, ArrayList<V>> loopthroughs;
	/**
	 * cleanup removes loopthrough vertices only for signatures present in this list.
	 */
	private ArrayList<String> declaredMethods;
	/**
	 * Set only by cleanup and reported by isCleanedUp.
	 */
	private boolean clean;

	public HPPCGraph() {
		reversed = new IntObjectOpenHashMap<IntOpenHashSet>();
		directed = new IntObjectOpenHashMap<IntOpenHashSet>();
		vertices = new HIntLookup<V>();
		this.init();
	}

	/**
	 * size is used as the initial capacity of both adjacency maps and the lookup.
	 */
	public HPPCGraph(int size) {
		reversed = new IntObjectOpenHashMap<IntOpenHashSet>(size);
		directed = new IntObjectOpenHashMap<IntOpenHashSet>(size);
		vertices = new HIntLookup<V>(size);
		this.init();
	}

	private void init() {
		edgeCount = 0;
		loopthroughs = new HashMap<String, ArrayList<V>>();
		declaredMethods = new ArrayList<String>();
		clean = false;
	}

	@Override
	public void safeRemove(IterableBitSet nodes) {
		// Example: removing 30 of 100 vertices exceeds 100 * 0.2 = 20 on Android, so the dense
		// path runs; elsewhere 30 is not above 70, so the sparse path runs.
		if (nodes.cardinality() > this.vertexCount() * SAFE_REMOVE_DENSITY_THRESHOLD) {
			this.safeRemoveDense(nodes);
		} else {
			this.safeRemoveSparse(nodes);
		}
	}

	/**
	 * for removing a large share of the vertices
	 */
	private void safeRemoveDense(IterableBitSet nodes) {
		// Reads the lookup's raw hash arrays directly: slot j is a live vertex only where
		// allocated[j] is true, and keys[j] then holds its id.
		IntObjectOpenHashMap<V> map = vertices.getIntToObjectMap();
		int[] keys = map.keys;
		boolean[] states = map.allocated;
		// -- re-wire nodes
		for (int j = 0; j < states.length; j++) {
			CoreUtil.checkInterrupted();
			// Every surviving vertex is re-linked before any removal, because relink walks through
			// the doomed vertices' edges, which removeVertex would erase.
			if (states[j] && !nodes.get(keys[j]))
				// if we have a valid, not to-be-deleted node, re-wire
				relink(keys[j], nodes);
		}
		// -- clean vertices
		for (int node : nodes) {
			CoreUtil.checkInterrupted();
			removeVertex(node);
		}
	}

	/**
	 * re-wire source node to all vertices reachable through nodes in remove
	 */
	private void relink(int source, IterableBitSet remove) {
		// Four pooled bit sets sized to the vertex count hold the search state; all four are
		// returned to the pool at the end.
		BitSetPool pool = BitSetPool.getInstance();
		IterableBitSet visited = pool.getBitSet(this.vertexCount());
		IterableBitSet cursors = pool.getBitSet(this.vertexCount());
		IterableBitSet newCursors = pool.getBitSet(this.vertexCount());
		IterableBitSet successors = pool.getBitSet(this.vertexCount());
		// initialize
		cursors.set(source);
		// -- breadth-first search, continuing only through to-be-removed nodes
		while (!cursors.isEmpty()) {
			CoreUtil.checkInterrupted();
			for (int c : cursors) {
				// visited collects every vertex reached, but only those also in remove feed the
				// next round, so each path stops at its first surviving vertex. Example: with
				// a→x→b and x in remove, round one reaches x and continues from it; round two
				// reaches b and stops, and b is later linked directly from a.
				successors = successorListOf(c, successors);
				// do not visit the same vertex twice
				successors.andNot(visited);
				visited.or(successors);
				successors.and(remove);
				newCursors.or(successors);
			}
			cursors.clear();
			cursors.or(newCursors);
			newCursors.clear();
		}
		// -- re-link to source
		visited.andNot(remove);
		visited.clear(source);
		for (int target : visited) {
			this.addEdgeInternal(source, target);
		}
		// -- free up sets
		pool.free(visited);
		pool.free(cursors);
		pool.free(newCursors);
		pool.free(successors);
	}

	/**
	 * hopefully faster for low-density graphs
	 */
	private void safeRemoveSparse(IterableBitSet nodes) {
		// Two unsized pooled sets are reused for every node, since successorListOf and
		// predecessorListOf clear them before filling.
		BitSetPool pool = BitSetPool.getInstance();
		IterableBitSet predecessors = pool.getBitSet();
		IterableBitSet successors = pool.getBitSet();
		for (Integer i : nodes) {
			CoreUtil.checkInterrupted();
			int n = i.intValue();
			// Nodes that are already gone or were never present are skipped.
			if (containsVertex(n)) {
				predecessors = predecessorListOf(n, predecessors);
				successors = successorListOf(n, successors);
				// Self-loops are dropped from both sets so the vertex is not bridged to itself.
				predecessors.clear(n);
				successors.clear(n);
				// Removing the vertex before bridging keeps the reachability test below from
				// finding a path through it.
				this.removeVertex(n);
				for (Integer sourceBoxed : predecessors) {
					int sourceID = sourceBoxed.intValue();
					for (Integer targetBoxed : successors) {
						int targetID = targetBoxed.intValue();
						// A bridging edge is added only when the target is not already reachable
						// from the source, which keeps reachability unchanged without adding edges
						// that other paths already imply.
						if (sourceID != targetID && !this.isReachable(sourceID, targetID)) {
							this.addEdge(sourceID, targetID);
						}
					}
				}
			}
		}
		pool.free(predecessors);
		pool.free(successors);
	}

	// -------------------- CRUD --------------------

	@Override
	public boolean open(String path) {
		return true;
	}

	@Override
	public boolean close() {
		return true;
	}

	@Override
	public void addEdge(int s, int t) {
		// Unlike addEdge(V, V), both ids must already exist; a missing one raises
		// VertexNotFoundException before anything changes.
		this.checkVertexExistence(s);
		this.checkVertexExistence(t);
		addEdgeInternal(s, t);
	}

	@Override
	public void addEdge(V sourceVertex, V targetVertex) {
		// Unknown objects are added as vertices first, so this overload does not fail on them.
		int s = this.addVertex(sourceVertex);
		int t = this.addVertex(targetVertex);
		addEdgeInternal(s, t);
	}

	private void addEdgeInternal(int s, int t) {
		IntOpenHashSet r = reversed.get(t);
		IntOpenHashSet d = directed.get(s);
		boolean rcs = r.contains(s);
		boolean dct = d.contains(t);
		// If neither map has the edge, it is added and counted once. If both have it, the call is
		// a no-op. If only one has it, the maps disagree and the graph is reported as corrupted.
		if (!rcs && !dct) {
			r.add(s);
			d.add(t);
			edgeCount++;
		} else if (rcs != dct) {
			throw new IllegalStateException("Graph is corrupted");
		}
	}

	@Override
	public int addVertex(V v) {
		int id = NULL;
		// Re-adding a known object returns its existing id and keeps its edges. A new object gets
		// a fresh id with empty in and out sets, which the edge and removal methods expect every
		// vertex to have.
		if (this.getVertices().contains(v))
			id = vertices.get(v);
		else {
			// TODO: currently requires 4 lookups, not good for performance
			id = vertices.put(v);
			reversed.put(id, new IntOpenHashSet());
			directed.put(id, new IntOpenHashSet());
		}
		return id;
	}

	@Override
	public boolean containsEdge(int s, int t) {
		// Unknown ids yield false instead of an exception.
		boolean result = false;
		try {
			this.checkVertexExistence(s);
			this.checkVertexExistence(t);
			result = this.containsEdgeInternal(s, t);
		} catch (VertexNotFoundException e) {
			// swallow exception on non-existent vertices for this call
		}
		return result;
	}

	@Override
	public boolean containsEdge(V sourceVertex, V targetVertex) {
		boolean result = false;
		try {
			// getVertex throws for unknown objects, and the catch turns that into false.
			int s = this.getVertex(sourceVertex);
			int t = this.getVertex(targetVertex);
			result = this.containsEdgeInternal(s, t);
		} catch (VertexNotFoundException e) {
			// swallow exception on non-existent vertices for this call
		}
		return result;
	}

	private boolean containsEdgeInternal(int s, int t) {
		return directed.get(s).contains(t);
	}

	@Override
	public boolean containsVertex(V v) {
		return this.getVertices().contains(v);
	}

	@Override
	public boolean containsVertex(int v) {
		return this.getVertices().contains(v);
	}

	@Override
	public V getVertex(int id) {
		this.checkVertexExistence(id);
		return this.getVertices().get(id);
	}

	@Override
	public int getVertex(V vertex) {
		int v = this.getVertices().get(vertex);
		if (v == NULL)
			throw new VertexNotFoundException("Vertex " + vertex.toString() + " does not exist");
		return v;
	}

	private void checkVertexExistence(int v) {
		if (!vertices.contains(v))
			throw new VertexNotFoundException("Vertex with id " + v + " does not exist");
	}

	private HIntLookup<V> getVertices() {
		return vertices;
	}

	/**
	 * TODO: improve from O(n*m) to O(n+m)
	 */
	protected boolean isReachable(int srcID, int dstID) {
		BitSetPool pool = BitSetPool.getInstance();
		// The same id counts as reachable without a search. Otherwise a breadth-first search from
		// srcID expands each vertex at most once and returns as soon as dstID appears as a
		// successor; the four pooled sets are freed on both exits.
		if (srcID != dstID) {
			IterableBitSet successors = pool.getBitSet();
			IterableBitSet visited = pool.getBitSet();
			IterableBitSet cursors = pool.getBitSet();
			IterableBitSet newCursors = pool.getBitSet();
			// -- initialize
			cursors.set(srcID);
			while (!cursors.isEmpty()) {
				for (int cursor : cursors) {
					successors = successorListOf(cursor, successors);
					for (int succ : successors) {
						if (succ == dstID) {
							// -- free up sets
							pool.free(successors);
							pool.free(visited);
							pool.free(cursors);
							pool.free(newCursors);
							return true;
						}
						if (!visited.get(succ)) {
							visited.set(succ);
							newCursors.set(succ);
						}
					}
				}
				cursors.clear();
				cursors.or(newCursors);
				newCursors.clear();
			}
			// -- free up sets
			pool.free(successors);
			pool.free(visited);
			pool.free(cursors);
			pool.free(newCursors);
			return false;
		}
		return true;
	}

	@Override
	public boolean isReachable(V sourceVertex, V destinationVertex) {
		int srcID = this.getVertex(sourceVertex);
		int dstID = this.getVertex(destinationVertex);
		return isReachable(srcID, dstID);
	}

	@Override
	public IterableBitSet successorListOf(int v, IterableBitSet succs) {
		// The passed set is cleared, refilled and returned, so callers can pass a pooled set and
		// reuse it. The loop reads HPPC's raw key and allocated arrays and skips empty slots.
		succs.clear();
		IntOpenHashSet outgoingEdges = directed.get(v);
		int[] keys = outgoingEdges.keys;
		boolean[] allocated = outgoingEdges.allocated;
		for (int i = 0; i < allocated.length; i++) {
			if (allocated[i]) {
				succs.set(keys[i]);
			}
		}
		return succs;
	}

	@Override
	public IterableBitSet predecessorListOf(int v, IterableBitSet recycle) {
		// Same reuse pattern as successorListOf, but read from the reversed map.
		recycle.clear();
		IntOpenHashSet incomingEdges = reversed.get(v);
		int[] keys = incomingEdges.keys;
		boolean[] allocated = incomingEdges.allocated;
		for (int i = 0; i < allocated.length; i++) {
			if (allocated[i]) {
				recycle.set(keys[i]);
			}
		}
		return recycle;
	}

	@Override
	public IterableBitSet predecessorListOf(V vertex, IterableBitSet recycle) {
		int v = this.getVertex(vertex);
		return this.predecessorListOf(v, recycle);
	}

	@Override
	public boolean removeAllVertices(Collection<? extends V> vertices) {
		// check if all vertices exist and then remove them
		for (V vertice : vertices)
			if (!this.getVertices().contains(vertice))
				return false;
		// Every object is checked before any removal, so one missing object leaves the graph
		// unchanged and returns false.
		for (V vertice : vertices)
			removeVertex(vertice);
		return true;
	}

	@Override
	public void removeEdge(int s, int t) {
		this.checkVertexExistence(s);
		this.checkVertexExistence(t);
		removeEdgeInternal(s, t);
	}

	@Override
	public void removeEdge(V source, V target) {
		int s = this.getVertex(source);
		int t = this.getVertex(target);
		removeEdgeInternal(s, t);
	}

	private void removeEdgeInternal(int s, int t) {
		// The count drops only when the edge was present, so removing an absent edge between
		// existing vertices changes nothing.
		boolean existed = directed.get(s).contains(t);
		reversed.get(t).remove(s);
		directed.get(s).remove(t);
		if (existed)
			edgeCount--;
	}

	@Override
	public boolean removeVertex(V v) {
		boolean result = true;
		if (containsVertex(v)) {
			int id = this.getVertices().get(v);
			removeVertexInternal(id);
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public boolean removeVertex(int id) {
		boolean result = true;
		if (containsVertex(id)) {
			removeVertexInternal(id);
		} else {
			result = false;
		}
		return result;
	}

	private void removeVertexInternal(int id) {
		// remove all incoming edges
		IntOpenHashSet in = reversed.get(id);
		if (in != null) { // could have already been removed with "id" being an
			// adjoined vertex
			int[] keys = in.keys;
			boolean[] allocated = in.allocated;
			// Each predecessor loses its outgoing entry to id, and each such edge is counted off
			// once. A self-loop is removed here, so the outgoing pass below no longer sees it and
			// does not count it twice.
			for (int i = 0; i < allocated.length; i++) {
				if (allocated[i]) {
					int predId = keys[i];
					directed.get(predId).remove(id);
					edgeCount--;
				}
			}
		}
		reversed.remove(id);
		// remove all outgoing edges
		IntOpenHashSet out = directed.get(id);
		if (out != null) {// could have already been removed with "id" being an
			// adjoined vertex
			int[] keys = out.keys;
			boolean[] allocated = out.allocated;
			for (int i = 0; i < allocated.length; i++) {
				if (allocated[i]) {
					int succId = keys[i];
					reversed.get(succId).remove(id);
					edgeCount--;
				}
			}
		}
		// id is gone from both adjacency maps before the lookup forgets the object.
		directed.remove(id);
		vertices.remove(id);
	}

	// ---------- edges ----------

	@Override
	public IterableBitSet successorListOf(V vertex, IterableBitSet succ) {
		int v = this.getVertex(vertex);
		return successorListOf(v, succ);
	}

	// ---------- iterator ----------

	private class VertexIterator implements Iterator<V> {

		private final Iterator<ObjectCursor<V>> internalIterator;

		VertexIterator() {
			// Yields vertex objects in the lookup's internal hash order.
			internalIterator = vertices.getIntToObjectMap().values().iterator();
		}

		@Override
		public boolean hasNext() {
			return this.internalIterator.hasNext();
		}

		@Override
		public V next() {
			return this.internalIterator.next().value;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("remove not implemented");
		}

	}

	private class EdgeIterator implements Iterator<int[]> {

		/**
		 * curC counts the edges returned; hasNext compares it with edgeCount, so changing the
		 * graph during iteration breaks the end test.
		 */
		private int                       curC           = 0;
		private Iterator<ObjectIntCursor<V>> vertexIterator = null;
		private int                       curV;
		private Iterator<IntCursor>     succIterator   = null;

		EdgeIterator() {
			// Positions on the first vertex. In an empty graph succIterator stays null, and
			// hasNext returns false because edgeCount is 0.
			if (vertexIterator == null) {
				vertexIterator = vertices.iterator();
				if (vertexIterator.hasNext()) {
					ObjectIntCursor<V> c = vertexIterator.next();
					curV = c.value;
					succIterator = directed.get(curV).iterator();
				}
			}
		}

		@Override
		public boolean hasNext() {
			return curC < edgeCount;
		}

		@Override
		public int[] next() {
			int[] edge;
			if (succIterator.hasNext()) {
				curC++;
				IntCursor c = succIterator.next();
				edge = new int[] { curV, c.value };
			} else if (vertexIterator.hasNext() && !succIterator.hasNext()) {
				// Skips vertices without outgoing edges until one has a successor or the vertices
				// run out.
				do {
					ObjectIntCursor<V> c = vertexIterator.next();
					curV = c.value;
					succIterator = directed.get(curV).iterator();
				} while (!succIterator.hasNext() && vertexIterator.hasNext());
				// check
				if (!succIterator.hasNext()) {
					throw new NoSuchElementException();
				} else {
					curC++;
					IntCursor c = succIterator.next();
					edge = new int[] { curV, c.value };
				}
			} else {
				throw new NoSuchElementException();
			}
			return edge;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("remove not implemented");
		}
	}

	// ---------- general ----------

	@Override
	public Iterator<V> vertexIterator() {
		return new VertexIterator();
	}

	@Override
	public Iterator<int[]> edgeIterator() {
		return new EdgeIterator();
	}

	@Override
	public int vertexCount() {
		return this.getVertices().size();
	}

	@Override
	public int edgeCount() {
		return edgeCount;
	}

	@Override
	public void registerLoopthrough(String signature, V id) {
		// Lists keep duplicates, so a vertex registered twice is counted twice by
		// getNumberOfLoopthroughs.
		if (!loopthroughs.containsKey(signature)) {
			loopthroughs.put(signature, new ArrayList<V>());
		}
		loopthroughs.get(signature).add(id);
	}

	@Override
	public void registerDeclaredMethod(String signature) {
		declaredMethods.add(signature);
	}

	@Override
	public void cleanup() {
		// For each declared signature, every vertex registered as its loopthrough is removed, and
		// removeVertex ignores vertices already gone. The loopthrough lists themselves are kept,
		// so getNumberOfLoopthroughs does not change.
		for (String signature : declaredMethods) {
			if (loopthroughs.containsKey(signature)) {
				for (V id : loopthroughs.get(signature)) {
					this.removeVertex(id);
				}
			}
		}
		clean = true;
	}

	@Override
	public int getNumberOfLoopthroughs() {
		int counter = 0;
		for (String key : loopthroughs.keySet()) {
			counter += loopthroughs.get(key).size();
		}
		return counter;
	}

	@Override
	public boolean isCleanedUp() {
		return clean;
	}

	@Override
	public void importGraph(GraphDB<V> source, ProgressNotifier.ProgressDelegate progress) {
		// Vertices and edges share one counter, and step = max(1, total / 100). So 250 elements
		// notify every 2 elements, and anything under 200 notifies on every element.
		int numElements = source.edgeCount() + source.vertexCount();
		int cursor = 0;
		int step = Math.max(1, numElements / 100);
		// -- vertices
		Iterator<V> vertices = source.vertexIterator();
		while (vertices.hasNext()) {
			V v = vertices.next();
			this.addVertex(v);
			cursor++;
			// -- notify progress every percent
			if (progress != null && (cursor % step) == 0) {
				progress.notifyProgress(ScanPhase.SWAP, cursor, numElements);
			}
		}
		// -- edges
		Iterator<int[]> edges = source.edgeIterator();
		while (edges.hasNext()) {
			int e[] = edges.next();
			// Edge ids belong to the source graph, so they are turned back into objects and
			// re-resolved here, where the ids may differ.
			this.addEdge(source.getVertex(e[0]), source.getVertex(e[1]));
			cursor++;
			// -- notify progress every percent
			if (progress != null && (cursor % step) == 0) {
				progress.notifyProgress(ScanPhase.SWAP, cursor, numElements);
			}
		}
	}

	@Override
	public void ensureCapacity(int desiredCapacity) {
		// does nothing
	}
}
