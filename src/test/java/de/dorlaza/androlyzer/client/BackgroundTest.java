/*
 * Runs the app's background work under Robolectric, with Host running its services and activities.
 * Each test installs a leaking and a clean sample app, starts the app with chosen settings, and
 * then drives menu clicks, broadcasts or battery changes. It checks which service a receiver
 * starts, what the prescan stored, the scan queue's size and the colour and text of each app's
 * row. After each test the app is left to finish its work.
 */
package de.dorlaza.androlyzer.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import de.dorlaza.androlyzer.client.database.AppEntry;
import de.dorlaza.androlyzer.client.service.QueueManager;
import de.dorlaza.androlyzer.client.service.SyncService;
import de.dorlaza.androlyzer.client.util.PackageChangeReceiver;
import de.dorlaza.androlyzer.client.util.PowerStatusReceiver;
import de.dorlaza.androlyzer.testutil.SampleApks;
import de.dorlaza.androlyzer.testutil.Smali;

import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** What the app does in the background: prescan, and its receivers for boot, packages, power and battery. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Bindings.class)
public class BackgroundTest {
	/**
	 * Each test gets its own folder for the sample APK files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Host host;
	private Activity home;

	/** Installs the leaking and the clean app and starts the app (how-to seen, offline) with these settings. */
	private void start(Object... settings) throws Exception {
		// A new Host clears the app's static state, so nothing carries over from earlier tests.
		host = new Host();
		host.install(SampleApks.leaky(tmp.getRoot()));
		host.install(SampleApks.clean(tmp.getRoot()));
		// Every run starts past the first-start screen and offline; the given settings are applied
		// on top of this.
		SharedPreferences.Editor e = prefs().edit().putBoolean(host.app.getString(R.string.first_start_key), false)
				.putBoolean("communication_option", false);
		// Settings come as key and value pairs, so an odd count or a value that is not a Boolean
		// makes the cast or the index fail.
		for (int i = 0; i < settings.length; i += 2)
			e.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
		e.commit();
		// Starting the app waits until it is idle, so the list is already loaded when a test
		// begins.
		home = host.start();
	}

	/** Lets the app's work end in this test, not deliver into the next. */
	@After
	public void settle() throws Exception {
		// Without this wait, work still running could deliver its results into the next test's
		// fresh Host.
		host.idle();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(host.app);
	}

	private String colour(String pkg) {
		// Index 2 of an app's row is the colour the tests compare, such as "grey" or "black".
		return Launcher.rows(home).get(Launcher.row(home, pkg))[2];
	}

	/** Sends a broadcast; returns the service the receivers started (null if none), not run yet. */
	private String broadcast(Intent intent) {
		// Clearing the list first means the check below sees only a service this broadcast
		// started.
		shadowOf(host.app).clearStartedServices();
		host.app.sendBroadcast(intent);
		// Idling the main looper runs the receivers before the started services are looked at.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(host.app).peekNextStartedService();
		return started == null ? null : started.getComponent().getClassName();
	}

	@Test
	public void prescanRatesTheAppsAndOnBatteryOnlyTheDangerousOnesAreScanned() throws Exception {
		start("pre_scan_option", true, "auto_scan_option", true, "auto_scan_on_power_supply_option", false);
		// On battery at 80 % and not charging, so auto-scan may not scan every app.
		host.battery(80, false);
		// the list as shown before the sync: no rating yet
		ListView list = (ListView) home.findViewById(android.R.id.list);
		// Before the first sync, the row's rating icon is hidden.
		assertEquals(View.INVISIBLE, list.getAdapter().getView(Launcher.row(home, "com.example.leak"), null, list).findViewById(R.id.app_list_item_phase).getVisibility());
		shadowOf(home).clickMenuItem(R.id.menu_sync);
		// The first sync only prescans: the leaking app is rated as dangerous and the clean one is
		// not.
		host.idle();
		assertTrue(AppEntry.getAppEntry(host.app, "com.example.leak", false).isPreScanDangerous());
		assertFalse(AppEntry.getAppEntry(host.app, "com.example.clean", false).isPreScanDangerous());
		// Grey here means the app has a rating but has not been scanned yet.
		assertEquals("grey", colour("com.example.leak"));
		// the rating shows without a reload, and no row is left pre-scanning
		ImageView rating = (ImageView) list.getAdapter().getView(Launcher.row(home, "com.example.leak"), null, list).findViewById(R.id.app_list_item_phase);
		assertEquals(View.VISIBLE, rating.getVisibility());
		// The icon the row shows must be the prescan rating drawable.
		assertEquals(R.drawable.ic_scanstatus_prescan_1, shadowOf(rating.getDrawable()).getCreatedFromResId());
		for (String[] r : Launcher.rows(home))
			assertTrue(r[1], r[1].startsWith("Installed"));

		// On the second sync, only the app rated dangerous is scanned: the leaking one turns black
		// and the clean one stays grey.
		shadowOf(home).clickMenuItem(R.id.menu_sync);
		host.idle();
		assertEquals("black", colour("com.example.leak"));
		assertEquals("grey", colour("com.example.clean"));
	}

