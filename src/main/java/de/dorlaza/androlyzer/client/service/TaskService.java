package de.dorlaza.androlyzer.client.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;

import com.squareup.tape.TaskQueue;

import de.dorlaza.androlyzer.client.database.AppEntry;
import de.dorlaza.androlyzer.client.util.ApplicationIterator;
import de.dorlaza.androlyzer.client.util.NotificationCenter;
import de.dorlaza.androlyzer.client.util.PowerStatusReceiver;
import de.dorlaza.androlyzer.client.util.ProgressManager;
import de.dorlaza.androlyzer.client.util.ProgressReceiver;
import de.dorlaza.androlyzer.client.util.SimpleTime;
import de.dorlaza.androlyzer.client.util.Util;
import de.dorlaza.androlyzer.util.ScanPhase;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.apache.log4j.Logger;

/**
 * This service manages the queues for the different tasks like checksumQueue, scanQueue and preScanQueue, depending on the intent.
 *
 */
public class TaskService extends Service implements TaskCallback {
	private static final Logger LOGGER;
	private static final int SCALE_FACTOR = 2;
	private PowerManager.WakeLock wakeLock;
	private boolean running;
	public static final String STOP_SINGLE = "STOP_SINGLE";
	public static final String STOP_SCANNING = "STOP_SCANNING";
	public static final String APPID = "APPID";
	public static final String AUTOSCANNED = "AUTOSCANNED";
	public static final String CHECKSUM = "CHECKSUM";
	public static final String SCAN = "SCAN";
	public static final String ENQUEUE = "ENQUEUE";
	public static final String STOP = "STOP";
	public static final String UPLOAD = "UPLOAD";
	public static final String PRESCAN = "PRESCAN";
	public static final String ALL_APPS = "ALL_APPS";
	public static final String ACTION_STATUS_VIEW_UPDATE = "de.dorlaza.androlyzer.client.STAT_VIEW_UPDATE";
	public static final String STATUS_TYPE = "status_type";
	public static final String STATUS_CHECKSUM = "Calculating_Checksums";
	public static final String STATUS_PRESCAN = "Prescanning";
	public static final String STATUS_SCAN = "Scanning";
	public static final String STATUS_SYNC = "Synchronizing";
	public static final String STATUS_DONE = "status_done";
	public static final String QUEUE_SIZE = "queue_size";
	public static final String QUEUE_DONE = "queue_done";
	public static final String QUEUE_DURATION = "queue_duration";
	public static final String STATUS_VIEW_STATUS = "status_view_status";
	public static final String STATUS_VIEW_TIME = "status_view_time";
	public static final String STATUS_VIEW_QUEUE_COUNT = "status_view_queue_count";
	public static final String CHECK_BATTERY_STATUS = "de.dorlaza.androlyzer.CHECK_BATTERY_STATUS";
	public static final String CURRENT_BATTERY_LEVEL = "currBattLv";
	private TaskQueue<ChecksumTask> checksumQueue;
	private TaskQueue<PreScanTask> preScanQueue;
	private ScanTaskQueue scanQueue;
	private ExecutorService threadPool;

	private String currentStatus = "";
	private HashMap<String, CancellableTask> runningTasks = new HashMap<String, CancellableTask>();

	// get notifications about current analysis status
	private ProgressReceiver progressReceiver = new NotifyingProgressReceiver();
	private ProgressManager progress;

	private long durationEstimate = 0;

	public static final int MSG_CUR_ANALYZING = 1;
	public static final int MSG_CUR_PROGRESS = 2;
	public static final int MSG_CUR_STATS = 3;

