/*
 * Builds and posts the app's status-bar notifications through the platform NotificationManager,
 * held as a process-wide singleton bound to the application context. updateScanNotification turns
 * queue counts into an ongoing progress notification with a stop button that targets TaskService,
 * and returns it to the caller rather than posting it. When nothing is queued it cancels that
 * notification instead. showUninstallNotification posts one dismissible alert per package offering
 * uninstall and, from API 16, a report view in ActivityHome. The two methods that touch the scan
 * notification are synchronized on the instance.
 */
package de.dorlaza.androlyzer.client.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.database.AppEntry;
import de.dorlaza.androlyzer.client.service.TaskService;
import de.dorlaza.androlyzer.client.ui.ActivityHome;
import de.dorlaza.androlyzer.util.Stats;

import org.apache.log4j.Logger;

/**
 * Manages notifications around the app
 *
 */
public final class NotificationCenter {

    private static final Logger log = Logger.getLogger(NotificationCenter.class);

    /**
     * Created lazily by getInstance and never cleared, so the first caller fixes mCtx for the life
     * of the process.
     */
    private static NotificationCenter instance;
    private Context mCtx;

    /**
     * Not used in this class; the ongoing scan notification uses id 1, and uninstall alerts use
     * ids derived from the package name.
     */
    @Deprecated
    public static final int NOTIFICATION_UPDATE    = 0;
    public static final int NOTIFICATION_ONGOING   = 1;
    public static final int NOTIFICATION_UNINSTALL = 2;

    private NotificationCenter(Context ctx)
    {
        mCtx = ctx;
    }

    /**
     * Keeps the application context rather than the one passed in, so the singleton never holds on
     * to an Activity. It is synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized NotificationCenter getInstance(Context ctx)
    {
        if (instance == null)
        {
            instance = new NotificationCenter(ctx.getApplicationContext());
        }
        return instance;
    }

    /* Sets or updates the notification about current scan status. The ongoing / progress bar style is used
     * to indicate background processing. Should be canceled when scanning completes because it cannot be removed.
     * @param queued to-be analyzed apps
     * @param analyzed already analyzed apps
     * @param durationEstimate estimated time of scans still remaining, in milliseconds. If unknown, put <=0
     */
    @TargetApi(16)
    public synchronized Notification updateScanNotification(int queued, int analyzed, long durationEstimate) {
        // The progress maximum is the total of both counts. For example, queued 3 and analyzed 2
        // give a bar at 2 of 5, and the text reports app 3 of 5, since analyzed + 1 is the app
        // being scanned now.
        int allApps = queued + analyzed;
        String strEstimate = null;
        if (durationEstimate > 0) {
            strEstimate = SimpleTime.approximate(mCtx, durationEstimate);
        }
        log.info("Updating notification, queued: "+queued+", analyzed: "+analyzed+", duration estimate: "+(strEstimate == null ? "n/a" : strEstimate)+" [called by: "+Stats.getCaller()+"]");

        Intent notificationIntent = new Intent(mCtx, ActivityHome.class);
        notificationIntent.setAction("de.dorlaza.androlyzer.JUMP_TO_APP");
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this same action, so a tap
        // always uses the freshly built intent.
        PendingIntent contentIntent = PendingIntent.getActivity(mCtx, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager nm = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = null;

        // True exactly when queued is 0. The ongoing notification is then removed and null is
        // returned, so callers must handle a null result.
        if (allApps == analyzed) {
            nm.cancel(NOTIFICATION_ONGOING);
        } else {
            Notification.Builder nb = new Notification.Builder(mCtx);
            nb.setProgress(allApps, analyzed, false);
            nb.setContentTitle(mCtx.getString(R.string.notification_center_scanning));
            if (strEstimate != null) {
                nb.setContentText(String.format(mCtx.getString(R.string.notification_center_scanning_remaining), analyzed + 1, allApps ,strEstimate));
            } else {
                nb.setContentText(String.format(mCtx.getString(R.string.notification_center_scanning_of), analyzed + 1, allApps));
            }
            // Action buttons exist only from API 16. The stop button sends TaskService an intent
            // with the STOP extra set.
            if (!Util.isSDKBelow(16)) {
                Intent i = new Intent(mCtx, TaskService.class);
                i.putExtra("STOP", true);
                PendingIntent stopScans = PendingIntent.getService(mCtx, 0, i, 0);
                nb.addAction(R.drawable.ic_scanstatus_prescan_3, "Stop Scans", stopScans);
            }
            // An ongoing notification cannot be swiped away, so finishing the scans has to cancel
            // it explicitly.
            nb.setOngoing(true);
            nb.setSmallIcon(R.drawable.ic_stat_notify_scanning).setContentIntent(contentIntent);
            notification = getNotification(nb);
        }
        return notification;
    }

    public synchronized void cancelNotification()
    {
        NotificationManager nm = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ONGOING);
    }


