/*
 * Loads a JSON pattern file from the classpath and exposes its entries as five sorted maps from
 * DataFlowPattern to pattern name: sources, sinks, suspicious, multi-source and malicious.
 * getInstance creates the single instance lazily. The constructor reads the whole stream, hands
 * the parsed object to one parse method per category, and then builds a flat list of reusable
 * Matchers over every regex and merge point. matchesAnyPattern uses that list to test whether a
 * string fits any pattern at all, while the getters, getNameForSource and getSourcesList serve the
 * per-category maps.
 */
package de.dorlaza.androlyzer.dfg;

import de.dorlaza.androlyzer.dex.nodes.DexDataFlowNode;
import de.dorlaza.androlyzer.graphdb.DataFlowPattern;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses pattern definition files and provides instances of various types of pattern (such as
 * source, sink, malicious).
 */
@SuppressWarnings("unused")
public class SourceSinkProvider {

    /**
     * Charset used to decode the pattern stream in the constructor.
     */
    public static final String UTF_8 = "UTF-8";

    /** Location of pattern file */
    private static final String PATTERN_FILE = "/de/dorlaza/androlyzer/patterns.json";

    /** Singleton instance */
    protected static SourceSinkProvider instance;

    /** Names of JSON keys related to pattern file parsing */
    private static final String JSON_KEY_PATTERN_NAME = "name";
    private static final String JSON_KEY_PATTERN = "pattern";
    private static final String JSON_KEY_THREAT_LEVEL = "threat_level";
    private static final String JSON_KEY_MERGE_POINT_IS_SINK = "merge_point_is_sink";
    private static final String JSON_KEY_MERGE_POINT = "merge_point";
    private static final String JSON_KEY_SUSPICIOUS = "suspicious";
    private static final String JSON_KEY_MULTI = "multi";
    private static final String JSON_KEY_SOURCES = "sources";
    private static final String JSON_KEY_SINKS = "sinks";
    private static final String JSON_KEY_MALICIOUS = "malicious";

    /** Logger instance */
    private static final Logger LOGGER = Logger.getLogger(SourceSinkProvider.class);

    /**
     * Each map is keyed by the pattern object and valued by its JSON name; TreeMap orders entries
     * by DataFlowPattern's own comparison, and patterns that compare equal share one entry, the
     * later value replacing the earlier.
     */
    private SortedMap<DataFlowPattern, String> malicious = null;
    private SortedMap<DataFlowPattern, String> sources = null;
    private SortedMap<DataFlowPattern, String> sinks = null;
    private SortedMap<DataFlowPattern, String> suspicious = null;
    private SortedMap<DataFlowPattern, String> multi = null;

    /**
     * Holds one Matcher per regex and per merge point across all categories; built once and reset
     * for each input in matchesAnyPattern.
     */
    private List<Matcher> allMatchers;

    /**
     * Constructor of {@link SourceSinkProvider}.
     *
     * @param patterns Pattern definition file's content as input stream
     */
    protected SourceSinkProvider(InputStream patterns)
            throws IOException, JSONException {
        // create a buffered reader that reads the input stream
        InputStreamReader in = new InputStreamReader(patterns, UTF_8);
        BufferedReader br = new BufferedReader(in);

        StringBuilder sb = new StringBuilder();
        String line = "";

        // read all lines in the input stream via buffered reader
        while ((line = br.readLine()) != null) {
            // readLine drops line terminators, so lines are joined directly; JSON needs no
            // whitespace between tokens, but a string value broken over lines would be joined with
            // no break.
            sb.append(line);
        }

        // Close streams
        br.close();
        in.close();

        // Create a JSON object from file contents
        JSONObject patternFile = new JSONObject(sb.toString());

        // Each parser returns an empty map when its key is absent, so the file may omit any
        // category; an entry missing a required key throws and aborts construction.
        sources = parseSources(patternFile);
        sinks = parseSinks(patternFile);
        suspicious = parseSuspicious(patternFile);
        multi = parseMulti(patternFile);
        malicious = parseMalicious(patternFile);

        // Must run after all five maps are set, since it reads every one of them.
        allMatchers = setUpAllMatchers();

        LOGGER.info("Total of " + allMatchers.size() + " patterns parsed.");
    }

