package de.dorlaza.androlyzer.dfg;

import de.dorlaza.androlyzer.dex.DexClass;
import de.dorlaza.androlyzer.dex.DexDataFlowGraph;
import de.dorlaza.androlyzer.dex.DexMethod;
import de.dorlaza.androlyzer.dex.Pools;
import de.dorlaza.androlyzer.dex.nodes.DexDataFlowNode;
import de.dorlaza.androlyzer.dex.nodes.DexFieldNode;
import de.dorlaza.androlyzer.dex.nodes.DexLoopthroughNode;
import de.dorlaza.androlyzer.dex.nodes.DexMethodStub;
import de.dorlaza.androlyzer.dex.nodes.DexParamNode;
import de.dorlaza.androlyzer.dex.nodes.DexReturnNode;
import de.dorlaza.androlyzer.dex.pools.DexParamNodePool;
import de.dorlaza.androlyzer.dex.pools.DexReturnNodePool;
import de.dorlaza.androlyzer.graphdb.GraphDB;
import de.dorlaza.androlyzer.graphdb.GraphDBFactory;
import de.dorlaza.androlyzer.util.CoreUtil;
import de.dorlaza.androlyzer.util.ProgressNotifier;
import de.dorlaza.androlyzer.util.Stats;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jf.dexlib.ClassDefItem;

/**
 * Class to create dex data flow graphs (that are exploded if needed)
 *
 * Usage is merely calling the analyze method to add data flow graphs from classes to the supergraph. After all classes
 * have been fed, the supergraph is cleaned up on the first call of getExplodedDataFlowGraph. Afterwards,
 * getExploded- or getDataFlowFinder return the appropriate objects, leaving this class as a graph factory only.
 */
public class DataFlowParser {

    private static final Logger log = Logger.getLogger(DataFlowParser.class);
    private DataFlowFinder dataFlowFinder;
    private boolean swapped = false;
    private int checkMemCycle = 0;

    /**
     * Shared with every DexClass built in analyze and returned as is by getStubMap.
     */
    private final Map<String, DexMethodStub> stubMap = new HashMap<>();
    /**
     * Only filled when keepClasses is set; otherwise it stays empty.
     */
    private final HashSet<DexClass> classes = new HashSet<>();
    private final boolean removeRegisters;
    private final boolean keepClasses;
    private final boolean linearBoost;
    private GraphDBFactory graphDBFactory;
    private final boolean searchForPaths;
    private GraphDB<String> supergraph;
    private final Pools pools;
    private final ProgressNotifier.ProgressDelegate progressDelegate;
    private final Set<String> methodWhiteList;
    private final GraphDB<String> abstractLookup;
    private final GraphDB<String> fieldLookup;
    private final GraphPostProcessor graphPostProcessor;

    DataFlowParser(final GraphDBFactory graphDBFactory, boolean removeRegisters,
                   boolean keepClassesInMemory, boolean enableStats, boolean linearBoost,
                   boolean searchForPaths, final ProgressNotifier.ProgressDelegate progressDelegate,
                   final Set<String> methodWhiteList, GraphDB<String> abstractLookup, GraphDB<String> fieldLookup,
                   final GraphPostProcessor graphPostProcessor) {
        this.removeRegisters = removeRegisters;
        this.keepClasses = keepClassesInMemory;
        this.linearBoost = linearBoost;
        this.graphDBFactory = graphDBFactory;
        this.searchForPaths = searchForPaths;
        // The supergraph starts in memory and may later be replaced by the factory's file-based
        // graph in swapGraphImplementation.
        this.supergraph = this.graphDBFactory.getInMemoryGraphDB();
        this.pools = new Pools();
        this.progressDelegate = progressDelegate;
        this.methodWhiteList = methodWhiteList;
        this.abstractLookup = abstractLookup;
        this.fieldLookup = fieldLookup;
        this.graphPostProcessor = graphPostProcessor;

        Stats.enableCallStats(enableStats);
        logSettings();
    }

    private void logSettings() {
        log.info("Remove registers: " + removeRegisters);
        log.info("Keep classes: " + keepClasses);
        log.info("Linear boost: " + linearBoost);
        log.info("Search for paths: " + searchForPaths);
        log.info("Callstats: " + Stats.isCallStatsEnabled());
        log.info("Supergraph type: " + supergraph.getClass().getSimpleName());
    }