    /* Shows a notification about a found alarm so users can decide what to do with the app */
    @TargetApi(16)
    public void showUninstallNotification(String appName, AppEntry app)
    {
        NotificationManager nm = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        String contentTitle;
        // Alarm codes of 4 or more are titled as malware; every lower code is shown as a policy
        // violation.
        if (app.getReportMeta().alarmCode >= 4) {
            contentTitle = mCtx.getString(R.string.notification_center_malware_found);
        } else {
            contentTitle = mCtx.getString(R.string.notification_center_policy_violation);
        }
        // ACTION_DELETE with a package: URI opens the system uninstall prompt for this package.
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + app.getPackageName()));
        PendingIntent contentIntent = PendingIntent.getActivity(mCtx, 0, uninstallIntent, 0);

        Notification.Builder nb = new Notification.Builder(mCtx)
                .setContentTitle(contentTitle)
                .setSmallIcon(R.drawable.ic_stat_notify_uninstall);
        if (!Util.isSDKBelow(16)) {
            String contentText = "Found in "+appName;

            Intent openDetailIntent = new Intent(mCtx, ActivityHome.class);
            // Extras are ignored when Android matches pending intents, so a data URI carrying the
            // current time makes each one distinct. With flags 0, a matching earlier intent
            // carrying another app's extras would otherwise be reused.
            openDetailIntent.setData(new Uri.Builder().scheme("data").appendQueryParameter("time", String.valueOf(System.currentTimeMillis())).build());
            openDetailIntent.setAction("open_app_report");
            openDetailIntent.putExtra("package_name", app.getPackageName())
                    .putExtra("app_name", appName)
                    .putExtra("app_version", app.getVersionName())
                    .putExtra("app_version_code", app.getVersionCode());

            PendingIntent openIntent = PendingIntent.getActivity(mCtx, 0, openDetailIntent, 0);
            nb.addAction(R.drawable.ic_menu_delete, "Uninstall", contentIntent)
              .addAction(R.drawable.ic_menu_find_holo_dark, "View Report", openIntent)
              .setContentText(contentText);
        } else {
            // Below API 16 there are no action buttons, so tapping the whole notification starts
            // the uninstall.
            String contentText = String.format(mCtx.getString(R.string.notification_center_click_to_uninstall), appName);
            nb.setContentIntent(contentIntent)
              .setContentText(contentText);
        }

        Notification n = getNotification(nb);
        // Auto-cancel removes the alert once the user taps it.
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        // The id is derived from the package name, so a second alert for the same package replaces
        // the first rather than stacking.
        nm.notify(app.getPackageName().hashCode() + 2, n);
    }

    /**
     * getNotification is the builder call before API 16; build() replaces it from API 16 on.
     */
    @TargetApi(16)
    private Notification getNotification(Notification.Builder nb) {
        Notification n;
        if (Util.isSDKBelow(16)) {
            n = nb.getNotification();
        } else {
            n = nb.build();
        }
        return n;
    }
}
