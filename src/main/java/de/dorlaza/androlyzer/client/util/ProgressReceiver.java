package de.dorlaza.androlyzer.client.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.dorlaza.androlyzer.client.database.AppEntry;
import de.dorlaza.androlyzer.util.ScanPhase;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Receives progress broadcasts and keeps track of scan phases, progress and estimated remaining time.
 *
 */
public class ProgressReceiver extends BroadcastReceiver {
    private final static Logger LOGGER = Logger.getLogger(ProgressReceiver.class);

    /**
     * Maps package names to states.
     */
    private final HashMap<String, ScanPhase> curPhases = new HashMap<String, ScanPhase>();
    /**
     * Maps package names to current progress.
     */
    private final HashMap<String, int[]> curProgress = new HashMap<String, int[]>();

    /**
     * Maps package name to current estimated time.
     */
    private final HashMap<String, Long> currentEstimatedTime = new
            HashMap<String, Long>();

    private String currentEstimatedTimeStr = "";

    /**
     * Maps package names to estimated scan duration.
     */
    private final HashMap<String, Long> appTimeLookup = new HashMap<String, Long>();


    /**
     * Returns the live map, not a copy, so callers see later updates.
     */
    public HashMap<String, ScanPhase> getPhases() {
        return curPhases;
    }

    public HashMap<String, int[]> getProgress() {
        return curProgress;
    }

    private long getCurrentEstimatedTime() {
        long result = 0;
        for (long time : currentEstimatedTime.values()) {
            result += time;
        }

        return result;
    }

    /**
     * Calculate the remaining scan time of an app according to the
     * current phase of the scan.
     *
     * @param estFullApp    Total estimated scan duration of an app.
     * @param currentPhase  The phase that is currently being scanned.
     * @param cur           Current progress of the phase.
     * @param max           Maximum amount of steps of this phase.
     * @return the estimated remaining scan time of the app.
     */
    @SuppressWarnings("PointlessArithmeticExpression")
    private static long calculateEstimatedTime(long estFullApp, ScanPhase currentPhase, int cur, int max) {
        // Each phase has a fraction already done before it and a share it covers, and any other
        // phase leaves the full estimate. For example, estFullApp 1000 in SCAN_CLASSES at 5 of 10
        // gives 1000 - 200 - 330 * 0.5 = 635. max must not be zero, and onReceive only passes
        // counts when total != 0.
        double factor = 0;
        double done = 0;
        double estimatedTime = (double) estFullApp;

        // SWAP scales the base estimate by 1.5 before anything is subtracted. Starting SWAP on
        // 1000 therefore reports 1500 - 300 = 1200, more than the plain estimate.
        if (currentPhase.equals(ScanPhase.SWAP)) {
            done = 1 * 0.2;
            factor = 0.2;
            //multiply to simulate more time in execution of swap phase
            estimatedTime *= 1.5;
        }

        if (currentPhase.equals(ScanPhase.BAKSMALI)) {
            factor = 0.2;
        }

        if (currentPhase.equals(ScanPhase.SCAN_CLASSES)) {
            done = 1 * (0.2);
            factor = 0.33;
        }

        if (currentPhase.equals(ScanPhase.PATH_SEARCH)) {
            done = 1 * (0.53);
            factor = 0.46;
        }

        if (currentPhase.equals(ScanPhase.FINALIZING)) {
            done = 1 * (0.99);
            factor = 0.01;
        }

        //remaining time before this phase minus the progress made within the phase
        double updatedTime = (estimatedTime - (estimatedTime * done)) - ((estimatedTime * factor) * ((double) cur / (double) max));
        return Math.round(updatedTime);
    }

    /**
     * Called when a update for a state only has been received.
     *
     * @param packageName The name of the package the progress update was called for.
     * @param phase       The phase that has been entered.
     */
    protected void onProgressUpdate(final String packageName, final ScanPhase phase, final Context ctx) {
        // Entering a phase discards the counts of the previous phase.
        curPhases.put(packageName, phase);
        curProgress.remove(packageName);

        //time updates
        if (!phase.equals(ScanPhase.NONE) && !phase.equals(ScanPhase.DONE)) {
            // Entering a phase is costed as 0 of 1 steps, which is the remaining time at the phase
            // start.
            updateEstimatedTime(packageName, phase, 0, 1, ctx);
        } else {
            //remove progress of packages after analysis
            currentEstimatedTime.remove(packageName);
        }


        // DONE stays in curPhases while NONE removes the package. Only the estimate is dropped for
        // both.
        if (phase.equals(ScanPhase.NONE)) {
            curPhases.remove(packageName);
        }

        LOGGER.debug(Util.phaseToString(curPhases));
    }

    /**
     * Called when a update for a state with a given progress has been received.
     *
     * @param packageName The name of the package the progress update was called for.
     * @param phase       The phase that currently runs.
     * @param cur         The current progress of the phase.
     * @param max         The amount of steps needed for the phase.
     */
    protected void onProgressUpdate(final String packageName, final ScanPhase phase, final int cur, final int max, final Context ctx) {
        // When the phase changes, the phase-only handler runs first to reset the counts. The
        // estimate is then computed again with the real counts.
        if (!curPhases.containsKey(packageName) || !curPhases.get(packageName).equals(phase)) {
            //the phase has changed
            onProgressUpdate(packageName, phase, ctx);
        }
        if (curProgress.containsKey(packageName)) {
            final int[] p = curProgress.get(packageName);
            // The array is updated in place, so arrays obtained through getProgress() change with
            // it.
            p[0] = cur;
            p[1] = max;
        } else {
            curProgress.put(packageName, new int[]{cur, max});
        }
        updateEstimatedTime(packageName, phase, cur, max, ctx);
    }

