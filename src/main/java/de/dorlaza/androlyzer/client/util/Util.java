/*
 * Static helpers for the client. They turn internal keys for library categories and leak types
 * into display text and colors, and pack per-key scan phase and progress maps into Bundles and
 * back. They read battery, charger, Wi-Fi and preference state to decide whether scans and syncing
 * may go on, and raise uninstall notifications for apps whose report alarm code meets a user
 * threshold. apkMetaForPackage builds an ApkMeta from an installed package. The translation and
 * color maps and the log4j flag are shared static state, filled by static initializers that run in
 * textual order, so the color constants exist before colormap uses them and log4j is configured
 * before LOGGER is fetched.
 */
package de.dorlaza.androlyzer.client.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import de.dorlaza.androlyzer.client.database.AppEntry;
import de.dorlaza.androlyzer.util.ScanPhase;
import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.dongliu.apk.parser.bean.ApkMeta;
import net.dongliu.apk.parser.bean.UseFeature;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Util {
    /**
     * Final but assigned only in the static block after setupLog4j, so the logger is obtained once
     * the configuration is in place.
     */
    private static final Logger LOGGER;

    /**
     * Lets setupLog4j configure log4j only once, however often it is called.
     */
    private static boolean log4jInitialized = false;

    /**
     * Color.parseColor packs each hex string into an ARGB int; colormap below reuses these, which
     * works because these fields are initialized before the later static blocks run.
     */
    public static final int COLOR_GREEN = Color.parseColor("#8CC63F");
    public static final int COLOR_YELLOW = Color.parseColor("#F9B50B");
    public static final int COLOR_ORANGE = Color.parseColor("#E18700");
    public static final int COLOR_RED = Color.parseColor("#C1272D");
    public static final int COLOR_CYAN = Color.parseColor("#00A3B9");
    public static final int COLOR_GREY = Color.parseColor("#E1E9ED");
    public static final int COLOR_WHITE = Color.parseColor("#ffffff");
    public static final int COLOR_BLACK = Color.parseColor("#442327");
    public static final int COLOR_REDISH = Color.parseColor("#ffafaf");
    public static final int COLOR_BROWN = Color.parseColor("#7C4831");


    /**
     * Maps the internal keys for library categories, leak sources and sinks to display text; read
     * only through translate.
     */
    private static Map<String,String> translation = new HashMap<>();
    static {
        translation.put("analytics", "Analytics");
        translation.put("ads", "Ads");
        translation.put("helper_lib", "Utility");
        translation.put("private_rpc", "Private service binding");
        translation.put("public_rpc", "Public service binding");
        translation.put("licensing", "Licensing");
        translation.put("workaround", "Workaround");
        translation.put("foss", "Open source");

        translation.put("TELEPHONE_NUMBER", "Telephone number");
        translation.put("SIM_ID", "SIM ID");
        translation.put("LOCATION", "Location");

        translation.put("TO_VARIABLE", "to variable");
        translation.put("TO_STREAM", "to stream");
        translation.put("TO_NETWORK", "to network");
    }

    /**
     * Keys are library categories; the "default" entry is the fallback that getColor returns for
     * unlisted keys.
     */
    private static Map<String,Integer> colormap = new HashMap<>();
    static {
        colormap.put("analytics", COLOR_RED);
        colormap.put("ads", COLOR_ORANGE);
        colormap.put("helper_lib", COLOR_BROWN);
        colormap.put("private_rpc", Color.parseColor("#9A309F"));
        colormap.put("public_rpc", COLOR_CYAN);
        colormap.put("licensing", Color.parseColor("#284382"));
        colormap.put("workaround", COLOR_BROWN);
        colormap.put("foss", COLOR_GREEN);

        colormap.put("default", COLOR_BROWN);
    }

    /**
     * Unknown keys fall through to the "default" entry, e.g. "ads" gives orange but "tracker"
     * gives brown; a null key is also not contained in the HashMap and so gets brown.
     */
    public static int getColor(String library){
        if (colormap.containsKey(library))
            return colormap.get(library);
        else
            return colormap.get("default");
    }



    /**
     * Lowercases everything, then uppercases the first letter after the start or after whitespace,
     * '.' or an apostrophe. For example "o'NEIL st.x" becomes "O'Neil St.X". Non-letters do not
     * reset the flag, so "3rd" becomes "3Rd".
     */
    public static String capitalize(String string) {
        char[] chars = string.toLowerCase().toCharArray();
        boolean found = false;
        for (int i = 0; i < chars.length; i++) {
            if (!found && Character.isLetter(chars[i])) {
                chars[i] = Character.toUpperCase(chars[i]);
                found = true;
            } else if (Character.isWhitespace(chars[i]) || chars[i]=='.' || chars[i]=='\'') { // You can add other chars here
                found = false;
            }
        }
        return String.valueOf(chars);
    }


    /**
     * Captures the current thread's frames, one per line, with a trailing newline after every
     * frame.
     */
    public static String getStackTrace(){
        StringBuilder sb= new StringBuilder();
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        for (StackTraceElement s: st){
            sb.append(s.toString());
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Keys missing from the map fall back to replacing underscores with spaces, e.g.
     * "CONTACT_LIST" becomes "CONTACT LIST".
     */
    public static String translate(String s){
        if (translation.containsKey(s))
            return translation.get(s);
        else
            return s.replace("_", " ");
    }

    /**
     * Expects "SOURCE__TO_SINK". For example, "SIM_ID__TO_LOCATION" splits into ["SIM_ID",
     * "LOCATION"] and gives "SIM ID to Location leak", while "LOCATION__TO_LOCATION" gives
     * "Location leak". With no separator, or more than one, the input comes back unchanged; split
     * drops a trailing empty piece, so "LOCATION__TO_" is also returned as is.
     */
    public static String translateLeak(String leak){
        String[] l = leak.split("__TO_");

        if (l.length == 2 && !l[0].equals(l[1]))
            leak =  translate(l[0])+" to "+translate(l[1]) + " leak";
        else if (l.length == 2 && l[0].equals(l[1]))
            leak =  translate(l[0])+ " leak";

        return leak;

    }

    /**
     * True on API level 18 and later.
     */
    public static boolean appOpsAvailable(){
        return Build.VERSION.SDK_INT >= 18;
    }


    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read.
     * Neither stream is flushed or closed here, so the caller keeps ownership of both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * String.split already drops trailing empty strings but keeps leading and interior ones. For
     * example, ",a,,b" with "," splits to ["", "a", "", "b"] and is filtered to ["a", "b"].
     */
    public static String[] splitNonEmpty(String input, String regex) {
        String[] chunks = input.split(regex);

        ArrayList<String> res = new ArrayList<>();

        for (String chunk : chunks) {
            if (!chunk.equals(""))
                res.add(chunk);
        }

        return res.toArray(new String[res.size()]);
    }


    /**
     * The threshold is stored as a string preference (default "4") and parsed for every app that
     * has a report. With threshold 4, an alarm code of 4 triggers the notification and 3 does not.
     * A non-numeric value makes parseInt throw. Null entries are skipped, and apps no longer
     * installed are only logged.
     */
    public static void checkPolicy(Context ctx, AppEntry... appList) {

        for (AppEntry app : appList) {
            if (app != null && app.hasReport()) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
                String key = "automatic_uninstall_level_option";
                final int alarm_threshold = Integer.parseInt(settings.getString(key, "4"));
                if (app.getReportMeta() != null && app.getReportMeta().alarmCode >= alarm_threshold) {
                    final PackageManager mPackMan = ctx.getPackageManager();
                    ApplicationInfo ai;
                    try {
                        ai = mPackMan.getApplicationInfo(app.getPackageName(), 0);
                        NotificationCenter.getInstance(ctx).showUninstallNotification(ai.loadLabel(mPackMan).toString(), app);
                    } catch (PackageManager.NameNotFoundException e) {
                        LOGGER.warn(e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Runs the policy over every app entry stored in the database.
     */
    public static void checkPolicy(Context ctx) {
        checkPolicy(ctx, AppEntry.getAppEntriesFromDB(ctx));
    }

    /**
     * An unknown id is logged as an error and produces no notification.
     */
    public static void checkPolicy(Context ctx, long appId) {
        try {
            checkPolicy(ctx, AppEntry.getAppEntry(ctx, appId));
        } catch (AppEntry.AppNotFoundException anfe) {
            LOGGER.error(anfe.getMessage());
        }

    }

    /**
     * Setting log4j.defaultInitOverride before configure stops log4j from searching for its own
     * default configuration. The root level INFO means the LOGGER.debug calls in this class
     * produce no output. Output goes to logcat only, not to a file.
     */
    public static void setupLog4j() {
        if (!log4jInitialized) {
            System.setProperty("log4j.defaultInitOverride", "true");
            final LogConfigurator lc = new LogConfigurator();
            lc.setRootLevel(Level.INFO);
            lc.setUseFileAppender(false);
            lc.setUseLogCatAppender(true);
            lc.configure();
            Log.d("ANDROLYZER<clinit>", "Hit static initializer");
            log4jInitialized = true;
        }
    }

    static {
        // Runs after the map initializers above, so configuration is complete before the logger is
        // fetched.
        setupLog4j();
        LOGGER = Logger.getLogger(Util.class);
        LOGGER.info("Hit static logger initializer for Androlyzer");
    }

    /**
     * Stores each phase by its enum name, so phaseFromBundle can restore it with valueOf; a null
     * phase value would throw here.
     */
    public static Bundle phaseToBundle(HashMap<String, ScanPhase> phaseMap){
        Bundle result = new Bundle();
        for (Map.Entry<String, ScanPhase> e : phaseMap.entrySet()){
            result.putString(e.getKey(), e.getValue().name());
        }

        return result;
    }

    /**
     * Clears the map first, so afterwards it mirrors the bundle. An unknown phase name makes
     * valueOf throw IllegalArgumentException, leaving the map partly filled.
     */
    public static void phaseFromBundle(HashMap<String, ScanPhase> phaseMap, Bundle payload){
        phaseMap.clear();
        for (String key : payload.keySet()){
            phaseMap.put(key, ScanPhase.valueOf(payload.getString(key)));
        }
    }

    /**
     * Produces "{key : phase, key : phase}" in the HashMap's iteration order, adding ", " only
     * between entries; an empty map gives "{}".
     */
    public static String phaseToString(HashMap<String, ScanPhase> phaseMap){
        StringBuilder res = new StringBuilder("{");
        for(Iterator<Map.Entry<String, ScanPhase>> i = phaseMap.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, ScanPhase> e = i.next();
            res.append(e.getKey())
                    .append(" : ")
                    .append(e.getValue().toString());
            if (i.hasNext())
                res.append(", ");
        }
        res.append("}");
        return res.toString();
    }

    /**
     * Each value is expected as a [done, total] pair, the layout progressToString reads.
     */
    public static Bundle progressToBundle(HashMap<String, int[]> map){
        Bundle result = new Bundle();
        for (Map.Entry<String,int[]> e : map.entrySet()){
            result.putIntArray(e.getKey(), e.getValue());
        }

        return result;
    }

    /**
     * Clears the map first so only the bundle's keys remain.
     */
    public static void progressFromBundle(HashMap<String, int[]> map, Bundle payload){
        map.clear();
        for (String key : payload.keySet()){
            map.put(key, payload.getIntArray(key));
        }
    }

    /**
     * Every array needs at least two elements. For example, "apps" mapped to [3, 10] prints "{apps
     * : 3/10}".
     */
    public static String progressToString(HashMap<String, int[]> map){
        StringBuilder res = new StringBuilder("{");
        for(Iterator<Map.Entry<String, int[]>> i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, int[]> e = i.next();
            int[] arr = e.getValue();
            res.append(e.getKey())
                    .append(" : ")
                    .append(arr[0])
                    .append("/")
                    .append(arr[1]);
            if (i.hasNext())
                res.append(", ");
        }
        res.append("}");
        return res.toString();
    }

    /**
     * Strict comparison: isSDKBelow(21) is true on API level 20 and false on 21.
     */
    public static boolean isSDKBelow(int ApiVersion){
        int sdk = android.os.Build.VERSION.SDK_INT;
        return (sdk < ApiVersion);
    }
    /**
     * Builds metadata from the installed package's PackageInfo instead of parsing an APK. The min
     * SDK is always set to "0", and each requested feature is marked required whatever its flags
     * say. If the package is not found, the returned meta carries only the package name.
     */
    public static ApkMeta apkMetaForPackage (String packageName, Context context) {
        ApkMeta apkMeta = new ApkMeta();
        apkMeta.setPackageName(packageName);
        PackageManager pm = context.getApplicationContext().getPackageManager();
        try {
            // GET_CONFIGURATIONS is the flag that makes PackageManager fill reqFeatures, and
            // GET_PERMISSIONS fills requestedPermissions.
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS | PackageManager.GET_CONFIGURATIONS);
            ApplicationInfo ai = pi.applicationInfo;
            apkMeta.setLabel(ai.loadLabel(pm).toString());
            apkMeta.setVersionName(pi.versionName);
            apkMeta.setVersionCode((long) pi.versionCode);
            apkMeta.setTargetSdkVersion(String.valueOf(ai.targetSdkVersion));
            apkMeta.setMinSdkVersion("0");

            if (pi.requestedPermissions != null) {
                for (String permission: pi.requestedPermissions) {
                    apkMeta.addUsesPermission(permission);
                }
            }

            if(pi.reqFeatures != null) {
                for(FeatureInfo fi : pi.reqFeatures) {
                    if (fi != null && fi.name != null) {
                        UseFeature uf = new UseFeature();
                        uf.setRequired(true);
                        uf.setName(fi.name);

                        apkMeta.addUseFeatures(uf);
                    }
                }
            }

        } catch (PackageManager.NameNotFoundException e){
            LOGGER.warn("could not find package " + packageName);
        }
        return apkMeta;
    }

    /**
     * registerReceiver with a null receiver returns the sticky battery Intent without registering
     * anything. The percentage is truncated: level 37 on scale 50 gives 74. The fallback of 49 is
     * not below the default stop threshold of "49", so with defaults a missing reading does not
     * stop scans.
     */
    public static int getCurrentBatteryLevel(Context ctx){
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = ctx.getApplicationContext().registerReceiver(null, iFilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        final int chargeLevel;

        //in the case, no battery info could be retrieved, set chargeLevel to low, right below default use min level 49
        if (level != -1 && scale != -1)
            chargeLevel = (int) (((float)level/(float)scale) * 100f);
        else
            chargeLevel = 49;

        return chargeLevel;

    }

    /**
     * Returns true only when unplugged, auto-stop is on (default true) and the level is strictly
     * below the threshold (default "49"). For example, unplugged at 30% returns true, but plugged
     * in at 5% returns false.
     */
    public static boolean isBatteryBelowThreshold(Context ctx){


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        if (!isACPluggedIn(ctx)){
            boolean autoStopScan = prefs.getBoolean("auto_stop_scan_option", true);

            if (autoStopScan){
                int chargeLevel = getCurrentBatteryLevel(ctx);
                String scanStopValue = prefs.getString("scan_stop_threshold_option", "49");
                int chargePref = Integer.parseInt(scanStopValue);

                if (chargeLevel < chargePref){
                    LOGGER.debug("power disconnected and battery below the \"stop scan threshold\". => stopping scans.");
                    LOGGER.debug("ChargeLevel: "+chargeLevel+", chargePref: "+chargePref);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Any non-zero EXTRA_PLUGGED value counts as plugged in, so USB and wireless charging count as
     * well as AC; 0 means running on battery.
     */
    public static boolean isACPluggedIn(Context ctx){

        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // with a null receiver, registerReceiver returns the current sticky battery Intent
        Intent batteryStatus = ctx.getApplicationContext().registerReceiver(null, iFilter);

        int pluggedStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

        return pluggedStatus != 0;
    }

    public static boolean isWiFiConnected(Context ctx){

        ConnectivityManager connManager = (ConnectivityManager) ctx.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }

    /**
     * Equivalent to "not Wi-Fi-only, or Wi-Fi connected". isWiFiConnected is evaluated first in
     * either case, since it is the left operand of &&.
     */
    public static boolean isSyncAllowed(Context ctx){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        boolean wifiOnly = prefs.getBoolean("wifi_sync_option", true);

        return (isWiFiConnected(ctx) && wifiOnly) || !wifiOnly;
    }

    /**
     * Defaults to allowed when the preference was never set.
     */
    public static boolean isCommunicationAllowed(Context ctx){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        return prefs.getBoolean("communication_option", true);
    }

    /**
     * Defaults to disabled when the preference was never set.
     */
    public static boolean isPreScanEnabled(Context ctx){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        return prefs.getBoolean("pre_scan_option", false);
    }


    //gets the current versionCode of Androlyzer
    public static int getAndrolyzerVersionCode(Context ctx) {

        // Stays 0 if the lookup of this app's own package fails.
        int version = 0;

        try {
            version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e){
            LOGGER.error("Androlyzer version code could not be read due to Name not found Exception", e);
        }
        return version;
    }

    //gets the current versionName of Androlyzer
    public static String getAndrolyzerVersion(Context ctx) {

        // Stays empty if the lookup of this app's own package fails.
        String versionName = "";

        try {
            versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e){
            LOGGER.error("Androlyzer version name could not be read due to Name not found Exception", e);
        }
        return versionName;
    }



}
