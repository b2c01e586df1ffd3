/*
 * Reacts to package broadcasts. For ACTION_PACKAGE_ADDED it records a new app in the database, or
 * replaces an existing app's entry with fresh package manager data while keeping its auto-analyze
 * flag and installation time. If auto scan is on, globally or for that app, and the battery is not
 * below the threshold, SyncService is asked to analyze only that package. Every received broadcast
 * ends with a reload broadcast to the UI.
 */
package de.dorlaza.androlyzer.client.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import de.dorlaza.androlyzer.client.database.AppEntry;
import de.dorlaza.androlyzer.client.service.SyncService;

import org.apache.log4j.Logger;

public class PackageChangeReceiver extends BroadcastReceiver {

    private static final Logger log;
    static {
        // Log4j setup runs before the logger is obtained, so the logger picks up that
        // configuration.
        Util.setupLog4j();
        log = Logger.getLogger(PackageChangeReceiver.class);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        log.trace("onReceive: " + intent.getAction());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean autoScan = prefs.getBoolean("auto_scan_option", false);
        Uri data = intent.getData();
        //A new package was added to the device
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {

            // Strips the 8-character scheme prefix, so package:com.example.app becomes
            // com.example.app.
            String packagename = data.toString().substring(8);    //package: has to be removed
            log.debug("package " + packagename + " added");
            AppEntry app = AppEntry.getAppEntry(ctx, packagename, false);

            if (app != null) {
                if (app.getId() == -1) {    // app does not exist in db
                    log.info("new package " + packagename + " installed");
                    app.store();
                } else {
                    //updated app
                    log.info("package " + packagename + " updated");
                    AppEntry newapp = AppEntry.getFromPackageManager(ctx, packagename, false);
                    // The old row is dropped only after the new entry was read, and the fields
                    // carried over below are still taken from app.
                    app.remove();

                    //restore auto analyze setting
                    if (app.getAutoAnalyze()) {
                        newapp.setAutoAnalyze(true);
                        // A per-app auto-analyze flag forces the scan for this package even when
                        // the global option is off.
                        autoScan = true;
                    }

                    //restore the old installation time
                    newapp.setInstallationTime(app.getInstallationTime());
                    newapp.setUpdatedTime(System.currentTimeMillis());
                    newapp.store();
                }

                //Check whether auto scan is activated and start analysis task
                if (autoScan && !Util.isBatteryBelowThreshold(ctx)) {
                    Intent syncIntent = new Intent(ctx, SyncService.class);
                    syncIntent.putExtra("syncSingleApp", packagename);
                    ctx.startService(syncIntent);
                }
            }
        }
        //Refresh the view (adding/updating an entry to the list)
        Intent i = new Intent("de.dorlaza.androlyzer.BROADCAST_INTENT_RELOAD");
        // Only receivers holding the BROADCAST_PROGRESS permission get the reload. It is sent for
        // every action, not only for additions.
        ctx.getApplicationContext().sendBroadcast(i, "de.dorlaza.androlyzer.client.BROADCAST_PROGRESS");
    }
}
