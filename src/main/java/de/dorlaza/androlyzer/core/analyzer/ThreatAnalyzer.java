/*
 * Drives data-flow analysis of each class and turns the findings into a JSON payload with leaks,
 * an alarm code, suspicious and malicious pattern names, confidential source labels and scan
 * counters. prepare decides whether an optional first pass runs. If it does, preScanClass feeds
 * classes to FirstPass and onPreProcessFinished hands its whitelist and lookups to the parser
 * builder. onPreProcessFinished always builds the DataFlowParser that analyzeClass and postProcess
 * use. postProcess drives the DataFlowFinder for the rounds it asks for and tears the parser down
 * after the last one, and getPayload then reads the results and the ScanMeta counters.
 */
package de.dorlaza.androlyzer.core.analyzer;

import de.dorlaza.androlyzer.dfg.ApiProvider;
import de.dorlaza.androlyzer.dfg.DataFlowFinder;
import de.dorlaza.androlyzer.dfg.DataFlowParser;
import de.dorlaza.androlyzer.dfg.FirstPass;
import de.dorlaza.androlyzer.dfg.GraphPostProcessor;
import de.dorlaza.androlyzer.graphdb.DataFlowPattern;
import de.dorlaza.androlyzer.graphdb.GraphDB;
import de.dorlaza.androlyzer.util.Stats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.jf.dexlib.ClassDefItem;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible to analyze Java classes in the .dex file and fill up a graph.
 * 
 */
public class ThreatAnalyzer extends AbstractClassAnalyzer {

    private static final int FORMAT = 4; // changes when the format of the payload changes
    public static final int VERSION = 8; // changes when the logic to generate the payload changes

    private static final Logger LOGGER = Logger.getLogger(ThreatAnalyzer.class);

    /**
     * the separator between two nodes in a Source->Sink pattern
     */
    public static final String LEAK_PREPOSITION = "__TO_";

    public static final String INSTRUCTIONS_FOUND_JSON_KEY = "instructions_total";
    public static final String INSTRUCTIONS_SCANNED_JSON_KEY = "instructions_scanned";
    public static final String CLASSES_FOUND_JSON_KEY = "classes_found";
    public static final String METHODS_FOUND_JSON_KEY = "methods_found";
    public static final String METHODS_SCANNED_JSON_KEY = "methods_scanned";
    public static final String DFG_EDGES_JSON_KEY = "dfg_edges";
    public static final String DFG_NODES_JSON_KEY = "dfg_nodes";
    
    public static final String ALARM_CODE_JSON_KEY = "alarm_code";
    
    public static final String CONFIDENTIAL_SOURCES_JSON_KEY = "confidential_sources";
    public static final String SUSPICIOUS_JSON_KEY = "suspicious_functions";
    public static final String MALICIOUS_JSON_KEY = "malicious_activities";
    
    public static final String LEAKS_JSON_KEY = "privacy_leaks";
    
    
    /**
     * Ordered levels compared numerically in calcAlarmCode; UNDEFINED is not assigned anywhere in
     * this class.
     */
    public static final int ALARM_CODE_GREEN = 0;
    public static final int ALARM_CODE_YELLOW = 1;
    public static final int ALARM_CODE_ORANGE = 2;
    public static final int ALARM_CODE_RED = 3;
    public static final int ALARM_CODE_UNDEFINED = -1;

    /**
     * Set in prepare from the builder; it controls the pre-scan round count, preScanClass and the
     * hand-off in onPreProcessFinished.
     */
    private boolean hasFirstPass;
    private DataFlowParser dataFlowParser;
    private FirstPass firstPass;
    /**
     * Filled only by getDataFlowFinder; getPayload reads this field directly, so if no
     * post-process round ran it stays null and the empty payload is used.
     */
    private DataFlowFinder dataFlowFinder;
    private ScanMeta meta;

    /**
     * Counters written into the payload. classesFound comes from prepare. The found and scanned
     * method and instruction totals come from the first pass, so without one they stay 0, except
     * instructionsScanned, which analyzeClass accumulates. The edge and node counts are refreshed
     * every post-process round.
     */
    private static class ScanMeta {
        int methodsFound = 0;
        int methodsScanned = 0;
        long instructionsFound = 0;
        long instructionsScanned = 0;
        long classesFound = 0;
        
        int dfgEdgesCount = 0;
        int dfgNodesCount = 0;
        

        /**
         * Puts each counter into the given object, replacing any value already stored under the
         * same key.
         */
        void augmentPayload(final JSONObject payload) {
            try {
                payload.put(METHODS_FOUND_JSON_KEY, methodsFound);
                payload.put(METHODS_SCANNED_JSON_KEY, methodsScanned);

                payload.put(INSTRUCTIONS_FOUND_JSON_KEY, instructionsFound);
                payload.put(INSTRUCTIONS_SCANNED_JSON_KEY, instructionsScanned);

                payload.put(CLASSES_FOUND_JSON_KEY, classesFound);

                payload.put(DFG_EDGES_JSON_KEY, dfgEdgesCount);
                payload.put(DFG_NODES_JSON_KEY, dfgNodesCount);
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }
        }
    }

