package de.dorlaza.androlyzer.client.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.database.AppEntry;
import de.dorlaza.androlyzer.client.database.DatabaseAdapter;
import de.dorlaza.androlyzer.client.service.ApkUploadService;
import de.dorlaza.androlyzer.client.util.AppListAdapter;
import de.dorlaza.androlyzer.client.util.AppUploadListAdapter;
import de.dorlaza.androlyzer.client.util.AppUploadListItem;
import de.dorlaza.androlyzer.client.util.BaseActivity;
import de.dorlaza.androlyzer.client.util.Util;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Lists APK uploads, refreshing through ApkUploadService every INTERVAL ms while in the foreground
 * and whenever a status or progress broadcast arrives.
 */
public class ActivityApkUpload extends BaseActivity {

	/** logger instance */
	private static final Logger LOGGER = Logger
			.getLogger(ActivityApkUpload.class);

	/** broadcast action to update views */
	public static final String BROADCAST_UPDATE_STATUS_VIEWS = "action_update_views";

	/** broadcast action to update progress of progressbar for token */
	public static final String BROADCAST_UPDATE_PROGRESS = "action_update_progress";

	/** extra token for matching with upload token */
	public static final String EXTRA_PROGRESS_TOKEN = "extra_progress_token";

	/** extra value for progress amount */
	public static final String EXTRA_PROGRESS_AMOUNT = "extra_progress_amount";

	/** contains the position value of selected app's list item from intent */
	public static final String APP_ITEM_POSITION = "app_item_position";

	private Context ctx;

	/** upload list */
	private ListView apkUploadList;

	/** track receiver state */
	private boolean receiverRegistered = false;

	/** adapter for upload list */
	private AppUploadListAdapter adapter;

	/** app entry of selected item */
	private AppEntry appEntry;

	public static ActivityApkUpload activity;

	/** list of all upload list items */
	private ArrayList<AppUploadListItem> listItems = new ArrayList<AppUploadListItem>();

	/** handler for UI thread */
	private Handler mHandler;

	/** handle status check interval */
	private final int INTERVAL = 10000; // 10 sec

	/**
	 * Runs a task every INTERVAL milliseconds or stops checking if
	 * stopRepeatingTask has been called
	 */
	private Runnable mStatusChecker = new Runnable() {
		@Override
		public void run() {
			checkStatus();
			// Reposting itself keeps the check repeating every 10 s until stopRepeatingTask
			// removes the pending post.
			mHandler.postDelayed(mStatusChecker, INTERVAL);
		}
	};

	/**
	 * Broadcast receiver for actions
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			LOGGER.debug("onReceive()");
			if (intent != null && intent.getAction() != null) {
				if (intent.getAction().equals(BROADCAST_UPDATE_STATUS_VIEWS)) {
					LOGGER.debug("updating views");
					updateViews();
				} else if (intent.getAction().equals(
						BROADCAST_UPDATE_PROGRESS)
						&& intent.hasExtra(EXTRA_PROGRESS_TOKEN)
						&& intent.hasExtra(EXTRA_PROGRESS_AMOUNT)) {
					String token = intent.getStringExtra(EXTRA_PROGRESS_TOKEN);
					// Both extras are checked above, so the default 100 only applies when the
					// amount extra is present but not an int.
					int progress = intent.getIntExtra(EXTRA_PROGRESS_AMOUNT,
							100);
					adapter.updateProgress(token,
							progress);
					// notify observers about changes
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	@SuppressLint("MissingSuperCall")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_apk_upload);
		ctx = getApplicationContext();
		activity = this;
		// The main looper makes every status check and its reposts run on the UI thread.
		mHandler = new Handler(Looper.getMainLooper());
	
		
		// The adapter holds listItems itself, so items added in updateViews show after
		// notifyDataSetChanged.
		adapter = new AppUploadListAdapter(this, listItems);

		// Only on the first creation; a recreated activity restores its dialog itself.
		if (savedInstanceState == null) {
			setAppEntry();
			if (appEntry != null) {
				// if we have a list item object we can instantly show the
				// upload dialog
				createDialog();
			}
		}
	
	}

	@Override
	protected void onStart() {
		super.onStart();
		// register receivers for view and progress updates
		registerReceivers();
		findListViewAndSetAdapter();
	}

	/**
	 * Get the AppEntry selected by user
	 */
	private void setAppEntry() {
		// -1 marks a launch without a selected app; no dialog is shown then.
		int initialAppPosition = getIntent().getIntExtra(APP_ITEM_POSITION, -1);
		if (initialAppPosition != -1) {
			appEntry = AppListAdapter.getInstance(ctx).getAppEntry(initialAppPosition);
			// The listed entry predates checksums computed since the list loaded, so the stored one is read.
			appEntry = AppEntry.getAppEntry(ctx, appEntry.getPackageName(), appEntry.getVersionCode());
		} else {
			appEntry = null;
		}

	}

