/*
 * Stores a directed graph of string-named vertices inside a native library and exposes it through
 * the GraphDB interface. Nearly every Java method forwards to a static native function, so the
 * graph state sits on the native side and is shared by all instances rather than held per object.
 * The Java code adds algorithms on top: breadth-first reachability over successor sets, removal of
 * vertex sets that adds shortcut edges so the remaining vertices stay connected as before, copying
 * from another GraphDB, and snapshot-based vertex and edge iterators. Temporary bit sets are
 * borrowed from BitSetPool and returned after use.
 */
package de.dorlaza.androlyzer.client.database;

import de.dorlaza.androlyzer.graphdb.GraphDB;
import de.dorlaza.androlyzer.util.BitSetPool;
import de.dorlaza.androlyzer.util.CoreUtil;
import de.dorlaza.androlyzer.util.IterableBitSet;
import de.dorlaza.androlyzer.util.ProgressNotifier;
import de.dorlaza.androlyzer.util.ScanPhase;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

public class NativeGraph implements GraphDB<String> {
	private static final Logger LOGGER = Logger.getLogger(NativeGraph.class);

	private static final int NULL = 0;

	/**
	 * Share of the current vertex count above which safeRemove uses the dense strategy; set once
	 * in the static initializer.
	 */
	private static float SAFE_REMOVE_DENSITY_THRESHOLD;

	static {
		// The STL runtime is loaded before graphlib so its symbols are available when graphlib is
		// loaded.
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("graphlib");
		// With 1000 vertices, removing 250 nodes picks the dense path on Android (250 > 200) but
		// the sparse path elsewhere (250 <= 700).
		if (CoreUtil.isAndroid())
			SAFE_REMOVE_DENSITY_THRESHOLD = 0.2f;
		else
			SAFE_REMOVE_DENSITY_THRESHOLD = 0.7f;

		LOGGER.debug("Using density threshold of: " + SAFE_REMOVE_DENSITY_THRESHOLD);
	}

	/**
	 * Since the native functions are static, this reset acts on the same native graph that any
	 * other instance is using.
	 */
	public NativeGraph() {
		resetNativeGraphN();
	}

	/**
	 * The size hint is ignored and only the no-argument constructor runs.
	 */
	public NativeGraph(int size) {
		this();
	}

	/*
	 * Removes the given nodes while keeping reachability between the
	 * remaining ones. Affected edges are computed in Java, the native
	 * functions are used for removing and adding. Depending on the share of
	 * vertices to remove, a dense or a sparse variant is used.
	 */
	@Override
	public void safeRemove(IterableBitSet nodes) {
		if (nodes.cardinality() > vertexCount() * SAFE_REMOVE_DENSITY_THRESHOLD) {
			safeRemoveDense(nodes);
		} else {
			safeRemoveSparse(nodes);
		}
	}

	/*
	 * safeRemove for dense graphs.
	 */
	private void safeRemoveDense(IterableBitSet nodes) {
		// Every surviving vertex is relinked before anything is deleted, because relink walks
		// paths through the vertices to be removed; deleting first would lose those connections.
		int[] vertices = getVerticesIdsN();
		for (int i = 0; i < vertices.length; i++) {
			CoreUtil.checkInterrupted();
			if (!nodes.get(vertices[i])) {
				relink(vertices[i], nodes);
			}
		}
		Iterator<Integer> i = nodes.iterator();
		while (i.hasNext()) {
			int node = i.next();
			CoreUtil.checkInterrupted();
			removeVertex(node);
		}
	}