	@Test
	public void bootPowerConnectedAndPackageChangeSyncOnlyWithAutoScan() throws Exception {
		start();
		// Auto-scan is off at first, so neither boot nor power starts a service.
		assertNull(broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));
		assertNull(broadcast(new Intent(Intent.ACTION_POWER_CONNECTED)));
		shadowOf(host.app).clearStartedServices();
		// The receiver is called directly; its started services may include others, as long as
		// none of them is the sync service.
		new PackageChangeReceiver().onReceive(host.app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.clean")));
		for (Intent started : shadowOf(host.app).getAllStartedServices())
			assertNotEquals(SyncService.class.getName(), started.getComponent().getClassName());
		prefs().edit().putBoolean("auto_scan_option", true).commit();
		// Once auto-scan is on, the same boot broadcast starts the sync service.
		assertEquals(SyncService.class.getName(), broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));
	}

	/** Delivers a power broadcast at once (a scan running meanwhile keeps posting to the main looper). */
	private void power(Intent intent) {
		new PowerStatusReceiver().onReceive(host.app, intent);
	}

	@Test
	public void powerConnectedStartsScansAndPowerDisconnectedStopsThem() throws Exception {
		start("auto_scan_option", true);
		assertEquals(SyncService.class.getName(), broadcast(new Intent(Intent.ACTION_POWER_CONNECTED)));
		// Up to 1000 rounds of about 10 ms wait for the sync to fill the scan queue.
		for (int i = 0; i < 1000 && QueueManager.getScanQueue(host.app).size() == 0; i++) {
			host.step();
			Thread.sleep(10);
		}
		assertNotEquals(0, QueueManager.getScanQueue(host.app).size());
		// The battery state is changed before the disconnect broadcast, so the receiver sees that
		// it is no longer charging.
		host.battery(100, false);
		power(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		host.idle();
		assertEquals(0, QueueManager.getScanQueue(host.app).size());
		// At least one app must still be grey, which shows the scans stopped before all were done.
		assertTrue(colour("com.example.leak").equals("grey") || colour("com.example.clean").equals("grey"));
		// no row is left in a scan phase
		Launcher.assertNoScanPhase(home);
	}

	@Test
	public void anAddedOrUpdatedPackageIsStoredListedAndSynced() throws Exception {
		start("auto_scan_option", true);
		host.battery(100, false);
		for (int version = 1; version <= 2; version++) {
			// Only the versionCode in the manifest changes, which turns the second pass into an
			// update of the same package.
			String manifest = SampleApks.manifest("com.example.fresh").replace("versionCode=\"1\"", "versionCode=\"" + version + "\"");
			host.install(SampleApks.apk(tmp.getRoot(), "fresh" + version + ".apk", manifest,
					Smali.dex(".class public Lcom/example/fresh/A;\n.super Ljava/lang/Object;\n")));
			// Robolectric registers manifest receivers without their data schemes: delivered as Android would
			shadowOf(host.app).clearStartedServices();
			new PackageChangeReceiver().onReceive(host.app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.fresh")));
			List<Intent> started = shadowOf(host.app).getAllStartedServices();
			// The last service started is the sync, and its extra names only the fresh package.
			assertEquals(SyncService.class.getName(), started.get(started.size() - 1).getComponent().getClassName());
			assertEquals("com.example.fresh", started.get(started.size() - 1).getStringExtra("syncSingleApp"));
			host.idle();
			assertEquals(version, AppEntry.getAppEntry(host.app, "com.example.fresh", false).getVersionCode());
			// The first version shows as "Installed" and the update as "First installed".
			assertTrue(Launcher.rows(home).get(Launcher.row(home, "com.example.fresh"))[1].startsWith(version == 1 ? "Installed" : "First installed"));
		}
	}

	@Test
	public void theBatteryWatchdogStopsAutoStartedScansWhenTheBatteryDrains() throws Exception {
		start();
		// The watchdog runs on alarms, so each step below hands the next alarm's saved intent to
		// the receiver directly.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
		// charging, yet draining: 2 points down it keeps watching, 3 points below its start it stops the scans
		shadowOf(home).clickMenuItem(R.id.menu_full_scan);
		// One step starts the service that the full scan started.
		host.step();
		// Host starts at 100 % and charging, so 98 % is 2 points down and the scans must still go
		// on.
		host.battery(98, true);
		power(shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent());
		assertNotEquals(0, QueueManager.getScanQueue(host.app).size());
		host.battery(97, true);
		// At 97 %, 3 points below where it started, the watchdog stops the scans.
		power(shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent());
		host.idle();
		assertEquals(0, QueueManager.getScanQueue(host.app).size());
		// After the stop, no watchdog alarm is left.
		assertNull(alarms.peekNextScheduledAlarm());
		assertTrue(colour("com.example.leak").equals("grey") || colour("com.example.clean").equals("grey"));
		Launcher.assertNoScanPhase(home);

		// on battery, below the level to stop scans
		host.battery(80, false);
		shadowOf(home).clickMenuItem(R.id.menu_full_scan);
		host.step();
		host.battery(40, false);
		// Dropping from 80 % to 40 % on battery brings the level below the stop level, so one
		// alarm is enough to stop the scans.
		power(shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent());
		host.idle();
		assertEquals(0, QueueManager.getScanQueue(host.app).size());
		assertTrue(colour("com.example.leak").equals("grey") || colour("com.example.clean").equals("grey"));
		Launcher.assertNoScanPhase(home);
	}
}
