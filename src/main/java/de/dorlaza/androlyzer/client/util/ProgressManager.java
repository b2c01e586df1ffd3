/*
 * Turns scan-progress callbacks into Android broadcasts that only receivers holding
 * BROADCAST_PERMISSION get, using the context captured by the first getInstance call. Phase
 * changes and step counts arrive through the two notifyProgress overloads. They come either
 * directly or through a ManagerDelegate from getDelegate, which remembers the package and analyzer
 * class. Only reports whose class is null or ThreatAnalyzer are passed on. Each report becomes a
 * BROADCAST_INTENT_PROGRESS intent with the package name, the phase name and, for step updates,
 * done and total counts; a finished or reset phase also fires a resort broadcast.
 */
package de.dorlaza.androlyzer.client.util;

import android.content.Context;
import android.content.Intent;

import de.dorlaza.androlyzer.core.analyzer.ThreatAnalyzer;
import de.dorlaza.androlyzer.util.ProgressNotifier;
import de.dorlaza.androlyzer.util.ScanPhase;

import org.apache.log4j.Logger;

/**
 * Manage and resend progress information as broadcast messages.
 *
 */
public final class ProgressManager implements ProgressNotifier {
    private static final Logger log = Logger.getLogger(ProgressManager.class);
    private static ProgressManager instance = null;

    private Context ctx;
    /**
     * permission required to receive the broadcasts
     */
    public final static String BROADCAST_PERMISSION = "de.dorlaza.androlyzer.client.BROADCAST_PROGRESS";
    /**
     * Intent for reporting a certain state.
     */
    public final static String BROADCAST_INTENT_PROGRESS = "analysis-progress-notification";
    /**
     * Intent for indicating a shutdown.
     */
    public final static String BROADCAST_INTENT_STOP = "analysis-stop-notification";
    /**
     * Intent for indicating a resort.
     */
    public final static String BROADCAST_INTENT_REFRESH = "package-resort-notification";

    /**
     * Intent for starting sync animation on ActionBar.
     */
    public final static String BROADCAST_INTENT_START_SYNC_ANIMATION = "start_Animation";

    /**
     * Intent for stopping sync animation on ActionBar.
     */
    public final static String BROADCAST_INTENT_STOP_SYNC_ANIMATION = "stop_Animation";

    /**
     * common intent (extra) action string
     */
    public final static String BROADCAST_INTENT_ANALYSIS = "analysis-notification";

    /**
     * Extra keys for the progress intent: the phase travels as its enum name, so receivers rebuild
     * it with ScanPhase.valueOf; done and total are present only on step updates.
     */
    public final static String BROADCAST_INTENT_EXTRA_PACKAGENAME = "packagename";
    public final static String BROADCAST_INTENT_EXTRA_PHASE = "analysis-phase";
    public final static String BROADCAST_INTENT_EXTRA_DONE = "done";
    public final static String BROADCAST_INTENT_EXTRA_TOTAL = "total";

    /**
     * Lazily creates the single instance; the context passed on the first call is kept for every
     * later broadcast, and contexts passed on later calls are ignored.
     */
    public static ProgressManager getInstance(Context ctx) {
        if (ProgressManager.instance == null) {
            ProgressManager.instance = new ProgressManager(ctx);
        }
        return ProgressManager.instance;
    }


    private ProgressManager(final Context ctx) {
        this.ctx = ctx;

    }

    private static void notifyStopScanning(final Context ctx) {
        final Intent i = new Intent(BROADCAST_INTENT_STOP);
        ctx.sendBroadcast(i, BROADCAST_PERMISSION);
    }

    public void notifyResort() {
        final Intent i = new Intent(BROADCAST_INTENT_REFRESH);
        ctx.sendBroadcast(i, BROADCAST_PERMISSION);
    }

