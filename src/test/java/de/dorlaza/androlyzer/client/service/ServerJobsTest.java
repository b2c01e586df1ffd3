/*
 * Drives the app end to end under Robolectric against a local BackendServer, covering report sync,
 * scans the server asks for, search, QR linking and prescan error reports. setUp starts the
 * server, writes the app's default preferences so it points at the server's URL, and installs the
 * leaky and clean sample APKs before any test starts the home activity. Each test then acts
 * through menu items, dialogs and intents, runs queued work with host.idle, and checks list row
 * colours, what the server now holds, or toasts. tearDown drains pending work before stopping the
 * server.
 */
package de.dorlaza.androlyzer.client.service;

import static de.dorlaza.androlyzer.client.Launcher.row;
import static de.dorlaza.androlyzer.client.Launcher.rows;
import static de.dorlaza.androlyzer.client.Launcher.tap;
import static de.dorlaza.androlyzer.client.Launcher.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import de.dorlaza.androlyzer.client.Host;
import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.database.DatabaseAdapter;
import de.dorlaza.androlyzer.client.ui.ActivityAppSearch;
import de.dorlaza.androlyzer.testutil.SampleApks;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** The jobs that talk to the backend, each from the app's start, against the backend stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Bindings.class)
public class ServerJobsTest {
	/**
	 * A new folder for each test, holding the sample APKs written for it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Started in setUp and stopped in tearDown; one test stops it early so the app finds no
	 * server.
	 */
	private BackendServer server;
	private Host host;
	/**
	 * The app's default shared preferences; tests change them before start() so the app reads the
	 * new values at launch.
	 */
	private SharedPreferences prefs;
	/**
	 * Kept so tests can also hand the same APK to the server with server.scan, giving the server
	 * its own report for com.example.leak.
	 */
	private File leaky;

	@Before
	public void setUp() throws Exception {
		// The port argument is 0 and the tests read the real address back from getUrl.
		server = new BackendServer(0).start();
		host = new Host();
		prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
		// a returning user who lets the app sync without Wi-Fi
		prefs.edit().putString("server_url", server.getUrl()).putBoolean("wifi_sync_option", false)
				.putBoolean(host.app.getString(R.string.first_start_key), false).commit();
		// Writes the leaky sample into the folder; the installs below give the home list the rows
		// com.example.leak and com.example.clean.
		leaky = SampleApks.leaky(tmp.getRoot());
		host.install(leaky);
		host.install(SampleApks.clean(tmp.getRoot()));
	}

	@After
	public void tearDown() throws Exception {
		// Runs work still queued on the main looper while the server is up, before it is stopped.
		host.idle();
		server.stop();
	}

	private Activity start() throws Exception {
		return host.start();
	}

	/** Taps the app in the list and Scan in its dialog. */
	private void scan(Activity home, String pkg) throws Exception {
		// Tapping a row opens that app's dialog, whose positive button is Scan.
		tap(home, row(home, pkg));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the queued scan so the row shows its result before the caller reads it.
		host.idle();
	}

	private void sync(Activity home) throws Exception {
		shadowOf(home).clickMenuItem(R.id.menu_sync);
		host.idle();
	}

	/**
	 * Launcher.rows gives each row's texts as an array; index 2 holds the colour name such as
	 * grey, black or green.
	 */
	private String colour(Activity home, String pkg) {
		return rows(home).get(row(home, pkg))[2];
	}

	/** Ion works on its own threads: runs the app until done, at most 30 s. */
	private void await(Callable<Boolean> done) throws Exception {
		// Checks done first, then fails if 30 s have passed, idles the app and sleeps 20 ms, so a
		// condition that never holds ends after about 1500 rounds.
		for (long end = System.currentTimeMillis() + 30_000; !done.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			host.idle();
		}
	}