	final Messenger mMessenger = new Messenger(
			new IncomingHandler(new WeakReference<TaskService>(this)));

	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {

		LOGGER.debug("TaskService onStartCommand, running: " + this.running);

		if (intent != null) {

			if (intent.getBooleanExtra(ENQUEUE, false)) {
				enqueueToCorrespondingQueue(intent);
			} else if (intent.getBooleanExtra(STOP_SINGLE, false)) {
				stopSingleScanning(intent.getLongExtra(APPID, 0),
						intent.getBooleanExtra(STOP_SCANNING, false));
			} else {
				boolean scanAll = intent.getBooleanExtra(ALL_APPS, false);
				boolean stopScan = intent.getBooleanExtra(STOP, false);
				if (stopScan) {
					stopScanning();
				} else if (scanAll) {
					LOGGER.info("Start full scan");
					buildFullScanQueue();
				}
			}
			// This runs after every handled intent, so a newly enqueued task starts at once if
			// nothing is running.
			executeNext();
		} else { // = intent is null
			LOGGER.error("Intent is null");
			executeNext();
		}
		// After the process is killed, START_STICKY restarts the service with a null intent. That
		// case logs and then resumes the persisted queues, or stops the service if they are empty.
		return START_STICKY;
	}

	/**
	 * Parses the intent extras and enqueues an task to the corresponding queue
	 *
	 * @param intent
	 * 	contains the information concerning the app an operation
     */
	private void enqueueToCorrespondingQueue(Intent intent) {
		// -1 is the appId when the extra is absent. Only the first matching flag is honoured:
		// checksum, then scan, then prescan. A prescan request is dropped while prescan is
		// disabled.
		long appId = intent.getLongExtra(APPID, -1);
		if (intent.getBooleanExtra(CHECKSUM, false)) {
			LOGGER.debug("Enqueue checksum for #" + appId);
			ChecksumTask ct = new ChecksumTask(appId);
			if (checksumQueue != null) {
				checksumQueue.add(ct);
			}
		} else if (intent.getBooleanExtra(SCAN, false)) {
			LOGGER.debug("Enqueue scan for #" + appId);
			boolean upload = intent.getBooleanExtra(UPLOAD, false);
			boolean autoStarted = intent.getBooleanExtra(AUTOSCANNED, false);
			ScanTask st = new ScanTask(appId, upload, autoStarted);
			scanQueue.add(st);
		} else if (intent.getBooleanExtra(PRESCAN, false)
				&& Util.isPreScanEnabled(this.getApplicationContext())) {
			LOGGER.debug("Enqueue preScan for #" + appId);
			PreScanTask pT = new PreScanTask(appId);
			if (preScanQueue != null) {
				preScanQueue.add(pT);
			}
		}
	}

	public void onCreate() {
		super.onCreate();
		LOGGER.debug("onCreate");
		acquirePartialWakeLock();
		// The pool must exist before getQueues, because failover calls shutdownNow on it.
		threadPool = initThreadPool();
		this.progress = ProgressManager
				.getInstance(this.getApplicationContext());
		try {
			getQueues();
		} catch (RuntimeException e) {
			LOGGER.warn(e.getMessage() + ". Clearing scan queue and trying again.", e);
			// failover deletes the persisted queue files and loads empty queues, so a queue that
			// fails to load on creation does not block the service.
			failover();
		}
		setupReceivers();
	}

	/**
	 * Acqures a partial WakeLock so that the service keeps on analyzing even if
	 * the screen was turned off.
	 */
	private void acquirePartialWakeLock() {
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ScanService");
		wakeLock.acquire();
	}

	private void releasePartialWakeLock() {
		this.wakeLock.release();
	}

	private void getQueues() {
		checksumQueue = QueueManager.getChecksumQueue(getApplicationContext());
		scanQueue = QueueManager.getScanQueue(getApplicationContext());
		preScanQueue = QueueManager.getPreScanQueue(getApplicationContext());
	}

	/**
	 * Initializes the thread pool with a number of threads derived from the
	 * number of available processors.
	 *
	 * @return An instance of a thread pool.
	 */
	private static ExecutorService initThreadPool() {
		// With 4 processors this gives 1 + 2 * 4 = 9 threads.
		int threads = 1 + SCALE_FACTOR * Runtime.getRuntime().availableProcessors();
		return Executors.newFixedThreadPool(threads);
	}

