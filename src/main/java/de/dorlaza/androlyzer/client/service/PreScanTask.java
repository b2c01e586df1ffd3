/*
 * Pre-scans one app's APK with AppPreScan and stores whether it looks dangerous, as a persistent
 * tape task run on the callback's thread pool. While it runs, the ProgressManager shows the app in
 * the PRE_SCAN phase. The phase moves to NONE on success or on a scan that is not needed, and to
 * DONE after a dex parse failure or an out-of-memory error. A dex failure is stored with the
 * current androlyzer version code, so the pre-scan is not retried until that code rises. Callback
 * results are posted to the main thread with the pre-scan queue number.
 */
package de.dorlaza.androlyzer.client.service;

import android.os.Handler;
import android.os.Looper;

import de.dorlaza.androlyzer.client.database.AppEntry;
import de.dorlaza.androlyzer.client.util.ApplicationIterator;
import de.dorlaza.androlyzer.client.util.ErrorReporter;
import de.dorlaza.androlyzer.client.util.ProgressManager;
import de.dorlaza.androlyzer.client.util.Util;
import de.dorlaza.androlyzer.core.prescan.AppPreScan;
import de.dorlaza.androlyzer.util.ScanPhase;

import java.util.UUID;

import net.dongliu.apk.parser.bean.ApkMeta;

import org.apache.log4j.Logger;
import org.jf.dexlib.util.ExceptionWithContext;

public class PreScanTask implements CancellableTask {