    @Override
    public int getFormatVersion() {
        return FORMAT;
    }

    @Override
    public int getAnalyzerVersion() {
        return VERSION;
    }

    @Override
    public void prepare(final int numberOfClasses) {
        this.meta = new ScanMeta();
        this.meta.classesFound = numberOfClasses;
        this.hasFirstPass = dataFlowParserBuilder.isUseTwoPass();

        if (hasFirstPass) {
            firstPass = new FirstPass(getDexFileAmount(), dataFlowParserBuilder.getGraphDBFactory());
            firstPass.setApkPath(apkPath);
            firstPass.setManifest(apkManifest);
            firstPass.setApkParser(apkParser);
            firstPass.importFrameworkInheritanceGraph(ApiProvider.getInstance().getFrameworkInheritanceGraph());

            // Falls back to the APK path as the package name when the metadata is absent or its
            // name is null or empty.
            if (apkMeta != null && apkMeta.getPackageName() != null && !apkMeta.getPackageName().equals("")) {
              firstPass.setPackageName(apkMeta.getPackageName());
            } else {
              firstPass.setPackageName(apkPath);
            }
        }
    }

    private DataFlowFinder getDataFlowFinder() {
        if (this.dataFlowFinder == null)
            this.dataFlowFinder = dataFlowParser.getDataFlowFinder();
        return this.dataFlowFinder;
    }

    @Override
    public void onPreProcessFinished() {
        if (hasFirstPass) {
            // The first pass is finished before its counts and lookups are read and handed to the
            // builder.
            firstPass.finish();

            this.meta.instructionsFound = firstPass.getInstructionCount();
            this.meta.methodsFound = firstPass.getMethodCount();
            // A null whitelist counts as scanning every method; for example, 120 methods found
            // gives 120 scanned.
            if (firstPass.getMethodWhitelist() != null)
                this.meta.methodsScanned = firstPass.getMethodWhitelist().size();
            else
                this.meta.methodsScanned = this.meta.methodsFound;

            // The post-processor is optional and receives the abstract lookup before it is passed
            // to the builder.
            GraphPostProcessor gpp = dataFlowParserBuilder.getGraphPostProcessor();
            if (gpp != null)
                gpp.processAbstractGraph(firstPass.getAbstractLookup());

            dataFlowParserBuilder.setMethodWhiteList(firstPass.getMethodWhitelist());
            dataFlowParserBuilder.setAbstractLookup(firstPass.getAbstractLookup());
            dataFlowParserBuilder.setFieldLookup(firstPass.getFieldLookup());
            // Released after the hand-off; the builder now holds the whitelist and lookups.
            firstPass = null;
        }
        dataFlowParserBuilder.setProgressDelegate(progress);
        // Built even without a first pass, in which case the builder gets none of the first-pass
        // lookups set above.
        this.dataFlowParser = dataFlowParserBuilder.build();
    }

    @Override
    public int getPreScanRounds() {
        // Depends on hasFirstPass, so prepare must run before the rounds are queried.
        return this.hasFirstPass ? 1 : 0;
    }

    @Override
    public int getAnalysisRounds() {
        return 1;
    }

    @Override
    public int getPostProcessRounds() {
        return DataFlowFinder.getPostProcessRounds(); // lets DFF decide
    }

    @Override
    public void postProcess(int round) {
        // Overwritten each round, so the payload reports the counts from the final round.
        GraphDB<String> g = this.dataFlowParser.getExplodedDataFlowGraph();
        meta.dfgEdgesCount = g.edgeCount();
        meta.dfgNodesCount = g.vertexCount();

        // The finder may be null; then each round only updates the graph counts.
        if (getDataFlowFinder() != null)
            getDataFlowFinder().postProcess(round);

        // With three rounds, the results are logged and the parser is torn down in round 2, after
        // the finder's last postProcess.
        if (round == getPostProcessRounds() - 1) {
            if (getDataFlowFinder() != null)
                getDataFlowFinder().logResults();
            this.dataFlowParser.teardown();
        }
    }

    /**
     * Used when no finder exists; unlike getAnalysisResult, it has no malicious_activities key.
     */
    private static JSONObject getEmptyPayload() {
        JSONObject result = new JSONObject();

        try {
            result.put(LEAKS_JSON_KEY, new JSONArray());
            result.put(ALARM_CODE_JSON_KEY, ALARM_CODE_GREEN);
            result.put(SUSPICIOUS_JSON_KEY, new JSONArray());
            result.put(CONFIDENTIAL_SOURCES_JSON_KEY, new JSONArray());
        } catch (JSONException e) {
            // A JSON error is logged and the partly filled object is returned as is.
            LOGGER.error("Error writing leaks to report", e);
        }

        return result;
    }