	private void createDialog() {
		DialogViewer dv = new DialogViewer(getFragmentManager());
		dv.showUploadApkDialog(appEntry);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// check for server communication setting
		if (!Util.isCommunicationAllowed(ctx)) {
			Toast.makeText(
					ctx,
					"Enable server communication in settings to upload an app.", Toast.LENGTH_LONG)
					.show();
			finish();
		} else if (!Util.isSyncAllowed(ctx)) {
			Toast.makeText(
					ctx,
					"You are not connected via WiFi. If you upload apps it will consume some of your bandwidth.",
					Toast.LENGTH_LONG).show();
		}

		// enable back button at action bar
		enableUpAction();

		// Start checking periodically when this activity is in foreground
		startRepeatingTask();
		// force update this activities list items
		updateViews();
	}

	void startRepeatingTask() {
		// run() is called directly so the first check happens at once and the rest follow by
		// delay. The onPause call to stopRepeatingTask must stay, or each resume starts another
		// chain.
		mStatusChecker.run();
	}

	void stopRepeatingTask() {
		mHandler.removeCallbacks(mStatusChecker);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stop checking periodically
		stopRepeatingTask();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// unregister receivers and reset state
		unregisterReceivers();
	}

	/**
	 * Register receivers for certain broadcast actions
	 */
	private void registerReceivers() {
		// onStart runs on every return to the foreground. The flag prevents a second registration,
		// and in unregisterReceivers it prevents unregistering a receiver that is not registered.
		if (ctx != null && !receiverRegistered) {
			LOGGER.debug("Register receivers");
			// register receivers
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(BROADCAST_UPDATE_STATUS_VIEWS);
			intentFilter.addAction(BROADCAST_UPDATE_PROGRESS);
			// only accept broadcasts from senders holding the progress
			// permission
			ctx.registerReceiver(mReceiver, intentFilter,
					"de.dorlaza.androlyzer.client.BROADCAST_PROGRESS", null);
			receiverRegistered = true;
		}
	}

	/**
	 * Unregister all previously registered broadcast receivers
	 */
	private void unregisterReceivers() {
		// unregister manually if receivers were registered
		if (ctx != null && receiverRegistered) {
			LOGGER.debug("Unregister receivers");
			// unregister receivers
			ctx.unregisterReceiver(mReceiver);
			// reset state
			receiverRegistered = false;
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// finishAfterTransition needs API 21, hence the TargetApi annotation. Older versions
			// navigate up to the parent instead.
			if (Util.isSDKBelow(Build.VERSION_CODES.LOLLIPOP)) {
				NavUtils.navigateUpFromSameTask(this);
			} else {
				finishAfterTransition();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Enables back button at Action Bar
	 */
	private void enableUpAction() {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Finds the upload list in the layout and sets the adapter
	 */
	private void findListViewAndSetAdapter() {
		// find components
		apkUploadList = (ListView) findViewById(
				R.id.apk_upload_list);
		apkUploadList.setEmptyView(findViewById(R.id.empty_list_item));
		apkUploadList.setAdapter(adapter);

	}

	private void checkStatus() {
		LOGGER.debug("checking for scan stats'!");
		Intent startUploadServiceIntent = new Intent(ctx, ApkUploadService.class);
		// ApkUploadService receives this action string as its request.
		startUploadServiceIntent.setAction("all_stats");
		ctx.startService(startUploadServiceIntent);

	}

	/**
	 * Retrieves actual upload scans and updates list
	 */
	private void updateViews() {
		DatabaseAdapter dba = DatabaseAdapter
				.getInstance(getApplicationContext());
		Cursor uploadsCursor = dba.getUploadsCursor();
		// moveToFirst returns false on an empty cursor, so the loop body never runs.
		for (boolean hasNext = uploadsCursor.moveToFirst(); hasNext; hasNext = uploadsCursor
				.moveToNext()) {
			AppUploadListItem listItem = new AppUploadListItem(uploadsCursor,
					getApplicationContext());
			// Depends on AppUploadListItem equality. Items are only added here, so entries that
			// leave the cursor stay in the list.
			if (!listItems.contains(listItem)) {
				listItems.add(listItem);
			}

		}
		uploadsCursor.close();
		adapter.updatesListItemsStatus();
		adapter.notifyDataSetChanged();
	}
}
