/*
 * Feeds the app list view from an array of AppEntry objects and draws each row with icon, report
 * details, alarm colour, scan phase and scan progress. Data enters through setData, which starts
 * IconTask to fill the icon cache and SortTask, whose sorted copy replaces appEntries and triggers
 * a redraw. Live scan state arrives by two routes: broadcasts caught by the ProgressReceiver prec,
 * and replies from the bound TaskService handled by IncomingHandler. Both routes write into prec's
 * phase and progress maps, which getView reads for every row. setupReceivers must run before
 * updates can arrive, unregisterReceivers undoes the registration and the binding, and getInstance
 * hands out one shared adapter.
 */
package de.dorlaza.androlyzer.client.util;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.database.AppEntry;
import de.dorlaza.androlyzer.client.service.TaskService;
import de.dorlaza.androlyzer.client.ui.FragmentAppList;
import de.dorlaza.androlyzer.util.ScanPhase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * Adapter from AppEntry array for the listview
 */
public final class AppListAdapter extends BaseAdapter {

    private static final Logger LOGGER = Logger.getLogger(AppListAdapter.class);
    /**
     * Sort keys compared against the stored sort preference in isAppListSortedBySize and SortTask;
     * SORT_BY_WARN is the default when the preference is unset.
     */
    public static final String SORT_BY_NAME = "NAME";
    public static final String SORT_BY_SIZE = "SIZE";
    public static final String SORT_BY_WARN = "WARN";
    /**
     * Created lazily by the first getInstance call and kept for every later call, together with
     * the context passed on that first call.
     */
    private static AppListAdapter instance;
    private final Context ctx;
    private final LayoutInflater inflater;
    private final PackageManager packageManager;
    /**
     * Icons keyed by package name, filled one at a time by getAppIcon and in bulk when IconTask
     * posts its result; the shown code only adds entries and never removes them.
     */
    private final Map<String, Drawable> bitmapCache = new HashMap<String, Drawable>();
    /**
     * Null until the first setData; getCount reports 0 while it is null, so getView is not asked
     * for rows.
     */
    private AppEntry[] appEntries;
    /**
     * When set, getView inflates a fresh row instead of reusing convertView, so the row background
     * is rebuilt after the order or scan state changes.
     */
    private boolean resorted;
    /**
     * Messenger to TaskService; non-null only between onServiceConnected and
     * onServiceDisconnected.
     */
    private Messenger taskService = null;
    /**
     * Holds the result of bindService so unregisterReceivers only unbinds after a successful bind.
     */
    private boolean taskServiceBound = false;
    /**
     * Reply target for service queries; the handler reaches the adapter through a weak reference,
     * so queued replies do not keep the adapter reachable.
     */
    final Messenger taskServiceMessenger = new Messenger(new IncomingHandler(new WeakReference<>(this)));
    /**
     * On connection the adapter queries the service for its current phases and progress, so rows
     * show a scan that started before the binding.
     */
    private ServiceConnection taskServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            taskService = new Messenger(service);
            try {
                // request current scan phases
                Message msg = Message.obtain(null, TaskService.MSG_CUR_ANALYZING);
                // replyTo routes the answer to taskServiceMessenger, where IncomingHandler copies
                // it into prec's maps.
                msg.replyTo = taskServiceMessenger;
                taskService.send(msg);
                // request current scan progress
                msg = Message.obtain(null, TaskService.MSG_CUR_PROGRESS);
                msg.replyTo = taskServiceMessenger;
                taskService.send(msg);
            } catch (RemoteException e) {
                // A failed send is only logged; the rows then wait for the next broadcast to show
                // scan state.
                LOGGER.error(e.getMessage(), e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the messenger means no further queries are sent until the service connects
            // again.
            taskService = null;
        }
    };

