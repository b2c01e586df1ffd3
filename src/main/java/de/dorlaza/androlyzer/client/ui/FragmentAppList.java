/*
 * Shows the installed-app list: an AppListLoader fills the shared AppListAdapter, and taps or long
 * presses open a report, a scan offer, a cancel prompt or a not-scannable notice, depending on
 * each entry's flags and its phase in the adapter's progress map. A header status view shows sync
 * and scan progress. It is fed by the "start_Animation", "stop_Animation" and sort-finished
 * broadcasts, by stats the TaskService sends back over a Messenger, and by estimated-time updates.
 * Receivers and service bindings are set up in onResume and released in onPause, so the header is
 * live only while the fragment is resumed. Menu actions start the sync, QR sync, full scan, stop
 * and APK upload flows, and the sort dialog stores its choice in shared preferences before asking
 * the adapter to re-sort.
 */
package de.dorlaza.androlyzer.client.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.database.AppEntry;
import de.dorlaza.androlyzer.client.database.DatabaseAdapter;
import de.dorlaza.androlyzer.client.service.QrSyncService;
import de.dorlaza.androlyzer.client.service.QueueManager;
import de.dorlaza.androlyzer.client.service.ScanTask;
import de.dorlaza.androlyzer.client.service.SyncService;
import de.dorlaza.androlyzer.client.service.TaskService;
import de.dorlaza.androlyzer.client.util.AppListAdapter;
import de.dorlaza.androlyzer.client.util.AppListItem;
import de.dorlaza.androlyzer.client.util.AppListLoader;
import de.dorlaza.androlyzer.client.util.FontCenter;
import de.dorlaza.androlyzer.client.util.IntentIntegrator;
import de.dorlaza.androlyzer.client.util.IntentResult;
import de.dorlaza.androlyzer.client.util.NotificationCenter;
import de.dorlaza.androlyzer.client.util.ProgressManager;
import de.dorlaza.androlyzer.client.util.ProgressReceiver;
import de.dorlaza.androlyzer.client.util.SimpleTime;
import de.dorlaza.androlyzer.client.util.Util;
import de.dorlaza.androlyzer.util.ScanPhase;
import de.dorlaza.androlyzer.util.Stats;

import java.lang.ref.WeakReference;

import org.apache.log4j.Logger;

/**
 * List fragment that receives its app entries through the LoaderManager callbacks below and pushes
 * every loaded array straight into the adapter.
 */
