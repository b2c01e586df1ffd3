package de.dorlaza.androlyzer.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.PieChart;

import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.database.AppEntry;
import de.dorlaza.androlyzer.client.database.DatabaseAdapter;
import de.dorlaza.androlyzer.client.service.QrSyncService;
import de.dorlaza.androlyzer.client.service.SyncService;
import de.dorlaza.androlyzer.client.service.TaskService;
import de.dorlaza.androlyzer.client.util.AppListAdapter;
import de.dorlaza.androlyzer.client.util.FontCenter;
import de.dorlaza.androlyzer.client.util.NotificationCenter;
import de.dorlaza.androlyzer.client.util.ProgressManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

/** The app list screen: drawer overview pie, the list's loader, the QR sync result. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ActivityHomeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;

	@Before
	public void setUp() throws Exception {
		// singletons from earlier tests hold old contexts
		for (Class<?> c : new Class<?>[] { FragmentAppList.class, AppListAdapter.class, DatabaseAdapter.class,
				ProgressManager.class, NotificationCenter.class })
			setStatic(c, "instance", null);
		setStatic(FontCenter.class, "inst", null);
		app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.first_start_key), false).commit();
		for (Class<?> service : new Class<?>[] { TaskService.class, SyncService.class })
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service),
					new Messenger(new Handler()).getBinder());
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	private void install(String pkg, int flags) throws Exception {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.flags = flags;
		File apk = tmp.newFile(pkg + ".apk");
		pi.applicationInfo.sourceDir = pi.applicationInfo.publicSourceDir = apk.getPath();
		shadowOf(app.getPackageManager()).installPackage(pi);
	}

	/** Installs an app and stores it with a report of the given alarm code. */
	private void storeWithAlarm(String pkg, int alarmCode) throws Exception {
		install(pkg, 0);
		AppEntry entry = AppEntry.getFromPackageManager(app, pkg, true);
		JSONObject threat = new JSONObject().put("alarm_code", alarmCode)
				.put("suspicious_functions", new org.json.JSONArray()).put("malicious_activities", new org.json.JSONArray())
				.put("privacy_leaks", new org.json.JSONArray()).put("confidential_sources", new org.json.JSONArray());
		JSONObject analyzers = new JSONObject()
				.put("de.dorlaza.androlyzer.client.analyzer.ThreatAnalyzer", new JSONObject().put("report", threat))
				.put("de.dorlaza.androlyzer.client.analyzer.SignatureAnalyzer",
						new JSONObject().put("report", new JSONObject().put("name", new org.json.JSONArray())));
		JSONObject report = new JSONObject().put("engine_version", 20).put("analyzers", analyzers);
		assertTrue(DatabaseAdapter.getInstance(app).insertReport(report, entry) != -1);
	}

	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	private ActivityHome startHome() {
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	@Test
	public void drawerPieShowsOneSlicePerAlarmCategory() throws Exception {
		storeWithAlarm("com.example.fine1", 0);
		storeWithAlarm("com.example.fine2", 0);
		storeWithAlarm("com.example.malware", 4);
		PieChart pie = find(startHome().getWindow().getDecorView(), PieChart.class);

		pie.layout(0, 0, 200, 200);
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
		pie.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		assertEquals(2, drawn.getArcPaintHistoryCount());
		assertEquals(120, drawn.getDrawnArc(0).sweepAngle, 0.01);
		assertEquals(app.getResources().getColor(R.color.black_item_alarm), drawn.getDrawnArc(0).paint.getColor());
		assertEquals(240, drawn.getDrawnArc(1).sweepAngle, 0.01);
		assertEquals(app.getResources().getColor(R.color.green_item_alarm), drawn.getDrawnArc(1).paint.getColor());
	}

	@Test
	public void appListShowsTheAppsTheFilterLetsThrough() throws Exception {
		install("com.example.user", 0);
		install("com.lge.easyhome", 0);
		// installed last and last by name: a loader reading the iterator's current app past the end would take it
		install("org.example.system", ApplicationInfo.FLAG_SYSTEM);
		startHome();
		AppListAdapter list = AppListAdapter.getInstance(app);
		for (int i = 0; i < 100 && list.getCount() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Set<String> shown = new HashSet<String>();
		for (int i = 0; i < list.getCount(); i++)
			shown.add(list.getAppEntry(i).getPackageName());
		assertTrue(shown.contains("com.example.user"));
		assertFalse(shown.contains("org.example.system"));
		assertFalse(shown.contains("com.lge.easyhome"));
	}

	private void scanResult(String contents) {
		while (shadowOf(app).getNextStartedService() != null)
			;
		Intent data = new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
		FragmentAppList.getInstance().onActivityResult(0xc0de, Activity.RESULT_OK, data);
	}

	@Test
	public void qrCodeWithTokenStartsQrSync() throws Exception {
		startHome();
		scanResult("androlyzer://sync?sr=TOKEN");
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(QrSyncService.class.getName(), started.getComponent().getClassName());
		assertEquals("TOKEN", started.getStringExtra("sec_token"));
	}

	@Test
	public void qrCodeWithoutTokenIsRejected() throws Exception {
		startHome();
		scanResult("androlyzer://sync?x=TOKEN");
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(app.getString(R.string.fragment_app_list_no_valid_qr_code), ShadowToast.getTextOfLatestToast());
	}
}