	public void onDestroy() {
		PowerStatusReceiver.cancelAlarm(TaskService.this.getApplicationContext());
		this.running = false;
		unregisterReceivers();
		// This releases the wake lock acquired in onCreate, keeping acquire and release paired
		// once per service instance.
		releasePartialWakeLock();
		this.threadPool.shutdown();
	}

	@Override
	public void onSuccess(String message, int queue) {
		LOGGER.debug("onSuccess: " + message + ", queue #" + queue);

		// running is cleared before executeNext so that the next head can start.
		this.running = false;
		TaskQueue<? extends CancellableTask> taskQueue = QueueManager
				.getTaskQueue(queue, getApplicationContext());
		if (taskQueue != null && taskQueue.size() > 0) {
			// This assumes the finished task is still the head of the queue numbered by queue. The
			// head is peeked to drop its runningTasks entry before it is removed.
			CancellableTask t = taskQueue.peek();
			runningTasks.remove(t.getId());
			taskQueue.remove();
		}
		executeNext();
	}

	@Override
	public void onFailure(String message, int queue) {
		LOGGER.debug("onFailure: " + message + ", queue #" + queue);

		this.running = false;
		TaskQueue<? extends CancellableTask> taskQueue = QueueManager
				.getTaskQueue(queue, getApplicationContext());
		if (taskQueue != null && taskQueue.size() > 0) {
			CancellableTask t = taskQueue.peek();
			runningTasks.remove(t.getId());

			if (t instanceof ScanTask) {
				updateAppEntryAndSendNotification((ScanTask) t);
			} else if (t instanceof PreScanTask) {
				removeFailedAppFromPreScanQueue((PreScanTask) t);
			}
			taskQueue.remove();
		}
		executeNext();
	}

	/**
	 * Marks the {@link AppEntry} of the application whose scan failed as
	 * failed and notifies the progress as done.
	 *
	 * @param st
	 * 		the failed scan task
	 */
	private void updateAppEntryAndSendNotification(ScanTask st) {
		AppEntry appEntry = null;
		try {
			appEntry = AppEntry.getAppEntry(this.getContext(), st.getAppId());
			if (appEntry.getPackageName() != null) {
				// The failed app is marked with the current version code, and the progress is
				// reported as DONE so the list stops showing it as in progress.
				appEntry.setPreScanFailed(true);
				appEntry.setPreScanFailedWithAndrolyzerVersionCode(Util
						.getAndrolyzerVersionCode(this.getContext()));
				appEntry.store();
				progress.notifyProgress(appEntry.getPackageName(),
						ScanPhase.DONE, null);
			}
		} catch (AppEntry.AppNotFoundException anfe) {
			LOGGER.error(anfe.getMessage(), anfe);
		}
	}

	/**
	 * Removes the app of a failed prescan from the scan queue if its
	 * {@link AppEntry} is marked as prescan failed.
	 *
	 * @param t
	 * 		the failed prescan task
	 */
	private void removeFailedAppFromPreScanQueue(PreScanTask t) {
		AppEntry appEntry = null;
		try {
			appEntry = AppEntry.getAppEntry(this.getContext(), t.appId);
			// Only apps whose entry was marked prescan-failed are removed from the scan queue.
			// Other failed prescans leave their scans queued.
			if (appEntry.isPreScanFailed()) {
				LOGGER.debug("Remove preScan failed app from scan queue.");
				scanQueue.removeAppIdFromQueue(t.appId);
			}
		} catch (AppEntry.AppNotFoundException anfe) {
			LOGGER.error(anfe.getMessage(), anfe);
		}
	}

	@Override
	public ExecutorService getThreadPool() {
		// The pool is rebuilt lazily after a shutdownNow, so tasks always receive a live executor.
		if (this.threadPool.isShutdown()) {
			this.threadPool = initThreadPool();
		}
		return threadPool;
	}

