/*
 * Runs one APK scan as a Callable by driving a list of analyzers through fixed phases: it gives
 * each analyzer APK-wide resources, prepares them with class counts, runs pre-scan rounds, calls a
 * pre-scan-finished hook, then runs analysis rounds and post-process rounds, and finally collects
 * each analyzer's report. The package-private setters have to be called before call(). setApkMeta
 * also derives the package name, version code and SDK levels that the report and progress messages
 * use. Each phase runs as many rounds as the largest count any analyzer asks for, and skips
 * analyzers whose own count is already used up. One DexIterator is reset and walked again for
 * every round, and interrupt checks are made between steps.
 */
package de.dorlaza.androlyzer.core.scan;

import de.dorlaza.androlyzer.core.analyzer.AbstractClassAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.Analyzer;
import de.dorlaza.androlyzer.core.analyzer.ClassAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.DexAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.DexIterator;
import de.dorlaza.androlyzer.dfg.DataFlowParserBuilder;
import de.dorlaza.androlyzer.util.BitSetPool;
import de.dorlaza.androlyzer.util.CoreUtil;
import de.dorlaza.androlyzer.util.ProgressNotifier;
import de.dorlaza.androlyzer.util.ScanAbortedException;
import de.dorlaza.androlyzer.util.ScanPhase;
import de.dorlaza.androlyzer.util.Stats;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.dongliu.apk.parser.ApkParser;
import net.dongliu.apk.parser.bean.ApkMeta;

import org.apache.log4j.Logger;
import org.jf.dexlib.ClassDefItem;
import org.jf.dexlib.DexFile;

/**
 * Class for asynchronous application scans. Basically delegation to the
 * analyzers.
 */
public class AppScanCallable implements Callable<AppReport> {

    private static final Logger LOGGER = Logger.getLogger(AppScanCallable.class);
    private ProgressNotifier progressNotifier;

    private String apkHash;
    private String packageName;
    private String apkPath;
    private int versionCode;

    private List<Analyzer> analyzers;

    private ApkMeta apkMeta;
    private int targetSdkVersion;
    private int minSdkVersion;
    private String apkManifest;
    private ApkParser apkParser;
    private DataFlowParserBuilder dataFlowParserBuilder;

    /**
     * Package-private constructor
     */
    AppScanCallable() {

    }

    public int getTargetSdkVersion() {
        return targetSdkVersion;
    }

    public void setTargetSdkVersion(int targetSdkVersion) {
        this.targetSdkVersion = targetSdkVersion;
    }

    public int getMinSdkVersion() {
        return minSdkVersion;
    }

    public void setMinSdkVersion(int minSdkVersion) {
        this.minSdkVersion = minSdkVersion;
    }


    void setAnalyzers(List<Analyzer> analyzers) {
        this.analyzers = analyzers;
    }

    public String getPackageName() {
        return this.packageName;
    }

    private void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getApkHash() {
        return apkHash;
    }

    void setApkHash(String hash) {
        this.apkHash = hash;
    }

    public String getApkPath() {
        return this.apkPath;
    }

    void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    public int getVersionCode() {
        return versionCode;
    }

    private void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    void setProgressNotifier(ProgressNotifier progressNotifier) {
        this.progressNotifier = progressNotifier;
    }

    void setApkMeta(ApkMeta apkMeta) {
        this.apkMeta = apkMeta;
        setPackageName(apkMeta.getPackageName());
        setVersionCode(apkMeta.getVersionCode().intValue());
        // Missing SDK strings become 0, so a null min SDK gives minSdkVersion 0. Present strings
        // are parsed with Integer.valueOf, and a non-numeric one throws NumberFormatException.
        setTargetSdkVersion(apkMeta.getTargetSdkVersion() != null
            ? Integer.valueOf(apkMeta.getTargetSdkVersion()) : 0);
        setMinSdkVersion(apkMeta.getMinSdkVersion() != null ? Integer.valueOf(apkMeta.getMinSdkVersion()) : 0);
    }

    void setApkParser(ApkParser apkParser) {
        this.apkParser = apkParser;
    }

    @Override
    public AppReport call() throws ScanAbortedException {
        Stats.start();

        progressNotifier.notifyProgress(packageName, ScanPhase.BAKSMALI, null);

        AppReport appReport = new AppReport();
        long tsStart = System.currentTimeMillis();

        // This one iterator is shared by prepare, preScan and analyze, and each of them resets it
        // per round. writeMetaToReport reads its per-dex metadata at the end.
        DexIterator dexIterator = new DexIterator(apkPath);

        // set APK related meta, which is constant for every analyzer
        for (final Analyzer a : analyzers) {
            // Resources are handed out before any phase runs, so every later phase can rely on
            // them being set.
            initializeAnalyzer(a);
        }

        // get amount of dex files and total classes for scan to configure
        // analysis rounds and settings for analyzers
        prepare(dexIterator);

        // --> dex file generated --> iterate over classes
        preScan(dexIterator);

        onPrescanFinished();

        // main analysis
        analyze(dexIterator);

        // e.g. data flow analysis
        postProcess();

        // write reports
        getResults(appReport);

        // The reset runs after getResults, so every report is taken before the shared bit set pool
        // is reset.
        BitSetPool.getInstance().fullReset();

        writeMetaToReport(tsStart, appReport, dexIterator);

        Stats.finish();
        return appReport;
    }

