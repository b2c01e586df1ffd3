/*
 * Robolectric tests of the app list's filter and sort, the navigation drawer with its pie, legend
 * and rate entry, and the screens it opens: settings, sources, how-to and info. Installed apps get
 * their reports written straight into the database in the shape a server sync returns, so no scan
 * has to run. A new Host is built for each test. start() marks the how-to as seen, so the app
 * opens on ActivityHome, while the how-to test starts without that mark. Charts are checked
 * through the drawing calls that ShadowCanvas records, under the LEGACY graphics mode set on the
 * class.
 */
package de.dorlaza.androlyzer.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;

import de.dorlaza.androlyzer.client.database.AppEntry;
import de.dorlaza.androlyzer.client.database.DatabaseAdapter;
import de.dorlaza.androlyzer.client.ui.ActivityHome;
import de.dorlaza.androlyzer.client.ui.ActivityHowTo;
import de.dorlaza.androlyzer.client.ui.ActivityPreference;
import de.dorlaza.androlyzer.testutil.SampleApks;
import de.dorlaza.androlyzer.testutil.Smali;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

/** The app list's filter and the screens reached from the drawer: settings, sources, how-to, info, and the drawer itself. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Bindings.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ScreensTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Host host;

	/** Installs an app and stores the report a server sync would fetch for it: "alarm sources/suspicious/leaks". */
	private void app(String pkg, String report) throws Exception {
		// Builds a minimal APK with just a manifest and one empty class A in the package's path.
		// For example, com.example.map gives Lcom/example/map/A;.
		host.install(SampleApks.apk(tmp.getRoot(), pkg + ".apk", SampleApks.manifest(pkg),
				Smali.dex(".class public L" + pkg.replace('.', '/') + "/A;\n.super Ljava/lang/Object;\n")));
		// A null report leaves the app installed without a report, so its row stays grey.
		if (report == null)
			return;
		// Appending "///" guarantees at least four fields, and the limit -1 keeps empty ones. For
		// example, "0" gives ["0","","",""], and "3/Location IMEI//IMEI__TO_SMS" gives "3",
		// "Location IMEI", "" and "IMEI__TO_SMS" before the unused extras.
		String[] f = (report + "///").split("/", -1);
		// Field 0 must be an integer, or parseInt throws. Fields 1 to 3 fill confidential sources,
		// suspicious functions and privacy leaks, and malicious activities are always empty.
		JSONObject threat = new JSONObject().put("alarm_code", Integer.parseInt(f[0])).put("confidential_sources", array(f[1]))
				.put("suspicious_functions", array(f[2])).put("privacy_leaks", array(f[3])).put("malicious_activities", array(""));
		// Results are keyed by analyzer class name. The signature analyzer gets an empty name
		// list, so these reports never carry a known-malware name.
		JSONObject analyzers = new JSONObject()
				.put("de.dorlaza.androlyzer.client.analyzer.ThreatAnalyzer", new JSONObject().put("report", threat))
				.put("de.dorlaza.androlyzer.client.analyzer.SignatureAnalyzer",
						new JSONObject().put("report", new JSONObject().put("name", new JSONArray())));
		AppEntry entry = AppEntry.getFromPackageManager(host.app, pkg, true);
		// Stores the report against the app's entry as read from the package manager.
		DatabaseAdapter.getInstance(host.app).insertReport(new JSONObject().put("engine_version", 20).put("analyzers", analyzers), entry);
	}

	/**
	 * Splits on single spaces and drops empty words, so "" gives an empty array and "Location
	 * IMEI" gives two entries.
	 */
	private static JSONArray array(String words) {
		JSONArray a = new JSONArray();
		for (String w : words.split(" "))
			if (!w.isEmpty())
				a.put(w);
		return a;
	}

	@Before
	public void process() throws Exception {
		host = new Host();
	}

	/** Lets the app's work end in this test, not deliver into the next. */
	@After
	public void settle() throws Exception {
		host.idle();
	}

	/** Starts the app from the launcher, the how-to already seen. */
	private ActivityHome start() throws Exception {
		// Without this flag host.start would open the how-to, and the cast to ActivityHome would
		// fail.
		prefs().edit().putBoolean(host.app.getString(R.string.first_start_key), false).commit();
		return (ActivityHome) host.start();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(host.app);
	}

	/** Taps the drawer entry at this position (0 is the overview header). */
	private Activity drawer(int position) throws Exception {
		// Positions the tests use are 2 for sources, 3 for settings, 4 for info and 6 for rate.
		// The top activity after idling is the screen the entry opened.
		ListView list = (ListView) host.top().findViewById(R.id.drawer_list);
		list.performItemClick(null, position, 0);
		host.idle();
		return host.top();
	}

	/** Taps a preference's row in the settings list. */
	private void tap(PreferenceFragment f, String key) throws Exception {
		// Matches list items against the preference by identity and clicks every match.
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == f.findPreference(key))
				list.performItemClick(null, i, 0);
		host.idle();
	}

	private List<String> notified() {
		List<String> texts = new ArrayList<>();
		// Collects the text of every posted notification, so the tests can count policy
		// notifications.
		for (Notification n : shadowOf((NotificationManager) host.app.getSystemService("notification")).getAllNotifications())
			texts.add(n.extras.getString(Notification.EXTRA_TEXT));
		return texts;
	}

	@Test
	public void settingsStoreTheUninstallLevelAndThePolicyNotifiesAtOrAboveIt() throws Exception {
		app("com.example.green", "0");
		app("com.example.yellow", "1");
		app("com.example.red", "3");
		start();
		Activity settings = drawer(3);
		PreferenceFragment f = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.preference_fragment);
		// The settings list shows 10 rows.
		assertEquals(10, ((ListView) f.getView().findViewById(android.R.id.list)).getCount());
		assertEquals("Scans start at 49% battery or more", f.findPreference("start_scan_threshold_option").getSummary().toString());
		assertEquals("Never", f.findPreference("automatic_uninstall_level_option").getSummary().toString());
		tap(f, "auto_scan_option");
		assertTrue(prefs().getBoolean("auto_scan_option", false));

		// Picking the yellow tile stores level "1". The policy then notifies every app at or above
		// it, here the yellow and red apps but not the green one, giving 2 notifications.
		uninstallLevelDialog(f).findViewById(R.id.app_list_relative_layout_yellow_alarm).performClick();
		host.idle();
		assertEquals("1", prefs().getString("automatic_uninstall_level_option", null));
		assertEquals(2, notified().size());
		assertTrue(notified().contains("Found in com.example.red"));
		assertTrue(host.top() instanceof ActivityPreference);
		// Looks the fragment up again from the top activity before reading the changed summary.
		f = (PreferenceFragment) host.top().getFragmentManager().findFragmentById(R.id.preference_fragment);
		assertEquals("Yellow and above", f.findPreference("automatic_uninstall_level_option").getSummary().toString());

		// The negative button stores "4", and the screen stays on settings.
		uninstallLevelDialog(f).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.idle();
		assertEquals("4", prefs().getString("automatic_uninstall_level_option", null));
		assertTrue(host.top() instanceof ActivityPreference);
	}

	/** Taps the uninstall level row: the app list opens its level dialog. */
	private AlertDialog uninstallLevelDialog(PreferenceFragment settings) throws Exception {
		tap(settings, "automatic_uninstall_level_option");
		// The level dialog lives in a DialogFragment tagged "dialog".
		return (AlertDialog) ((DialogFragment) host.top().getFragmentManager().findFragmentByTag("dialog")).getDialog();
	}

	/** The parts of a source row's stacked bar, in apps: black, red, orange, yellow, green, grey. */
	private static List<Integer> bar(ListView sources, int row, int apps) {
		View chart = sources.getAdapter().getView(row, null, sources).findViewById(R.id.source_list_chart);
		// The chart needs a layout before it draws. The bar is 400 by 40 pixels.
		chart.layout(0, 0, 400, 40);
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 40, Bitmap.Config.ARGB_8888));
		chart.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		float[] w = new float[6];
		float total = 0;
		// Takes the widths of the last six drawn rects, so at least six must have been drawn. n is
		// read once, so the indices run from n-6 to n-1.
		for (int i = 0, n = drawn.getRectPaintHistoryCount(); i < 6; i++)
			total += w[i] = drawn.getDrawnRect(n - 6 + i).right - drawn.getDrawnRect(n - 6 + i).left;
		List<Integer> parts = new ArrayList<>();
		for (float x : w)
			parts.add(Math.round(x * apps / total));
		return parts;
	}

	private static List<String> texts(Activity a, int id) {
		return Launcher.texts(a.findViewById(id), new ArrayList<>());
	}

	@Test
	public void sourcesShowWhichAppsUseEachSourceAndTheSourceReportGroupsThem() throws Exception {
		// Reports are "alarm/sources/suspicious/leaks". Location is a source for malware (4), leak
		// (3) and map (0) and a suspicious function for recorder (1), while notes (0) has none.
		app("com.example.malware", "4/Location");
		app("com.example.leak", "3/Location IMEI//IMEI__TO_SMS");
		app("com.example.recorder", "1//Location");
		app("com.example.map", "0/Location");
		app("com.example.notes", "0");
		// a system app, last in the package list: not listed, so not counted
		app("org.example.system", "3/Location");
		// Sets the system flag after installing, which keeps the app out of the list and out of
		// the source counts.
		shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo("org.example.system").applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
		// The bar's grey part is measured against the number of apps in the list.
		int apps = Launcher.rows(start()).size();
		Activity sources = drawer(2);
		ListView list = (ListView) sources.findViewById(android.R.id.list);
		// The sources list shows 12 rows, with Location first.
		assertEquals(12, list.getCount());
		assertEquals("Location", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.source_list_item_primarytext)).getText());
		// one black, red, yellow (a suspicious function) and green app each; the fifth app does not use it
		assertEquals(Arrays.asList(1, 1, 0, 1, 1, apps - 4), bar(list, 0, apps));
		// Row 4 has a single red app, and every other app counts as grey.
		assertEquals(Arrays.asList(0, 1, 0, 0, 0, apps - 1), bar(list, 4, apps));

		// The source report groups Location's users by role. The recorder, which only has it as a
		// suspicious function, appears in none of the four lists checked.
		list.performItemClick(null, 0, 0);
		host.idle();
		Activity report = host.top();
		assertEquals(Arrays.asList("com.example.malware"), texts(report, R.id.source_report_malware_list));
		assertEquals(Arrays.asList("com.example.leak"), texts(report, R.id.source_report_leaks_list));
		assertEquals(Arrays.asList(), texts(report, R.id.source_report_malicious_list));
		assertEquals(Arrays.asList("com.example.map"), texts(report, R.id.source_report_confidential_list));
		report.findViewById(R.id.source_report_info).performClick();
		// The info button shows the source's explanation text in a dialog.
		assertEquals(host.app.getString(R.string.info_location), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void howToShowsOnFirstStartSetsItsOptionsAndTheTourOpensItAgain() throws Exception {
		// No first-start flag is set, so the how-to opens first.
		host.start();
		ActivityHowTo howTo = (ActivityHowTo) host.top();
		ViewPager pager = (ViewPager) howTo.findViewById(R.id.howto_pager);
		assertEquals(6, pager.getAdapter().getCount());
		// Pages 4 and 5 each have a config toggle, and clicking them switches off auto scan on
		// power and communication.
		for (int page = 4; page < 6; page++) {
			pager.setCurrentItem(page);
			host.idle();
			howToPage(howTo, page).findViewById(R.id.howto_config_toggle).performClick();
		}
		assertFalse(prefs().getBoolean("auto_scan_on_power_supply_option", true));
		assertFalse(prefs().getBoolean("communication_option", true));
		// the indicator follows the pager: the current page's circle filled
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 50, Bitmap.Config.ARGB_8888));
		howTo.findViewById(R.id.howto_pager_indicator).draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		// The indicator draws one circle per page and fills only the current one, here page 5.
		assertEquals(6, drawn.getCirclePaintHistoryCount());
		for (int i = 0; i < 6; i++)
			assertEquals(i == 5 ? Paint.Style.FILL : Paint.Style.STROKE, drawn.getDrawnCircle(i).paint.getStyle());
		howToPage(howTo, 5).findViewById(R.id.howto_btn_done).performClick();
		host.idle();
		assertTrue(host.top() instanceof ActivityHome);
		// Tapping Done opens the home screen and clears the first-start flag.
		assertFalse(prefs().getBoolean(host.app.getString(R.string.first_start_key), true));

		// The Tour entry on the info screen opens the how-to again.
		drawer(4).findViewById(R.id.activity_info_tour).performClick();
		host.idle();
		assertTrue(host.top() instanceof ActivityHowTo);
	}

	private static View howToPage(ActivityHowTo howTo, int page) {
		// FragmentPagerAdapter tags its page fragments "android:switcher:<pager id>:<position>". A
		// page has a fragment only once the pager has created it, hence the setCurrentItem call
		// first.
		return howTo.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.howto_pager + ":" + page).getView();
	}

	@Test
	public void infoListsItsEntriesTheLibrariesAndTheCreditsWithTheVersion() throws Exception {
		start();
		Activity info = drawer(4);
		assertEquals(Arrays.asList("Tour", "Libraries", "Credits"), Arrays.asList(texts(info, R.id.activity_info_tour).get(0),
				texts(info, R.id.activity_info_libraries).get(0), texts(info, R.id.activity_info_credits).get(0)));
		info.findViewById(R.id.activity_info_credits).performClick();
		host.idle();
		// The credits screen shows the app version.
		assertEquals(Arrays.asList("Version: 2.0"), texts(host.top(), R.id.credits_version_text));
		host.top().onBackPressed();
		host.idle();
		info.findViewById(R.id.activity_info_libraries).performClick();
		host.idle();
		RecyclerView libraries = find(host.top().getWindow().getDecorView(), RecyclerView.class);
		RecyclerView.Adapter<RecyclerView.ViewHolder> a = libraries.getAdapter();
		List<String> names = new ArrayList<>();
		// Creates and binds a holder for each item by hand, since the RecyclerView has not laid
		// out its children. The first text of each item is the library name.
		for (int i = 0; i < a.getItemCount(); i++) {
			RecyclerView.ViewHolder item = a.createViewHolder(libraries, a.getItemViewType(i));
			a.bindViewHolder(item, i);
			names.add(Launcher.texts(item.itemView, new ArrayList<>()).get(0));
		}
		assertTrue(names.toString(), names.containsAll(Arrays.asList("AboutLibraries", "Gson", "Ion", "Joda-Time")));
	}

	/**
	 * A depth-first search that returns the first view of the type in pre-order, or null if there
	 * is none.
	 */
	private static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		T found = null;
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			found = find(((ViewGroup) v).getChildAt(i), type);
		return found;
	}

	@Test
	public void appListShowsTheAppsTheFilterLetsThrough() throws Exception {
		app("com.example.user", null);
		// Installed but expected to be filtered out of the list.
		app("com.lge.easyhome", null);
		// installed last and last by name: a loader reading the iterator's current app past the end would take it
		app("org.example.system", null);
		shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo("org.example.system").applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
		app("com.example.another", null);
		// sorted by name, reversed
		prefs().edit().putString(host.app.getString(R.string.app_sort_key), "NAME")
				.putBoolean(host.app.getString(R.string.app_sort_revert), true).commit();
		List<String> shown = new ArrayList<>();
		// The fourth field of each row is the package name.
		for (String[] row : Launcher.rows(start()))
			shown.add(row[3]);
		// Only the user app, the other app and the app itself pass the filter, in the order the
		// reverse name sort gives.
		assertEquals(Arrays.asList("com.example.user", "com.example.another", host.app.getPackageName()), shown);
	}

	@Test
	public void drawerPieShowsOneSlicePerAlarmCategory() throws Exception {
		app("com.example.fine1", "0");
		app("com.example.fine2", "0");
		app("com.example.malware", "4");
		PieChart pie = find(start().getWindow().getDecorView(), PieChart.class);
		// The chart needs a layout before it draws.
		pie.layout(0, 0, 200, 200);
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
		pie.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		assertEquals(2, drawn.getArcPaintHistoryCount());
		// One slice per category present: one black and two green apps give 360/3 = 120 and 240
		// degrees.
		assertEquals(120, drawn.getDrawnArc(0).sweepAngle, 0.01);
		assertEquals(host.app.getResources().getColor(R.color.black_item_alarm), drawn.getDrawnArc(0).paint.getColor());
		assertEquals(240, drawn.getDrawnArc(1).sweepAngle, 0.01);
		assertEquals(host.app.getResources().getColor(R.color.green_item_alarm), drawn.getDrawnArc(1).paint.getColor());
	}

	@Test
	public void drawerCountsTheAppsItsLegendJumpsToACategoryAndRateOpensTheStore() throws Exception {
		app("com.example.notes", "0");
		app("com.example.leak", "3/IMEI//IMEI__TO_SMS");
		app("com.example.malware", "4");
		app("com.example.clock", null);
		ActivityHome home = start();
		((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		host.idle();
		int apps = Launcher.rows(home).size();
		// The drawer's counter equals the number of rows in the list.
		assertEquals(String.valueOf(apps), ((TextView) home.findViewById(R.id.drawer_app_amount_text)).getText().toString());
		ViewGroup legend = (ViewGroup) ((ViewGroup) home.findViewById(R.id.drawer_pie_legend)).getChildAt(0);
		ListView list = (ListView) home.findViewById(android.R.id.list);
		String[] firstOfCategory = { "com.example.malware", "com.example.leak", null, "com.example.notes" };
		// Legend entry i scrolls the list to the first app of its category. Entry 2 has no app in
		// these reports, so it is not clicked.
		for (int i = 0; i < 4; i++)
			if (firstOfCategory[i] != null) {
				legend.getChildAt(i).performClick();
				assertEquals(Launcher.row(home, firstOfCategory[i]), shadowOf(list).getSmoothScrolledPosition());
			}

		// no store app: the web page
		shadowOf(host.app).checkActivities(true);
		viewer("com.example.browser", "http");
		drawer(6);
		// With only an http viewer installed, rate opens the store's web page.
		assertEquals("http://play.google.com/store/apps/details?id=" + host.app.getPackageName(), host.outside.get(0).getDataString());
		viewer("com.example.store", "market");
		drawer(6);
		// Once a market viewer exists, rate uses the market URI.
		assertEquals("market://details?id=" + host.app.getPackageName(), host.outside.get(1).getDataString());
	}

	/** Installs an app whose activity views URIs of this scheme. */
	private void viewer(String pkg, String scheme) {
		// Registers an activity with a VIEW and DEFAULT filter for the scheme, so intents of that
		// scheme resolve to it.
		ComponentName activity = new ComponentName(pkg, pkg + ".View");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(activity);
		shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(activity, filter);
	}
}