	@Override
	public Context getContext() {
		return getApplicationContext();
	}

	/**
	 * Only one task runs at a time across all queues. Checksums go first, then prescans (only
	 * while prescan is enabled), then scans. Prescan tasks left while prescan is disabled are
	 * skipped in favour of the scan queue. updateScanNotification sets currentStatus to
	 * STATUS_SCAN, so it must run before the selection below overwrites it.
	 */
	private void executeNext() {
		updateScanNotification();

		LOGGER.debug("executeNext, running: " + this.running);

		if (!running) {
			TaskQueue<? extends CancellableTask> currentQueue;

			if (checksumQueue.size() > 0) {
				LOGGER.debug("Checksum Queue selected.");
				currentQueue = checksumQueue;
				currentStatus = STATUS_CHECKSUM;
			} else if (preScanQueue.size() > 0
					&& Util.isPreScanEnabled(getApplicationContext())) {
				LOGGER.debug("PreScan Queue selected.");
				currentQueue = preScanQueue;
				currentStatus = STATUS_PRESCAN;
			} else {
				LOGGER.debug("Scan Queue selected.");
				currentQueue = scanQueue;
				if (scanQueue.peek() != null) {
					LOGGER.debug("App was automatically started: "
							+ scanQueue.peek().isAutoStarted());
					// The watchdog is created before the threshold check, so an alarm exists even
					// when this call stops scanning.
					startWatchDogForBattery();
					// The threshold applies only when the head scan was started automatically. A
					// user-started scan runs on any battery level.
					if (isBatteryThresholdBreached()) {
						stopScanning();
						return;
					}
				}
				currentStatus = STATUS_SCAN;
			}

			CancellableTask task = currentQueue.peek();
			if (task != null) {
				executeNextTask(task);
			} else {
				cleanUpAndShutDown();
			}
		}
	}

	/**
	 * Checks if the current battery level is below the stop scan threshold
	 * while the next scan was started automatically.
	 *
	 * @return true: battery level is below the stop scan threshold
	 * 			false: battery level is above the stop scan threshold
     */
	private boolean isBatteryThresholdBreached() {
		boolean result = false;
		if (Util.isBatteryBelowThreshold(getApplicationContext())
				&& scanQueue.peek().isAutoStarted()) {
			LOGGER.debug("Battery below stop scan threshold option so stopping all scans.");
			result = true;
		}
		return result;
	}

	/**
	 * Creates the battery watchdog for automatically started scans unless it
	 * already exists.
	 */
	private void startWatchDogForBattery() {
		boolean alarmExists = doesWatchDogForBatteryExist();
		if (scanQueue.peek().isAutoStarted() && !alarmExists) {
			PowerStatusReceiver
					.createBatteryWatchdog(getApplicationContext());
		}
	}

	/**
	 * Checks if the battery watchdog alarm exists
	 *
	 * @return true: watchdog exists
	 * 			false: watchdog does not exist
     */
	private boolean doesWatchDogForBatteryExist() {
		boolean result = false;
		Intent intent = new Intent(CHECK_BATTERY_STATUS, null, getApplicationContext(), PowerStatusReceiver.class);
		// FLAG_NO_CREATE returns null instead of creating an intent when none is pending. Only an
		// alarm with this action, PowerStatusReceiver as component and request code 0 is found.
		PendingIntent alarm = PendingIntent.getBroadcast(
				getApplicationContext(), 0, intent,
				PendingIntent.FLAG_NO_CREATE);
		if (alarm != null) {
			result = true;
		}
		if (result) {
			LOGGER.debug("Alarm for battery status already exists");
		}
		return result;
	}

