/*
 * Reacts to a received broadcast by reading the "auto_scan_option" default preference and, only
 * when it is true, starting SyncService; the intent's contents are not read.
 */
package de.dorlaza.androlyzer.client.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import de.dorlaza.androlyzer.client.service.SyncService;

import org.apache.log4j.Logger;

/**
 * Starts the sync service after the device has booted if auto scan is enabled.
 */
public class BootCompleteReceiver extends BroadcastReceiver {

    /** logger instance. */
    private static final Logger log = Logger.getLogger(BootCompleteReceiver.class);

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A missing preference reads as false, so the service stays off until the option has been
        // stored as true.
        boolean autoScan = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(
                "auto_scan_option", false);
        if (autoScan) {
            log.debug("Device booted -- Starting scan service");
            Intent syncIntent = new Intent(ctx, SyncService.class);
            ctx.startService(syncIntent);
        }
    }
}