    /**
     * Set state for package without indicating any progress within the phase.
     */
    @Override
    public void notifyProgress(final String packageName, final ScanPhase phase, final Class<?> analyzerClass) {
        // Reports from other analyzer classes are dropped, so only ThreatAnalyzer or a caller
        // passing null drives what receivers see.
        if (analyzerClass == null || analyzerClass.equals(ThreatAnalyzer.class)) {
            log.debug(packageName + " is " + phase);
            final Intent i = buildIntent(packageName, phase);
            ctx.sendBroadcast(i, BROADCAST_PERMISSION);
            // DONE or NONE ends a package's scan state, so a resort notice follows the progress
            // broadcast, letting listeners reorder their package list.
            if (phase.equals(ScanPhase.DONE) || phase.equals(ScanPhase.NONE))
                notifyResort();
        }
    }

    private Intent buildIntent(final String packageName, final ScanPhase phase) {
        final Intent i = new Intent(BROADCAST_INTENT_PROGRESS);
        i.putExtra(BROADCAST_INTENT_EXTRA_PACKAGENAME, packageName);
        i.putExtra(BROADCAST_INTENT_EXTRA_PHASE, phase.name());
        return i;
    }

    /**
     * Adds step counts to the phase-only intent; ProgressReceiver treats a missing done or a total
     * of 0 as phase-only, so current 3, max 10 is a step update while max 0 is not.
     */
    private Intent buildIntent(final String packageName, final ScanPhase phase, final int cur, final int max) {
        final Intent i = buildIntent(packageName, phase);
        i.putExtra(BROADCAST_INTENT_EXTRA_DONE, cur);
        i.putExtra(BROADCAST_INTENT_EXTRA_TOTAL, max);
        return i;
    }

    /**
     * Set state for package with intermediate state updates.
     */
    @Override
    public void notifyProgress(final String packageName, final ScanPhase phase, final int current, final int max, final Class<?> analyzerClass) {
        if (analyzerClass == null || analyzerClass.equals(ThreatAnalyzer.class)) {
            log.trace(packageName + " is " + phase + ": " + current + " of " + max);
            final Intent i = buildIntent(packageName, phase, current, max);
            ctx.sendBroadcast(i, BROADCAST_PERMISSION);
        }
    }

    @Override
    public void notifyGlobalStop() {
        log.debug("Global stop");
        // Sends the stop intent, on which ProgressReceiver clears its phase, progress and time
        // maps.
        notifyStopScanning(ctx);
    }


    public void notifyStopSync(final Context ctx) {
        final Intent i = new Intent(BROADCAST_INTENT_STOP_SYNC_ANIMATION);
        this.ctx.sendBroadcast(i, BROADCAST_PERMISSION);
        log.trace("broadcast for stopping animation sent");

    }


    public void notifyStartSync(final Context ctx) {
        final Intent i = new Intent(BROADCAST_INTENT_START_SYNC_ANIMATION);
        this.ctx.sendBroadcast(i, BROADCAST_PERMISSION);
        log.trace("broadcast for starting animation sent");

    }


    /**
     * Binds package and analyzer class into a new delegate on each call, so analysis code can
     * report progress without carrying them.
     */
    @Override
    public ProgressDelegate getDelegate(final String packageName, final Class<?> analyzerClass) {
        final ManagerDelegate d = new ManagerDelegate();
        d.setPackageName(packageName);
        d.setAnalyzerClass(analyzerClass);
        return d;

    }


    /**
     * Delegate progress update and add package name & class
     */
    public class ManagerDelegate implements ProgressDelegate {

        /**
         * Set by getDelegate and attached to every forwarded report; a null analyzer class passes
         * the filter in notifyProgress.
         */
        private String packageName;
        private Class<?> analyzerClass;

        @Override
        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public void setAnalyzerClass(final Class<?> analyzerClass) {
            this.analyzerClass = analyzerClass;
        }

        @Override
        public void notifyProgress(ScanPhase phase) {
            // Forwards through the enclosing manager, so the same class filter and resort rule
            // apply.
            ProgressManager.this.notifyProgress(packageName, phase, analyzerClass);
        }

        @Override
        public void notifyProgress(ScanPhase phase, int current, int max) {
            ProgressManager.this.notifyProgress(packageName, phase, current, max, analyzerClass);
        }
    }


}