    /**
     * Each override calls the superclass handler first and then asks the list to redraw, so
     * getView reads the phase and progress maps prec keeps.
     */
    private final ProgressReceiver prec = new ProgressReceiver() {

        @Override
        protected void onProgressUpdate(String packageName, ScanPhase phase, Context ctx) {
            super.onProgressUpdate(packageName, phase, ctx);
            // Broadcasts can arrive before the first setData, when there are no entries to match.
            if (appEntries != null) {
                for (AppEntry app : appEntries) {
                    if (app.getPackageName().equals(packageName)) {
                        app.invalidate();
                        // there should be unique package names and thus list
                        // entries, so break
                        break;
                    }
                }
            }
            // The redraw runs even when no entry matched the package name.
            notifyDataSetChanged();
        }

        @Override
        protected void onProgressUpdate(String packageName, ScanPhase phase, int cur, int max, Context ctx) {
            super.onProgressUpdate(packageName, phase, cur, max, ctx);
            notifyDataSetChanged();
        }

        @Override
        protected void onGlobalStop() {
            super.onGlobalStop();
            // After a global stop, the next rows are inflated fresh so finished rows get new
            // backgrounds.
            resorted = true;
            notifyDataSetChanged();
        }

        @Override
        protected void onRefresh() {
            super.onRefresh();
            // sort again when new information has been fetched
            new SortTask().execute(appEntries);
            // This redraw still uses the old order; another redraw follows when SortTask posts the
            // sorted array.
            resorted = true;
            notifyDataSetChanged();
        }

    };

    /**
     * The package manager and inflater are resolved once here and reused for every row.
     */
    private AppListAdapter(Context ctx) {
        super();
        this.ctx = ctx;
        resorted = true;

        packageManager = ctx.getPackageManager();
        inflater = LayoutInflater.from(ctx);
    }

    /**
     * No locking is used, and the ctx argument only matters on the call that creates the instance.
     */
    public static AppListAdapter getInstance(Context ctx) {
        if (instance == null)
            instance = new AppListAdapter(ctx);

        return instance;
    }

    /**
     * Registers prec for four broadcast actions, each only from senders holding the progress
     * broadcast permission, then starts and binds TaskService. Binding uses flags 0, which does
     * not create the service, so the preceding startService is what keeps it running. Failures in
     * either block are logged and do not stop the other block.
     */
    public void setupReceivers() {
        // Register custom receiver
        try {
            ctx.registerReceiver(prec, new IntentFilter("analysis-notification"),
                    "de.dorlaza.androlyzer.client.BROADCAST_PROGRESS", null);
            ctx.registerReceiver(prec, new IntentFilter("package-resort-notification"),
                    "de.dorlaza.androlyzer.client.BROADCAST_PROGRESS", null);
            ctx.registerReceiver(prec, new IntentFilter("analysis-progress-notification"),
                    "de.dorlaza.androlyzer.client.BROADCAST_PROGRESS", null);
            ctx.registerReceiver(prec, new IntentFilter("analysis-stop-notification"),
                    "de.dorlaza.androlyzer.client.BROADCAST_PROGRESS", null);
        } catch (Exception e) {
            LOGGER.error("android.app.IntentReceiverLeaked: Activity de.dorlaza.androlyzer.client.ui.ActivityHome " +
                "has leaked IntentReceiver de.dorlaza.androlyzer.client.util.AppListAdapter that was originally registered here. " +
                "Are you missing a call to unregisterReceiver()?", e);
        }

        // connect to task service
        try {
            ctx.startService(new Intent(ctx, TaskService.class));
            taskServiceBound = ctx.bindService(new Intent(ctx, TaskService.class),
                    taskServiceConnection, 0);
        } catch (Exception e) {
            LOGGER.error(
                    "android.app.ServiceConnectionLeaked: Activity de.dorlaza.androlyzer.client.ui.ActivityHome " +
                    "has leaked ServiceConnection de.dorlaza.androlyzer.client.util.AppListAdapter that was originally bound here",
                    e);
        }
    }

    /**
     * A single unregisterReceiver call removes prec for all four filters. If prec was not
     * registered, the IllegalArgumentException is logged and the unbind after it does not run in
     * that call.
     */
    public void unregisterReceivers() {
        try {
            // unregister progress/phase update receiver
            ctx.unregisterReceiver(prec);

            if (taskServiceBound) {
                ctx.unbindService(taskServiceConnection);
                taskServiceBound = false;
            }
        } catch (IllegalArgumentException e) {
            LOGGER.error("Receiver not registered: " + AppListAdapter.class.getName(), e);
        }
    }

    /**
     * A null result is ignored, and the previous entries stay in place. The clone keeps the
     * caller's array untouched. The
     * list only refreshes once SortTask posts its result.
     */
    public void setData(AppEntry[] results) {
        if (results != null) {
            appEntries = results.clone();
            new IconTask().execute(appEntries, ctx);
            new SortTask().execute(appEntries);
        }
    }

