/*
 * Per-dex-file callbacks for the pre-scan and analysis passes, with round index.
 */
package de.dorlaza.androlyzer.core.analyzer;

import org.jf.dexlib.DexFile;

/**
 * @see Analyzer
 * 
 */
public interface DexAnalyzer {

    void preScanDex(DexFile dex, int round);

    void analyzeDex(DexFile dex, int round);
}
