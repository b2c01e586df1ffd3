package de.dorlaza.androlyzer.client.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This iterator iterates over the enabled applications installed on the phone.
 * System apps are skipped unless they are white-listed, and black-listed
 * packages are always skipped.
 */

public class ApplicationIterator implements Iterator<ApplicationInfo> {
    /** Logger instance. */
    private static final Logger LOGGER = Logger.getLogger(ApplicationIterator.class);

    /** List of system packages that are still retrieved. */
    private static Set<String> whitelist;
    /** List of packages to skip for retrieval. */
    private static Set<String> blacklist;

    /** internal installed application info list. */
    private List<ApplicationInfo> appList;

    /** last retrieved ApplicationInfo by next method. */
    private ApplicationInfo currentAI;

    /**
     * reference to this iterators context to use a package manager and call
     * android system applications.
     */
    private PackageManager pm;

    static {
        // Initialize whitelist...
        whitelist = new HashSet<String>();

        // USE LOWERCASE LETTERS / you will drop matches if otherwise
        whitelist.add("com.android.chrome");
        whitelist.add("com.google.android.apps.books");
        whitelist.add("com.google.android.apps.maps");
        whitelist.add("com.google.android.apps.plus");
        whitelist.add("com.google.android.apps.translate");
        whitelist.add("com.google.android.calendar");
        whitelist.add("com.google.android.gm");
        whitelist.add("com.google.android.music");
        whitelist.add("com.google.android.street");
        whitelist.add("com.google.android.talk");
        whitelist.add("com.google.android.video");
        whitelist.add("com.google.android.youtube");
        whitelist.add("com.google.earth");
        whitelist.add("com.google.android.play.games");
        whitelist.add("com.google.android.googlequicksearchbox");
        whitelist.add("com.google.android.apps.magazines");
        whitelist.add("com.google.android.marvin.talkback");
        whitelist.add("com.google.android.tts");
        whitelist.add("com.google.android.gms");
        whitelist.add("com.google.android.videos");

        // Initialize blacklist...
        blacklist = new HashSet<String>();

        blacklist.add("gts.td2.am.full");
        blacklist.add("com.lge.easyhome");
        blacklist.add("com.lge.permissions");
        blacklist.add("com.lge.smartcover");
        blacklist.add("com.lge.sizechangable.weather.theme.optimus");
        blacklist.add("com.lge.lgdrm.permission");
        blacklist.add("com.lge.sizechangable.weather");
        blacklist.add("com.lge.sizechangable.weather.platform");
        blacklist.add("com.lge.divx.permission");
    }

    public ApplicationIterator(Context ctx) {
        pm = ctx.getPackageManager();
        appList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
    }

    @Override
    public boolean hasNext() {
        return appList.size() > 0;
    }

    /**
     * returns next {@link ApplicationInfo} object if available. only
     * ApplicationInfo currently install on this device are retrieved if they are
     * enabled, not black-listed and either not system apps or white-listed.
     *
     * @return ApplicationInfo if available, null otherwise.
     */
    @Override
    public ApplicationInfo next() {
        ApplicationInfo ai = null;
        if (hasNext()) {
            currentAI = appList.get(0);
            remove();

            // system apps are only retrieved if white-listed.
            boolean isNotSystemApp = true;
            if ((currentAI.flags & ApplicationInfo.FLAG_SYSTEM) == 1)
                isNotSystemApp = false;

            ai = (currentAI.enabled && !isInBlacklist(currentAI.packageName) && (isNotSystemApp || isInWhitelist(currentAI.packageName))) ? currentAI
                    : next();
        }
        return ai;
    }

    /**
     * checks if packagename is white-listed. e.g. Google apps, such as GMail,
     * GoogleMaps, etc.
     *
     * @param packagename
     *            packagename of app to check.
     * @return true if package is white-listed.
     */
    public static boolean isInWhitelist(String packagename) {
        return whitelist.contains(packagename);
    }

    /**
     * checks if packagename is black-listed.
     *
     * @param packagename
     *            packagename of app to check.
     * @return true if package is black-listed.
     */
    public static boolean isInBlacklist(String packagename) {
        return blacklist.contains(packagename);
    }

    /** last element removed from the app info list. */
    private ApplicationInfo lastAI;

    /**
     * removes first element from app info list.
     */
    @Override
    public void remove() {
        lastAI = appList.remove(0);
    }

    public void putBackLast() {
        appList.add(lastAI);
    }

    /**
     * tries to get the package info belonging to the app info object last
     * retrieved by {@link #next()}.
     *
     * @return package info of last requested {@link ApplicationInfo} object.
     */
    public PackageInfo getPackageInfo() {
        PackageInfo res = null;
        if (currentAI != null) {
            try {
                res = pm.getPackageInfo(currentAI.packageName, 0);
            }
            catch (PackageManager.NameNotFoundException nnfe) {
                LOGGER.warn(nnfe.getMessage(), nnfe);
            }
        }
        return res;
    }
}