	/**
	 * Executes a {@link CancellableTask}.
	 *
	 * @param task
	 * 		the current task that should be executed
    */
	private void executeNextTask(CancellableTask task) {
		Context ctx = getApplicationContext();

		LOGGER.debug("Starting task execution.");
		try {
			task.execute(this);
		} catch (RejectedExecutionException e) {
			LOGGER.debug("ThreadPool not initialized. Reinitializing.", e);
			// execute is rejected once the pool has been shut down by stopScanning,
			// stopSingleScanning or failover. The pool is rebuilt and the task is retried exactly
			// once; a second rejection propagates.
			this.threadPool = initThreadPool();
			task.execute(this);
		} finally {
			// This is in the finally block, so the task is recorded and running is set even if the
			// retry throws. No other task starts until onSuccess or onFailure clears running.
			runningTasks.put(task.getId(), task);
			running = true;
		}
		notifyAppList(currentStatus, scanQueue.size(), scanQueue.getScansDone(),
				scanQueue.getDurationEstimate(ctx));
	}

	/**
	 * This method is called if the service is done and can be stopped.
	 */
	private void cleanUpAndShutDown() {

		Context ctx = getApplicationContext();
		NotificationCenter nc = NotificationCenter.getInstance(ctx);
		nc.updateScanNotification(scanQueue.size(), scanQueue.getScansDone(),
				scanQueue.getDurationEstimate(ctx));
		notifyAppList(STATUS_DONE, scanQueue.size(), scanQueue.getScansDone(),
				scanQueue.getDurationEstimate(ctx));

		// The notification and broadcast above use the counters before resetScanCounters zeroes
		// them.
		currentStatus = STATUS_DONE;
		scanQueue.resetScanCounters();
		this.running = false;

		stopSelf();
	}

	/**
	 * Updates the statistics shown in the app list and in the statusbar
	 * notification using most recent values.
	 *
	 */
	private void updateScanNotification() {
		updateScanNotification(this.scanQueue.getDurationEstimate(this
				.getApplicationContext()));
	}

	/**
	 * Updates the statistics shown in the app list and in the statusbar
	 * notification using given estimated scan duration.
	 *
	 * @param durationEstimate
	 *            Estimated scan duration update.
	 */
	private void updateScanNotification(long durationEstimate) {
		LOGGER.debug("Updating scan notification, new ETA: "
				+ SimpleTime
						.approximate(this.getApplicationContext(),
								durationEstimate));

		Context ctx = this.getApplicationContext();
		int scanQueueSize = this.scanQueue.size();
		int scanQueueDone = this.scanQueue.getScansDone();

		// The stored value is preferred by replyCurrentStats whenever it is greater than 0.
		this.durationEstimate = durationEstimate;
		NotificationCenter nc = NotificationCenter.getInstance(ctx);
		Notification n = nc.updateScanNotification(scanQueueSize,
				scanQueueDone, durationEstimate);

		if (n != null) {
			LOGGER.debug("Starting service in foreground");
			// startForeground keeps the scan process from being killed while the notification
			// shows. It runs only when NotificationCenter returns a notification.
			this.startForeground(1, n); // ID of notification must never be 0
		}
		currentStatus = STATUS_SCAN;
		notifyAppList(STATUS_SCAN, scanQueueSize, scanQueueDone,
				durationEstimate);
	}

	/**
	 * Sends broadcasts to the app list to update the status view.
	 *
	 * @param status
	 * 		the current status
	 * @param scanQueueSize
	 * 		the size of the scan queue
	 * @param scansDone
	 * 		count of finished scans
	 * @param durationEstimate
	 * 		estimated time when the queue will be empty
	 */
	private void notifyAppList(String status, int scanQueueSize,
			int scansDone, long durationEstimate) {
		Intent i = new Intent();
		i.setAction(ACTION_STATUS_VIEW_UPDATE);
		i.putExtra(STATUS_TYPE, status);
		i.putExtra(QUEUE_SIZE, scanQueueSize);
		i.putExtra(QUEUE_DONE, scansDone);
		i.putExtra(QUEUE_DURATION, durationEstimate);
		LOGGER.debug("Broadcast send: " + ACTION_STATUS_VIEW_UPDATE);
		// Only receivers holding this permission get the status update.
		sendBroadcast(i, "de.dorlaza.androlyzer.client.BROADCAST_PROGRESS");
	}