public class FragmentAppList extends ListFragment implements
		LoaderManager.LoaderCallbacks<AppEntry[]> {

	// +++++++++++ IMPORTANT ++++++++++++++
	//
	// In this class the AppListAdapter is heavily coupled.
	// The Progress data structure is beeing used and AppListItems get modified
	// for speed reasons.
	// !+!+!+!+!+!+!+!+!+!+!+!+!+!+!+!+!+!+!+

	interface OnCallbackListener {
		/**
		 * Implemented by the host activity, which onAttach checks; the fragment calls these for
		 * the uninstall menu item, to turn search on or off around loading, and when a scanned app
		 * with a report is tapped.
		 */
		void onUninstallClicked();

		void enableSearchAction(boolean state);

		void onAppSelected(AppListItem item, View v);
	}

	/**
	 * Alarm filter value handled separately in jumpToAlarm: it selects the first entry without a
	 * report instead of matching a report's alarm code.
	 */
	public final static int ALARM_UNSCANNED = -1;

	public final static int ALARM_GREEN = 0;

	/**
	 * jumpToAlarm treats report alarm codes 1 and 2 both as yellow, which is why no constant holds
	 * the value 1.
	 */
	public final static int ALARM_YELLOW = 2;

	public final static int ALARM_RED = 3;

	public final static int ALARM_BROWN = 4;

	private final static Logger LOGGER = Logger
			.getLogger(FragmentAppList.class);

	/**
	 * Loader id used by initLoader in onActivityCreated and by restartLoader in refreshList, so
	 * both address the same loader.
	 */
	private static final int APP_LOADER = 0;

	/**
	 * Broadcast action sent by notifySortFinished and received by mMessageReceiver, with the same
	 * permission on both sides.
	 */
	private final static String SORT_DONE = "APP_LIST_ADAPTER_SORT_DONE";

	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * Lazily created, shared instance handed out by getInstance.
	 */
	private static FragmentAppList instance;

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private OnCallbackListener callback;

	/**
	 * Shared adapter instance; this class reads its progress map and items directly instead of
	 * keeping its own copies.
	 */
	private AppListAdapter appListAdapter;

	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	/**
	 * Application context, set in onActivityCreated; onResume and onPause skip receiver and
	 * service work while it is still null.
	 */
	private Context ctx;

	/**
	 * Dialog texts loaded in onCreate and shown for entries that can never be scanned or whose
	 * prescan failed.
	 */
	public String NOT_SCANNABLE_TEXT;

	public String NOT_SCANNABLE_THIS_TIME_TEXT;

	private RelativeLayout statusView;

	private View view;

	private ProgressManager progress;

	/**
	 * The four scan fields below are written by IncomingHandler from the service's stats reply,
	 * and updateStats redraws the header from them.
	 */
	private String scanStatus;

	private int scanQueueSize;

	private int scanQueueDone;

	private long scanDurationEstimate;

	/**
	 * Messenger to the bound TaskService; it is null until onServiceConnected and again after a
	 * disconnect.
	 */
	private Messenger taskService = null;

	private boolean taskServiceBound = false;

	/**
	 * Reply address placed on stats requests. Its handler holds the fragment only weakly, so a
	 * pending message cannot keep a finished fragment alive.
	 */
	final Messenger taskServiceMessenger = new Messenger(new IncomingHandler(
			new WeakReference<>(this)));

	private ServiceConnection taskServiceConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className,
				IBinder ibinder) {
			// Stats are requested as soon as the binder arrives, so the header matches the
			// service's current queue without waiting for the next broadcast.
			taskService = new Messenger(ibinder);
			requestUpdateStats();
		}

		// Called when the connection with the service disconnects
		// unexpectedly
		public void onServiceDisconnected(ComponentName className) {
			// Both fields are cleared, so requestUpdateStats sends nothing until a new binding
			// succeeds.
			taskService = null;
			taskServiceBound = false;
		}
	};

	/**
	 * Forwards estimated-time updates to the header text through updateStatusViewTime.
	 */
	private ProgressReceiver progressReceiver = new NotifyingProgressReceiver();

	private CheckBox dontShowAgain;

	private AlertDialog.Builder customDialog;

	private AlertDialog currentDialog;

	/**
	 * Click handler for the info icon in the scan dialog; it opens a separate one-button dialog on
	 * top of the scan dialog.
	 */
	private View.OnClickListener infoDialog = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setTitle("Info");
			builder.setMessage(R.string.apk_upload_info);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog infoDialog = builder.create();
			infoDialog.show();
		}
	};

	private boolean syncServiceBound = false;

	private ServiceConnection syncServiceConnection = new ServiceConnection() {

		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className,
				IBinder ibinder) {
			// While the fragment is bound to SyncService, the activity's indeterminate progress
			// spinner is shown.
			getActivity().setProgressBarIndeterminateVisibility(true);
		}

		// Called when the connection with the service disconnects unexpectedly
		public void onServiceDisconnected(ComponentName className) {
			getActivity().setProgressBarIndeterminateVisibility(false);
		}
	};

	/**
	 * Long press works like a tap except for entries that are queued or scanning: those get a
	 * cancel prompt instead of the scan offer.
	 */
	private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

			AppEntry appEntry = appListAdapter.getAppEntry(position);

			// Unlike onListItemClick, these two checks ignore a local report, so an unscannable
			// app always shows the notice on long press.
			if (appEntry.isUnscannable()) {
				openNotScannableDialog(NOT_SCANNABLE_TEXT);
			} else if (appEntry.isPreScanFailed()) {
				openNotScannableDialog(NOT_SCANNABLE_THIS_TIME_TEXT);
			} else if(appListAdapter.getProgress().getPhases().containsKey(appEntry.getPackageName()) &&
					!appListAdapter.getProgress().getPhases().get(appEntry.getPackageName()).equals(ScanPhase.DONE)) {
				//If the app is currently in a phase, a different dialog is opened. In this dialog you can cancel the scan
				openCancelDialog(appEntry);
			} else {
				// Reached for entries with no phase or phase DONE, so the user can rescan or
				// upload even when a report exists.
				openCustomDialog(position, appEntry.getEstimatedScanTime(), appEntry.hasReport());
			}

			// Returning true consumes the long press, so onListItemClick does not also run for the
			// same gesture.
			return true;
		}
	};

	/**
	 * Receives the sync animation broadcasts and the sort-finished broadcast.
	 * */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {

			// A broadcast without an action is ignored.
			if (intent != null && intent.getAction() != null) {
				if (intent.getAction().equals("stop_Animation")) {
					// "status_done" is one of the values that make updateStatusView hide the
					// header.
					updateStatusView("status_done", 0, 0, 0);
				} else if (intent.getAction().equals("start_Animation")) {
					updateStatusView("Synchronizing", 0, 0, 0);
				} else if (intent.getAction().equals(SORT_DONE)) {

					Intent callIntent = getActivity().getIntent();
					// The jump happens only when the activity was opened with the jump action;
					// jumpToCurrentScan then clears that action, so later sorts don't scroll
					// again.
					if (callIntent != null && callIntent.getAction() != null &&
							callIntent.getAction().equals("de.dorlaza.androlyzer.JUMP_TO_APP")) {
						// Returned from Notification and finished sorting:
						// Now it is ready to jump to appentry specified with packageName
						// with the currently scanned app
						jumpToCurrentScan();
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Looked up once here, so the long-press and click handlers can show the texts without a
		// context lookup.
		NOT_SCANNABLE_TEXT = getActivity().getApplicationContext().getString(R.string.not_scannable);
		NOT_SCANNABLE_THIS_TIME_TEXT = getActivity().getApplicationContext().getString(R.string.not_scannable_this_time);
	}

	private void requestUpdateStats() {
		// Both conditions are needed: the bound flag is set by bindService, but the Messenger
		// exists only after onServiceConnected.
		if (taskServiceBound && taskService != null) {
			try {
				// Register for messages we are interested in
				Message msg = Message.obtain(null, TaskService.MSG_CUR_STATS);
				// The service answers MSG_CUR_STATS to this messenger, and
				// IncomingHandler.handleMessage handles the reply.
				msg.replyTo = taskServiceMessenger;
				taskService.send(msg);
			} catch (RemoteException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Redraws the header from the values last stored by IncomingHandler and updateStatusViewTime.
	 */
	private void updateStats() {
		updateStatusView(scanStatus, scanQueueSize, scanQueueDone,
				scanDurationEstimate);
	}

	public FragmentAppList() {
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static FragmentAppList getInstance() {
		if (instance == null) {
			instance = new FragmentAppList();
		}
		return instance;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LOGGER.trace("onActivityCreated");

		setHasOptionsMenu(true);

		// The adapter must be set before initLoader, because onLoadFinished passes the loaded
		// entries straight to it.
		appListAdapter = AppListAdapter.getInstance(getActivity().getApplicationContext());
		setListAdapter(appListAdapter);

        getLoaderManager().initLoader(APP_LOADER, null, this);

		// Search stays off until onLoadFinished has delivered data.
		callback.enableSearchAction(false);
		ctx = getActivity().getApplicationContext();

		getListView().setLongClickable(true);

		// ProgressManager is taken from the application context just set, and later receives
		// QUEUED and NONE phase updates from the dialogs.
		progress = ProgressManager.getInstance(ctx);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (appListAdapter != null) {
			// The adapter's receivers are set up on every resume but released only in onDestroy.
			appListAdapter.setupReceivers();
		}
		if (getListView() != null) {
			getListView().setOnItemLongClickListener(longClickListener);
		}
		if (ctx != null) {
			// The same receiver is registered once per action, each with a permission that the
			// sender must hold; one unregisterReceiver call in onPause removes all three.
			ctx.registerReceiver(mMessageReceiver, new IntentFilter("start_Animation"), "de.dorlaza.androlyzer.client.BROADCAST_PROGRESS", null);
			ctx.registerReceiver(mMessageReceiver, new IntentFilter("stop_Animation"), "de.dorlaza.androlyzer.client.BROADCAST_PROGRESS", null);
			ctx.registerReceiver(mMessageReceiver, new IntentFilter(SORT_DONE), "de.dorlaza.androlyzer.client.BROADCAST_PROGRESS", null);
			// Flags 0 means no BIND_AUTO_CREATE, so the bind connects only to a service that is
			// already running. The result is kept so onPause unbinds only what was bound.
			syncServiceBound = ctx.bindService(new Intent(ctx, SyncService.class), syncServiceConnection, 0);
			bindTaskService();
			// The header starts hidden on each resume and is shown again when a broadcast or the
			// stats reply arrives.
			updateStatusView("status_done", 0, 0, 0);
		}
	}

	private void bindTaskService() {
		// Flags 0 here as well: the bind does not start the TaskService, so stats arrive only
		// while it is running.
		taskServiceBound = ctx.bindService(new Intent(ctx, TaskService.class),
				taskServiceConnection, 0);
	}

	@Override
	public void onPause() {
		// Undoes onResume step by step; the long-click listener is also removed so no dialog opens
		// while paused.
		super.onPause();

		if (getListView() != null) {
			getListView().setOnItemLongClickListener(null);
		}
		if (ctx != null) {
			ctx.unregisterReceiver(mMessageReceiver);
			if (syncServiceBound) {
				ctx.unbindService(syncServiceConnection);
				syncServiceBound = false;
			}
			if (taskServiceBound) {
				// Unbinding gives no onServiceDisconnected callback, so the flag is cleared here
				// by hand.
				ctx.unbindService(taskServiceConnection);
				taskServiceBound = false;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (appListAdapter != null) {
			// Pairs with setupReceivers in onResume.
			appListAdapter.unregisterReceivers();
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_app_list, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the callback interface fails fast here with a clearer
			// message than a later cast error.
			callback = (OnCallbackListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "must implement AppListFragment.OnCallbackListener");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.view = view;
		statusView = (RelativeLayout) this.view
				.findViewById(R.id.app_list_status_view_layout);
		// The header stays hidden until updateStatusView receives a status other than
		// "status_done" or an empty one.
		statusView.setVisibility(View.GONE);

		statusView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Jumping to currently scanned app
				jumpToCurrentScan();
			}
		});

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			LOGGER.debug("savedInstanceState found, position is "
					+ savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
			// Restores only a position saved in onSaveInstanceState; with no saved key, nothing is
			// checked.
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));
		}
	}

	/**
	 * Hides the header for "status_done" or an empty status. It shows an indeterminate bar for the
	 * sync, prescan and checksum phases, and for any other status shows position, count and time
	 * left. Example for the determinate case: queueSize 3 and queueDone 2 give allQueued 5, the
	 * text "Scanning 3/5", bar max 5 and progress 2.
	 */
	public void updateStatusView(String status, int queueSize, int queueDone,
			long estimatedDuration) {

		LOGGER.debug("Updating status view: " + status);

		if (status.equals("status_done") || status.equals("")) {
			statusView.setVisibility(View.GONE);
		} else {
			TextView statusTextView = (TextView) view
					.findViewById(R.id.app_list_status_view_status);
			String statusText = convertStatusText(status);
			TextView timeText = (TextView) view
					.findViewById(R.id.app_list_status_view_text);
			ProgressBar pb = (ProgressBar) view
					.findViewById(R.id.app_list_status_view_progressbar);

			statusTextView.setTypeface(FontCenter.getInstance(ctx).getRegFont());
			timeText.setTypeface(FontCenter.getInstance(ctx).getRegFont());

			if (status.equals("Synchronizing")
					|| status.equals("Prescanning")
					|| status.equals("Calculating_Checksums")) {
				statusView.setVisibility(View.VISIBLE);
				statusTextView.setText(statusText);
				timeText.setText("");
				pb.setIndeterminate(true);
			} else {
			    // queueSize counts the tasks still waiting, so the total is the finished tasks
			    // plus the waiting ones.
			    int allQueued = queueDone+queueSize;
				statusView.setVisibility(View.VISIBLE);
				// The item currently being scanned is shown as queueDone + 1; with an empty queue
				// only the status word is shown.
				if (queueSize > 0) {
					statusText += " " + (queueDone + 1) + "/" +allQueued;
				}
				statusTextView.setText(statusText);

				// The remaining time is shown only in the determinate case; the indeterminate
				// phases clear the time text.
				String estimatedTime = SimpleTime.approximate(ctx, estimatedDuration);
				timeText.setText(String.format(ctx.getString(R.string.fragment_app_list_time_left), estimatedTime));

				pb.setIndeterminate(false);
				pb.setMax(allQueued);
				pb.setProgress(queueDone);
			}
		}

		view.invalidate();
	}

    /**
     * Maps the four known status keys to localized strings; any other key has its underscores
     * turned into spaces, so "Some_Status" becomes "Some Status".
     */
    private String convertStatusText(String status){
        if(status.equals("Calculating_Checksums")){
            return ctx.getString(R.string.calculating_checksums);
        } else if(status.equals("Prescanning")){
            return ctx.getString( R.string.prescanning);
        } else if(status.equals("Scanning")){
            return ctx.getString(R.string.scanning);
        } else if(status.equals("Synchronizing")){
            return ctx.getString(R.string.synchronyzing);
        }
        return status.replace("_", " ");
    }

	/**
	 * Stores the estimate as well, so a later updateStats redraw shows the same time instead of an
	 * older one.
	 */
	public void updateStatusViewTime(long durationEstimate) {
		scanDurationEstimate = durationEstimate;
		TextView timeText = (TextView) view
				.findViewById(R.id.app_list_status_view_text);
		timeText.setTypeface(FontCenter.getInstance(ctx).getRegFont());

		String estimatedTime = SimpleTime.approximate(ctx, durationEstimate);
		LOGGER.debug("Updating duration estimate in header: " + estimatedTime
				+ " [called by: " + Stats.getCaller() + "]");
		timeText.setText(String.format(ctx.getString(R.string.fragment_app_list_time_left), estimatedTime));
		view.invalidate();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// An invalid position is not saved, so onViewCreated restores nothing in that case.
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// A tap opens a report only when one exists. While an app has a phase other than DONE and
		// has no report, the tap does nothing at all.
		AppEntry appEntry = appListAdapter.getAppEntry(position);

		// Entries with a local report are opened even when they are marked unscannable or their
		// prescan failed.
		if (appEntry.isUnscannable() && !appEntry.hasLocalReport()) {
			openNotScannableDialog(NOT_SCANNABLE_TEXT);
		} else if (appEntry.isPreScanFailed() && !appEntry.hasLocalReport()) {
			openNotScannableDialog(NOT_SCANNABLE_THIS_TIME_TEXT);
		} else if (!appListAdapter.getProgress().getPhases().containsKey(appEntry.getPackageName()) ||
				appListAdapter.getProgress().getPhases().get(appEntry.getPackageName()).equals(ScanPhase.DONE) ||
				appEntry.hasReport()) {
			// The old position is kept so it can be restored if no report is found and the scan
			// dialog appears instead.
			int previousActivatedPosition = this.mActivatedPosition;
			this.mActivatedPosition = position;

			AppListItem item = appListAdapter.getAppListItem(position);

			// fetch AppEntry from DB since app object might be outdated
			String packageName = item.packageName;
			int versioncode = item.versionCode;
			LOGGER.debug("Selected app " + packageName + " v" + versioncode);
			// Looked up again by package and version code, because the adapter's entry may be
			// older than the database row.
			AppEntry app = AppEntry.getAppEntry(ctx.getApplicationContext(),
					packageName, versioncode);

			if (app != null && app.hasReport()) {
				// Report found, cool
				LOGGER.debug("Report found for app " + packageName);
				callback.onAppSelected(item, v);
			} else if (app == null) {
				LOGGER.warn("App not found: " + packageName);
			} else {
				LOGGER.warn("Report not found for app: " + packageName);
				LOGGER.debug("App prescan result is: "
						+ app.isPreScanDangerous());

				// Checking is undone, so a tap that leads to the scan offer does not leave the row
				// marked as selected.
				this.setActivatedPosition(previousActivatedPosition);

				// Passing false for hasReport lets the upload button start the upload flow when
				// communication and sync are allowed.
				openCustomDialog(position, app.getEstimatedScanTime(), false);
			}
		}
	}

	private void openNotScannableDialog(String text) {
		customDialog = new AlertDialog.Builder(getActivity());
		customDialog.setMessage(text);
		customDialog.setNeutralButton(R.string.dialog_ok, null);
		customDialog.show();
	}

	/**
	 * Cancels one queued or running app. On "yes" the service gets the app's id with STOP_SINGLE,
	 * and also STOP_SCANNING when this package is the one scanning right now.
	 */
	private void openCancelDialog(final AppEntry appEntry) {
		customDialog = new AlertDialog.Builder(getActivity());
		customDialog.setMessage(R.string.fragment_app_list_cancle_dialog_message);
		customDialog.setNegativeButton(R.string.dialog_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		customDialog.setPositiveButton(R.string.dialog_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent stopScanIntent = new Intent(getActivity().getApplicationContext(), TaskService.class);
						stopScanIntent.putExtra("STOP_SINGLE", true);
						if(appListAdapter.getProgress().getCurrentScan() != null &&
								appListAdapter.getProgress().getCurrentScan().equals(appEntry.getPackageName())) {
							stopScanIntent.putExtra("STOP_SCANNING", true);
						}
						long appId = appEntry.getId();
						stopScanIntent.putExtra("APPID", appId);
						getActivity().getApplicationContext().startService(stopScanIntent);
						// The phase is reset locally at once, so the row stops showing progress
						// without waiting for the service.
						progress.notifyProgress(appEntry.getPackageName(), ScanPhase.NONE, null);
						dialog.cancel();
					}
				});

		customDialog.show();
	}

	public AlertDialog getDialog() {
		return currentDialog;
	}

	/**
	 * Builds the scan offer from the listalert layout. A durationEstimate of 0 counts as unknown
	 * and shows a generic "may take some time" text instead of an approximate duration.
	 */
	private void openCustomDialog(final int position, long durationEstimate, final boolean hasReport) {

		AppListItem item = appListAdapter.getAppListItem(position);

		customDialog = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.listalert, null);
		customDialog.setView(view); // Custom alert for the list.

		TextView title = (TextView) view.findViewById(R.id.scan_dialog_title);
        String titleText = String.format( ctx.getString(R.string.fragment_app_list_analyze_app),
                item.appName);
		title.setText(titleText);

		TextView scanText = (TextView) view
				.findViewById(R.id.scan_dialog_scan_text);
        String text;
		if (durationEstimate == 0) {
            text = ctx.getString(R.string.fragment_app_list_may_take_some_time);
		} else {
			SimpleTime st = new SimpleTime(ctx);
			st.setNow(System.currentTimeMillis());

            text = String.format(ctx.getString( R.string.fragment_app_list_will_take_timeamount),
                    SimpleTime.approximate(ctx, durationEstimate));
		}

		scanText.setText(text);

		ImageView infoIcon = (ImageView) view.findViewById(R.id.scan_dialog_info_icon);
		infoIcon.setOnClickListener(infoDialog);

		customDialog.setNegativeButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		customDialog.setPositiveButton(R.string.dialog_scan,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Uses the same position given to the dialog, so the list must not change
						// order while the dialog is open or another app gets queued.
						addAppToScanQueue(position);
						dialog.cancel();
					}
				});

		customDialog.setNeutralButton(R.string.dialog_upload,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The upload flow starts only when there is no report and both
						// communication and sync are allowed; in all other cases a toast gives the
						// reason.
						if (!hasReport && Util.isCommunicationAllowed(ctx)
								&& Util.isSyncAllowed(ctx)) {
							startAppUploadActivity(position);
							dialog.cancel();
						} else {
							showNotUploadingToast(hasReport);
						}
					}
				});

		// The shown dialog is kept so getDialog can return it.
		currentDialog = customDialog.show();
	}

	private void showNotUploadingToast(boolean hasReport) {
		// The default text covers the case where a report exists. The branches below replace it
		// when there is no report but sync is not allowed, or communication is off.
		String text = ctx.getString(R.string.fragment_app_list_already_has_report);
		if (!hasReport && Util.isCommunicationAllowed(ctx)
				&& !Util.isSyncAllowed(ctx)) {
			text = ctx.getString(R.string.fragment_app_list_connect_to_wifi);
		} else if (!hasReport && !Util.isCommunicationAllowed(ctx)) {
			text = ctx.getString(R.string.fragment_app_list_server_com_disabled);
		}

		Toast t = Toast.makeText(getActivity().getApplicationContext(),
				text, Toast.LENGTH_LONG);
		t.show();
	}

	private void startAppUploadActivity(int position) {
		Intent i = new Intent(getActivity(), ActivityApkUpload.class);
		// The upload activity gets the adapter position, so it relies on the list order staying
		// the same.
		i.putExtra("app_item_position", position);
		startActivityWithTransitionIfPossible(i);
	}

	private void addAppToScanQueue(int position) {

		AppListItem item = appListAdapter.getAppListItem(position);

		// The app id is taken from the database by package name; the ScanTask is built with both
		// of its boolean flags set to false.
		long appId = DatabaseAdapter.getInstance(ctx).getAppId(item.packageName);

		ScanTask task = new ScanTask(appId, false, false);
		QueueManager.enqueue(ctx, task);

		// Marks the package as QUEUED right away, so the row shows its queued state and long press
		// now offers to cancel.
		progress.notifyProgress(item.packageName, ScanPhase.QUEUED, null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LOGGER.trace("on Activity Result");

		// A null result means this activity result did not come from the scan started in
		// readQRCode.
		IntentResult scanResult = IntentIntegrator
				.parseActivityResult(requestCode, resultCode, data);
		if (scanResult != null) {
			String contents = scanResult.getContents();
			String formatName = scanResult.getFormatName();
			LOGGER.debug(contents + " " + formatName);

			// Only a valid sync code starts QrSyncService, with its token as the "sec_token"
			// extra; any other non-empty content shows an invalid-code toast.
			if (contents != null && !contents.equals("")) {

				String checkedContent = checkQRCodeResult(contents);
				if (checkedContent != null) {

					Intent qrSyncIntent = new Intent(getActivity().getApplicationContext(), QrSyncService.class);
					qrSyncIntent.putExtra("sec_token", checkedContent);
					getActivity().getApplicationContext().startService(qrSyncIntent);
				} else {
					Toast.makeText(getActivity(), R.string.fragment_app_list_no_valid_qr_code,
							Toast.LENGTH_LONG).show();
				}

			}
		} else if (resultCode == 0) {
			Toast.makeText(getActivity(), R.string.fragment_app_list_no_qr_code,
					Toast.LENGTH_LONG).show();
		}
	}

	private String checkQRCodeResult(String contents) {

		Uri result = Uri.parse(contents);
		// Contents without a scheme are no valid sync codes
		if (!"androlyzer".equalsIgnoreCase(result.getScheme())) {
			return null;
		}

		if (result.getQueryParameter("sr") != null) {
			return result.getQueryParameter("sr");
		} else {
			return null;
		}

	}

	/**
	 * Shows an explanation first unless the skip preference is set. OK stores the checkbox state
	 * and starts the barcode scan, Cancel only stores it, and the result arrives in
	 * onActivityResult.
	 */
	public final void readQRCode() {

		LOGGER.debug("read QR code");

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		final SharedPreferences.Editor editor = prefs.edit();

		final boolean dontShowAgainPref = prefs.getBoolean(
				getActivity().getString(R.string.skip_qr_scan_dialog_key),
				false);

		if (!dontShowAgainPref) {

			customDialog = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.qr_scan_alert, null);

			// Kept in a field so both button handlers can read the checkbox after the dialog is
			// built.
			dontShowAgain = (CheckBox) view
					.findViewById(R.id.qr_alert_skip);

			customDialog.setTitle(R.string.fragment_app_list_qr_dialog_title);

			customDialog
					.setMessage(Html
							.fromHtml(ctx
									.getString(R.string.fragment_app_list_qr_dialog_mes)));

			customDialog.setPositiveButton(R.string.dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							boolean checkBoxResult = false;

							// If box is checked
							if (dontShowAgain.isChecked()) {
								checkBoxResult = true;
							}
							editor.putBoolean(
									getString(R.string.skip_qr_scan_dialog_key),
									checkBoxResult);
							editor.apply();

							IntentIntegrator integrator = new IntentIntegrator(FragmentAppList.this);
							integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);

						}
					});

			customDialog.setNegativeButton(R.string.dialog_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							boolean checkBoxResult = false;

							// If box is checked
							if (dontShowAgain.isChecked()) {
								checkBoxResult = true;
							}
							editor.putBoolean(
									getString(R.string.skip_qr_scan_dialog_key),
									checkBoxResult);
							editor.apply();

							// Do nothing.
						}

					});

			customDialog.setView(view);
			customDialog.show();

		} else {

			IntentIntegrator integrator = new IntentIntegrator(FragmentAppList.this);
			integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
		}
	}

	private AlertDialog appSortDialog;

	/**
	 * Shows the sort criteria with the stored one preselected. Picking the stored criterion again
	 * flips the reverse flag; picking another sets that criterion and clears the flag. Example:
	 * stored NAME with revert false; tapping Name stores NAME with revert true, then tapping Size
	 * stores SIZE with revert false.
	 */
	public void sortAppsByDialog() {

		final CharSequence[] items = { ctx.getString(R.string.fragment_app_list_app_sort_warn),
                ctx.getString(R.string.fragment_app_list_app_sort_name),
                ctx.getString(R.string.fragment_app_list_app_sort_size) };

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		final SharedPreferences.Editor editor = prefs.edit();

		String appSortCriteria = prefs.getString(getActivity().getString(
				R.string.app_sort_key), "WARN");

		final boolean revertOrder = prefs.getBoolean(getActivity().getString(
				R.string.app_sort_revert), false);

		// The list index must match the order of items above: 0 warnings, 1 name, 2 size; any
		// stored value other than WARN or NAME selects size.
		int i = 0;
		if (appSortCriteria.equals("WARN")) {
			i = 0;
		} else if (appSortCriteria.equals("NAME")) {
			i = 1;
		} else {
			i = 2;
		}

		customDialog = new AlertDialog.Builder(getActivity());
		customDialog.setTitle(R.string.fragment_app_list_app_sort_dialog_title);

		// The starting index is copied into a final local so the click handler can compare against
		// the selection the dialog opened with.
		final int selected = i;

		customDialog.setSingleChoiceItems(items, i,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {

						switch (item) {
						// warnings
						case 0:
							editor.putString(
									getActivity().getString(
											R.string.app_sort_key), "WARN");
							editor.apply();
							break;
						// name
						case 1:
							editor.putString(
									getActivity().getString(
											R.string.app_sort_key), "NAME");
							editor.apply();
							break;
						// size
						case 2:
							editor.putString(
									getActivity().getString(
											R.string.app_sort_key), "SIZE");
							editor.apply();
							break;
						}

						if (selected == item) {
							editor.putBoolean(getActivity().getString(
									R.string.app_sort_revert),
									revertOrder ? false : true);
						} else {
							editor.putBoolean(getActivity().getString(
									R.string.app_sort_revert), false);
						}
						// Preferences are applied before resort, so the adapter sorts by the new
						// criterion and order.
						editor.apply();

						appListAdapter.resort();

						// The dialog is closed right after one choice, so each open changes the
						// sort only once.
						appSortDialog.dismiss();
					}
				});

		appSortDialog = customDialog.create();
		appSortDialog.show();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_uninstall:
			callback.onUninstallClicked();
			break;
        case R.id.menu_sort_apps:
            sortAppsByDialog();
            break;
        case R.id.menu_sync:
			// These toasts only inform the user; the sync service is started and bound below in
			// every case.
			if (!Util.isCommunicationAllowed(ctx)) {
				Toast.makeText(ctx, R.string.fragment_app_list_com_disabled,
						Toast.LENGTH_LONG).show();
			} else if (!Util.isSyncAllowed(ctx)) {
				Toast.makeText(ctx, R.string.fragment_app_list_connect_wifi,
						Toast.LENGTH_LONG).show();
			}

			try {
				// Start the service, keep it running and bind to it
				Intent syncIntent = new Intent(getActivity()
						.getApplicationContext(), SyncService.class);
				getActivity().getApplicationContext().startService(syncIntent);
				// Binding after startService shows the spinner through syncServiceConnection. The
				// flag lets onPause unbind later.
				syncServiceBound = ctx.bindService(new Intent(ctx,
						SyncService.class), syncServiceConnection, 0);
			} catch (SecurityException e) {
				LOGGER.error("Not allowed to start a service.", e);
			}
			break;
		case R.id.menu_qrsync:
			readQRCode();
			break;
		case R.id.menu_full_scan:
            Intent scanIntent = new Intent(getActivity().getApplicationContext(), TaskService.class);
            // The ALL_APPS extra asks TaskService to scan every app.
            scanIntent.putExtra("ALL_APPS", true);
            getActivity().getApplicationContext().startService(scanIntent);
            break;
        case R.id.menu_stop_scan:
            Intent stopScanIntent = new Intent(getActivity().getApplicationContext(), TaskService.class);
            stopScanIntent.putExtra("STOP", true);
            getActivity().getApplicationContext().startService(stopScanIntent);
            // The scan notification is removed together with the stop request.
            NotificationCenter.getInstance(ctx).cancelNotification();
            break;
        case R.id.menu_apk_upload:
            Intent apkUploadIntent = new Intent(getActivity(), ActivityApkUpload.class);
            // Make sure not to open multiple windows
            apkUploadIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityWithTransitionIfPossible(apkUploadIntent);
            break;
		default:
			break;
		}

		return true;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void startActivityWithTransitionIfPossible(Intent i) {
		// Below Lollipop the activity starts without options. From Lollipop on, the toolbar is
		// shared under the name "toolbar" for a scene transition.
		if (Util.isSDKBelow(Build.VERSION_CODES.LOLLIPOP)) {
			startActivity(i);
		} else {
			View toolbar = getActivity().findViewById(R.id.toolbar);
			ActivityOptions options = ActivityOptions
					.makeSceneTransitionAnimation(getActivity(), toolbar,
							"toolbar");
			startActivity(i, options.toBundle());
		}
	}

	public void refreshList() {

		// Skipped once the fragment is detached, since getLoaderManager needs an attached
		// activity.
		if (getActivity() == null || isDetached()) {
			return;
		}

		LoaderManager lm = getLoaderManager();
		if (lm != null) {
			// restartLoader throws away the old loader and loads again, and the result comes back
			// through onLoadFinished.
			lm.restartLoader(APP_LOADER, null, this);
		}
	}

	@Override
	public Loader<AppEntry[]> onCreateLoader(int loaderID, Bundle bundle) {
		LOGGER.trace("onCreateLoader");
		return new AppListLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<AppEntry[]> loader, AppEntry[] data) {
		// Each finished load replaces the adapter's data and turns search on.
		appListAdapter.setData(data);
		callback.enableSearchAction(true);
	}

	@Override
	public void onLoaderReset(Loader<AppEntry[]> loader) {
		LOGGER.trace("onLoaderReset");
		// On reset the adapter gets null data, and search is turned off until the next load
		// finishes.
		callback.enableSearchAction(false);
		appListAdapter.setData(null);
	}

	/**
	 * Single choice mode is needed for setItemChecked in setActivatedPosition to show a selection.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		getListView()
				.setChoiceMode(
						activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
								: ListView.CHOICE_MODE_NONE);
	}

	public void setActivatedPosition(int position) {
		// INVALID_POSITION unchecks the row that was active before; any other value checks the new
		// row. The stored position and the scroll target follow in both cases.
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
		getListView().smoothScrollToPosition(mActivatedPosition);
	}

	/**
	 * Notifies AppList that the sorting is done and the application can be
	 * jumped to.
	 *
	 * @param ctx
	 */
	public static void notifySortFinished(Context ctx) {
		// Received only by an app-list fragment that is resumed, because mMessageReceiver is
		// registered only between onResume and onPause.
		Intent i = new Intent(SORT_DONE);
		ctx.sendBroadcast(i, "de.dorlaza.androlyzer.client.BROADCAST_PROGRESS");
	}

	/**
	 * Finds the package the adapter reports as currently scanning with a linear search by package
	 * name and scrolls to it. A null or empty package name does nothing.
	 */
	public void jumpToCurrentScan() {
		String appPackageName = appListAdapter.getProgress().getCurrentScan();
		LOGGER.debug("Notification was clicked. Jumping to currently scanned app. position: " + appPackageName);
		LOGGER.debug("Called from : " + Stats.getCaller());
		if (appPackageName != null && !appPackageName.equals("")) {

			for (int index = 0; index < appListAdapter.getCount(); index++) {
				AppEntry item = appListAdapter.getAppEntry(index);
				if (item.getPackageName().equals(appPackageName)) {

					ListView lv = getListView();
					lv.smoothScrollToPosition(index);

					Intent currentIntent = getActivity().getIntent();
					if (currentIntent != null) {
						// Clearing the action stops later SORT_DONE broadcasts from jumping again
						// for the same launch intent.
						currentIntent.setAction("");
					}
				}
			}
		}
	}

	/**
	 * Scrolls to the first entry, in list order, whose report alarm code matches. ALARM_YELLOW
	 * also matches code 1, and ALARM_UNSCANNED matches the first entry without a report. Example:
	 * jumpToAlarm(ALARM_YELLOW) stops at the first report with code 1 or 2.
	 */
	public void jumpToAlarm(int alarmCode) {
		for (int index = 0; index < appListAdapter.getCount(); index++) {
			AppEntry item = appListAdapter.getAppEntry(index);
			// Entries with a report but no metadata never match a colored alarm and are skipped.
			if (item.hasReport() && item.getReportMeta() != null && alarmCode != ALARM_UNSCANNED) {
				AppEntry.ReportMeta rm = item.getReportMeta();
				if (rm.alarmCode == alarmCode || (alarmCode == ALARM_YELLOW && rm.alarmCode == 1)) {
					ListView lv = getListView();
					lv.smoothScrollToPosition(index);
					return;
				}
			} else if (alarmCode == ALARM_UNSCANNED && !item.hasReport()) {
				ListView lv = getListView();
				lv.smoothScrollToPosition(index);
				return;
			}
		}
	}

	/**
	 * Static with a weak reference, so messages the service sends late cannot keep a destroyed
	 * fragment in memory.
	 */
	static class IncomingHandler extends Handler {

		private final WeakReference<FragmentAppList> appListWeakRef;

		IncomingHandler(WeakReference<FragmentAppList> appListWeakRef) {
			this.appListWeakRef = appListWeakRef;
		}

		@Override
		public void handleMessage(Message msg) {
			FragmentAppList al = appListWeakRef.get();

			// Once the fragment is gone, the message goes to the default handler and nothing is
			// updated.
			if (al == null) {
				super.handleMessage(msg);
				return;
			}

			switch (msg.what) {
			// The same code sent by requestUpdateStats, so this is the service's answer to that
			// request.
			case TaskService.MSG_CUR_STATS:

				Bundle data = msg.getData();
				al.scanStatus = data.getString("status_view_status");
				// Index 0 holds the tasks still waiting and index 1 the finished ones, which
				// updateStatusView adds up to the total.
				int[] queueCount = data.getIntArray("status_view_queue_count");
				al.scanQueueSize = queueCount[0];
				al.scanQueueDone = queueCount[1];
				al.scanDurationEstimate = data.getLong("status_view_time");
				// Fields are written first and then drawn, so updateStats sees all four values
				// from the same reply.
				al.updateStats();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Updates the estimated time in the status header.
	 */
	private class NotifyingProgressReceiver extends ProgressReceiver {

		@Override
		protected void onEstimatedTimeUpdate(String packageName,
				ScanPhase phase, long estimatedTime) {
			// Only this callback is overridden; other progress events keep ProgressReceiver's
			// behavior, and the new estimate is also stored for later redraws.
			updateStatusViewTime(estimatedTime);
		}
	}

}
