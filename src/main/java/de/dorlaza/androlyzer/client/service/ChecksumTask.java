/*
 * Computes and stores the SHA-1 checksum of one app's APK as a persistent tape task. execute loads
 * the AppEntry by id on the callback's thread pool and skips apps marked unscannable. It reuses a
 * checksum that is already stored, and otherwise hashes the file at the APK path and saves the
 * entry. Results are posted to the main thread through onSuccess or onFailure, tagged with the
 * checksum queue number.
 */
package de.dorlaza.androlyzer.client.service;

import android.os.Handler;
import android.os.Looper;

import de.dorlaza.androlyzer.client.database.AppEntry;
import de.dorlaza.androlyzer.core.util.ChecksumUtil;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.apache.log4j.Logger;

public class ChecksumTask implements CancellableTask {

    /**
     * Fixed so that tasks kept in the queue file through Java serialization stay readable.
     */
    private static final long serialVersionUID = 5375419568433249481L;
    private static final Logger LOGGER = Logger.getLogger(ChecksumTask.class);
    /**
     * Callback calls are posted to the main looper, because execute's work runs on a pool thread.
     */
    private static final Handler MAIN_THREAD = new Handler(
            Looper.getMainLooper());
    /**
     * Package-private so QueueManager.enqueue can read it directly.
     */
    long appId;
    private String id;

    public ChecksumTask(long appId) {
        this.appId = appId;
        // Random for each instance and not derived from appId, so two tasks for the same app have
        // different ids.
        this.id = UUID.randomUUID().toString();
    }

    @Override
    public void execute(final TaskCallback callback) {
        callback.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AppEntry app = AppEntry.getAppEntry(callback.getContext(),
                            appId);
                    // Unscannable apps fail at once without the file being read.
                    if (!app.isUnscannable()) {
                        if (app.getChecksum() != null) {
                            LOGGER.info("App already has a checksum");
                            onSuccess(callback, app.getTitle());
                        } else {
                            try {
                                LOGGER.info("Starting checksum calculation for "
                                        + app.getPackageName());
                                app.setChecksum(ChecksumUtil
                                        .getSHA1Checksum(app.getAPKPath()));
                                // A successful hash clears any earlier unscannable mark before the
                                // entry is stored.
                                app.setUnscannable(false);
                                app.store();
                                onSuccess(callback, app.getTitle());
                            } catch (NoSuchAlgorithmException e) {
                                LOGGER.fatal(e);
                                onFailure(callback, appId);
                            } catch (IOException e) {
                                app.setUnscannable(true);
                                app.store();
                                onFailure(callback, appId);
                            }
                        }
                    } else {
                        onFailure(callback, appId);
                    }
                } catch (AppEntry.AppNotFoundException anfe) {
                    LOGGER.error(anfe.getMessage());
                    onFailure(callback, appId);
                }
            }
        });
    }

    private void onSuccess(final TaskCallback callback,
                           final String appTitle) {
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess("Successfully calculated checksum of "
                        + appTitle, QueueManager.CHECKSUM_QUEUE_NUMBER);
            }
        });
    }

    private void onFailure(final TaskCallback callback, final long appId) {
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure("Checksum calculation of " + appId
                        + " failed.", QueueManager.CHECKSUM_QUEUE_NUMBER);
            }
        });
    }

    @Override
    public void cancel() {
        LOGGER.debug("Trying to cancel checksum task for app #" + appId);
    }

    @Override
    public String getId() {
        return id;
    }

}