    /**
     * Re-sorts the current entries with the stored preferences, and redraws when SortTask posts.
     */
    public void resort() {
        new SortTask().execute(appEntries);
    }

    @Deprecated
    public ProgressReceiver getProgress() {
        return prec;
    }

    @Override
    @TargetApi(16)
    public View getView(int position, View convertView, ViewGroup parent) {
        AppListViewHolder holder;
        // convertView was recycled, if state of the list has not been changed
        // (not resorted)
        // however, if state has been changed, provide new view to get a new
        // background
        if (convertView == null || resorted) {
            convertView = inflater.inflate(R.layout.app_list_item, parent, false);
            holder = createNewHolder(convertView);
            convertView.setTag(holder);
            // The flag is cleared once a row has been inflated, so later calls reuse convertView
            // again.
            resorted = false;
        } else {
            holder = (AppListViewHolder) convertView.getTag();
        }

        // position indexes the sorted array that SortTask last posted, not the caller's original
        // order.
        AppEntry app = appEntries[position];
        String pn = app.getPackageName();
        Drawable icon = getAppIcon(pn);
        // On a recycled row with no icon, the previous row's icon is cleared.
        if (icon != null) {
            holder.appIcon.setImageDrawable(icon);
            holder.appIcon.setVisibility(View.VISIBLE);
        } else {
            // The icon view keeps its visibility; only its drawable is emptied.
            holder.appIcon.setImageDrawable(null);
        }

        holder.appName.setText(app.getTitle());
        holder.appName.setVisibility(View.VISIBLE);

        setAdditionalInfo(app, holder);

        setTextColors(parent, holder, app);

        // The alarm colour comes from the entry; if it equals the black alarm colour, the malware
        // background and the inverted malware text colour are used.
        int color = UiUtil.getAlarmColor(ctx, app);
        holder.alarm.setBackgroundColor(color);

        final Drawable mDrawable;
        if (color == ctx.getResources().getColor(R.color.black_item_alarm)) {
            mDrawable = ctx.getResources().getDrawable(R.drawable.list_item_background_indicator_malware);
            holder.appName.setTextColor(ctx.getResources().getColorStateList(R.color.text_inversed_on_activated_mal));
        } else {
            mDrawable = ctx.getResources().getDrawable(R.drawable.list_item_background_indicator);
        }
        
        // setBackground exists only from API 16 (Jelly Bean), so older devices use
        // setBackgroundDrawable.
        if (Util.isSDKBelow(Build.VERSION_CODES.JELLY_BEAN)) {
            holder.listItem.setBackgroundDrawable(mDrawable);
        } else {
            holder.listItem.setBackground(mDrawable);
        }

        // setProgress only configures the bar; setPhase decides whether the bar is visible.
        setProgress(holder, pn);
        setPhase(holder, app, pn);

        return convertView;
    }

    private void setAdditionalInfo(AppEntry app, AppListViewHolder holder) {
        // A local report is checked before a remote one, and entries with neither get install and
        // update times.
        if (app.hasLocalReport()) {
            setInfoLocal(app, holder);
        } else if (app.hasReport()) {
            setInfoRemote(app, holder);
        } else {
            setInfoNoReport(app, holder);
        }
        // tInfo is made visible here, but setPhase may hide it again for a row that is being
        // scanned.
        holder.tInfo.setVisibility(View.VISIBLE);
    }

