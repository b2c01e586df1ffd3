/*
 * Collects settings for a DataFlowParser through chained setters that each return the builder,
 * then build hands them all to the parser's constructor in one call. Fields start at the parser's
 * defaults, so only settings that differ need a setter; the graph factory is the exception and has
 * to be set before build.
 */
package de.dorlaza.androlyzer.dfg;

import de.dorlaza.androlyzer.graphdb.GraphDB;
import de.dorlaza.androlyzer.graphdb.GraphDBFactory;
import de.dorlaza.androlyzer.util.ProgressNotifier;

import java.util.Set;

/**
 * Helper class to build a DataFlowParser
 */
public class DataFlowParserBuilder {

    /**
     * Must be non-null by the time build runs, because the parser's constructor asks it for the
     * in-memory supergraph straight away.
     */
    private GraphDBFactory graphDBFactory = null;
    private boolean removeRegisters = true;
    private boolean keepClassesInMemory = false;
    private boolean enableStats = false;
    private boolean linearBoost = true;
    private boolean searchForPaths = true;
    /**
     * Not passed to build; callers read it back through isUseTwoPass.
     */
    private boolean useTwoPass = true;
    private ProgressNotifier.ProgressDelegate progressDelegate = null;
    /**
     * Null keeps every method; otherwise the parser only analyzes methods whose stub signature is
     * in the set.
     */
    private Set<String> methodWhiteList;
    /**
     * Null skips linking abstract method parameters and returns to their implementations during
     * cleanup.
     */
    private GraphDB<String> abstractLookup;
    /**
     * Null skips adding the two-way edges between parent and child fields during cleanup.
     */
    private GraphDB<String> fieldLookup;
    private GraphPostProcessor graphPostProcessor = null;

    public DataFlowParserBuilder setSearchForPaths(boolean searchForPaths) {
        this.searchForPaths = searchForPaths;
        return this;
    }

    public DataFlowParserBuilder setGraphPostProcessor(GraphPostProcessor graphPostProcessor) {
        this.graphPostProcessor = graphPostProcessor;
        return this;
    }

    public DataFlowParserBuilder setGraphDBFactory(GraphDBFactory graphDBFactory) {
        this.graphDBFactory = graphDBFactory;
        return this;
    }

    public GraphDBFactory getGraphDBFactory() {
        return graphDBFactory;
    }

    public DataFlowParserBuilder setRemoveRegisters(boolean removeRegisters) {
        this.removeRegisters = removeRegisters;
        return this;
    }

    public DataFlowParserBuilder setKeepClassesInMemory(boolean keepClassesInMemory) {
        this.keepClassesInMemory = keepClassesInMemory;
        return this;
    }

    public DataFlowParserBuilder setEnableStats(boolean enableStats) {
        this.enableStats = enableStats;
        return this;
    }

    public DataFlowParserBuilder setLinearBoost(boolean linearBoost) {
        this.linearBoost = linearBoost;
        return this;
    }

    public DataFlowParserBuilder setProgressDelegate(ProgressNotifier.ProgressDelegate progressDelegate) {
        this.progressDelegate = progressDelegate;
        return this;
    }

    public DataFlowParserBuilder setMethodWhiteList(Set<String> methodWhiteList) {
        this.methodWhiteList = methodWhiteList;
        return this;
    }

    public DataFlowParserBuilder setAbstractLookup(GraphDB<String> abstractLookup) {
        this.abstractLookup = abstractLookup;
        return this;
    }

    public DataFlowParserBuilder setFieldLookup(GraphDB<String> fieldLookup) {
        this.fieldLookup = fieldLookup;
        return this;
    }

    public DataFlowParser build() {
        // The placeholder is stored in this builder, so later builds and getGraphPostProcessor see
        // it instead of null.
        if (graphPostProcessor == null) {
            graphPostProcessor = new DummyGraphPostProcessor();
        }

        return new DataFlowParser(graphDBFactory, removeRegisters, keepClassesInMemory, enableStats,
                linearBoost, searchForPaths, progressDelegate, methodWhiteList, abstractLookup, fieldLookup, graphPostProcessor);
    }

    public boolean isUseTwoPass() {
        return useTwoPass;
    }

    public DataFlowParserBuilder setUseTwoPass(boolean useTwoPass) {
        this.useTwoPass = useTwoPass;
        return this;
    }

    public GraphPostProcessor getGraphPostProcessor() {
        return graphPostProcessor;
    }
}
