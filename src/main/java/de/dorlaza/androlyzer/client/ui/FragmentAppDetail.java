/*
 * Shows the stored analysis report for one installed app. It uses either an advanced or a simple
 * layout, chosen by a shared preference that is read again whenever views are built or a report is
 * loaded. The app comes from fragment arguments, intent extras or saved state. ReportLoadTask
 * looks up the app entry and its JSON report off the UI thread, then hands them to the current
 * report view generator (rvg) and shows the progress, report or blank view. onAttach must run
 * before onCreateView, because preference reads use mCtx. findViews must run before any showReport
 * overload, because these set appIcon.
 */
package de.dorlaza.androlyzer.client.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.database.AppEntry;
import de.dorlaza.androlyzer.client.util.AppListAdapter;
import de.dorlaza.androlyzer.client.util.AppListItem;
import de.dorlaza.androlyzer.client.util.AppSearchListItem;
import de.dorlaza.androlyzer.client.util.IReportViewGenerator;
import de.dorlaza.androlyzer.client.util.ReportViewGenerator;
import de.dorlaza.androlyzer.client.util.SimpleReportViewGenerator;
import de.dorlaza.androlyzer.client.util.Util;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class FragmentAppDetail extends Fragment {

    private static final Logger LOGGER = Logger.getLogger(FragmentAppDetail.class);

    /**
     * Argument keys written by newInstance and read back by showReport(); APP_PACKAGE_NAME and
     * TITLE are also read as intent extra names in onCreateView.
     */
    public static final String IS_PHONE = "isPhone";

    public static final String APP_PACKAGE_NAME = "APP_PACKAGE_NAME";
    public static final String VERSIONCODE = "versioncode";
    public static final String VERSION = "version";
    public static final String TITLE = "title";

    /**
     * Keys for the state saved in onSaveInstanceState and restored in onCreateView; the app name
     * and version name are not part of this state.
     */
    public static final String STATE_PACKAGE_NAME = "state_packageName";
    public static final String STATE_VERSION_CODE = "state_versionCode";
    public static final String STATE_IS_PHONE = "state_isPhone";

    private String packageName = null;
    /**
     * -1 means no app version is known: it is the initial value and is set again when a load
     * fails, and onResume and onAutoAnalyzeClicked skip their work while it holds.
     */
    private int versioncode = -1;
    private String appNameString;
    private String versionName;
    private boolean isPhone = false;


    /**
     * Set to null in each onCreateView so the next showReport builds a generator for the new
     * views; onResume calls refresh on it when the layout mode has not changed.
     */
    private IReportViewGenerator rvg;
    /**
     * Assigned in onAttach and used for preference lookups, dialogs, the database lookup and
     * starting the uninstall intent.
     */
    private Context mCtx;
    /**
     * Stays null when the host activity is not an ActivityAppDetail; the postponed enter
     * transition is then not started after a load.
     */
    private ActivityAppDetail detailActivity;

    private TextView appNameView;
    private TextView appVersionCodeView;
    private TextView appPackageNameView;
    private ImageView appIcon;

    private ImageView analysisReportInfo;

    private ImageView appInfoIcon;
    private ImageView malwareInfoIcon;
    private ImageView privacyLeakInfoIcon;
    private ImageView confidentialSourcesInfoIcon;
    /**
     * Holds the preference value that the current views were built with; findViews looks up only
     * the views of that layout, and onResume compares it with the current setting to detect a
     * switch.
     */
    private boolean showAdvancedReport = false;

    /**
     * Packs the item into the arguments; their presence later makes onViewCreated load the report
     * through showReport().
     */
    public static FragmentAppDetail newInstance(AppSearchListItem item, boolean isPhone) {
        FragmentAppDetail f = new FragmentAppDetail();
        Bundle args = new Bundle();
        args.putString(APP_PACKAGE_NAME, item.appPackageName);
        args.putString(VERSION, item.appVersion);
        args.putInt(VERSIONCODE, item.appVersionCode);
        args.putString(TITLE, item.appName);
        args.putBoolean(IS_PHONE, isPhone);
        f.setArguments(args);
        return f;
    }

    /**
     * Relies on arguments having been set, as newInstance does; returns an empty string when the
     * package key is missing.
     */
    public String getShownAppPackageName() {
        return getArguments().getString(APP_PACKAGE_NAME, "");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // appNameString is not part of the saved state; it is read from the intent or the arguments.
        if (savedInstanceState != null) {
            // restore after rotation
            isPhone = savedInstanceState.getBoolean(STATE_IS_PHONE, false);
            // After recreation the saved package and version take precedence over the intent
            // extra.
            packageName = savedInstanceState.getString(STATE_PACKAGE_NAME);
            versioncode = savedInstanceState.getInt(STATE_VERSION_CODE, -1);
        } else {
            // get the app to display from the activity's intent
            packageName = getActivity().getIntent().getStringExtra(APP_PACKAGE_NAME);
        }
        // The title comes from the intent, but an argument value overrides it; getString with a
        // default keeps the intent value when the argument key is absent.
        appNameString = getActivity().getIntent().getStringExtra(TITLE);
        if (getArguments() != null) {
            appNameString = getArguments().getString(TITLE, appNameString);
        }

        // clear previous report view generator
        rvg = null;

        // inform activity to create the options menu
        setHasOptionsMenu(true);

        ViewGroup vg = null;
        // The two layouts contain different view ids, so this flag also decides which fields
        // findViews fills.
        showAdvancedReport = PreferenceManager.getDefaultSharedPreferences(mCtx).getBoolean(mCtx.getString(R.string.option_enable_advanced_report), false);
        if (showAdvancedReport) {
            vg = (ViewGroup) inflater.inflate(R.layout.fragment_app_detail, container, false);
        } else {
            vg = (ViewGroup) inflater.inflate(R.layout.fragment_app_detail_simple, container, false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            vg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        return vg;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every later step uses the fields filled here, so this must come first.
        findViews(view);


        AppListAdapter appListAdapter = AppListAdapter.getInstance(getActivity());

        appIcon.setImageDrawable(appListAdapter.getAppIcon(packageName));
        appNameView.setText(appNameString);
        // Without arguments nothing is loaded here; a load then depends on onResume or an outside
        // call to a public showReport overload.
        if (getArguments() != null) {
            showReport();
        }

        // In simple mode the info dialog text is built now from the fields as they stand, and
        // onPostExecute builds it again once the load completes.
        if (showAdvancedReport) {
            appPackageNameView.setText(packageName);
            appVersionCodeView.setText(String.valueOf(versioncode));
            createDialogForAnalysisReportInfoIcon();
        } else {
            createDialogForAppInfoIcon();
        }
    }

    private void createDialogForAppInfoIcon() {

        // The text is fixed when the listener is created; a null versionName appears as "null",
        // because string concatenation turns null into that word.
        String info = "App package name: " + packageName + "\n" +
                "Version code: " +  versioncode + "\n" +
                "Version name: " + versionName;

        appInfoIcon.setOnClickListener(createDialogAsOnClickListener(R.string.app_report_app_information, info));
    }

    /**
     * These three icons exist only in the simple layout and get their listeners only from
     * onPostExecute.
     */
    private void createDialogForMalwareInfoIcon() {
        malwareInfoIcon.setOnClickListener(createDialogAsOnClickListener(R.string.analysis_result_simple_malware_title, R.string.analysis_result_simple_malware_text));
    }

    private void createDialogForPrivacyInfoIcon() {
        privacyLeakInfoIcon.setOnClickListener(createDialogAsOnClickListener(R.string.analysis_result_simple_privacy_leak_help_title, R.string.analysis_result_simple_privacy_leak_help_text));
    }

    private void createDialogForConfidentialInfoIcon() {
        confidentialSourcesInfoIcon.setOnClickListener(createDialogAsOnClickListener(R.string.analysis_result_simple_confidential_help_title, R.string.analysis_result_simple_confidential_help_text));
    }

    /**
     * Only the views of the active layout are looked up; the fields for the other layout keep
     * whatever they held before.
     */
    private void findViews(View view) {
        appIcon = (ImageView) view.findViewById(R.id.app_detail_report_icon);
        appNameView = (TextView) view.findViewById(R.id.app_detail_report_appname);
        if (showAdvancedReport) {
            analysisReportInfo = (ImageView) view.findViewById(R.id.analysis_result_help);
            appVersionCodeView = (TextView) view.findViewById(R.id.app_detail_report_version);
            appPackageNameView = (TextView) view.findViewById(R.id.app_detail_report_packagename);
        } else {
            appInfoIcon = (ImageView) view.findViewById(R.id.app_detail_report_simple_app_info_img);
            malwareInfoIcon = (ImageView) view.findViewById(R.id.app_detail_report_simple_malware_info_img);
            privacyLeakInfoIcon = (ImageView) view.findViewById(R.id.app_detail_report_simple_malicious_info_img);
            confidentialSourcesInfoIcon = (ImageView) view.findViewById(R.id.app_detail_report_simple_confidential_info);
        }
    }

    /**
     * Called only in advanced mode, where findViews has assigned analysisReportInfo.
     */
    private void createDialogForAnalysisReportInfoIcon() {
        analysisReportInfo.setOnClickListener(createDialogAsOnClickListener(R.string.app_report_result_information, R.string.analysis_result_help));

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCtx = activity;
        if (activity instanceof ActivityAppDetail) {
            detailActivity = (ActivityAppDetail) activity;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // let's set the correct report view
        boolean reportViewSwitched = false;
        boolean showAdvancedReportFromSettings = PreferenceManager.getDefaultSharedPreferences(mCtx).getBoolean(mCtx.getString(R.string.option_enable_advanced_report), false);
        // Example: the user enables the advanced report in settings and comes back, so false !=
        // true marks a switch.
        if (showAdvancedReport != showAdvancedReportFromSettings) {
            reportViewSwitched = true;
        }

        showAdvancedReport = showAdvancedReportFromSettings;
        // Detaching and reattaching destroys and rebuilds the view, so onCreateView inflates the
        // other layout and onViewCreated runs again.
        if (reportViewSwitched && this.getView() != null) {
            // reload the fragment
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.detach(this).attach(this).commit();
        } else if (!reportViewSwitched && rvg != null && packageName != null && versioncode != -1) {
            rvg.refresh(packageName, versioncode);
        } else if (packageName != null && versioncode != -1) {
            showReport(isPhone);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_PACKAGE_NAME, packageName);
        outState.putInt(STATE_VERSION_CODE, versioncode);
        outState.putBoolean(STATE_IS_PHONE, isPhone);
    }

    /**
     * Helper for Progress- and ReportView.
     */
    private void toggleReportVisibility(int id) {
        // The id selects the visible view: progress or report hides the other two, and any other
        // id, such as about_blank, shows only the blank view. INVISIBLE keeps each view's layout
        // space. Nothing changes while the fragment has no view or any of the three views is
        // missing.
        LOGGER.debug("toggleReportVisibility: "+id);
        if (this.getView() != null) {
            View progress = this.getView().findViewById(R.id.app_detail_progress);
            View report = this.getView().findViewById(R.id.app_detail_report);
            View blank = this.getView().findViewById(R.id.about_blank);
            if (progress != null && report != null && blank != null) {
                progress.setVisibility(id == R.id.app_detail_progress ? View.VISIBLE : View.INVISIBLE);
                report.setVisibility(id == R.id.app_detail_report ? View.VISIBLE : View.INVISIBLE);
                if (id == R.id.app_detail_progress || id == R.id.app_detail_report )
                    blank.setVisibility(View.INVISIBLE);
                else
                    blank.setVisibility(View.VISIBLE);
            }
        }
    }

    /***
     * Load and generate the report for the app with the given package name and version code.
     * @param item Needs to contain only the package name, version code and the version it self.
     */
    public void showReport(AppListItem item, boolean phone) {
        // Only the version, package name and version code of the item are used.
        this.versionName = item.version;
        this.packageName = item.packageName;
        this.versioncode = item.versionCode;
        showReport(phone);
    }

    /**
     * Load and generate the report for the app with the given package name and version code.
     */
    public void showReport(String packageName, int versionCode, String versionName, boolean phone) {
        this.versionName = versionName;
        this.packageName = packageName;
        this.versioncode = versionCode;
        showReport(phone);
    }

    /**
     * Load and generate the report for the currently set package name and version code.
     */
    private void showReport(boolean phone) {
        // Uses appIcon, so the fragment's view must already exist.
        AppListAdapter appListAdapter = AppListAdapter.getInstance(getActivity());
        appIcon.setImageDrawable(appListAdapter.getAppIcon(packageName));
        isPhone = phone;
        // An existing generator is kept if it matches the current mode and replaced if the mode
        // changed; a kept advanced generator keeps the phone flag it was built with.
        showAdvancedReport = PreferenceManager.getDefaultSharedPreferences(mCtx).getBoolean(mCtx.getString(R.string.option_enable_advanced_report), false);
        if (rvg == null) {
            if (showAdvancedReport)
                rvg = new ReportViewGenerator(this, phone);
            else
                rvg = new SimpleReportViewGenerator(this);

        } else if (showAdvancedReport && (rvg instanceof SimpleReportViewGenerator))
            rvg = new ReportViewGenerator(this, phone);
        else if (!showAdvancedReport && (rvg instanceof ReportViewGenerator))
            rvg = new SimpleReportViewGenerator(this);
        // The load starts whenever a package name is set, even if versioncode is still -1.
        if (packageName != null)
            new ReportLoadTask()
                    .execute(packageName, versioncode, getActivity().getApplicationContext());
    }



    /**
     * Load and generate the report for the app given by the fragment arguments.
     */
    public void showReport() {
        // Unlike the private overload, this one always builds a new generator. A missing version
        // name becomes "n/a" and a missing version code -1.
        this.isPhone = getArguments().getBoolean(IS_PHONE, false);
        this.packageName = getArguments().getString(APP_PACKAGE_NAME);
        this.versioncode = getArguments().getInt(VERSIONCODE, -1);
        this.versionName = getArguments().getString(VERSION, "n/a");

        showAdvancedReport = PreferenceManager.getDefaultSharedPreferences(mCtx).getBoolean(mCtx.getString(R.string.option_enable_advanced_report), false);
        if (showAdvancedReport)
            rvg = new ReportViewGenerator(this, isPhone);
        else
            rvg = new SimpleReportViewGenerator(this);
        if (packageName != null)
            new ReportLoadTask()
                    .execute(packageName, versioncode, getActivity().getApplicationContext());
    }

    public void onAutoAnalyzeClicked(View v) {
        // A view that is not a CheckBox counts as unchecked, which turns auto-analysis off.
        boolean checked = false;
        if (v instanceof CheckBox) {
            checked = ((CheckBox) v).isChecked();
        }

        // Apps marked unscannable always get auto-analysis off, whatever the box shows; the change
        // is kept only through store().
        if (packageName != null && versioncode != -1) {
            AppEntry app = AppEntry.getAppEntry(mCtx, packageName, versioncode);
            if (app != null) {
                if (app.isUnscannable())
                    app.setAutoAnalyze(false);
                else
                    app.setAutoAnalyze(checked);
                app.store();
            }
        }
    }

    public void onUninstallClicked() {
        LOGGER.debug("Uninstall clicked! package: " + packageName);
        if (packageName != null) {
            // ACTION_DELETE with a "package:" URI asks the system to uninstall that package;
            // nothing happens without a package name.
            Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:"+packageName));
            mCtx.startActivity(intent);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.app_detail, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_uninstall:
                onUninstallClicked();
                break;
            default:
                break;
        }

        // Returns true for every item, including ones this switch does not handle.
        return true;
    }

    /**
     * Builds a new dialog on each click; the title and message are resource ids, resolved when the
     * dialog is built.
     */
    private View.OnClickListener createDialogAsOnClickListener(int resourceIdTitle, int resourceIdText) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder ab = new AlertDialog.Builder(mCtx);
                ab.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                ab.setTitle(resourceIdTitle);
                ab.setMessage(resourceIdText);
                ab.create().show();
            }
        };
    }

    /**
     * Same as the overload above, but the message is a string fixed when the listener is created.
     */
    private View.OnClickListener createDialogAsOnClickListener(int resourceIdTitle, String text) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder ab = new AlertDialog.Builder(mCtx);
                ab.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                ab.setTitle(resourceIdTitle);
                ab.setMessage(text);
                ab.create().show();
            }
        };
    }

    /**
     * Expects three params in order: the package name, the version code as an Integer, and a
     * Context, which showReport passes as the application context.
     */
    private class ReportLoadTask extends AsyncTask<Object, Void, Pair<AppEntry, JSONObject>> {
        @Override
        protected void onPreExecute() {
            toggleReportVisibility(R.id.app_detail_progress);
        }

        @Override
        protected Pair<AppEntry, JSONObject> doInBackground(Object... params) {
            // Stays null if any step throws, and onPostExecute treats null as a failed load.
            Pair<AppEntry, JSONObject> result = null;
            try {
                String packagename = (String)params[0];
                int versioncode = (Integer)params[1];
                Context ctx = (Context)params[2];

                AppEntry app = null;
                // The adapter's entries are matched by package name alone, so the version code is
                // ignored here. Example: if the adapter holds version 5 and version 4 was
                // requested, the version 5 entry is used, and onPostExecute then sets versioncode
                // to 5.
                for (AppEntry ae : AppListAdapter.getInstance(ctx).getAppEntries()) {
                    if (ae.getPackageName().equals(packagename)) {
                        app = ae;
                        break;
                    }
                }
                // Falls back to the database lookup by both package name and version code; app can
                // still be null if that finds nothing.
                if (app == null) {
                    app = AppEntry.getAppEntry(ctx, packagename, versioncode);
                }

                JSONObject report = null;
                // Parsing happens only when a report exists; malformed JSON throws into the catch,
                // so the whole result becomes null and the blank view is shown.
                if (app != null && app.hasReport()) {
                    String s = app.getReport();
                    report = new JSONObject(s);
                }

                result = new Pair<>(app, report);
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }

            return result;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        protected void onPostExecute(Pair<AppEntry, JSONObject> pair) {

            // Success needs a non-null pair and a true result from the generator; the fragment
            // then adopts the loaded entry's package and version code.
            if (pair != null && rvg.generate(pair.first, pair.second)) {
                packageName = pair.first.getPackageName();
                versioncode = pair.first.getVersionCode();
                toggleReportVisibility(R.id.app_detail_report);
            } else {
                // Clearing both fields makes onResume skip reloading until a new app is chosen.
                packageName = null;
                versioncode = -1;
                toggleReportVisibility(R.id.about_blank);
            }

            // Runs after success and after failure, on devices where Util.isSDKBelow(21) is false.
            if (!Util.isSDKBelow(21) && detailActivity != null) {
                detailActivity.startPostponedEnterTransition();
            }

            // Listeners are set again after every load, so the simple info dialog shows the
            // package, version code and version name current at this point.
            if (showAdvancedReport) {
                createDialogForAnalysisReportInfoIcon();
            } else {
                createDialogForAppInfoIcon();
                createDialogForMalwareInfoIcon();
                createDialogForPrivacyInfoIcon();
                createDialogForConfidentialInfoIcon();
            }
        }

    }
}
