package de.dorlaza.androlyzer.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.dorlaza.androlyzer.client.database.AppEntry;
import de.dorlaza.androlyzer.client.ui.ActivityHowTo;
import de.dorlaza.androlyzer.testutil.SampleApks;
import de.dorlaza.androlyzer.testutil.Smali;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app on the Robolectric device: {@code mvn -q test -Dtest=Launcher [-Dapks=DIR] [-Dscan=PACKAGE] [-Dserver=URL]}.
 * Installs the APKs of DIR (default: the three {@link #examples}), starts the launcher activity, goes through the
 * how-to as a first-time user (server sync switched off: this host is offline), prints the app list, taps the app
 * PACKAGE (default: the first one without report) and scans it, prints the list again and opens its report.
 * With a server URL (the backend stand-in's), the setting server_url points there, sync is left on in the how-to
 * (also without Wi-Fi) and the menu's sync runs after the scan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Bindings.class)
public class Launcher {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void start() throws Exception {
		Host host = new Host();
		String dir = System.getProperty("apks");
		File[] apks = dir == null || dir.isEmpty() ? examples(tmp.getRoot())
				: new File(dir).listFiles((d, n) -> n.endsWith(".apk"));
		Arrays.sort(apks);
		for (File apk : apks)
			System.out.println("installed " + host.install(apk).packageName + " from " + apk);
		String server = System.getProperty("server", "");
		if (!server.isEmpty())
			PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("server_url", server)
					.putBoolean("wifi_sync_option", false).commit();
		Activity home = host.start();
		if (host.top() instanceof ActivityHowTo) {
			System.out.println("how-to shown: going to its last page, switching server sync " + (server.isEmpty() ? "off" : "on") + ", tapping Done");
			finishHowTo(host, !server.isEmpty());
		}
		print(home);
		String pkg = System.getProperty("scan", "");
		int row = 0;
		for (String[] r : rows(home))
			if (pkg.isEmpty() ? r[2].equals("grey") && !r[3].equals(host.app.getPackageName()) : r[3].equals(pkg))
				break;
			else
				row++;
		if (row == rows(home).size())
			return;
		String name = rows(home).get(row)[0];
		System.out.println("tapping " + name + ", then Scan");
		tap(home, row);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		print(home);
		if (!server.isEmpty()) {
			System.out.println("menu: sync with " + server);
			shadowOf(home).clickMenuItem(R.id.menu_sync);
			host.idle();
			print(home);
		}
		System.out.println("tapping " + name);
		tap(home, row(home, name));
		host.idle();
		System.out.println(host.top().getClass().getSimpleName() + ":");
		for (String line : texts(host.top().getWindow().getDecorView(), new ArrayList<>()))
			System.out.println("  " + line);
	}

	/** Taps a row of the app list. */
	public static void tap(Activity home, int row) {
		ListView list = (ListView) home.findViewById(android.R.id.list);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	public static int row(Activity home, String name) {
		List<String[]> rows = rows(home);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i)[0].equals(name))
				return i;
		throw new AssertionError(name + " not in the list");
	}

	/** The texts of the screen, in view order. */
	public static List<String> texts(View v, List<String> out) {
		if (v.getVisibility() == View.VISIBLE) {
			if (v instanceof TextView && ((TextView) v).getText().length() > 0)
				out.add(((TextView) v).getText().toString());
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}

	/** A clean app, one sending the IMEI by SMS (a known-malware signature), one sending its location to the network. */
	public static File[] examples(File dir) throws IOException {
		return new File[] { SampleApks.clean(dir), SampleApks.leaky(dir), SampleApks.apk(dir, "weather.apk",
				SampleApks.manifest("com.example.weather", "ACCESS_FINE_LOCATION", "INTERNET"),
				Smali.dex(SampleApks.activity("com/example/weather", "const-string v0, \"location\"",
						"invoke-virtual {p0, v0}, Landroid/app/Activity;->getSystemService(Ljava/lang/String;)Ljava/lang/Object;",
						"move-result-object v0", "check-cast v0, Landroid/location/LocationManager;", "const-string v1, \"gps\"",
						"invoke-virtual {v0, v1}, Landroid/location/LocationManager;->getLastKnownLocation(Ljava/lang/String;)"
								+ "Landroid/location/Location;",
						"move-result-object v0", "invoke-static {v0}, Ljava/lang/String;->valueOf(Ljava/lang/Object;)Ljava/lang/String;",
						"move-result-object v0", "new-instance v1, Ljava/net/URL;",
						"invoke-direct {v1, v0}, Ljava/net/URL;-><init>(Ljava/lang/String;)V", "return-void"))) };
	}

	/** Swipes to the how-to's last page, sets its server sync switch and taps Done. */
	public static void finishHowTo(Host host, boolean sync) throws Exception {
		Activity howTo = host.top();
		ViewPager pager = (ViewPager) howTo.findViewById(R.id.howto_pager);
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		host.idle();
		android.widget.CompoundButton toggle = (android.widget.CompoundButton) shown(pager, R.id.howto_config_toggle);
		if (toggle.isChecked() != sync)
			toggle.performClick();
		shown(pager, R.id.howto_btn_done).performClick();
		host.idle();
	}

	/** The first view with this id that is shown. */
	public static View shown(View v, int id) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v.getId() == id)
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = shown(((ViewGroup) v).getChildAt(i), id);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The app list as shown: one row per app with name, status line and alarm colour. */
	public static List<String[]> rows(Activity home) {
		ListView list = (ListView) home.findViewById(android.R.id.list);
		List<String[]> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(new String[] { text(row, R.id.app_list_item_primarytext), text(row, R.id.app_list_item_secondarytext),
					colour(home, ((ColorDrawable) row.findViewById(R.id.app_list_item_alarm_fill).getBackground()).getColor()),
					((AppEntry) list.getAdapter().getItem(i)).getPackageName() });
		}
		return rows;
	}

	/** Every row shows its installed or scanned state, none a scan phase. */
	public static void assertNoScanPhase(Activity home) {
		for (String[] r : rows(home))
			assertTrue(r[1], r[1].startsWith("Installed") || r[1].startsWith("Scanned"));
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String colour(Activity a, int argb) {
		String[] names = { "green", "yellow", "orange", "red", "black", "grey" };
		int[] ids = { R.color.green_item_alarm, R.color.yellow_item_alarm, R.color.orange_item_alarm, R.color.red_item_alarm,
				R.color.black_item_alarm, R.color.grey_item_alarm };
		for (int i = 0; i < ids.length; i++)
			if (a.getResources().getColor(ids[i]) == argb)
				return names[i];
		return Integer.toHexString(argb);
	}

	private static void print(Activity home) {
		View header = home.findViewById(R.id.app_list_status_view_layout);
		System.out.println("header: " + (header.getVisibility() == View.VISIBLE ? text(header, R.id.app_list_status_view_status) : "(hidden)"));
		for (String[] row : rows(home))
			System.out.println(String.join(" | ", Arrays.copyOf(row, 3)));
	}
}