	/**
	 * Stops scanning all apps.
	 */
	private void stopScanning() {
		LOGGER.info("Stop scanning.");
		PowerStatusReceiver.cancelAlarm(TaskService.this.getApplicationContext());
		// Only the scan queue is purged. Pending checksum and prescan tasks stay queued for the
		// next start.
		this.scanQueue.purge(false);
		this.scanQueue.resetScanCounters();

		this.threadPool.shutdownNow();
		LOGGER.debug("Running tasks: " + runningTasks.size());
		Iterator<Map.Entry<String, CancellableTask>> it = runningTasks.entrySet()
				.iterator();
		// Entries are removed through the iterator while looping, which avoids a
		// ConcurrentModificationException on runningTasks.
		while (it.hasNext()) {
			Map.Entry<String, CancellableTask> t = it
					.next();
			LOGGER.debug("STOPPING ALL SCANS: entry key = " + t.getKey());
			if (t.getValue() != null) {
				t.getValue().cancel();
			} else {
				LOGGER.warn("task is null");
			}
			it.remove();
		}
		this.running = false;

		this.progress.notifyGlobalStop();
		this.stopSelf();
	}

	/**
	 * Stops a single scanning.
	 *
	 * @param appId
	 *            the id of the app to remove from the scan queue.
	 * @param currentlyBeingScanned
	 *            true if currently scanned app is canceled.
	 */
	private void stopSingleScanning(long appId, boolean currentlyBeingScanned) {
		LOGGER.info("Stop single scanning.");
		// This cancels every entry in runningTasks, not only the one for appId.
		if (currentlyBeingScanned) {
			LOGGER.debug("Running tasks: " + runningTasks.size());
			Iterator<Map.Entry<String, CancellableTask>> it = runningTasks
					.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, CancellableTask> t = it
						.next();
				LOGGER.debug("STOPPING SCAN: entry key = " + t.getKey());
				if (t.getValue() != null) {
					t.getValue().cancel();
				} else {
					LOGGER.warn("task is null");
				}
				it.remove();
			}
			this.running = false;
		}
		this.scanQueue.removeAppIdFromQueue(appId);
		// When the last queued scan is removed, the pool is shut down and the service stops.
		// Otherwise the remaining scans continue.
		if (this.scanQueue.size() == 0) {
			this.threadPool.shutdownNow();
			this.progress.notifyGlobalStop();
			this.stopSelf();
		}
	}

	/**
	 * Recreates the queues put if anything fails and stops the current analysis and resets
     * the scan queue.
	 */
	private void failover() {
		PowerStatusReceiver.cancelAlarm(TaskService.this.getApplicationContext());
		File parentPath = getApplicationContext().getFilesDir();
		// recreateFile only deletes an existing file and creates nothing. The returned File is
		// unused here, and getQueues builds the queues anew on the missing paths.
		this.recreateFile(parentPath, "scan_task_queue");
		this.recreateFile(parentPath, "checksum_task_queue");
		this.recreateFile(parentPath, "pre_scan_task_queue");
		getQueues();

		// Unlike stopScanning, failover also drains the checksum and prescan queues.
		this.scanQueue.purge(false);
		this.scanQueue.resetScanCounters();

		while (checksumQueue.size() > 0) {
			checksumQueue.remove();
		}

		while (preScanQueue.size() > 0) {
			preScanQueue.remove();
		}

		this.threadPool.shutdownNow();
		LOGGER.debug("Running tasks: " + runningTasks.size());
		Iterator<Map.Entry<String, CancellableTask>> it = runningTasks.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<String, CancellableTask> t = it
					.next();
			if (t.getValue() != null) {
				t.getValue().cancel();
			} else {
				LOGGER.warn("task is null");
			}
			it.remove();
		}
		this.running = false;
		this.progress.notifyGlobalStop();
	}

	/**
	 * (Re)Creates a file {@link java.io.File}
	 *
	 * @param parent
	 * 		the parent directory
	 * @param child
	 * 		the filename of the file that needs to be recreated
     * @return
     * 		the recreated file
     */
	private File recreateFile(File parent, String child) {
		File queueFile = new File(parent, child);
		if (queueFile.exists()) {
			queueFile.delete();
			queueFile = new File(parent, child);
		}
		return queueFile;
	}

	/**
	 * Builds the full scan queue. It loops over the application list
	 * {@link ApplicationIterator}, selects the apps that need a scan and
	 * enqueues them ordered by dex size.
	 */
	private void buildFullScanQueue() {
		ApplicationIterator ait = new ApplicationIterator(getApplicationContext());

		// 11 is PriorityQueue's default capacity. The comparator decides the poll order, so scans
		// are enqueued by dex size.
		PriorityQueue<AppEntry> sortedApps = new PriorityQueue<AppEntry>(11,
				SyncService.DEX_SIZE_COMPARATOR);
		AppEntry app;
		while (ait.hasNext()) {
			if (ait.next() == null)
				continue;
			PackageInfo pi = ait.getPackageInfo();
			app = AppEntry.getAppEntry(this, pi.packageName, pi.versionCode);
			// Apps marked unscannable or prescan-failed are never batch-queued.
			if (!app.isUnscannable() && !app.isPreScanFailed()) {
				if (!app.hasReport()) {
					if (!Util.isACPluggedIn(getApplicationContext())
							&& Util.isPreScanEnabled(getApplicationContext())) {
						// on battery only apps the prescan rated dangerous and
						// with an estimated scan time below one hour are queued
						if (app.isPreScanDangerous() != null && app.isPreScanDangerous()
								&& app.getEstimatedScanTime() < 3600000L) {
							sortedApps.add(app);
						}
					} else {
						sortedApps.add(app);
					}
				} else {
					// Check if an app report exists for a former engine version and
					// scan it again
					AppEntry.ReportMeta rm = app.getReportMeta();
					// Reports made by an engine version below 20 are scanned again.
					if (rm != null && rm.engineVersion < 20) {
						sortedApps.add(app);
					}
				}
			}
		}
		LOGGER.info("Batch scanning " + sortedApps.size() + " apps");
		while (!sortedApps.isEmpty()) {
			app = sortedApps.poll();
			this.progress.notifyProgress(app.getPackageName(),
					ScanPhase.QUEUED, null);
			// Batch scans never upload and count as auto-started, so the battery watchdog and
			// threshold apply to them.
			this.scanQueue.add(new ScanTask(app.getId(), false, true));
		}
	}

	/**
	 * Registers the receivers and creates a filter for the receiving intents.
	 */
	private void setupReceivers() {
		// A single receiver is registered under three filters. The one unregisterReceiver call in
		// onDestroy removes all three registrations.
		registerReceiver(progressReceiver, new IntentFilter(
				"analysis-notification"),
				"de.dorlaza.androlyzer.client.BROADCAST_PROGRESS", null);
		registerReceiver(progressReceiver, new IntentFilter(
				"analysis-progress-notification"),
				"de.dorlaza.androlyzer.client.BROADCAST_PROGRESS", null);
		registerReceiver(progressReceiver, new IntentFilter(
				"analysis-stop-notification"),
				"de.dorlaza.androlyzer.client.BROADCAST_PROGRESS", null);
	}

	/**
	 * Unregisters the progress receiver.
	 */
	private void unregisterReceivers() {
		this.unregisterReceiver(progressReceiver);
	}

	/**
	 * Updates the scan notification when the analysis reports a new estimated
	 * time.
	 *
	 */
	private class NotifyingProgressReceiver extends ProgressReceiver {

		/**
		 * Sets the current estimated time of arrival
		 *
		 */
		@Override
		protected void onEstimatedTimeUpdate(String packageName,
				ScanPhase phase, long estimatedTime) {
			LOGGER.debug("ProgressReceiver updated ETA: "
					+ SimpleTime.approximate(TaskService.this
							.getApplicationContext(), estimatedTime));
			updateScanNotification(estimatedTime);
		}
	}


	/**
	 * Handles the mMessenger used for the remote service binding and handles
	 * the user requests for count of progress, count of analyzing apps
	 * and stats.
	 *
	 */
	static class IncomingHandler extends Handler {
		/**
		 * A weak reference lets a destroyed service be collected while a bound client still holds
		 * the Messenger. Once it is gone, messages fall to the default handling.
		 */
		private final WeakReference<TaskService> tsr;

		IncomingHandler(WeakReference<TaskService> tsr) {
			this.tsr = tsr;
		}

		@Override
		public void handleMessage(Message msg) {
			TaskService ts = this.tsr.get();
			if (ts == null) {
				super.handleMessage(msg);
				return;
			}
			switch (msg.what) {
			case MSG_CUR_ANALYZING:
				replyCurrentPhases(msg, ts);
				break;
			case MSG_CUR_PROGRESS:
				replyCurrentProgress(msg, ts);
				break;
			case MSG_CUR_STATS:
				replyCurrentStats(msg, ts);
				break;
			default:
				super.handleMessage(msg);
			}
		}

		/**
		 * Replies a set of phases of the current analyzed apps
		 *
		 * @param msg
		 * 		the received message to handle
		 * @param ts
		 * 		the instance of the current running task service
         */
		private void replyCurrentPhases(Message msg, TaskService ts) {
			try {
				Message reply = Message.obtain(null, MSG_CUR_ANALYZING);
				reply.setData(Util.phaseToBundle(ts.progressReceiver
						.getPhases()));
				// Clients must set replyTo on the message. The reply goes to that Messenger.
				msg.replyTo.send(reply);
			} catch (RemoteException e) {
				LOGGER.warn(e.getMessage(), e);
			}
		}

		/**
		 * Replies the progress of each app
		 *
		 * @param msg
		 * 		the received message to handle
		 * @param ts
		 * 		currently running task service
         */
		private void replyCurrentProgress(Message msg, TaskService ts) {
			try {
				Message reply = Message.obtain(null, MSG_CUR_PROGRESS);
				reply.setData(Util.progressToBundle(ts.progressReceiver
						.getProgress()));
				msg.replyTo.send(reply);
			} catch (RemoteException e) {
				LOGGER.warn(e.getMessage(), e);
			}
		}

		/**
		 * Replies the current statistics of the currently running analysis
		 *
		 * @param msg
		 * 		received message to handle
		 * @param ts
		 * 		currently running task service
         */
		private void replyCurrentStats(Message msg, TaskService ts) {
			try {
				Message reply = Message.obtain(null, MSG_CUR_STATS);
				Bundle data = new Bundle();
				// The array holds the queue size and the number of finished scans, in that order.
				int[] queue = { ts.scanQueue.size(), ts.scanQueue.getScansDone() };
				if (ts.durationEstimate > 0) {
					data.putLong(STATUS_VIEW_TIME, ts.durationEstimate);
				} else {
					data.putLong(STATUS_VIEW_TIME, ts.scanQueue
							.getDurationEstimate(ts.getApplicationContext()));
				}
				data.putString(STATUS_VIEW_STATUS, ts.currentStatus);
				data.putIntArray(STATUS_VIEW_QUEUE_COUNT, queue);
				reply.setData(data);
				msg.replyTo.send(reply);
			} catch (RemoteException e) {
				LOGGER.warn(e.getMessage(), e);
			}
		}
	}

	static {
		// log4j is configured before the logger is fetched, so LOGGER uses that setup.
		Util.setupLog4j();
		LOGGER = Logger.getLogger(TaskService.class);
	}
}
