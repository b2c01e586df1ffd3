/*
 * Matches the string labels of a GraphDB's vertices against five groups of regex patterns
 * (sources, sinks, suspicious, malicious, multi), then answers reachability questions over the
 * graph. The builder-style add methods must set all five groups before search(). search() builds
 * one Matcher per distinct regex string, links each pattern slot to a result list, and scans every
 * vertex once, filling vertex ids into those lists. The reachability methods run breadth-first
 * searches with pooled bit sets over successor or predecessor lists and reuse the same stateful
 * matchers, so each use resets a matcher before matching. Patterns, matchers and results are
 * exposed as the live nested arrays.
 */
package de.dorlaza.androlyzer.graphdb;

import com.carrotsearch.hppc.IntArrayList;

import de.dorlaza.androlyzer.util.BitSetPool;
import de.dorlaza.androlyzer.util.CoreUtil;
import de.dorlaza.androlyzer.util.IterableBitSet;
import de.dorlaza.androlyzer.util.LocalProgress;
import de.dorlaza.androlyzer.util.ProgressNotifier;
import de.dorlaza.androlyzer.util.ScanPhase;
import de.dorlaza.androlyzer.util.Stats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class GraphRegEx {
    private final Logger LOGGER = Logger.getLogger(GraphRegEx.class);
    private ProgressNotifier.ProgressDelegate progressDelegate;
    /**
     * Sub-phases of the path-search progress; each spans 100 steps of the 300 reported by
     * notifyProgress, and only LOCAL_PHASE_SOURCES is reported from this class.
     */
    private final int LOCAL_PHASE_SOURCES;
    private final int LOCAL_PHASE_PATHS;
    private final int LOCAL_PHASE_MULTI_PTH;
    private final int LOCAL_PHASE_COUNT;
    private final int AMOUNT_OF_PATTERN_TYPES;
    /**
     * Indices of the pattern types in patterns, results, sourceFound and matcher; the names below
     * are aliases with the same values.
     */
    public final int SOURCES_INDEX = 0;
    public final int SINKS_INDEX = 1;
    public final int SUSPICIOUS_INDEX = 2;
    public final int MALICIOUS_INDEX = 3;
    public final int MULTIS_INDEX = 4;
    public final int SOURCES = SOURCES_INDEX;
    public final int SINKS = SINKS_INDEX;
    public final int SUSPICIOUS = SUSPICIOUS_INDEX;
    public final int MALICIOUS = MALICIOUS_INDEX;
    public final int MULTI_SOURCES = MULTIS_INDEX;

    /**
     * Indexed [pattern type][pattern][sub-pattern]. For malicious and multi patterns, sub-pattern
     * 0 is the merge point (a malicious pattern without one: its regex) and only that slot gets a
     * result list; slots from 1 on stay null.
     */
    private IntArrayList[][][] results;
    private DataFlowPattern[][] patterns;
    /**
     * Per suspicious sub-pattern, whether it has matched a vertex; sized for every type but only
     * ever set for suspicious patterns.
     */
    private boolean[][][] sourceFound;
    /**
     * Same layout as results. Slots with equal regex strings hold the same Matcher instance,
     * except slots from 1 on of malicious and multi patterns with a merge point, which get their
     * own.
     */
    private Matcher[][][] matcher;
    /**
     * Registered matchers of sources, malicious and multi patterns with their result lists, in
     * insertion order. Keys compare by identity since Matcher does not override equals, which
     * gives one key per distinct regex string. The vertex scan tries them in this order, so source
     * matchers come first.
     */
    private ArrayHashMap<Matcher, IntArrayList> foundIntSourcesHashMap;
    private GraphDB<String> graph;

    /**
     * Allocates only the outer arrays; the per-pattern arrays are sized in createMatcher once
     * search() runs.
     */
    public GraphRegEx(GraphDB<String> graph) {
        AMOUNT_OF_PATTERN_TYPES = 5;
        LOCAL_PHASE_SOURCES = 0;
        LOCAL_PHASE_PATHS = 1;
        LOCAL_PHASE_MULTI_PTH = 2;
        LOCAL_PHASE_COUNT = 3;
        results = new IntArrayList[AMOUNT_OF_PATTERN_TYPES][][];
        patterns = new DataFlowPattern[AMOUNT_OF_PATTERN_TYPES][];
        sourceFound = new boolean[AMOUNT_OF_PATTERN_TYPES][][];
        matcher = new Matcher[AMOUNT_OF_PATTERN_TYPES][][];
        foundIntSourcesHashMap = new ArrayHashMap<>();
        this.graph = graph;

    }

    /**
     * Each add method stores the array as given, replacing an earlier one, and returns this for
     * chaining.
     */
    public GraphRegEx addSourcesPatterns(DataFlowPattern[] sourcesPatterns){
        this.patterns[SOURCES_INDEX] = sourcesPatterns;
        return this;
    }

    public GraphRegEx addSinkPatterns(DataFlowPattern[] sinkPatterns){
        this.patterns[SINKS_INDEX] = sinkPatterns;
        return this;
    }

    public GraphRegEx addSuspiciousPatterns(DataFlowPattern[] suspiciousPatterns){
        this.patterns[SUSPICIOUS_INDEX] = suspiciousPatterns;
        return this;
        }

    public GraphRegEx addMaliciousPatterns(DataFlowPattern[] mergePatterns) {
        this.patterns[MALICIOUS_INDEX] = mergePatterns;
        return this;
    }

    public GraphRegEx addMultiPatterns(DataFlowPattern[] multiPatterns) {
        this.patterns[MULTIS_INDEX] = multiPatterns;
        return this;
    }

    public GraphRegEx addProgressDelegate(ProgressNotifier.ProgressDelegate progressDelegate) {
        this.progressDelegate = progressDelegate;
        return this;
    }

    /**
     * Throws IllegalAccessException unless all five groups are set; empty arrays are accepted. The
     * returned array is the results field, holding vertex ids as [type][pattern][sub-pattern].
     */
    public IntArrayList[][][] search() throws IllegalAccessException {
        Stats.start();
        if (patterns[SOURCES_INDEX] == null || patterns[SINKS_INDEX] == null || patterns[SUSPICIOUS_INDEX] == null || patterns[MALICIOUS_INDEX] == null || patterns[MULTIS_INDEX] == null) {
            throw new IllegalAccessException("One or more types of patterns are not set.");
        }
        createMatcher();
        IntArrayList[][][] results = findVerticesByPattern();
        Stats.finish();
        return results;
    }

    /**
     * Returns the live array, indexed by the type constants.
     */
    public DataFlowPattern[][] getPatterns() {
        return patterns;
    }

    /** find vertices with the various patterns and also identify vertices who also contain susceptible data */
    private IntArrayList[][][] findVerticesByPattern() {
        Stats.start();
        findSourcesAndSetResults();
        Stats.finish();
        return results;
    }

    /** creates the matchers and the result structure for all pattern types */
    private void createMatcher() {
        LOGGER.debug("Start Creating Matcher");
        Stats.start();
        HashMap<String, Matcher> patternMatcherMap = new HashMap<>();

        for (int type = 0; type < patterns.length; type++) {
            int patternCount = patterns[type].length;

            results[type] = new IntArrayList[patternCount][];
            this.sourceFound[type] = new boolean[patternCount][];
            matcher[type] = new Matcher[patternCount][];
            createMatcherForType(type, patternMatcherMap);
        }
        Stats.finish();
        LOGGER.debug("Done Creating Matcher. Matching against " + foundIntSourcesHashMap.size() + " Patterns.");

    }

    /** used by createMatcher */
    private void createMatcherForType(int type, HashMap<String, Matcher> patternMatcherMap) {
        for (int patternIdx = 0; patternIdx < patterns[type].length; patternIdx++) {
            // Example: a multi pattern with two patterns and a merge point gets three slots: 0 for
            // the merge point, and 1 and 2 for patterns 0 and 1. A source pattern with two
            // patterns gets two slots.
            int patternAmount =  patterns[type][patternIdx].getPatterns().size() +
                    (patterns[type][patternIdx].getMergePointPattern() != null ? 1 : 0);
            matcher[type][patternIdx] = new Matcher[patternAmount];
            this.results[type][patternIdx] = new IntArrayList[patternAmount];
            this.sourceFound[type][patternIdx] = new boolean[patternAmount];
            for (int subPattern = 0; subPattern < patternAmount; subPattern++) {

                if (((type != MALICIOUS_INDEX))&&(type != MULTIS_INDEX) || patterns[type][patternIdx].getMergePointPattern() == null){ // malicious and multi patterns keep their merge point pattern at index 0; one without it is matched like the others
                    String patternString = patterns[type][patternIdx].getPatterns().get(subPattern).pattern();

                    if (!(patternMatcherMap.keySet().contains(patternString))) {
                        matcher[type][patternIdx][subPattern] = patterns[type][patternIdx].getPatterns().get(subPattern).matcher("");
                        patternMatcherMap.put(patternString, matcher[type][patternIdx][subPattern]);
                    }
                    else {
                        matcher[type][patternIdx][subPattern] = patternMatcherMap.get(patternString);
                    }
                    addToHashMapAndLinkResults(type,patternIdx, subPattern);

                } else {
                    if(subPattern == 0) {
                        String patternString = patterns[type][patternIdx].getMergePointPattern().pattern();

                        if (!(patternMatcherMap.keySet().contains(patternString))) {
                            matcher[type][patternIdx][subPattern] = patterns[type][patternIdx].getMergePointPattern().matcher("");
                            patternMatcherMap.put(patternString, matcher[type][patternIdx][subPattern]);
                        }
                        else {
                            matcher[type][patternIdx][subPattern] = patternMatcherMap.get(patternString);
                        }
                        addToHashMapAndLinkResults(type, patternIdx, subPattern);
                    } else {
                        // These slots get fresh, unshared matchers and no result list, so their
                        // results slots stay null and the vertex scan never tries them.
                        matcher[type][patternIdx][subPattern] = patterns[type][patternIdx].getPatterns().get(subPattern-1).matcher("");
                    }
                }
            }
        }
    }

    /** used by createMatcherForType */
    private void addToHashMapAndLinkResults(int type, int patternIdx, int subPattern){
        // An already registered matcher means an equal regex was seen before, so the slot shares
        // that list and its hits. A new sink or suspicious matcher gets a private list that is not
        // registered, which keeps it out of matchAgainstSourcesMap. Source, malicious and multi
        // matchers are registered with a new list.
        Matcher pattern = matcher[type][patternIdx][subPattern];
        if(foundIntSourcesHashMap.containsKey(pattern)){
            results[type][patternIdx][subPattern] = foundIntSourcesHashMap.get(pattern);
        } else if ((type == SUSPICIOUS_INDEX)||(type == SINKS_INDEX)) {
            results[type][patternIdx][subPattern] = new IntArrayList();
        } else {
            foundIntSourcesHashMap.put(pattern, new IntArrayList());
            results[type][patternIdx][subPattern] = foundIntSourcesHashMap.get(pattern);
        }
    }

    /** checks the given/found sources+suiscpicious patterns/result against all found vertices */
    private void findSourcesAndSetResults() {
        // Each vertex lands in at most one registered list; only vertices matching none of them
        // are tried against suspicious patterns. cur is incremented after being passed, so the
        // first report is 0 of vertexCount.
        int cur=0;
        int max=graph.vertexCount();
        Iterator<String> vertexIterator = graph.vertexIterator();
        while (vertexIterator.hasNext()) {
            if (progressDelegate != null) {
                notifyProgress(progressDelegate, LOCAL_PHASE_SOURCES, cur++, max);
            }
            String vertex = vertexIterator.next();
            boolean matched = matchAgainstSourcesMap(vertex);
            if(!matched) {
                matchAgainstSuspiciousPatterns(vertex);
            }

        }
    }

    /**
     * Tries registered matchers in insertion order and stops after the first one that matches and
     * resolves to a vertex id. If getVertex throws VertexNotFoundException, that hit is dropped
     * and later matchers are still tried. Example: a vertex matching both a source regex and a
     * multi merge-point regex is added only to the source list.
     */
    private boolean matchAgainstSourcesMap(String vertex) {
        boolean matched = false;

        for (int i = 0; i < foundIntSourcesHashMap.size(); i++) {
            Matcher m = foundIntSourcesHashMap.getKeyAt(i);
            if (matched) {
                break;
            }
            m.reset(vertex);
            if (m.matches()) {
                try {
                    foundIntSourcesHashMap.getValueAt(i).add(graph.getVertex(vertex));
                    matched = true;
                } catch (VertexNotFoundException e) {
                }
            }
        }
        return matched;
    }

    /**
     * A suspicious pattern stops being tried once any of its sub-patterns has a hit, so it records
     * only the first vertex that matches it, under every sub-pattern matching that vertex.
     * Example: with sub-patterns A and B, if vertex 3 matches B and vertex 9 matches A, only B
     * gets 3 and A stays empty.
     */
    private void matchAgainstSuspiciousPatterns(String vertex) {
        Matcher[][] suspiciousMatchers = matcher[SUSPICIOUS_INDEX];
        for (int patternIdx = 0; patternIdx < suspiciousMatchers.length; patternIdx++) {

            if ((!isAnyElementTrue(sourceFound[SUSPICIOUS_INDEX][patternIdx]))&&(!anythingFound(results[SUSPICIOUS_INDEX][patternIdx]))) {
                for (int subPattern = 0; subPattern < suspiciousMatchers[patternIdx].length; subPattern++) {

                    suspiciousMatchers[patternIdx][subPattern].reset(vertex);
                    if (suspiciousMatchers[patternIdx][subPattern].matches()) {
                        try {
                            if (results[SUSPICIOUS_INDEX][patternIdx][subPattern] == null) {
                                results[SUSPICIOUS_INDEX][patternIdx][subPattern] = new IntArrayList();
                            }
                            results[SUSPICIOUS_INDEX][patternIdx][subPattern].add(graph.getVertex(vertex));
                            sourceFound[SUSPICIOUS_INDEX][patternIdx][subPattern] = true;
                        } catch (VertexNotFoundException e) {
                        }
                    }

                }
            }
        }
    }

    /**
     * True once any list holds an element, false for an empty array; reads elementsCount directly,
     * so every list must be non-null.
     */
    private boolean anythingFound(IntArrayList[] intArrayLists) {
        boolean found = false;
        for (IntArrayList list : intArrayLists) {
            if (list.elementsCount > 0){
                found = true;
                break;
            }
        }
        return found;
    }

    /** search graph - forwards */
    public boolean[] getReachabilityArray(IntArrayList sourceIDs, LocalProgress progress) {
        Stats.start();
        BitSetPool bitSetPool = BitSetPool.getInstance();
        //Set up SInks [[Sink0DataFlowPattern],[...],...]
        Matcher[][] sinksMatcher = matcher[SINKS_INDEX];
        boolean[] foundPaths = new boolean[sinksMatcher.length];
        IterableBitSet visited = bitSetPool.getBitSet();
        //Search graph for each source - forwards
        for (int srcIdx = 0; srcIdx < sourceIDs.size(); srcIdx++) {
            if (progress != null) progress.notifyProgress(srcIdx);
            LOGGER.trace("Searching for paths from source #" + srcIdx + " of " + sourceIDs.size());
            // check, if all paths were found
            boolean allFound = true;
            for(boolean reached : foundPaths){
                allFound &= reached;
            }
            // if, so we're done
            if (allFound)
                break;
            int sourceID=sourceIDs.get(srcIdx);
            IterableBitSet cursors = bitSetPool.getBitSet();
            IterableBitSet newCursors = bitSetPool.getBitSet();
            IterableBitSet successors = bitSetPool.getBitSet();
            cursors.set(sourceID);
            while (!cursors.isEmpty()) {
                for (int cursor : cursors) {
                    graph.successorListOf(cursor, successors);
                    for (int succ : successors) {
                        if (!visited.get(succ)) {
                            visited.set(succ);
                            String vertex = graph.getVertex(succ);
                            //search every sink for every source
                            for (int dstIdx = 0; dstIdx < sinksMatcher.length; dstIdx++) {
                                // A sink already found is not tested again. For multi-element
                                // sinks, a failed handleMultiSinks leaves the flag false, so the
                                // sink can still be completed at another vertex.
                                if (!foundPaths[dstIdx]&&((sinksMatcher[dstIdx][0] != null))) {
                                    sinksMatcher[dstIdx][0].reset(vertex);
                                    if (sinksMatcher[dstIdx][0].matches()) {
                                        if (sinksMatcher[dstIdx].length == 1) {
                                            foundPaths[dstIdx] = true;
                                        } else if (sinksMatcher[dstIdx].length > 1) {
                                            // got a sink that consists of more than 1 element
                                            // check if all sinks match
                                            foundPaths[dstIdx] = handleMultiSinks(sinksMatcher[dstIdx], succ);
                                        }
                                    }
                                }
                            }
                            // Once every sink is found, new vertices are no longer queued, so the
                            // frontier drains and the search winds down.
                            allFound = true;
                            for(boolean reached : foundPaths){
                                allFound &= reached;
                            }
                            if (!allFound) {
                                newCursors.set(succ);
                            }
                        }
                    }
                }
                // Frontier swap: cursors takes the vertices queued on this level and newCursors is
                // emptied for the next.
                cursors.clear();
                cursors.or(newCursors);
                newCursors.clear();
            }
            // Frontier bit sets go back to the pool per source; visited is kept until all sources
            // are done.
            bitSetPool.free(cursors);
            bitSetPool.free(newCursors);
            bitSetPool.free(successors);
        }
        bitSetPool.free(visited);
        Stats.finish();
        return foundPaths;
    }

    /** search graph forwards from the first sink element for the remaining sink elements */
    private boolean handleMultiSinks(Matcher[] sinkMatchers, int sinkVertex) {
        Stats.start();
        int amountOfSinks = sinkMatchers.length;
        boolean[] found = new boolean[amountOfSinks];
        found[0] = true; // Der erste Sink ist immer erfüllt
        BitSetPool bitSetPool = BitSetPool.getInstance();
        IterableBitSet visited = bitSetPool.getBitSet();
        IterableBitSet cursors = bitSetPool.getBitSet();
        IterableBitSet newCursors = bitSetPool.getBitSet();
        IterableBitSet successors = bitSetPool.getBitSet();
        cursors.set(sinkVertex);
        while (!cursors.isEmpty()) {
            for (int cursor : cursors) {
                successors = graph.successorListOf(cursor, successors);
                for (int succ : successors) {
                    String vertex = graph.getVertex(succ);
                    for (int sinkIdx = 1; sinkIdx < amountOfSinks; sinkIdx++) {
                        if(!found[sinkIdx]) {
                            sinkMatchers[sinkIdx].reset(vertex);

                            if (sinkMatchers[sinkIdx].matches()) {
                                found[sinkIdx] = true;
                                boolean allFound = true;
                                for (boolean aFound : found) {
                                    allFound &= aFound;
                                }
                                // The pool bit sets are freed here as well, because this return
                                // skips the cleanup below.
                                if (allFound) {
                                    bitSetPool.free(visited);
                                    bitSetPool.free(cursors);
                                    bitSetPool.free(newCursors);
                                    bitSetPool.free(successors);
                                    return true;
                                }
                            }
                        }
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
        boolean allFound = true;
        for (boolean aFound : found) {
            allFound &= aFound;
        }
        bitSetPool.free(visited);
        bitSetPool.free(cursors);
        bitSetPool.free(newCursors);
        bitSetPool.free(successors);
        Stats.finish();
        return allFound;
    }

    /** For every MultiSourcePattern -> every MultiSOurce gets searched
     * till one MergePoint is found where all want to merge into another MergePoint */
    public boolean[] getReachableMultiPattern(IntArrayList[] foundMultiSources, DataFlowPattern currentMultiPattern,
            Matcher[] multiSourcesMatcher, List<Pair<String, DataFlowPattern>> foundSources) {

        // foundMultiSources[0] must hold the merge-point vertex ids; multiSourcesMatcher slot 0
        // holds the merge-point matcher and slots from 1 on the source elements, as laid out in
        // createMatcherForType. When mergePointIsNotSink() is false and the sources connect, only
        // flag 0 is set as the hit marker. Otherwise, connected non-sink merge points are searched
        // forward for sinks.
        DataFlowPattern[] sinksPatterns = patterns[SINKS_INDEX];
        boolean[] foundPaths = new boolean[sinksPatterns.length];

        boolean continueWithSinks;
        IntArrayList foundIntNotSinkMergePoints = new IntArrayList();
        continueWithSinks = checkMergePointsConnectionWithSources(
            foundMultiSources, currentMultiPattern, multiSourcesMatcher, foundIntNotSinkMergePoints, foundSources
        );

        if (!continueWithSinks) {
            foundPaths[0] = true;
            return foundPaths;
        }

        // With no connected non-sink merge point, every sink flag stays false.
        if (!foundIntNotSinkMergePoints.isEmpty()) {
            foundPaths = getReachabilityArray(foundIntNotSinkMergePoints, null);
        }
        return foundPaths;
    }

    /** For every MultiSourcePattern -> every MultiSOurce gets searched
     * till one MergePoint is found where all want to merge into another MergePoint */
    private boolean checkMergePointsConnectionWithSources(
            IntArrayList[] foundMultiSources, DataFlowPattern currentMultiPattern,Matcher[] multiSourceMatcher,
            IntArrayList foundIntNotSinkMergePoints, List<Pair<String, DataFlowPattern>> foundSources
    ) {
        // Walks backwards from all merge-point vertices at once. For each frontier vertex it
        // checks only that vertex's direct predecessors, and the vertex counts as connected when
        // every source element from 1 on is matched among them. If mergePointIsNotSink() is false,
        // the first connected vertex ends the walk with false. Otherwise each connected vertex,
        // possibly several levels above a merge point, is recorded and the walk goes on until the
        // frontier is empty, returning true.
        BitSetPool bitSetPool = BitSetPool.getInstance();
        IterableBitSet visited = bitSetPool.getBitSet();
        IterableBitSet newCursors = bitSetPool.getBitSet();
        IterableBitSet foundMergePoints = bitSetPool.getBitSet();
        for (int j = 0; j < foundMultiSources[0].size(); j++) {
            foundMergePoints.set(foundMultiSources[0].get(j));
        }
        boolean allConnected = false;
        IterableBitSet predecessor = BitSetPool.getInstance().getBitSet();

        while (!foundMergePoints.isEmpty()) {
            //Alle Vertices bei denen Sch-Sch Konnex besteht
            for (int cursor : foundMergePoints) {
                // Reset per frontier vertex, so predecessors of different vertices never combine.
                // Example: with matchers [M, S1, S2] and vertex v whose predecessors p and q match
                // S1 and S2, the flags become [true, true, true]. With only the merge-point
                // matcher, any vertex with at least one predecessor counts as connected.
                boolean[] connectedSources = new boolean[multiSourceMatcher.length];
                connectedSources[0] = true;
                allConnected = false;
                predecessor = graph.predecessorListOf(cursor, predecessor);
                for (int predecessorId : predecessor) {

                    String vertex = graph.getVertex(predecessorId);
                    // A predecessor marks at most one still unmatched element, the first that
                    // matches, because of the break.
                    for (int src = 1; src < multiSourceMatcher.length; src++) {
                        multiSourceMatcher[src].reset(vertex);
                        if (!connectedSources[src]) {
                            if (multiSourceMatcher[src].matches()) {
                                connectedSources[src] = true;
                                break;
                            }
                        }
                    }

                    allConnected = true;
                    for (boolean connected : connectedSources) {
                        allConnected &= connected;
                    }

                    // Leaving early skips queuing this vertex's remaining predecessors, including
                    // the one that completed the set.
                    if (allConnected) {
                        break;
                    }
                    if (!visited.get(predecessorId)) {
                        visited.set(predecessorId);
                        newCursors.set(predecessorId);
                    }
                }

                if (allConnected) {
                    if (!currentMultiPattern.mergePointIsNotSink()) {  // MergePoint ist Sink
                        bitSetPool.free(predecessor);
                        bitSetPool.free(visited);
                        bitSetPool.free(newCursors);
                        bitSetPool.free(foundMergePoints);
                        return false;
                    } else {
                        // A pair is added for each connected vertex, so one pattern can appear
                        // several times in foundSources.
                        foundSources.add(Pair.of("multiSources", currentMultiPattern));
                        foundIntNotSinkMergePoints.add(cursor);
                    }
                }

            }

            foundMergePoints.clear();
            foundMergePoints.or(newCursors);
            newCursors.clear();

        }

        bitSetPool.free(predecessor);

        bitSetPool.free(visited);
        bitSetPool.free(newCursors);
        bitSetPool.free(foundMergePoints);

        return true;
    }

    /**
     * OR of all flags; false for an empty array.
     */
    private boolean isAnyElementTrue(boolean[] find) {
        boolean temp = false;
        for(Boolean value : find) temp |= value;
        return temp;
    }

    /** perform a forward BFS on the specified vertex,
     * returns true if a vertex is reached that matches the given pattern
     */
    public boolean reachesPattern(int sourceID, Pattern pattern)
    {
        return reachesPattern(sourceID, pattern, false);
    }

    /**
     * Tests the start vertex first, then searches breadth-first over successors, or over
     * predecessors when inverse is true, testing every neighbour before the visited check. It uses
     * its own Matcher from the given Pattern, so the shared matchers are untouched. The start
     * vertex is not marked visited.
     */
    public boolean reachesPattern(int sourceID, Pattern pattern, boolean inverse)
    {
        BitSetPool pool = BitSetPool.getInstance();
        // BitSets to keep track of reachable vertices
        IterableBitSet successors = pool.getBitSet();
        IterableBitSet visited = pool.getBitSet();
        IterableBitSet cursors = pool.getBitSet();
        IterableBitSet newCursors = pool.getBitSet();

        cursors.set(sourceID);

        Matcher m = pattern.matcher(graph.getVertex(sourceID));
        boolean success;
        if (m.matches()) {
            success = true;
        } else {
            success = false;

            // BFS loop until a matching vertex is found
            while (!success && !cursors.isEmpty()) {
                for (int cursor : cursors) {
                    if (inverse) {
                        successors = graph.predecessorListOf(cursor, successors);
                    } else {
                        successors = graph.successorListOf(cursor, successors);
                    }

                    for (int succ : successors) {
                        // bail out if we find a matching vertex
                        if (m.reset(graph.getVertex(succ)).matches()) {
                            success = true;
                            // The break only leaves this cursor's neighbour list; the other
                            // cursors of the level are still expanded, and the while condition
                            // stops the search after the level.
                            break;
                        } else if (!visited.get(succ)) {
                            visited.set(succ);
                            newCursors.set(succ);
                        }
                    }
                }

                cursors.clear();
                cursors.or(newCursors);
                newCursors.clear();
            }
        }

        // release the BitSets back to the pool for later use
        pool.free(successors);
        pool.free(visited);
        pool.free(cursors);
        pool.free(newCursors);

        return success;
    }

    /**
     * Maps cur of max within one sub-phase onto a 0 to 300 scale, 100 per sub-phase, for
     * ScanPhase.PATH_SEARCH. Example: phase 0, cur 50, max 200 gives scaleCur = 50*100/200 = 25.0,
     * so 25 of 300 is reported. CoreUtil.checkInterrupted runs on every call, before the report.
     */
    private void notifyProgress(ProgressNotifier.ProgressDelegate progress, int internalPhase, int cur, int max) {
        CoreUtil.checkInterrupted();
        int localMax = 100;
        int phaseMax = localMax * LOCAL_PHASE_COUNT;
        double scaleCur = (double) cur * localMax/max;
        int globalCur = (internalPhase * localMax) + (int) scaleCur;
        progress.notifyProgress(ScanPhase.PATH_SEARCH, globalCur, phaseMax);
        LOGGER.trace("Internal phase: " + internalPhase + " " + cur + "/" + max + ", global: " + globalCur +"/" + phaseMax);
    }

    /* Helper Class */
    private class ArrayHashMap<K,V> extends HashMap<K, V> {

        private ArrayList<K> keys;
        private ArrayList<V> values;

        public ArrayHashMap(){
            this.keys = new ArrayList<K>();
            this.values = new ArrayList<V>();
        }

        @Override
        public V put(K key, V value){
            keys.add(key);
            values.add(value);
            return super.put(key, value);
        }

        public K getKeyAt(int index){
            return keys.get(index);
        }

        public V getValueAt(int index){
            return values.get(index);
        }
    }

    /**
     * Returns the live array; matchers are stateful and shared between slots with equal regex
     * strings, so callers reset one before each match.
     */
    public Matcher[][][] getMatcher() {
        return matcher;
    }
}