    private static final long serialVersionUID = 3250057065012103303L;
    private static final Logger LOGGER = Logger.getLogger(PreScanTask.class);
    private static final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());
    /**
     * Package-private so QueueManager.enqueue can read it.
     */
    long appId;
    private String id;

    public PreScanTask(long appId) {
        this.appId = appId;
        this.id = UUID.randomUUID().toString();
    }

    @Override
    public void cancel() {
        LOGGER.debug("Trying to cancel PreScan task for app #" + appId);

    }

    @Override
    public String getId() {

        return id;
    }

    @Override
    public void execute(final TaskCallback callback) {
        callback.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {

                ProgressManager p = ProgressManager.getInstance(callback.getContext());

                AppEntry app = null;
                try {
                    app = AppEntry.getAppEntry(callback.getContext(), appId);
                    // && binds tighter than ||: the task skips when the app is verified
                    // unscannable, or when its pre-scan failed under a version code at least as
                    // high as the current one. For example, a failure at 12 with current 12 skips,
                    // but with current 13 the app is tried again.
                    if (app.isVerifiedUnscannable()
                            || app.isPreScanFailed()
                            && (app.getPreScanFailedWithAndrolyzerVersionCode() >= Util
                            .getAndrolyzerVersionCode(callback.getContext()))) {
                        LOGGER.error("Skip PreScan of app: " + app.getTitle());
                        // This exit comes before PRE_SCAN is set, so no progress phase needs
                        // resetting.
                        onFailure(callback, appId);
                        return;
                    }

                    // mark the app as being pre-scanned
                    p.notifyProgress(app.getPackageName(), ScanPhase.PRE_SCAN,
                            null);
                    LOGGER.debug("notifyProgress with ScanPhase.PRE_SCAN called");

                    // Apps that already have an answer are not rescanned: a stored dangerous flag
                    // from pre-scan version 3 or later, an existing report or local report, or a
                    // failure that is still current. For example, a flag from version 2 falls
                    // through and is computed again.
                    if (app.isPreScanDangerous() != null
                            && app.getPreScanVersion() >= 3
                            || app.hasReport()
                            || app.hasLocalReport()
                            || (app.isPreScanFailed() && (app
                            .getPreScanFailedWithAndrolyzerVersionCode() >= Util
                            .getAndrolyzerVersionCode(callback.getContext())))) {
                        // The package-name overload also resets the progress phase to NONE.
                        onFailure(app.getPackageName(), p, callback);
                    } else {

                        try {
                            if (app.getPreScanVersion() < 3) {
                                LOGGER.debug("prescan version "
                                        + app.getPreScanVersion()
                                        + " older => re-prescan with version 3");
                            }

                            // Metadata is read for the installed package, while the scan itself
                            // reads the stored APK path.
                            ApkMeta apkMeta = Util.apkMetaForPackage(
                                    app.getPackageName(),
                                    callback.getContext());

                            AppPreScan preScan = new AppPreScan(app
                                    .getAPKPath(), apkMeta);
                            LOGGER.debug("preScan for " + app.getPackageName());

                            // Blacklisted packages are recorded as not dangerous without running
                            // the scan, but they still get version 3 and a success result.
                            if (!ApplicationIterator.isInBlacklist(app
                                    .getPackageName())) {
                                boolean result = preScan.getPreScanResult();
                                app.setPreScanDangerous(result);

                                LOGGER.debug("Result is: " + result);

                            } else {
                                LOGGER.warn("App: "
                                        + app.getPackageName()
                                        + " is black listed! Skipping Prescan.");
                                app.setPreScanDangerous(false);
                            }

                            // Stamped on both branches, so the check above treats this app as up
                            // to date next time.
                            app.setPreScanVersion(3);
                            app.store();

                            onSuccess(app, p, callback);
                        } catch (ExceptionWithContext ewc) {
                            LOGGER.error(ewc.getMessage());

                            app.setPreScanFailed(true);
                            app.setPreScanFailedWithAndrolyzerVersionCode(Util
                                    .getAndrolyzerVersionCode(callback.getContext()));
                            app.store();

                            p.notifyProgress(app.getPackageName(),
                                    ScanPhase.DONE, null);

                            new ErrorReporter(callback.getContext(),
                                    PreScanTask.class.getName(), app)
                                    .setExceptionMessage(ewc.getMessage())
                                    .setStackTrace(ewc.getStackTrace())
                                    .send();

                            onFailure(callback, appId);
                        }
                    }
                } catch (AppEntry.AppNotFoundException anfe) {
                    LOGGER.error(anfe.getMessage());
                    onFailure(callback, appId);
                } catch (OutOfMemoryError e) {
                    LOGGER.error(e.getMessage());
                    if (app != null) {
                        p.notifyProgress(app.getPackageName(), ScanPhase.DONE, null);
                    }
                    onFailure(callback, appId);
                }
            }
        });
    }

    /**
     * Runs on the main thread, so the callback and the progress reset to NONE follow the stored
     * result together.
     */
    private void onSuccess(final AppEntry app, final ProgressManager p,
                           final TaskCallback callback) {
        MAIN_THREAD.post(new Runnable() {

            @Override
            public void run() {
                callback.onSuccess("Successfully pre-scanned " + app.getTitle(),
                        QueueManager.PRE_SCAN_QUEUE_NUMBER);
                p.notifyProgress(app.getPackageName(), ScanPhase.NONE, null);
                LOGGER.debug("notifyProgress with ScanPhase.NONE called");
            }
        });
    }

    private void onFailure(final String appPackageName,
                           final ProgressManager p, final TaskCallback callback) {
        MAIN_THREAD.post(new Runnable() {

            @Override
            public void run() {
                callback.onFailure("PreScan of " + appPackageName
                        + " not necessary.", QueueManager.PRE_SCAN_QUEUE_NUMBER);
                p.notifyProgress(appPackageName, ScanPhase.NONE, null);
            }
        });
    }

    /**
     * Reports only and leaves the progress phase unchanged.
     */
    private void onFailure(final TaskCallback callback, final long appId) {
        MAIN_THREAD.post(new Runnable() {

            @Override
            public void run() {
                callback.onFailure("PreScan of " + appId
                        + " not possible because app is unscannable.",
                        QueueManager.PRE_SCAN_QUEUE_NUMBER);
            }
        });

    }

}
