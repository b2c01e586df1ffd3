/*
 * Static helpers that turn app and scan state into display values: an alarm color from an app's
 * report meta, a dp size in pixels, a status icon for a scan phase, and an install-age text. They
 * keep no state apart from the install cutoff, which the static block computes once when the class
 * loads.
 */
package de.dorlaza.androlyzer.client.util;

import android.content.Context;
import android.util.TypedValue;

import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.database.AppEntry;
import de.dorlaza.androlyzer.util.ScanPhase;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class UiUtil {
    private UiUtil() {
    }

    /**
     * Starts from grey and only replaces it when the entry has a report and its meta is present.
     * Codes 0 to 4 pick green, yellow, orange, red or black, and any other code keeps grey, so
     * alarmCode 3 gives red_item_alarm.
     */
    public static int getAlarmColor(Context ctx, AppEntry e) {
        int barColor = ctx.getResources().getColor(R.color.grey_item_alarm);
        // report meta may be missing
        if (e.hasReport() && e.getReportMeta() != null) {
            AppEntry.ReportMeta rm = e.getReportMeta();
            switch (rm.alarmCode) {
                case 0:
                    barColor = ctx.getResources().getColor(
                            R.color.green_item_alarm);
                    break;
                case 1:
                    barColor = ctx.getResources().getColor(
                            R.color.yellow_item_alarm);
                    break;
                case 2:
                    barColor = ctx.getResources().getColor(
                            R.color.orange_item_alarm);
                    break;
                case 3:
                    barColor = ctx.getResources().getColor(
                            R.color.red_item_alarm);
                    break;
                case 4:
                    barColor = ctx.getResources().getColor(
                            R.color.black_item_alarm);
                    break;
            }
        }
        return barColor;
    }

    public static int dpToPixel(Context ctx, int dp) {
        // applyDimension scales dp by the display density and returns a float, which is rounded to
        // the nearest whole pixel; for example, 10 dp at density 1.5 gives 15.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, ctx.getResources().getDisplayMetrics()));
    }

    public static int phaseToRes(ScanPhase p) {
        // Done is the default, so a phase not listed in the switch shows the done icon.
        int res = R.drawable.ic_scanstatus_done;
        switch (p) {
            case QUEUED:
                res = R.drawable.ic_scanstatus_queue;
                break;
            case BAKSMALI:
                res = R.drawable.ic_scanstatus_baksmali;
                break;
            case FETCHING:
                res = R.drawable.ic_scanstatus_fetch;
                break;
            case SWAP:
                res = R.drawable.ic_scanstatus_swap;
                break;
            case PUSHING:
                res = R.drawable.ic_scanstatus_push;
                break;
            case FINALIZING:
                res = R.drawable.ic_scanstatus_finalize;
                break;
            case PATH_SEARCH:
                res = R.drawable.ic_scanstatus_pathsearch;
                break;
            case SCAN_CLASSES:
                res = R.drawable.ic_scanstatus_scan;
                break;
            case DONE:
                res = R.drawable.ic_scanstatus_done;
                break;
        }
        return res;
    }

    /**
     * Cutoff in epoch milliseconds, in GMT so it does not depend on the device time zone.
     */
    private static final long REASONABLY_OLD_INSTALL;

    static {
        GregorianCalendar cal = new GregorianCalendar(
                TimeZone.getTimeZone("GMT"));
        cal.set(2008, 9, 20); // October 20, 2008
        REASONABLY_OLD_INSTALL = cal.getTimeInMillis();
    }

    /**
     * Only times strictly after the cutoff are formatted by SimpleTime as a relative age; earlier
     * times, including 0, give the installed-by-default string.
     */
    static String installedAgo(Context ctx, long time) {
        String s;
        if (time > REASONABLY_OLD_INSTALL) {
            SimpleTime st = new SimpleTime(ctx);
            s = st.ago(time);
        } else {
            s = ctx.getString(R.string.app_list_adapter_installed_by_default);
        }
        return s;
    }
}
