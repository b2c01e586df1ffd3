/*
 * Exercises the two screens that need a server captcha, uploading an APK for a server scan and
 * sending a bug report, under Robolectric against a local BackendServer. Each test first calls
 * start(), which starts the server, creates the Host, sets preferences and installs the leaky
 * sample, then opens either the home activity or a given intent. The tests read the expected
 * answer from server.lastCaptchaSolution, type right or wrong answers through answer(), and check
 * toasts, dialog state and what the server received. The @After method stops the server that
 * start() started.
 */
package de.dorlaza.androlyzer.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.dorlaza.androlyzer.client.Host;
import de.dorlaza.androlyzer.client.Launcher;
import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.database.AppEntry;
import de.dorlaza.androlyzer.testutil.SampleApks;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** APK upload for a server scan and the bug report, from the app's start against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Bindings.class)
public class CaptchaJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Created unstarted so start() can start it and stop() can stop it.
	 */
	private final BackendServer server = new BackendServer(0);
	/**
	 * Set only by start(), which each test calls first.
	 */
	private Host host;

	/** Starts the server and the app with the leaky app installed, pointed at the server, sync allowed off Wi-Fi. */
	private Activity start(Intent launch) throws Exception {
		// The server starts before the preferences are written, since they need its URL.
		server.start();
		host = new Host();
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("server_url", server.getUrl())
				.putBoolean("first_start", false).putBoolean("wifi_sync_option", false).commit();
		host.install(SampleApks.leaky(tmp.getRoot()));
		// With no intent the home activity opens as usual; otherwise the given activity opens
		// first and is idled until it has been created.
		if (launch == null)
			return host.start();
		Activity first = host.launch(launch);
		host.idle();
		return first;
	}

	@After
	public void stop() throws Exception {
		host.idle();
		server.stop();
	}

	/** Types the captcha's solution (with a prefix to get it wrong) and taps the button; returns the solution. */
	private String answer(TextView field, android.view.View button, String prefix) throws Exception {
		// Read before typing, so it belongs to the captcha on screen at this point.
		String solution = server.lastCaptchaSolution();
		// An empty prefix types the right answer; "9" in front makes it wrong.
		field.setText(prefix + solution);
		button.performClick();
		// Runs the callbacks of the request so the dialog or screen shows its outcome.
		host.idle();
		return solution;
	}

	@Test
	public void uploadedAppIsScannedByTheServerAndItsReportFetched() throws Exception {
		Activity home = start(null);
		Launcher.tap(home, Launcher.row(home, "com.example.leak"));
		// The neutral button of the app's dialog opens the upload dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		host.idle();
		// the upload dialog comes back after the device turns
		host.rotate();
		host.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText field = (EditText) dialog.findViewById(R.id.upload_apk_captcha_text);
		android.view.View upload = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// the server does not know this device yet: the app syncs its profile and shows a new captcha
		String first = answer(field, upload, "");
		assertTrue(dialog.isShowing());
		// The dialog stays open with a new captcha after the first right answer.
		assertNotEquals(first, server.lastCaptchaSolution());
		String second = answer(field, upload, "9");
		assertEquals("Wrong captcha, please re-enter.", ShadowToast.getTextOfLatestToast());
		// A wrong answer gets a toast and yet another captcha.
		assertNotEquals(second, server.lastCaptchaSolution());
		// the tap does not wait for the server's answer
		field.setText(server.lastCaptchaSolution());
		int toasts = ShadowToast.shownToastCount();
		// The click is made while the server's monitor is held.
		synchronized (server) {
			upload.performClick();
		}
		// No toast appeared during the click.
		assertEquals(toasts, ShadowToast.shownToastCount());
		host.idle();
		// After idling, the accepted upload closes the dialog.
		assertTrue(!dialog.isShowing());

		ListView uploads = (ListView) host.top().findViewById(R.id.apk_upload_list);
		String status = "";
		// Moves the main looper's clock on by 10 s per round, at most 60 rounds or 600 s, until
		// the first upload row's status reads done.
		for (int i = 0; i < 60 && !status.equals("done"); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
			host.idle();
			status = ((TextView) uploads.getAdapter().getView(0, null, uploads).findViewById(R.id.apk_list_item_statustext))
					.getText().toString();
		}
		assertEquals(1, uploads.getAdapter().getCount());
		assertEquals("done", status);
		// leaving for Home and coming back does not ask again
		host.leaveAndReturn();
		// The latest dialog is still the one from before, so returning did not open another.
		assertEquals(dialog, ShadowDialog.getLatestDialog());
		// A finished upload hides its progress bar.
		assertEquals(android.view.View.INVISIBLE, uploads.getAdapter().getView(0, null, uploads)
				.findViewById(R.id.apk_list_item_upload_progressBar).getVisibility());
		// Back returns to the home list, where the row shows the report fetched after the server
		// scan.
		host.top().onBackPressed();
		host.idle();
		String[] row = Launcher.rows(home).get(Launcher.row(home, "com.example.leak"));
		assertTrue(row[1], row[1].startsWith("Report fetched"));
		assertEquals("black", row[2]);
	}

	@Test
	public void bugReportWithAScreenshotIsAccepted() throws Exception {
		Activity home = start(null);
		ListView drawer = (ListView) home.findViewById(R.id.drawer_list);
		// Clicks drawer position 5, which opens the bug report screen; getView builds the row view
		// the click needs.
		drawer.performItemClick(drawer.getAdapter().getView(5, null, drawer), 5, 5);
		host.idle();
		Activity report = host.top();
		assertTrue(report instanceof ActivityBugReport);
		android.view.View send = report.findViewById(R.id.bug_report_send_button);
		TextView captcha = (TextView) report.findViewById(R.id.bug_report_captcha_text);
		String first = answer(captcha, send, "");
		// A right captcha without any bug text is refused before sending.
		assertEquals("Please enter some additional info about the bug.", ShadowToast.getTextOfLatestToast());
		// The captcha stays the same, so that refusal did not use it up.
		assertEquals(first, server.lastCaptchaSolution());

		Spinner apps = (Spinner) report.findViewById(R.id.bug_report_app_selector_spinner);
		// Picks com.example.leak as the app causing the bug.
		for (int i = 0; i < apps.getCount(); i++)
			if (apps.getItemAtPosition(i).toString().equals("com.example.leak"))
				apps.setSelection(i);
		((TextView) report.findViewById(R.id.bug_report_additional_info_text)).setText("The list flickers");
		((TextView) report.findViewById(R.id.bug_report_email)).setText("user@example.com");
		// The screenshot button starts an ACTION_PICK intent, which lands in host.outside.
		report.findViewById(R.id.bug_report_screenshot_img_button).performClick();
		host.idle();
		assertEquals(Intent.ACTION_PICK, host.outside.get(0).getAction());
		File png = tmp.newFile("screen.png");
		// A 120 by 200 blue image saved as PNG for the picker to return.
		Bitmap shot = Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888);
		shot.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Answers the pick with the file's URI as if an image was chosen.
		host.returnFromOutside(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// the server does not know this device yet: the app syncs its profile and shows a new captcha
		first = answer(captcha, send, "");
		assertNotEquals(first, server.lastCaptchaSolution());
		String second = answer(captcha, send, "9");
		assertEquals("Wrong captcha, please re-enter.", ShadowToast.getTextOfLatestToast());
		assertNotEquals(second, server.lastCaptchaSolution());
		// the user leaves for Home while the report and its screenshot are sent
		captcha.setText(server.lastCaptchaSolution());
		send.performClick();
		// Leaving for Home straight after the tap does not stop the report: the thank-you toast
		// shows and the screen finishes.
		host.leaveAndReturn();
		assertEquals("Thank you for sending us your bug report!", ShadowToast.getTextOfLatestToast());
		assertTrue(report.isFinishing() || report.isDestroyed());
		JSONObject received = server.bugReports().get(0);
		assertEquals("The list flickers", received.getString("bug_info"));
		assertEquals("user@example.com", received.getString("email"));
		JSONObject app = received.getJSONObject("app_causing_bug");
		assertEquals("com.example.leak", app.getString("packagename"));
		// The checksum sent matches the one stored for the app.
		assertEquals(AppEntry.getAppEntry(host.app, "com.example.leak", false).getChecksum(), app.getString("checksum"));
		// The screenshot arrived under the name screen.jpg.
		assertEquals("[\"screen.jpg\"]", received.getJSONArray("received_screenshots").toString());
	}

	@Test
	public void bugReportOpensBeforeTheAppListHasLoaded() throws Exception {
		// Opened directly, before the home activity has loaded the app list.
		Activity report = start(new Intent(RuntimeEnvironment.getApplication(), ActivityBugReport.class));
		Spinner apps = (Spinner) report.findViewById(R.id.bug_report_app_selector_spinner);
		// Only NONE_KEY is offered while no apps are loaded.
		assertEquals(1, apps.getCount());
		assertEquals(ActivityBugReport.NONE_KEY, apps.getItemAtPosition(0).toString());
	}
}