    /**
     * Returns the singleton instance.
     *
     * @return Singleton instance
     */
    public static SourceSinkProvider getInstance() {
        // A failed load leaves instance null, so callers get null, and the next call tries to load
        // again.
        if (instance == null) {
            // The path starts with a slash, so it is resolved from the classpath root rather than
            // this class's package.
            InputStream stream = SourceSinkProvider.class.getResourceAsStream(PATTERN_FILE);

            try {
                instance = new SourceSinkProvider(stream);
            } catch (FileNotFoundException e) {
                LOGGER.error(e.getClass().getSimpleName(), e);
            } catch (IOException e) {
                LOGGER.error(e.getClass().getSimpleName(), e);
            } catch (JSONException e) {
                LOGGER.error(e.getClass().getSimpleName(), e);
            }
        }

        return instance;
    }

    /**
     * SneakyThrows lets checked exceptions from the JSON calls propagate without a throws clause;
     * the constructor passes them on and getInstance logs JSONException and IOException.
     */
    @SneakyThrows
    private static SortedMap<DataFlowPattern, String> parseSources(JSONObject j) {
        SortedMap<DataFlowPattern, String> result = new TreeMap<>();

        // Parse sources

        if (j.has(JSON_KEY_SOURCES)) {
            JSONArray sourcePatterns;

            sourcePatterns = j.getJSONArray(JSON_KEY_SOURCES);

            for (int i = 0; i < sourcePatterns.length(); i++) {
                // Each source entry needs name, threat_level and a single pattern string; a
                // missing key makes the getter throw.
                JSONObject pattern = (JSONObject) sourcePatterns.get(i);
                String name = pattern.getString(JSON_KEY_PATTERN_NAME);
                int threat = pattern.getInt(JSON_KEY_THREAT_LEVEL);
                String regex = pattern.getString(JSON_KEY_PATTERN);

                DataFlowPattern dfp = new DataFlowPattern(name, regex, threat);
                result.put(dfp, name);
            }

            LOGGER.debug(result.size() + " source pattern definitions were parsed.");
        }

        return result;
    }

    @SneakyThrows
    private static SortedMap<DataFlowPattern, String> parseSuspicious(JSONObject j) {
        // Parse suspicious patterns

        SortedMap<DataFlowPattern, String> result = new TreeMap<>();

        if (j.has(JSON_KEY_SUSPICIOUS)) {
            JSONArray suspPatterns;

            suspPatterns = j.getJSONArray(JSON_KEY_SUSPICIOUS);

            for (int i = 0; i < suspPatterns.length(); i++) {
                JSONObject pattern = (JSONObject) suspPatterns.get(i);
                String name = pattern.getString(JSON_KEY_PATTERN_NAME);
                int threat = pattern.getInt(JSON_KEY_THREAT_LEVEL);
                String regex = pattern.getString(JSON_KEY_PATTERN);

                DataFlowPattern dfp = new DataFlowPattern(name, regex, threat);
                result.put(dfp, name);
            }

            LOGGER.debug(result.size() + " suspicious pattern definitions were parsed.");
        }

        return result;
    }

