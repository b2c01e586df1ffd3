package de.dorlaza.androlyzer.graphdb;

import de.dorlaza.androlyzer.util.BitSetPool;
import de.dorlaza.androlyzer.util.IterableBitSet;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Helpers for serializing and traversing graphs.
 *
 */
public final class GraphUtil {
    private static final Logger LOGGER = Logger.getLogger(GraphUtil.class);

    // utility class -> private constructor
    private GraphUtil() {
        // utility class
    }

    /**
     * Exports the given graph to a string.
     * @param graph the graph to export.
     * @return the stringified graph.
     * @throws IOException shit might happen here.
     */
    public static String dump(final GraphDB<String> graph) throws IOException {

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // A ByteArrayOutputStream stays readable after dump has closed it.
        dump(graph, output);
        // Uses the platform default charset, the same one the writer encoded with, so loads on the
        // same platform decodes it back.
        return output.toString();
    }

    /**
     * Exports the given graph to a file.
     * @param graph the graph to export.
     * @param filePath the path to write to.
     * @throws IOException shit might happen here.
     */
    public static void dump(final GraphDB<String> graph, final String filePath) throws IOException {
        File f = new File(filePath);
        // A missing file is created first. An existing one is truncated by FileOutputStream.
        if (!f.exists() && !f.createNewFile()) {
            throw new IOException("Could not create " + f.getAbsolutePath());
        }
        // If the file is not writable, an error is logged, nothing is written and an IOException
        // reaches the caller.
        if (f.canWrite()) {
            FileOutputStream output = new FileOutputStream(f);
            try {
                dump(graph, output);
            } finally {
                output.close();
            }
        } else {
            LOGGER.error("can't write to " + f.getAbsolutePath());
            throw new IOException("can't write to " + f.getAbsolutePath());
        }
    }

    /**
     * Exports the given graph to a stream and closes it.
     *
     * @param graph the graph to export.
     * @param outputStream the stream to export to.
     * @throws IOException shit might happen here.
     */
    public static void dump(final GraphDB<String> graph, final OutputStream outputStream) throws IOException {

        // ensure, destination is buffered
        BufferedOutputStream buffered = new BufferedOutputStream(outputStream);
        // Output format: one vertex string per line, then one empty line, then one edge per line
        // as two base-36 dump indices separated by a space. A vertex that is empty or contains a
        // line break cannot be read back by load, which ends the vertex section at the first empty
        // line.
        OutputStreamWriter writer = new OutputStreamWriter(buffered);

        // Maps each vertex to its position in this listing. Edges are written with these
        // positions, not with the graph's own ids, so load can rebuild them by order alone.
        HashMap<String, Integer> lookup = new HashMap<String, Integer>();
        int count = 0;
        String v;

        // first part: lists vertices
        Iterator<String> vi = graph.vertexIterator();
        while (vi.hasNext()) {
            v = vi.next();
            lookup.put(v, count);
            writer.write(v);
            writer.write('\n');
            ++count;
        }

        // second part: lists edges
        writer.write('\n');
        Iterator<int[]> ei = graph.edgeIterator();
        while (ei.hasNext()) {
            int[] edge = ei.next();
            // The edge holds graph ids. getVertex turns them back into the vertex, whose dump
            // index was recorded above. For example, the vertex at index 36 is written as "10".
            int s = lookup.get(graph.getVertex(edge[0]));
            int t = lookup.get(graph.getVertex(edge[1]));

            writer.write(Integer.toString(s, 36));
            writer.write(" ");
            writer.write(Integer.toString(t, 36));
            writer.write('\n');
        }
        // Closing the writer also closes the caller's stream, so callers must not write to it
        // afterwards.
        writer.flush();
        writer.close();
        buffered.flush();
        buffered.close();
        outputStream.flush();
        outputStream.close();
    }

    /**
     * Restores the given graph from the input stream.
     *
     * @param inputStream the input to read from.
     * @return a graph.
     * @throws IOException exception while reading
     */
    public static GraphDB<String> load(final InputStream inputStream)
            throws IOException
    {
        // ensure buffering on read
        InputStreamReader reader = new InputStreamReader(inputStream);
        BufferedReader buffered = new BufferedReader(reader);
        String v;

        HashMap<Integer, String> lookup = new HashMap<Integer, String>();
        int count = 0;
        GraphDB<String> graph = new HPPCGraph<String>();

        // read vertices
        do {
            // Lines are read until an empty line or the end of input. The i-th vertex line gets
            // index i, matching the counter in dump.
            v = buffered.readLine();
            if (v != null && !v.equals("")) {
                lookup.put(count, v);
                graph.addVertex(v);
                ++count;
            }
        } while (v != null && !v.equals(""));

        // read edges
        do {
            v = buffered.readLine();
            if (v != null) {
                // An edge line without a space, including an empty line, makes split -1, and
                // substring then throws.
                int split = v.indexOf(' ');
                // Indices are base 36, as written by dump. For example, "z" is 35.
                int s = Integer.parseInt(v.substring(0, split), 36);
                int t = Integer.parseInt(v.substring(split + 1), 36);

                // An index not listed in the vertex section yields null from lookup.
                graph.addEdge(lookup.get(s), lookup.get(t));
            }
        } while (v != null);

        // Closing the reader also closes the caller's input stream.
        buffered.close();
        reader.close();

        return graph;
    }

    /**
     * Opens a file and tries to load a graph.
     *
     * @param filePath Path to the file on disk
     * @return a graph.
     * @throws IOException some IO exception.
     */
    public static GraphDB<String> load(final String filePath) throws IOException {
        File f = new File(filePath);
        FileInputStream fileInputStream = new FileInputStream(f);
        try {
            return load(fileInputStream);
        } finally {
            fileInputStream.close();
        }
    }