    private void getResults(AppReport appReport) {
        for (final Analyzer a : analyzers) {
            // Reports are added in the order of the analyzers list.
            appReport.add(a.getReport());
        }
    }

    /**
     * Delegation to analyzers, if they need post processing
     */
    private void postProcess() {
        // The round count is the maximum over all analyzers. With analyzers asking for 2 and 0
        // rounds there are 2 rounds, and the second analyzer is skipped in both because round i
        // only calls analyzers whose count exceeds i.
        int rounds = 0;
        for (final Analyzer a : analyzers) {
            rounds = Math.max(a.getPostProcessRounds(), rounds);
        }
        for (int i = 0; i < rounds; i++) {
            progress(ScanPhase.PATH_SEARCH, i, rounds);
            for (final Analyzer a : analyzers) {
                if (a.getPostProcessRounds() > i) {
                    CoreUtil.checkInterrupted();
                    a.postProcess(i);
                    CoreUtil.checkInterrupted();
                }
            }
        }
    }

    /**
     * Delegate logic to analyzers
     */
    private void analyze(DexIterator dexIterator) {
        Stats.start();
        dexIterator.reset();
        int rounds = 0;
        progress(ScanPhase.SCAN_CLASSES);

        for (final Analyzer a : analyzers) {
            rounds = Math.max(a.getAnalysisRounds(), rounds);
        }
        // This stays false unless some round gets a non-null DexFile from the iterator. With zero
        // analysis rounds no dex is read at all, so the check after the loop throws as well.
        boolean dexRead = false;
        for (int i = 0; i < rounds; i++) {
            dexIterator.reset();
            int done = 0;
            // The total counts classes across all dex files, and done keeps running across every
            // dex of the round, so progress spans the whole round.
            int total = dexIterator.getNumberOfClasses();
            while (dexIterator.hasNext()) {
                CoreUtil.checkInterrupted();
                DexFile df = dexIterator.next();
                CoreUtil.checkInterrupted();
                // A null from the iterator is treated as an unreadable dex and skipped without
                // ending the round.
                if (df == null) continue;
                dexRead = true;

                for (final Analyzer a : analyzers) {
                    // Within each round, dex-level analyzers see the whole DexFile before its
                    // classes are handed to class analyzers.
                    if (a instanceof DexAnalyzer && a.getAnalysisRounds() > i) {
                        CoreUtil.checkInterrupted();
                        ((DexAnalyzer) a).analyzeDex(df, i);
                    }
                }
                int classes = df.ClassDefsSection.getItems().size();
                for (int k = 0; k < classes; k++) {
                    progress(ScanPhase.SCAN_CLASSES, done, total, i, rounds);
                    done++;
                    ClassDefItem cdi = df.ClassDefsSection.getItems().get(k);
                    for (final Analyzer a : analyzers) {
                        if (a instanceof ClassAnalyzer) {
                            // The dex file count is set again for every class, whatever the
                            // analyzer's round count. The actual analysis below is gated by that
                            // count.
                            if (a instanceof AbstractClassAnalyzer) {
                                ((AbstractClassAnalyzer) a).setDexFileAmount(dexIterator.getNumberOfDexFiles());
                            }
                            if (a.getAnalysisRounds() > i) {
                                CoreUtil.checkInterrupted();
                                ((ClassAnalyzer) a).analyzeClass(cdi, i);
                            }
                        }
                    }
                }
            }
        }
        // An unreadable dex is skipped, but a scan that read no code at all has no result.
        if (!dexRead) {
            // Reached when all rounds read no dex, whether because every dex was unreadable or
            // because no round ran at all.
            throw new DexFile.NoClassesDexException("No readable dex in " + apkPath);
        }

        Stats.finish();
    }

    private void onPrescanFinished() {
        for (final Analyzer a : analyzers) {
            a.onPreProcessFinished();
        }
    }

