/*
 * Synchronises the installed apps with a server and turns its answer into fetch, upload, pre-scan
 * and scan work. Each intent fills appEntriesByPackage, either with the single package named in
 * INTENT_EXTRA_SYNC_SINGLE or with all apps from ApplicationIterator. It sends that map as a query
 * and walks the JSON response keyed by package name. "fetch" downloads a report at once; "scan"
 * uploads a current local report or collects the app in appsForQueueSubmission, which
 * submitAppsForAnalysis drains into PreScanTask and ScanTask enqueues. Without a response,
 * auto-scan settings may start TaskService for all apps, and every intent ends by ordering missing
 * pre-scans.
 */
package de.dorlaza.androlyzer.client.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.text.format.Formatter;

import de.dorlaza.androlyzer.client.database.AppEntry;
import de.dorlaza.androlyzer.client.util.ApplicationIterator;
import de.dorlaza.androlyzer.client.util.ProgressManager;
import de.dorlaza.androlyzer.client.util.ServerBinding;
import de.dorlaza.androlyzer.client.util.Util;
import de.dorlaza.androlyzer.util.ScanPhase;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends IntentService {

    /**
     * When this extra names a package, only that app is sent to the server; without it all
     * installed apps are.
     */
    public static final String INTENT_EXTRA_SYNC_SINGLE = "syncSingleApp";
    /**
     * When true, autoScan() returns false, so this intent neither enqueues a ScanTask nor starts
     * the offline scan.
     */
    public static final String INTENT_EXTRA_SYNC_ONLY = "syncOnly";
    /**
     * Action values the server sends per package, in either response format.
     */
    private static final String ACTION_FETCH_JSON_KEY = "fetch";
    private static final String ACTION_SCAN_JSON_KEY = "scan";
    /** How long buildAppMap waits for missing checksums (a checksum task waits behind a running scan). */
    private static final long CHECKSUM_WAIT_MS = 30000;

    private static final Logger LOGGER = Logger.getLogger(SyncService.class);
    /**
     * Replaced or cleared on each intent and rebuilt again by recheckPreScanResults; response keys
     * missing from it are logged and skipped.
     */
    private HashMap<String, AppEntry> appEntriesByPackage;
    /**
     * Filled by handleScanCommand and drained by submitAppsForAnalysis in DEX_SIZE_COMPARATOR
     * order.
     */
    private PriorityQueue<AppEntry> appsForQueueSubmission;
    private boolean syncOnly;
    private final ProgressManager progress;

    /**
     * Puts apps with a pre-scan result before those without one and dangerous results before
     * harmless ones; ties go by ascending classes.dex size. Example: A dangerous at 5 MB, B
     * harmless at 1 MB, C without result at 100 KB and D without result at 50 KB come out A, B, D,
     * C. The null checks come first, so the Boolean results are unboxed only when both are set.
     */
    public static final Comparator<AppEntry> DEX_SIZE_COMPARATOR= new Comparator<AppEntry>() {
        @Override
        public int compare(AppEntry lhs, AppEntry rhs) {


            if(lhs.isPreScanDangerous() == null && rhs.isPreScanDangerous() != null) {
                return 1;
            } else if(lhs.isPreScanDangerous() != null && rhs.isPreScanDangerous() == null){
                    return -1;
            } else if(lhs.isPreScanDangerous() == null && rhs.isPreScanDangerous() == null
                    || (!lhs.isPreScanDangerous() && !rhs.isPreScanDangerous()) ) {
                return Long.signum(lhs.getAppClassesDexSize() - rhs.getAppClassesDexSize());
            } else if (lhs.isPreScanDangerous() && !rhs.isPreScanDangerous()) {
                return -1;
            } else if(!lhs.isPreScanDangerous() && rhs.isPreScanDangerous()){
                return 1;
            } else {
                return Long.signum(lhs.getAppClassesDexSize() - rhs.getAppClassesDexSize());
            }
        }
    };

    public SyncService() {
        super("SyncService");
        appsForQueueSubmission = new PriorityQueue<>(11, DEX_SIZE_COMPARATOR);
        appEntriesByPackage = new HashMap<>();
        syncOnly = false;
        progress = ProgressManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        progress.notifyStartSync(getApplicationContext());
        JSONObject response = null;
        ServerBinding srv = null;
        // Read anew for each intent, defaulting to false.
        syncOnly = intent.getBooleanExtra(INTENT_EXTRA_SYNC_ONLY, false);
        if (Util.isCommunicationAllowed(getApplicationContext()) &&
                Util.isSyncAllowed(getApplicationContext())) {
            LOGGER.debug("Synchronizing with server.");
            String packageName = intent.getStringExtra(INTENT_EXTRA_SYNC_SINGLE);
            // The single app is sent only when it has a checksum and is not blacklisted; otherwise
            // the query is built from the empty map.
            if (packageName != null) {
                // we single out the app and resubmit it to the sync state, otherwise we build the
                // app list from scratch
                appEntriesByPackage.clear();
                AppEntry app = AppEntry.getAppEntry(getApplicationContext(), packageName, true);
                if (app.getChecksum() != null && !ApplicationIterator.isInBlacklist(packageName))
                    appEntriesByPackage.put(packageName, app);
            } else {
                ApplicationIterator appIt = new ApplicationIterator(getApplicationContext());
                appEntriesByPackage = buildAppMap(appIt);
            }
            JSONArray query = ServerBinding.buildAppListQuery(appEntriesByPackage.values());
            srv = new ServerBinding(getApplicationContext());
            // srv is kept so that the fetch and scan commands reuse the same binding.
            response = srv.syncDeviceProfile(query);
        } else {
            LOGGER.debug("Sync with server not allowed.");
        }

        // response stays null when sync is not allowed or the server returned null; then only the
        // offline auto scan can follow.
        if (response != null) {
            // Process server response: execute commands for each app
            LOGGER.debug(response.toString());
            processServerResponse(srv, response);
        } else {
            LOGGER.warn("Server response is null");
            if (autoScan()) {
                LOGGER.warn("Server response is null, starting offline scan");
                Intent scanIntent = new Intent(getApplicationContext(), TaskService.class);
                scanIntent.putExtra("ALL_APPS", true);
                getApplicationContext().startService(scanIntent);
            }
        }
        progress.notifyStopSync(getApplicationContext());
        // Runs after every intent, even when sync was not allowed, and rebuilds the map for all
        // apps.
        recheckPreScanResults();
    }

    /**
     * When pre-scans are enabled, orders a PreScanTask for each app with neither a pre-scan result
     * of version 3 or later nor any report. Apps whose pre-scan already failed with this or a
     * newer version code are skipped. Example: a result at version 2, no reports and no failure
     * flag gets a task; the same app failed with the current code does not.
     */
    private void recheckPreScanResults() {
        if (Util.isPreScanEnabled(getApplicationContext())) {
            ApplicationIterator appIt = new ApplicationIterator(getApplicationContext());
            appEntriesByPackage = buildAppMap(appIt);
            for (String pName : appEntriesByPackage.keySet()) {
                AppEntry app = appEntriesByPackage.get(pName);
                Context ctx = getApplicationContext();
                if ((app.isPreScanDangerous() != null && app.getPreScanVersion() >= 3)
                                || app.hasReport() || app.hasLocalReport()) {
                    LOGGER.debug("prescan version for " + pName + " is "+ app.getPreScanVersion()+", current version is "+3+". This app has "
                            + ((!app.hasLocalReport() && !app.hasReport())?"no ":"a ")+"report.");
                } else {
                    if(app.isPreScanFailed()  && app.getPreScanFailedWithAndrolyzerVersionCode() >= Util.getAndrolyzerVersionCode(ctx)){
                        LOGGER.warn("Prescan with this androlyzer version already filed once, skipping preScan for this app.");
                        continue;
                    }
                    LOGGER.debug("Order prescan for " + pName +" with prescan version "+ app.getPreScanVersion()+" to "+3);
                    QueueManager.enqueue(ctx, new PreScanTask(app.getId()));
                }
            }
        }
    }

    /**
     * Sync-only intents and a disabled auto_scan_option give false; plugged in gives true.
     * Unplugged, only-on-power (default true) must be off; if auto-stop (default true) is on, the
     * battery must reach the threshold (default "49"), so level 30 gives false and level 60 true.
     */
    private boolean autoScan() {
        boolean result = false;

        if (!syncOnly) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean autoScan = prefs.getBoolean("auto_scan_option", false);
            boolean isPlugged = Util.isACPluggedIn(getApplicationContext());
            boolean onlyScanOnPower = prefs.getBoolean("auto_scan_on_power_supply_option", true);
            boolean autoStopScan =
                    prefs.getBoolean("auto_stop_scan_option", true);

            // Check if we are allowed to scan at all or whether we know that we won't have enough time to scan or should only scan plugged in etc.
            if (autoScan && !isPlugged) {

                if (!onlyScanOnPower && autoStopScan) {
                    // Check if battery level is above specified threshold
                    int chargeLevel = Util.getCurrentBatteryLevel(getApplicationContext());
                    // The threshold is kept as a string preference and parsed here.
                    int chargePref = Integer.parseInt(prefs.getString("start_scan_threshold_option", "49"));
                    if (chargeLevel < chargePref) {
                        LOGGER.debug("Battery is below threshold => no auto scan.");
                        LOGGER.debug("ChargeLevel: " + chargeLevel + ", chargePref: " + chargePref);
                        return result;
                    }
                }

                // "only scan on power" must be disabled to trigger scan in this case...
                autoScan = !onlyScanOnPower;
            }

            result = autoScan;
        }

        return result;
    }

    /**
     * Scannable apps without a checksum are put back into the iterator and revisited, for at most
     * CHECKSUM_WAIT_MS; later they are left out of this sync. Checksum verification starts at most
     * once per app id. Unscannable apps are kept even without a checksum.
     */
    private HashMap<String, AppEntry> buildAppMap(ApplicationIterator appIt) {
        HashMap<String, AppEntry> appMap = new HashMap<>();
        Set<Long> verifyChecksumSet = new HashSet<>();
        // Set once for the whole walk; after it, scannable apps still lacking a checksum are
        // dropped instead of put back.
        long deadline = System.currentTimeMillis() + CHECKSUM_WAIT_MS;
        while (appIt.hasNext()) {

            // next() may return null; the iterator's current package info then supplies the
            // ApplicationInfo.
            ApplicationInfo ai = appIt.next();
            // manual case
            if (ai == null)
                ai = appIt.getPackageInfo().applicationInfo;

            AppEntry app = AppEntry.getAppEntry(getApplicationContext(), ai.packageName, true);
            if (app.getChecksum() == null) {
                if (app.isUnscannable()) {
                    // unscannable, next app
                    appMap.put(ai.packageName, app);
                } else if (System.currentTimeMillis() < deadline) {
                    // first get checksum, hm...
                    appIt.putBackLast();
                    if (!verifyChecksumSet.contains(app.getId())) {
                        // not already initiated checksum verification
                        verifyChecksumSet.add(app.getId());
                        app.verifyChecksum();
                    } else {
                        // 100,000,000 ns is a 100 ms wait between re-reads once verification has
                        // started; a checksum that arrives after 2 s costs about 20 waits.
                        LockSupport.parkNanos(100000000L);
                    }
                }
            } else {
                // checksum was read from database
                appMap.put(ai.packageName, app);
            }
        }
        return appMap;
    }


    /**
     * Marks every returned package QUEUED before handling any, so all of them show progress at
     * once; then each is dispatched and the collected scan requests are submitted.
     */
    private void processServerResponse(ServerBinding srv, JSONObject response) {
        appsForQueueSubmission.clear();
        Iterator<String> keys = response.keys();
        while (keys.hasNext()) {
            progress.notifyProgress(keys.next(), ScanPhase.QUEUED, null);
        }
        keys = response.keys();
        while (keys.hasNext()) {
            try {
                String pName = keys.next();
                AppEntry app = appEntriesByPackage.get(pName);

                if (app != null) {
                    try {
                        // The object format is tried first and a JSONException falls back to the
                        // string format; a JSONException from that fallback reaches the outer
                        // catch, is logged, and the loop goes on with the next key.
                        processNewServerResponse(srv, response, pName, app);
                    } catch (JSONException e) {
                        processOldServerResponse(srv, response, pName, app);
                    }
                } else {
                    LOGGER.error("App with name \"" + pName + "\" not found in appEntriesByPackage.");
                }
            } catch (JSONException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }

        submitAppsForAnalysis();
        progress.notifyResort();
    }

    private void processNewServerResponse(ServerBinding srv, JSONObject response, String pName, AppEntry app) throws JSONException {
        // In this format each package maps to an object whose "action" field holds the command.
        String action = response.getJSONObject(pName).getString("action");
        processAction(srv, response, pName, app, action);
    }

    private void processOldServerResponse(ServerBinding srv, JSONObject response, String pName, AppEntry app) throws JSONException {
        LOGGER.debug("Server response does not include a JSONObject response thus retrieving old format 'String' for app: " + pName);
        // In this format the package maps directly to the command string.
        String action = response.getString(pName);
        processAction(srv, response, pName, app, action);
    }

    /**
     * A fetch is skipped and the app marked DONE when it already has a report with engine version
     * 20 or higher; unknown actions are also marked DONE.
     */
    private void processAction(ServerBinding srv, JSONObject response, String pName, AppEntry app, String action) throws JSONException {
        LOGGER.debug(pName + " : " + action);
        switch (action) {
            case ACTION_FETCH_JSON_KEY:

                // Only need to fetch report if we don't already have one
                if (!(app.hasReport() && app.getReportMeta().engineVersion >= 20)) {
                    LOGGER.info("fetching report for " + app.toString());

                    progress.notifyProgress(app.getPackageName(), ScanPhase.FETCHING, null);
                    // A missing or empty checksum is replaced by the response's "hash" field and
                    // stored before fetching; that lookup needs the object response format.
                    if (app.getChecksum() == null || app.getChecksum().equals("")) {
                        LOGGER.warn("app has no Hash => getting hash from DB");
                        app.setChecksum(response.getJSONObject(pName).getString("hash"));
                        LOGGER.warn("hash is: " + response.getJSONObject(pName).getString("hash"));
                        app.store();
                    }
                    handleFetchCommand(srv, app);
                } else {
                    progress.notifyProgress(app.getPackageName(), ScanPhase.DONE, null);
                }

                break;
            case ACTION_SCAN_JSON_KEY:
                progress.notifyProgress(app.getPackageName(), ScanPhase.QUEUED, null);
                handleScanCommand(srv, app);
                break;
            default:
                progress.notifyProgress(app.getPackageName(), ScanPhase.DONE, null);
                break;
        }
    }

    /**
     * insertReport returning -1 means the report was not stored; on success the pre-scan failure
     * flag is cleared. The phase is set to DONE either way.
     */
    private void handleFetchCommand(ServerBinding srv, AppEntry app) {
        JSONObject report = srv.getReport(app);
        if (report != null) {
            if (app.getDatabaseAdapter().insertReport(report, app) == -1) {
                LOGGER.error("inserting report into DB failed. Probably malformed json report.");
            } else {
                app.setPreScanFailed(false);
            }
        } else {
            LOGGER.warn("fetching report failed for " + app);
        }
        progress.notifyProgress(app.getPackageName(), ScanPhase.DONE, null);
    }

    /**
     * A local report with engine version exactly 20 is uploaded and the phase reset to NONE; any
     * other case, such as no local report or version 19 or 21, queues the app for scanning.
     */
    private void handleScanCommand(ServerBinding srv, AppEntry app) {
        if (app.hasLocalReport()
                && app.getReportMeta() != null
                && app.getReportMeta().engineVersion == 20) {
            // we have a local report with the current engine version, upload it.
            LOGGER.info("uploading report for " + app + "...");
            progress.notifyProgress(app.getPackageName(), ScanPhase.PUSHING, null);

            if (srv.putReport(app))
                LOGGER.info("report uploaded successfully");
            else
                LOGGER.error("error uploading report for " + app);

            progress.notifyProgress(app.getPackageName(), ScanPhase.NONE, null);
        } else {
            if (app.hasLocalReport())
                LOGGER.info("server requested rescan for " + app + " with engine version " + 20 +
                        ", version available: " + (app.getReportMeta() != null ? app.getReportMeta().engineVersion : "null"));
            else
                LOGGER.info("server requested scan for " + app);

            appsForQueueSubmission.add(app);
        }
    }

    /**
     * Polls apps in comparator order, so dangerous pre-scan results are enqueued first;
     * unscannable apps only get the NONE phase.
     */
    private void submitAppsForAnalysis(){
        LOGGER.debug("submitAppsForAnalysis() was called.");

        while(appsForQueueSubmission.size() > 0) {
            AppEntry app = appsForQueueSubmission.poll();
            if (app.isUnscannable()) {
                LOGGER.debug("App unscannable => skipping");
                progress.notifyProgress(app.getPackageName(), ScanPhase.NONE, null);
            } else {
                Context ctx = getApplicationContext();
                if (Util.isPreScanEnabled(getApplicationContext())) {
                    // A failure recorded with an older version code is cleared and stored before
                    // the pre-scan is ordered again, while one with this or a newer code blocks
                    // it.
                    if ((app.isPreScanDangerous() == null ||
                            (app.isPreScanDangerous() != null && app.getPreScanVersion() < 3)) && !app.hasReport() && !app.hasLocalReport()) {
                        if (app.isPreScanFailed() && app.getPreScanFailedWithAndrolyzerVersionCode() >= Util.getAndrolyzerVersionCode(ctx)) {
                            // don't order prescan again if its failed for this andriolzer version
                        } else {
                            if(app.isPreScanFailed()){
                                app.setPreScanFailed(false);
                                app.store();
                            }
                            LOGGER.debug("Submitting " + app.getPackageName() + " w/" +
                                    Formatter.formatShortFileSize(getApplicationContext(),
                                            app.getAppClassesDexSize()));
                            QueueManager.enqueue(ctx, new PreScanTask(app.getId()));
                        }
                    }
                }
                // With pre-scans disabled the check below never denies, so the app is queued even
                // on battery; with them enabled, a null or false result on battery is denied.
                if (autoScan()) {
                    // apps without a dangerous prescan result are only scanned when AC is connected
                    if (!((app.isPreScanDangerous() != null && app.isPreScanDangerous()) ||
                            !Util.isPreScanEnabled(getApplicationContext())) && !Util.isACPluggedIn(ctx)) {
                        LOGGER.info("PreScan is negative and no AC connected. denying scan for "+app);
                        progress.notifyProgress(app.getPackageName(), ScanPhase.NONE, null);
                        continue;
                    }
                    LOGGER.debug("Adding apps to queue.");
                    progress.notifyProgress(app.getPackageName(), ScanPhase.QUEUED, null);
                    ScanTask scanTask = new ScanTask(app.getId(), true, true);
                    QueueManager.enqueue(ctx, scanTask);
                } else {
                    LOGGER.info("auto scan turned off, denying scan for "+app);
                    progress.notifyProgress(app.getPackageName(), ScanPhase.NONE, null);
                }
            }
        }
        appsForQueueSubmission.clear();
    }
}
