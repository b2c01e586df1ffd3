/*
 * Finds data-flow patterns in a graph in three ordered phases that share state through the fields.
 * The first phase loads source, sink, suspicious, malicious and multi patterns from the
 * SourceSinkProvider into GraphRegEx, searches the graph, and stores the matched vertex ids by
 * type, pattern and sub-pattern. The second phase computes which sink patterns are reachable from
 * each source pattern's matches and records each source–sink pair with a threat level. The third
 * phase does the same for multi and malicious patterns, using one matrix for both. Later phases
 * read foundSourceVertices, patterns, foundSources and paths as the earlier phases leave them, so
 * the rounds must run in order. Progress is reported on a scale of three times one hundred units.
 */
package de.dorlaza.androlyzer.dfg;

import com.carrotsearch.hppc.IntArrayList;

import de.dorlaza.androlyzer.graphdb.DataFlowPattern;
import de.dorlaza.androlyzer.graphdb.GraphDB;
import de.dorlaza.androlyzer.graphdb.GraphRegEx;
import de.dorlaza.androlyzer.util.CoreUtil;
import de.dorlaza.androlyzer.util.LocalProgress;
import de.dorlaza.androlyzer.util.ProgressNotifier;
import de.dorlaza.androlyzer.util.ScanPhase;
import de.dorlaza.androlyzer.util.Stats;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * This Finder takes the graph and a bunch of patterns and does the pattern matching to find
 * malicious leaks and suspicious transfers or writes and stuff.
 */
public class DataFlowFinder {
	/**
	 * Number of internal rounds; notifyProgress also uses it to size the overall progress scale.
	 */
	private static final int LOCAL_PHASE_COUNT = 3;

	/**
	 * Round indices, which are also the order postProcess expects: sources first, then paths, then
	 * multi paths.
	 */
	private static final int LOCAL_PHASE_SOURCES = 0;

	private static final int LOCAL_PHASE_PATHS = 1;

	private static final int LOCAL_PHASE_MULTI_PTH = 2;

	private static final Logger LOGGER = Logger.getLogger(DataFlowFinder.class);

	private final SourceSinkProvider ssp = SourceSinkProvider.getInstance();

	/**
	 * Maps (source name, sink name) to a threat level. It stays null until the path round has run,
	 * and both the multi round and logResults write to or read it.
	 */
	private Map<Pair<String, String>, Integer> paths = null;

	/**
	 * Pair of {Vertex Name, Pattern}, containing all source vertices found by pattern matching.
	 */
	private List<Pair<String, DataFlowPattern>> foundSources = new ArrayList<>();

	/**
	 * A TreeSet, so a pattern that matches under several sub-patterns is kept only once under its
	 * ordering.
	 */
	private SortedSet<DataFlowPattern> foundSuspicious = new TreeSet<>();

	private SortedSet<DataFlowPattern> foundMalicious = new TreeSet<>();

	private GraphDB<String> graph;

	/**
	 * Used to inform caller about analysis progress.
	 */
	private final ProgressNotifier.ProgressDelegate progress;

	/**
	 * Bound to the same graph as this finder; it holds the registered patterns and the matchers
	 * that later rounds index by type.
	 */
	private GraphRegEx regex;

	/**
	 * All the pattern sets: sources, sinks, suspicious, malicious and multi.
	 */
	private DataFlowPattern[][] patterns;

	/**
	 * The ids of the found vertices, per pattern type, pattern and sub pattern.
	 */
	private IntArrayList[][][] foundSourceVertices;

	/**
	 * Only stores the graph and the delegate; no search runs until postProcess or computeResults
	 * is called.
	 */
	public DataFlowFinder(GraphDB<String> explodedSupergraph, ProgressNotifier.ProgressDelegate progress) {
		graph = explodedSupergraph;

		this.progress = progress;
		regex = new GraphRegEx(graph);
	}

	/**
	 * Lets an outside caller drive postProcess itself, with rounds 0 up to this count minus one.
	 */
	public static int getPostProcessRounds() {
		return LOCAL_PHASE_COUNT;
	}

	public List<Pair<String, DataFlowPattern>> getFoundSources() {
		return foundSources;
	}

	public SortedSet<DataFlowPattern> getFoundMalicious() {
		return foundMalicious;
	}

	public SortedSet<DataFlowPattern> getFoundSuspicious() {
		return foundSuspicious;
	}

	public Map<Pair<String, String>, Integer> getPaths() {
		return paths;
	}