    private boolean isAppListSortedBySize() {
        // Reads the same sort preference as SortTask, with SORT_BY_WARN as the default.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString(ctx.getString(R.string.app_sort_key), AppListAdapter.SORT_BY_WARN).equals(
                AppListAdapter.SORT_BY_SIZE);
    }

    /**
     * If installation and update times are equal, sInfo shows the install age and tInfo the size.
     * Otherwise sInfo shows the initial install age, and tInfo shows the update age, or the size
     * when sorting by size.
     */
    private void setInfoNoReport(AppEntry app, AppListViewHolder holder) {
        long inst = app.getInstallationTime();
        long upd = app.getUpdatedTime();

        if (inst == upd) {
            holder.sInfo.setText(String.format(ctx.getString(R.string.app_list_adapter_installed),
                    UiUtil.installedAgo(ctx, inst)));
            setTInfo(app, holder);
        } else {
            holder.sInfo.setText(String.format(ctx.getString(R.string.app_list_adapter_initial_install),
                    UiUtil.installedAgo(ctx, inst)));
            if (isAppListSortedBySize()) {
                setTInfo(app, holder);
            } else {
                holder.tInfo.setText(String.format(ctx.getString(R.string.app_list_adapter_updated),
                        UiUtil.installedAgo(ctx, upd)));
            }
        }

        // isPreScanDangerous returns a nullable Boolean; null means there is no pre-scan result,
        // and the phase icon is hidden.
        if (app.isPreScanDangerous() != null) {
            setHolderPreScanResultInfo(holder, app);
        } else {
            holder.phaseIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * sInfo shows when the report was fetched, or an outdated notice when reportUpToDate fails.
     * tInfo shows the size when sorting by size, otherwise the install or update age.
     */
    private void setInfoRemote(AppEntry app, AppListViewHolder holder) {
        long inst = app.getInstallationTime();
        long upd = app.getUpdatedTime();
        
        if (reportUpToDate(app.getReportMeta())) {
            String downloaded = UiUtil.installedAgo(ctx, app.getReportMeta().scanTimestamp);
            holder.sInfo.setText(String.format(ctx.getString(R.string.app_list_adapter_report_fetched), downloaded));
        } else {
            holder.sInfo.setText(R.string.app_list_adapter_report_outdated);
        }
        
        if (isAppListSortedBySize()) {
            setTInfo(app, holder);
        } else {
            if (inst == upd) {
                holder.tInfo.setText(String.format(ctx.getString(R.string.app_list_adapter_installed),
                        UiUtil.installedAgo(ctx, inst)));
            } else {
                holder.tInfo.setText(String.format(ctx.getString(R.string.app_list_adapter_updated),
                        UiUtil.installedAgo(ctx, upd)));
            }
        }
    }

    /**
     * An app size of 0 is shown with the encrypted text instead of a size.
     */
    private void setTInfo(AppEntry app, AppListViewHolder holder) {
        long appSize = app.getAppSize();
        if (appSize != 0) {
            holder.tInfo.setText(String.format(ctx.getString(R.string.app_list_adapter_code_size), fileSize(appSize)));
        } else {
            holder.tInfo.setText(R.string.app_list_adapter_encrypted);
        }
    }

    /**
     * A local report without metadata is treated like no report at all.
     */
    private void setInfoLocal(AppEntry app, AppListViewHolder holder) {
        if (app.getReportMeta() == null) {
            setInfoNoReport(app, holder);
        } else {
            String t = UiUtil.installedAgo(ctx, app
                    .getReportMeta().scanTimestamp);
            holder.sInfo.setText(String.format(ctx.getString(R.string.app_list_adapter_scanned), t));

            // When sorting by size with a nonzero size, the scanned text just set in sInfo is
            // replaced by the scan duration, and tInfo shows the size.
            if (isAppListSortedBySize()) {
                long appSize = app.getAppSize();
                if (appSize != 0) {
                    String d = SimpleTime.span(ctx, app
                            .getReportMeta().scanDuration);
                    holder.sInfo.setText(String.format(ctx.getString(R.string.app_list_adapter_scan_has_taken), d));
                    holder.tInfo
                            .setText(String.format(ctx.getString(R.string.app_list_adapter_code_size),
                                    fileSize(appSize)));
                } else {
                    holder.tInfo.setText(R.string.app_list_adapter_encrypted);
                }
            } else {
                // When not sorting by size, tInfo shows the scan duration only for an up-to-date
                // report.
                if (reportUpToDate(app.getReportMeta())) {
                    String d = SimpleTime.span(ctx, app.getReportMeta().scanDuration);
                    holder.tInfo.setText(String.format(ctx.getString(R.string.app_list_adapter_scan_has_taken), d));
                } else {
                    holder.tInfo.setText(R.string.app_list_adapter_report_outdated);
                }
            }

        }
    }

    /**
     * A report counts as current when its metadata exists and its engine version is at least 20;
     * for example, 19 is outdated and 20 is current.
     */
    private boolean reportUpToDate(AppEntry.ReportMeta rm) {
        return rm != null && rm.engineVersion >= 20;
    }

    private String fileSize(long size) {
        // Formatter.formatShortFileSize renders the byte count in a short, localised form.
        return Formatter.formatShortFileSize(ctx, size);
    }

    private void setPhase(AppListViewHolder h, AppEntry app, String pn) {
        // The phase is null for a package the receiver has no phase for.
        ScanPhase phase = prec.getPhases().get(pn);
        // Three cases: an active scan phase, the pre-scan phase, or no phase or DONE.
        if (isPhaseOtherThanDoneOrPreScan(phase)) {
            setHolderScanInfo(h, phase);
        } else if (isPhasePreScan(phase)) {
            setHolderPreScanInfo(h);
        } else {
            h.tInfo.setVisibility(View.VISIBLE);
            if (app.hasReport()) {
                // An app with a report shows the done icon; otherwise the pre-scan outcome decides
                // the icon.
                setHolderScanDoneInfo(h);
            } else {
                showPreScanResult(h, app, phase);
            }
            // The progress bar is hidden only in this branch; the active-scan branch shows it.
            h.progress.setVisibility(View.INVISIBLE);
        }
    }

    private boolean isPhaseOtherThanDoneOrPreScan(ScanPhase phase) {
        // Any non-null phase other than DONE and PRE_SCAN counts as an active scan, including NONE
        // and QUEUED.
        return phase != null && !phase.equals(ScanPhase.DONE) && !phase.equals(ScanPhase.PRE_SCAN);
    }

    private void setHolderScanInfo(AppListViewHolder h, ScanPhase phase) {
        h.tInfo.setVisibility(View.INVISIBLE);
        h.phaseIcon.setImageResource(UiUtil.phaseToRes(phase));
        // clearAnimation stops a pre-scan fade that a reused row may still be running.
        h.phaseIcon.clearAnimation();
        h.phaseIcon.setVisibility(View.VISIBLE);
        h.progress.setVisibility(View.VISIBLE);
        h.sInfo.setText(translateScanPhase(phase));
    }

    private boolean isPhasePreScan(ScanPhase phase) {
        return phase != null && phase.equals(ScanPhase.PRE_SCAN);
    }

    private void setHolderPreScanInfo(AppListViewHolder h) {
        h.tInfo.setVisibility(View.INVISIBLE);
        h.sInfo.setText(translateScanPhase(ScanPhase.PRE_SCAN));
        h.sInfo.setVisibility(View.VISIBLE);
        h.progress.setVisibility(View.INVISIBLE);
        // The pre-scan icon fades using the tween animation while tInfo and the progress bar are
        // hidden.
        h.phaseIcon.setImageResource(R.drawable.ic_scanstatus_prescan_2);

        Animation fadeAnimation = AnimationUtils.loadAnimation(ctx, R.anim.tween);
        h.phaseIcon.startAnimation(fadeAnimation);
        h.phaseIcon.setVisibility(View.VISIBLE);
    }

    private void setHolderScanDoneInfo(AppListViewHolder h) {
        h.phaseIcon.setImageResource(R.drawable.ic_scanstatus_done);
        h.phaseIcon.clearAnimation();
        h.phaseIcon.setVisibility(View.VISIBLE);
    }

    private void showPreScanResult(AppListViewHolder h, AppEntry app, ScanPhase phase) {
        // The checks run in order: not scannable, then a stale failure to reset, then a pre-scan
        // verdict, then no icon.
        h.phaseIcon.clearAnimation();

        if (hasPreScanFailedAndVersionIsSame(app) || isPhaseDoneButAppHasNoReport(app, phase)) {
            setHolderNotScannableInfo(h);
        } else if (hasPreScanFailedWithOldVersion(app)) {
            resetPreScanFailedAndSetHolderInfo(h, app);
        } else if (app.isPreScanDangerous() != null) {
            setHolderPreScanResultInfo(h, app);
        } else {
            h.phaseIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A failure counts for the current build when it was recorded with the same or a newer version
     * code; for example, a failure at code 30 counts on build 30 but not on build 31.
     */
    private boolean hasPreScanFailedAndVersionIsSame(AppEntry app) {
        return app.isPreScanFailed()
                && app.getPreScanFailedWithAndrolyzerVersionCode() >= Util.getAndrolyzerVersionCode(ctx);
    }

    /**
     * DONE without a report also shows the not-scannable icon.
     */
    private boolean isPhaseDoneButAppHasNoReport(AppEntry app, ScanPhase phase) {
        return phase != null && phase.equals(ScanPhase.DONE) && !app.hasReport();
    }

    private void setHolderNotScannableInfo(AppListViewHolder h) {
        h.phaseIcon.setImageResource(R.drawable.ic_scanstatus_prescan_3);
        h.phaseIcon.setVisibility(View.VISIBLE);
    }

    /**
     * A failure recorded by an older build is discarded, as the next method does.
     */
    private boolean hasPreScanFailedWithOldVersion(AppEntry app) {
        return app.isPreScanFailed()
                && app.getPreScanFailedWithAndrolyzerVersionCode() < Util.getAndrolyzerVersionCode(ctx);
    }

    /**
     * Clears the failure flag and its version code and saves the entry. This writes to storage
     * while a row is being drawn, and the phase icon is hidden for that row.
     */
    private void resetPreScanFailedAndSetHolderInfo(AppListViewHolder h, AppEntry app) {
        app.setPreScanFailed(false);
        app.setPreScanFailedWithAndrolyzerVersionCode(-1);
        app.store();
        h.phaseIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * The dangerous result uses the first pre-scan icon and the harmless one the second. The
     * caller must check for null first, because the Boolean is unboxed here.
     */
    private void setHolderPreScanResultInfo(AppListViewHolder h, AppEntry app) {
        if (app.isPreScanDangerous()) {
            h.phaseIcon.setImageResource(R.drawable.ic_scanstatus_prescan_1);
        } else {
            h.phaseIcon.setImageResource(R.drawable.ic_scanstatus_prescan_2);
        }
        h.phaseIcon.setVisibility(View.VISIBLE);
    }

    /**
     * The progress entry holds current progress at index 0 and the maximum at index 1. For
     * example, {3, 10} shows 3 of 10, while {0, 0} or a missing entry shows an indeterminate bar.
     */
    private void setProgress(AppListViewHolder holder, String pn) {
        if (prec.getProgress().containsKey(pn)) {
            int[] pr = prec.getProgress().get(pn);
            if (pr[0] + pr[1] > 0) {
                holder.progress.setIndeterminate(false);
                holder.progress.setMax(pr[1]);
                holder.progress.setProgress(pr[0]);
            } else {
                holder.progress.setIndeterminate(true);
            }

        } else
            holder.progress.setIndeterminate(true);
    }

    /**
     * Unscannable apps get fixed grey text. Other apps get colour state lists that change when the
     * row is pressed or activated.
     */
    private void setTextColors(ViewGroup parent, AppListViewHolder holder, AppEntry app) {
        if (app.isUnscannable()) {
            holder.sInfo.setTextColor(Util.COLOR_GREY);
            holder.tInfo.setTextColor(Util.COLOR_GREY);
            holder.appName.setTextColor(Util.COLOR_GREY);
        } else {
            holder.appName.setTextColor(parent.getResources().getColorStateList(
                    R.color.text_inversed_on_activated));

            holder.sInfo.setTextColor(parent.getResources().getColorStateList(
                    R.color.gray_darken_on_press_inverse_on_activated));

            holder.tInfo.setTextColor(parent.getResources().getColorStateList(
                    R.color.gray_darken_on_press_inverse_on_activated));
        }
    }

    /**
     * The cache is checked first, and a found icon is stored for later calls. An unknown package
     * returns null and is not cached, so the lookup is tried again on the next call.
     */
    public Drawable getAppIcon(String pn) {
        Drawable icon = null;
        if (bitmapCache.containsKey(pn)) {
            icon = bitmapCache.get(pn);

        } else {
            try {
                icon = packageManager.getApplicationIcon(pn);
                bitmapCache.put(pn, icon);
            } catch (PackageManager.NameNotFoundException e) {
                LOGGER.warn(e.getMessage(), e);
            }
        }
        return icon;
    }

    /**
     * Looks up the row's views once so a reused row skips findViewById; the title uses the mid
     * font and both info lines use the regular font.
     */
    private AppListViewHolder createNewHolder(View convertView) {
        AppListViewHolder holder = new AppListViewHolder();

        holder.listItem = (RelativeLayout) convertView.findViewById(R.id.linearLayout2);
        holder.appIcon = (ImageView) convertView.findViewById(R.id.app_list_item_icon);
        holder.phaseIcon = (ImageView) convertView.findViewById(R.id.app_list_item_phase);

        holder.appName = (TextView) convertView.findViewById(R.id.app_list_item_primarytext);
        holder.appName.setTypeface(FontCenter.getInstance(ctx).getMidFont());

        holder.sInfo = (TextView) convertView.findViewById(R.id.app_list_item_secondarytext);
        holder.sInfo.setTypeface(FontCenter.getInstance(ctx).getRegFont());

        holder.tInfo = (TextView) convertView.findViewById(R.id.app_list_item_tertiarytext);
        holder.tInfo.setTypeface(FontCenter.getInstance(ctx).getRegFont());

        holder.progress = (ProgressBar) convertView.findViewById(R.id.app_list_item_progressbar);

        holder.alarm = convertView.findViewById(R.id.app_list_item_alarm_fill);
        return holder;
    }

    /**
     * Uses the cached icon when one exists, otherwise builds the item without an icon.
     */
    public final AppListItem getAppListItem(int position) {
        AppEntry resIt = appEntries[position];
        return bitmapCache.containsKey(resIt.getPackageName()) ?
                new AppListItem(resIt, bitmapCache.get(resIt.getPackageName()))
                :
                new AppListItem(resIt);
    }

    @Override
    public final int getCount() {
        // Returns 0 before any data is set, which keeps getView from indexing a null array.
        return appEntries != null ? appEntries.length : 0;
    }

    @Override
    public final Object getItem(int position) {
        return getAppEntry(position);
    }

    public final AppEntry getAppEntry(int position) {
        return appEntries[position];
    }

    public final AppEntry[] getAppEntries() {
        // Returns an empty array instead of null; otherwise it returns the adapter's own array.
        return appEntries == null ? new AppEntry[0] : appEntries;
    }

    @Override
    public final long getItemId(int position) {
        // The id is the position, so ids follow the current sort order and change after a resort.
        return position;
    }

    /**
     * Wraps every entry as an AppItem with its title, in the current sorted order; the result is
     * empty before data is set.
     */
    public ArrayList<AppItem> getAppList() {
        ArrayList<AppItem> appList = new ArrayList<>();

        for (AppEntry appEntry : getAppEntries()) {
            AppItem appItem = new AppItem();
            appItem.appName = appEntry.getTitle();
            appItem.appEntry = appEntry;
            appList.add(appItem);
        }

        return appList;
    }

    /**
     * Keeps only entries without any report, in the current sorted order.
     */
    public ArrayList<AppItem> getAppListWithoutReports() {
        ArrayList<AppItem> appList = new ArrayList<>();

        for (AppEntry appEntry : appEntries) {
            if (!appEntry.hasReport()) {
                AppItem appItem = new AppItem();
                appItem.appName = appEntry.getTitle();
                appItem.appEntry = appEntry;
                appList.add(appItem);
            }
        }

        return appList;
    }

    /**
     * Reads the sort preference and the reverse flag on the worker thread, then sorts a clone so
     * the array rows read on the main thread is not reordered in place.
     */
    private class SortTask extends AsyncTask<AppEntry[], Void, AppEntry[]> {

        @Override
        protected AppEntry[] doInBackground(AppEntry[]... params) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            String appSortBy = prefs.getString(ctx.getString(R.string.app_sort_key),
                    AppListAdapter.SORT_BY_WARN);
            boolean revertList = prefs.getBoolean(ctx
                    .getString(R.string.app_sort_revert), false);

            final AppEntry[] apps = params[0] == null ? null : params[0].clone();
            if (apps != null) {
                // Any preference value other than NAME or WARN falls through to the size
                // comparator.
                switch (appSortBy) {
                case AppListAdapter.SORT_BY_NAME:
                    Arrays.sort(apps, new AppEntryNameComparator());
                    break;
                case AppListAdapter.SORT_BY_WARN:
                    Arrays.sort(apps, new AppEntryComparator());
                    break;
                default:
                    Arrays.sort(apps, new AppEntrySizeComparator());
                }
                // With revert on, the sorted order is reversed.
                if (revertList) {
                    ArrayUtils.reverse(apps);
                }
            }

            return apps;
        }

        @Override
        protected void onPostExecute(final AppEntry[] apps) {
            // The sorted array is copied again before it becomes appEntries; a null input leaves
            // the adapter empty.
            if (apps != null)
                appEntries = Arrays.copyOf(apps, apps.length);
            else
                appEntries = null;

            // resorted forces fresh rows on the redraw, and the fragment is told that sorting
            // finished.
            resorted = true;
            notifyDataSetChanged();
            FragmentAppList.notifySortFinished(ctx);
        }
    }

    /**
     * Loads every entry's icon on a worker thread into a local map, which is merged into the
     * shared cache in onPostExecute on the main thread.
     */
    private class IconTask extends AsyncTask<Object, Void, Map<String, Drawable>> {

        @Override
        protected Map<String, Drawable> doInBackground(Object... params) {
            final AppEntry[] apps = (AppEntry[]) params[0];
            final Context ctx = (Context) params[1];
            // Icons are looked up through the application context's package manager, not the
            // adapter's field.
            final PackageManager pm = ctx.getApplicationContext().getPackageManager();
            Map<String, Drawable> bitmapCache = new HashMap<>();

            if (apps != null) {
                for (AppEntry app : apps) {

                    try {
                        Drawable icon = pm.getApplicationIcon(app.getPackageName());
                        if (icon != null) {
                            bitmapCache.put(app.getPackageName(), icon);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // A package that cannot be found is skipped and its stack trace printed,
                        // and the remaining icons still load.
                        e.printStackTrace();
                    }

                }
            }
            return bitmapCache;
        }

        @Override
        protected void onPostExecute(final Map<String, Drawable> bitmapCache) {
            // putAll replaces icons already cached for the same package names.
            AppListAdapter.this.bitmapCache.putAll(bitmapCache);
        }

    }

    /**
     * The unknown text is the starting value, so a null phase or any unmatched phase is shown as
     * unknown.
     */
    private String translateScanPhase(ScanPhase phase) {
        String translation = ctx.getString(R.string.scan_phase_unknown);

        if (phase == ScanPhase.NONE)
            translation = ctx.getString(R.string.scan_phase_none);
        else if (phase == ScanPhase.PRE_SCAN)
            translation = ctx.getString(R.string.scan_phase_pre_scan);
        else if (phase == ScanPhase.QUEUED)
            translation = ctx.getString(R.string.scan_phase_queued);
        else if (phase == ScanPhase.BAKSMALI)
            translation = ctx.getString(R.string.scan_phase_baksmali);
        else if (phase == ScanPhase.SCAN_CLASSES)
            translation = ctx.getString(R.string.scan_phase_scan_classes);
        else if (phase == ScanPhase.SWAP)
            translation = ctx.getString(R.string.scan_phase_swap);
        else if (phase == ScanPhase.PATH_SEARCH)
            translation = ctx.getString(R.string.scan_phase_path_search);
        else if (phase == ScanPhase.FETCHING)
            translation = ctx.getString(R.string.scan_phase_fetching);
        else if (phase == ScanPhase.PUSHING)
            translation = ctx.getString(R.string.scan_phase_pushing);
        else if (phase == ScanPhase.FINALIZING)
            translation = ctx.getString(R.string.scan_phase_finalizing);
        else if (phase == ScanPhase.DONE)
            translation = ctx.getString(R.string.scan_phase_done);

        return translation;
    }

    /**
     * Static so it holds no strong reference to the adapter; once the adapter has been collected,
     * every message gets the default Handler treatment.
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<AppListAdapter> adapterWeakRef;

        IncomingHandler(WeakReference<AppListAdapter> adapterWeakRef) {
            this.adapterWeakRef = adapterWeakRef;
        }

        @Override
        public void handleMessage(Message msg) {
            AppListAdapter adapter = adapterWeakRef.get();
            if (adapter == null) {
                // The adapter is gone, so the reply cannot be applied to any list.
                super.handleMessage(msg);
            } else {
                // MSG_CUR_ANALYZING fills the phase map and MSG_CUR_PROGRESS the progress map, both
                // shared with prec, and each triggers a redraw.
                switch (msg.what) {
                case TaskService.MSG_CUR_ANALYZING:
                    Util.phaseFromBundle(adapter.prec.getPhases(),
                            msg.getData());
                    adapter.notifyDataSetChanged();
                    break;
                case TaskService.MSG_CUR_PROGRESS:
                    Util.progressFromBundle(adapter.prec.getProgress(),
                            msg.getData());
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    super.handleMessage(msg);
                }
            }
        }
    }

}
