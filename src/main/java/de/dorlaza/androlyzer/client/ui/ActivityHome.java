package de.dorlaza.androlyzer.client.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.service.TaskService;
import de.dorlaza.androlyzer.client.util.AppListItem;
import de.dorlaza.androlyzer.client.util.BaseActivity;
import de.dorlaza.androlyzer.client.util.NavigationDrawerListAdapter;
import de.dorlaza.androlyzer.client.util.NotificationCenter;
import de.dorlaza.androlyzer.client.util.OverviewDiagram;
import de.dorlaza.androlyzer.client.util.UiUtil;
import de.dorlaza.androlyzer.client.util.Util;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * An activity representing a list of Apps. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a
 * {@link ActivityAppDetail} representing item details. On tablets, the activity
 * presents the list of items and item details side-by-side using two vertical
 * panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link FragmentAppList} and the item details (if present) is a
 * {@link FragmentAppDetail}.
 * <p>
 * This activity also implements the required
 * {@link FragmentAppList.OnCallbackListener} interface to listen for item
 * selections.
 */
public class ActivityHome extends BaseActivity implements
        FragmentAppList.OnCallbackListener, OverviewDiagram.ListJumpInterface,
        AutomaticUninstallDialog.AutomaticUninstallDialogNotification {
    /**
     * Global vars for the widgets (drawerlayout, drawerlist) used for the
     * navigation drawer
     */
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;

    /**
     * Receiving this action makes the registered receiver refresh the app list; other components
     * must send exactly this string.
     */
    public static final String BROADCAST_INTENT_RELOAD = "de.dorlaza.androlyzer.BROADCAST_INTENT_RELOAD";
    private static final Logger LOGGER; // set in static{} block

    public static final String JUMP_TO_APP = "de.dorlaza.androlyzer.JUMP_TO_APP";
    public static final String OPEN_APP_REPORT = "open_app_report";
    public static final String APP_PACKAGE_NAME = "package_name";
    public static final String APP_NAME = "app_name";
    public static final String APP_VERSION_CODE = "app_version_code";
    public static final String APP_VERSION = "app_version";
    /**
     * The drawer header frame is 1.5 times this height once converted; if the conversion gives 370
     * px, the header is Math.round(370 * 1.5) = 555 px.
     */
    public static final int DRAWER_HEADER_HEIGHT = 185; // in DP
    public static final String GLOBAL_ANDROLYZER_VERSION_KEY = "globalAndrolyzerVersion";

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean mTwoPane = false;
    private boolean autoUninstallIntent = false;
    private OverviewDiagram overviewDiagramm;

    /**
     * Fragment managing the behaviors, interactions and presentation of the
     * list of items.
     */
    private FragmentAppList mAppList;

    /**
     * Fragment managing the behaviors, interactions and presentation of the
     * item details.
     */
    private FragmentAppDetail mAppDetail;
    private ListFragment currentListFragment;

    private BroadcastReceiver mMessageReceiver = null;
    /**
     * Points at the most recently created ActivityHome and stays set after it is destroyed;
     * getCtx() returns null until the first onCreate has run.
     */
    private static Context ctx;

    public static Context getCtx() {
        return ctx;
    }

    static {
        Util.setupLog4j();
        LOGGER = org.apache.log4j.Logger.getLogger(ActivityHome.class);
    }

    // global reference for uninstall_settings
    DialogViewer viewer;

    /**
     * BaseActivity's two-argument onCreate is called instead of the one-argument override, so lint
     * does not see a matching super call.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_home);
        ctx = this;

        initNavigationDrawer();

        // With readAgain false, defaults from the XML are applied only once and never overwrite
        // values the user has already set.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        FragmentManager fragmentManager = getFragmentManager();
        viewer = new DialogViewer(fragmentManager);

        mAppList = FragmentAppList.getInstance();
        currentListFragment = mAppList;
        fragmentManager.beginTransaction()
                .replace(R.id.container_app_list, mAppList).commit();

        // is two-pane?
        if (findViewById(R.id.container_app_detail) != null) {
            mAppDetail = new FragmentAppDetail();
            fragmentManager.beginTransaction()
                    .replace(R.id.container_app_detail, mAppDetail).commit();
            mTwoPane = true;
        }

        // check policy dialog
        Util.checkPolicy(getApplicationContext());
    }

    private void initNavigationDrawer() {
        String[] mDrawerEntries = getResources().getStringArray(
                R.array.drawer_entries);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.drawer_list);

        overviewDiagramm = new OverviewDiagram(this);
        // diagramm as heading
        RelativeLayout pieChart = overviewDiagramm.getPieChart();
        // The header is added before setAdapter, as older ListView versions require, and it takes
        // list position 0, so drawer entries start at position 1 in selectItem.
        FrameLayout fl = new FrameLayout(this);
        // default height of header drawer
        int dpInPixel = UiUtil.dpToPixel(this, DRAWER_HEADER_HEIGHT);
        // add little padding/margin for pie Chart by multiplying
        AbsListView.LayoutParams params1 = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, Math.round(dpInPixel
                * 1.5f));
        fl.setLayoutParams(params1);
        fl.addView(pieChart);
        mDrawerList.addHeaderView(fl);

        // Set the adapter for the list view
        ArrayAdapter<String> drawerAdapter = new NavigationDrawerListAdapter(
                this, R.layout.drawer_list_item, R.id.drawer_list_item_text,
                R.id.drawer_list_item_image, mDrawerEntries, new int[]{
                R.drawable.ic_applist_inactive,
                R.drawable.ic_sourcelist_inactive,
                R.drawable.ic_settings_inactive, R.drawable.ic_info_inactive,
                R.drawable.ic_bug_inactive, R.drawable.ic_sms});
        mDrawerList.setAdapter(drawerAdapter);

        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // Drawer Toggle Button
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // set hamburger menu icon
        toolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp);
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this,
                mDrawerLayout, toolbar, R.string.drawer_menu_open,
                R.string.drawer_menu_close) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                ActivityHome.this.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Refreshed on every open so the chart shows the current scan counts.
                overviewDiagramm.refreshPieChart();
                ActivityHome.this.invalidateOptionsMenu();
            }
        };
        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // set list to unselected
        mDrawerList.setSelected(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mTwoPane) {
            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            mAppList.setActivateOnItemClick(true);
        }

        // register broadcast receiver
        if (mMessageReceiver == null)
            createAndRegisterReceiver();

        // when app-list activity comes into foreground from i.e. preferences,
        // close any open search on top in UI
        closeSearchAndHideKeyboard();

        // Intent show how to activity
        if (isFirstStart()) {
            Intent i = new Intent(this, ActivityHowTo.class);
            startActivity(i);
        }
    }

    private void createAndRegisterReceiver() {
        IntentFilter inFi = new IntentFilter(BROADCAST_INTENT_RELOAD);

        inFi.addAction("de.dorlaza.androlyzer.client.STAT_VIEW_UPDATE");

        this.mMessageReceiver = new ActivityHomeBroadcastReceiver();
        // Only senders that hold this permission can deliver either action to the receiver.
        this.registerReceiver(mMessageReceiver, inFi, "de.dorlaza.androlyzer.client.BROADCAST_PROGRESS", null);
    }

    private void closeSearchAndHideKeyboard() {
        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        MenuItem mi = tb.getMenu().findItem(R.id.toolbar_search);
        if (mi != null && mi.isActionViewExpanded()) {
            mi.collapseActionView();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(tb.getWindowToken(), 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (this.mMessageReceiver != null) {
            this.unregisterReceiver(this.mMessageReceiver);
            this.mMessageReceiver = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // check preferences
        checkPreferences();

        // The launch intent is handled again on every start; OPEN_APP_REPORT clears it with
        // setIntent(null) so the report is not reopened, and other intents are handled on each
        // start.
        onNewIntent(this.getIntent());

    }

    private void checkPreferences() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        // The snapshot is taken before any edits here, so removeDeprecatedOption sees the types as
        // they were stored.
        Map<String, ?> m = prefs.getAll();
        SharedPreferences.Editor e = prefs.edit();

        // check if app-ops is available in this android version
        e.putBoolean(getString(R.string.app_ops_available),
                Util.appOpsAvailable());
        e.apply();

        clearScanQueueIfNecessary(prefs, e);

        // remove deprecated preference value
        removeDeprecatedOption(m, e);
    }

    /**
     * If the saved global version differs from the current one, all scans are
     * stopped and the scan queue is cleared.
     */
    private void clearScanQueueIfNecessary(SharedPreferences prefs,
                                           SharedPreferences.Editor e) {
        // -1 means no version has been saved yet. The current version, 20, appears three times
        // below, and all three must change together.
        int version = prefs.getInt(GLOBAL_ANDROLYZER_VERSION_KEY, -1);
        if (version != -1) {
            // check if latest version is saved
            if (version != 20) {
                // clear scan queue if we have different version of androlyzer
                LOGGER.debug("Androlyzer Global Version changed (from: "
                        + version
                        + ", to: 20) => stopping all scans and deleting scan queue.");
                // tell task service to empty scan queue
                Intent stopScanIntent = new Intent(getApplicationContext(),
                        TaskService.class);
                // The task service is told to stop all scans and empty its queue, so a queue from
                // another version is not processed.
                stopScanIntent.putExtra("STOP", true);
                getApplicationContext().startService(stopScanIntent);

                // cancel any progress notification
                NotificationCenter.getInstance(this).cancelNotification();

                // save latest version to preferences
                e.putInt(GLOBAL_ANDROLYZER_VERSION_KEY, 20);
                e.apply();
            }
        } else {
            // save global version the first time
            LOGGER.debug("saving Global Version the first time. Version: "
                    + version);
            // The log line here always prints -1, because this branch runs only when no version
            // has been stored.
            e.putInt(GLOBAL_ANDROLYZER_VERSION_KEY, 20);
            e.apply();
        }
    }

    /**
     * If the option is stored with a type other than String, remove it
     * together with the first start key.
     */
    private void removeDeprecatedOption(Map<String, ?> m,
                                        SharedPreferences.Editor e) {
        // If the value has a non-String type, it is removed together with the first-start key, so
        // the how-to runs again on the next resume.
        String k = "automatic_uninstall_level_option";
        if (m.containsKey(k) && !(m.get(k) instanceof String)) {
            e.remove(k);
            e.remove(getString(R.string.first_start_key));
            e.apply();
        }
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        // onStart passes getIntent(), which is null after an OPEN_APP_REPORT intent has been
        // handled.
        if (newIntent == null)
            return;

        // An intent with an action never reaches the extras check, even if it also carries the
        // automatic-uninstall extra.
        if (newIntent.getAction() != null) {
            handleActionIntent(newIntent);
        } else if (newIntent.getExtras() != null) {
            handleExtraIntent(newIntent);
        }
    }

    private void handleActionIntent(Intent newIntent) {
        // app list jump
        if (newIntent.getAction().equals(JUMP_TO_APP) && mAppList != null) {
            mAppList.jumpToCurrentScan();
        }
        // jump directly to the report of the given app
        else if (newIntent.getAction().equals(OPEN_APP_REPORT)) {
            String appPackageName = newIntent.getStringExtra(APP_PACKAGE_NAME);
            String appName = newIntent.getStringExtra(APP_NAME);
            String appVersion = newIntent.getStringExtra(APP_VERSION);
            // A missing version code becomes 0.
            int appVersionCode = newIntent.getIntExtra(APP_VERSION_CODE, 0);

            setIntent(null);
            openAppReport(appName, appPackageName, appVersionCode, appVersion);
        }
    }

    private void handleExtraIntent(Intent newIntent) {
        // check if activity was called to show the automatic uninstall dialog
        autoUninstallIntent = newIntent.getExtras().getBoolean(
                "automatic_uninstall_intent", false);
        if (autoUninstallIntent) {
            LOGGER.debug("ActivityHome for Uninstall_settings got into onNewIntent");
            viewer.showAutomaticUninstallDialog();
        }
    }

    @Override
    public boolean onSearchRequested() {
        startSearch(null, false, null, false);
        return super.onSearchRequested();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps the items from being duplicated when invalidateOptionsMenu, called
        // on drawer open and close, re-runs this method.
        menu.clear();
        getMenuInflater().inflate(R.menu.app_list, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Assumes current activity is the searchable activity
        SearchView searchView = (SearchView) menu.findItem(R.id.toolbar_search)
                .getActionView();
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getComponentName()));

        return true;
    }

    private boolean isFirstStart() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        return prefs.getBoolean(getString(R.string.first_start_key), true);
    }

    /**
     * The LOLLIPOP annotation covers makeSceneTransitionAnimation, which is reached only after the
     * isSDKBelow check.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onAppSelected(AppListItem item, View view) {
        if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            mAppDetail.showReport(item, false);
            if (mAppList != null)
                mAppList.refreshList();
        } else {
            Intent i = new Intent(this, ActivityAppDetail.class);
            // These extra keys match the ones openAppReport sends to the same activity.
            i.putExtra("APP_PACKAGE_NAME", item.packageName);
            i.putExtra("version", item.version);
            i.putExtra("versioncode", item.versionCode);
            i.putExtra("title", item.appName);
            i.putExtra("isPhone", true);

            if (Util.isSDKBelow(Build.VERSION_CODES.LOLLIPOP)) {
                startActivity(i);
            } else {
                // Get the views from FragmentAppList and FragmentAppDetail
                RelativeLayout rl = (RelativeLayout) view;
                final View alarm = rl
                        .findViewById(R.id.app_list_item_alarm_fill);
                final View icon = rl.findViewById(R.id.app_list_item_icon);
                final View toolbar = findViewById(R.id.toolbar);

                final ProgressBar pb = (ProgressBar) view
                        .findViewById(R.id.app_list_item_progressbar_for_detail_page);
                // The bar is shown while the detail page opens and hidden after about 2000 ms; an
                // interrupt hides it earlier. Changing its visibility is posted back to the UI
                // thread.
                pb.setVisibility(View.VISIBLE);

                ActivityOptions options = ActivityOptions
                        .makeSceneTransitionAnimation(this,
                                Pair.create(icon, "app_icon"),
                                Pair.create(toolbar, "toolbar"),
                                Pair.create(alarm, "app_alarm"));
                startActivity(i, options.toBundle());

                // hide the progress bar again after a short delay
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException ignored) {
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pb.setVisibility(View.GONE);
                            }
                        });
                    }
                }.start();
            }
        }
    }

    private void startActivityWithTransitionIfPossible(Class c) {
        Intent intent = new Intent(this, c);
        startActivityWithTransitionIfPossible(intent);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startActivityWithTransitionIfPossible(Intent i) {
        if (Util.isSDKBelow(Build.VERSION_CODES.LOLLIPOP)) {
            startActivity(i);
        } else {
            final View toolbar = findViewById(R.id.toolbar);
            // "toolbar" must match the transition name of the toolbar in the started activity.
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this,
                    toolbar, "toolbar");
            startActivity(i, options.toBundle());
        }
    }

    /**
     * Forwards the click to the detail fragment, if present.
     *
     * @param v is the button view
     */
    public void onAutoAnalyzeClicked(View v) {
        // In single-pane mode mAppDetail stays null, so the click has no effect.
        if (mAppDetail != null)
            mAppDetail.onAutoAnalyzeClicked(v);
    }

    /**
     * On a two pane layout it should be possible to uninstall an user app
     */
    @Override
    public void onUninstallClicked() {
        if (mAppDetail != null)
            mAppDetail.onUninstallClicked();
    }

    @Override
    public void enableSearchAction(boolean state) {
        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        MenuItem searchView = tb.getMenu().findItem(R.id.toolbar_search);
        if (searchView != null) {
            searchView.setEnabled(state);
        }
    }

    /**
     * for directly show a given apps report
     */
    public void openAppReport(String appName, String packageName,
                              int versionCode, String versionName) {

        if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            mAppDetail.showReport(packageName, versionCode, versionName, false);
            if (mAppList != null)
                mAppList.refreshList();
        } else {
            Intent i = new Intent(this, ActivityAppDetail.class);
            i.putExtra("APP_PACKAGE_NAME", packageName);
            i.putExtra("version", versionName);
            i.putExtra("versioncode", versionCode);
            i.putExtra("title", appName);
            i.putExtra("isPhone", true);

            startActivityWithTransitionIfPossible(i);
        }

    }

    // for uninstall_settings
    @Override
    public void onNegativeButtonClicked() {
        returnToPreferencePage();
    }

    @Override
    public void onPositiveButtonClicked() {
        returnToPreferencePage();
    }

    private void returnToPreferencePage() {
        // Only acts when the activity was opened for the automatic-uninstall dialog. The flag is
        // reset so later dialog answers do not navigate again.
        if (autoUninstallIntent) {
            LOGGER.debug("ActivityHome for Uninstall_settings: showAuto -> else ");
            autoUninstallIntent = false;

            // go back to the preferences
            LOGGER.debug("ActivityHome for Uninstall_settings: finishing ActivityHome and set result");
            startActivityWithTransitionIfPossible(ActivityPreference.class);
        }
    }

    @Override
    protected void onStop() {
        LOGGER.debug("onStop()");
        super.onStop();
    }

    /* The click listener for ListView in the navigation drawer */
    private class DrawerItemClickListener implements
            ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view,
                                int position, long id) {
            ActivityHome.this.selectItem(position);
        }
    }

    /**
     * Position 0 is the pie-chart header; it matches no case and only closes the drawer. Positions
     * 1 to 6 follow the order of the drawer entries.
     */
    private void selectItem(int position) {
        FragmentManager fm = getFragmentManager();
        switch (position) {
            case 1:
                // The fragment is replaced only when a different list fragment is showing, which
                // avoids a needless transaction.
                if (!(currentListFragment instanceof FragmentAppList)) {
                    if (mAppList == null)
                        mAppList = FragmentAppList.getInstance();

                    currentListFragment = mAppList;

                    fm.beginTransaction().replace(R.id.container_app_list,
                            mAppList).commit();
                }
                break;
            case 2:

                startActivityWithTransitionIfPossible(ActivitySourceList.class);

                break;
            case 3:
                startActivityWithTransitionIfPossible(ActivityPreference.class);
                break;
            case 4:
                startActivityWithTransitionIfPossible(ActivityInfo.class);
                break;
            case 5:
                // The bug report needs server communication to be enabled; otherwise the user gets
                // a toast asking to enable it.
                if (Util.isCommunicationAllowed(this)) {
                    Intent bugReportIntent = new Intent(this, ActivityBugReport.class);
                    bugReportIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityWithTransitionIfPossible(bugReportIntent);
                } else {
                    Toast.makeText(this, R.string.activity_home_enable_server_com, Toast.LENGTH_LONG).show();
                }
                break;
            case 6:
                openPlayStoreForRating();
                break;
        }
        // close drawer
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    private void openPlayStoreForRating() {
        // The market scheme is handled by an installed store app. If none can handle it,
        // ActivityNotFoundException falls back to the web page.
        Uri uri = Uri.parse("market://details?id="
                + getApplicationContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // open the store in a task of its own, without keeping it in the history
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("http://play.google.com/store/apps/details?id="
                            + getApplicationContext().getPackageName())));

        }
    }

    /**
     * Alarm levels used here are 4 brown, 3 red, 2 yellow, 0 green and -1 unscanned; level 1 is
     * not reached from these jumps.
     */
    @Override
    public void jumpToFirstBrownEntry() {
        mAppList.jumpToAlarm(4);
    }

    @Override
    public void jumpToFirstRedEntry() {
        mAppList.jumpToAlarm(3);
    }

    @Override
    public void jumpToFirstYellowEntry() {
        mAppList.jumpToAlarm(2);
    }

    @Override
    public void jumpToFirstGreenEntry() {
        mAppList.jumpToAlarm(0);
    }

    @Override
    public void jumpToFirstUnscannedEntry() {
        mAppList.jumpToAlarm(-1);
    }

    /* private part */
    private class ActivityHomeBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            LOGGER.debug("broadcast = " + intent.getAction());
            if (intent.getAction().equals(BROADCAST_INTENT_RELOAD)) {
                if (mAppList != null)
                    mAppList.refreshList();
            } else if (intent.getAction().equals(
                    "de.dorlaza.androlyzer.client.STAT_VIEW_UPDATE")) {
                LOGGER.debug("Broadcast de.dorlaza.androlyzer.client.STAT_VIEW_UPDATE received.");
                // Missing counts default to 0, and a missing duration defaults to 0L.
                if (mAppList != null)
                    mAppList.updateStatusView(
                            intent.getStringExtra("status_type"),
                            intent.getIntExtra("queue_size", 0),
                            intent.getIntExtra("queue_done", 0),
                            intent.getLongExtra("queue_duration", 0));
            }
        }
    }
}