    /**
     * first round over classes, call all analyzers
     */
    private void preScan(DexIterator dexIterator) {
        dexIterator.reset();
        int rounds = 0;
        // This mirrors analyze but uses the pre-scan round counts and methods. It does not track
        // whether any dex was read, so unreadable input passes this phase silently.
        progress(ScanPhase.BAKSMALI);

        for (final Analyzer a : analyzers) {
            rounds = Math.max(a.getPreScanRounds(), rounds);
        }
        for (int i = 0; i < rounds; i++) {
            dexIterator.reset();
            int done = 0;
            int total = dexIterator.getNumberOfClasses();
            while (dexIterator.hasNext()) {
                CoreUtil.checkInterrupted();
                DexFile df = dexIterator.next();
                CoreUtil.checkInterrupted();
                if (df == null) continue;
                for (Analyzer a : analyzers) {
                    if (a instanceof DexAnalyzer && a.getPreScanRounds() > i) {
                        CoreUtil.checkInterrupted();
                        ((DexAnalyzer) a).preScanDex(df, i);
                    }
                }
                int classes = df.ClassDefsSection.getItems().size();
                for (int k = 0; k < classes; k++) {
                    progress(ScanPhase.BAKSMALI, done, total, i, rounds);
                    done++;
                    ClassDefItem cdi = df.ClassDefsSection.getItems().get(k);
                    for (Analyzer a : analyzers) {
                        // Class analyzers are filtered here by their own pre-scan count, so round
                        // i reaches only those asking for more than i rounds.
                        if (a instanceof ClassAnalyzer && a.getPreScanRounds() > i) {
                            CoreUtil.checkInterrupted();
                            ((ClassAnalyzer) a).preScanClass(cdi, i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every analyzer gets the class count summed over all dex files. AbstractClassAnalyzer
     * instances first also receive the number of dex files.
     */
    private void prepare(DexIterator dexIterator) {
        for (Analyzer a : analyzers) {
            if (a instanceof AbstractClassAnalyzer) {
                ((AbstractClassAnalyzer) a).setDexFileAmount(dexIterator.getNumberOfDexFiles());
            }
            a.prepare((dexIterator.getNumberOfClasses()));
        }
    }

    /**
     * Write timing, app and memory meta data to the report
     */
    private void writeMetaToReport(long tsStart, AppReport appReport, DexIterator dexIterator) {
        // calculate some stats
        appReport.setTimestampStart(tsStart);
        appReport.setTimestampEnd(System.currentTimeMillis());

        appReport.setApkHash(apkHash);
        appReport.setPackageName(packageName);
        appReport.setVersionCode(versionCode);
        // The long file length is narrowed to int. File.length returns 0 when the path does not
        // exist.
        appReport.setAppSize((int) new File(apkPath).length());
        // compute general meta
        computeDexMeta(appReport, dexIterator);

        // These figures are JVM-wide values read when the scan ends, not memory used by this scan
        // alone.
        Runtime rt = Runtime.getRuntime();
        appReport.setFreeMemory(rt.freeMemory());
        appReport.setTotalMemory(rt.totalMemory());
    }

    /**
     * The per-dex "dexfile_size" and "dexfile_data_section_size" values are summed over all
     * entries, so dex files of 1000 and 500 bytes give 1500. When the meta table is null only a
     * warning is logged, and both report sizes stay unset.
     */
    private void computeDexMeta(AppReport appReport, DexIterator dexIterator) {
        Map<String, Map<String, Long>> meta = dexIterator.getMeta();
        if (meta == null) {
            LOGGER.warn("Dex file meta table is null");

        } else {
            long dexFileSize = 0L;
            long dexDataSize = 0L;
            for (String dexEntry : meta.keySet()) {
                Map<String, Long> dexMeta = meta.get(dexEntry);
                dexFileSize += dexMeta.get("dexfile_size");
                dexDataSize += dexMeta.get("dexfile_data_section_size");
            }
            appReport.setClassesDexFileSize(dexFileSize);
            appReport.setClassesDexDataSize(dexDataSize);
        }
    }

    /**
     * Set application wide resources for an analyzer
     */
    private void initializeAnalyzer(Analyzer a) {
        a.setApkMeta(apkMeta);
        a.setApkManifest(apkManifest);
        a.setApkPath(apkPath);
        a.setApkParser(apkParser);
        a.setDataFlowParserBuilder(dataFlowParserBuilder);
    }

    void setDataFlowParserBuilder(DataFlowParserBuilder dataFlowParserBuilder) {
        this.dataFlowParserBuilder = dataFlowParserBuilder;
    }

    public DataFlowParserBuilder getDataFlowParserBuilder() {
        return dataFlowParserBuilder;
    }

    public String getApkManifest() {
        return apkManifest;
    }

    void setApkManifest(String apkManifest) {
        this.apkManifest = apkManifest;
    }

    /**
     * Converts a count within one round into a count over all rounds. With 200 classes, 3 rounds,
     * round 1 and done 50, the notifier receives 250 of 600.
     */
    void progress(ScanPhase phase, int done, int total, int round, int rounds) {
        int actualDone = done + (round * total);
        int actualTotal = total * rounds;
        progress(phase, actualDone, actualTotal);
    }

    void progress(ScanPhase phase, int done, int total) {
        this.progressNotifier.notifyProgress(this.packageName, phase, done, total, null);
    }

    /**
     * Sends only the phase, with no counts, for the moment a phase starts.
     */
    void progress(ScanPhase phase) {
        this.progressNotifier.notifyProgress(this.packageName, phase, null);
    }
}