	/**
	 * Adds a direct edge from source to each surviving vertex it reaches through paths whose
	 * intermediate vertices all lie in remove. cursors holds the current frontier, and only
	 * removed vertices are expanded further. With edges A->X, X->Y, Y->B and remove {X, Y}, the
	 * search from A visits X, then Y, then B, and adds A->B. Direct surviving successors of source
	 * also end up in visited, so their existing edges are added again.
	 */
	private void relink(int source, IterableBitSet remove) {
		BitSetPool pool = BitSetPool.getInstance();
		IterableBitSet visited = pool.getBitSet(vertexCount());
		IterableBitSet cursors = pool.getBitSet(vertexCount());
		IterableBitSet newCursors = pool.getBitSet(vertexCount());
		IterableBitSet successors = pool.getBitSet(vertexCount());

		cursors.set(source);
		while (!cursors.isEmpty()) {
			CoreUtil.checkInterrupted();
			for (Integer c : cursors) {
				// successorListOf clears, refills and returns the same pooled set, so one set
				// serves every cursor.
				successors = successorListOf(c, successors);
				// Skipping visited vertices stops the search from looping on cycles.
				successors.andNot(visited);
				visited.or(successors);

				// only nodes that are removed are traversed further
				successors.and(remove);
				newCursors.or(successors);
			}

			cursors.clear();
			cursors.or(newCursors);
			newCursors.clear();
		}
		// Removed vertices and source itself are excluded, so no edge points to a deleted vertex
		// and no self-loop is added.
		visited.andNot(remove);
		visited.clear(source);

		for (Integer target : visited) {
			addEdgeInternalN(source, target);
		}

		pool.free(visited);
		pool.free(cursors);
		pool.free(newCursors);
		pool.free(successors);
	}

