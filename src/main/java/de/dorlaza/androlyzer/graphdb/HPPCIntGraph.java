/*
 * Keeps a directed graph whose vertices are plain ints that serve as their own ids. Each edge is
 * stored in both a successor map (directed) and a predecessor map (reversed) and counted in
 * edgeCount. addVertex creates the empty in and out sets that the edge methods expect, and addEdge
 * and removeEdge require both ends to exist. removeVertex detaches a vertex from its neighbours'
 * sets before dropping it. EdgeIterator walks the successor sets and ends once it has returned
 * edgeCount edges.
 */
package de.dorlaza.androlyzer.graphdb;

import com.carrotsearch.hppc.IntObjectOpenHashMap;
import com.carrotsearch.hppc.IntOpenHashSet;
import com.carrotsearch.hppc.cursors.IntCursor;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * specialized Graph using integers as vertices
 */
public class HPPCIntGraph {

	// e.g., for each vertex, hold a set of vertices it points to
	private IntObjectOpenHashMap<IntOpenHashSet> reversed;
	/**
	 * Maps each vertex to its successor set; reversed holds the mirror, and addEdgeInternal
	 * rejects a state where only one side has an edge.
	 */
	private IntObjectOpenHashMap<IntOpenHashSet> directed;
	private IntOpenHashSet vertices;
	private int edgeCount = 0;

	public HPPCIntGraph(int size) {
		vertices = new IntOpenHashSet(size);
		reversed = new IntObjectOpenHashMap<IntOpenHashSet>(size);
		directed = new IntObjectOpenHashMap<IntOpenHashSet>(size);
	}

	public HPPCIntGraph() {
		vertices = new IntOpenHashSet();
		reversed = new IntObjectOpenHashMap<IntOpenHashSet>();
		directed = new IntObjectOpenHashMap<IntOpenHashSet>();
	}

	public void addEdge(int s, int t) {
		this.checkVertexExistence(s);
		this.checkVertexExistence(t);
		addEdgeInternal(s, t);
	}

	private void addEdgeInternal(int s, int t) {
		IntOpenHashSet r = reversed.get(t);
		IntOpenHashSet d = directed.get(s);
		// A new edge is added and counted, a duplicate is ignored, and an edge found in only one
		// map raises IllegalStateException.
		if ((!r.contains(s)) && (!d.contains(t))) {
			r.add(s);
			d.add(t);
			edgeCount++;
		} else {
			if (r.contains(s) != d.contains(t)) {
				throw new IllegalStateException("Graph is corrupted");
			}
		}
	}

	public int addVertex(int v) {
		// Adding an existing vertex keeps its edges; the value passed in is returned as its id.
		if (!vertices.contains(v)) {
			vertices.add(v);
			reversed.put(v, new IntOpenHashSet());
			directed.put(v, new IntOpenHashSet());
		}
		return v;
	}

	private void checkVertexExistence(int v) {
		if (!vertices.contains(v)) {
			throw new IllegalArgumentException("Vertex with id " + v + " does not exist");
		}
	}

	public boolean containsEdge(int s, int t) {
		boolean result = false;
		// Missing vertices give false instead of an exception.
		try {
			this.checkVertexExistence(s);
			this.checkVertexExistence(t);
			result = this.containsEdgeInternal(s, t);
		} catch (IllegalArgumentException e) {
			// swallow exception on non-existent vertices for this call
		}
		return result;
	}

	private boolean containsEdgeInternal(int s, int t) {
		return directed.get(s).contains(t);
	}

	public boolean containsVertex(int v) {
		return vertices.contains(v);
	}

	public int getVertex(int id) {
		this.checkVertexExistence(id);
		return id;
	}

	/**
	 * Returns the live internal set, not a copy, so changes made to it bypass edgeCount and the
	 * reversed map.
	 */
	public IntOpenHashSet successorListOf(int v) {
		return directed.get(v);
	}

	public IntOpenHashSet predecessorListOf(int v) {
		return reversed.get(v);
	}

	public boolean removeAllVertices(int[] vertices) {
		// check if all vertices exist and then remove them
		for (int vertice : vertices)
			if (!this.vertices.contains(vertice))
				return false;
		// All ids are checked first, so one unknown id leaves the graph untouched.
		for (int vertice : vertices)
			removeVertex(vertice);
		return true;
	}

	public void removeEdge(int s, int t) {
		this.checkVertexExistence(s);
		this.checkVertexExistence(t);
		removeEdgeInternal(s, t);
	}

	private void removeEdgeInternal(int s, int t) {
		reversed.get(t).remove(s);
		// The count drops only when the successor entry was actually present.
		if (directed.get(s).remove(t))
			edgeCount--;
	}

	public boolean removeVertex(int id) {
		boolean result;
		if (vertices.contains(id)) {
			// remove all incoming edges
			IntOpenHashSet in = reversed.get(id);
			if (in != null) { // could have already been removed with "id" being an adjoined vertex
				int[] keys = in.keys;
				boolean[] allocated = in.allocated;
				// A self-loop is taken out during this incoming pass, so the outgoing pass does
				// not count it again.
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
			if (out != null) {// could have already been removed with "id" being an adjoined vertex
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
			directed.remove(id);
			vertices.remove(id);
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	public String toString() {
		String res = "\nvertices: " + vertices.toString() + "\n";
		res += "incoming: " + reversed.toString() + "\n";
		res += "outgoing: " + directed.toString() + "\n";
		return res;
	}

	public IntOpenHashSet vertexSet() {
		return vertices;
	}

	public Iterator<int[]> edgeIterator() {
		return new EdgeIterator();
	}

	public int edgeCount() {
		return edgeCount;
	}

	private class EdgeIterator implements Iterator<int[]> {

		private int curC = 0;
		private Iterator<IntCursor> vertexIterator = null;
		private int curV;
		private Iterator<IntCursor> succIterator = null;

		EdgeIterator() {
			if (vertexIterator == null) {
				vertexIterator = vertices.iterator();
				if (vertexIterator.hasNext()) {
					IntCursor c = vertexIterator.next();
					curV = c.value;
					succIterator = directed.get(curV).iterator();
				}
			}
		}

		@Override
		public boolean hasNext() {
			// Iteration ends after edgeCount edges have been returned, so changing the graph
			// during iteration breaks this end test.
			return curC < edgeCount;
		}

		@Override
		public int[] next() {
			int[] edge;
			if (succIterator.hasNext()) {
				curC++;
				IntCursor c = succIterator.next();
				edge = new int[] { curV, c.value };
			} else {
				if (vertexIterator.hasNext() && !succIterator.hasNext()) {
					// Vertices without successors are skipped.
					do {
						IntCursor c = vertexIterator.next();
						curV = c.value;
						succIterator = directed.get(curV).iterator();
					} while ((!succIterator.hasNext()) && vertexIterator.hasNext());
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
			}
			return edge;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("remove not implemented");
		}
	}
}
