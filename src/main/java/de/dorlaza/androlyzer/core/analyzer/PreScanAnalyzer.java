/*
 * Runs the app pre-scan as an ordinary analyzer pass: prepare builds an AppPreScan from apkMeta,
 * analyzeDex passes it the dex file, postProcess round 0 computes its result, and getReport wraps
 * its pre-report. Calls must follow that order, because appPreScan stays null until prepare has
 * run.
 */
package de.dorlaza.androlyzer.core.analyzer;

import de.dorlaza.androlyzer.core.prescan.AppPreScan;

import org.apache.log4j.Logger;
import org.jf.dexlib.DexFile;

/**
 * Analyzer starting the pre-scan.
 */
public class PreScanAnalyzer extends AbstractAnalyzer implements DexAnalyzer {

    public static final int VERSION = 3;
    private static final int FORMAT = 1;

    private static final Logger LOGGER = Logger.getLogger(PreScanAnalyzer.class);
    private AppPreScan appPreScan;

    public int getFormatVersion() {
        return FORMAT;
    }

    public int getAnalyzerVersion() {
        return VERSION;
    }

    public void prepare(int dex) {
        appPreScan = new AppPreScan(apkMeta);
    }

    @Override
    public void onPreProcessFinished() {
        // nothing to do here
    }

    public int getPreScanRounds() {
        return 0;
    }

    public int getAnalysisRounds() {
        return 1;
    }

    public int getPostProcessRounds() {
        return 1;
    }

    public void preScanDex(DexFile dexFile, int dex) {
        // do nothing, as this scan is the pre-scan
    }

    public void analyzeDex(DexFile dexFile, int dex) {
        // Only the dex with index 0 is scanned; any further dex files of the app are ignored.
        if (dex == 0) {
            appPreScan.analyzeDex(dexFile);
        }
    }

    public void postProcess(int round) {
        if (round == 0) {
            appPreScan.computeResult();
        }
    }

    public AnalyzerReport getReport() {
        return buildReport(appPreScan.getPreReport());
    }
}
