/*
 * Per-class callbacks for the pre-scan and analysis passes, each given the current round index.
 */
package de.dorlaza.androlyzer.core.analyzer;

import org.jf.dexlib.ClassDefItem;

/**
 * @see Analyzer
 * 
 */
public interface ClassAnalyzer {

    void preScanClass(ClassDefItem cdi, int round);

    void analyzeClass(ClassDefItem cdi, int round);
}
