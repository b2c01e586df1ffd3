/*
 * Runs one APK scan on a background thread and hands back its AppReport. AppScanBuilder fills an
 * AppScan with the APK path, parser, manifest, metadata, hash, data-flow builder and progress
 * notifier, then registers analyzer instances. scan copies all of these into an AppScanCallable,
 * submits it to a single-thread executor and blocks until the result arrives. abort can interrupt
 * that executor from another thread.
 */
package de.dorlaza.androlyzer.core.scan;

import de.dorlaza.androlyzer.core.analyzer.Analyzer;
import de.dorlaza.androlyzer.dfg.DataFlowParserBuilder;
import de.dorlaza.androlyzer.util.ProgressNotifier;
import de.dorlaza.androlyzer.util.Stats;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import net.dongliu.apk.parser.ApkParser;
import net.dongliu.apk.parser.bean.ApkMeta;

import org.apache.log4j.Logger;
import org.jf.dexlib.DexFile;

public class AppScan {

    private static final Logger LOGGER = Logger.getLogger(AppScan.class);
    private final List<Analyzer> analyzers;
    private final ExecutorService executorService;
    private String apkPath;
    private ProgressNotifier progressNotifier;
    private ApkParser apkParser;
    private DataFlowParserBuilder dataFlowParserBuilder;
    private String apkHash;
    private ApkMeta apkMeta;
    private String apkManifest;
    private String packageName;
    private int versionCode;

    AppScan(int numberOfThreads) {
        // The scan's task runs on a single worker thread.
        executorService = Executors.newSingleThreadExecutor();
        analyzers = new ArrayList<>();
    }

    public String getPackageName() {
        return packageName;
    }

    private void setPackageName(final String packageName) {
        this.packageName = packageName;
    }

    public String getApkHash() {
        return apkHash;
    }

    void setApkHash(final String hash) {
        this.apkHash = hash;
    }

    public String getApkPath() {
        return apkPath;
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


    /**
     * Also sets the package name and version code, so it must run before registerAnalyzer, which
     * keys each progress delegate by package name. The version code is unboxed and narrowed to
     * int, so the metadata needs a non-null version code.
     */
    void setApkMeta(final ApkMeta apkMeta) {
        this.apkMeta = apkMeta;

        LOGGER.debug(apkMeta);

        setPackageName(apkMeta.getPackageName());
        setVersionCode(apkMeta.getVersionCode().intValue());
    }


    /**
     * Needs setProgressNotifier to have run first, since the delegate is obtained from the
     * notifier for this package name and analyzer class.
     */
    void registerAnalyzer(Analyzer analyzer) {
        analyzer.setProgressDelegate(progressNotifier.getDelegate(packageName, analyzer.getClass()));
        analyzers.add(analyzer);
    }

    /**
     * Blocks until the task ends. Returns null when the task failed or the wait was interrupted;
     * an APK without a readable dex is thrown on to the caller. Stats.finish runs in every case.
     */
    public AppReport scan() {
        Stats.start();
        AppReport appReport = null;

        AppScanCallable callable = new AppScanCallable();
        callable.setApkPath(apkPath);
        callable.setApkParser(apkParser);
        callable.setAnalyzers(analyzers);
        callable.setApkHash(apkHash);
        callable.setApkManifest(apkManifest);
        callable.setApkMeta(apkMeta);
        callable.setDataFlowParserBuilder(dataFlowParserBuilder);
        callable.setProgressNotifier(progressNotifier);

        // Because the executor is shut down right after this submit, each AppScan runs scan once;
        // the executor accepts no later task.
        Future<AppReport> result = executorService.submit(callable);
        // The worker thread ends once this task is done.
        executorService.shutdown();

        try {
            appReport = result.get();

        } catch (final RejectedExecutionException e) {
            LOGGER.warn(e.getMessage(), e);
        } catch (final InterruptedException e) {
            LOGGER.warn(e.getMessage(), e);
        } catch (final ExecutionException e) {
            LOGGER.warn(e.getMessage(), e);
            // Only a missing classes.dex escapes to the caller, unwrapped from the
            // ExecutionException. Stats.finish is called here because the throw skips the shared
            // call below; throwing it without a throws clause means it is unchecked.
            if (e.getCause() instanceof DexFile.NoClassesDexException) {
                Stats.finish();
                throw (DexFile.NoClassesDexException) e.getCause();
            }
        }

        Stats.finish();

        return appReport;
    }

    /**
     * shutdownNow interrupts the worker thread. The running task ends early only if it reacts to
     * the interruption, and scan stays blocked in get until the task ends.
     */
    public void abort() {
        LOGGER.warn("Scan abort requested");
        executorService.shutdownNow();
    }

    public ApkParser getApkParser() {
        return apkParser;
    }

    public void setApkParser(ApkParser apkParser) {
        this.apkParser = apkParser;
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

    void setApkManifest(final String apkManifest) {
        this.apkManifest = apkManifest;
    }
}