    /**
     * Swaps the current graph implementation to the file based one provided by the graphDBFactory
     */
    public void swapGraphImplementation() {
        // The current contents are imported before the field is reassigned, so no edges are lost.
        // Afterwards the in-memory graph is no longer referenced here, which is why a GC is
        // requested.
        final GraphDB<String> destinationGraph = graphDBFactory.getFileGraphDB();
        Stats.start();

        log.debug("Swapping graph from " + supergraph.getClass().getSimpleName() + " to " + destinationGraph.getClass().getSimpleName());

        destinationGraph.importGraph(supergraph, progressDelegate);
        supergraph = destinationGraph;

        log.debug("Done swapping graph to " + supergraph.getClass().getSimpleName() + ", starting GC");

        // Stops analyze from checking for another swap.
        swapped = true;
        System.gc();
        Stats.finish();
    }

    /**
     * Iterates and extracts all methods and the data flow graphs from the provided classDef item, then connects the
     * graphs to the exploded supergraph. If keepClasses is set, the classes are retained for later use.
     *
     * @param c the class definition item
     * @return the number of instructions processed
     */
    public int analyze(ClassDefItem c) {
        Stats.start();
        int instructionsProcessed = 0;
        DexClass dc = new DexClass(c, stubMap, pools);

        for (DexMethod m : dc.getMethods()) {
            CoreUtil.checkInterrupted();

            // A null white list means every method of the class is analyzed.
            if (methodWhiteList != null && !methodWhiteList.contains(m.getStub().getSignature())) {
                continue;
            }

            instructionsProcessed += Math.max(0, m.getUnits().length - 1);
            supergraph.registerDeclaredMethod(m.getFQName());
            DexDataFlowGraph dfg = m.getDataFlowGraph(removeRegisters, linearBoost);
            copyToSupergraph(dfg);

            // The reset comes after the copy into the supergraph and before the post-processor
            // runs. Moving it changes the pool state those steps see.
            if (removeRegisters) {
                pools.getRegisters().reset();
            }
            graphPostProcessor.processMethod(m, dfg);


            // check for a necessary swap only when the cycle counter reaches 5
            if (!swapped && checkMemCycle++ >= 5) {
                checkMemCycle = 0;
                if (graphDBFactory.isSwapNecessary()) {
                    swapGraphImplementation();
                }
            }
        }
        // Kept classes hold on to the pools they were built with. Without keeping them, the pools
        // are reset after every class.
        if (keepClasses) {
            classes.add(dc);
        } else {
            pools.reset();
        }

        Stats.finish();
        return instructionsProcessed;
    }

    /**
     * Copies all edges of the data flow graph into the GraphDatabase.
     *
     * @param dfg the current data flow graph (already exploded) to be copied to the supergraph
     */
    private void copyToSupergraph(DexDataFlowGraph dfg) {
        Stats.start();

        // This is an upper bound, since vertices shared with earlier methods already exist. For
        // example, 1000 supergraph vertices plus 50 in the method reserves room for 1050.
        final int desiredCapacity = supergraph.vertexCount() + dfg.vertexCount();
        supergraph.ensureCapacity(desiredCapacity);

        final Iterator<int[]> i = dfg.edgeIterator();
        while (i.hasNext()) {
            CoreUtil.checkInterrupted();

            final int[] e = i.next();
            DexDataFlowNode source = dfg.getVertex(e[0]);
            DexDataFlowNode target = dfg.getVertex(e[1]);

            // Supergraph vertices are keyed by global id, so equal ids from different methods
            // become one vertex; that is how method graphs join.
            String s = source.getGlobalId();
            String t = target.getGlobalId();
            supergraph.addEdge(s, t);
        }

        for (DexLoopthroughNode lp : dfg.getLoopNodes()) {
            CoreUtil.checkInterrupted();

            // Loopthrough nodes are recorded under their stub signature, separately from the
            // edges.
            supergraph.registerLoopthrough(lp.getStub().getSignature(), lp.getGlobalId());
        }

        Stats.finish();
    }

    private void linkInheritedFields() {
        long start = System.nanoTime();
        Iterator<int[]> i = fieldLookup.edgeIterator();
        while (i.hasNext()) {
            final int[] edge = i.next();
            final String p = fieldLookup.getVertex(edge[0]);
            final String c = fieldLookup.getVertex(edge[1]);

            // Field nodes come from the shared pools, so linking must run before pools.free in
            // cleanUpExploded.
            final DexFieldNode pField = pools.getFields().convert(p, 0);
            final DexFieldNode cField = pools.getFields().convert(c, 0);

            // map parents field to child field and vice versa
            supergraph.addEdge(pField.getGlobalId(), cField.getGlobalId());
            supergraph.addEdge(cField.getGlobalId(), pField.getGlobalId());
        }
        String time = Stats.smartTimeFormat(System.nanoTime() - start);
        log.info("linkInheritedFields has taken " + time);
    }

