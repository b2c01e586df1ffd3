package de.dorlaza.androlyzer.client.util;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import de.dorlaza.androlyzer.client.service.SyncService;
import de.dorlaza.androlyzer.client.service.TaskService;

import org.apache.log4j.Logger;

/**
 * Starts or stops scans on power and battery broadcasts, and runs a watchdog alarm that stops
 * scans when the battery drains while connected.
 */
public class PowerStatusReceiver extends BroadcastReceiver {
    private static final Logger LOGGER;
    /**
     * Kept so that cancelAlarm can cancel it. It is set only after createBatteryWatchdog has run
     * in this process (null before: nothing to cancel).
     */
    private static PendingIntent alarmIntent;

    /** Baseline of the running watchdog; kept across the receiver instances of this process. */
    private static int oldBatteryLevel = 0;

    static {
        Util.setupLog4j();
        LOGGER = Logger.getLogger(PowerStatusReceiver.class);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        LOGGER.trace("onReceive: " + intent.getAction());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        boolean autoScan = prefs.getBoolean("auto_scan_option", false);
        // scanOnPower defaults to true and only matters when autoScan is on too.
        boolean scanOnPower = prefs.getBoolean("auto_scan_on_power_supply_option", true);

        //if connected, start app scan
        if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED) && autoScan) {
            Intent syncIntent = new Intent(ctx, SyncService.class);
            ctx.startService(syncIntent);

        }
        //Stop the scan if the device is disconnected while auto scan and scanning on power supply are set
        else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED) && scanOnPower && autoScan) {
            sendStopIntent(ctx);
        }
        //Stop the scan if the device's battery is low (this applies always)
        else if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
            // This case ignores both preferences.
            LOGGER.debug("Received Battery Low broadcast. Stopping scans.");
            sendStopIntent(ctx);
        }
        //The battery watchdog alarm fired, check the battery level
        else if (intent.getAction().equals("de.dorlaza.androlyzer.CHECK_BATTERY_STATUS")) {
            LOGGER.debug("Custom broadcast was send (received from AlarmManager every 2 minutes)");
            handleBatteryThreshold(ctx, intent);
        }
    }

    private void handleBatteryThreshold(Context ctx, Intent intent) {
        // The threshold check comes first and stops scans regardless of the trend.
        if (Util.isBatteryBelowThreshold(ctx)) {
            sendStopIntent(ctx);
        } else {
            //battery level when the alarm was created
            if (oldBatteryLevel == 0)
                oldBatteryLevel = intent.getIntExtra("currBattLv", 50);

            //current battery level
            int currentBatteryLevel = Util.getCurrentBatteryLevel(ctx);

            //Everything is okay = battery is charging or standing still -> refresh alarm
            if (oldBatteryLevel <= currentBatteryLevel) {
                // Battery level is equal or rising, so the current level becomes the new baseline
                // and the alarm is set again.
                LOGGER.debug("Alarm triggered, battery all green (old:" + oldBatteryLevel + "% <=> new:" + currentBatteryLevel + "%), refreshing alarm.");
                oldBatteryLevel = currentBatteryLevel;
                createBatteryWatchdog(ctx);
            }
            //device is connected to AC but still discharging
            else if (oldBatteryLevel - currentBatteryLevel > 2) {
                // Triggers only on a drop of more than 2 points: 80 to 77 stops scans, while 80 to
                // 78 keeps the baseline and checks again.
                LOGGER.debug("Device connected to AC but battery still discharging. Stopping scans!");
                sendStopIntent(ctx);
                // With 0, the next check takes its baseline from the currBattLv extra again.
                oldBatteryLevel = 0; //reset battery level
            } else {
                createBatteryWatchdog(ctx);
            }
        }
    }

    /**
     * The first check fires 120000 ms (2 minutes) from now, and the extra carries the battery
     * level at the time of scheduling.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void createBatteryWatchdog(Context ctx) {
        LOGGER.debug("Creating Alarm for Battery Status");

        int chargeLevel = Util.getCurrentBatteryLevel(ctx);
        Intent checkBatteryStatus = new Intent(ctx, PowerStatusReceiver.class);
        checkBatteryStatus.setAction("de.dorlaza.androlyzer.CHECK_BATTERY_STATUS");
        checkBatteryStatus.putExtra("currBattLv", chargeLevel);

        // The same request code and FLAG_UPDATE_CURRENT keep one PendingIntent whose extra is
        // refreshed. Setting the alarm again replaces the earlier alarm rather than adding
        // another.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(ctx, 0, checkBatteryStatus, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        if (Util.isSDKBelow(Build.VERSION_CODES.KITKAT)) {
            // Before KitKat the alarm repeats every 2 minutes on its own.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 120000L, 120000L, alarmIntent);
        } else {
            // From KitKat on this is a single alarm, delivered within 30 s after the 2 minutes.
            // The next check is scheduled from handleBatteryThreshold.
            alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 120000L, 30 * 1000, alarmIntent);
        }

        PowerStatusReceiver.alarmIntent = alarmIntent;
    }

    public static void cancelAlarm(Context ctx) {
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null && alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
            alarmIntent.cancel(); // so that TaskService's watchdog lookup no longer finds it
            oldBatteryLevel = 0;
        }
    }

    private void sendStopIntent(Context ctx)
    {
        // Uses the application context and the same STOP extra as the notification's stop action.
        Intent taskServiceIntent = new Intent(ctx.getApplicationContext(), TaskService.class);
        taskServiceIntent.putExtra("STOP", true);
        ctx.getApplicationContext().startService(taskServiceIntent);
    }
}