    private JSONObject getAnalysisResult(final DataFlowFinder dff) {
        final JSONObject result = new JSONObject();
        // Each key is a source-and-sink pair, and its Integer value is one of the levels
        // calcAlarmCode buckets.
        final Map<Pair<String, String>, Integer> leakPaths = dff.getPaths();
        final Set<Pair<String, String>> leaks = leakPaths.keySet();
        try {
            result.put(LEAKS_JSON_KEY, writeLeaksToArray(leaks));
            result.put(ALARM_CODE_JSON_KEY, calcAlarmCode(dff));
            result.put(SUSPICIOUS_JSON_KEY, patternsToJSONArray(dff.getFoundSuspicious()));
            result.put(MALICIOUS_JSON_KEY, patternsToJSONArray(dff.getFoundMalicious()));
            result.put(CONFIDENTIAL_SOURCES_JSON_KEY, writeSourcesLabelsToJSONArray(dff.getFoundSources()));
        } catch (JSONException e) {
            // As in the empty payload, a JSON error leaves whatever keys were already put.
            LOGGER.error("Error writing leaks to report", e);
        }
        return result;
    }

    /**
     * Takes the highest path value or malicious threat level and buckets it. For example, {1, 3,
     * 2} gives 3, which is RED; {5} is also RED; no values gives GREEN. maxThreatLevel starts at 0, so only
     * negative values also give GREEN.
     */
    private int calcAlarmCode(DataFlowFinder dff) {
        // Merges each path's value and each malicious pattern's threat level into one list before
        // taking the maximum.
        Collection<Integer> values = new ArrayList<Integer>();

        values.addAll(dff.getPaths().values());

        for (DataFlowPattern dfp : dff.getFoundMalicious())
            values.add(dfp.getThreatLevel());

        int alarm = ALARM_CODE_GREEN;

        if (values.size() != 0) {
            int maxThreatLevel = 0;
            for (int value : values) {
                if (maxThreatLevel <= value)
                    maxThreatLevel = value;
            }
            if (maxThreatLevel >= ALARM_CODE_RED)
                alarm = ALARM_CODE_RED;
            else if (maxThreatLevel >= ALARM_CODE_ORANGE)
                alarm = ALARM_CODE_ORANGE;
            else if (maxThreatLevel >= ALARM_CODE_YELLOW)
                alarm = ALARM_CODE_YELLOW;
            else
                alarm = ALARM_CODE_GREEN;
        }

        return alarm;
    }

    /**
     * Writes set of leaks to json array
     */
    private JSONArray writeLeaksToArray(final Set<Pair<String, String>> leaks) {
        JSONArray res = new JSONArray();

        for (Pair<String, String> leak : leaks) {
            // A pair (A, B) becomes "A__TO_B"; the array follows the set's iteration order.
            res.put(leak.getLeft() + ThreatAnalyzer.LEAK_PREPOSITION + leak.getRight());
        }
        return res;
    }

    private JSONArray patternsToJSONArray(final SortedSet<DataFlowPattern> patterns) {
        final JSONArray labels = new JSONArray();

        // Names come out in the sorted set's order.
        for (final DataFlowPattern label : patterns) {
            labels.put(label.getName());
        }

        return labels;
    }

    private JSONArray writeSourcesLabelsToJSONArray(final List<Pair<String, DataFlowPattern>> sources) {
        // Sources matching patterns with the same name collapse to one label; HashSet order is
        // unspecified.
        final HashSet<String> sourceNames = new HashSet<String>();
        final JSONArray sourceLabels = new JSONArray();

        for (final Pair<String, DataFlowPattern> source : sources) {
            sourceNames.add(source.getRight().getName());
        }
        for (final String label : sourceNames) {
            sourceLabels.put(label);
        }

        return sourceLabels;
    }

    @Override
    protected JSONObject getPayload() {
        // meta is set in prepare and is appended after either the findings or the empty result.
        JSONObject payload = dataFlowFinder == null ? getEmptyPayload() : getAnalysisResult(dataFlowFinder);
        meta.augmentPayload(payload);
        return payload;
    }

    /**
     * pre-process a class
     */
    @Override
    public void preScanClass(ClassDefItem classDefItem, int round) {
        // Does nothing without a first pass or in any round after 0.
        if (round == 0 && this.hasFirstPass)
            firstPass.process(classDefItem);
    }

    /**
     * This method only runs once even if we run this analyzer in multiple modes
     */
    @Override
    public void analyzeClass(ClassDefItem classDefItem, int round) {
        // Stats.start and finish bracket every call, including rounds other than 0.
        Stats.start();
        if (round == 0)
            this.meta.instructionsScanned += dataFlowParser.analyze(classDefItem);
        
        Stats.finish();
    }

    /**
     * Rethrows the given throwable unchanged without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
