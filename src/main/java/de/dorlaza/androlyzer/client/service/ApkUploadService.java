/*
 * Runs on IntentService's worker thread and dispatches each intent by its action. An upload
 * request sends the APK file through ServerBinding and records the package and request token in
 * the DatabaseAdapter. An upload-finished intent parses the server's JSON reply, and both that
 * reply and a status intent end in checkScanStatus, which stores the status, starts a device sync
 * when the scan is done and broadcasts a view update. The all-status action asks the server about
 * every unfinished upload token. Upload fields are filled by extractExtrasAndUploadApk and read by
 * uploadAPK, so those two must run in that order.
 */
package de.dorlaza.androlyzer.client.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.widget.Toast;

import de.dorlaza.androlyzer.client.database.DatabaseAdapter;
import de.dorlaza.androlyzer.client.util.ServerBinding;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkUploadService extends IntentService {

	private static final Logger LOGGER = Logger
			.getLogger(ApkUploadService.class);
	/**
	 * Intent actions accepted by onHandleIntent; any other action, or a null one, is ignored.
	 */
	public static final String ACTION_UPLOAD_APK = "upload_apk";
	public static final String ACTION_UPLOAD_APK_FINISHED = "upload_finished";
	public static final String ACTION_CHECK_SCAN_STATUS = "scan_status";
	public static final String ACTION_CHECK_ALL_SCAN_STATUS = "all_stats";
	/**
	 * Extra keys; EXTRA_STATUS and JSON_STATUS_KEY share the value "status", but one names an
	 * intent extra and the other a field in the server's JSON reply.
	 */
	public static final String EXTRA_STATUS_JSON = "status_json";
	public static final String EXTRA_APK_PATH = "apkPath";
	public static final String EXTRA_APP_PACKAGE_NAME = "package_name";
	public static final String EXTRA_REQUEST_TOKEN = "request_token";
	public static final String JSON_STATUS_KEY = "status";
	public static final String EXTRA_STATUS = "status";

	/**
	 * Scan states with special handling in checkScanStatus: "done" starts a sync, and "unknown" is
	 * never written to the database.
	 */
	private final String SCAN_STATUS_DONE = "done";
	private final String SCAN_STATUS_UNKNOWN = "unknown";

	private static PendingIntent alarmIntent;
	/**
	 * Per-upload state written by extractExtrasAndUploadApk and read by uploadAPK; the service
	 * handles one intent at a time, so a later upload intent cannot change these values
	 * mid-upload.
	 */
	private String apkPath;
	private String uploadToken;
	private String appPackageName;


	public ApkUploadService() {
		super(ApkUploadService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		LOGGER.debug("APK upload service handle intent");

		String intentAction = intent.getAction();
		if (intentAction != null) {
			if (intentAction.equals(ACTION_UPLOAD_APK)) {
				extractExtrasAndUploadApk(intent);
			} else if (intentAction.equals(ACTION_UPLOAD_APK_FINISHED)) {
				uploadFinished(intent);
			} else if (intentAction.equals(ACTION_CHECK_SCAN_STATUS)) {
				checkScanStatus(intent);
			} else if (intentAction.equals(ACTION_CHECK_ALL_SCAN_STATUS)) {
				checkAllScanStatus();
			}
		}
	}

	private void extractExtrasAndUploadApk(Intent intent) {
		apkPath = intent.getStringExtra(EXTRA_APK_PATH);
		appPackageName = intent.getStringExtra(EXTRA_APP_PACKAGE_NAME);
		uploadToken = intent.getStringExtra(EXTRA_REQUEST_TOKEN);

		// The token is not checked, so a null token still reaches the upload and the database
		// insert.
		if (apkPath != null && appPackageName != null) {
			uploadAPK();
		} else {
			LOGGER.error("No apk path found to upload.");
		}
	}

	private void uploadAPK() {
		File apkFile = new File(apkPath);
		if (!apkFile.exists()) {
			LOGGER.error("apk does not exist");
		} else {
			LOGGER.debug("Start apk upload.");
			ServerBinding sb = new ServerBinding(getApplicationContext());
			sb.uploadAPK(apkFile, uploadToken);

			// The upload row is inserted only after uploadAPK returns and is keyed by the token,
			// so checkScanStatus and checkAllScanStatus can find it later.
			DatabaseAdapter dba = DatabaseAdapter
					.getInstance(getApplicationContext());
			dba.insertUpload(appPackageName, uploadToken);
		}
	}

	private void uploadFinished(Intent intent) {

		String statusJson = intent.getStringExtra(EXTRA_STATUS_JSON);
		// Same key as EXTRA_REQUEST_TOKEN.
		String token = intent.getStringExtra("request_token");

		LOGGER.debug("Server answer: " + statusJson);

		try {
			JSONObject json = new JSONObject(statusJson);
			String status = json.getString(JSON_STATUS_KEY);
			checkScanStatus(token, status);
		} catch (JSONException e) {
			Toast.makeText(this,
					"Currently only accepting apps smaller than 100MB.",
					Toast.LENGTH_LONG).show();
			LOGGER.error("Wrong JSON format", e);

			// remove token
			DatabaseAdapter dba = DatabaseAdapter
					.getInstance(getApplicationContext());
			dba.removeUploadWithToken(token);
		}
	}

	private void checkScanStatus(Intent intent) {
		String status = intent.getStringExtra(EXTRA_STATUS);
		String token = intent.getStringExtra(EXTRA_REQUEST_TOKEN);
		checkScanStatus(token, status);
	}

	private void checkScanStatus(String token, String status) {
		// For example, status "done" both starts a sync and is stored, while "unknown" or "" only
		// leads to the broadcast below.
		if (status.equals(SCAN_STATUS_DONE)) {
			LOGGER.debug("Scan done, sync device");
			// sync device
			syncApps();
		}

		if (!status.equals(SCAN_STATUS_UNKNOWN) && !status.isEmpty()) {
			DatabaseAdapter dba = DatabaseAdapter
					.getInstance(getApplicationContext());
			dba.updateUploadStatus(token, status);
		}

		Intent i = new Intent("action_update_views");
		LOGGER.debug("stats updated. sending broadcast to update views.");
		// The permission argument limits delivery to receivers that hold that permission.
		getApplicationContext().sendBroadcast(i,
				"de.dorlaza.androlyzer.client.BROADCAST_PROGRESS");
	}

	/**
	 * sync the device
	 */
	private void syncApps() {
		Intent syncIntent = new Intent(getApplicationContext()
				.getApplicationContext(), SyncService.class);
		// Requests a sync-only run of SyncService after a finished scan.
		syncIntent.putExtra("syncOnly", true);
		getApplicationContext().getApplicationContext().startService(
				syncIntent);
	}

	private void checkAllScanStatus() {
		DatabaseAdapter dba = DatabaseAdapter
				.getInstance(getApplicationContext());
		// Each token gets its own server request; an empty list sends none.
		ArrayList<String> tokens = dba.getAllUnfinishedUploadTokens();

		ServerBinding sb = new ServerBinding(getApplicationContext());

		for (String token : tokens) {
			sb.checkScanStatus(token);
		}
	}
}
