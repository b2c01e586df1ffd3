package de.dorlaza.androlyzer.client.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.util.BaseActivity;
import de.dorlaza.androlyzer.client.util.Util;

import org.apache.log4j.Logger;

public class ActivityAppSearch extends BaseActivity {

	/**
	 * The stored value is true when the user checked "don't show again", despite the key name.
	 */
	private static final String SHOW_INFO_AGAIN = "show_info_again";

	private static final Logger LOGGER = Logger
			.getLogger(ActivityAppSearch.class);

	private boolean mTwoPane;

	private FragmentAppSearch mAppResultList;

	@SuppressLint("MissingSuperCall")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_app_search);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);


		// if the tablet is in 2 pane mode, the view for the sencond pane exists
		if (findViewById(R.id.fragment_app_search_result_container) != null) {
			mTwoPane = true;
		} else {
			// only show the info dialog in one pane mode
			checkFirstStart();

		}

		// show the list fragment
		if (findViewById(R.id.fragment_app_search_list_container) != null
				&& savedInstanceState == null) {
			mAppResultList = new FragmentAppSearch();
			mAppResultList.setArguments(getIntent().getExtras());

			getFragmentManager()
					.beginTransaction()
					.replace(R.id.fragment_app_search_list_container,
							mAppResultList).commit();
		} else if (savedInstanceState != null) {
			// reuse the list fragment restored after recreation
			mAppResultList = (FragmentAppSearch) getFragmentManager()
					.findFragmentById(R.id.fragment_app_search_list_container);
		}


	}

	@Override
	protected void onResume() {
		super.onResume();
		// handle our intent if we're launched with one
		handleIntent(getIntent());

	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		// handleIntent reads the query through getIntent(), so the new intent must be set before
		// it is called.
		setIntent(intent);
		handleIntent(intent);

	}

	/**
	 * Handle intent information and check filter to allow sending of correct
	 * requests based on filters
	 * 
	 * @param intent
	 */
	private void handleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (Intent.ACTION_SEARCH.equals(action)) {
				mAppResultList.sendRequest((String) getIntent().getCharSequenceExtra(
						SearchManager.QUERY));
			}
			if (mTwoPane) {
				// in dual-pane mode, the list view highlights the selected
				// item.
				mAppResultList.setActivateOnItemClick(true);
			}
			String data = intent.getDataString();
			if (Intent.ACTION_VIEW.equals(action) && data != null) {
				// removing whole part until last / and using last part of url
				// as search term
				String appTitle = data.substring(data.lastIndexOf("/") + 1);
				mAppResultList.sendRequest(appTitle);

			}
		}

	}

	private void checkFirstStart() {
		boolean dontShowAgainPref;
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = prefs.edit();
		// get the value of the preference, default false since we normally want
		// to see the info
		dontShowAgainPref = prefs.getBoolean(SHOW_INFO_AGAIN, false);

		if (!dontShowAgainPref) {
			AlertDialog.Builder customDialog = new AlertDialog.Builder(this);
			// Inflate layout for dialog
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.search_info_dialog, null);
			// checkbox for suppressing the dialog
			final CheckBox dontShowAgain = (CheckBox) view
					.findViewById(R.id.search_info_skip);

			customDialog.setTitle("Search Information");
			customDialog.setNeutralButton("Ok",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							boolean checkBoxResult = false;
							// if the checkbox for suppressing the dialog was checked
							if (dontShowAgain.isChecked()) {
								checkBoxResult = true;
							}
							// save state of the checkbox to the shared prefences
							editor.putBoolean(SHOW_INFO_AGAIN, checkBoxResult);
							// apply() writes in the background, so the dialog does not block on
							// storage.
							editor.apply();
						}
					});
			customDialog.setView(view);
			customDialog.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clears items left from an earlier inflation so they are not duplicated.
		menu.clear();
		getMenuInflater().inflate(R.menu.app_search_list, menu);

		// Set up searchview
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(
				R.id.toolbar_search).getActionView();
		// The SearchView sends queries to this activity's component, and they arrive as
		// ACTION_SEARCH intents.
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getComponentName()));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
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

}
