/*
 * Holds a named, threat-ranked list of regular expressions, plus an optional merge-point
 * expression. The constructors compile every string eagerly with DOTALL, so a dot also matches
 * line breaks. Instances sort by the source text of their first expression.
 */
package de.dorlaza.androlyzer.graphdb;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class DataFlowPattern implements Comparable<DataFlowPattern> {

	private String name;
	private Pattern patterns[];
	private int threatLevel;
	/** the pattern to identify the merge point */
	private Pattern mergePointPattern;
	/**
	 * False unless the five-argument constructor sets it, so mergePointIsNotSink returns true for
	 * patterns built without a merge point.
	 */
	private boolean mergePointIsSink;
	

	public DataFlowPattern(String name, String pattern, int threatLevel) {
		this.name = name;
		this.patterns = new Pattern[1];
		this.patterns[0] = Pattern.compile(pattern, Pattern.DOTALL);
		this.threatLevel = threatLevel;
		this.mergePointPattern = null;
	}
	
	public DataFlowPattern(String name, List<String> patterns, int threatLevel) {
		this.name = name;
		int len = patterns.size();
		this.patterns = new Pattern[len];
		for( int i = 0; i < len; i++ ) {
			// Bad regex syntax throws PatternSyntaxException here. An empty list gives a
			// zero-length array, so getPattern and compareTo then throw.
			this.patterns[i] = Pattern.compile(patterns.get(i), Pattern.DOTALL);	
		}
		this.threatLevel = threatLevel;
	}
	
	public DataFlowPattern(String name, List<String> patterns, String mergePointPattern,
			boolean mergePointIsSink, int threatLevel) {
		this.name = name;
		int len = patterns.size();
		this.patterns = new Pattern[len];
		for( int i = 0; i < len; i++ ) {
			this.patterns[i] = Pattern.compile(patterns.get(i), Pattern.DOTALL);	
		}
		this.mergePointPattern = Pattern.compile(mergePointPattern, Pattern.DOTALL);
		this.threatLevel = threatLevel;
		this.mergePointIsSink = mergePointIsSink;
	}

	/**
	 * yields the first pattern of this dataflow pattern.
	 */
	public Pattern getPattern() {
		return patterns[0];
	}

	public String getName() {
		return name;
	}

	public int getThreatLevel() {
		return threatLevel;
	}

	public Pattern getMergePointPattern() {
		return mergePointPattern;
	}

	public List<Pattern> getPatterns() {
		// Wraps the array in a read-only list view, so callers cannot replace entries through it.
		return Collections.unmodifiableList(Arrays.asList(patterns));
	}

	public boolean mergePointIsNotSink() {
		return !mergePointIsSink;
	}
	
	@Override
	public int compareTo(DataFlowPattern o) {
		// Compares the first expressions' source text lexicographically, so "a.*" sorts before
		// "b".
		return this.getPattern().pattern().compareTo(o.getPattern().pattern());
	}

}
