/*
 * Implements every GraphPostProcessor callback with an empty body; the builder uses it when no
 * processor is set, so the parser can call it without null checks.
 */
package de.dorlaza.androlyzer.dfg;

import de.dorlaza.androlyzer.dex.DexDataFlowGraph;
import de.dorlaza.androlyzer.dex.DexMethod;
import de.dorlaza.androlyzer.graphdb.GraphDB;

public class DummyGraphPostProcessor implements GraphPostProcessor {
    @Override
    public void processMethod(DexMethod dexMethod, DexDataFlowGraph dataFlowGraph) {

    }

    @Override
    public void processSupergraph(GraphDB<String> supergraph) {

    }

    @Override
    public void processAbstractGraph(GraphDB<String> abstractToImpl) {

    }
}