    @SneakyThrows
    private static SortedMap<DataFlowPattern, String> parseSinks(JSONObject j) {
        SortedMap<DataFlowPattern, String> result = new TreeMap<>();

        // Parse single sinks

        if (j.has(JSON_KEY_SINKS)) {
            JSONArray sinkPatterns;

            sinkPatterns = j.getJSONArray(JSON_KEY_SINKS);

            for (int i = 0; i < sinkPatterns.length(); i++) {
                JSONObject pattern = (JSONObject) sinkPatterns.get(i);
                String name = pattern.getString(JSON_KEY_PATTERN_NAME);
                int threat = pattern.getInt(JSON_KEY_THREAT_LEVEL);

                // Sinks' pattern is a JSON array, rather than a single item
                List<String> list = new ArrayList<>();
                // Here pattern is an array; blank or whitespace-only strings are dropped, so ["a",
                // " ", "b"] yields [a, b].
                JSONArray pList = pattern.getJSONArray(JSON_KEY_PATTERN);
                for (int h = 0; h < pList.length(); h++) {
                    String sink = pList.get(h).toString();
                    if (sink != null && !sink.trim().equals("")) {
                        list.add(sink);
                    }
                }

                result.put(new DataFlowPattern(name, list, threat), name);
            }

            LOGGER.debug(result.size() + " sink pattern definitions were parsed.");
        }

        return result;
    }

    @SneakyThrows
    private static SortedMap<DataFlowPattern, String> parseMulti(JSONObject j) {
        // Parse multi source / single sink patterns

        SortedMap<DataFlowPattern, String> result = new TreeMap<>();

        if (j.has(JSON_KEY_MULTI)) {
            JSONArray multiPatterns;

            multiPatterns = j.getJSONArray(JSON_KEY_MULTI);

            for (int i = 0; i < multiPatterns.length(); i++) {
                JSONObject pattern = (JSONObject) multiPatterns.get(i);
                String name = pattern.getString(JSON_KEY_PATTERN_NAME);
                int threat = pattern.getInt(JSON_KEY_THREAT_LEVEL);
                // merge_point_is_sink is required for every multi entry; getSourcesList lists only
                // those where it is false.
                boolean mergeIsSink = pattern.getBoolean(JSON_KEY_MERGE_POINT_IS_SINK);

                // Source count is not constant in multi patterns, so pattern should happen to be
                // a list.
                List<String> list = new ArrayList<>();
                JSONArray pList = pattern.getJSONArray(JSON_KEY_PATTERN);
                for (int h = 0; h < pList.length(); h++) {
                    String source = pList.get(h).toString();
                    if (source != null && !source.trim().equals("")) {
                        list.add(source);
                    }
                }

                // The merge point is a single required regex string, alongside the list of source
                // regexes.
                String mergeRegex = pattern.getString(JSON_KEY_MERGE_POINT);

                DataFlowPattern dfp =
                        new DataFlowPattern(name, list, mergeRegex, mergeIsSink, threat);
                result.put(dfp, name);
            }

            LOGGER.debug(result.size() + " sink pattern definitions were parsed.");
        }

        return result;
    }

    @SneakyThrows
    private static SortedMap<DataFlowPattern, String> parseMalicious(JSONObject j) {
        SortedMap<DataFlowPattern, String> result = new TreeMap<>();

        if (j.has(JSON_KEY_MALICIOUS)) {
            JSONArray malPatterns;

            malPatterns = j.getJSONArray(JSON_KEY_MALICIOUS);

            for (int i = 0; i < malPatterns.length(); i++) {
                JSONObject pattern = (JSONObject) malPatterns.get(i);
                String name = pattern.getString(JSON_KEY_PATTERN_NAME);
                int threat = pattern.getInt(JSON_KEY_THREAT_LEVEL);

                DataFlowPattern dfp;

                // The presence of merge_point picks the form: with it, pattern is read as an array
                // and the merge point is always treated as a sink; without it, pattern is one
                // regex string.
                if (pattern.has(JSON_KEY_MERGE_POINT)) {
                    List<String> list = new ArrayList<>();
                    JSONArray pList = pattern.getJSONArray(JSON_KEY_PATTERN);
                    for (int h = 0; h < pList.length(); h++) {
                        String source = pList.get(h).toString();

                        if (source != null && !source.trim().equals("")) {
                            list.add(source);
                        }
                    }

                    String mergeRegex = pattern.getString(JSON_KEY_MERGE_POINT);

                    dfp = new DataFlowPattern(name, list, mergeRegex, true, threat);
                } else {
                    String regex = pattern.getString(JSON_KEY_PATTERN);
                    dfp = new DataFlowPattern(name, regex, threat);
                }

                result.put(dfp, name);
            }

            LOGGER.debug(result.size() + " malicious pattern definitions were parsed.");
        }

        return result;
    }

