/*
 * Robolectric tests that drive the app's main user flows from a fresh start. The flows are a
 * single-app scan, a full scan that is stopped or cancelled, a scan that ends without a report,
 * queue cleanup on low battery, and the report screens with their uninstall actions. Each test
 * gets a new Host with the three example APKs installed and the how-to finished with server sync
 * off. Assertions read the app list back through Launcher.rows as name, status line, alarm colour
 * name and package. In that list "grey" marks an app without a report. scan() returns after one
 * host.step(), and tests call host.idle() where they need the app's work to have finished.
 */
package de.dorlaza.androlyzer.client;

import static de.dorlaza.androlyzer.client.Launcher.row;
import static de.dorlaza.androlyzer.client.Launcher.rows;
import static de.dorlaza.androlyzer.client.Launcher.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.dorlaza.androlyzer.client.database.DatabaseAdapter;
import de.dorlaza.androlyzer.client.service.QueueManager;
import de.dorlaza.androlyzer.client.service.ScanTask;
import de.dorlaza.androlyzer.client.ui.ActivityAppDetail;
import de.dorlaza.androlyzer.client.ui.ActivityPreference;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's main jobs, each from the start of the app (the three example APKs installed, how-to done). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Bindings.class)
public class JobsTest {
	/**
	 * Holds the example APKs. The damaged-APK test overwrites weather.apk in this folder, which
	 * makes the installed app's later scan fail.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Host host;
	/**
	 * The launcher activity captured in start(). Every row lookup reads its list, even while
	 * another activity is on top.
	 */
	private Activity home;
	/**
	 * Used to look up the ongoing scan notification (id 1) and the per-app uninstall notification.
	 */
	private NotificationManager notifications;

