/*
 * Adapts the round-based class analyzer contract to a single pass: it asks for no pre-scan or
 * post-process rounds and one analysis round, and turns every per-round callback into a call to
 * the one-argument analyzeClass hook. Subclasses then supply only their per-class logic and a
 * payload.
 */
package de.dorlaza.androlyzer.core.analyzer;

import org.jf.dexlib.ClassDefItem;

/**
 * Abstract wrapper for simple analyzers.
 * 
 */
public abstract class AbstractSimpleAnalyzer extends AbstractClassAnalyzer {

    /**
     * Analyze ClassDefItem. Called once per class.
     * 
     * @param cdi to analyze
     */
    protected abstract void analyzeClass(final ClassDefItem cdi);

    @Override
    public int getPreScanRounds() {
        return 0;
    }

    @Override
    public void onPreProcessFinished() {
        /* nop */
    }

    @Override
    public int getPostProcessRounds() {
        return 0;
    }

    @Override
    public int getAnalysisRounds() {
        return 1;
    }

    @Override
    public void preScanClass(final ClassDefItem cdi, final int round) {
        /* nop */
    }

    @Override
    public void postProcess(final int round) {
        /* nop */
    }

    /**
     * The round index is dropped here, so a subclass cannot tell rounds apart.
     */
    @Override
    public void analyzeClass(final ClassDefItem cdi, final int round) {
        this.analyzeClass(cdi);
    }

}
