/*
 * Owns the three process-wide tape task queues for checksum, pre-scan and scan tasks. Each is
 * backed by a file in the app's files directory and created lazily on first use under the class
 * lock. Queue numbers select a queue in getTaskQueue and tag task callbacks. Each queue's listener
 * starts TaskService when a task is added, so adding work also wakes the service. A queue file
 * that fails on opening is deleted and recreated empty, and its stored tasks are lost. The enqueue
 * methods add nothing to a queue themselves; they send TaskService an intent describing the task.
 */
package de.dorlaza.androlyzer.client.service;

import android.content.Context;
import android.content.Intent;

import com.squareup.tape.FileException;
import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.ObjectQueue;
import com.squareup.tape.SerializedConverter;
import com.squareup.tape.TaskQueue;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class QueueManager {

    public static final String CHECKSUM_QUEUE_FILENAME = "checksum_task_queue";
    public static final String PRE_SCAN_QUEUE_FILENAME = "pre_scan_task_queue";
    public static final String SCAN_QUEUE_FILENAME = "scan_task_queue";
    /**
     * Numbers 1 to 3 select a queue in getTaskQueue and are passed back in task callbacks to tell
     * the queues apart.
     */
    protected static final int CHECKSUM_QUEUE_NUMBER = 1;
    private static final Logger LOGGER = Logger.getLogger(QueueManager.class);
    public static final int SCAN_QUEUE_NUMBER = 2;
    public static final int PRE_SCAN_QUEUE_NUMBER = 3;
    private static TaskQueue<ChecksumTask> checksumTaskQueue;
    private static TaskQueue<PreScanTask> preScanTaskQueue;
    private static ScanTaskQueue scanTaskQueue;

    /**
     * Any number other than 1, 2 or 3 falls through the switch and returns null.
     */
    public static TaskQueue<? extends CancellableTask> getTaskQueue(
            int queueNumber, Context ctx) {
        TaskQueue<? extends CancellableTask> queue = null;
        switch (queueNumber) {
            case CHECKSUM_QUEUE_NUMBER:
                queue = getChecksumQueue(ctx);
                break;
            case SCAN_QUEUE_NUMBER:
                queue = getScanQueue(ctx);
                break;
            case PRE_SCAN_QUEUE_NUMBER:
                queue = getPreScanQueue(ctx);
                break;
        }

        return queue;
    }

    static synchronized TaskQueue<ChecksumTask> getChecksumQueue(
            final Context ctx) throws RuntimeException {
        if (checksumTaskQueue == null) {
            // SerializedConverter stores tasks with Java serialization, which is why the task
            // classes carry serialVersionUID values.
            FileObjectQueue.Converter<ChecksumTask> converter = new SerializedConverter<ChecksumTask>();
            FileObjectQueue<ChecksumTask> foq = null;
            File queueFile = new File(ctx.getFilesDir(), CHECKSUM_QUEUE_FILENAME);
            try {
                try {
                    foq = new FileObjectQueue<ChecksumTask>(queueFile, converter);
                } catch (AssertionError e) {
                    if (queueFile.delete()) {
                        foq = new FileObjectQueue<ChecksumTask>(queueFile, converter);
                    } else {
                        LOGGER.error("Could not recover queue in "
                                + queueFile.getAbsolutePath());
                    }
                }
                checksumTaskQueue = new TaskQueue<ChecksumTask>(foq);
                checksumTaskQueue.setListener(new ObjectQueue.Listener<ChecksumTask>() {

                    @Override
                    public void onAdd(ObjectQueue<ChecksumTask> queue,
                                      ChecksumTask task) {
                        LOGGER.debug("checksumTaskQueue onAdd");
                        // Adding a task starts TaskService, so callers need not start it
                        // themselves; a repeated startService call reaches the service that is
                        // already running.
                        ctx.startService(new Intent(ctx, TaskService.class));

                    }

                    @Override
                    public void onRemove(ObjectQueue<ChecksumTask> queue) {
                        LOGGER.debug("checksumTaskQueue onRemove");

                    }
                });

            } catch (IOException e) {
                throw new RuntimeException("Unable to create checksum file queue.",
                        e);
            }
        }
        return checksumTaskQueue;
    }

    public static synchronized ScanTaskQueue getScanQueue(final Context ctx)
            throws RuntimeException {
        if (scanTaskQueue == null) {
            FileObjectQueue.Converter<ScanTask> converter = new SerializedConverter<ScanTask>();
            File queueFile = new File(ctx.getFilesDir(),
                    SCAN_QUEUE_FILENAME);
            try {
                // Unlike the other two queues, the scan queue is also probed by reading its head,
                // which catches damage that only shows when an entry is read.
                FileObjectQueue<ScanTask> foq = getScanTaskFOQ(converter, queueFile);
                scanTaskQueue = new ScanTaskQueue(foq);
                scanTaskQueue.setListener(new ObjectQueue.Listener<ScanTask>() {

                    @Override
                    public void onAdd(ObjectQueue<ScanTask> queue,
                                      ScanTask task) {
                        LOGGER.trace("scanTaskQueue onAdd");
                        ctx.startService(new Intent(ctx,
                                TaskService.class));
                    }

                    @Override
                    public void onRemove(ObjectQueue<ScanTask> queue) {
                        LOGGER.trace("scanTaskQueue onRemove");

                    }
                });
            } catch (IOException e) {
                throw new RuntimeException("Unable to create scan file queue.",
                        e);
            }
        }
        return scanTaskQueue;
    }

    private static FileObjectQueue<ScanTask> getScanTaskFOQ(FileObjectQueue.Converter<ScanTask> converter, File queueFile) throws IOException {
        FileObjectQueue<ScanTask> foq = null;
        try {
            foq = new FileObjectQueue<ScanTask>(queueFile, converter);
            // peek reads and converts the first entry, so a damaged entry fails here and not when
            // a task is taken later.
            foq.peek();
        } catch (AssertionError | FileException | EOFException e) {
            // The failed queue is closed before its file is deleted; foq is still null when the
            // constructor itself threw.
            if (foq != null) {
                foq.close();
            }
            foq = recoverQueue(converter, queueFile);
        }
        return foq;
    }

    private static FileObjectQueue<ScanTask> recoverQueue(FileObjectQueue.Converter<ScanTask> converter, File queueFile) throws IOException {
        FileObjectQueue<ScanTask> foq;
        // The queue is recreated when the file was deleted or was already gone; a file that still
        // exists after a failed delete is left in place, and null is returned.
        if (queueFile.delete() || !queueFile.exists()) {
            foq = new FileObjectQueue<ScanTask>(queueFile, converter);
        } else {
            foq = null;
            LOGGER.error("Could not recover queue in "
                    + queueFile.getAbsolutePath());
        }
        return foq;
    }

    static synchronized TaskQueue<PreScanTask> getPreScanQueue(final Context ctx)
            throws RuntimeException {
        if (preScanTaskQueue == null) {
            FileObjectQueue.Converter<PreScanTask> converter = new SerializedConverter<PreScanTask>();
            FileObjectQueue<PreScanTask> foq = null;
            File queueFile = new File(ctx.getFilesDir(), PRE_SCAN_QUEUE_FILENAME);
            try {
                try {
                    foq = new FileObjectQueue<PreScanTask>(queueFile, converter);
                } catch (AssertionError e) {
                    if (queueFile.delete()) {
                        foq = new FileObjectQueue<PreScanTask>(queueFile, converter);
                    } else {
                        LOGGER.error("Could not recover queue in "
                                + queueFile.getAbsolutePath());
                    }
                }

                preScanTaskQueue = new TaskQueue<PreScanTask>(foq);
                preScanTaskQueue.setListener(new ObjectQueue.Listener<PreScanTask>() {

                    @Override
                    public void onAdd(ObjectQueue<PreScanTask> queue,
                                      PreScanTask task) {
                        LOGGER.debug("preScanTaskQueue onAdd");
                        ctx.startService(new Intent(ctx, TaskService.class));

                    }

                    @Override
                    public void onRemove(ObjectQueue<PreScanTask> queue) {
                        LOGGER.debug("preScanTaskQueue onRemove");

                    }
                });

            } catch (IOException e) {
                throw new RuntimeException("Unable to create preScan file queue.",
                        e);
            }
        }
        return preScanTaskQueue;
    }

    /**
     * Only the app id and type flags go into the intent, not the task object, so the task's random
     * id is not carried over.
     */
    public static void enqueue(Context ctx, ChecksumTask task) {
        Intent i = new Intent(ctx, TaskService.class);
        i.putExtra("ENQUEUE", true);
        i.putExtra("CHECKSUM", true);
        i.putExtra("APPID", task.appId);
        ctx.startService(i);
    }

    /**
     * Scan intents also carry the upload and auto-start flags from the task.
     */
    public static void enqueue(Context ctx, ScanTask task) {
        Intent i = new Intent(ctx, TaskService.class);
        i.putExtra("ENQUEUE", true);
        i.putExtra("SCAN", true);
        i.putExtra("APPID", task.getAppId());
        i.putExtra("UPLOAD", task.getUpload());
        i.putExtra("AUTOSCANNED", task.isAutoStarted());
        ctx.startService(i);
    }

    public static void enqueue(Context ctx, PreScanTask task) {
        Intent i = new Intent(ctx, TaskService.class);
        i.putExtra("ENQUEUE", true);
        i.putExtra("PRESCAN", true);
        i.putExtra("APPID", task.appId);
        ctx.startService(i);
    }
}