	/**
	 * This locates sources and sinks in the graph via RegEx
	 */
	private void locateAllSourcesAndSinks() {
		Stats.start();
		LOGGER.info("Searching for sources");

		// reset
		foundSources = new ArrayList<>();

		// Each map's key set becomes an array, and the array's order becomes the pattern index
		// used in patterns and foundSourceVertices.
		DataFlowPattern[] sourcesArray = new DataFlowPattern[ssp.getSources().size()];
		ssp.getSources().keySet().toArray(sourcesArray);
		DataFlowPattern[] sinksArray = new DataFlowPattern[ssp.getSinks().keySet().size()];
		ssp.getSinks().keySet().toArray(sinksArray);

		DataFlowPattern[] suspiciousPatterns = new DataFlowPattern[ssp.getSuspicious().size()];
		ssp.getSuspicious().keySet().toArray(suspiciousPatterns);
		DataFlowPattern[] multiSourcesArray = new DataFlowPattern[ssp.getMulti().size()];
		ssp.getMulti().keySet().toArray(multiSourcesArray);

		DataFlowPattern[] maliciousPatterns = new DataFlowPattern[ssp.getMalicious().size()];
		ssp.getMalicious().keySet().toArray(maliciousPatterns);
		// Registers every pattern group with the engine; getPatterns then returns them indexed by
		// the engine's type constants.
		regex.addSourcesPatterns(sourcesArray)
				.addSinkPatterns(sinksArray)
				.addSuspiciousPatterns(suspiciousPatterns)
				.addMaliciousPatterns(maliciousPatterns)
				.addMultiPatterns(multiSourcesArray)
				.addProgressDelegate(progress);

		patterns = regex.getPatterns();
		// The placeholder is patterns.length by 0 by 0, so later rounds can still index it by type
		// and see no matches.
		int[] dims = { patterns.length, 0, 0 };
		// If search throws, this array with no patterns per type remains, so nothing is recorded for the report.
		foundSourceVertices = (IntArrayList[][][]) Array.newInstance(IntArrayList.class, dims);

		try {
			foundSourceVertices = regex.search();
		} catch (IllegalAccessException e) {
			LOGGER.error(e.getMessage());
		}

		// Runs whether or not the search succeeded; with the placeholder it records nothing.
		saveFoundVerticesForReport();
		Stats.finish();
		LOGGER.debug("done locating sources!");
	}