	@Before
	public void start() throws Exception {
		host = new Host();
		for (File apk : Launcher.examples(tmp.getRoot()))
			host.install(apk);
		home = host.start();
		// false switches server sync off in the how-to, since the test host is offline.
		Launcher.finishHowTo(host, false);
		notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Lets the app's work end in this test, not deliver into the next. */
	@After
	public void settle() throws Exception {
		host.idle();
	}

	/**
	 * Calls Launcher.row explicitly because this one-argument method hides the statically imported
	 * name. Throws AssertionError when no row shows that name.
	 */
	private String[] row(String name) {
		return rows(home).get(Launcher.row(home, name));
	}

	/** Taps the app and, in its dialog, Scan; returns once the scan has started. */
	private void scan(String name) throws Exception {
		Launcher.tap(home, Launcher.row(home, name));
		// The latest AlertDialog is the one the tap opened, and its positive button is Scan.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Drains the main looper so the click's queued work runs before host.step advances the
		// scan.
		shadowOf(Looper.getMainLooper()).idle();
		host.step();
	}

	private Notification ongoing() {
		// Returns null once the notification is cancelled, which the tests use as the sign that
		// the queue has ended.
		return shadowOf(notifications).getNotification(1);
	}

	@Test
	public void scanningOneAppShowsTheQueueStateStoresItsReportAndShowsItsAlarmColour() throws Exception {
		for (String name : new String[] { "com.example.clean", "com.example.weather", "com.example.leak" }) {
			assertTrue(row(name)[1].startsWith("Installed"));
			assertEquals("grey", row(name)[2]);
		}
		View header = home.findViewById(R.id.app_list_status_view_layout);
		// The status header stays hidden while no scan runs.
		assertEquals(View.GONE, header.getVisibility());
		scan("com.example.weather");
		assertEquals("App 1 of 1", ongoing().extras.getString(Notification.EXTRA_TEXT));
		// Runs main-looper tasks one at a time until the header shows. The cap of 100 stops an
		// endless loop, and the next assertion then fails.
		for (int i = 0; i < 100 && header.getVisibility() != View.VISIBLE; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("Scanning 1/1", ((TextView) header.findViewById(R.id.app_list_status_view_status)).getText().toString());
		host.idle();
		assertEquals(View.GONE, header.getVisibility());
		assertNull(ongoing());
		// Weather sends its location to the network and ends orange. Clean stays grey because it
		// was never queued.
		assertEquals("orange", row("com.example.weather")[2]);
		assertTrue(row("com.example.weather")[1].startsWith("Scanned"));
		assertEquals("grey", row("com.example.clean")[2]);
	}

	@Test
	public void fullScanScansEveryAppAndStopScansEmptiesTheQueue() throws Exception {
		shadowOf(home).clickMenuItem(R.id.menu_full_scan);
		host.step();
		// Stopping right after the first step leaves at most one app scanned.
		shadowOf(home).clickMenuItem(R.id.menu_stop_scan);
		host.idle();
		assertNull(ongoing());
		assertTrue(scanned() <= 1);
		// no row is left in a scan phase
		Launcher.assertNoScanPhase(home);

		shadowOf(home).clickMenuItem(R.id.menu_full_scan);
		host.step();
		// The ongoing notification's first action is a second way to stop the queue, so at most
		// one more app gets a report.
		ongoing().actions[0].actionIntent.send();
		host.idle();
		assertNull(ongoing());
		assertTrue(scanned() <= 2);
		Launcher.assertNoScanPhase(home);

		// Run to the end, the three example apps get their own colours. The leak app's IMEI-by-SMS
		// code matches a known-malware signature.
		shadowOf(home).clickMenuItem(R.id.menu_full_scan);
		host.idle();
		assertEquals("green", row("com.example.clean")[2]);
		assertEquals("orange", row("com.example.weather")[2]);
		assertEquals("black", row("com.example.leak")[2]);
	}

	@Test
	public void cancellingAQueuedScanRemovesThatApp() throws Exception {
		shadowOf(home).clickMenuItem(R.id.menu_full_scan);
		host.step();
		// the leaking app, the largest dex, is queued last
		for (int n = 0; n < 100 && !row("com.example.leak")[1].equals("Queued"); n++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		ListView list = (ListView) home.findViewById(android.R.id.list);
		int i = Launcher.row(home, "com.example.leak");
		// Long-clicks the row with a null view, passing the row index as both position and id. The
		// confirm dialog then removes the queued task.
		list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs main-looper tasks until the cancel has recorded a started service, and only then
		// idles.
		while (shadowOf(host.app).peekNextStartedService() == null)
			shadowOf(Looper.getMainLooper()).runOneTask();
		host.idle();
		assertEquals("green", row("com.example.clean")[2]);
		assertEquals("orange", row("com.example.weather")[2]);
		// The cancelled app never got a report, so it stays grey while the other two finish.
		assertEquals("grey", row("com.example.leak")[2]);
	}

	@Test
	public void aScanEndingWithoutReportLetsTheQueueGoOn() throws Exception {
		// the APK got damaged after the install: its scan ends without a report
		Files.write(new File(tmp.getRoot(), "weather.apk").toPath(), new byte[] { 1, 2, 3 });
		scan("com.example.weather");
		host.idle();
		scan("com.example.clean");
		// The second scan runs to its report, which shows the failed scan did not block the queue.
		host.idle();
		assertEquals("grey", row("com.example.weather")[2]);
		assertEquals("green", row("com.example.clean")[2]);
	}

	@Test
	public void batteryLowWhileIdleEmptiesTheQueueLeftOverWithoutScanning() throws Exception {
		// a scan the user queued before the app's process ended, never started
		long cleanAppId = DatabaseAdapter.getInstance(host.app).getAppId("com.example.clean");
		// Adds the task straight to the queue without starting the scan service.
		// clearStartedServices then forgets earlier starts.
		QueueManager.getScanQueue(host.app).add(new ScanTask(cleanAppId, false, false));
		shadowOf(host.app).clearStartedServices();
		// Reports a battery level of 15 before the low-battery broadcast.
		host.battery(15, false);
		host.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		host.idle();
		assertEquals(0, QueueManager.getScanQueue(host.app).size());
		// An empty queue while the app stays grey shows the leftover task was dropped, not run.
		assertEquals("grey", row("com.example.clean")[2]);
	}

	/**
	 * Counts rows whose colour is not grey. For example, green, orange and grey rows give 2.
	 */
	private int scanned() {
		int n = 0;
		for (String[] r : rows(home))
			n += r[2].equals("grey") ? 0 : 1;
		return n;
	}

	@Test
	public void reportOpensSimpleAndAdvancedAndUninstallAsksTheSystem() throws Exception {
		scan("com.example.leak");
		host.idle();
		Launcher.tap(home, Launcher.row(home, "com.example.leak"));
		host.idle();
		Activity detail = host.top();
		List<String> simple = texts(detail.getWindow().getDecorView(), new ArrayList<>());
		// The simple report lists the signature match, malicious code and privacy leaks.
		assertTrue(simple.toString(), simple.containsAll(Arrays.asList("Known malware", "• Generic.SmsSpy",
				"Malicious Code", "• SMS to hardcoded number", "Privacy Leaks", "• IMEI to SMS leak", "• IMEI")));
		shadowOf(detail).clickMenuItem(R.id.menu_uninstall);
		host.idle();
		// host.outside collects the intents sent outside the app. The last one is the uninstall
		// request.
		Intent delete = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.example.leak", delete.getDataString());

		detail.onBackPressed();
		host.idle();
		// Settings (drawer entry 3), "advanced report" ticked
		ListView drawer = (ListView) home.findViewById(R.id.drawer_list);
		drawer.performItemClick(null, 3, 3);
		host.idle();
		ListView prefs = (ListView) host.top().findViewById(android.R.id.list);
		// Clicks the preference whose key is the advanced-report option, which ticks it.
		for (int i = 0; i < prefs.getAdapter().getCount(); i++)
			if (host.app.getString(R.string.option_enable_advanced_report).equals(((Preference) prefs.getAdapter().getItem(i)).getKey()))
				prefs.performItemClick(null, i, i);
		host.top().onBackPressed();
		host.idle();
		// Reopens the same report, now in its advanced form with permissions and used APIs.
		Launcher.tap(home, Launcher.row(home, "com.example.leak"));
		host.idle();
		List<String> advanced = texts(host.top().getWindow().getDecorView(), new ArrayList<>());
		assertTrue(advanced.toString(), advanced.containsAll(Arrays.asList("Known malware", "• Generic.SmsSpy", "Permissions",
				"•android.permission.SEND_SMS", "Used APIs", "•android.telephony")));
		// the package sunburst (ptree.PackageView)
		assertEquals(1, ((ViewGroup) host.top().findViewById(R.id.app_detail_report_packagetree)).getChildCount());
	}

	@Test
	public void policyNotifiesUninstallAndViewReportOpensTheReport() throws Exception {
		scan("com.example.leak");
		host.idle();
		// The uninstall notification's id is the package name's hashCode plus 2. Action 1 is "View
		// Report".
		Notification uninstall = shadowOf(notifications).getNotification("com.example.leak".hashCode() + 2);
		assertEquals("View Report", uninstall.actions[1].title);
		uninstall.actions[1].actionIntent.send();
		host.idle();
		// Sending that action opens ActivityAppDetail for the reported package.
		assertTrue(host.top() instanceof ActivityAppDetail);
		assertEquals("com.example.leak", host.top().getIntent().getStringExtra(ActivityAppDetail.APP_PACKAGE_NAME));
	}
}