    // to be overridden
    protected void onEstimatedTimeUpdate(final String packageName, final ScanPhase phase, final long estimatedTime) {

    }

    private void updateEstimatedTime(final String packageName, final ScanPhase phase, final int cur, final int max, final Context ctx) {
        // Stays 0 when the package is not tracked or has no AppEntry. The package then adds
        // nothing to the summed estimate.
        double updatedTime = 0;

        //if curPhases contains packageName, can calculate remaining time for this package
        if (curPhases.containsKey(packageName)) {

            //check if app in lookup
            if (appTimeLookup.containsKey(packageName)) {
                //get estimated full package scan time from lookup
                long estFullScanTime = appTimeLookup.get(packageName);
                //calculate estimated time based on phase
                updatedTime = calculateEstimatedTime(estFullScanTime, phase, cur, max);
            } else {
                //if not in lookup, get the estimated scan time from db and add it to the lookup
                AppEntry appEntry = AppEntry.getAppEntry(ctx, packageName, false);
                //app could be been uninstalled in the meantime by the user
                if (appEntry == null) {
                    appTimeLookup.remove(packageName);
                    curPhases.remove(packageName);
                    curProgress.remove(packageName);
                } else {
                    long estFullScanTime = appEntry.getEstimatedScanTime();
                    appTimeLookup.put(packageName, estFullScanTime);

                    //calculate estimated time based on phase
                    updatedTime = calculateEstimatedTime(estFullScanTime, phase, cur, max);
                }
            }
        }

        //add or replace updated time in current estimated time lookup
        long estimatedTime = Math.round(updatedTime);
        // One entry per package. The reported ETA is the sum over all packages.
        currentEstimatedTime.put(packageName, estimatedTime);

        //only notify when the approximated time text changes
        long eta = getCurrentEstimatedTime();
        String newTime = SimpleTime.approximate(ctx, eta);
        // The callback fires only when the approximated text changes. It passes the package that
        // caused the change together with the total ETA of all packages.
        if (!newTime.equals(currentEstimatedTimeStr)) {
            currentEstimatedTimeStr = newTime;
            LOGGER.debug("Updated time estimation: " + SimpleTime.approximate(ctx, eta));
            onEstimatedTimeUpdate(packageName, phase, eta);
        }
    }

    /**
     * Called when the background analyzer should stop everything. Should reset all maps.
     */
    protected void onGlobalStop() {
        // appTimeLookup is left intact so cached scan durations survive a stop.
        curProgress.clear();
        currentEstimatedTime.clear();
        curPhases.clear();
    }

    /**
     * Called when the list of analyzed apk file versions should be updated. Possibly need to fetch list of apps from database.
     */
    protected void onRefresh() {
    }

    /**
     * Gets the currently active Scan.
     *
     * @return Package name of the currently scanned package.
     */
    public String getCurrentScan() {
        // HashMap order is unspecified. With several active packages, the one returned is
        // arbitrary. Returns null when none is active.
        Iterator<String> iterator = curPhases.keySet().iterator();
        while (iterator.hasNext()) {
            final String s = iterator.next();
            if (ScanPhase.ACTIVE_PHASES.contains(curPhases.get(s))) {
                return s;
            }
        }
        return null;
    }

    @Override
    public void onReceive(final Context ctx, final Intent intent) {
        if (intent.getAction().equals(
                ProgressManager.BROADCAST_INTENT_PROGRESS)) {
            //get info from intent
            final String packageName = intent
                    .getStringExtra(ProgressManager.BROADCAST_INTENT_EXTRA_PACKAGENAME);
            final String phaseString = intent
                    .getStringExtra(ProgressManager.BROADCAST_INTENT_EXTRA_PHASE);
            // The sender writes phase.name(). An unknown name makes valueOf throw
            // IllegalArgumentException.
            final ScanPhase phase = ScanPhase.valueOf(phaseString);
            // The defaults -1 and 0 mark missing counts. A total of 0 is also routed to the
            // phase-only handler.
            final int done = intent.getIntExtra(
                    ProgressManager.BROADCAST_INTENT_EXTRA_DONE, -1);
            final int total = intent.getIntExtra(
                    ProgressManager.BROADCAST_INTENT_EXTRA_TOTAL, 0);

            if (done != -1 && total != 0) {
                onProgressUpdate(packageName, phase, done, total, ctx);
            } else {
                onProgressUpdate(packageName, phase, ctx);
            }

        } else if (intent.getAction().equals(
                ProgressManager.BROADCAST_INTENT_STOP)) {
            onGlobalStop();
        } else if (intent.getAction().equals(
                ProgressManager.BROADCAST_INTENT_REFRESH)) {
            onRefresh();
        }
    }

}