    /**
     * Match parameter of abstract methods to the parameters of the implementing implementations.
     */
    private void linkAbstractToImpl() {
        long start = System.nanoTime();
        Iterator<int[]> it = abstractLookup.edgeIterator();

        while (it.hasNext()) {
             int[] indices = it.next();

             String abst = abstractLookup.getVertex(indices[0]);
             String impl = abstractLookup.getVertex(indices[1]);

             // Stubs are parsed from the lookup's vertex strings. The abstract stub's parameter
             // count is used for both sides.
             DexMethodStub stubAbs = new DexMethodStub(abst, false);
             DexMethodStub stubImp = new DexMethodStub(impl, false);

             // Match param
             DexParamNodePool paramPool = pools.getParams();
             // The bound is inclusive: a stub with two parameters yields indices 0, 1 and 2, which
             // gives three edges.
             for (int i = 0; i <= stubAbs.getParamCount(); i++) {
                 DexParamNode pAbs = paramPool.convert(stubAbs, i, 0);
                 DexParamNode pImpl = paramPool.convert(stubImp, i, 0);

                 // Parameter edges run from abstract to implementation, so values passed to the
                 // abstract method reach the implementation's parameters.
                 supergraph.addEdge(pAbs.getGlobalId(), pImpl.getGlobalId());
             }

             // Skip void return type
             if (stubAbs.isVoidReturn()) continue;

             // Match Return
             DexReturnNodePool returnPool = pools.getReturns();
             DexReturnNode retAbs = returnPool.convert(stubAbs, 0);
             DexReturnNode retImp = returnPool.convert(stubImp, 0);

             // Return edges run the other way, from implementation to abstract, so a result flows
             // back to callers of the abstract method.
             supergraph.addEdge(retImp.getGlobalId(), retAbs.getGlobalId());
        }

        String time = Stats.smartTimeFormat(System.nanoTime() - start);
        log.info("linkAbstractToImpl has taken " + time);
    }

    /**
     * Links abstract methods to their implementations and inherited fields to each other, then cleans up the
     * supergraph.
     */
    private void cleanUpExploded() {
        Stats.start();
        log.info("Starting graph cleanup");
        // Sizes are logged before linking adds edges.
        final int numLPs = supergraph.getNumberOfLoopthroughs();
        log.info("Supergraph has " + supergraph.vertexCount() + " nodes (" + numLPs + " LPs)");
        log.info("Supergraph has " + supergraph.edgeCount() + " edges");

        // A null lookup simply skips that linking step.
        if (abstractLookup != null) {
            linkAbstractToImpl();
        }

        if (fieldLookup != null) {
            linkInheritedFields();
        }

        // Cleanup runs after both linking steps so their edges are part of the cleaned graph.
        supergraph.cleanup();

        // unreference if we do not need this
        if (!keepClasses) {
            // Kept classes still refer to the pools, so the pools are freed only when classes are
            // not kept.
            pools.free();
        }
        System.gc();
        Stats.finish();
    }


    // ===========================================================================================
    // getters
    // ===========================================================================================


    public GraphDB<String> getExplodedDataFlowGraph() {
        // Cleanup runs lazily on the first call; later calls return the graph unchanged while
        // isCleanedUp reports true.
        if (!supergraph.isCleanedUp()) {
            cleanUpExploded();
        }
        return supergraph;
    }

    public DataFlowFinder getDataFlowFinder() {
        DataFlowFinder dataFlowFinder;
        // Returns null when path search is disabled. Otherwise one finder is created and cached,
        // and creating it triggers cleanup on first use.
        if (this.searchForPaths) {
            if (this.dataFlowFinder == null) {
                this.dataFlowFinder = new DataFlowFinder(getExplodedDataFlowGraph(), this.progressDelegate);
            }
            dataFlowFinder = this.dataFlowFinder;
        } else {
            dataFlowFinder = null;
        }
        return dataFlowFinder;
    }

    public Map<String, DexMethodStub> getStubMap() {
        return stubMap;
    }

    public void teardown() {
        // The post-processor sees the graph before it is closed. Teardown does not trigger cleanup
        // itself.
        graphPostProcessor.processSupergraph(supergraph);
        supergraph.close();
    }

    public Set<DexClass> getClasses() {
        return classes;
    }
}
