/*
 * Shows app search results in a list that merges analyzed apps installed on the device with
 * results sent back by a server. sendRequest clears the list, shows the progress bar and asks
 * ServerBinding to search; the answer arrives later as a broadcast whose JSON array setListItems
 * turns into rows, after first adding matching local apps. The receiver is built in
 * onActivityCreated and is registered only between onResume and onPause. Tapping a row opens a
 * server app in a browser view and a local app in a detail view, either in a side container when
 * the layout shows one or in a separate activity.
 */
package de.dorlaza.androlyzer.client.ui;

import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.database.AppEntry;
import de.dorlaza.androlyzer.client.util.AppListAdapter;
import de.dorlaza.androlyzer.client.util.AppSearchListAdapter;
import de.dorlaza.androlyzer.client.util.AppSearchListItem;
import de.dorlaza.androlyzer.client.util.ServerBinding;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAppSearch extends ListFragment {

    /**
     * Action of the results broadcast; the IntentFilter in onResume uses it, and onReceive checks
     * it again.
     */
    public static final String BROADCAST_SET_LIST_ENTRIES = "de.dorlaza.androlyzer.BROADCAST_SET_LIST_ENTRIES";

    /**
     * Bundle key under which the opened row index survives recreation of the fragment.
     */
    public static final String LAST_ACTIVATED_POSITION_KEY = "lastPos";
    /**
     * Intent extra key holding the results as a JSON array string.
     */
    public static final String LIST_ENTRIES_KEY = "listEntries";
    private static final Logger LOGGER = Logger.getLogger(FragmentAppSearch.class);
    private BroadcastReceiver mMessageReceiver;
    /**
     * Backing list handed to the adapter; sendRequest and setListItems change it in place and then
     * call notifyDataSetChanged so the ListView follows.
     */
    private ArrayList<AppSearchListItem> listItems = new ArrayList<>();
    private AppSearchListAdapter adapter;
    private Context mCtx;
    /**
     * Index of the row last opened; INVALID_POSITION until a row is tapped or a saved index is
     * restored.
     */
    private int lastActivatedPosition = ListView.INVALID_POSITION;
    /**
     * True when the layout has a visible result container, so results open beside the list instead
     * of in a new activity.
     */
    private boolean mDualPane;
    /**
     * Query of the last request handed to the server without error; setListItems uses it to pick
     * matching local apps and skips that step while it is null.
     */
    private String searchQuery;
    private ProgressBar progressBar;
    private ServerBinding serverBinding;

    /**
     * Builds the receiver but does not register it; onResume and onPause do that.
     */
    private void createReceiver() {
        // Receives the search results as a JSON array
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (intent != null && intent.getAction() != null
                        && intent.getAction().equals(BROADCAST_SET_LIST_ENTRIES)) {
                    LOGGER.debug("Received SET_LIST_ENTRIES broadcast.");
                    try {
                        // If the JSON cannot be parsed, setListItems is not reached, so the list
                        // stays as it was and the progress bar stays visible.
                        String jsonArrayString = intent.getExtras().getString(LIST_ENTRIES_KEY);
                        JSONArray listEntries = new JSONArray(jsonArrayString);

                        setListItems(listEntries);
                    } catch (JSONException e) {
                        LOGGER.error("JSONArray received via broadcast is invalid\n" + e.getMessage());
                    }
                }
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mCtx = getActivity();
        // The adapter is given listItems, the same list that later changes are made to.
        adapter = new AppSearchListAdapter(mCtx, listItems);
        setListAdapter(adapter);

        // Check if view for fragment result exists (like activity_web_view).
        View resultContainer = getActivity().findViewById(R.id.fragment_app_search_result_container);

        // Check if layout supports split-view with two fragments
        mDualPane = (resultContainer != null) && (resultContainer.getVisibility() == View.VISIBLE);

        if (savedInstanceState != null) {
            // Restore last activated position
            lastActivatedPosition = savedInstanceState.getInt(LAST_ACTIVATED_POSITION_KEY, 0);
        }

        // Only show detail fragment on tablets
        if (mDualPane) {
            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            // The bounds check skips reopening when the saved row does not exist, e.g. a saved
            // index 3 with only two items loaded.
            if (lastActivatedPosition != ListView.INVALID_POSITION
                    && lastActivatedPosition < adapter.getCount()) {
                // Restore last position since fragment is new.

                // Get AppSearchListItem object at the selected position
                AppSearchListItem item = adapter.getItem(lastActivatedPosition);

                // Open apk detail fragment on the right in tablet view
                onAppSelected(item);
            }

        }

        // The receiver has to exist before onResume registers it, and onActivityCreated runs
        // before onResume in the fragment lifecycle.
        createReceiver();

        // Created before sendRequest below, which uses it.
        serverBinding = new ServerBinding(mCtx);
        // Without arguments no search is sent; arguments lacking the "query" key send an empty
        // string.
        if (getArguments() != null) {
            // Call SearchRequest
            sendRequest(getArguments().getString("query", ""));
        }
    }

    @Override
    public void onResume() {
		super.onResume();
        if (mCtx != null){
    		// Only broadcasts from senders holding the given permission are delivered; onPause
    		// undoes this registration, so the two calls stay paired.
    		mCtx.registerReceiver(mMessageReceiver, 
                    new IntentFilter(BROADCAST_SET_LIST_ENTRIES), "de.dorlaza.androlyzer.client.BROADCAST_PROGRESS", null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCtx != null){
            mCtx.unregisterReceiver(mMessageReceiver);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(LAST_ACTIVATED_POSITION_KEY, lastActivatedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Support options menu in the action bar
        setHasOptionsMenu(true);

        ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.fragment_app_search, container, false);

        progressBar = (ProgressBar) vg.findViewById(R.id.app_search_progress);
        // Hidden until sendRequest shows it; setListItems hides it again when results arrive.
        progressBar.setVisibility(View.GONE);

        return vg;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Remember last activated position
        lastActivatedPosition = position;

        // Get AppSearchListItem object at the selected position
        AppSearchListItem item = adapter.getItem(lastActivatedPosition);

        // Open Apk in AppBrowser or AppDetails
        onAppSelected(item);
    }

    public void onAppSelected(AppSearchListItem item) {
        // Items whose appUrl is the literal "Local" are treated as apps on the device and get the
        // detail view; any other value is resolved as a server path.
        if (!item.appUrl.equals("Local")) {
            // Android app on server so open app url
            // in AppBrowser

            // Resolve the absolute app url on the server
            ServerBinding sb = new ServerBinding(mCtx);

            // Turns the item's stored URL into an absolute one through ServerBinding.
            String appUrl = sb.getAbsoluteURL(item.appUrl);
            LOGGER.debug("Opening " + appUrl + " in an internal browser.");


            if (mDualPane) {
                // Display in a fragment

                // Activate item at selected position
                setActivatedPosition(lastActivatedPosition);

                FragmentAppBrowser fragmentAppBrowser = null;
                // findFragmentById returns whatever fragment fills the container; the instanceof
                // test keeps a detail fragment there from being treated as a browser.
                if (getFragmentManager().findFragmentById(R.id.fragment_app_search_result_container)
                        instanceof FragmentAppBrowser) {
                    // Fetch fragment from fragment manager
                    fragmentAppBrowser =
                            (FragmentAppBrowser) getFragmentManager().findFragmentById(R.id.fragment_app_search_result_container);
                }
                // An open browser fragment already showing the same URL is kept, so tapping the
                // same row twice does not reload it.
                if (fragmentAppBrowser == null || !fragmentAppBrowser.getCurrentAppUrl().equals(appUrl)) {
                    // Only create new fragment if no was loaded
                    // or if the app url is different.

                    // Create fragment
                    fragmentAppBrowser = FragmentAppBrowser.newInstance(appUrl);

                    // Create transaction
                    FragmentTransaction ft = getFragmentManager().beginTransaction();

                    // Replace or add fragment with a new one
                    ft.replace(R.id.fragment_app_search_result_container, fragmentAppBrowser);

                    // Fade
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                    // Commit transaction
                    ft.commit();
                }
            } else {
                // Display in a new activity without details fragment

                Intent i = new Intent(getActivity(), ActivityAppBrowser.class);
                i.putExtra("APP_URL", appUrl);
                i.putExtra("title", item.appName);
                startActivity(i);
            }
        } else {
            if (mDualPane) {
                // Display in a fragment

                // Activate item at selected position
                setActivatedPosition(lastActivatedPosition);

                FragmentAppDetail fragmentAppDetail = null;

                if (getFragmentManager().findFragmentById(R.id.fragment_app_search_result_container)
                        instanceof FragmentAppDetail) {
                    // Fetch fragment from fragment manager
                    fragmentAppDetail =
                            (FragmentAppDetail) getFragmentManager().findFragmentById(R.id.fragment_app_search_result_container);
                }

                // Package names are compared ignoring case, so "com.Example" and "com.example"
                // count as the same app and the shown fragment is kept.
                if (fragmentAppDetail == null || !fragmentAppDetail.getShownAppPackageName().equalsIgnoreCase(item.appPackageName)) {
                    // Only create new fragment if no was loaded
                    // or if the app package name is different.

                    // Create app detail fragment
                    fragmentAppDetail = FragmentAppDetail.newInstance(item, mDualPane ? false : true);

                    // Create transaction
                    FragmentTransaction ft = getFragmentManager().beginTransaction();

                    // Replace or add fragment with a new one
                    ft.replace(R.id.fragment_app_search_result_container, fragmentAppDetail);

                    // Fade
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                    // Commit transaction
                    ft.commit();
                }

            } else {
                // Display in a new activity

                Intent i = new Intent(getActivity(), ActivityAppDetail.class);
                i.putExtra("APP_PACKAGE_NAME", item.appPackageName);
                i.putExtra("version", item.appVersion);
                i.putExtra("versioncode", item.appVersionCode);
                i.putExtra("title", item.appName);
                // Set to true because this activity path is taken only in single-pane mode.
                i.putExtra("isPhone", true);

                startActivity(i);
            }

        }
    }

    /**
     * Must run after onCreateView and onActivityCreated, since it uses progressBar, adapter and
     * serverBinding.
     */
    void sendRequest(String appName) {
        try {
            // Old rows are removed before the request so they never mix with the new answer.
            listItems.clear();
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.VISIBLE);

            serverBinding.sendSearchRequest(appName);
            // Set only after the request went out without a JSONException, so a failed request
            // keeps the previous query.
            searchQuery = appName;
        } catch (JSONException e) {
            LOGGER.error("error creating JSON object.\n" + e.getMessage());
        }
    }
    
    /**
     * Adds matching local apps first, then each server entry whose name is not yet present, and
     * finally hides the progress bar and refreshes the list.
     */
    private void setListItems(JSONArray appArrayList) {
        try {
            if (searchQuery != null) {
                // Add locally installed and analyzed app
                AppListAdapter appListAdapter = AppListAdapter.getInstance(mCtx.getApplicationContext());
                for (AppEntry appEntry : appListAdapter.getAppEntries()) {
                    // Matching is a case-insensitive substring test, and only apps with a server
                    // or local report count; e.g. query "mail" matches the title "MyMail".
                    if (appEntry.getTitle().toLowerCase().contains(searchQuery.toLowerCase())
                            && (appEntry.hasReport() || appEntry.hasLocalReport())) {

                        // Rows are deduplicated by exact appName, so a second broadcast for the
                        // same query adds no name twice.
                        boolean exists = false;
                        for (AppSearchListItem asli : listItems) {
                            if (asli.appName.equals(appEntry.getTitle())) {
                                exists = true;
                                break;
                            }
                        }

                        if (!exists) {
                            AppSearchListItem asli = new AppSearchListItem(appEntry);
                            asli.appIcon = appListAdapter.getAppIcon(appEntry.getPackageName());
                            listItems.add(asli);
                        }
                    }
                }

            }

            for (int i = 0; i < appArrayList.length(); i++) {
                JSONObject jO = (JSONObject) appArrayList.get(i);

                AppSearchListItem listItem = new AppSearchListItem(jO);

                // A server entry named like a row already present is dropped, so a local app wins;
                // e.g. local "MailApp" plus server "MailApp" and "Mailer" gives MailApp (local)
                // then Mailer.
                boolean exists = false;
                for (AppSearchListItem asli : listItems) {
                    if (asli.appName.equals(listItem.appName)) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    listItems.add(listItem);

                }
            }

            // Done on both paths so whatever rows were added before an error are shown.
            progressBar.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            LOGGER.error("JSONObject returned from server is malformed.\n"
                            + appArrayList.toString() + "\n" + e.getMessage());
            progressBar.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE,
        // ListView will automatically give items
        // the 'activated' state when touched.
        getListView().setChoiceMode(
                activateOnItemClick ?
                        ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    public void setActivatedPosition(int position) {
        // INVALID_POSITION clears the mark of the previously stored row instead of marking a new
        // one.
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(lastActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        // Stored after the branch above so the clearing case can still read the old index.
        lastActivatedPosition = position;
    }
}