    private List<Matcher> setUpAllMatchers() {
        List<Matcher> matchers = new ArrayList<>();

        // Obtain the superset of all pattern instances

        Set<DataFlowPattern> dfpSuperset = new HashSet<>();
        // The HashSet removes patterns that are equal across categories, so a pattern shared by
        // two categories yields one set of matchers.
        dfpSuperset.addAll(sources.keySet());
        dfpSuperset.addAll(sinks.keySet());
        dfpSuperset.addAll(multi.keySet());
        dfpSuperset.addAll(suspicious.keySet());
        dfpSuperset.addAll(malicious.keySet());

        // Create a matcher for each pattern

        for (DataFlowPattern dfp : dfpSuperset) {
            // Matchers start on an empty string and are pointed at real input later with reset.
            for (Pattern pattern : dfp.getPatterns()) {
                matchers.add(pattern.matcher(""));
            }

            // A pattern without a merge point returns null here and adds nothing.
            Pattern m = dfp.getMergePointPattern();
            if (m != null) {
                matchers.add(m.matcher(""));
            }
        }

        return matchers;
    }

    public SortedMap<DataFlowPattern, String> getSources() {
        if (this.sources == null) {
            throw new IllegalStateException("Source patterns are not yet initialized");
        }
        return sources;
    }

    public SortedMap<DataFlowPattern, String> getSinks() {
        if (this.sinks == null) {
            throw new IllegalStateException("Sink patterns are not yet initialized");
        }
        return sinks;
    }

    public SortedMap<DataFlowPattern, String> getSuspicious() {
        if (this.suspicious == null) {
            throw new IllegalStateException("Suspicious patterns are not yet initialized");
        }

        return suspicious;
    }

    /**
     * Tests each source pattern for a full match of the whole string; when several match, the last
     * one in map order wins, and null means none matched.
     */
    public String getNameForSource(String source) {
        String sourceName = null;
        for (Map.Entry<DataFlowPattern, String> es : sources.entrySet()) {
            if (es.getKey().getPattern().matcher(source).matches()) {
                sourceName = es.getValue();
            }
        }

        return sourceName;
    }

    public SortedMap<DataFlowPattern, String> getMulti() {
        if (this.multi == null) {
            throw new IllegalStateException("Multi patterns are not yet initialized");
        }
        return multi;
    }

    public SortedMap<DataFlowPattern, String> getMalicious() {
        if (this.malicious == null) {
            throw new IllegalStateException("Malicious patterns are not yet initialized");
        }
        return malicious;
    }

    public boolean matchesAnyPattern(DexDataFlowNode node) {
        // Tests the node's global id string against every pattern.
        return matchesAnyPattern(node.getGlobalId());
    }

    /**
     * Returns on the first matcher whose regex covers the whole payload; an exception from one
     * matcher only skips that matcher.
     */
    public boolean matchesAnyPattern(String payload) {
        for (Matcher m : allMatchers) {
            try {
                if (m.reset(payload).matches()) {
                    return true;
                }
            } catch (Exception e) {
                // Nothing to do here
            }
        }

        return false;
    }

    /**
     * Gives source names plus the names of multi patterns whose merge point is not a sink, sorted
     * alphabetically; a name in both groups appears twice.
     */
    public List<String> getSourcesList() {
        List<String> sourceList = new ArrayList<>();
        sourceList.addAll(sources.values());

        for (DataFlowPattern dfp : multi.keySet()) {
            if (dfp.mergePointIsNotSink()) {
                sourceList.add(dfp.getName());
            }
        }

        Collections.sort(sourceList);

        return sourceList;
    }
}