	/**
	 * Joins the path directly to getUrl, so callers pass it without a leading slash, as in
	 * "api/search?q=...".
	 */
	private String get(String path) throws Exception {
		return new String(new URL(server.getUrl() + path).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void syncFetchesTheServersReportAndUploadsTheLocalOne() throws Exception {
		// The server holds a report for the leaky APK before the app starts, so a sync has
		// something to fetch.
		server.scan(leaky, null);
		Activity home = start();
		// Only the clean app is scanned on the device; the leaky one stays grey, without a report,
		// until the sync.
		scan(home, "com.example.clean");
		assertEquals("grey", colour(home, "com.example.leak"));

		sync(home);
		// Black after the sync shows the server's report for the leaky app was fetched.
		assertEquals("black", colour(home, "com.example.leak"));
		// One server hit for the clean app shows the locally made report was uploaded.
		assertEquals(1, new JSONArray(get("api/search?q=com.example.clean")).length());
		tap(home, row(home, "com.example.leak"));
		host.idle();
		// texts gathers the texts under the report screen's decor view into the list, which must
		// include the leak line.
		assertTrue(texts(host.top().getWindow().getDecorView(), new ArrayList<>()).contains("• IMEI to SMS leak"));
	}

	@Test
	public void syncQueuesTheScansTheServerAsksForWhenAutoScanIsOn() throws Exception {
		// Here the server holds no report of its own, so the leaky app's report and its server hit
		// come from a scan the sync queued.
		prefs.edit().putBoolean("auto_scan_option", true).commit();
		Activity home = start();
		sync(home);
		assertEquals("black", colour(home, "com.example.leak"));
		assertEquals(1, new JSONArray(get("api/search?q=com.example.leak")).length());
	}

	@Test
	public void anUnreachableServerStartsAFullScanWhenAutoScanIsOn() throws Exception {
		// Stopped before the app starts, so the sync cannot reach the server.
		server.stop();
		prefs.edit().putBoolean("auto_scan_option", true).commit();
		Activity home = start();
		sync(home);
		// With auto-scan on, both installed apps get scanned on the device: the leaky one black,
		// the clean one green.
		assertEquals("black", colour(home, "com.example.leak"));
		assertEquals("green", colour(home, "com.example.clean"));
	}

	@Test
	public void syncLeavesOutAnAppWhoseChecksumNeverComes() throws Exception {
		// installed without an APK file: Robolectric's package path is a folder, which checksumming fails on
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.example.nofile";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		// sourceDir and publicSourceDir both name an empty folder.
		pi.applicationInfo.sourceDir = pi.applicationInfo.publicSourceDir = tmp.newFolder().getPath();
		shadowOf(host.app.getPackageManager()).installPackage(pi);
		server.scan(leaky, null);
		Activity home = start();
		sync(home);
		// The leaky app's report still arrives even though com.example.nofile never gets a
		// checksum.
		assertEquals("black", colour(home, "com.example.leak"));
	}

	@Test
	public void aRejectedProofOfWorkLeavesTheQueueRunning() throws Exception {
		Activity home = start();
		// A first sync, before the stored challenge is replaced.
		sync(home);
		// the server no longer accepts answers to this challenge
		prefs.edit().putString("api_challenge", "expiredChallenge").commit();
		for (String pkg : new String[] { "com.example.clean", "com.example.leak" })
			QueueManager.enqueue(host.app, new ScanTask(DatabaseAdapter.getInstance(host.app).getAppId(pkg), true, true));
		host.idle();
		// Both local results still appear after the server refused the answer, so the queue went
		// on to the next task.
		assertEquals("green", colour(home, "com.example.clean"));
		assertEquals("black", colour(home, "com.example.leak"));
	}

	@Test
	public void searchMergesServerHitsWithLocalReports() throws Exception {
		// A 12 by 12 PNG at res/drawable/icon.png under the temporary root.
		File png = new File(tmp.newFolder("res", "drawable"), "icon.png");
		ImageIO.write(new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB), "png", png);
		// Runs the external aapt tool from the temporary root so the entry is stored as
		// res/drawable/icon.png in the leaky APK; waitFor blocks until it ends.
		new ProcessBuilder("aapt", "add", leaky.getPath(), "res/drawable/icon.png").directory(tmp.getRoot()).start().waitFor();
		// The server scans the APK that now carries the icon, so its search hit has a 12 px image.
		server.scan(leaky, null);
		Activity home = start();
		scan(home, "com.example.clean");

		// The query "example" matches both packages: the clean one from its local report and the
		// leaky one from the server.
		host.launch(new Intent(host.app, ActivityAppSearch.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "example"));
		ListView list = (ListView) host.top().findViewById(android.R.id.list);
		// Server hits arrive on Ion's threads, so the test polls until the adapter holds two rows.
		await(() -> list.getAdapter().getCount() == 2);
		// The local report is listed first; the server hit is row 1.
		assertEquals("com.example.clean", texts(list.getChildAt(0), new ArrayList<>()).get(0));
		// drawn as the screen draws it, the server hit's icon is loaded
		ImageView icon = (ImageView) list.getChildAt(1).findViewById(R.id.app_search_list_item_icon);
		await(() -> {
			icon.draw(new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
			return icon.getDrawable().getIntrinsicWidth() == 12;
		});
		// Opening the server hit shows its report page in a WebView.
		list.performItemClick(list.getChildAt(1), 1, 1);
		host.idle();
		String page = shadowOf((WebView) host.top().findViewById(R.id.web_view)).getLastLoadedUrl();
		assertTrue(page, page.startsWith(server.getUrl() + "report/com.example.leak/1/"));
		// Fetches the same page from the server through get, with the server's base URL cut off,
		// to check it lists one privacy leak.
		assertTrue(get(page.substring(server.getUrl().length())).contains("privacy leaks (1)"));
	}

	@Test
	public void qrSyncLinksTheDeviceToTheBrowserSession() throws Exception {
		// Skips the dialog shown before scanning, so the menu item goes straight to the scanner.
		prefs.edit().putBoolean(host.app.getString(R.string.skip_qr_scan_dialog_key), true).commit();
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "CaptureActivity";
		// Registers an activity for the scanner's SCAN intent so the app finds a scanner to start;
		// the started intent lands in host.outside.
		shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
		// Opens a browser session on the server and returns its token.
		String token = server.openSyncSession();
		Activity home = start();

		// a code of the browser's session, one of a session the server does not know, one without a token
		for (String scanned : new String[] { "sr=" + token, "sr=unknownToken", "x=" + token }) {
			shadowOf(home).clickMenuItem(R.id.menu_qrsync);
			host.idle();
			// remove(0) takes the scan intent the app just started, and receiveResult answers it
			// with the scanned QR text.
			shadowOf(home).receiveResult(host.outside.remove(0), Activity.RESULT_OK,
					new Intent().putExtra("SCAN_RESULT", "androlyzer://sync?" + scanned).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
			host.idle();
		}
		// The first code linked the device's phone_random_id to the browser session.
		assertEquals(prefs.getString("phone_random_id", null), server.linkedDevice(token));
		assertTrue(ShadowToast.showedToast("Sync failed, check network settings"));
		assertEquals(host.app.getString(R.string.fragment_app_list_no_valid_qr_code), ShadowToast.getTextOfLatestToast());
		// Only the unknown token and the code without a token showed toasts; the successful link
		// showed none.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void aFailedPrescanIsReported() throws Exception {
		// The dex entry holds the bytes of "not a dex", so prescanning this APK fails.
		host.install(SampleApks.apk(tmp.getRoot(), "broken.apk", SampleApks.manifest("com.example.broken"), "not a dex".getBytes()));
		prefs.edit().putBoolean("pre_scan_option", true).commit();
		// With pre_scan_option on, the sync prescans the installed apps.
		sync(start());
		List<JSONObject> errors = server.errorReports();
		// Exactly one error report, for the broken package, naming PreScanTask as the failing
		// class.
		assertEquals(1, errors.size());
		assertEquals("com.example.broken", errors.get(0).getString("app_package_name"));
		assertEquals(PreScanTask.class.getName(), errors.get(0).getString("class_name"));
	}
}