    /**
     * Restores the given graph from the string.
     *
     * @param graphPayload the input string to deserialize.
     * @return a graph.
     * @throws IOException shit might happen here.
     */
    public static GraphDB<String> loads(final String graphPayload) throws IOException {

        // getBytes uses the platform default charset, as does the reader in load.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(graphPayload.getBytes());
        return load(inputStream);
    }

    /**
     * Gets all nodes reachable from <code>root</code> with <code>inverse</code> set.
     *
     * @param graph the graph to traverse.
     * @param root the root node for the search.
     * @param <T> type of node objects.
     * @return all reachable nodes of <code>root</code>.
     */
    @SuppressWarnings("unused")
    public static <T> List<T> getChildren(final GraphDB<T> graph, final T root) {
        // Passes inverse = true, so this follows predecessorListOf edges.
        return getReachableNodes(graph, root, true, null);
    }

    /**
     * Gets all nodes reachable from <code>leaf</code> without <code>inverse</code> set.
     *
     * @param graph the graph to traverse.
     * @param leaf the root node for the search.
     * @param <T> type of node objects.
     * @return all reachable nodes of <code>leaf</code>.
     */
    @SuppressWarnings("unused")
    public static <T> List<T> getParents(final GraphDB<T> graph, final T leaf) {
        // Passes inverse = false, so this follows successorListOf edges.
        return getReachableNodes(graph, leaf, false, null);
    }


    /**
     * Returns all reachable nodes from roots.
     *
     * @param graph the graph to traverse.
     * @param roots the start nodes of the search.
     * @param filter only add nodes, that are part of filter.
     * @param <T> type of node objects.
     * @return a set of reachable nodes.
     */
    @SuppressWarnings("unused")
    public static <T> Set<T> getReachableNodes(final GraphDB<T> graph, final Collection<T> roots, final Collection<T> filter) {
        HashSet<T> children = new HashSet<T>();

        BitSetPool p = BitSetPool.getInstance();
        IterableBitSet cursors = p.getBitSet();
        IterableBitSet nextCursors = p.getBitSet();
        IterableBitSet successors = p.getBitSet();
        // use set for determining already visited nodes
        IterableBitSet visited = p.getBitSet();

        // save, which root nodes are already in the graph.
        // if, multiple leaves are searched, we can reuse the bitset.
        for (T root : roots) {
            // Roots absent from the graph go straight into the result and bypass the filter.
            if (graph.containsVertex(root)) {
                cursors.set(graph.getVertex(root));
            } else {
                children.add(root);
            }
        }

        // recursively add all child nodes to the nodes.
        while (!cursors.isEmpty()) {
            // Works breadth-first by level. Each round marks the current level visited and
            // collects its successors. The same scratch set is handed to every successorListOf
            // call.
            for (Integer cursor : cursors) {
                visited.set(cursor);
                nextCursors.or(graph.successorListOf(cursor, successors));
            }
            cursors.clear();
            cursors.or(nextCursors);
            // Dropping visited nodes keeps cycles from looping forever. The loop ends once a level
            // adds nothing new.
            cursors.andNot(visited);
            nextCursors.clear();
        }

        // translate visited bits to successor nodes
        for(Integer i : visited) {
            // Roots found in the graph are themselves in visited, so they appear in the result if
            // filter contains them. filter is dereferenced whenever any root is in the graph, so
            // it must be non-null here.
            T v = graph.getVertex(i);
            if (filter.contains(v)) {
                children.add(v);
            }
        }

        // The bitsets go back to the shared pool, and none of them may be used after free.
        p.free(cursors);
        p.free(nextCursors);
        p.free(successors);
        p.free(visited);
        return children;
    }

    /**
     * Returns all reachable nodes from root, optionally following inversed edges.
     *
     * @param graph the graph to traverse.
     * @param root the start node of the search.
     * @param inverse follow predecessors instead of successors.
     * @param filter only add nodes, that are part of filter. Optional null.
     * @param <T> type of node objects.
     * @return a list of reachable nodes.
     */
    @SuppressWarnings("unused")
    public static <T> List<T> getReachableNodes(final GraphDB<T> graph, final T root, final boolean inverse, final Collection<T> filter) {

        ArrayList<T> children = new ArrayList<T>();
        if (graph.containsVertex(root)) {
            BitSetPool p = BitSetPool.getInstance();
            IterableBitSet cursors = p.getBitSet();
            IterableBitSet nextCursors = p.getBitSet();
            IterableBitSet successors = p.getBitSet();
            // use set for determining already visited nodes
            IterableBitSet visited = p.getBitSet();

            // The root is marked visited in the first round, so it is part of the result unless
            // filter excludes it.
            cursors.set(graph.getVertex(root));

            // recursively add all child nodes to the nodes.
            while (!cursors.isEmpty()) {
                for (Integer cursor : cursors) {
                    visited.set(cursor);
                    if (inverse) {
                        nextCursors.or(graph.predecessorListOf(cursor, successors));
                    } else {
                        nextCursors.or(graph.successorListOf(cursor, successors));
                    }
                }
                cursors.clear();
                cursors.or(nextCursors);
                cursors.andNot(visited);
                nextCursors.clear();
            }

            // translate visited bits to successor nodes
            if (filter != null) {
                for(Integer i : visited) {
                    T v = graph.getVertex(i);
                    if (filter.contains(v)) {
                        children.add(v);
                    }
                }
            } else {
                for(Integer i : visited) {
                    children.add(graph.getVertex(i));
                }
            }

            p.free(cursors);
            p.free(nextCursors);
            p.free(successors);
            p.free(visited);
        } else {
            // A root absent from the graph is returned alone, regardless of filter.
            children.add(root);
        }
        return children;
    }
}