	/**
	 * Removes vertices one at a time and bridges each removed vertex's predecessors to its
	 * successors. Later removals see the edges added earlier, so a path through several removed
	 * vertices still collapses into direct edges. Vertices already absent from the graph are
	 * skipped.
	 */
	private void safeRemoveSparse(IterableBitSet nodes) {
		BitSetPool pool = BitSetPool.getInstance();
		IterableBitSet predecessors = pool.getBitSet();
		IterableBitSet successors = pool.getBitSet();
		
		for (Integer n : nodes) {
			CoreUtil.checkInterrupted();
			if (containsVertex(n)) {
				predecessors = predecessorListOf(n, predecessors);
				successors = successorListOf(n, successors);
				// Taking n out of both sets stops any edge from being re-added to the vertex about
				// to be removed.
				predecessors.clear(n);
				successors.clear(n);
				removeVertex(n);
				
				for (int sourceID : predecessors) {
					for (int targetID : successors) {
						if (sourceID == targetID)
							continue;
						// An edge is added only if target is not already reachable from source.
						// With predecessors {A, B} and successors {C}, A->C is added only if A has
						// no other path to C.
						if (!isReachable(sourceID, targetID)) {
							addEdge(sourceID, targetID);
						}
					}
				}
			}
		}
		pool.free(predecessors);
		pool.free(successors);
	}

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
		addEdgeN(s, t);
	}

	@Override
	public void addEdge(String sourceVertex, String targetVertex) {
		addEdgeNS(sourceVertex, targetVertex);
	}

	@Override
	public int addVertex(String v) {
		return addVertexN(v);
	}

	@Override
	public boolean containsEdge(int s, int t) {
		return containsEdgeN(s, t);
	}

	@Override
	public boolean containsEdge(String sourceVertex, String targetVertex) {
		return containsEdgeNS(sourceVertex, targetVertex);
	}

	@Override
	public boolean containsVertex(String v) {
		return containsVertexNS(v);
	}

	@Override
	public boolean containsVertex(int v) {
		return containsVertexN(v);
	}

	/**
	 * No-op for this implementation.
	 */
	@Override
	public void ensureCapacity(int desiredCapacity) {
	}

	@Override
	public String getVertex(int id) {
		return getVertexN(id);
	}

	@Override
	public int getVertex(String vertex) {
		return getVertexNS(vertex);
	}

	/**
	 * Breadth-first search from srcID that stops as soon as dstID appears among a frontier
	 * vertex's successors; equal ids count as reachable without searching. Both exits return all
	 * four pooled sets first.
	 */
	protected boolean isReachable(int srcID, int dstID) {
		System.out.println("isReachable: " + srcID + " " + dstID);
		BitSetPool pool = BitSetPool.getInstance();
		if (srcID != dstID) {
			IterableBitSet successors = pool.getBitSet();
			IterableBitSet visited = pool.getBitSet();
			IterableBitSet cursors = pool.getBitSet();
			IterableBitSet newCursors = pool.getBitSet();
			cursors.set(srcID);

			while (!cursors.isEmpty()) {
				for (Integer cursor : cursors) {
					successors = successorListOf(cursor, successors);
					for (Integer succ : successors) {
						if (succ == dstID) {
							pool.free(successors);
							pool.free(visited);
							pool.free(cursors);
							pool.free(newCursors);
							return true;
						}
						// visited marks vertices already queued, so each is expanded at most once,
						// even in cyclic graphs.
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
			pool.free(successors);
			pool.free(visited);
			pool.free(cursors);
			pool.free(newCursors);
			return false;
		}
		return true;
	}

	@Override
	public boolean isReachable(String sourceVertex, String destinationVertex) {
		int srcID = getVertex(sourceVertex);
		int dstID = getVertex(destinationVertex);
		return isReachable(srcID, dstID);
	}

	@Override
	public IterableBitSet successorListOf(int v, IterableBitSet succs) {
		// Clears the caller's set first, so the result holds only v's current successors. The same
		// object is returned so callers can reuse it.
		succs.clear();
		int[] successors = getSuccessorsN(v);
		for (int i = 0; i < successors.length; i++) {
			succs.set(successors[i]);
		}
		return succs;
	}

	@Override
	public IterableBitSet predecessorListOf(int v, IterableBitSet recycle) {
		recycle.clear();
		int[] predecessors = getPredecessorsN(v);
		for (int i = 0; i < predecessors.length; i++) {
			recycle.set(predecessors[i]);
		}
		return recycle;
	}

	@Override
	public IterableBitSet predecessorListOf(String vertex, IterableBitSet recycle) {
		int v = getVertex(vertex);
		return predecessorListOf(v, recycle);
	}

	@Override
	public boolean removeAllVertices(Collection<? extends String> vertices) {
		// All names are checked first, so one missing vertex makes the call return false without
		// removing any of them.
		for (String vertice : vertices) {
			if (!containsVertexNS(vertice)) {
				return false;
			}
		}
		for (String vertice : vertices) {
			removeVertex(vertice);
		}
		return true;
	}

	@Override
	public void removeEdge(int s, int t) {
		removeEdgeN(s, t);
	}

	@Override
	public void removeEdge(String source, String target) {
		removeEdgeNS(source, target);
	}

	@Override
	public boolean removeVertex(String v) {
		return removeVertexNS(v);
	}

	@Override
	public boolean removeVertex(int id) {
		return removeVertexN(id);
	}
	
	@Override
	public IterableBitSet successorListOf(String vertex, IterableBitSet succ) {
		int v = getVertex(vertex);
		return successorListOf(v, succ);
	}

	@Override
	public Iterator<String> vertexIterator() {
		return new VertexIterator();
	}

	@Override
	public Iterator<int[]> edgeIterator() {
		return new EdgeIterator();
	}

	@Override
	public int vertexCount() {
		return vertexCountN();
	}

	@Override
	public int edgeCount() {
		return edgeCountN();
	}

	@Override
	public void registerLoopthrough(String signature, String id) {
		registerLoopthroughN(signature, id);
	}

	@Override
	public void registerDeclaredMethod(String signature) {
		registerDeclaredMethodN(signature);
	}

	@Override
	public void cleanup() {
		cleanupN();
	}

	@Override
	public int getNumberOfLoopthroughs() {
		return getNumberOfLoopthroughsN();
	}

	@Override
	public boolean isCleanedUp() {
		return isCleanedUpN();
	}

	@Override
	public void importGraph(GraphDB<String> source, ProgressNotifier.ProgressDelegate progress) {
		// Vertices and edges are counted together, and progress is reported about every 1 percent.
		// With 250 elements step is 2; below 100 elements, max keeps step at 1 so every element is
		// reported.
		int numElements = source.edgeCount() + source.vertexCount();
		int cursor = 0, step = Math.max(1, numElements / 100);
		// Vertices are copied before edges, and edges are added by name, so ids here need not
		// match the source's ids.
		Iterator<String> vertices = source.vertexIterator();
		while (vertices.hasNext()) {
			String v = vertices.next();
			addVertex(v);
			cursor++;
			if (progress != null && cursor % step == 0) {
				progress.notifyProgress(ScanPhase.SWAP, cursor, numElements);
			}
		}
		Iterator<int[]> edges = source.edgeIterator();
		while (edges.hasNext()) {
			int[] e = edges.next();
			addEdge(source.getVertex(e[0]), source.getVertex(e[1]));
			cursor++;
			if (progress != null && cursor % step == 0) {
				progress.notifyProgress(ScanPhase.SWAP, cursor, numElements);
			}
		}
	}

	/**** NATIVE METHODS ****/
	public static native void resetNativeGraphN();

	public static native void removeEdgeN(int vSource, int vTarget);

	public static native boolean containsEdgeN(int vStart, int vEnd);

	public static native int[] getSuccessorsN(int id);

	public static native int getVertexNS(String s);

	public static native String getVertexN(int val);

	public static native int vertexCountN();

	public static native int edgeCountN();

	public static native int[] getPredecessorsN(int source);

	public static native void addEdgeInternalN(int src, int dst);

	public static native void registerLoopthroughN(String s1, String s2);

	public static native void registerDeclaredMethodN(String signature);

	public static native void cleanupN();

	public static native int getNumberOfLoopthroughsN();

	public static native String[] getVerticesStringsN();

	public static native int[] getVerticesIdsN();

	public static native boolean removeVertexN(int val);

	public static native boolean containsVertexNS(String s);

	public static native boolean containsVertexN(int val);

	public static native void addEdgeNS(String s, String t);

	public static native void addEdgeN(int s, int t);

	public static native boolean containsEdgeNS(String s, String t);

	public static native int addVertexN(String s);

	public static native boolean isCleanedUpN();

	public static native boolean removeVertexNS(String s);

	public static native void removeEdgeNS(String vSource, String vTarget);

	/**** NON NATIVE METHODS ****/

	private class VertexIterator implements Iterator<String> {
		private final Iterator<String> internalIterator;

		VertexIterator() {
			// Takes a snapshot of vertex names at creation; later additions or removals do not
			// show up in this iterator.
			internalIterator = Arrays.asList(getVerticesStringsN()).iterator();
		}

		@Override
		public boolean hasNext() {
			return internalIterator.hasNext();
		}

		@Override
		public String next() {
			return internalIterator.next();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("remove not implemented");
		}
	}

	private class EdgeIterator implements Iterator<int[]> {

		/**
		 * curV is the vertex whose successors are being emitted, and curC counts the edges already
		 * returned.
		 */
		private int curV;
		private Iterator<Integer> succIterator;
		private Iterator<String> vertexIterator;
		private int curC = 0;

		EdgeIterator() {
			if (vertexIterator == null) {
				vertexIterator = Arrays.asList(getVerticesStringsN()).iterator();

				if (vertexIterator.hasNext()) {
					curV = getVertex(vertexIterator.next());
					succIterator = getSuccessorIterator(curV);
				}
			}
		}

		@Override
		public boolean hasNext() {
			// Compares the edges returned so far against the live native edge count, not against
			// the vertex snapshot.
			return curC < edgeCount();
		}

		@Override
		public int[] next() {

			if (succIterator.hasNext()) {
				curC++;
				Integer succ = succIterator.next();
				return new int[] { curV, succ };
			}

			// Advances through the snapshot, skipping vertices with empty successor arrays, and
			// throws NoSuchElementException once the snapshot runs out.
			do {
				if (vertexIterator.hasNext() && !succIterator.hasNext()) {
					curV = getVertex(vertexIterator.next());

					succIterator = getSuccessorIterator(curV);
					// vertices might not have successors. skip those if they
					// appear
				} else {
					throw new NoSuchElementException();
				}
			} while (!succIterator.hasNext());
			curC++;
			Integer succ = succIterator.next();
			return new int[] { curV, succ };
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("remove not implemented");
		}

		/**
		 * Boxes the native ints into Integer objects, since Arrays.asList on an int[] would
		 * produce a one-element list holding the array itself.
		 */
		Iterator<Integer> getSuccessorIterator(int curV) {
			int[] succsInt = getSuccessorsN(curV);
			Integer[] succs = new Integer[succsInt.length];

			for (int i = 0; i < succsInt.length; i++) {
				succs[i] = succsInt[i];
			}

			return Arrays.asList(succs).iterator();
		}
	}
}
