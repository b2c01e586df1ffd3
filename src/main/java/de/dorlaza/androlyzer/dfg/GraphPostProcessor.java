package de.dorlaza.androlyzer.dfg;

import de.dorlaza.androlyzer.dex.DexDataFlowGraph;
import de.dorlaza.androlyzer.dex.DexMethod;
import de.dorlaza.androlyzer.graphdb.GraphDB;

/**
 * Utility to apply post-processing before the data flow analysis
 * on the generated graphs.
 */
public interface GraphPostProcessor {

    /**
     * Processes a method and its graph.
     *
     * @param m Method
     * @param g Method graph
     */
    void processMethod(DexMethod m, DexDataFlowGraph g);


    /**
     * Processes the supergraph.
     *
     * @param g Supergraph
     */
    void processSupergraph(GraphDB<String> g);

    /**
     * Processes the abstract lookup table.
     * @param abstractTypes
     */
    void processAbstractGraph(GraphDB<String> abstractTypes);

}
