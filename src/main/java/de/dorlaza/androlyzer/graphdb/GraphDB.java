package de.dorlaza.androlyzer.graphdb;

import de.dorlaza.androlyzer.util.IterableBitSet;
import de.dorlaza.androlyzer.util.ProgressNotifier;

import java.util.Collection;
import java.util.Iterator;

/**
 * Generic interface for different Graph Database implementations.
 */
public interface GraphDB<V> {
    /**
     * Open a graph based on persistence storage.
     * @param directory the name or path of the directory storing the database
     * @return <code>true</code> if the database could be successfully opened
     * and is open now, <code>false</code> otherwise
     */
    boolean open(String directory);

    /**
     * Closes the database.
     * @return true if database could be closed without errors
     */
    boolean close();

    /**
     * Setup the necessary prerequisites.
     */
    void ensureCapacity(int vertices);

    /**
     * Inserts a new vertex into the graph.
     *
     * @param vertexLabel the label of the new vertex
     * @return ID of the new vertex
     */
    int addVertex(V vertexLabel);

    /**
     * Interface fields are implicitly public, static and final, so every implementation shares
     * this one value.
     */
    static final int NULL = -1;

    /**
     * @return the number of vertices in the graph
     */
    int vertexCount();

    /**
     * Removes a vertex from the graph.
     * @param vertex the vertex to be removed
     * @return <code>true</code> if vertex was successfully removed,
     * <code>false</code> otherwise
     */
    boolean removeVertex(V vertex);
    /**
     * For a GraphDB<Integer>, an int argument selects the ID overload, because overload resolution
     * tries matches without boxing first.
     */
    boolean removeVertex(int vertex);

	void removeEdge(V from, V to);
	/**
	 * Unlike the label form, the ID form declares VertexNotFoundException.
	 */
	void removeEdge(int from, int to)
			throws VertexNotFoundException;

    /**
     * Removes a set of vertices from the graph.
     * @param vertices the IDs of the vertices to remove
     */
    void safeRemove(IterableBitSet vertices);
    
    /**
     * Takes labels, whereas safeRemove takes vertex IDs as a bit set.
     */
    boolean removeAllVertices(Collection<? extends V> vertices);

    /**
     * Retrieve the number of edges in this graph.
     * @return the number of edges in the graph
     */
    int edgeCount();

    /**
     * Adds a new edge to the graph.
     *
     * @param from the source vertex of the new edge
     * @param to the target vertex of the new edge
     */
    void addEdge(V from, V to);

    /**
     * Adds a new edge to the graph. The vertices are determined by their ID.
     *
     * @param from the ID of the source vertex of the new edge
     * @param to the ID of the target vertex of the new edge
     */
    void addEdge(int from, int to)
            throws VertexNotFoundException;


    /**
     * Check if a vertex with the given text content is in the graph.
     * @param v the textual content of the node
     * @return <code>true</code> if the graph contains the given vertex, <code>false</code> otherwise
     */
    boolean containsVertex(V v);

    /**
     * Check if the graph contains some vertex with ID v,
     * @param v the ID of the vertex
     * @return <code>true</code> if the graph contains the given vertex, <code>false</code> otherwise
     */
    boolean containsVertex(int v);


    /**
     * Checks if vertex <code>to</code> is reachable from <code>from</code>.
     * @param from the vertex to start at
     * @param to the vertex to reach
     * @return <code>true</code> if <code>to</code> is reachable from <code>from</code>, 
     *         <code>false</code> otherwise
     */
    boolean isReachable(V from, V to);

    /**
     * Check if the graph contains the edge <code>(from,to)</code>.
     * @param from source vertex of the edge
     * @param to sink vertex of the edge
     * @return <code>true</code> if graph contains this edge, <code>false</code> otherwise
     */
    boolean containsEdge(V from, V to);
    boolean containsEdge(int from, int to) throws VertexNotFoundException;

    /**
     * Get the successors of vertex <code>v</code>.
     * 
     * @param v the vertex
     * @return a bit set of the successor IDs
     */
    IterableBitSet successorListOf(V v, IterableBitSet visited);
    IterableBitSet successorListOf(int v, IterableBitSet visited);

    /**
     * Get the predecessors of vertex <code>v</code>.
     * @param v the vertex
     * @return a bit set of the predecessor IDs
     */
    IterableBitSet predecessorListOf(V v, IterableBitSet visited);
    IterableBitSet predecessorListOf(int v, IterableBitSet visited);


    /**
     * Loop through the vertices.
     */
    Iterator<V> vertexIterator();

    V getVertex(
            int id);

    /**
     * Label-to-ID lookup, which declares VertexNotFoundException, while the ID-to-label overload
     * declares none.
     */
    int getVertex(V vertex)
            throws VertexNotFoundException;


    /**
     * Loop through list of edges.
     */
    Iterator<int[]> edgeIterator();

    /**
     * Should perform cleanup actions after construction of the graph is done.
     */
    void cleanup();

    boolean isCleanedUp();


    /**
     * Import a graph db into this db.
     */
    void importGraph(GraphDB<V> source, ProgressNotifier.ProgressDelegate progress);

    void registerLoopthrough(String signature, V loopthroughId);

    void registerDeclaredMethod(String methodSignature);

	int getNumberOfLoopthroughs();

}
