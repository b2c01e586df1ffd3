/*
 * Runs one app's scan on its own thread and reports the outcome to a TaskCallback. The constructor
 * looks up the AppEntry on the calling thread. run() builds an AppScan, runs it, stores the
 * report, checks policy, may upload the report, and posts onSuccess or onFailure through a
 * main-looper Handler. interrupt(), called from another thread, sets aborted and aborts the built
 * scan, and the volatile scan and aborted fields carry that state between the two threads.
 */
package de.dorlaza.androlyzer.client.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.dorlaza.androlyzer.client.database.AndroidGraphDBFactory;
import de.dorlaza.androlyzer.client.database.AppEntry;
import de.dorlaza.androlyzer.client.database.DatabaseAdapter;
import de.dorlaza.androlyzer.client.util.ErrorReporter;
import de.dorlaza.androlyzer.client.util.ProgressManager;
import de.dorlaza.androlyzer.client.util.ServerBinding;
import de.dorlaza.androlyzer.client.util.Util;
import de.dorlaza.androlyzer.core.scan.AppReport;
import de.dorlaza.androlyzer.core.scan.AppScan;
import de.dorlaza.androlyzer.core.scan.AppScanBuilder;
import de.dorlaza.androlyzer.dfg.DataFlowParserBuilder;
import de.dorlaza.androlyzer.util.ScanPhase;
import de.dorlaza.androlyzer.util.Stats;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import net.dongliu.apk.parser.bean.ApkMeta;

import org.apache.log4j.Logger;

class ScanTaskThread extends Thread {
    private static final Logger LOGGER = Logger.getLogger(ScanTaskThread.class);
    /**
     * Posting through this Handler runs the onSuccess and onFailure callbacks on the main thread,
     * not on the scan thread.
     */
    private static final Handler MAIN_THREAD =  new Handler(Looper.getMainLooper());
    /**
     * Stays null until getAppReport has built the scan; volatile so that interrupt(), running on
     * another thread, sees the built instance.
     */
    private volatile AppScan scan = null;
    private AppEntry app;
    private TaskCallback callback;
    private final long appId;
    private final boolean upload;
    private volatile boolean aborted = false;

    /**
     * The lookup runs on the thread that creates this object, so a missing app surfaces as
     * AppNotFoundException before any thread is started.
     */
    ScanTaskThread(TaskCallback callback, long appId, boolean upload)
            throws AppEntry.AppNotFoundException {
        //search for app
        app = AppEntry.getAppEntry(callback.getContext(), appId);
        this.callback = callback;
        this.appId = appId;
        this.upload = upload;
    }

    @Override
    public void run() {
        if (this.app == null || this.app.isUnscannable()) {
            postFailure();
            return;
        }

        // An exception escaping scan() is reported, and the app is marked as pre-scan failed with
        // the current version code. SyncService does not order a pre-scan for such an app while
        // that code is at least the running version code.
        try {
            scan();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            new ErrorReporter(callback.getContext(), ScanTaskThread.class.getName(), this.app)
                    .setExceptionMessage(e.getMessage())
                    .setException(e).send();
            this.app.setPreScanFailed(true);
            this.app.setPreScanFailedWithAndrolyzerVersionCode(Util.getAndrolyzerVersionCode(callback.getContext()));
            this.app.store();
            postFailure();
        }
        // A stopped scan clears its phase itself: TaskService no longer holds its task to mark it.
        if (aborted) {
            ProgressManager.getInstance(callback.getContext())
                    .notifyProgress(app.getPackageName(), ScanPhase.NONE, null);
        }
    }