	/**
	 * Walks every type, pattern and sub-pattern list, but acts only on non-null, non-empty lists
	 * of the sources and suspicious types. Multi and malicious matches are left for the third
	 * round.
	 */
	private void saveFoundVerticesForReport() {
		for (int type = 0; type < foundSourceVertices.length; type++) {
			for (int patternIdx = 0; patternIdx < foundSourceVertices[type].length; patternIdx++) {
				for (int subPattern = 0; subPattern < foundSourceVertices[type][patternIdx].length; subPattern++) {
					if (foundSourceVertices[type][patternIdx][subPattern] != null &&
							(foundSourceVertices[type][patternIdx][subPattern] == null ||
							!foundSourceVertices[type][patternIdx][subPattern].isEmpty())) {
						LOGGER.debug("Found " + foundSourceVertices[type][patternIdx][subPattern].size()+ " nodes for " +
								regex.getMatcher()[type][patternIdx][subPattern].pattern());
						if (type == regex.SOURCES) {//sources matcher
							// Each matched vertex becomes a (vertex name, pattern) pair. A vertex
							// matched by two sub-patterns is therefore added twice, because
							// foundSources is a list.
							addFoundVerticesToFoundSources(patterns[type][patternIdx], foundSourceVertices[type][patternIdx][subPattern]);
						} else if (type == regex.SUSPICIOUS) {
							foundSuspicious.add(patterns[type][patternIdx]);
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the backing buffer only up to size(), because the buffer of an hppc IntArrayList can
	 * be longer than its element count.
	 */
	private void addFoundVerticesToFoundSources(DataFlowPattern source, IntArrayList foundSourceVertices) {
		int[] buffer = foundSourceVertices.buffer;
		int size = foundSourceVertices.size();
		for (int i = 0; i < size; i++) {
			int vert = buffer[i];
			foundSources.add(Pair.of(graph.getVertex(vert), source));
		}
	}

	/**
	 * This is the search for a path between source and sink
	 */
	private void findNormalPaths() {
		LOGGER.info("Searching for normal paths");
		Stats.start();
		IntArrayList[][] sourcesIntList = foundSourceVertices[regex.SOURCES];
		DataFlowPattern[] sourcesPatterns = patterns[regex.SOURCES];
		DataFlowPattern[] sinksPatterns = patterns[regex.SINKS];
		boolean[][] pathMatrix;

		paths = new HashMap<>();

		// One row per source pattern and one column per sink pattern.
		pathMatrix = new boolean[sourcesPatterns.length][sinksPatterns.length];

		Stats.logMemStats();

		int srcIdx = 0;
		boolean[] foundPaths;


		// The sum of matched source vertices over all patterns and sub-patterns. It is the
		// denominator for this round's progress.
		int total = getTotalCountOfFoundIds(sourcesIntList);
		LocalProgressDelegate p = new LocalProgressDelegate(LOCAL_PHASE_PATHS, total);

		// paths was already created above, so an early return leaves it empty rather than null for
		// the later rounds.
		if (total == 0) {
			LOGGER.debug("No sources found, skipping path search.");
			LOGGER.info("Done searching for paths");
			return;
		}

		// srcIdx goes up once for each inner list, null lists included, and chooses the matrix row
		// that the result replaces.
		for (IntArrayList[] sourcesIntArray : sourcesIntList) {
			for (IntArrayList sourcesInts : sourcesIntArray) {
				if (sourcesInts == null) {
					srcIdx++;
					continue;
				}

				foundPaths = regex.getReachabilityArray(sourcesInts, p);

				pathMatrix[srcIdx] = foundPaths;
				LOGGER.debug("Searched for paths from source #" + srcIdx);
				srcIdx++;
				// Moves the offset past the vertices just searched, so the next search reports
				// progress after them. For example, with lists of 4 and 6 (total 10), the second
				// search reports 4 plus its local count out of 10.
				p.incOffset(sourcesInts.size());
			}
		}

		for (int x = 0; x < sourcesPatterns.length; x++) {
			for (int y = 0; y < sinksPatterns.length; y++) {
				Stats.logMemStats();
				// Each reachable pair is stored with calcThreatLevel. A later put with the same
				// name pair overwrites the earlier one.
				if (pathMatrix[x][y])
					paths.put(Pair.of(sourcesPatterns[x].getName(), sinksPatterns[y].getName()),
							calcThreatLevel(sourcesPatterns[x], sinksPatterns[y]));
			}
		}
		Stats.finish();
		LOGGER.info("Done searching for paths");
	}

	/**
	 * This searches for paths from multiSources and maliciousPatterns to sinks
	 */
	private void findMultiPaths() {
		LOGGER.info("Searching for multi paths");
		Stats.start();

		boolean[][] pathMatrix;
		IntArrayList[][] multiSourcesIntList = foundSourceVertices[regex.MULTI_SOURCES];
		DataFlowPattern[] multiPatterns = patterns[regex.MULTI_SOURCES];

		IntArrayList[][] maliciousSourcesIntList = foundSourceVertices[regex.MALICIOUS];
		DataFlowPattern[] maliciousPatterns = patterns[regex.MALICIOUS];

		DataFlowPattern[] sinksPatterns = patterns[regex.SINKS];

		// Multi pattern rows come first and malicious rows follow them, so row x maps back to a
		// pattern through the range checks below.
		pathMatrix = new boolean[patterns[regex.MULTI_SOURCES].length +
		                          patterns[regex.MALICIOUS].length][sinksPatterns.length];

		int total = getTotalCountOfFoundIds(multiSourcesIntList);
		int multiAndMaliciousFound = 0;
		multiAndMaliciousFound += getTotalCountOfFoundIds(maliciousSourcesIntList);

		// Skips the round when neither group has any match. paths keeps whatever the normal round
		// put in it.
		if (total + multiAndMaliciousFound == 0) {
			LOGGER.debug("No sources found, skipping multi path search.");
			LOGGER.info("Done searching for multi paths");
			return;
		}

		// Both helpers fill the shared matrix, and the malicious helper starts at the first row
		// after the multi rows.
		findMultiPaths(pathMatrix, multiPatterns.length+maliciousPatterns.length);
		findMaliciousPaths(pathMatrix, multiPatterns.length+maliciousPatterns.length);

		for (int x = 0; x < multiPatterns.length + maliciousPatterns.length; x++) {
			for (int y = 0; y < sinksPatterns.length; y++) {
				if (pathMatrix[x][y]) {
					if (x < multiPatterns.length) {
						// A multi pattern whose merge point is not a sink is recorded like a
						// normal source–sink pair. Otherwise the leak is stored as the pair (name,
						// name) with the pattern's own threat level.
						if (multiPatterns[x].mergePointIsNotSink()) {
							paths.put(Pair.of(multiPatterns[x].getName(), sinksPatterns[y].getName()),
									calcThreatLevel(multiPatterns[x], sinksPatterns[y]));
						} else {
							String leakName = multiPatterns[x].getName();
							paths.put(Pair.of(leakName, leakName), multiPatterns[x].getThreatLevel());
						}
					} else {
						// Malicious rows add no path entry and only mark the pattern as found. The
						// set keeps it once even if several sinks are reachable.
						int idx = x - multiPatterns.length;
						foundMalicious.add(maliciousPatterns[idx]);
					}
				}
			}
		}
		Stats.finish();
		LOGGER.info("Done searching for multi paths");
	}

	/**
	 * Search for multi paths
	 */
	private void findMultiPaths(boolean[][] pathMatrix,
			int totalPatternCount) {
		Stats.start();

		// The row index also advances for skipped patterns, so row i stays the row of multi
		// pattern i.
		int startIdx = 0;

		IntArrayList[][] multiSourcesIntList = foundSourceVertices[regex.MULTI_SOURCES];
		DataFlowPattern[] multiPatterns = patterns[regex.MULTI_SOURCES];
		for (int i = 0; i < multiSourcesIntList.length; i++) {
			IntArrayList[] multiSourcesIntArray = multiSourcesIntList[i];
			// Only the first sub-pattern list is checked to decide whether the pattern matched.
			if (multiSourcesIntArray[0] == null) {
				startIdx++;
				continue; // no vertices found for current pattern, do not search and continue
			}
			DataFlowPattern currentMultiPattern = multiPatterns[i];

			// Example with 4 patterns: row 2 scales to 2*100/4 = 50, which is reported as 250 of
			// 300.
			notifyProgress(LOCAL_PHASE_MULTI_PTH, startIdx, totalPatternCount);
			// Passes foundSources from the first round, so that round must have run first.
			boolean[] foundPaths = regex.getReachableMultiPattern(multiSourcesIntArray, currentMultiPattern,
					regex.getMatcher()[regex.MULTI_SOURCES][i], foundSources);
			pathMatrix[startIdx] = foundPaths;
			startIdx++;
		}
		Stats.finish();
	}

	/**
	 * Search for paths from malicious patterns, reusing the multi path search.
	 * Their rows in the path matrix follow the rows of the multi patterns.
	 */
	private void findMaliciousPaths(boolean[][] pathMatrix,
			int totalPatternCount) {
		Stats.start();

		IntArrayList[][] maliciousSourcesIntList = foundSourceVertices[regex.MALICIOUS];
		DataFlowPattern[] maliciousPatterns = patterns[regex.MALICIOUS];
		// Starts at the number of multi patterns in the search result, so malicious rows follow
		// the multi rows.
		int startIdx = foundSourceVertices[regex.MULTI_SOURCES].length;
		for (int i = 0; i < maliciousSourcesIntList.length; i++) {
			IntArrayList[] maliciousSourcesIntArray = maliciousSourcesIntList[i];
			if (maliciousSourcesIntArray[0] == null) {
				startIdx++;
				continue; // no vertices found for current pattern, do not search and continue
			}
			DataFlowPattern currentMaliciousPattern = maliciousPatterns[i];

			notifyProgress(LOCAL_PHASE_MULTI_PTH, startIdx, totalPatternCount);

			boolean[] foundPaths = regex.getReachableMultiPattern(maliciousSourcesIntArray, currentMaliciousPattern,
					regex.getMatcher()[regex.MALICIOUS][i], foundSources);
			pathMatrix[startIdx] = foundPaths;
			startIdx++;
		}
		Stats.finish();
	}

	/**
	 * Counts matched ids over every pattern and sub-pattern; null lists count as zero.
	 */
	private int getTotalCountOfFoundIds(IntArrayList[][] multiSourcesIntList) {
		int total = 0;
		for (IntArrayList[] multiSourcesIntArray : multiSourcesIntList) {
			for (IntArrayList multiInts : multiSourcesIntArray) {
				if (multiInts == null) {
					continue;
				}
				total += multiInts.size();
			}
		}
		return total;
	}

	/**
	 * The mean of the two levels, rounded up for non-negative sums. Example: 3 and 6 give 9/2 = 4
	 * plus 9%2 = 1, which is 5.
	 */
	private int calcThreatLevel(DataFlowPattern source, DataFlowPattern sink) {
		return (source.getThreatLevel() + sink.getThreatLevel()) / 2 + (source.getThreatLevel() + sink.getThreatLevel()) % 2;
	}

	/**
	 * Runs the round with the given index; any other value only logs a warning.
	 */
	public void postProcess(int round) {
		switch (round) {
		case LOCAL_PHASE_SOURCES:
			locateAllSourcesAndSinks();
			break;
		case LOCAL_PHASE_PATHS:
			findNormalPaths();
			break;
		case LOCAL_PHASE_MULTI_PTH:
			findMultiPaths();
			break;
		default:
			LOGGER.warn("unexpected phase");
		}
	}

	/**
	 * Runs all internal phases and logs the results.
	 */
	public void computeResults() {
		// Announces the start of the phase without counts; the rounds report their counts later.
		progress.notifyProgress(ScanPhase.PATH_SEARCH);

		// run internal phases one after another
		for (int round = 0; round < LOCAL_PHASE_COUNT; round++) {
			postProcess(round);
		}

		logResults();
	}

	/**
	 * Needs paths to be non-null, so at least the path round must have run before this is called.
	 */
	public void logResults() {
		for (DataFlowPattern susP : foundSuspicious) {
			LOGGER.debug("Found suspicious pattern: " + susP.getName());
		}
		for (DataFlowPattern malP : foundMalicious) {
			LOGGER.debug("Found malicious pattern: " + malP.getName());
		}

		Set<String> sourceTypes = new HashSet<>();
		for (Pair<String, DataFlowPattern> sourceP : foundSources) {
			// Looks the pattern up in the sources map first and falls back to the multi map when
			// it is not a key there.
			LOGGER.trace("Found source: " +
					(ssp.getSources().get(sourceP.getRight()) != null ?
					ssp.getSources().get(sourceP.getRight()) :
						ssp.getMulti().get(sourceP.getRight()))
											+ " " + sourceP.getLeft());
			// Counts distinct type values; if neither map holds the pattern, null enters the set
			// as one of the types.
			sourceTypes.add(ssp.getSources().get(sourceP.getRight()) != null ?
					ssp.getSources().get(sourceP.getRight()) :
						ssp.getMulti().get(sourceP.getRight()));
		}
		LOGGER.debug(sourceTypes.size() + " different source type(s) found,  total " + foundSources.size());

		for (Map.Entry<Pair<String, String>, Integer> pathTuple : paths.entrySet()) {
			String source = pathTuple.getKey().getLeft();
			String sink = pathTuple.getKey().getRight();
			LOGGER.info("Found leak (level " + pathTuple.getValue() + "): " + source + " -> " + sink);
		}
		LOGGER.info(paths.size() + " leak path(s) found.");
		LOGGER.info(foundMalicious.size() + " malicious activity(s) found.");
	}

	/**
	 * @param internalPhase One of the LOCAL_PHASE constants
	 * @param cur Current progress in local phase
	 * @param max Max progress in local phase
	 */
	private void notifyProgress(int internalPhase, int cur, int max) {
		CoreUtil.checkInterrupted();
		int localMax = 100;
		int phaseMax = localMax * LOCAL_PHASE_COUNT;
		// Scales the local position to 0–100 and adds the phase's base. Example: phase 1 with 30
		// of 120 gives 25, which is 125 of 300.
		double scaleCur = (double) cur * localMax / max;
		int globalCur = internalPhase * localMax + (int) scaleCur;
		progress.notifyProgress(ScanPhase.PATH_SEARCH, globalCur, phaseMax);

		LOGGER.trace("Internal phase: " + internalPhase + " " + cur + "/" + max
				+ ", global: " + globalCur + "/" + phaseMax);
	}

	/**
	 * Utility class for passing internal phase progress to GraphRegEx
	 */
	class LocalProgressDelegate implements LocalProgress {

		/**
		 * Fixed round index under which this delegate's progress is reported.
		 */
		int internalPhase;

		int total;

		/**
		 * Number of vertices already searched in this round; it is added to each local progress
		 * value.
		 */
		int offset;

		LocalProgressDelegate(int internalPhase, int total) {
			this.internalPhase = internalPhase;
			this.total = total;
			offset = 0;
		}

		void incOffset(int offset) {
			this.offset += offset;
		}

		@Override
		public void notifyProgress(int localProgress) {
			// Converts progress within the current search into progress within the round, then
			// passes it to the outer scaling.
			DataFlowFinder.this.notifyProgress(internalPhase, offset + localProgress, total);
		}
	}
}