    private void postFailure() {
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure("Scanning of app " + appId + " failed.",
                        2);
            }
        });
    }

    /**
     * With a report it sets FINALIZING, stores the report, checks policy and posts success;
     * without one it posts failure unless the scan was aborted.
     */
    private void scan() {
        LOGGER.info("Next app in scan queue is " + app.getPackageName() + "(id: "
                + app.getId() + ")");
        Context ctx = callback.getContext();
        AppScanBuilder scanBuilder = getAppScanBuilder(this.app, ctx);
        DatabaseAdapter db = DatabaseAdapter.getInstance(ctx);
        ProgressManager p = ProgressManager.getInstance(ctx);
        // --------------CALL SCANNER-------------------------------
        AppReport r = getAppReport(scanBuilder);
        // ---------------------------------------------------------
        if (r != null) {
            p.notifyProgress(this.app.getPackageName(), ScanPhase.FINALIZING, null);
            db.insertReport(r, this.app);
            // The span between the report's end and start timestamps is multiplied by 1,000,000
            // before formatting, so a span of 1500 is passed as 1,500,000,000.
            String time = Stats.smartTimeFormat((r.getTimestampEnd() - r.getTimestampStart()) * 1_000_000L);
            LOGGER.info("Scan for " + app.getPackageName() + " has taken " + time);

            LOGGER.debug("Analysis done - Checking policy");
            Util.checkPolicy(ctx, app.getId());

            // Upload needs the constructor's upload flag and both settings; a failed upload is
            // only logged and success is still posted.
            if (upload && Util.isCommunicationAllowed(ctx) && Util.isSyncAllowed(ctx)) {
                ServerBinding srv = new ServerBinding(ctx);
                if( srv.putReport(this.app))
                    LOGGER.debug("Successfully uploaded report for " + this.app);
                else
                    LOGGER.warn("Report upload failed for " + this.app);
            }
            postSuccess();
        } else if (!aborted) {
            // A missing report counts as failure only when not aborted; an aborted scan posts
            // neither callback, and run() resets its phase to NONE.
            postFailure();
        }
        Runtime.getRuntime().gc();

    }


    @Override
    public void interrupt() {
        // This replaces Thread.interrupt: no interrupt flag is set. It aborts a scan that has
        // already been built; one not built yet is not run.
        aborted = true;
        if (scan != null) {
            LOGGER.warn("Aborting app scan");
            scan.abort();
        }
    }

    /**
     * Checked exceptions from building or running the scan are logged and yield null, which scan()
     * treats as failure; unchecked ones propagate to run().
     */
    private AppReport getAppReport(AppScanBuilder scanBuilder) {
        AppReport r = null;

        try {

            // scan is assigned before aborted is read, while interrupt() sets aborted before
            // reading scan, so whichever runs first, either this check skips scan() or interrupt()
            // finds the built scan and aborts it.
            scan = scanBuilder.build();
            if (!aborted)
                r = scan.scan();


        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            LOGGER.error(e.getMessage(), e);
        } catch (InstantiationException e) {
            LOGGER.error(e.getMessage(), e);
        }

        return r;
    }

    private void postSuccess() {
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess("Successfully scanned " + app.getPackageName(),
                        2);
            }
        });
    }

    /**
     * Configures but does not build the scanner: the APK hash, verified APK path, ProgressManager
     * and fallback ApkMeta are set before the default analyzers.
     */
    private static AppScanBuilder getAppScanBuilder(AppEntry app, Context context) {
        ProgressManager p = ProgressManager.getInstance(context);
        AppScanBuilder scanBuilder = new AppScanBuilder();
        AndroidGraphDBFactory dbFactory = new AndroidGraphDBFactory(context);
        ApkMeta fallbackMeta = Util.apkMetaForPackage(app.getPackageName(), context);
        DataFlowParserBuilder dfgBuilder = new DataFlowParserBuilder();
        dfgBuilder.setGraphDBFactory(dbFactory);
        scanBuilder.setDataFlowParserBuilder(dfgBuilder)
                .setApkHash(app.getChecksum())
                .setApkPath(app.getVerifiedAPKPath())
                .registerProgressNotifier(p)
                .setFallbackApkMeta(fallbackMeta)
                .setUpDefaultAnalyzers();

        return scanBuilder;
    }
}
